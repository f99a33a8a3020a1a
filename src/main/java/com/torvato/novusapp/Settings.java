/*
 * Each setting change takes effect at once and is then stored with saveGame followed by
 * writeSaveRecord, the same pair MatchEngine uses at full time.
 */
package com.torvato.novusapp;

// The menu's setting changes; each one is stored in the save

public final class Settings {

    // Sound on plays the music, off stops it
    public final void toggleSound() {
        SceneManager.soundEnabled = !SceneManager.soundEnabled;
        if (SceneManager.soundEnabled) {
            MatchCanvas.playMusic();
        } else {
            MatchCanvas.stopAudio();
        }
        store();
    }

    // Vibration on gives a short buzz
    public final void toggleVibration() {
        // 1 - mode flips between 1 (on) and 0.
        SceneManager.vibrationMode = 1 - SceneManager.vibrationMode;
        MatchCanvas.vibrate(200);
        store();
    }

    public final void nextTheme() {
        // After the third theme it wraps back to 0.
        SceneManager.themeIndex = (SceneManager.themeIndex + 1) % SceneManager.THEME_COLOURS.length;
        store();
    }

    private static void store() {
        MatchCanvas.saveGame();
        MatchCanvas.writeSaveRecord();
    }
}

/*
 * Draws the screens shown around matches and runs the main menu. drawScene both animates the panel
 * and reads keys, so it must be called on every paint of the menu. enterScene starts the menu once
 * per entry: slideX moves the panel from 240 px to 0 in steps of 40, and keys are ignored until it
 * arrives. Choosing Play leaves the scene, so the next entry slides in again.
 */
package com.torvato.novusapp;

import javax.microedition.lcdui.Graphics;

// Screens outside the match: intro fade, loading bar and the main menu with its slide-in

public final class SceneManager {

    // Settings, kept in the save (sound is not)
    public static boolean soundEnabled = true;
    /**
     * drawScene takes themeIndex modulo the colour table's length, so an out-of-range stored value
     * still draws.
     */
    public static int themeIndex;
    public static int vibrationMode = 1; // 1 = on

    // Menu colours, one per theme
    public static final int[] THEME_COLOURS = { 0x1E5A1E, 0x1E2A6E, 0x6E1E1E };
    public static final String[] MENU_ITEMS = { "Play", "Sound", "Vibration", "Theme", "Exit" };
    static final int FADE_PAINTS = 16;

    /**
     * -1 means no scene has been entered, so the first enterScene always runs.
     */
    public int sceneId = -1;
    public boolean transitioning;
    int slideX;
    int fadeStep;
    public int menuIndex;

    // Intro: fade from white to black over a fixed number of paints, true when done
    public final boolean drawFade(Graphics g) {
        fadeStep++;
        // The grey level falls in steps of 255/16 with integer division: paint 1 gives 240, paint
        // 8 gives 128, and paint 16 gives 0 and returns true.
        int level = 255 - 255 * fadeStep / FADE_PAINTS;
        g.setColor(level, level, level);
        g.fillRect(0, 0, 240, 320);
        return fadeStep >= FADE_PAINTS;
    }

    // Progress bar of step out of 100
    public final void drawLoadingScreen(Graphics g, int step) {
        g.setColor(0);
        g.fillRect(0, 0, 240, 320);
        g.setColor(0xFFFFFF);
        g.drawString("Loading", 120, 140, Graphics.BOTTOM | Graphics.HCENTER);
        g.drawRect(19, 149, 201, 11);
        // Each step is 2 px, so 100 fills the 200-pixel bar inside its outline; larger steps are
        // capped at 100.
        g.fillRect(20, 150, 2 * Math.min(step, 100), 10);
    }

    // Enter a scene once: start its slide-in and the music
    public final void enterScene(int id) {
        // Calling this every frame with the same id does nothing, so the music and slide start
        // only on entry.
        if (sceneId == id) { return; }
        sceneId = id;
        slideX = 240;
        transitioning = true;
        MatchCanvas.playMusic();
    }

    // End a running transition at once
    public final void finishTransition() {
        slideX = 0;
        transitioning = false;
    }

    // Main menu over the stadium backdrop, coloured by the theme
    public final void drawScene(Graphics g, int id) {
        // Slide in from the right
        if (transitioning) {
            // From 240 the panel arrives after 6 paints (200, 160, ..., 0); finishTransition then
            // sets exactly 0.
            slideX -= 40;
            if (slideX <= 0) { finishTransition(); }
        } else {
            handleMenuKeys();
        }
        // The slide still advances when id differs, but nothing is drawn.
        if (sceneId != id) { return; }
        int x = 40 + slideX;
        g.setColor(THEME_COLOURS[themeIndex % THEME_COLOURS.length]);
        g.fillRect(x, 110, 160, 150);
        for (int i = 0; i < MENU_ITEMS.length; i++) {
            // Rows are 28 px apart, so the five rows run from y 120 to 232 inside the 150-pixel
            // panel.
            int y = 120 + i * 28;
            if (i == menuIndex) {
                g.setColor(0xFFFF00);
                g.drawRect(x + 8, y - 2, 143, 22);
            } else {
                g.setColor(0xFFFFFF);
            }
            g.drawString(menuLabel(i), x + 80, y, Graphics.TOP | Graphics.HCENTER);
        }
    }

    // Menu text with each setting's value
    static String menuLabel(int item) {
        switch (item) {
            case 1: return "Sound " + (soundEnabled ? "On" : "Off");
            case 2: return "Vibration " + (vibrationMode == 1 ? "On" : "Off");
            case 3: return "Theme " + (themeIndex + 1);
            default: return MENU_ITEMS[item];
        }
    }

    // Keys 2/8 move the choice, 5 or the left soft key chooses; each press acts once
    private void handleMenuKeys() {
        if (MatchCanvas.key2Held) {
            MatchCanvas.key2Held = false;
            // Adding the length before the modulo keeps the index non-negative: up from 0 wraps to
            // 4.
            menuIndex = (menuIndex + MENU_ITEMS.length - 1) % MENU_ITEMS.length;
        }
        if (MatchCanvas.key8Held) {
            MatchCanvas.key8Held = false;
            menuIndex = (menuIndex + 1) % MENU_ITEMS.length;
        }
        // The | evaluates both sides, so a left-key press is always consumed.
        boolean chosen = MatchCanvas.key5Held | MatchCanvas.consumeLeftKey();
        MatchCanvas.key5Held = false;
        if (!chosen) { return; }
        switch (menuIndex) {
            case 0:
                // Play: leave the scene so a return from the match enters it anew
                MatchCanvas.stopAudio();
                // Clearing sceneId makes the next enterScene after the match start the slide and
                // the music again.
                sceneId = -1;
                MatchCanvas.startMatch(0, 1, 0);
                break;
            case 1:
                MatchCanvas.settings.toggleSound();
                break;
            case 2:
                MatchCanvas.settings.toggleVibration();
                break;
            case 3:
                MatchCanvas.settings.nextTheme();
                break;
            case 4:
                // Exit only clears MatchCanvas.running.
                MatchCanvas.running = false;
                break;
        }
    }
}

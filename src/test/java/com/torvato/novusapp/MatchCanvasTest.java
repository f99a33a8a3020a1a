/*
 * Drives a shared MatchCanvas, started once through MicroEmulator's headless runner, and checks
 * the menu, the save record, the error screen and the view-mode overlay. startPhone is called
 * before every test, but only the first call starts the MIDlet. That first call waits for the
 * menu, then selects menu entry 4 and waits for the game thread to end, so from then on only the
 * tests' own paint calls draw, into one off-screen 240x320 image. The state is static and shared
 * with MatchEngineTest, so each test leaves it as later tests expect.
 */
package com.torvato.novusapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.junit.Test;
import org.microemu.app.Headless;

// The start, the menu, the save, the error screen and the view mode, with the MIDlet under MicroEmulator's headless start

public class MatchCanvasTest {

    /**
     * Null until the first startPhone call, which is how later calls know the MIDlet is already
     * running.
     */
    static MatchCanvas canvas;
    static Image screen;
    static boolean reachedMenu;

    // Start NovusMidlet once per test run; its loop paints through the intro and loading to the
    // menu, then the menu's Exit ends the loop, so that the tests paint the canvas alone
    static void startPhone() throws Exception {
        if (canvas == null) {
            Headless.main(new String[] { "--appclassloader", "system", NovusMidlet.class.getName() });
            // Polls for up to 100 × 50 ms = 5 s until the display has a current Displayable, which
            // is then taken to be the MatchCanvas.
            for (int i = 0; i < 100 && (NovusMidlet.display == null || NovusMidlet.display.getCurrent() == null); i++) {
                Thread.sleep(50);
            }
            canvas = (MatchCanvas) NovusMidlet.display.getCurrent();
            // Portrait size, matching the canvas's normal orientation; pixel() coordinates are
            // relative to this image.
            screen = Image.createImage(240, 320);
            // Waits up to 200 × 50 ms = 10 s; if the menu never settles, reachedMenu stays false
            // and only the first test fails.
            for (int i = 0; i < 200 && !reachedMenu; i++) {
                Thread.sleep(50);
                reachedMenu = MatchCanvas.screenState == 1 && !MatchCanvas.sceneManager.transitioning
                        && MatchCanvas.sceneManager.sceneId == 0;
            }
            // Selecting entry 4 with KEY_NUM5 stops the loop, and join waits at most 5 s for the
            // thread to finish.
            MatchCanvas.sceneManager.menuIndex = 4;
            canvas.keyPressed(Canvas.KEY_NUM5);
            MatchCanvas.gameThread.join(5000);
        }
        // Reset before every test so that the error code and screen state left by an earlier test
        // cannot carry into the next one.
        MatchCanvas.errorCode = -1;
        MatchCanvas.screenState = 1;
    }

    static void paint(int times) {
        for (int i = 0; i < times; i++) {
            canvas.paint(screen.getGraphics());
        }
    }

    /**
     * The key is down for exactly one paint, so anything that reads held keys while painting sees
     * it once.
     */
    static void press(int key) {
        canvas.keyPressed(key);
        canvas.paint(screen.getGraphics());
        canvas.keyReleased(key);
    }

    static int pixel(int x, int y) {
        int[] rgb = new int[1];
        // getRGB returns ARGB, so the mask drops the alpha byte to allow comparison with plain
        // 0xRRGGBB constants.
        screen.getRGB(rgb, 0, 1, x, y, 1, 1);
        return rgb[0] & 0xFFFFFF;
    }

    @Before
    public void setUp() throws Exception {
        startPhone();
    }

    @Test
    public void startsThroughIntroAndLoadingToTheMenu() {
        assertTrue(reachedMenu);
        paint(10);
        assertEquals(0, MatchCanvas.sceneManager.sceneId);
        assertTrue(Stadium.backBuffer != null && Stadium.wall != null && SpriteLoader.ballSprite != null);
        // Menu panel in the theme's colour over the backdrop
        assertEquals(SceneManager.THEME_COLOURS[SceneManager.themeIndex], pixel(44, 240));
        assertEquals(0x303030, pixel(10, 300));
    }

    @Test
    public void menuChangesSettingsThatTheSaveBringsBack() {
        paint(10);
        // Starting from entry 0, the two KEY_NUM8 presses below move the selection to entry 2.
        MatchCanvas.sceneManager.menuIndex = 0;
        press(Canvas.KEY_NUM8); // down to Sound
        press(Canvas.KEY_NUM8);
        assertEquals(2, MatchCanvas.sceneManager.menuIndex);
        int vibration = SceneManager.vibrationMode;
        press(Canvas.KEY_NUM5); // on Vibration
        assertEquals(1 - vibration, SceneManager.vibrationMode);
        press(Canvas.KEY_NUM8);
        int theme = SceneManager.themeIndex;
        press(-6); // left soft key on Theme
        // The theme advances modulo 3, so theme 2 wraps to 0.
        assertEquals((theme + 1) % 3, SceneManager.themeIndex);
        press(Canvas.KEY_NUM2); // up to Vibration
        press(Canvas.KEY_NUM2);
        boolean sound = SceneManager.soundEnabled;
        press(Canvas.KEY_NUM5);
        assertEquals(!sound, SceneManager.soundEnabled);
        press(Canvas.KEY_NUM5);
        // A new start reads them back from the record store
        SceneManager.vibrationMode = vibration;
        SceneManager.themeIndex = theme;
        assertTrue(MatchCanvas.loadGame());
        assertEquals(1 - vibration, SceneManager.vibrationMode);
        assertEquals((theme + 1) % 3, SceneManager.themeIndex);
    }

    @Test
    public void saveRefusesARecordWhoseVersionIsNot6() throws Exception {
        SceneManager.themeIndex = 2;
        MatchCanvas.saveGame();
        MatchCanvas.writeSaveRecord();
        SceneManager.themeIndex = 0;
        assertTrue(MatchCanvas.loadGame());
        assertEquals(2, SceneManager.themeIndex);

        // Record 1 holds the save, and its first byte is the version; changing that byte to 5
        // makes loadGame return false without touching themeIndex.
        RecordStore store = RecordStore.openRecordStore("RBS2009RMS_GameSave", true);
        byte[] record = store.getRecord(1);
        record[0] = 5;
        store.setRecord(1, record, 0, record.length);
        store.closeRecordStore();
        SceneManager.themeIndex = 1;
        assertFalse(MatchCanvas.loadGame());
        assertEquals(1, SceneManager.themeIndex);
    }

    @Test
    public void playStartsTheMatch() {
        paint(10);
        MatchCanvas.sceneManager.menuIndex = 0;
        press(Canvas.KEY_NUM5);
        assertEquals(2, MatchCanvas.screenState);
        assertTrue(GameState.introActive);
        assertEquals(-1, MatchCanvas.sceneManager.sceneId);
        // One more paint is needed after the key before the screen state and scene return to the
        // menu.
        press(-7); // the right soft key leaves for the menu
        paint(1);
        assertEquals(1, MatchCanvas.screenState);
        assertEquals(0, MatchCanvas.sceneManager.sceneId);
    }

    @Test
    public void unreadableImagePutsUpTheErrorScreen() {
        // A missing resource yields null and error code 1; the next paint switches to screen state
        // 6, which is filled with red.
        assertEquals(null, MatchCanvas.ioHelper.loadImage("missing.png"));
        assertEquals(1, MatchCanvas.errorCode);
        paint(1);
        assertEquals(6, MatchCanvas.screenState);
        assertEquals(0xFF0000, pixel(200, 200));
        // The running flag is saved here and restored below so that the exit test still sees the
        // value left by startPhone.
        boolean running = MatchCanvas.running;
        press(-7);
        assertFalse(MatchCanvas.running);
        MatchCanvas.running = running;
    }

    @Test
    public void wrongViewModeOverlayComesAndGoes() {
        // A landscape size sets wrongViewMode and paints black at the corner; going back to
        // 240x320 clears the flag.
        canvas.sizeChanged(320, 240);
        paint(1);
        assertTrue(MatchCanvas.wrongViewMode);
        assertEquals(0, pixel(5, 5));
        canvas.sizeChanged(240, 320);
        paint(1);
        assertFalse(MatchCanvas.wrongViewMode);
    }

    @Test
    public void exitEndsTheLoopAndTheMidlet() {
        // Holds only because startPhone already chose the menu's exit entry and joined the thread.
        assertFalse(MatchCanvas.running);
        assertFalse(MatchCanvas.gameThread.isAlive());
    }
}

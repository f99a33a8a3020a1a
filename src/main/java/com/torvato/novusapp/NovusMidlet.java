/*
 * Creates the canvas once, makes it the full-screen display and starts its loop. A later startApp,
 * after pauseApp, leaves that loop running; pauseApp only stops the audio.
 */
package com.torvato.novusapp;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

// The MIDlet the phone starts: shows the game canvas and runs its loop

public final class NovusMidlet extends MIDlet {

    /**
     * instance and display are set before the canvas is created, so code the canvas runs can
     * already reach them.
     */
    public static NovusMidlet instance;
    public static Display display;
    private MatchCanvas canvas;

    protected void startApp() {
        // A start after a pause keeps the running loop
        if (canvas != null) { return; }
        instance = this;
        display = Display.getDisplay(this);
        canvas = new MatchCanvas();
        canvas.setFullScreenMode(true);
        display.setCurrent(canvas);
        canvas.startLoop();
    }

    protected void pauseApp() {
        MatchCanvas.stopAudio();
    }

    protected void destroyApp(boolean unconditional) {
    }

    // End the MIDlet once the game loop has stopped
    public final void exit() {
        // notifyDestroyed does not call destroyApp itself, so exit calls it first.
        destroyApp(true);
        notifyDestroyed();
    }
}

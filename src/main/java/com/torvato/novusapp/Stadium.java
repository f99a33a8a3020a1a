/*
 * Builds the stadium backdrop from loaded images and counts the intro before a kick-off. Images
 * may arrive in any order: each of the backBuffer, crowd and wall setters tries to draw the crowd
 * strip, so it is drawn once the last of the three arrives. drawStadium paints only when all five
 * images it needs are present, but it always advances the intro, so it must be called on every
 * paint while GameState.introActive is set. startStadium clears everything before a new load.
 */
package com.torvato.novusapp;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// Stadium backdrop: crowd strip, tunnel and walls, and the match's stadium intro

public final class Stadium {

    // Paints the stadium is shown for before a kick-off
    public static final int INTRO_PAINTS = 40;

    public static Image environment, goalPost, cornerPost, crowd, tunnel, tunnelWall, wall;
    public static Image backBuffer;
    static int introPaints;

    // Reset all state before the images are loaded
    public final void startStadium() {
        environment = goalPost = cornerPost = crowd = tunnel = tunnelWall = wall = null;
        backBuffer = null;
        introPaints = 0;
    }

    // Keep the 128x64 back buffer that holds the crowd strip
    public final void setBackBuffer(Image image) {
        backBuffer = image;
        drawCrowdStrip();
    }

    public final void loadEnvironment(String name) { environment = MatchCanvas.ioHelper.loadImage(name); }
    public final void loadGoalPost(String name) { goalPost = MatchCanvas.ioHelper.loadImage(name); }
    public final void loadCornerPost(String name) { cornerPost = MatchCanvas.ioHelper.loadImage(name); }
    public final void loadTunnel(String name) { tunnel = MatchCanvas.ioHelper.loadImage(name); }
    public final void loadTunnelWall(String name) { tunnelWall = MatchCanvas.ioHelper.loadImage(name); }

    public final void loadCrowd(String name) {
        crowd = MatchCanvas.ioHelper.loadImage(name);
        drawCrowdStrip();
    }

    public final void loadWall(String name) {
        wall = MatchCanvas.ioHelper.loadImage(name);
        drawCrowdStrip();
    }

    // Tile the crowd over the back buffer, with the wall along its bottom
    private static void drawCrowdStrip() {
        // If any of the three is missing, the buffer is left as it is and the next setter tries
        // again.
        if (backBuffer == null || crowd == null || wall == null) { return; }
        Graphics bg = backBuffer.getGraphics();
        // Tiles step by the image size; a last row or column that runs past the 128x64 buffer is
        // clipped by it.
        for (int y = 0; y < 64; y += crowd.getHeight()) {
            for (int x = 0; x < 128; x += crowd.getWidth()) {
                bg.drawImage(crowd, x, y, Graphics.TOP | Graphics.LEFT);
            }
        }
        for (int x = 0; x < 128; x += wall.getWidth()) {
            // The wall sits on the buffer's bottom edge, drawn over the crowd.
            bg.drawImage(wall, x, 64 - wall.getHeight(), Graphics.TOP | Graphics.LEFT);
        }
    }

    // Draw the backdrop once its images are loaded, and count down the stadium intro
    public final void drawStadium(Graphics g) {
        if (backBuffer != null && crowd != null && wall != null && tunnel != null && tunnelWall != null) {
            g.setColor(0x303030);
            g.fillRect(0, 0, 240, 320);
            // Back buffer across the top
            g.drawImage(backBuffer, 0, 0, Graphics.TOP | Graphics.LEFT);
            // Two copies side by side cover the 240-pixel width; the second one runs past the
            // screen edge.
            g.drawImage(backBuffer, 128, 0, Graphics.TOP | Graphics.LEFT);
            // Walls either side of the tunnel, the tunnel in the middle
            int top = 64;
            // Tunnel walls are tiled across the whole width below the 64-pixel strip, and the
            // tunnel is drawn centred over them at x 120.
            for (int x = 0; x < 240; x += tunnelWall.getWidth()) {
                g.drawImage(tunnelWall, x, top, Graphics.TOP | Graphics.LEFT);
            }
            g.drawImage(tunnel, 120, top, Graphics.TOP | Graphics.HCENTER);
        }
        // Stadium intro: after a fixed number of paints the whistle starts the match
        if (GameState.introActive && ++introPaints >= INTRO_PAINTS) {
            // The counter grows only while the flag is set. At 40 it resets for the next kick-off,
            // clears the flag and plays sound 2.
            introPaints = 0;
            GameState.introActive = false;
            MatchCanvas.playSfx(2);
        }
    }
}

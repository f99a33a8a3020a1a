/*
 * Holds the single ball as static state in 1/16 pixels, so x >> 4 gives pixels. While a player
 * carries it, MatchEngine sets its owner and position; it calls move only while the ball is free.
 */
package com.torvato.novusapp;

import javax.microedition.lcdui.Graphics;

// The ball: position and velocity in 1/16 pixels, its owner and the last team to touch it

public final class Ball {

    public static int x, y, vx, vy;
    // Player index carrying the ball, -1 when free
    public static int owner = -1;
    /**
     * lastTeam decides between a corner, a goal kick and a throw-in when the ball goes out. It is
     * -1 only until someone kicks the ball or is given it.
     */
    public static int lastTeam = -1;

    // Still on the centre spot with no owner
    public static void reset() {
        x = Pitch.centreX << 4;
        y = Pitch.centreY << 4;
        vx = vy = 0;
        owner = -1;
        lastTeam = -1;
    }

    // Kick towards (tx, ty) in pixels at speed 1/16 pixels per frame
    public static void kick(int team, int tx, int ty, int speed) {
        // The offset is scaled so the speed vector's length is about speed. For example, 100 px
        // straight up at speed 256 gives vx 0 and vy -256, which is 16 px per frame. A zero
        // distance becomes 1 so the division can't fail.
        int dx = (tx << 4) - x, dy = (ty << 4) - y;
        int d = MatchEngine.distance(dx, dy);
        if (d == 0) { d = 1; }
        vx = dx * speed / d;
        vy = dy * speed / d;
        owner = -1;
        lastTeam = team;
    }

    // Roll and slow down
    public static void move() {
        x += vx;
        y += vy;
        // Friction takes 1/16 of the speed each frame. Below a squared speed of 64, about half a
        // pixel per frame, the ball stops instead of creeping.
        vx -= vx >> 4;
        vy -= vy >> 4;
        if (vx * vx + vy * vy < 64) { vx = vy = 0; }
    }

    public static void draw(Graphics g) {
        if (SpriteLoader.ballSprite != null) {
            SpriteLoader.ballSprite.setRefPixelPosition(x >> 4, y >> 4);
            SpriteLoader.ballSprite.paint(g);
        } else {
            // Without a sprite, a 7-pixel white circle is drawn centred on the ball.
            g.setColor(0xFFFFFF);
            g.fillArc((x >> 4) - 3, (y >> 4) - 3, 7, 7, 0, 360);
        }
    }
}

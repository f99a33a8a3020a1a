/*
 * Holds the field geometry as static fields that MatchEngine, Ball and Hud read, and paints the
 * pitch in one pass. setup must run before anything uses those fields, since they start at 0.
 */
package com.torvato.novusapp;

import javax.microedition.lcdui.Graphics;

// The pitch: a vertical field in the 240x320 screen, team 0 attacks up

public final class Pitch {

    // Bounds of the field (the goal lines are top and bottom)
    public static int left, right, top, bottom;
    // Goal mouth between the posts, on both goal lines
    public static int goalLeft, goalRight;
    public static int centreX, centreY;

    // Set the bounds, goal mouths and centre spot
    public final void setup() {
        left = 16;
        right = 224;
        top = 28;
        bottom = 308;
        goalLeft = 96;
        goalRight = 144;
        // With these bounds the centre spot is (120, 168); Ball.reset and kickOff place the ball
        // there.
        centreX = (left + right) >> 1;
        centreY = (top + bottom) >> 1;
    }

    // Grass, lines, goals and corner posts
    public final void draw(Graphics g) {
        g.setColor(0x2E8B2E);
        g.fillRect(0, 0, 240, 320);
        g.setColor(0xFFFFFF);
        g.drawRect(left, top, right - left, bottom - top);
        g.drawLine(left, centreY, right, centreY);
        g.drawArc(centreX - 24, centreY - 24, 48, 48, 0, 360);
        g.fillRect(centreX - 1, centreY - 1, 3, 3);
        // Penalty areas
        g.drawRect(goalLeft - 24, top, goalRight - goalLeft + 48, 40);
        // Each penalty area is 24 px wider than the goal on both sides (x 72 to 168) and 40 px
        // deep.
        g.drawRect(goalLeft - 24, bottom - 40, goalRight - goalLeft + 48, 40);
        // Goals behind the goal lines
        g.fillRect(goalLeft, top - 8, goalRight - goalLeft, 2);
        // The goals lie outside the field: crossbars 8 px beyond each line, joined to the line by
        // 8-pixel posts.
        g.fillRect(goalLeft, bottom + 6, goalRight - goalLeft, 2);
        g.fillRect(goalLeft - 2, top - 8, 2, 8);
        g.fillRect(goalRight, top - 8, 2, 8);
        g.fillRect(goalLeft - 2, bottom, 2, 8);
        g.fillRect(goalRight, bottom, 2, 8);
        // Corner posts
        if (Stadium.cornerPost != null) {
            // BOTTOM|HCENTER stands each post image on its corner point.
            int anchor = Graphics.BOTTOM | Graphics.HCENTER;
            g.drawImage(Stadium.cornerPost, left, top, anchor);
            g.drawImage(Stadium.cornerPost, right, top, anchor);
            g.drawImage(Stadium.cornerPost, left, bottom, anchor);
            g.drawImage(Stadium.cornerPost, right, bottom, anchor);
        }
    }
}

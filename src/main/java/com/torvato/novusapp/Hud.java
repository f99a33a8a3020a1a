/*
 * Paints the top 18-pixel band each frame: the score and minute as digit frames, and the user's
 * stamina as a clipped bar. MatchEngine.drawMatch calls it last, so it lies over the pitch.
 */
package com.torvato.novusapp;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.Sprite;

// Score, minute and the controlled player's stamina over the match

public final class Hud {

    public final void draw(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, 240, 18);
        // Score: home digits, a dash, away digits
        int x = drawNumber(g, GameState.scoreHome, 4);
        // Digits are 9 px apart. A home score of 12 drawn from x 4 puts its digits at 4 and 13 and
        // returns 22, so the dash fills 24-27 and the away score starts at 30.
        g.setColor(0xFFFFFF);
        g.fillRect(x + 2, 8, 4, 2);
        drawNumber(g, GameState.scoreAway, x + 8);
        // Minute
        drawNumber(g, GameState.matchMinute, 100);
        // Stamina of the user's player, cut to its share of the bar
        Sprite bar = MatchCanvas.staminaBar;
        if (bar != null) {
            int stamina = MatchCanvas.gameState.playerStamina[MatchEngine.userIndex];
            bar.setPosition(240 - 2 - bar.getWidth(), 1);
            // The clip shows only the stamina share of the bar; a 50-pixel bar at stamina 60 shows
            // 30 pixels. The clip goes back to the full 240x320 screen afterwards so later drawing
            // isn't cut.
            g.setClip(bar.getX(), 1, bar.getWidth() * stamina / 100, bar.getHeight());
            bar.paint(g);
            g.setClip(0, 0, 240, 320);
        }
    }

    // Draw a number with the numbers sprite's digit frames; returns the x after it
    private static int drawNumber(Graphics g, int value, int x) {
        String digits = String.valueOf(value);
        Sprite numbers = GameState.numbersSprite;
        for (int i = 0; i < digits.length(); i++) {
            if (numbers != null) {
                // The character minus '0' gives the digit's frame index.
                numbers.setFrame(digits.charAt(i) - '0');
                numbers.setPosition(x, 3);
                numbers.paint(g);
            }
            // x advances even without a sprite, so the layout stays the same.
            x += 9;
        }
        return x;
    }
}

/*
 * Wraps an image from IoHelper in a Sprite cut into w x h frames. A failed load returns null and
 * leaves ballSprite as it was.
 */
package com.torvato.novusapp;

import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

// Sprite loading through IoHelper; keeps the ball's sprite

public final class SpriteLoader {

    public static Sprite ballSprite;

    // Load a sprite cut into w x h frames
    public final Sprite loadSprite(String name, int w, int h) {
        Image image = MatchCanvas.ioHelper.loadImage(name);
        if (image == null) { return null; }
        ballSprite = new Sprite(image, w, h);
        // The reference pixel is the frame's centre, so Ball.draw's setRefPixelPosition centres
        // the sprite on the ball.
        ballSprite.defineReferencePixel(w >> 1, h >> 1);
        return ballSprite;
    }
}

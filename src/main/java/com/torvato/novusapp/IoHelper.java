/*
 * Loads images from the jar for the stadium and the sprites. Any failure becomes a null result
 * plus error code 1 on MatchCanvas, rather than an exception.
 */
package com.torvato.novusapp;

import javax.microedition.lcdui.Image;

// Resource loading from the jar

public final class IoHelper {

    // Load an image by name; a failure puts up the error screen and returns null
    public final Image loadImage(String name) {
        // A leading slash makes the name an absolute resource path from the jar root.
        if (!name.startsWith("/")) { name = "/" + name; }
        try {
            return Image.createImage(name);
        } catch (Exception e) {
            // Error code 1: a resource that can't be read
            MatchCanvas.lastError = e;
            MatchCanvas.errorCode = 1;
            return null;
        }
    }
}

/*
 * Seeds MatchCanvas.gameState with the starting skills and full stamina, and sets a 45-minute
 * half; gameState must already exist when this constructor runs.
 */
package com.torvato.novusapp;

// Defaults that a first start plays with; a stored save overwrites them later

public final class Bootstrap {

    // Skills of team A (players 0-4) then team B (players 5-9)
    private static final int[] SKILLS = { 70, 65, 70, 75, 80, 72, 68, 66, 74, 78 };

    public Bootstrap() {
        // Player skills and full stamina
        for (int i = 0; i < 10; i++) {
            // Index i follows the same split as every per-player array: 0-4 are team A and 5-9 are
            // team B.
            MatchCanvas.gameState.playerSkills[i] = SKILLS[i];
            MatchCanvas.gameState.playerStamina[i] = 100;
        }
        // Match minutes in one half
        GameState.halfTime = 45;
    }
}

/*
 * One shared match record holds per-player arrays indexed 0-9, per-team counters indexed 0-1, and
 * static fields for the score, clock and intro that other classes read through the class.
 * MatchEngine.start clears the counters and the score but not playerStats, which keeps adding up
 * over matches.
 */
package com.torvato.novusapp;

import javax.microedition.lcdui.game.Sprite;

// Game data packed by the save: flags, skills, stamina, stats and match counters

public final class GameState {

    // A side is 5 players: team 0 (A) holds indices 0-4, team 1 (B) indices 5-9
    public boolean[] teamAFlags = new boolean[5];
    public boolean[] teamBFlags = new boolean[5];
    public boolean[] kitFlags = new boolean[2];
    public boolean[] injuryFlags = new boolean[10];
    public boolean[] cardFlags = new boolean[10];
    public boolean[] captainFlags = new boolean[10];
    public boolean[] substituteFlags = new boolean[10];

    public int[] playerSkills = new int[10];
    public int[] playerStamina = new int[10];

    // Per team, per player: goals, shots, passes; they add up over matches
    public static int[][][] playerStats = new int[2][5][3];

    // Match state
    public static int scoreHome, scoreAway, halfTime, matchMinute;
    /**
     * possessionTeam is 0 or 1. It is set whenever a player is given the ball or wins a tackle.
     */
    public int currentHalf, possessionTeam;

    // Match counters, per team
    public int[] passCounts = new int[2];
    public int[] shotCounts = new int[2];
    public int[] tackleCounts = new int[2];
    public int[] foulCounts = new int[2];
    public int[] cornerCounts = new int[2];

    // Player index of the last shot and pass, -1 for none
    public int lastShooter = -1;
    public int lastPasser = -1;

    // Stadium intro running before a kick-off
    public static boolean introActive;
    /**
     * Hud uses frames 0-9 of numbersSprite as the digits; while it is null the numbers take their
     * space but draw nothing.
     */
    public static Sprite numbersSprite;
}

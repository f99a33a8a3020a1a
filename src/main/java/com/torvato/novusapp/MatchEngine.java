/*
 * Runs a five-a-side match one frame at a time on static state. tickMatch reads the held keys,
 * moves the user's player, then every other player, then the ball, and checks the lines last.
 * Players live in playerX/playerY in pixels while Ball keeps 1/16 pixels, so every comparison
 * shifts the ball right by 4. Every kick goes through shoot or pass and then kicked, and a free
 * ball returns to a player only through pickUp. start must run before the first tickMatch, because
 * the clock counts from the startFrame it records.
 */
package com.torvato.novusapp;

import javax.microedition.lcdui.Graphics;

// The match: players, ball, the rules of play, the clock and the pause

public final class MatchEngine {

    // Match frames per match minute
    public static final int FRAMES_PER_MINUTE = 40;
    // Ball speed of a shot, in 1/16 pixels per frame
    public static final int SHOT_SPEED = 256;
    // Reach of a tackle and of a pick-up, in pixels
    public static final int TACKLE_RANGE = 12;
    public static final int PICKUP_RANGE = 8;
    // A computer carrier shoots this close to the goal line
    public static final int SHOT_RANGE = 80;
    // Kick-off places for team 0: x, and distance from its own goal line (team 1 mirrored)
    static final int[] HOME_X = { 120, 80, 160, 88, 152 };
    /**
     * Index 0 is the keeper, nearest his own line. homeY turns a depth into y: player 0 stands at
     * 308 - 12 = 296 and player 5 at 28 + 12 = 40.
     */
    static final int[] HOME_DEPTH = { 12, 52, 52, 110, 110 };
    static final int[] TEAM_COLOURS = { 0xE02020, 0x2050E0 };

    public static boolean paused;
    public static boolean[] subbedOff = new boolean[10];
    public static int team1, team2, mode;

    // Player positions in pixels: team 0 is 0-4, team 1 is 5-9
    public static int[] playerX = new int[10];
    public static int[] playerY = new int[10];
    // Team 0's player nearest the ball, moved by the keys
    public static int userIndex;
    /**
     * The match frame count at start; every match minute is measured from it.
     */
    static int startFrame;
    // The last kicker may not pick the ball up again while kickTimer runs
    static int lastKicker = -1, kickTimer;
    // Frames until the computer may tackle again
    static int tackleTimer;

    // New match: counters to the start, players to their kick-off places, then the stadium intro
    public final void start(int t1, int t2, int m) {
        team1 = t1;
        team2 = t2;
        mode = m;
        GameState gs = MatchCanvas.gameState;
        GameState.scoreHome = GameState.scoreAway = GameState.matchMinute = 0;
        for (int i = 0; i < 2; i++) {
            gs.passCounts[i] = gs.shotCounts[i] = gs.tackleCounts[i] = gs.foulCounts[i] = gs.cornerCounts[i] = 0;
        }
        gs.lastShooter = gs.lastPasser = -1;
        gs.currentHalf = 1;
        startFrame = MatchCanvas.getMatchFrames();
        lastKicker = -1;
        kickTimer = tackleTimer = 0;
        kickOff(0);
        paused = false;
        // Set last: Stadium.drawStadium counts this flag down over 40 paints and then plays the
        // whistle.
        GameState.introActive = true;
    }

    // One match frame
    public final void tickMatch() {
        // The left soft key pauses
        if (MatchCanvas.consumeLeftKey()) {
            // Returning before the clock means the frame that pauses changes nothing in play.
            paused = true;
            return;
        }
        if (updateClock()) { return; }
        // Both timers count frames only while play runs, not while paused.
        if (kickTimer > 0) { kickTimer--; }
        if (tackleTimer > 0) { tackleTimer--; }

        // The user's player runs with 2/4/6/8 and the diagonals 1/3/7/9
        userIndex = nearest(0, Ball.x >> 4, Ball.y >> 4);
        // Opposite keys cancel out: holding 4 and 6 together gives dx 0.
        int dx = 0, dy = 0;
        if (MatchCanvas.key4Held || MatchCanvas.key1Held || MatchCanvas.key7Held) { dx--; }
        if (MatchCanvas.key6Held || MatchCanvas.key3Held || MatchCanvas.key9Held) { dx++; }
        if (MatchCanvas.key2Held || MatchCanvas.key1Held || MatchCanvas.key3Held) { dy--; }
        if (MatchCanvas.key8Held || MatchCanvas.key7Held || MatchCanvas.key9Held) { dy++; }
        // The target is 8 px away, but runTo limits the step to the player's speed, so a held key
        // moves him 1-3 px a frame.
        runTo(userIndex, playerX[userIndex] + dx * 8, playerY[userIndex] + dy * 8);

        // Key 5: shoot or pass with the ball, tackle without it
        if (MatchCanvas.key5Held) {
            // Clearing the flag makes one press give one action.
            MatchCanvas.key5Held = false;
            // Indices 5 and up are team 1, so the user can only tackle an opposing carrier. His
            // tackles don't wait for tackleTimer.
            if (Ball.owner == userIndex) {
                kickOn(userIndex);
            } else if (Ball.owner >= 5 && near(userIndex, Ball.owner)) {
                tackle(userIndex, Ball.owner);
            }
        }

        // The other players
        int chaser = nearest(1, Ball.x >> 4, Ball.y >> 4);
        // Only one team-1 player chases the ball. Team-0 players other than the user and the
        // carrier go back to their kick-off places.
        for (int p = 0; p < 10; p++) {
            if (p == userIndex) { continue; }
            int team = p / 5;
            if (p == Ball.owner) {
                // A computer carrier runs at goal and shoots in range
                int goalY = team == 0 ? Pitch.top : Pitch.bottom;
                // Team 0 shoots at the top line; a carrier at y 100 is 72 px from top 28, so he
                // shoots.
                if (Math.abs(playerY[p] - goalY) < SHOT_RANGE) {
                    shoot(p);
                } else {
                    runTo(p, Pitch.centreX, goalY);
                }
            } else if (p == chaser) {
                runTo(p, Ball.x >> 4, Ball.y >> 4);
                // Checking the carrier's team stops the chaser tackling a teammate. tackleTimer
                // then gives the carrier 25 frames after each attempt.
                if (Ball.owner >= 0 && Ball.owner / 5 != team && tackleTimer == 0 && near(p, Ball.owner)) {
                    tackle(p, Ball.owner);
                }
            } else {
                runTo(p, HOME_X[p % 5], homeY(p));
            }
        }

        // The ball follows its carrier, or rolls and is picked up
        if (Ball.owner >= 0) {
            // The carrier is always clamped inside the pitch, so a carried ball never crosses a
            // line; only a rolling ball can go out.
            Ball.x = playerX[Ball.owner] << 4;
            Ball.y = playerY[Ball.owner] << 4;
        } else {
            Ball.move();
            pickUp();
        }
        // Lines are checked last, so a ball that left the pitch this frame restarts play before
        // the next draw.
        checkLines();
    }

    // Pitch, players, ball, the user's marker and the HUD
    public final void drawMatch(Graphics g) {
        MatchCanvas.pitch.draw(g);
        for (int p = 0; p < 10; p++) {
            g.setColor(TEAM_COLOURS[p / 5]);
            g.fillArc(playerX[p] - 4, playerY[p] - 4, 9, 9, 0, 360);
        }
        Ball.draw(g);
        if (MatchCanvas.playerIndicator != null) {
            // The marker is drawn 12 px above the user's player, positioned by the sprite's
            // reference pixel.
            MatchCanvas.playerIndicator.setRefPixelPosition(playerX[userIndex], playerY[userIndex] - 12);
            MatchCanvas.playerIndicator.paint(g);
        }
        MatchCanvas.hud.draw(g);
    }

    // 5 or the left soft key resumes
    public final void tickPause() {
        // The non-short-circuit | always calls consumeLeftKey, so a left-key press is used up even
        // when 5 was held as well.
        boolean resume = MatchCanvas.key5Held | MatchCanvas.consumeLeftKey();
        MatchCanvas.key5Held = false;
        if (resume) { paused = false; }
    }

    // The frozen match under "PAUSED"
    public final void drawPause(Graphics g) {
        drawMatch(g);
        g.setColor(0);
        g.fillRect(70, 148, 100, 24);
        g.setColor(0xFFFFFF);
        g.drawString("PAUSED", 120, 153, Graphics.TOP | Graphics.HCENTER);
    }

    // The clock: half time, then full time, which saves and goes back to the menu
    private static boolean updateClock() {
        GameState gs = MatchCanvas.gameState;
        // With halfTime 45, half time comes at frame 1800 after start and full time at frame 3600.
        GameState.matchMinute = (MatchCanvas.getMatchFrames() - startFrame) / FRAMES_PER_MINUTE;
        if (GameState.matchMinute >= 2 * GameState.halfTime) {
            // Full time saves first (saveGame, then writeSaveRecord) and then switches
            // screenState. Returning true makes tickMatch skip the rest of the frame.
            MatchCanvas.playSfx(2);
            MatchCanvas.saveGame();
            MatchCanvas.writeSaveRecord();
            MatchCanvas.screenState = 1;
            return true;
        }
        if (gs.currentHalf == 1 && GameState.matchMinute >= GameState.halfTime) {
            // currentHalf flips first so the half-time kick-off happens only once; team 1 kicks
            // off the second half.
            gs.currentHalf = 2;
            MatchCanvas.playSfx(2);
            kickOff(1);
        }
        return false;
    }

    // Players to their places and the ball on the centre spot to a forward of team
    static void kickOff(int team) {
        // Ball.reset clears the speed first, then giveBall hands the ball to player team*5 + 3 (3
        // or 8) on the centre spot.
        Ball.reset();
        for (int p = 0; p < 10; p++) {
            playerX[p] = HOME_X[p % 5];
            playerY[p] = homeY(p);
        }
        giveBall(team * 5 + 3, Pitch.centreX, Pitch.centreY);
    }

    // Move player p to (x, y) with the ball at his feet
    static void giveBall(int p, int x, int y) {
        // Every restart moves the ball through here: it zeroes the speed and sets lastTeam and
        // possessionTeam as well.
        playerX[p] = x;
        playerY[p] = y;
        Ball.x = x << 4;
        Ball.y = y << 4;
        Ball.vx = Ball.vy = 0;
        Ball.owner = p;
        Ball.lastTeam = p / 5;
        MatchCanvas.gameState.possessionTeam = p / 5;
    }

    // In the opponents' half a shot, else a pass
    static void kickOn(int p) {
        // Team 0 attacks upward, so its opponents' half is y below centreY (168); team 1's is the
        // opposite.
        boolean attackingHalf = p < 5 ? playerY[p] < Pitch.centreY : playerY[p] > Pitch.centreY;
        if (attackingHalf) {
            shoot(p);
        } else {
            pass(p);
        }
    }

    // A shot at a random point between the opponents' posts
    static void shoot(int p) {
        int team = p / 5;
        GameState gs = MatchCanvas.gameState;
        // The target stays 4 px inside each post: with posts at 96 and 144, tx is 100 plus
        // randomInt(40).
        int tx = Pitch.goalLeft + 4 + MatchCanvas.randomInt(Pitch.goalRight - Pitch.goalLeft - 8);
        // The aim point lies 8 px behind the goal line, on the drawn goal.
        Ball.kick(team, tx, team == 0 ? Pitch.top - 8 : Pitch.bottom + 8, SHOT_SPEED);
        gs.shotCounts[team]++;
        gs.lastShooter = p;
        // In playerStats, index 1 is shots, 0 is goals and 2 is passes.
        GameState.playerStats[team][p % 5][1]++;
        kicked(p);
    }

    // A pass to the nearest teammate ahead, or the nearest one when none is ahead
    static void pass(int p) {
        int team = p / 5;
        GameState gs = MatchCanvas.gameState;
        // best is the nearest teammate and bestAhead the nearest one closer to the opponents'
        // goal. On equal distances the lower index is kept.
        int best = -1, bestAhead = -1;
        for (int q = team * 5; q < team * 5 + 5; q++) {
            if (q == p) { continue; }
            int d = distance(playerX[q] - playerX[p], playerY[q] - playerY[p]);
            boolean ahead = team == 0 ? playerY[q] < playerY[p] : playerY[q] > playerY[p];
            if (best < 0 || d < distance(playerX[best] - playerX[p], playerY[best] - playerY[p])) { best = q; }
            if (ahead && (bestAhead < 0 || d < distance(playerX[bestAhead] - playerX[p], playerY[bestAhead] - playerY[p]))) {
                bestAhead = q;
            }
        }
        int q = bestAhead >= 0 ? bestAhead : best;
        // Strong enough to roll just past the teammate
        Ball.kick(team, playerX[q], playerY[q], distance(playerX[q] - playerX[p], playerY[q] - playerY[p]) + 16);
        gs.passCounts[team]++;
        gs.lastPasser = p;
        GameState.playerStats[team][p % 5][2]++;
        kicked(p);
    }

    private static void kicked(int p) {
        lastKicker = p;
        // For 6 frames pickUp skips the kicker, who would otherwise take back the ball still
        // within 8 px of his feet.
        kickTimer = 6;
        MatchCanvas.playSfx(0);
    }

    // Tackle on the carrier: won on the two skills, else a foul and the carrier keeps the ball
    static void tackle(int tackler, int carrier) {
        GameState gs = MatchCanvas.gameState;
        int team = tackler / 5;
        int skill = gs.playerSkills[tackler];
        // This is set for every tackle, the user's included, though only the computer chaser waits
        // for it.
        tackleTimer = 25;
        // The win chance comes from the two skills: tackler 70 against carrier 80 wins when the
        // draw out of 150 falls below 70.
        if (MatchCanvas.randomInt(skill + gs.playerSkills[carrier]) < skill) {
            // The ball moves to the tackler later in this same frame, when tickMatch makes it
            // follow its owner.
            Ball.owner = tackler;
            Ball.lastTeam = team;
            gs.possessionTeam = team;
            gs.tackleCounts[team]++;
        } else {
            // A lost tackle counts as a foul for the tackler's team, with no free kick.
            gs.foulCounts[team]++;
        }
    }

    // A free ball goes to the nearest player in reach
    private static void pickUp() {
        int bx = Ball.x >> 4, by = Ball.y >> 4;
        // Starting at PICKUP_RANGE + 1 lets a player win the ball within 8 px, boundary included.
        // The nearest player wins, and ties keep the lower index.
        int best = -1, bestDistance = PICKUP_RANGE + 1;
        for (int p = 0; p < 10; p++) {
            if (p == lastKicker && kickTimer > 0) { continue; }
            int d = distance(playerX[p] - bx, playerY[p] - by);
            if (d < bestDistance) {
                best = p;
                bestDistance = d;
            }
        }
        // The player stays where he stands and the ball snaps to him.
        if (best >= 0) { giveBall(best, playerX[best], playerY[best]); }
    }

    // Ball over a line: goal, corner, goal kick or throw-in
    private static void checkLines() {
        int bx = Ball.x >> 4, by = Ball.y >> 4;
        // The ball's pixel position is tested against the field; top and bottom are the goal
        // lines.
        if (by < Pitch.top || by > Pitch.bottom) {
            // Team 0 attacks the top goal, team 1 the bottom one
            int attackers = by < Pitch.top ? 0 : 1;
            int lineY = attackers == 0 ? Pitch.top : Pitch.bottom;
            // A ball between the posts is a goal whoever touched it last.
            if (bx >= Pitch.goalLeft && bx <= Pitch.goalRight) {
                goal(attackers);
            } else if (Ball.lastTeam != attackers) {
                // Corner when the defenders touched it last
                MatchCanvas.gameState.cornerCounts[attackers]++;
                int cx = bx < Pitch.centreX ? Pitch.left : Pitch.right;
                // The attacker nearest the flag is moved to the corner on the ball's side of
                // centreX.
                giveBall(nearest(attackers, cx, lineY), cx, lineY);
            } else {
                // Goal kick to the defenders' keeper
                int keeper = (1 - attackers) * 5;
                giveBall(keeper, Pitch.centreX, attackers == 0 ? Pitch.top + 16 : Pitch.bottom - 16);
            }
        } else if (bx < Pitch.left || bx > Pitch.right) {
            // Throw-in to the other side
            int team = Ball.lastTeam == 0 ? 1 : 0;
            // The taker is the other team's player nearest the exit point, placed on the touchline
            // at the ball's y.
            int tx = bx < Pitch.left ? Pitch.left : Pitch.right;
            giveBall(nearest(team, tx, by), tx, by);
        }
    }

    // Goal: score, the scorer's stats, cheer and buzz, kick-off to the side that conceded
    private static void goal(int team) {
        if (team == 0) {
            GameState.scoreHome++;
        } else {
            GameState.scoreAway++;
        }
        // Only a kicker from the scoring side is credited, so an own goal adds to no player's
        // goals.
        if (lastKicker >= 0 && lastKicker / 5 == team) {
            GameState.playerStats[team][lastKicker % 5][0]++;
        }
        MatchCanvas.playSfx(1);
        MatchCanvas.vibrate(300);
        // Everyone goes home, and the conceding side's player 3 or 8 takes the kick-off.
        kickOff(1 - team);
    }

    // Run towards (x, y) at a speed from skill and stamina; running tires, standing restores
    static void runTo(int p, int x, int y) {
        int[] stamina = MatchCanvas.gameState.playerStamina;
        // Speed is in pixels per frame: skill 80 at stamina 100 gives 1 + 8000/4000 = 3, and at
        // stamina 40 gives 1 + 0 = 1. It never drops below 1.
        int speed = 1 + MatchCanvas.gameState.playerSkills[p] * stamina[p] / 4000;
        // Each axis is limited separately, so a diagonal step covers up to speed on both axes.
        int dx = Math.max(-speed, Math.min(speed, x - playerX[p]));
        int dy = Math.max(-speed, Math.min(speed, y - playerY[p]));
        // Stamina changes only every fourth frame: one point lost per 4 frames running, one point
        // back per 4 frames standing, kept within 0-100.
        boolean tick = (MatchCanvas.getMatchFrames() & 3) == 0;
        if (dx == 0 && dy == 0) {
            if (tick && stamina[p] < 100) { stamina[p]++; }
            return;
        }
        if (tick && stamina[p] > 0) { stamina[p]--; }
        // Clamping to the lines keeps players, and so any carried ball, on the pitch.
        playerX[p] = Math.max(Pitch.left, Math.min(Pitch.right, playerX[p] + dx));
        playerY[p] = Math.max(Pitch.top, Math.min(Pitch.bottom, playerY[p] + dy));
    }

    // Kick-off place of player p, mirrored for team 1
    static int homeY(int p) {
        // Team 0 stands up from the bottom line and team 1 down from the top: player 3 at 308 -
        // 110 = 198, player 8 at 28 + 110 = 138.
        return p < 5 ? Pitch.bottom - HOME_DEPTH[p] : Pitch.top + HOME_DEPTH[p - 5];
    }

    // The player of team nearest to (x, y)
    static int nearest(int team, int x, int y) {
        // The search starts with the team's first player, so on equal distances the lowest index
        // wins.
        int best = team * 5;
        for (int p = team * 5 + 1; p < team * 5 + 5; p++) {
            if (distance(playerX[p] - x, playerY[p] - y) < distance(playerX[best] - x, playerY[best] - y)) { best = p; }
        }
        return best;
    }

    static boolean near(int a, int b) {
        // The range is inclusive: players exactly 12 px apart count as near.
        return distance(playerX[a] - playerX[b], playerY[a] - playerY[b]) <= TACKLE_RANGE;
    }

    static int distance(int dx, int dy) {
        // Squaring in double keeps large offsets from overflowing int. The root is truncated, so
        // (3, 4) gives 5 and (1, 1) gives 1.
        return (int) Math.sqrt((double) dx * dx + (double) dy * dy);
    }
}

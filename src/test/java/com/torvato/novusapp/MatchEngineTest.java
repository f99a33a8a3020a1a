/*
 * Plays a match through the same shared canvas, starting a new match before each test and painting
 * through the stadium intro to the kick-off. Each paint advances the match by one frame. press()
 * holds a key for one frame. Players 0–4 form team 0 and players 5–9 form team 1, so Ball.owner /
 * 5 gives the owning team. Player positions are in pixels, while Ball.x and Ball.y are kept in
 * sixteenths of a pixel.
 */
package com.torvato.novusapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Before;
import org.junit.Test;

// The match through MatchCanvas.startMatch and paint, as the menu's Play starts it

public class MatchEngineTest {

    GameState gs = MatchCanvas.gameState;

    // Play from the menu, then the stadium intro up to the kick-off
    @Before
    public void startMatch() throws Exception {
        MatchCanvasTest.startPhone();
        new Bootstrap();
        MatchCanvas.startMatch(0, 1, 0);
        // After these paints introActive is false and player 3 of team 0 has the ball.
        MatchCanvasTest.paint(Stadium.INTRO_PAINTS);
    }

    // Team 1 out of play, on the bottom line
    static void moveTeam1Away() {
        for (int p = 5; p < 10; p++) {
            // Placing all of team 1 on the bottom line keeps them out of reach, so they cannot
            // tackle or intercept during the test.
            MatchEngine.playerY[p] = Pitch.bottom;
        }
    }

    static void freeBall(int x, int y, int vx, int vy, int lastTeam) {
        Ball.owner = -1;
        // Shifting left by 4 converts pixels to the ball's sixteenths, e.g. x = 30 is stored as
        // 480.
        Ball.x = x << 4;
        Ball.y = y << 4;
        Ball.vx = vx;
        Ball.vy = vy;
        Ball.lastTeam = lastTeam;
    }

    @Test
    public void kickOffThenAShotBetweenThePostsScores() {
        assertFalse(GameState.introActive);
        assertEquals(3, Ball.owner);
        assertEquals(0, gs.possessionTeam);
        int goals = GameState.playerStats[0][3][0];
        // Player 3 in the opponents' half shoots
        MatchEngine.giveBall(3, 120, 80);
        moveTeam1Away();
        MatchCanvasTest.press(Canvas.KEY_NUM5);
        MatchCanvasTest.paint(6);
        assertEquals(1, GameState.scoreHome);
        assertEquals(1, gs.shotCounts[0]);
        assertEquals(3, gs.lastShooter);
        // Index 0 of playerStats[team][player] counts goals, so the scorer's tally rises by one.
        assertEquals(goals + 1, GameState.playerStats[0][3][0]);
        // Kick-off to the side that conceded
        assertEquals(8, Ball.owner);
    }

    @Test
    public void passGoesToTheNearestTeammateAhead() {
        // Player 4 is nearer but behind, player 1 ahead
        MatchEngine.playerX[1] = 120;
        MatchEngine.playerY[1] = 148;
        moveTeam1Away();
        // The pass is counted for team 0 at once, but the ball is loose until the receiver reaches
        // it, which takes up to 30 frames.
        MatchCanvasTest.press(Canvas.KEY_NUM5);
        assertEquals(1, gs.passCounts[0]);
        assertEquals(3, gs.lastPasser);
        for (int i = 0; i < 30 && Ball.owner < 0; i++) {
            MatchCanvasTest.paint(1);
        }
        assertEquals(1, Ball.owner);
    }

    @Test
    public void runningTiresAndATiredPlayerIsSlower() {
        moveTeam1Away();
        int x = MatchEngine.playerX[3];
        // The key stays down across several paints: at full stamina the player moves 2 px per
        // frame, and at stamina 10 only 1 px.
        canvas().keyPressed(Canvas.KEY_NUM6);
        MatchCanvasTest.paint(1);
        assertEquals(x + 2, MatchEngine.playerX[3]);
        MatchCanvasTest.paint(8);
        assertTrue(gs.playerStamina[3] < 100);
        gs.playerStamina[3] = 10;
        x = MatchEngine.playerX[3];
        MatchCanvasTest.paint(1);
        canvas().keyReleased(Canvas.KEY_NUM6);
        assertEquals(x + 1, MatchEngine.playerX[3]);
    }

    @Test
    public void tackleIsWonOnSkillOrGivenAwayAsAFoul() {
        // Won: the tackler takes the ball
        gs.playerSkills[3] = 100;
        gs.playerSkills[8] = 0;
        MatchEngine.giveBall(8, 120, 200);
        // The tackler stands 8 px above the carrier, close enough for KEY_NUM5 to start a tackle.
        MatchEngine.playerY[3] = 192;
        MatchCanvasTest.press(Canvas.KEY_NUM5);
        assertEquals(1, gs.tackleCounts[0]);
        assertEquals(3, Ball.owner);
        assertEquals(0, gs.possessionTeam);
        // Lost: a foul, and the carrier keeps the ball
        gs.playerSkills[3] = 0;
        gs.playerSkills[8] = 100;
        MatchEngine.giveBall(8, 120, 200);
        MatchEngine.playerX[3] = 120;
        MatchEngine.playerY[3] = 192;
        MatchCanvasTest.press(Canvas.KEY_NUM5);
        // A lost tackle counts as a foul and not as a tackle, which is why tackleCounts stays at
        // 1.
        assertEquals(1, gs.foulCounts[0]);
        assertEquals(1, gs.tackleCounts[0]);
        assertEquals(8, Ball.owner);
    }

    @Test
    public void computerChasesTheBallAndShootsInRange() {
        freeBall(60, 100, 0, 0, 0);
        // Compares the distance to the team-1 player nearest the loose ball before and after one
        // frame.
        int chaser = MatchEngine.nearest(1, 60, 100);
        int before = MatchEngine.distance(MatchEngine.playerX[chaser] - 60, MatchEngine.playerY[chaser] - 100);
        MatchCanvasTest.paint(1);
        assertTrue(MatchEngine.distance(MatchEngine.playerX[chaser] - 60, MatchEngine.playerY[chaser] - 100) < before);
        // Sixty pixels above the bottom line is close enough that the computer carrier shoots
        // within one frame.
        MatchEngine.giveBall(8, 120, Pitch.bottom - 60);
        MatchCanvasTest.paint(1);
        assertEquals(1, gs.shotCounts[1]);
        assertEquals(8, gs.lastShooter);
    }

    @Test
    public void ballOverALineRestartsAsCornerGoalKickOrThrowIn() {
        // Over the top line beside the goal, last touched by the defenders: corner
        freeBall(30, Pitch.top + 2, 0, -64, 1);
        MatchCanvasTest.paint(1);
        assertEquals(1, gs.cornerCounts[0]);
        assertEquals(0, Ball.owner / 5);
        assertEquals(Pitch.left, Ball.x >> 4);
        // Last touched by the attackers: goal kick to the keeper
        freeBall(30, Pitch.top + 2, 0, -64, 0);
        MatchCanvasTest.paint(1);
        assertEquals(1, gs.cornerCounts[0]);
        // Player 5 is team 1's keeper and takes the goal kick.
        assertEquals(5, Ball.owner);
        // Over a side line: throw-in to the other side
        freeBall(Pitch.left + 2, 150, -64, 0, 1);
        MatchCanvasTest.paint(1);
        assertEquals(0, Ball.owner / 5);
        assertEquals(Pitch.left, Ball.x >> 4);
    }

    @Test
    public void leftSoftKeyPausesAndFiveResumes() {
        MatchCanvasTest.press(-6);
        assertTrue(MatchEngine.paused);
        int frames = MatchCanvas.getMatchFrames();
        MatchCanvasTest.paint(5);
        assertEquals(frames, MatchCanvas.getMatchFrames());
        MatchCanvasTest.press(Canvas.KEY_NUM5);
        assertFalse(MatchEngine.paused);
        MatchCanvasTest.paint(1);
        assertEquals(frames + 1, MatchCanvas.getMatchFrames());
    }

    @Test
    public void halfTimeThenFullTimeSavesAndReturnsToTheMenu() {
        // Setting startFrame one half's worth of frames in the past makes the next paint end the
        // first half; doing the same with two halves ends the match.
        MatchEngine.startFrame = MatchCanvas.getMatchFrames() - GameState.halfTime * MatchEngine.FRAMES_PER_MINUTE;
        MatchCanvasTest.paint(1);
        assertEquals(2, gs.currentHalf);
        assertEquals(8, Ball.owner);
        GameState.scoreHome = 2;
        MatchEngine.startFrame = MatchCanvas.getMatchFrames() - 2 * GameState.halfTime * MatchEngine.FRAMES_PER_MINUTE;
        MatchCanvasTest.paint(1);
        assertEquals(1, MatchCanvas.screenState);
        GameState.scoreHome = 0;
        // Zeroing the score first shows that 2 can only have come back from the record saved at
        // full time.
        assertTrue(MatchCanvas.loadGame());
        assertEquals(2, GameState.scoreHome);
    }

    static MatchCanvas canvas() {
        return MatchCanvasTest.canvas;
    }
}

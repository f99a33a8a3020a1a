/*
 * Runs the game: a thread started by startLoop loads any saved game, then asks for a repaint about
 * every 50ms, and paint() drives a screen state machine through intro fade, stepwise asset
 * loading, menu, match and error screens. Key events set static held flags that game code reads
 * directly or consumes through the consume methods, which clear a flag as they report it. Audio
 * players are built during the first loading step and started or stopped through static helpers,
 * and hideNotify and sizeChanged both silence them. Save data is packed into a shared 512-byte
 * buffer by saveGame, stored by writeSaveRecord and unpacked by loadGame in exactly the same field
 * order, so the two methods must change together.
 */
package com.torvato.novusapp;

import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

// Main game canvas: game loop, screen states, input, audio and save data

public final class MatchCanvas extends GameCanvas implements Runnable {

    public static boolean introComplete = true;
    public static boolean firstFrame = true;
    public static boolean soundEnabled = true;
    public static boolean debugMode = false;
    public static boolean standardSoftKeys = true; // Selects which soft key counts as left/right
    /**
     * With this default, a frame that overran 50ms still sleeps 40ms before the next repaint
     * request, so the loop always yields between frames.
     */
    public static int frameDelayMs = 40; // Sleep after a frame that took 50ms or more

    public static Thread gameThread;
    /**
     * Cleared by the right soft key on the error screen; run() then leaves its loop and calls the
     * midlet's exit.
     */
    public static boolean running;
    /**
     * Set by hideNotify and cleared by showNotify.
     */
    public static boolean hidden = false;
    /**
     * Set by sizeChanged; while it is true, paint draws a full-screen notice over whatever the
     * state machine drew.
     */
    public static boolean wrongViewMode = false;

    // Core game objects
    public static IoHelper ioHelper = new IoHelper();
    /**
     * These objects are created when the class is initialised, in source order, so all of them
     * exist before the Bootstrap block below runs.
     */
    public static GameState gameState = new GameState();
    public static Stadium stadium = new Stadium();
    public static Settings settings = new Settings();
    public static Pitch pitch = new Pitch();
    public static Ball ball = new Ball();
    public static MatchEngine matchEngine = new MatchEngine();
    public static SpriteLoader spriteLoader = new SpriteLoader();
    public static SceneManager sceneManager = new SceneManager();

    public static Hud hud = new Hud();

    static {
        // Runs after the object fields above are assigned, because static initialisers run in the
        // order they appear; the new instance is not kept.
        new Bootstrap();
    }

    // Screen state: 1=menu, 2=match, 4=loading, 5=intro, 6=error
    public static int screenState = 5;
    /**
     * Any value above 0 makes the next paint switch to screen 6, which calls getMessage on
     * lastError, so lastError must be set before errorCode is raised.
     */
    public static int errorCode = -1;
    public static Exception lastError;
    /**
     * Guards against re-entrant painting: a paint call that arrives while this is set returns at
     * once. It is cleared at the end of the dispatch and again on an exception.
     */
    static boolean painting = false;
    /**
     * Counts match frames only while the match is not paused and the intro is not active.
     */
    static int matchFrames = 0;

    // Intro delay counter
    private int countdown = 10;

    // Flags set while the app is hidden
    public static boolean resumeNeeded = false;
    /**
     * Set by hideNotify when the app is hidden during a scene transition outside the intro,
     * loading and scenes 53 and 3.
     */
    public static boolean pendingPause = false;

    static {
        // Fetches the bold small system font once during class initialisation; the returned Font
        // is not stored.
        Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
    }

    // Seedable RNG
    static Random random = new Random(System.currentTimeMillis() | 0xFACE0FFL);

    // Input tracking
    static boolean key4Held, key6Held, key2Held, key8Held, key5Held;
    /**
     * Keys 1, 3, 7 and 9 have no game-action alias, so only their own key codes set these flags;
     * 2, 4, 5, 6 and 8 are also set by arrow and fire actions.
     */
    static boolean key1Held, key3Held, key7Held, key9Held;
    /**
     * A press of one soft key clears the other, so at most one of these is true after a press; the
     * consume methods read and clear them.
     */
    static boolean leftSoftHeld, rightSoftHeld;
    static boolean starHeld, hashHeld;
    /**
     * Both are updated on each press and release; gameAction is recomputed only for keys other
     * than -19, -7 and -6.
     */
    static int gameAction, lastKeyCode;

    // Last opened resource stream
    public static InputStream resourceStream;

    // Sprite caches
    public static Sprite playerIndicator;
    /**
     * Filled at loading step 84, each with its reference pixel at the frame centre.
     */
    public static Sprite superModeIndicator;
    public static Sprite blueIndicator;
    public static Sprite passArrow;
    public static Sprite warningIcon;

    /**
     * Filled at loading step 86; they stay null until then.
     */
    public static Sprite colouredBar;
    public static Sprite balanceBar;
    public static Sprite balanceArrows;
    public static Sprite staminaBar50;
    public static Sprite staminaBar;
    /**
     * A 128x64 image created at loading step 5 and handed to the stadium; if creation throws, it
     * keeps its previous value and is still passed on.
     */
    public static Image backBuffer;

    // Asset loading state
    int loadStep = 0;
    /**
     * paint calls updateLoading once per frame. Steps 0 to 7 run, step 7 jumps to 69 and the
     * increment makes it 70, then 70 to 99 run, so loading finishes after 38 paints, about 1.9s at
     * 50ms frames.
     */
    int loadSteps = 100;

    // Audio
    public static Player[] sfxPlayers = new Player[3]; // punt, hurrah, whistle
    /**
     * Set to loop indefinitely once started; created only once, so later loadSounds calls keep it.
     */
    public static Player musicPlayer;
    /**
     * Set when the Mobile Media API classes are missing; from then on every audio helper returns
     * at once.
     */
    private static boolean audioUnavailable = false;
    /**
     * Index into sfxPlayers of the last effect started, or -1 when none; stopAudio stops only that
     * player.
     */
    static int playingSfx = -1;

    // Save data
    public static boolean saveLoaded = false;
    /**
     * Shared by saveGame, writeSaveRecord and loadGame. The whole 512 bytes are stored as the
     * record, whatever saveOffset reached, and a layout that runs past the end throws inside
     * saveGame's catch.
     */
    private static byte[] saveBuffer = new byte[512];
    /**
     * Shared read/write cursor, reset to 0 at the start of saveGame and after the record is read
     * in loadGame.
     */
    private static int saveOffset = 0;
    private static RecordStore saveStore;
    /**
     * Scratch values reused by readInt on each call.
     */
    private static int byte0, byte1, byte2, byte3;

    /**
     * Nothing else is set up here; the game loop starts only when startLoop is called.
     */
    public MatchCanvas() {
        super(false); // Key events are delivered normally
    }

    // Start game loop
    public final void startLoop() {
        // running must be true before the thread starts, or run() would skip its loop and exit the
        // midlet at once.
        running = true;
        gameThread = new Thread(this);
        gameThread.start();
    }

    // Game loop: request a repaint, then sleep out the rest of a 50ms frame
    public final void run() {
        // Loads saved data before the first repaint so saved settings such as vibrationMode and
        // themeIndex are in place; a missing store or a version mismatch returns false and leaves
        // defaults.
        loadGame();
        long startTime = 0L;
        long elapsedTime = 0L;

        while (running) {
            try {
                // Record start tick before requesting a repaint.
                startTime = System.currentTimeMillis();

                // Trigger a GameCanvas repaint pass. The LCDUI framework
                // calls paint() asynchronously on the event thread.
                repaint();

                // Pad short frames to 50ms; after a long frame sleep frameDelayMs instead
                if ((elapsedTime = System.currentTimeMillis() - startTime) < 50L) {
                    // repaint() only queues a paint and returns, so elapsedTime is normally just
                    // the cost of the request. For example, 3ms elapsed gives a 47ms sleep,
                    // keeping the loop near 20 requests per second.
                    Thread.sleep(50L - elapsedTime);
                } else {
                    // Any exception here, including an interrupted sleep, is swallowed and the
                    // loop carries on while running stays true.
                    Thread.sleep(frameDelayMs);
                }
            } catch (Exception ignored) {}
        }

        // Shutdown
        NovusMidlet.instance.exit();
    }

    // Transitions from menu/lineup to the live match engine.
    public static final void startMatch(int team1, int team2, int mode) {
        // The match state is selected before the engine starts; each paint then ticks and draws
        // the match once GameState.introActive is false.
        screenState = 2;
        matchEngine.start(team1, team2, mode);
    }

    // Number of match frames drawn
    public static final int getMatchFrames() { return matchFrames; }

    // Height=240 means wrong orientation - pause, switch to fallback screen, suppress audio
    protected final void sizeChanged(int width, int height) {
        // Only a height of exactly 240 triggers the notice; any other height clears the flag, so
        // the overlay goes away when the size changes back.
        if (height == 240) {
            // During a match this also sets resumeNeeded, so the next paint leaves the match for
            // the menu.
            hideNotify();
            wrongViewMode = true;
            stopAudio();
        } else {
            wrongViewMode = false;
        }
    }

    // Full-screen paint dispatch
    public final void paint(Graphics g) {
        try {
            // A paint arriving while another is in progress draws nothing at all, not even the
            // view-mode overlay, because the return leaves the method.
            if (painting) { return; }
            painting = true;

            // Draw background
            stadium.drawStadium(g);

            // Switch to the error screen once an error code is set
            if (errorCode > 0) { screenState = 6; }

            // State machine: 1=menu, 2=match, 4=loading, 5=intro, 6=error
            switch (screenState) {
                default:
                    break;
                case 6:
                    // Error screen
                    g.setColor(0xFF0000);
                    // The error screen is drawn at a fixed 240x320 size.
                    g.fillRect(0, 0, 240, 320);
                    g.setColor(0);
                    g.drawString("MPSOA:", 2, 2, Graphics.TOP | Graphics.LEFT);
                    g.drawString("Error code: " + errorCode, 16, 16, Graphics.TOP | Graphics.LEFT);
                    g.drawString("Exception: " + lastError.getMessage(), 16, 32, Graphics.TOP | Graphics.LEFT);
                    // Consuming the right soft key here ends the game loop; run() then calls the
                    // midlet's exit.
                    if (consumeRightSoft()) {
                        running = false;
                    }
                    break;
                case 5:
                    // Intro: white background, then the fade
                    g.setColor(255, 255, 255);
                    g.fillRect(0, 0, 240, 320);
                    // The short-circuit keeps drawFade from running until the counter goes
                    // negative: from 10 it reaches -1 on the 11th paint, about 550ms in. Loading
                    // starts once drawFade returns true.
                    if (--countdown < 0 && sceneManager.drawFade(g)) {
                        screenState = 4;
                    }
                    break;
                case 4:
                    // Loading: load all assets, advances 1 step per paint
                    sceneManager.drawLoadingScreen(g, loadStep);
                    // The loading screen is drawn with the step about to run, then one step runs;
                    // after the last step the menu takes over on the next paint.
                    if (updateLoading()) {
                        // Requests a collection once, after all loading steps, before switching to
                        // the menu.
                        System.gc();
                        screenState = 1;
                    }
                    break;
                case 1:
                    // Menu scroll
                    sceneManager.enterScene(0);
                    sceneManager.drawScene(g, 0);
                    break;
                case 2:
                    // Match (MatchEngine.tickMatch/drawMatch)
                    if (consumeRightSoft() || resumeNeeded) {
                        sceneManager.finishTransition();
                        screenState = 1;
                        resumeNeeded = false;
                        stopAudio();
                    }
                    // While the intro is active, neither the pause screen nor the match is ticked
                    // or drawn.
                    if (!GameState.introActive) {
                        if (matchEngine.paused) {
                            matchEngine.tickPause();
                            matchEngine.drawPause(g);
                        } else {
                            try { matchFrames++; } catch (Exception ignored) { matchFrames = 0; }
                            matchEngine.tickMatch();
                            matchEngine.drawMatch(g);
                        }
                    }
                    // Two bars in the bottom-right corner
                    g.setColor(0xFFFFFF);
                    // Two 6x12 white bars outlined in black are drawn after the match so they sit
                    // on top of it in the bottom-right corner.
                    g.fillRect(222, 304, 6, 12);
                    g.fillRect(230, 304, 6, 12);
                    g.setColor(0);
                    g.drawRect(222, 304, 6, 12);
                    g.drawRect(230, 304, 6, 12);
                    break;
            }

            painting = false;
        } catch (Exception e) {
            // Resetting the guard here lets the next frame paint even after a throwing branch;
            // that frame is left partly drawn.
            painting = false;
            e.printStackTrace();
        }

        // Wrong view mode overlay
        if (wrongViewMode) {
            // Full screen error overlay
            g.setClip(0, 0, 320, 240);
            g.setColor(0);
            g.fillRect(0, 0, 320, 240);
            g.setColor(255, 255, 255);
            g.drawString("This game does not support this view", 15, 95, 0);
            g.drawString("mode, please switch to default view", 25, 115, 0);
            g.drawString("mode to have the best game", 55, 135, 0);
            g.drawString("experience.", 115, 155, 0);
        }
    }

    // Hide notify - flags a resume or a pending pause and stops audio
    public final void hideNotify() {
        hidden = true;
        // During a match only resumeNeeded is set; the match is left on the next paint rather than
        // here.
        if (screenState == 2) {
            // During match: just flag for resume on next paint
            resumeNeeded = true;
        } else if (screenState != 5 && sceneManager.transitioning
                && screenState != 4 && sceneManager.sceneId != 53
                && sceneManager.sceneId != 3) {
            // Outside intro, loading and scenes 53/3: flag a pending pause
            pendingPause = true;
        }
        // Audio stops whatever state the app was hidden in.
        stopAudio();
    }

    // Show notify - reset all input state
    public final void showNotify() {
        // Direction and digit flags are cleared so a key released while the app was hidden does
        // not stay held.
        hidden = false;
        key1Held = key3Held = key7Held = key9Held = false;
        key2Held = key8Held = key4Held = key6Held = key5Held = false;
    }

    // Returns random int in range [0, n)
    public static final int randomInt(int n) {
        // Returns 0 for n of 0 instead of dividing by zero.
        if (n == 0) { return 0; }
        // Java's remainder keeps the sign of the dividend, so a negative draw such as -7 with n of
        // 5 gives -2, which the next line shifts to 3; for positive n the result lies in [0, n).
        int result = random.nextInt() % n;
        if (result < 0) { result += n; }
        return result;
    }

    // Keypress handler - manual key translation (game action)
    protected final void keyPressed(int i) {
        // Key code -10 is dropped before anything is recorded, so lastKeyCode keeps its previous
        // value.
        if (i == -10) { return; }
        lastKeyCode = i;

        // Soft keys and digits use the raw key code, other keys fall back to the game action
        // Left soft key, right soft key
        switch (lastKeyCode) {
            // Raw codes -19 and -7 set the right soft flag and -6 the left one before any
            // game-action lookup, so soft keys never map to directions or fire.
            case -19:
            case -7:
                rightSoftHeld = true; leftSoftHeld = false;
                break;
            case -6:
                rightSoftHeld = false; leftSoftHeld = true;
                break;
            default:
                // getGameAction is called only for keys that are not soft keys.
                gameAction = getGameAction(lastKeyCode);
                switch (lastKeyCode) {
                    case -19:
                    case -7:
                        leftSoftHeld = false; rightSoftHeld = true;
                        break;
                    case -6:
                        leftSoftHeld = true; rightSoftHeld = false;
                        break;
                    // Key 0 is caught here so it does not fall through to the game-action mapping.
                    case KEY_NUM0:
                        break;
                    case KEY_NUM1: key1Held = true; break;
                    case KEY_NUM2: key2Held = true; break;
                    case KEY_NUM3: key3Held = true; break;
                    case KEY_NUM4: key4Held = true; break;
                    case KEY_NUM5: key5Held = true; break;
                    case KEY_NUM6: key6Held = true; break;
                    case KEY_NUM7: key7Held = true; break;
                    case KEY_NUM8: key8Held = true; break;
                    case KEY_NUM9: key9Held = true; break;
                    case KEY_POUND: hashHeld = true; break;
                    case KEY_STAR: starHeld = true; break;
                    // Keys other than digits, star and hash fall back to their game action; UP,
                    // LEFT, RIGHT, DOWN and FIRE reuse the flags of keys 2, 4, 6, 8 and 5, so game
                    // code reads one flag for both.
                    default:
                        // Direction keys
                        switch (gameAction) {
                            case UP: key2Held = true; break;
                            case LEFT: key4Held = true; break;
                            case RIGHT: key6Held = true; break;
                            case DOWN: key8Held = true; break;
                            case FIRE: key5Held = true; break;
                        }
                }
        }
    }

    // Key release handler - clears the state of the released key
    protected final void keyReleased(int i) {
        // Unlike keyPressed, every code is recorded here, including -10.
        lastKeyCode = i;
        switch (lastKeyCode) {
            case -19:
            case -7:
                // Releasing either soft key clears both flags, so a consume method sees a soft key
                // press only if it runs before the key is released.
                rightSoftHeld = false; leftSoftHeld = false;
                break;
            case -6:
                rightSoftHeld = false; leftSoftHeld = false;
                break;
            default:
                gameAction = getGameAction(lastKeyCode);
                switch (lastKeyCode) {
                    case -19:
                    case -7:
                        leftSoftHeld = false; rightSoftHeld = false;
                        break;
                    case -6:
                        leftSoftHeld = false; rightSoftHeld = false;
                        break;
                    case KEY_NUM0:
                        break;
                    case KEY_NUM1: key1Held = false; break;
                    case KEY_NUM2: key2Held = false; break;
                    case KEY_NUM3: key3Held = false; break;
                    case KEY_NUM4: key4Held = false; break;
                    case KEY_NUM5: key5Held = false; break;
                    case KEY_NUM6: key6Held = false; break;
                    case KEY_NUM7: key7Held = false; break;
                    case KEY_NUM8: key8Held = false; break;
                    case KEY_NUM9: key9Held = false; break;
                    case KEY_POUND: hashHeld = false; break;
                    case KEY_STAR: starHeld = false; break;
                    // Same fallback as keyPressed, so an arrow or fire release clears the flag its
                    // press set.
                    default:
                        switch (gameAction) {
                            case UP: key2Held = false; break;
                            case LEFT: key4Held = false; break;
                            case RIGHT: key6Held = false; break;
                            case DOWN: key8Held = false; break;
                            case FIRE: key5Held = false; break;
                        }
                }
        }
    }

    // Soft key accessors - the mapping of left/right depends on standardSoftKeys
    public static final boolean consumeRightSoft() {
        // Reads the right soft flag directly and ignores standardSoftKeys, unlike consumeRightKey.
        if (rightSoftHeld) { rightSoftHeld = false; return true; }
        return false;
    }
    public static final boolean consumeLeftKey() {
        // With standardSoftKeys set, the left action reads the left soft key (-6); when cleared,
        // the two soft keys swap roles.
        if (standardSoftKeys) {
            if (leftSoftHeld) { leftSoftHeld = false; return true; }
        } else {
            if (rightSoftHeld) { rightSoftHeld = false; return true; }
        }
        return false;
    }
    /**
     * Mirror of consumeLeftKey: with standardSoftKeys set it consumes the right soft flag,
     * otherwise the left one.
     */
    public static final boolean consumeRightKey() {
        if (standardSoftKeys) {
            if (rightSoftHeld) { rightSoftHeld = false; return true; }
        } else {
            if (leftSoftHeld) { leftSoftHeld = false; return true; }
        }
        return false;
    }

    // Load assets one step per call; returns true when all steps are done
    public final boolean updateLoading() {
        // Called once per paint in the loading state; each call does one step's work, then
        // advances loadStep, and steps with no case do nothing.
        try {
            switch (loadStep) {
                case 0:
                    // Load sounds
                    loadSounds();
                    break;
                // The ball is reset before the stadium starts.
                case 4:
                    // Ball and stadium setup
                    Ball.reset();
                    stadium.startStadium();
                    break;
                case 5:
                    try {
                        // A failure here is only printed, and the step still continues with
                        // whatever backBuffer holds.
                        backBuffer = Image.createImage(128, 64);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    stadium.setBackBuffer(backBuffer);
                    pitch.setup();
                    break;
                case 7:
                case 8:
                    // Skip ahead to the next group of steps
                    loadStep = 69;
                    break;
                case 78:
                    // Step 78 also performs step 79's loads by falling through.
                    spriteLoader.loadSprite("RBS6_ball_X08_Y07.png", 8, 7);
                    /* fall through */
                case 79:
                    stadium.loadEnvironment("/RBS6_environment_goalpostbase.png");
                    stadium.loadGoalPost("/RBS6_goalpostbase_X14_Y72.png");
                    stadium.loadCornerPost("/RBS6_cornerpost.png");
                    break;
                case 80:
                    stadium.loadCrowd("/RBS6_stadium_crowdtile3.png");
                    stadium.loadTunnel("/RBS6_tunnelsection_02.png");
                    break;
                case 81:
                    stadium.loadTunnelWall("/RBS6_tunnelwall_02.png");
                    stadium.loadWall("/RBS6_wallsection_02.png");
                    break;
                case 82:
                    // Load scoreboard numbers
                    GameState.numbersSprite = new Sprite(Image.createImage("/numbers.png"), 8, 12);
                    break;
                case 84:
                    warningIcon = new Sprite(Image.createImage("/warning_icon.png"), 28, 28);
                    // Sprite width and height are the frame size, so a 28x28 frame gets its
                    // reference pixel at (14, 14); the other indicators use the same centring.
                    warningIcon.defineReferencePixel(warningIcon.getWidth() >> 1, warningIcon.getHeight() >> 1);

                    passArrow = new Sprite(Image.createImage("/pass_to_me_arrow.png"), 16, 13);
                    passArrow.defineReferencePixel(passArrow.getWidth() >> 1, passArrow.getHeight() >> 1);

                    playerIndicator = new Sprite(Image.createImage("/RBS6_playerindicator_X30_Y14.png"), 30, 14);
                    playerIndicator.defineReferencePixel(playerIndicator.getWidth() >> 1, playerIndicator.getHeight() >> 1);

                    superModeIndicator = new Sprite(Image.createImage("/RBS6_supermodeindicator.png"), 30, 14);
                    superModeIndicator.defineReferencePixel(superModeIndicator.getWidth() >> 1, superModeIndicator.getHeight() >> 1);

                    blueIndicator = new Sprite(Image.createImage("/RBS6_playerindicator_blue.png"), 30, 14);
                    blueIndicator.defineReferencePixel(superModeIndicator.getWidth() >> 1, superModeIndicator.getHeight() >> 1);
                    break;
                case 86:
                    colouredBar = new Sprite(Image.createImage("/RBS6_colouredbar.png"), 28, 8);
                    balanceBar = new Sprite(Image.createImage("/RBS6_newbalancebar.png"), 68, 20);
                    balanceArrows = new Sprite(Image.createImage("/RBS6_newbalancebararrows.png"), 12, 7);
                    staminaBar50 = new Sprite(Image.createImage("/stamina_50x8.png"), 50, 8);
                    staminaBar = new Sprite(Image.createImage("/RBS6_staminabar.png"), 58, 16);
                    break;
                default:
                    break;
            }
            // Also runs after the jump at step 7, which is why 69 becomes 70.
            loadStep++;
            // Reports completion once loadStep reaches loadSteps, 100 by default.
            if (loadStep >= loadSteps) {
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    // Create the music and sound effect players
    public static final void loadSounds() {
        // Probes for the media API by class name; if it is absent, audio is switched off for good
        // and no players are built.
        try {
            Class.forName("javax.microedition.media.Manager");
        } catch (ClassNotFoundException e) {
            audioUnavailable = true;
            return;
        }
        try {
            // Music is built only once, so repeated calls keep the existing player, while the
            // effect players are rebuilt on each call.
            if (musicPlayer == null) {
                resourceStream = NovusMidlet.instance.getClass().getResourceAsStream("/theme.mid");
                musicPlayer = Manager.createPlayer(resourceStream, "audio/midi");
                // The player is realized and prefetched here so that a later start has less to do;
                // a loop count of -1 repeats it indefinitely.
                musicPlayer.realize();
                musicPlayer.prefetch();
                musicPlayer.setLoopCount(-1);
            }
        } catch (MediaException ignored) {
        } catch (IOException ignored) {}

        // The effects are created in array order, so an exception on one leaves the later entries
        // unset while earlier ones stay usable.
        try {
            resourceStream = NovusMidlet.instance.getClass().getResourceAsStream("/punt.wav");
            sfxPlayers[0] = Manager.createPlayer(resourceStream, "audio/x-wav");
            resourceStream = NovusMidlet.instance.getClass().getResourceAsStream("/hurrah.wav");
            sfxPlayers[1] = Manager.createPlayer(resourceStream, "audio/x-wav");
            resourceStream = NovusMidlet.instance.getClass().getResourceAsStream("/whistle.wav");
            sfxPlayers[2] = Manager.createPlayer(resourceStream, "audio/x-wav");
        } catch (Exception ignored) {}
    }

    // Play sound effect and remember which one is playing
    public static final void playSfx(int idx) {
        if (audioUnavailable) { return; }
        try {
            // Nothing plays while SceneManager.soundEnabled is false; an index outside 0 to 2
            // throws inside the try and is ignored.
            if (!SceneManager.soundEnabled) { return; }
            if (sfxPlayers[idx] != null) {
                sfxPlayers[idx].start();
                // Only the most recent effect is recorded, so stopAudio cannot stop an earlier one
                // that is still playing.
                playingSfx = idx;
            }
        } catch (Exception ignored) {}
    }

    // Play music if sound is enabled
    public static final void playMusic() {
        // Start after a stop resumes from the current position, so music continues rather than
        // restarting.
        if (audioUnavailable || !SceneManager.soundEnabled) { return; }
        try {
            if (musicPlayer != null) {
                musicPlayer.start();
            }
        } catch (MediaException ignored) {}
    }

    // Stops all active audio playback.
    public static final void stopAudio() {
        if (audioUnavailable) { return; }
        try {
            if (musicPlayer != null) {
                // Music is stopped whatever the sound setting.
                musicPlayer.stop();
            }
        } catch (MediaException ignored) {}

        try {
            // With sound disabled the effect stop is skipped and playingSfx keeps its value.
            if (!SceneManager.soundEnabled) { return; }
            if (playingSfx != -1 && sfxPlayers[playingSfx] != null) {
                sfxPlayers[playingSfx].stop();
                playingSfx = -1;
            }
        } catch (MediaException ignored) {}
    }

    // Vibrate if mode is ON
    public static final void vibrate(int duration) {
        // Only mode 1 vibrates; the duration is passed on to Display.vibrate in milliseconds.
        if (SceneManager.vibrationMode == 1) {
            NovusMidlet.display.vibrate(duration);
        }
    }

    // Game state save/load - packs all flags, stats, and settings into a byte array

    public static final void saveGame() {
        // Fills saveBuffer only; writeSaveRecord must follow to persist it. An exception, such as
        // running past 512 bytes, stops writing and leaves the rest of the buffer as it was.
        try {
            saveOffset = 0;

            // Version marker
            writeInt(6, saveOffset);
            saveOffset += 4;

            // Team A flags -> bytes
            for (int i = 0; i < gameState.teamAFlags.length; i++) {
                if (gameState.teamAFlags[i])
                    saveBuffer[saveOffset++] = 1;
                else
                    saveBuffer[saveOffset++] = 0;
            }
            // Team B flags -> bytes
            for (int i = 0; i < gameState.teamBFlags.length; i++) {
                if (gameState.teamBFlags[i])
                    saveBuffer[saveOffset++] = 1;
                else
                    saveBuffer[saveOffset++] = 0;
            }
            // Kit flags -> bytes
            for (int i = 0; i < gameState.kitFlags.length; i++) {
                if (gameState.kitFlags[i])
                    saveBuffer[saveOffset++] = 1;
                else
                    saveBuffer[saveOffset++] = 0;
            }
            // Injury flags -> bytes
            for (int i = 0; i < gameState.injuryFlags.length; i++) {
                if (gameState.injuryFlags[i])
                    saveBuffer[saveOffset++] = 1;
                else
                    saveBuffer[saveOffset++] = 0;
            }
            // Card flags -> bytes
            for (int i = 0; i < gameState.cardFlags.length; i++) {
                if (gameState.cardFlags[i])
                    saveBuffer[saveOffset++] = 1;
                else
                    saveBuffer[saveOffset++] = 0;
            }
            // Captain flags -> bytes
            for (int i = 0; i < gameState.captainFlags.length; i++) {
                if (gameState.captainFlags[i])
                    saveBuffer[saveOffset++] = 1;
                else
                    saveBuffer[saveOffset++] = 0;
            }
            // Substitute flags -> bytes
            for (int i = 0; i < gameState.substituteFlags.length; i++) {
                if (gameState.substituteFlags[i])
                    saveBuffer[saveOffset++] = 1;
                else
                    saveBuffer[saveOffset++] = 0;
            }
            // Player skills
            for (int i = 0; i < gameState.playerSkills.length; i++) {
                // Each int takes four bytes, advanced by hand after every writeInt call.
                writeInt(gameState.playerSkills[i], saveOffset);
                saveOffset += 4;
            }
            // Player stamina
            for (int i = 0; i < gameState.playerStamina.length; i++) {
                writeInt(gameState.playerStamina[i], saveOffset);
                saveOffset += 4;
            }
            // Player stats (3D array)
            for (int i = 0; i < GameState.playerStats.length; i++) {
                // Inner lengths are read per row, so ragged stat arrays are written row by row and
                // loadGame must see the same shapes.
                for (int j = 0; j < GameState.playerStats[i].length; j++) {
                    for (int k = 0; k < GameState.playerStats[i][j].length; k++) {
                        writeInt(GameState.playerStats[i][j][k], saveOffset);
                        saveOffset += 4;
                    }
                }
            }
            // Match state
            writeInt(GameState.scoreHome, saveOffset);
            saveOffset += 4;
            writeInt(GameState.scoreAway, saveOffset);
            saveOffset += 4;
            writeInt(GameState.halfTime, saveOffset);
            saveOffset += 4;
            writeInt(gameState.currentHalf, saveOffset);
            saveOffset += 4;
            writeInt(gameState.possessionTeam, saveOffset);
            saveOffset += 4;
            writeInt(GameState.matchMinute, saveOffset);
            saveOffset += 4;
            // Match counters
            for (int i = 0; i < gameState.passCounts.length; i++) {
                // The five counter arrays follow in pass, shot, tackle, foul and corner order.
                writeInt(gameState.passCounts[i], saveOffset);
                saveOffset += 4;
            }
            for (int i = 0; i < gameState.shotCounts.length; i++) {
                writeInt(gameState.shotCounts[i], saveOffset);
                saveOffset += 4;
            }
            for (int i = 0; i < gameState.tackleCounts.length; i++) {
                writeInt(gameState.tackleCounts[i], saveOffset);
                saveOffset += 4;
            }
            for (int i = 0; i < gameState.foulCounts.length; i++) {
                writeInt(gameState.foulCounts[i], saveOffset);
                saveOffset += 4;
            }
            for (int i = 0; i < gameState.cornerCounts.length; i++) {
                writeInt(gameState.cornerCounts[i], saveOffset);
                saveOffset += 4;
            }
            // SubbedOff flags -> bytes
            for (int i = 0; i < matchEngine.subbedOff.length; i++) {
                // Substitution flags sit between the counters and the settings, one byte each.
                if (matchEngine.subbedOff[i])
                    saveBuffer[saveOffset++] = 1;
                else
                    saveBuffer[saveOffset++] = 0;
            }
            // Settings
            writeInt(SceneManager.themeIndex, saveOffset);
            saveOffset += 4;
            writeInt(gameState.lastShooter, saveOffset);
            saveOffset += 4;
            writeInt(gameState.lastPasser, saveOffset);
            saveOffset += 4;
            writeInt(SceneManager.vibrationMode, saveOffset);
            saveOffset += 4;
        } catch (Exception e) {}
    }

    // Write save buffer to store
    public static final void writeSaveRecord() {
        try {
            // Passing true creates the store if it does not exist.
            saveStore = RecordStore.openRecordStore("RBS2009RMS_GameSave", true);
            // A new store gets its first record added, and that record is then overwritten as
            // record 1 on later saves; the full 512-byte buffer is written each time.
            if (saveStore.getNumRecords() == 0) {
                saveStore.addRecord(saveBuffer, 0, saveBuffer.length);
            } else {
                saveStore.setRecord(1, saveBuffer, 0, saveBuffer.length);
            }
        } catch (Exception ignored) {
        } finally {
            // Close the store on success and on error
            try { saveStore.closeRecordStore(); } catch (Exception ignored) {}
        }
    }

    // Load saved game from record 1
    public static final boolean loadGame() {
        // Returns true only when every field was read; false on a missing store, an empty store, a
        // wrong marker or any exception.
        try {
            // With false, opening a missing store throws, which the catch below turns into a false
            // return.
            saveStore = RecordStore.openRecordStore("RBS2009RMS_GameSave", false);
            if (saveStore.getNumRecords() == 0) {
                saveStore.closeRecordStore();
                return false;
            }
            // The record is copied into saveBuffer from offset 0; a record longer than 512 bytes
            // throws.
            saveStore.getRecord(1, saveBuffer, 0);
            saveStore.closeRecordStore();
            saveOffset = 0;
            // Version check: must be 6
            int version = readInt(saveOffset);
            // On a mismatch the buffer already holds the stored bytes, but no game field has been
            // changed yet.
            if (version != 6) { return false; }
            saveOffset += 4;

            // Team A flags
            for (int i = 0; i < gameState.teamAFlags.length; i++) {
                // Only a byte of exactly 1 reads as true; any other value gives false.
                gameState.teamAFlags[i] = saveBuffer[saveOffset++] == 1;
            }
            // Team B flags
            for (int i = 0; i < gameState.teamBFlags.length; i++) {
                gameState.teamBFlags[i] = saveBuffer[saveOffset++] == 1;
            }
            // Kit flags
            for (int i = 0; i < gameState.kitFlags.length; i++) {
                gameState.kitFlags[i] = saveBuffer[saveOffset++] == 1;
            }
            // Injury flags
            for (int i = 0; i < gameState.injuryFlags.length; i++) {
                gameState.injuryFlags[i] = saveBuffer[saveOffset++] == 1;
            }
            // Card flags
            for (int i = 0; i < gameState.cardFlags.length; i++) {
                gameState.cardFlags[i] = saveBuffer[saveOffset++] == 1;
            }
            // Captain flags
            for (int i = 0; i < gameState.captainFlags.length; i++) {
                gameState.captainFlags[i] = saveBuffer[saveOffset++] == 1;
            }
            // Substitute flags
            for (int i = 0; i < gameState.substituteFlags.length; i++) {
                gameState.substituteFlags[i] = saveBuffer[saveOffset++] == 1;
            }
            // Player skills
            for (int i = 0; i < gameState.playerSkills.length; i++) {
                gameState.playerSkills[i] = readInt(saveOffset);
                saveOffset += 4;
            }
            // Player stamina
            for (int i = 0; i < gameState.playerStamina.length; i++) {
                gameState.playerStamina[i] = readInt(saveOffset);
                saveOffset += 4;
            }
            // Player stats (3D array)
            for (int i = 0; i < GameState.playerStats.length; i++) {
                for (int j = 0; j < GameState.playerStats[i].length; j++) {
                    for (int k = 0; k < GameState.playerStats[i][j].length; k++) {
                        GameState.playerStats[i][j][k] = readInt(saveOffset);
                        saveOffset += 4;
                    }
                }
            }
            // Match state
            GameState.scoreHome = readInt(saveOffset);
            saveOffset += 4;
            GameState.scoreAway = readInt(saveOffset);
            saveOffset += 4;
            GameState.halfTime = readInt(saveOffset);
            saveOffset += 4;
            gameState.currentHalf = readInt(saveOffset);
            saveOffset += 4;
            gameState.possessionTeam = readInt(saveOffset);
            saveOffset += 4;
            GameState.matchMinute = readInt(saveOffset);
            saveOffset += 4;
            // Match counters
            for (int i = 0; i < gameState.passCounts.length; i++) {
                gameState.passCounts[i] = readInt(saveOffset);
                saveOffset += 4;
            }
            for (int i = 0; i < gameState.shotCounts.length; i++) {
                gameState.shotCounts[i] = readInt(saveOffset);
                saveOffset += 4;
            }
            for (int i = 0; i < gameState.tackleCounts.length; i++) {
                gameState.tackleCounts[i] = readInt(saveOffset);
                saveOffset += 4;
            }
            for (int i = 0; i < gameState.foulCounts.length; i++) {
                gameState.foulCounts[i] = readInt(saveOffset);
                saveOffset += 4;
            }
            for (int i = 0; i < gameState.cornerCounts.length; i++) {
                gameState.cornerCounts[i] = readInt(saveOffset);
                saveOffset += 4;
            }
            // SubbedOff flags
            for (int i = 0; i < matchEngine.subbedOff.length; i++) {
                matchEngine.subbedOff[i] = saveBuffer[saveOffset++] == 1;
            }
            // Settings
            SceneManager.themeIndex = readInt(saveOffset);
            saveOffset += 4;
            gameState.lastShooter = readInt(saveOffset);
            saveOffset += 4;
            gameState.lastPasser = readInt(saveOffset);
            saveOffset += 4;
            SceneManager.vibrationMode = readInt(saveOffset);
            saveOffset += 4;

            // Set only after all fields are read; if an exception stops reading partway, the
            // fields read before it keep their new values.
            saveLoaded = true;
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    // Helper functions for save/load (little-endian ints)
    private static void writeInt(int value, int offset) {
        // Little-endian, low byte first: 300 (0x12C) is stored as 2C 01 00 00 and -1 as FF FF FF
        // FF.
        saveBuffer[offset] = (byte)(value & 0xFF);
        saveBuffer[offset + 1] = (byte)((value >> 8) & 0xFF);
        saveBuffer[offset + 2] = (byte)((value >> 16) & 0xFF);
        saveBuffer[offset + 3] = (byte)((value >> 24) & 0xFF);
    }

    private static int readInt(int offset) {
        try {
            byte0 = saveBuffer[offset];
            byte1 = saveBuffer[offset + 1];
            byte2 = saveBuffer[offset + 2];
            byte3 = saveBuffer[offset + 3];
            // Java bytes are signed, so 0xFF reads as -1 and adding 256 restores 255 before the
            // shifts.
            if (byte0 < 0) byte0 += 256;
            if (byte1 < 0) byte1 += 256;
            if (byte2 < 0) byte2 += 256;
            if (byte3 < 0) byte3 += 256;
            // Reassembles the little-endian int: FF FF FF FF gives 255 + 65280 + 16711680 + (255
            // << 24), which wraps to -1, matching writeInt.
            return byte0 + (byte1 << 8) + (byte2 << 16) + (byte3 << 24);
        } catch (Exception e) {
            // An offset past the end of the buffer yields 0 instead of throwing.
            return 0;
        }
    }
}

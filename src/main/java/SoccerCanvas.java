/*
 * Runs a soccer match on one full-screen GameCanvas whose mostly static fields act as state shared
 * with the player, team and sprite classes: the ball, the players, the key bits, the play mode and
 * the view offset. start2 loads the resources once through init, then a thread calls tick and draw
 * about timeUnit times a second. Each tick latches the keys, updates both teams, the ball and the
 * keepers, lets updateMatch advance the play-mode state machine (open play, kick-offs, set pieces,
 * goals, period ends, a penalty shootout), then eases the camera toward the ball. draw projects
 * the pitch lines and the depth-sorted sprites into a 128x116 view and writes the score, the clock
 * and any banner below and over it.
 */
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

/**
 * The match screen: loads the resources, builds both sides, reads the keys, runs the ticks and the
 * match flow, and draws a 128x116 view of the projected pitch with the score and clock below it.
 */
public class SoccerCanvas extends GameCanvas implements Runnable {
    /**
     * clipFullScreen reads the canvas size through this field, so it must point at the running
     * canvas before draw is called.
     */
    public static SoccerCanvas instance;

    // Trigonometry in degrees scaled by 256; 0 is +x and 90 is +y (down the screen).
    public static int[] sinTable = new int[360];
    /**
     * Both tables are rounded to the nearest integer, so sinTable[30] is 128 and cosTable[30] is
     * 222.
     */
    public static int[] cosTable = new int[360];
    // x and y step of each of the eight directions (0 up, 2 right, 4 down, 6 left)
    public static int[] sinTable2 = new int[8];
    /**
     * Steps are the sine and the negated cosine shifted left by 3, so one step is 2048 position
     * units: direction 0 gives (0, -2048) and direction 2 gives (2048, 0).
     */
    public static int[] cosTable2 = new int[8];
    /**
     * These are the same array objects as sinTable2 and cosTable2, so filling those in initTables
     * fills these names too.
     */
    public static int[] dirStepX = sinTable2;
    public static int[] dirStepY = cosTable2;
    // tan of 0..45 degrees scaled by 256, for atan2Degrees
    public static int[] tanTable = new int[46];
    /**
     * A single generator shared by randomRange and any other caller.
     */
    public static Random random = new Random();

    /**
     * Indexed by sprite kind; the kind byte of each record in sheets.bin picks the slot, so it
     * must be below 8.
     */
    public static Tileset[] tilesets = new Tileset[8];
    public static int[][] boxOffsets = new int[1][4];
    /**
     * Only indices 0x91 to 0x97 are filled here, with image file names built in init.
     */
    public static String[] strings = new String[0x98];
    /**
     * Per team, eleven players of ten ints each, read from formations.bin.
     */
    public static int[][][] formations = new int[2][11][10];
    /**
     * Text of the last caught exception; when set, draw shows it in place of the match banner.
     */
    public static String errorMessage;

    /**
     * draw sets both of these to the frame's Graphics before anything is drawn.
     */
    public static Graphics screen;
    public static Graphics activeGraphics;
    public static Image tileImage;
    /**
     * Top-left corner of the 128x116 view in projected screen pixels; tick moves it toward the
     * ball and draw subtracts it from every projected point.
     */
    public static int viewX;
    public static int viewY;

    public static Sprite ball;
    public static Sprite ballSprite;
    public static Sprite aimIndicator;
    public static Sprite hudSprite;
    public static Sprite leftKeeper;
    public static Sprite rightKeeper;
    /**
     * Loaded from scene.bin in init, 18 bytes per sprite.
     */
    public static Sprite[] sceneSprites = new Sprite[0];
    /**
     * Sized in init for 22 players, the ball, the aim indicator and every scene sprite, which is
     * exactly what draw fills.
     */
    public static Sprite[] drawOrder;

    /**
     * Slot 0 of each side holds a CarAi and slots 1 to 10 hold plain Player2 objects, as built in
     * init.
     */
    public static Player2[] homePlayers = new Player2[11];
    public static Player2[] awayPlayers = new Player2[11];
    public static Player2 humanPlayer;
    public static Player2 secondaryPlayer;
    public static Player2 controlledPlayer;
    public static Player2 goalkeeper;
    public static Player2 kickerPlayer;
    public static Player2 penaltyShooter;
    public static Player2 takerOne;
    public static Player2 takerTwo;
    public static Player2 takerThree;

    // Match flow
    public static int playMode;
    /**
     * The mode that was running when startScene switched to mode 101.
     */
    public static int lastSceneId;
    /**
     * The restart that enterRestart receives when a scene of mode 101 ends.
     */
    public static int playResult;
    public static int sceneTicks;
    /**
     * Run length of the current scene; mode 101 ends once sceneTicks reaches this plus 10, so the
     * kick-off scene of 50 lasts 60 ticks.
     */
    public static int shootoutLimit;
    public static boolean sceneActive;
    public static int sceneId;
    /**
     * The restart (9 free kick or 10 penalty) that mode 35 enters after its pause; panTo sets it.
     */
    public static int restartType;
    /**
     * Counts ticks since loading and is not reset between periods.
     */
    public static long frameTime;
    public static boolean autoFollow;
    public static byte defaultSlot = 0;
    public static int difficulty = 1;
    public static int homeTeam = 0;
    public static int awayTeam = 1;
    public static int[] goalLog = new int[100];
    public static boolean penaltyShootout;
    /**
     * Index of the team taking the current shootout kick; updateMatch flips it after each resolved
     * kick.
     */
    public static int currentTeam;
    /**
     * Ticks per second: run aims for 1000 / 20 = 50 ms per tick, and periodTicks scales periods by
     * it.
     */
    public static int timeUnit = 20;
    /**
     * Seconds per regulation period at timeUnit ticks per second, so 120 * 20 = 2400 ticks; an
     * extra-time period is a third of that.
     */
    public static int periodLength = 120;
    /**
     * Its 484 entries are zeroed at the start of every tick by clearTeamCache, so nothing written
     * into it outlives one tick.
     */
    public static short[] distCache = new short[484];

    /**
     * One manager per side; the index is the team index used throughout (0 home, 1 away in the
     * final banner).
     */
    public RaceManager[] teams = new RaceManager[2];
    /**
     * Corner for mode 6: values below 2 put the ball at x 1, otherwise x 1039; an even value puts
     * it at y 1, an odd one at y 599.
     */
    public byte kickSide;
    /**
     * Touchline for a throw-in: 0 puts the ball at y 1, any other value at y 599; throwX gives x
     * and is clamped to 1..1039 units.
     */
    public byte throwSide;
    public int throwX;
    /**
     * Pick the goal-kick spot: leftSide gives x 50 rather than 990, topSide gives y 250 rather
     * than 350.
     */
    public boolean topSide;
    public boolean leftSide;
    /**
     * Ticks of open play in the current period; it does not advance during stoppages or the
     * shootout.
     */
    public long matchTime;
    /**
     * 0 and 1 are the halves, 2 and 3 the extra-time halves; the clock in draw adds 45 or 15
     * minutes per earlier period.
     */
    public int period;
    /**
     * True only for periods 0 and 1; false makes periodTicks a third as long and the clock count
     * 15-minute periods.
     */
    public boolean regulationPeriod = true;
    /**
     * True in the second period of each pair (periods 1 and 3), as set in startPeriod.
     */
    public boolean extraTimeHalf;
    /**
     * panTo reads this to choose "OFFSIDE" over "PENALTY" or "FOUL".
     */
    public boolean cameraFree;
    /**
     * Degrees from the ball toward the middle of the goal that the free-kick or penalty side
     * attacks, set by enterRestart.
     */
    public int heading;
    public byte activeSlot;
    /**
     * Slot of the kick-off receiver; enterRestart sets it to 9.
     */
    public int targetSlot;
    /**
     * Ticks since the last mode change that went through setMode; the computer taker acts when it
     * reaches 25.
     */
    public int modeTicks;
    /**
     * Side and spot of a free kick or penalty; the spot is clamped to 10..1030 by 10..590 units.
     */
    public int restartSide;
    public int restartX;
    public int restartY;
    /**
     * Shootout goals per team, added only once a kick has fully resolved.
     */
    public int[] shootoutGoals = new int[2];
    /**
     * -1 until checkRoundWinner decides the shootout, then the winning team index.
     */
    public int shootoutWinner = -1;
    /**
     * Banner text drawn over the pitch; cleared when the pause that showed it ends.
     */
    public String message;

    // Keys: bits 1..128 the directions, 256 pass, 512 long pass or switch, 1024 shot
    public static int keysHeld;
    /**
     * Presses latched since the previous tick, true for exactly one tick.
     */
    public static int keysPressed;
    /**
     * Bits of the keys now down, kept by the key event callbacks.
     */
    public int keysDown;
    /**
     * Every press since the last tick, so a key pressed and released between two ticks is still
     * seen once.
     */
    public int keysLatched;

    /**
     * run keeps looping only while this field still names the running thread, so replacing it ends
     * the old loop.
     */
    public Thread thread;
    public boolean loaded;

    public SoccerCanvas() {
        // Passing false keeps the keyPressed and keyReleased callbacks coming, which the key bits
        // depend on.
        super(false);
        setFullScreenMode(true);
    }

    /**
     * Loads everything on the first call, then shows the canvas and (re)starts the game loop.
     */
    public void start2() {
        // loaded is set even when init throws, so loading is tried only once and the caught error
        // is shown through errorMessage.
        if (!loaded) {
            try {
                init();
            } catch (Exception e) {
                e.printStackTrace();
                errorMessage = "" + e;
            }
            loaded = true;
        }
        Display.getDisplay(CMIDlet.instance).setCurrent(this);
        // A new loop starts only when none is alive, so calling start2 again does not run two
        // loops at once.
        if (thread == null || !thread.isAlive()) {
            thread = new Thread(this);
            thread.start();
        }
    }

    /**
     * The order matters: the tables come first, the sheets must be loaded before newSprite reads
     * tilesets, the players exist before the teams are set up, and the kick-off comes last once
     * the ball and teams are ready.
     */
    public void init() throws Exception {
        initTables();
        for (int i = 0x91; i <= 0x97; i++) {
            strings[i] = "s" + i + ".png";
        }
        // DataInputStream reads big-endian values: 2 x 11 x 10 shorts of player stats.
        DataInputStream in = open("/stats.bin");
        for (int t = 0; t < 2; t++)
            for (int i = 0; i < 11; i++)
                for (int k = 0; k < 10; k++)
                    Player2.playerStats[t][i][k] = in.readShort();
        in.close();
        in = open("/formations.bin");
        for (int t = 0; t < 2; t++)
            for (int i = 0; i < 11; i++)
                for (int k = 0; k < 10; k++)
                    formations[t][i][k] = in.readInt();
        in.close();
        in = open("/kits.bin");
        // Two kits of 20 shorts each.
        for (int t = 0; t < 2; t++)
            for (int k = 0; k < 20; k++)
                RaceManager.kitColors[t][k] = in.readShort();
        in.close();
        // Each sheet record is the sprite kind it serves, then the sheet itself.
        in = open("/sheets.bin");
        int kind;
        // Records are read until the stream ends; read returns -1 only there.
        while ((kind = in.read()) != -1) {
            tilesets[kind] = new Tileset();
            tilesets[kind].loadSheet(in);
        }
        in.close();
        tileImage = Image.createImage("/pitch.png");

        ball = newSprite(2, 0);
        ballSprite = newSprite(1, 1);
        aimIndicator = newSprite(6, 1);
        hudSprite = newSprite(3, 0);
        for (int i = 0; i < 11; i++) {
            // Slot 0 of each side becomes the CarAi keeper, which enterRestart and placeKeeper
            // later cast back to CarAi.
            homePlayers[i] = i == 0 ? new CarAi() : new Player2();
            awayPlayers[i] = i == 0 ? new CarAi() : new Player2();
            homePlayers[i].kind = awayPlayers[i].kind = 0;
            homePlayers[i].animSet = awayPlayers[i].animSet = tilesets[0];
            homePlayers[i].visible = awayPlayers[i].visible = true;
        }
        // The 180-byte buffer holds at most 10 records; a partial trailing record is dropped by
        // the integer division, so 170 bytes give 9 sprites.
        byte[] scene = new byte[180];
        int sceneLength = readResource("/scene.bin", scene);
        sceneSprites = new Sprite[sceneLength / 18];
        for (int i = 0; i < sceneSprites.length; i++) {
            sceneSprites[i] = new Sprite();
            sceneSprites[i].loadState(scene, i * 18);
            sceneSprites[i].visible = true;
        }
        drawOrder = new Sprite[24 + sceneSprites.length];

        teams[0] = new RaceManager(0);
        teams[1] = new RaceManager(1);
        teams[0].setupTeam(teams[1], true, 0, 0);
        teams[1].setupTeam(teams[0], false, 1, 1);
        homePlayers[0].resetState();
        awayPlayers[0].resetState();
        Tileset.initPlayer();
        homePlayers[10].becomeActive();
        awayPlayers[10].becomeActive();
        // Team 0 takes the first kick-off; startPeriod sets this for later periods.
        teams[0].kicksOff = true;
        startKickOff();
    }

    /**
     * Must run after the sheets are loaded, since it takes the tileset for the kind.
     */
    public Sprite newSprite(int kind, int anim) {
        Sprite s = new Sprite();
        s.kind = kind;
        s.animSet = tilesets[kind];
        s.setFrame(anim);
        s.visible = true;
        return s;
    }

    /**
     * getResourceAsStream returns null for a missing resource; the first read then throws, which
     * start2 catches.
     */
    public DataInputStream open(String path) {
        return new DataInputStream(getClass().getResourceAsStream(path));
    }

    public static void initTables() {
        for (int a = 0; a < 360; a++) {
            // floor(x + 0.5) rounds to nearest, so sin 45 * 256 = 181.02 becomes 181.
            sinTable[a] = (int) Math.floor(Math.sin(Math.toRadians(a)) * 256 + 0.5);
            cosTable[a] = (int) Math.floor(Math.cos(Math.toRadians(a)) * 256 + 0.5);
        }
        for (int a = 0; a <= 45; a++) {
            // Tangents of 0..45 degrees scaled by 256: a = 30 gives 128 * 256 / 222 = 147 and a =
            // 45 gives 256.
            tanTable[a] = sinTable[a] * 256 / cosTable[a];
        }
        for (int d = 0; d < 8; d++) {
            sinTable2[d] = sinTable[d * 45] << 3;
            // Unary minus binds before the shift, so direction 0 gives (-256) << 3 = -2048, a step
            // up the screen.
            cosTable2[d] = -cosTable[d * 45] << 3;
        }
    }

    // ---- Maths helpers ----------------------------------------------------

    public static int approxHypot(int x, int y) {
        // Squares are taken in long because positions reach 266240, whose square overflows int;
        // the result is the truncated Euclidean length.
        return (int) Math.sqrt((double) ((long) x * x + (long) y * y));
    }

    /**
     * Angle of (x, y) in whole degrees, 0..359.
     */
    public static int atan2Degrees(int x, int y) {
        // Works in the first octant: smaller over larger component times 256, then mirrors the
        // angle back into the right quadrant.
        int ax = Math.abs(x);
        int ay = Math.abs(y);
        if (ax == 0 && ay == 0) {
            return 0;
        }
        int lo = ax < ay ? ax : ay;
        int hi = ax < ay ? ay : ax;
        int ratio = (int) ((long) lo * 256 / hi);
        int a = 0;
        // Stops at the first degree whose midpoint with the next reaches the ratio, rounding to
        // the nearest degree; a ratio of 256 runs to 45.
        while (a < 45 && (tanTable[a] + tanTable[a + 1]) / 2 < ratio) {
            a++;
        }
        if (ay > ax) {
            // When y dominates, the angle is measured from the y axis, so (3, 10) gives about 90 -
            // 17 = 73.
            a = 90 - a;
        }
        if (x < 0) {
            // Example (-10, 10): a is 45, stays 45, then becomes 180 - 45 = 135, pointing down and
            // left.
            a = 180 - a;
        }
        if (y < 0) {
            a = 360 - a;
        }
        // y < 0 with a = 0 gives 360, which this wraps back to 0.
        return a % 360;
    }

    public static int angleOf(int x, int y) {
        return atan2Degrees(x, y);
    }

    public static int wrapIndex(int value, int count) {
        // Handles negative values: wrapIndex(-3, 8) gives (-3 + 8) % 8 = 5.
        return (value % count + count) % count;
    }

    public static int signOf(int value) {
        return value > 0 ? 1 : value < 0 ? -1 : 0;
    }

    public static int randomRange(int low, int high) {
        if (high <= low) {
            return low;
        }
        // Both ends are inclusive and >>> 1 keeps the value non-negative: randomRange(2, 4)
        // returns 2 + r % 3.
        return low + (random.nextInt() >>> 1) % (high - low + 1);
    }

    /**
     * True when direction b is roughly opposite a: three to five steps away.
     */
    public static boolean isNearAngle(int a, int b) {
        // Example: a = 0 and b = 5 give 5 and count as opposite; b = 6 gives 6 and does not.
        int d = wrapIndex(b - a, 8);
        return d >= 3 && d <= 5;
    }

    /**
     * True when direction b lies one to three steps clockwise of a.
     */
    public static boolean isWithinThree(int a, int b) {
        // Example: a = 7 and b = 1 wrap to 2, so 1 lies two steps clockwise of 7.
        int d = wrapIndex(b - a, 8);
        return d >= 1 && d <= 3;
    }

    public static boolean isOneStep(int a, int b) {
        // Neighbours on either side, so 0 and 7 count because the difference wraps to 7.
        int d = wrapIndex(b - a, 8);
        return d == 1 || d == 7;
    }

    public static boolean isTwoStep(int a, int b) {
        // True for directions a right angle apart, either way round.
        int d = wrapIndex(b - a, 8);
        return d == 2 || d == 6;
    }

    public static int readLittleEndianShort(byte[] data, int offset) {
        // Low byte masked, high byte sign-extended, so bytes 0x34, 0x12 give 4660 and 0xFF, 0xFF
        // give -1.
        return (short) (data[offset] & 0xff | data[offset + 1] << 8);
    }

    /**
     * Fills buf from the resource and returns the number of bytes read.
     */
    public static int readResource(String path, byte[] buf) {
        int total = 0;
        try {
            InputStream in = SoccerCanvas.class.getResourceAsStream(path);
            int n;
            // read may return fewer bytes than asked, so this loops until the buffer is full or
            // the stream ends.
            while (total < buf.length && (n = in.read(buf, total, buf.length - total)) > 0) {
                total += n;
            }
            in.close();
        } catch (Exception e) {
            // On failure the bytes read so far are still counted; a missing resource returns 0.
            errorMessage = "" + e;
        }
        return total;
    }

    public static void clipFullScreen() {
        // Undoes the current translation so the clip covers the whole canvas, letting the HUD draw
        // outside the 128x116 view.
        screen.setClip(-screen.getTranslateX(), -screen.getTranslateY(), instance.getWidth(), instance.getHeight());
    }

    // ---- Keys ------------------------------------------------------------

    public static boolean isKeyHeld(int bits) {
        return (keysHeld & bits) != 0;
    }

    public static boolean isKeyPressed(int bits) {
        return (keysPressed & bits) != 0;
    }

    public static boolean hasKey(int bits) {
        // Tests the same bits as isKeyPressed.
        return (keysPressed & bits) != 0;
    }

    public int keyBits(int keyCode) {
        // Keypad digits give bit 1 << d for direction d, clockwise from up: 2 up, 3 up-right, 6
        // right and so on round to 1 up-left.
        switch (keyCode) {
            case KEY_NUM2: return 1;
            case KEY_NUM3: return 2;
            case KEY_NUM6: return 4;
            case KEY_NUM9: return 8;
            case KEY_NUM8: return 16;
            case KEY_NUM7: return 32;
            case KEY_NUM4: return 64;
            case KEY_NUM1: return 128;
            case KEY_NUM5: return 256;
            case KEY_NUM0: return 512;
            case KEY_STAR: return 512;
            case KEY_POUND: return 1024;
            default:
                break;
        }
        try {
            // Keys with no digit mapping fall back to game actions, which give only the four
            // straight directions and FIRE as pass.
            switch (getGameAction(keyCode)) {
                case UP: return 1;
                case RIGHT: return 4;
                case DOWN: return 16;
                case LEFT: return 64;
                case FIRE: return 256;
                default:
                    break;
            }
        } catch (IllegalArgumentException e) {
        }
        // getGameAction throws IllegalArgumentException for an invalid key code, so such a key
        // gives no bits.
        return 0;
    }

    protected void keyPressed(int keyCode) {
        int bits = keyBits(keyCode);
        // Sets both the held and the latched bits; the latch survives a release until tick reads
        // it.
        keysDown |= bits;
        keysLatched |= bits;
    }

    protected void keyReleased(int keyCode) {
        // Clears only the held bit; a press latched earlier is still seen at the next tick.
        keysDown &= ~keyBits(keyCode);
    }

    // ---- Loop ------------------------------------------------------------

    public void run() {
        // Ends when the MIDlet instance is cleared or start2 has replaced the thread.
        while (CMIDlet.instance != null && thread == Thread.currentThread()) {
            long start = System.currentTimeMillis();
            // Nothing ticks while the canvas is hidden, so the match clock stops too.
            if (isShown()) {
                try {
                    tick();
                    draw(getGraphics());
                    flushGraphics();
                } catch (Exception e) {
                    e.printStackTrace();
                    errorMessage = "" + e;
                }
            }
            // Sleeps what is left of the frame, at least 5 ms: at timeUnit 20, a frame that took
            // 30 ms sleeps 20.
            long wait = 1000 / timeUnit - (System.currentTimeMillis() - start);
            try {
                Thread.sleep(wait > 5 ? wait : 5);
            } catch (InterruptedException e) {
            }
        }
    }

    public void tick() {
        // Swaps in the latched presses and holds them for this tick; held then includes keys
        // already released.
        keysPressed = keysLatched;
        keysLatched = 0;
        keysHeld = keysDown | keysPressed;
        frameTime++;
        // The cache is cleared first so that both teams' updates in this tick start from zeros.
        clearTeamCache();
        teams[0].updateTeam();
        teams[1].updateTeam();
        // The keepers run after the ball, so a ball held in the hands stays up there.
        ball.update();
        // The keepers run after the ball, as the comment above notes.
        homePlayers[0].updateTick();
        awayPlayers[0].updateTick();
        // Shown only while the human player's isBallNearGoal holds.
        aimIndicator.visible = humanPlayer != null && humanPlayer.isBallNearGoal();
        aimIndicator.update();
        // updateMatch runs after every sprite moved, so it sees this tick's goals, saves and ball
        // position.
        updateMatch();
        Sprite.projectToScreen(ball.posX, ball.posY, 0);
        // Aims the view so the ball sits at its centre (64 and 58 are half of 128 and 116), clamps
        // it to the pitch, and moves a third of the gap per tick: from 0 toward 300 it goes 100,
        // then 166.
        viewX += (Player2.clampInt(Sprite.projX - 64, 0, 672) - viewX) / 3;
        viewY += (Player2.clampInt(Sprite.projY - 58, 0, 284) - viewY) / 3;
    }

    // ---- Match flow ------------------------------------------------------

    /**
     * Repeats of the current mode are ignored, so callers may set a mode every tick.
     */
    public void setMode(byte mode) {
        // Mode 101 and the pre-set playMode = 0 in startKickOff and enterRestart bypass or defeat
        // this check on purpose.
        if (mode == playMode) {
            return;
        }
        playMode = mode;
        modeTicks = 0;
        // Mode 4 is open play, the only mode in which the match clock runs.
        if (mode == 4) {
            // Play resumes: the set-piece taker is an ordinary player again.
            goalkeeper = null;
        }
        // Mode 34 follows a goal; after 60 ticks updateMatch takes a kick-off or the next shootout
        // kick.
        if (mode == 34) {
            message = "GOAL!";
        }
    }

    public boolean canChangeMode() {
        // The set-piece modes 6 to 10 and the kick-off 32, where a taker waits at the ball.
        return playMode >= 6 && playMode <= 10 || playMode == 32;
    }

    public boolean isBallInPlay() {
        return playMode == 4;
    }

    public void resetMatchTeams() {
        teams[0].resetTeam();
        teams[1].resetTeam();
    }

    public void clearTeamCache() {
        for (int i = 0; i < distCache.length; i++) {
            distCache[i] = 0;
        }
    }

    public void onPossessionChange() {
        teams[0].switchTicks = 0;
        teams[1].switchTicks = 0;
    }

    /**
     * Awards a free kick (a penalty when inBox) to side at (x, y); cameraFree marks an offside.
     */
    public void panTo(int side, int x, int y, boolean inBox) {
        // Ignored outside open play and during a shootout, so a second call in the same stoppage
        // does nothing.
        if (playMode != 4 || penaltyShootout) {
            return;
        }
        message = cameraFree ? "OFFSIDE" : inBox ? "PENALTY" : "FOUL";
        restartSide = side;
        // Clamps the spot to 10..1030 by 10..590 units so the ball stays inside the pitch lines.
        restartX = Player2.clampInt(x, 2560, 263680);
        restartY = Player2.clampInt(y, 2560, 151040);
        stopPlay((byte) 35);
        // Read only after mode 35's 30-tick pause, so setting it after stopPlay is in time.
        restartType = inBox ? 10 : 9;
    }

    public void stopPlay(byte mode) {
        setMode(mode);
        // Marks the ball dead and makes any holder let go, so nothing carries it on during the
        // pause.
        Sprite.outOfPlay = true;
        if (Sprite.holder != null) {
            Sprite.holder.stopBall();
        }
        Sprite.velX = 0;
        Sprite.velY = 0;
    }

    public int periodTicks() {
        // 2400 ticks for a regulation period and 800 for an extra-time one at the default
        // settings.
        return timeUnit * periodLength / (regulationPeriod ? 1 : 3);
    }

    public void updateMatch() {
        modeTicks++;
        switch (playMode) {
            case 4:
                // The shootout kick has no clock: after 150 ticks without a winner it counts as a
                // miss.
                if (penaltyShootout) {
                    // A kick that neither scores nor leaves the field nor is saved ends as a miss.
                    if (modeTicks > 150 && !checkRoundWinner()) {
                        setMode((byte) 36);
                    }
                } else if (++matchTime >= periodTicks()) {
                    // The clock counts to periodTicks: at 2400 ticks the half ends.
                    endPeriod();
                }
                break;
            case 33:
                // Players run back to formation while the scene runs, then the kick-off is taken.
                startScene(32, 50);
                break;
            case 101:
                sceneTicks++;
                // The scene's length is counted in sceneTicks because startScene set playMode
                // directly and modeTicks was not reset.
                if (sceneTicks >= shootoutLimit + 10) {
                    sceneActive = false;
                    enterRestart(playResult);
                }
                break;
            case 34:
            case 36:
                if (modeTicks > 60) {
                    message = null;
                    if (penaltyShootout) {
                        RaceManager t = teams[currentTeam];
                        // Adds the recorded result of this kick (slot kicks % 5) to the team's
                        // tally, then hands the next kick to the other team.
                        shootoutGoals[currentTeam] += t.shootoutResults[t.shootoutKicks % 5];
                        t.shootoutKicks++;
                        currentTeam = 1 - currentTeam;
                        startPenalty();
                    } else {
                        // After a goal in open play both sides line up for a kick-off.
                        startKickOff();
                    }
                }
                break;
            case 35:
                // A 30-tick pause showing the banner before the free kick or penalty is set up.
                if (modeTicks > 30) {
                    message = null;
                    enterRestart(restartType);
                }
                break;
            case 11:
                // A 60-tick pause, then startPeriod either plays the next period or begins the
                // shootout.
                if (modeTicks > 60) {
                    message = null;
                    startPeriod(period + 1);
                }
                break;
            // Set-piece modes and mode 1 land here; canChangeMode is false in mode 1, so a
            // finished match does nothing more.
            default:
                // Set pieces: the taker decides alone, so its keys are read here (the keeper's own
                // states read them on a goal kick); a computer-controlled taker plays after a wait.
                if (canChangeMode() && kickerPlayer != null && kickerPlayer.team.controlMode == 0 && playMode != 8) {
                    // The direction keys turn the taker on the spot to aim the kick.
                    int aim = kickerPlayer.pickDirection();
                    // pickDirection gives -1 when no direction key is held, leaving the aim as it
                    // was.
                    if (aim != -1) {
                        kickerPlayer.direction = aim;
                    }
                    kickerPlayer.chooseMovement(true);
                    kickerPlayer.kickDirection = -1;
                } else if (canChangeMode() && kickerPlayer != null && kickerPlayer.team.controlMode == 1 && modeTicks == 25) {
                    // The computer taker waits 25 ticks, then decides once because modeTicks
                    // equals 25 on a single tick.
                    goalkeeper = kickerPlayer;
                    // && binds before ||: a penalty always shoots, and a free kick shoots only
                    // near goal.
                    if (playMode == 10 || playMode == 9 && kickerPlayer.isBallNearGoal()) {
                        kickerPlayer.actionType = 6;
                        kickerPlayer.direction = kickerPlayer.directionToGoal();
                    } else if (playMode != 8) {
                        // penaltyShooter is null only on a penalty, which the branch above takes,
                        // so it is set here.
                        kickerPlayer.chooseTarget(penaltyShooter.slotIndex);
                        kickerPlayer.direction = kickerPlayer.passDir;
                    }
                }
                break;
        }
    }

    public void startScene(int next, int runTicks) {
        // playMode is set directly, so setMode's reset of modeTicks does not happen.
        lastSceneId = playMode;
        playResult = next;
        sceneTicks = 0;
        shootoutLimit = runTicks;
        sceneActive = true;
        playMode = 101;
    }

    public void endPeriod() {
        // Whether the score is level decides between full time, extra time and penalties.
        boolean level = teams[0].score == teams[1].score;
        // Periods 0 and 2 are first halves and always go on to a half-time break.
        if (period == 0 || period == 2) {
            stopPlay((byte) 11);
            message = "HALF TIME";
        } else if (!level) {
            // Mode 1 is full time: nothing in updateMatch leaves it, and draw then names the
            // winner.
            stopPlay((byte) 1);
            message = "FULL TIME";
        } else if (period == 1) {
            // A draw after period 1 goes to extra time.
            stopPlay((byte) 11);
            message = "EXTRA TIME";
        } else {
            stopPlay((byte) 11);
            message = "PENALTIES";
            // A draw after period 3: the mode 11 pause ends in startPeriod, which sees this flag
            // and starts the shootout.
            penaltyShootout = true;
        }
    }

    /**
     * Starts the next period with the ends changed; team 0 kicks off the first half of each pair.
     */
    public void startPeriod(int next) {
        if (penaltyShootout) {
            // Team 0 takes the first shootout kick.
            currentTeam = 0;
            startPenalty();
            return;
        }
        period = next;
        matchTime = 0;
        // Periods 0 and 1 are regulation, so extra time gets the shorter periodTicks.
        regulationPeriod = period < 2;
        extraTimeHalf = (period & 1) != 0;
        for (int i = 0; i < 2; i++) {
            // Ends change every period, including into extra time.
            teams[i].reversed = !teams[i].reversed;
            // Team 1 kicks off periods 1 and 3 and team 0 period 2; period 0 is set in init.
            teams[i].kicksOff = (period & 1) == i;
        }
        startKickOff();
    }

    public void startKickOff() {
        // Clearing playMode first makes setMode accept 33 even when it is already current, so
        // modeTicks restarts.
        playMode = 0;
        setMode((byte) 33);
        // The centre spot, 520 by 300 units.
        placeBall(133120, 76800);
        teams[0].placeInFormation();
        teams[1].placeInFormation();
    }

    public void placeBall(int x, int y) {
        // Any holder lets go before the ball moves, so it isn't still held at the new spot.
        if (Sprite.holder != null) {
            Sprite.holder.stopBall();
        }
        ball.reset();
        ball.posX = x;
        ball.posY = y;
        Sprite.velX = 0;
        Sprite.velY = 0;
        Sprite.spin = 0;
        Sprite.motionMode = 0;
        Sprite.pressState = 0;
        // The shared ball flags are cleared so the restart begins with the ball live again.
        Sprite.goalScored = false;
        Sprite.outOfPlay = false;
        Player2.mainPlayer = null;
        Player2.receiverMarker = null;
        Player2.queuedPassTarget = null;
        homePlayers[0].resetState();
        awayPlayers[0].resetState();
        // Clears the free-kick wall that placeWall recorded.
        takerOne = takerTwo = takerThree = null;
        controlledPlayer = null;
    }

    /**
     * Places the ball and puts the taker of the restart that the mode names beside it.
     */
    public void enterRestart(int mode) {
        RaceManager side;
        Player2 taker;
        // Mode 32 is the kick-off: slot 10 of the side that kicks off takes it, with slot 9 as the
        // receiver.
        if (mode == 32) {
            side = teams[0].kicksOff ? teams[0] : teams[1];
            teams[0].placeInFormation();
            teams[1].placeInFormation();
            placeBall(133120, 76800);
            taker = side.cars[10];
            targetSlot = 9;
            // The taker stands 4 units to one side of the ball, mirrored when the side plays
            // reversed.
            taker.posX = ball.posX + (side.reversed ? -1024 : 1024);
            taker.posY = ball.posY;
        } else if (mode == 9 || mode == 10) {
            side = teams[restartSide];
            if (mode == 10) {
                // A penalty is taken from x 930 when the side plays reversed, otherwise x 110, at
                // y 300.
                restartX = side.reversed ? 238080 : 28160;
                restartY = 76800;
            }
            placeBall(restartX, restartY);
            // In a shootout the taker goes down the slots: kick 0 uses slot 10, kick 9 slot 1,
            // kick 10 slot 10 again.
            taker = penaltyShootout ? side.cars[10 - side.shootoutKicks % 10] : nearest(side, ball.posX, ball.posY, null);
            if (mode == 9) {
                // A free kick gets a wall from the defending side; a penalty gets its keeper on
                // the line.
                placeWall(teams[1 - side.teamIndex]);
            } else {
                placeKeeper(teams[1 - side.teamIndex]);
            }
            // Positions are shifted to pitch units so the angle points at the middle of the goal
            // at x 1040 or 0, y 300.
            heading = atan2Degrees((side.reversed ? 1040 : 0) - (ball.posX >> 8), 300 - (ball.posY >> 8));
        } else {
            // Other restarts go to the opponents of the last toucher, or to team 1 when nobody has
            // touched the ball.
            side = Sprite.lastToucher != null ? Sprite.lastToucher.opponents : teams[1];
            if (mode == 6) {
                // Mode 6 is a corner: the ball goes to the corner that kickSide names, 1 unit in
                // from each line.
                placeBall(kickSide < 2 ? 256 : 265984, (kickSide & 1) == 0 ? 256 : 153344);
            } else if (mode == 7) {
                // Mode 7 is a throw-in, on the touchline named by throwSide.
                placeBall(Player2.clampInt(throwX, 256, 265984), throwSide == 0 ? 256 : 153344);
            } else {
                // Mode 8 is a goal kick, taken at x 50 or 990 and y 250 or 350.
                placeBall(leftSide ? 12800 : 253440, topSide ? 64000 : 89600);
            }
            // The goal kick is taken by the slot 0 keeper; every other restart by the nearest
            // outfield player.
            taker = mode == 8 ? side.cars[0] : nearest(side, ball.posX, ball.posY, null);
        }
        // The kick-off taker keeps the offset set above; the others stand on the ball.
        taker.posX = mode == 32 ? taker.posX : ball.posX;
        taker.posY = ball.posY;
        // A computer-controlled taker stands still until updateMatch lets it decide.
        kickerPlayer = taker;
        // A human taker or a goal-kick keeper is marked at once; a computer taker is marked when
        // updateMatch reaches tick 25.
        goalkeeper = taker.team.controlMode == 0 || mode == 8 ? taker : null;
        // The intended receiver: none on a penalty, slot 9 at kick-off, otherwise the team-mate
        // nearest a point 100 units to one side of the taker along x.
        penaltyShooter = mode == 10 ? null : mode == 32 ? side.cars[targetSlot]
                : nearest(side, taker.posX + (side.reversed ? 25600 : -25600), taker.posY, taker);
        // The taker stands at the ball without holding it; only the keeper's goal kick is taken
        // from the hands.
        taker.becomeActive();
        // The taker's side is in possession for the restart.
        taker.team.inPossession = true;
        taker.opponents.inPossession = false;
        Sprite.lastTouchHuman = taker.team.controlMode == 0;
        if (mode == 8) {
            // A goal kick is taken from the keeper's hands.
            controlledPlayer = taker;
            // Slot 0 is a CarAi, as init built it, so this cast holds.
            CarAi keeper = (CarAi) taker;
            keeper.takeBallInHands();
            keeper.direction = keeper.mirrorSide(2);
            keeper.setMode(141);
            keeper.aiState2 = 8;
        } else {
            // With no receiver the taker faces the goal; otherwise it faces the receiver.
            taker.direction = penaltyShooter == null ? taker.directionToGoal()
                    : Player2.directionOfAngle(taker.angleTo(penaltyShooter.posX, penaltyShooter.posY));
            taker.setMode(taker.role == 0 ? 140 : 0);
        }
        // Clearing playMode lets setMode accept even the current mode, and modeTicks restarts,
        // which the tick-25 decision in updateMatch relies on.
        playMode = 0;
        setMode((byte) mode);
    }

    /**
     * The outfield player of side nearest (x, y), other than except.
     */
    public Player2 nearest(RaceManager side, int x, int y, Player2 except) {
        // Starts from slot 1, or 2 when slot 1 is excluded, and never considers the keeper in slot
        // 0.
        Player2 best = side.cars[side.cars[1] == except ? 2 : 1];
        for (int i = 2; i < 11; i++) {
            // The strict < keeps the earlier slot on a tie.
            if (side.cars[i] != except
                    && approxHypot(side.cars[i].posX - x, side.cars[i].posY - y) < approxHypot(best.posX - x, best.posY - y)) {
                best = side.cars[i];
            }
        }
        return best;
    }

    /**
     * The three defenders nearest the ball stand 40 units from it on the line to their goal.
     */
    public void placeWall(RaceManager side) {
        // The defending goal line is x 0 when reversed, otherwise x 1040 in 1/256 units.
        int goalX = side.reversed ? 0 : 266240;
        // Degrees from the ball toward the middle of that goal, at y 300.
        int angle = atan2Degrees((goalX - ball.posX) >> 8, (76800 - ball.posY) >> 8);
        Player2[] wall = new Player2[3];
        for (int w = 0; w < 3; w++) {
            for (int i = 1; i < 11; i++) {
                Player2 p = side.cars[i];
                // Each pass picks the nearest outfielder not already in the wall, so the three are
                // the three nearest in order.
                if (p != wall[0] && p != wall[1] && (wall[w] == null
                        || approxHypot(p.posX - ball.posX, p.posY - ball.posY) < approxHypot(wall[w].posX - ball.posX, wall[w].posY - ball.posY))) {
                    wall[w] = p;
                }
            }
            // 40 units from the ball along the angle, then -8, 0 or +8 units across it: at angle 0
            // the wall stands at x + 40 with y offsets -8, 0 and 8.
            wall[w].posX = ball.posX + 40 * cosTable[angle] - (w - 1) * 8 * sinTable[angle];
            wall[w].posY = ball.posY + 40 * sinTable[angle] + (w - 1) * 8 * cosTable[angle];
            // The wall faces back along the line toward the ball.
            wall[w].direction = Player2.directionOfAngle(angle + 180);
        }
        // Kept so that placeBall can clear them at the next restart.
        takerOne = wall[0];
        takerTwo = wall[1];
        takerThree = wall[2];
    }

    /**
     * The keeper facing a penalty stands on the middle of its goal line; the human's keeper waits
     * for the keys.
     */
    public void placeKeeper(RaceManager side) {
        CarAi keeper = (CarAi) side.cars[0];
        // The middle of the goal line, x 5 or 1035 by y 300.
        keeper.posX = side.reversed ? 1280 : 264960;
        keeper.posY = 76800;
        if (side.controlMode == 0) {
            keeper.aiState2 = 24;
        }
    }

    public void startPenalty() {
        // Once the shootout has a winner the next call ends the match instead of setting up a
        // kick.
        if (shootoutWinner >= 0) {
            stopPlay((byte) 1);
            return;
        }
        RaceManager t = teams[currentTeam];
        if (t.shootoutKicks % 5 == 0) {
            // A fresh result array at each block of five kicks, so slots kicks % 5 are reused in
            // sudden death.
            t.shootoutResults = new byte[5];
        }
        restartSide = currentTeam;
        enterRestart(10);
    }

    /**
     * Asked after each shootout kick's outcome, and again on later ticks: true once the shootout
     * has a winner, which then also ends the match.
     */
    public boolean checkRoundWinner() {
        // Counts the current kick's result before committing it, and gives each side at least five
        // kicks.
        if (shootoutWinner >= 0) {
            return true;
        }
        RaceManager kicker = teams[currentTeam];
        RaceManager other = teams[1 - currentTeam];
        int goals = shootoutGoals[currentTeam] + kicker.shootoutResults[kicker.shootoutKicks % 5];
        int kicks = kicker.shootoutKicks + 1;
        int otherGoals = shootoutGoals[1 - currentTeam];
        int rounds = Math.max(5, Math.max(kicks, other.shootoutKicks));
        // A side wins once the other can't catch it even by scoring all its remaining kicks: 4
        // goals from 4 kicks against 1 from 3 wins, since 1 + 5 - 3 = 3.
        if (goals > otherGoals + rounds - other.shootoutKicks) {
            shootoutWinner = currentTeam;
        } else if (otherGoals > goals + rounds - kicks) {
            shootoutWinner = 1 - currentTeam;
        } else {
            return false;
        }
        // The kick is committed here because mode 1 stops updateMatch from counting it later.
        shootoutGoals[currentTeam] = goals;
        kicker.shootoutKicks = kicks;
        stopPlay((byte) 1);
        message = "FULL TIME";
        return true;
    }

    // ---- Drawing -----------------------------------------------------------

    public void draw(Graphics g) {
        screen = activeGraphics = g;
        // Starts from no translation and the full clip, then clears the canvas to black.
        g.translate(-g.getTranslateX(), -g.getTranslateY());
        g.setClip(0, 0, getWidth(), getHeight());
        g.setColor(0);
        g.fillRect(0, 0, getWidth(), getHeight());
        // Centres a 128x140 area: 116 rows of pitch, then the score line at y 118.
        g.translate((getWidth() - 128) / 2, (getHeight() - 140) / 2);
        g.setClip(0, 0, 128, 116);
        // 8-pixel tiles start up to 7 pixels above and left of the view, so the grid scrolls with
        // viewX and viewY: viewX 13 starts at x -5.
        for (int y = -(viewY & 7); y < 116; y += 8) {
            for (int x = -(viewX & 7); x < 128; x += 8) {
                Tileset.drawTransformed(0, 0, 0, x, y);
            }
        }
        g.setColor(255, 255, 255);
        // The pitch is 1040 by 600 units: touchlines, goal lines and the halfway line at 520.
        pitchLine(g, 0, 0, 1040, 0);
        pitchLine(g, 0, 600, 1040, 600);
        pitchLine(g, 0, 0, 0, 600);
        pitchLine(g, 1040, 0, 1040, 600);
        pitchLine(g, 520, 0, 520, 600);
        // Runs for end 0 and end 1040, drawing a box 142 units deep from y 151 to 449 at each
        // goal.
        for (int end = 0; end <= 1040; end += 1040) {
            int boxX = end == 0 ? 142 : 898;
            pitchLine(g, end, 151, boxX, 151);
            pitchLine(g, boxX, 151, boxX, 449);
            pitchLine(g, boxX, 449, end, 449);
        }
        int count = 0;
        for (int i = 0; i < 11; i++) {
            drawOrder[count++] = homePlayers[i];
            drawOrder[count++] = awayPlayers[i];
        }
        drawOrder[count++] = ball;
        drawOrder[count++] = aimIndicator;
        for (int i = 0; i < sceneSprites.length; i++) {
            drawOrder[count++] = sceneSprites[i];
        }
        // Sprites are drawn back to front by their depth on the pitch.
        for (int i = 0; i < count; i++) {
            drawOrder[i].updateScreenPos();
            for (int j = i; j > 0 && depth(drawOrder[j - 1]) > depth(drawOrder[j]); j--) {
                Sprite s = drawOrder[j];
                drawOrder[j] = drawOrder[j - 1];
                drawOrder[j - 1] = s;
            }
        }
        for (int i = 0; i < count; i++) {
            drawOrder[i].render(g, viewX, viewY);
        }
        // Lifts the view's clip so the HUD and text can draw below the pitch.
        clipFullScreen();
        Player2.drawHud(g);
        clipFullScreen();
        g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL));
        g.setColor(255, 255, 255);
        String score = teams[0].score + " - " + teams[1].score;
        if (penaltyShootout) {
            score += " (" + shootoutGoals[0] + "-" + shootoutGoals[1] + ")";
        }
        g.drawString(score, 0, 118, Graphics.TOP | Graphics.LEFT);
        // Minutes scale the ticks to 45 or 15 and add earlier periods: period 1 at 1200 of 2400
        // ticks shows 22 + 45 = 67.
        int minutes = (regulationPeriod ? 45 : 15) * (int) matchTime / periodTicks() + (period < 2 ? period * 45 : 90 + (period - 2) * 15);
        g.drawString(minutes + "'", 128, 118, Graphics.TOP | Graphics.RIGHT);
        // A caught error replaces the match banner.
        String text = errorMessage != null ? errorMessage : message;
        // At the end of the match the banner names the winner: the shootout winner, else the side
        // with more goals, team 0 being home.
        if (shootoutWinner >= 0 || playMode == 1 && message != null) {
            int winner = shootoutWinner >= 0 ? shootoutWinner : teams[0].score > teams[1].score ? 0 : 1;
            text = message + (winner == 0 ? ": HOME WINS" : ": AWAY WINS");
        }
        if (text != null) {
            g.setColor(255, 255, 0);
            g.drawString(text, 64, 40, Graphics.TOP | Graphics.HCENTER);
        }
    }

    public int depth(Sprite s) {
        // drawPriority outweighs any y position (at most 153600), and lower y draws first; kind 5
        // is fixed at the pitch's middle y.
        return s.drawPriority * 1000000 + (s.kind == 5 ? 76800 : s.posY);
    }

    public void pitchLine(Graphics g, int x1, int y1, int x2, int y2) {
        // Endpoints are in pitch units and projected in 1/256 units; the result lands in shared
        // statics, so the first point is saved before the second projection.
        Sprite.projectToScreen(x1 << 8, y1 << 8, 0);
        int sx = Sprite.projX - viewX;
        int sy = Sprite.projY - viewY;
        Sprite.projectToScreen(x2 << 8, y2 << 8, 0);
        g.drawLine(sx, sy, Sprite.projX - viewX, Sprite.projY - viewY);
    }
}

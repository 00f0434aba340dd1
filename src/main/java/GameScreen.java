/*
 * Runs one level of the game. Ten calls to updateGame load its resources, one step per call. After
 * that, each frame swings the segments, flies and lands the ball, moves the camera and scores
 * landings, and paint draws the tile map, sky, segments, ball and HUD from that same state. All
 * fields are static and shared, so the sine table and digit sprites from initResources and the
 * levelLayout, columnData and cameraState from loadLevel must exist before the update and paint
 * code reads them. Positions use two scales, pixels and ball units, which toScreenCoords and
 * fromScreenCoords convert through scratchCoords. A popup opened by showPopup freezes play until
 * onKey closes it.
 */
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Factors out the gameplay screen related fields and methods.
 */
public final class GameScreen
{
    public static boolean isPaused = false;

    /**
     * Maps an Integer resource id to the short[] sprite data that loadSprites loaded for it, so
     * sprites built from the same id share one array. unloadLevel clears it together with
     * activeSprites.
     */
    private static Hashtable shapeCache = new Hashtable();

    /**
     * Every sprite built by loadSprites is added here, so unloadLevel can release all of them in
     * one pass. Sprites made by createSprite bypass both this list and the cache.
     */
    private static Vector activeSprites = new Vector();

    /**
     * Bytes per tile row in a columnData block. loadLevel sets it to 13 for levelId 45 and 11
     * otherwise, and columnY and getColumnHeight divide block lengths by it to get rows.
     */
    private static int blockWidth;

    /**
     * Two digit sprite sets, chosen by bit 0 of the drawNumber flags. Frames 0 to 9 are digits,
     * frame 10 is drawn for a blanked leading zero, frame 11 is drawn when flag 2 is set and frame
     * 12 in front of a negative value.
     */
    private static ResourceLoader[] digitSprites;

    private static int screenHeight = Util.getScreenHeight();

    private static int screenWidth = Util.getScreenWidth();

    /**
     * Opening state of the popup: 0 means no popup, 1 to 499 means the frame is still growing, and
     * 500 means fully open. advancePopup adds time to it and caps it at 500; reset puts it back to
     * 0.
     */
    public static int popupProgress;

    public static MenuScreen popupPanel;

    public static String[] popupArgs;

    public static ResourceLoader popupSprite;

    /**
     * Popup layout and content: [0] and [1] are the frame width and height, [2] and [3] the title
     * and text string ids, and [5] the song to play once open, or -1 for none.
     */
    public static int[] popupParams = new int[6];

    private static String[] menuTexts;

    /**
     * Set by the first jump in onKey. Before that, paint blinks the menuTexts hint; afterwards it
     * blinks the event messages instead.
     */
    public static boolean autoPlay;

    /**
     * Shared scratch buffer. The compute and coordinate helpers return their x and y in [0] and
     * [1], evalCurve reads its four control points from [0] to [3], and loadLevel uses it as a
     * temporary. Almost any helper overwrites it, so each result must be read right after the call
     * that made it.
     */
    private static int[] scratchCoords = new int[6];

    /**
     * Kept with 7 fractional bits: getScore, the level 45 HUD and finishLevel shift it right by 7
     * to get whole points. For example, 640 here is 5 points.
     */
    private static int score;

    public static OutlineFont labelStyle;

    private static OutlineFont smallStyle;

    private static OutlineFont headerStyle;

    public static OutlineFont bodyStyle;

    public static int levelId;

    /**
     * Set to 400 ms by a landing and counted down each frame. While it is positive, drawBall
     * offsets the ball by trajectory[5] and [6] scaled by timer/400, so the ball slides onto its
     * seat.
     */
    private static int landingEaseTimer;

    /**
     * Linear congruential state advanced by nextRandom. It is seeded from the clock, so each run
     * differs.
     */
    private static int randomSeed = (int) System.currentTimeMillis();

    private static ResourceLoader[] uiSprites;

    private static ResourceLoader[] segmentSprites;

    private static ResourceLoader[] effectSprites;

    private static Image[] groundImages;

    /**
     * Added, shifted right by 13, to the tilt range after a poor landing. The load value 57344
     * adds 7. Type 2 events scale it by a percentage.
     */
    private static int poorPenalty;

    /**
     * Same as poorPenalty, but for a good landing. The load value 32768 adds 4.
     */
    private static int goodPenalty;

    /**
     * Current half width of the ball's aim swing, kept within ±cameraState[2] by setTiltRange. A
     * value of 0 holds the aim still.
     */
    private static int tiltRange;

    /**
     * Multiplier with 8 fractional bits for the aim sweep. While the ball sits on its column,
     * ball.progress grows by delta × speedScale. Type 3 events scale it.
     */
    private static int speedScale;

    /**
     * Flight state: [0] start vertical speed, [1] start y, [2] start x, [3] flight time in ms, [4]
     * horizontal speed, all in ball units. [5] and [6] hold the landing offset in pixels used by
     * the landing ease.
     */
    private static int[] trajectory = new int[7];

    /**
     * Seat y in pixels that the waiting ball rises to. A preview pass of updateColumns fills it
     * in.
     */
    private static int serveY;

    private static ResourceLoader ball;

    private static ResourceLoader aimSprite;

    /**
     * Indexed by ball.getShape(). Each row lists x, y, w, h boxes in ball units relative to the
     * ball position, four ints per box. moveBall tests every box against segment hitboxes.
     */
    private static final int[][] ballShapes =
    {
        {-65536, -24576, 40960, 24576, -16384, 24576, 40960, 24576, 0, 49152, 40960, 24576, -81920, -49152, 40960,
            24576, -40960, 0, 40960, 24576},
        {-57344, -16384, 40960, 24576, -24576, 8192, 40960, 24576, 16384, 32768, 40960, 24576, -81920, -40960,
            40960, 24576},
        {-8192, 0, 40960, 24576, 32768, 16384, 40960, 24576, -49152, -16384, 40960, 24576, -81920, -40960, 40960,
            24576},
        {-49152, -16384, 40960, 24576, -90112, -24576, 40960, 24576, 32768, 8192, 40960, 24576, -8192, 0, 40960,
            24576},
        {0, 0, 90112, 32768, -90112, -8192, 90112, 32768},
        {-90112, 0, 180224, 24576},
        {-90112, 0, 90112, 32768, 0, -8192, 90112, 32768},
        {8192, -16384, 40960, 24576, 49152, -24576, 40960, 24576, -32768, 0, 40960, 24576, -73728, 8192, 40960,
            24576},
        {8192, -16384, 40960, 24576, -32768, 0, 40960, 24576, 49152, -32768, 40960, 24576, -73728, 16384, 40960,
            24576},
        {-8192, 0, 40960, 24576, 24576, -24576, 40960, 24576, 57344, -49152, 40960, 24576, -40960, 24576, 40960,
            24576, -65536, 49152, 40960, 24576},
        {-49152, 40960, 40960, 24576, -24576, 16384, 40960, 24576, 0, -8192, 40960, 24576, 24576, -32768, 40960,
            24576, 49152, -57344, 40960, 24576}
    };

    /**
     * Indexed as [segment kind][segment frame][0 or 1]. Entry 0 is the x, y launch offset that
     * onKey adds for a first jump. Entry 1 is the x, y, w, h landing box that moveBall tests,
     * relative to the segment position, in ball units.
     */
    private static final int[][][][] hitboxTable =
    {
        {
            {{8192, -114688}, {-98304, -122880, 221184, 65536}},
            {{-24576, -114688}, {-131072, -122880, 221184, 65536}},
            {{-8192, -204800}, {-106496, -188416, 204800, 81920}},
            {{0, -204800}, {-98304, -188416, 204800, 81920}},
            {{-16384, -221184}, {-90112, -229376, 147456, 24576}},
            {{8192, -221184}, {-57344, -229376, 147456, 24576}}
        },
        {
            {{0, -163840}, {-98304, -204800, 188416, 81920}},
            {{-16384, -163840}, {-98304, -204800, 196608, 81920}},
            {{-8192, -204800}, {-98304, -237568, 196608, 65536}},
            {{-8192, -204800}, {-98304, -237568, 196608, 65536}},
            {{-8192, -204800}, {-106496, -278528, 196608, 90112}},
            {{0, -204800}, {-81920, -278528, 180224, 90112}}
        },
        {
            {{-24576, -73728}, {-114688, -114688, 180224, 49152}},
            {{24576, -73728}, {-65536, -106496, 180224, 65536}},
            {{-16384, -57344}, {-106496, -114688, 180224, 49152}},
            {{8192, -57344}, {-90112, -114688, 196608, 40960}},
            {{-32768, -98304}, {-122880, -139264, 180224, 40960}},
            {{24576, -98304}, {-57344, -131072, 180224, 40960}}
        },
        {
            {{-8192, -155648}, {-90112, -163840, 180224, 98304}},
            {{-8192, -155648}, {-90112, -163840, 180224, 98304}},
            {{-8192, -155648}, {-90112, -163840, 180224, 81920}},
            {{-8192, -155648}, {-90112, -163840, 180224, 81920}},
            {{0, -262144}, {-106496, -212992, 204800, 98304}},
            {{-16384, -237568}, {-106496, -253952, 196608, 90112}}
        },
        {
            {{-237568, -147456}, {-311296, -163840, 163840, 81920}},
            {{-253952, -147456}, {-327680, -163840, 163840, 81920}}
        }
    };

    private static Image[] backgroundImages;

    /**
     * One full turn in 256 entries, with values scaled so that 1.0 is about 1024. Filled by
     * initResources.
     */
    private static short[] sineTable = new short[256];

    /**
     * Segment turning speed in progress units per ms. getSectionSpeed returns it, half of it or 0.
     * It starts at 256 and is scaled by type 3 events.
     */
    private static int moveUnit;

    /**
     * Time since the last setGameState, in real ms. paint uses it for the hint blink, and
     * finishLevel adds it to totalTime.
     */
    private static int elapsedTime;

    /**
     * Tile blocks read by loadLevel, blockWidth bytes per row, listed bottom row last.
     * levelLayout[z][0] indexes into it. Blocks the level does not use are set to null after
     * loading.
     */
    private static byte[][] columnData;

    /**
     * One 5-byte record per column of the loaded level: [0] columnData index, [1] tile section,
     * [2] segment kind, [3] start angle in sine-table steps, [4] 1 when the column carries a
     * bonus. The last record is the base.
     */
    private static byte[][] levelLayout;

    private static ResourceLoader[] backdropSprites;

    /**
     * Tile sections the level needs, set by loadLevel. Load steps 30 and 40 read it, then step 40
     * sets it to null.
     */
    private static boolean[] usedSections;

    private static Image[] spriteSheets;

    /**
     * Per section, the 23 × 23 px tiles cut from its sheet in row-major order.
     */
    private static Image[][] tileFrames;

    /**
     * Images indexed by the low 7 bits of a tileMap byte. Section s fills slots from s × 5 upward,
     * and slot 2 holds the background image.
     */
    private static Image[] tileSprites;

    private static int firstVisibleColumn;

    /**
     * Six bytes per event: [0] type, [1] message index, [3] column where it fires, [4] and [5]
     * parameters. Only the list for the selected slot is kept.
     */
    private static byte[][] eventTable;

    /**
     * How many times each event type has fired, indexed by type. Repeats use it to damp type 3
     * effects and to scale the type 0 sparks and drift.
     */
    private static int[] statCounters;

    /**
     * Event types present in the loaded event list. Entry 0 decides whether spark sprites are
     * loaded, updated and drawn.
     */
    private static boolean[] powerupActive;

    /**
     * Wrapped lines of the event messages, indexed by cameraState[5].
     */
    private static String[][] messageLines;

    /**
     * Index into levelLayout of the segment that holds or last held the ball. Reaching the last
     * index means the base.
     */
    private static int currentColumn;

    private static ResourceLoader[] sparkSprites;

    /**
     * Highest and lowest column found on screen by computeVisibleRange, plus the bottom y of the
     * highest one.
     */
    private static int lastVisibleColumn;

    private static int lastVisibleY;

    /**
     * Milliseconds the waiting ball has charged; at 800 it is served. moveBall also sets the
     * values 1 and 2 as flags, which switch updateColumns into and out of its seat preview.
     */
    private static int launchCharge;

    private static ResourceLoader playerMarker;

    /**
     * Set to 6000 ms by a perfect hit and counted down each frame. When it reaches 0, resetStreak
     * ends the streak.
     */
    private static int streakTimer;

    private static int streak;

    private static int bestStreak;

    /**
     * Milliseconds since the last streak increase. drawStreak fades and shrinks the number over
     * the first 800 ms. serveBall sets it to 800 so nothing shows.
     */
    private static int timeSinceHit;

    /**
     * Fills the HUD bar. updateHud caps it at levelTargets[levelId].
     */
    private static int coinsCollected;

    private static ResourceLoader[] hudIcons;

    /**
     * [0], [1] and [2] count poor, good and perfect landings; [3] counts misses. After three
     * misses the next serve does not happen.
     */
    private static int[] actionCounts;

    /**
     * Set to 500 ms by a miss. While positive it shakes the camera and stops the serve charge.
     */
    private static int pauseTimer;

    /**
     * Net vertical correction from shake and edge clamping, which updateSwing applies to the
     * camera and drawRows subtracts again.
     */
    private static int cameraYOffset;

    /**
     * Sky band colours from the bottom up. drawRows repeats the last one for any band beyond the
     * list.
     */
    private static final int[] skyColors =
    {
        0x00C5DBFF, 0x00ACCAFF, 0x0086B6F5, 0x003E7DC4, 0x00265398, 0x00173974, 0x000C2654, 0x00011434,
        0x00261033, 0x00331758, 0x0047386A, 0x00292F5F, 0x0047386A
    };

    /**
     * Values used here: 0 play, 1 results popup, 3 out-of-tries popup, 5 opening camera sweep, 7
     * level 45 ended, and 6 only for the moment onKey reads getScore.
     */
    public static int gameState;

    /**
     * 0 to 90 in steps of 10 while loading, one step per updateGame call. 100 means loaded. paint
     * and onKey test it to decide what to do.
     */
    public static int loadStep;

    /**
     * Score target of every level, as computed by loadLevel in score units with 7 fractional bits.
     * It is allocated once and kept.
     */
    public static int[] levelTargets;

    /**
     * Indices used: 1 score percent, 2 tilt limit, 3 background, 4 last event type, 5 and 6
     * message and its timer, 8 jumps this flight, 9 bonus count, 10 HUD flash, 11 scroll column,
     * 12 to 16 the vertical swing, 17 jump cooldown, 18 and 19 map scroll, 20 settled column, 21
     * to 23 horizontal swing and camera x, 24 elapsed ms, 25 time limit ms.
     */
    private static int[] cameraState;

    private static ResourceLoader heartSprite;

    private static ResourceLoader timerSprite;

    public static boolean needsRedraw;

    /**
     * Size of tileMap in 23 px tiles, set by setupLayout.
     */
    private static int viewColumns;

    private static int viewRows;

    /**
     * Row-major tile map, viewColumns wide. The low 7 bits index tileSprites, bit 7 marks the top
     * row of a column for a ground edge, and the value 1 draws nothing.
     */
    private static byte[] tileMap;

    /**
     * Totals kept across levels, which finishLevel adds to.
     */
    public static int[] totalActions;

    public static int totalTime;

    public static int bestStreakEver;

    public static boolean isTransitioning;

    /**
     * Six resource ids per segment kind, -1 meaning no sprite, passed to loadSprites in load step
     * 50. That step also copies kind 2's even entries over its odd ones.
     */
    private static final int[][] segmentSpriteIds =
    {
        {65585, 65572, 131180, 196615, -1, -1},
        {65559, 65586, 131157, 131179, -1, -1},
        {327722, -1, 196659, -1, -1, -1},
        {196663, 196670, 131156, 131149, -1, -1},
        {-1, -1}
    };

    /**
     * Returns a Y coordinate for the given level cell position.
     */
    private static final int columnY(int idx)
    {
        // The result is in block bytes: rows × blockWidth, minus the blocks of all lower columns,
        // then turned into rows of 23 px. With 20 view rows, blockWidth 11 and one 55-byte block
        // below, this gives 220 − 55 = 165 bytes, which is 15 rows or 345 px.
        int y = viewRows * blockWidth;

        // The pre-decrement visits columns idx − 1 down to 0, so column 0 gives the full map
        // height.
        while (--idx >= 0)
            y -= columnData[levelLayout[idx][0]].length;

        // Dividing before multiplying drops any partial row.
        return y / blockWidth * 23;
    }

    /**
     * Returns the absolute X position of the given column.
     */
    private static final int columnX(int idx)
    {
        // On levelId 45 each column sits 3 tiles, or 69 px, right of the one before. On other
        // levels every column shares one x, centred. For example, with 13 view columns that x is
        // (13 − 11) × 23 / 2 = 23 px.
        if (levelId == 45)
            return (viewColumns - 13 - 12 + idx * 3) * 23;

        return (viewColumns - 11) * 23 >> 1;
    }

    /**
     * Starts a camera move from column x0 (or from the current position if -1) to column x.
     */
    private static void startSwing(int x0, int x)
    {
        // Horizontal swing targets are shifted by 230 − screenWidth before being stored.
        int xOffs = 230 - screenWidth;
        int x1 = columnX(x) + xOffs;
        // A start of -1 means the swing begins where the camera is now, in both x and y.
        int x2 = cameraState[23];
        if (x0 != -1)
            x2 = columnX(x0) + xOffs;

        // Slots 21 and 22 are the x start and end. Only updateSwing's levelId 45 branch reads
        // them.
        cameraState[21] = x2;
        cameraState[22] = x1;

        int y2 = columnY(x) - screenHeight;
        int y1 = cameraState[14];
        if (x0 != -1)
            y1 = columnY(x0) - screenHeight;

        // Slots 12 and 13 are the y start and end. Slot 14 is the live camera y that updateSwing
        // rewrites.
        cameraState[12] = y1;
        cameraState[13] = y2;
        // The duration in ms moves the camera 184 px per second, with at least 1 ms so updateSwing
        // never divides by zero. For example, a 368 px move takes 2000 ms.
        cameraState[15] = Math.max(Math.abs(y2 - y1) * 1000 / 184, 1);
        cameraState[16] = 0;
        // Applying one millisecond at once makes the camera react in the same frame.
        updateSwing(1);
    }

    /**
     * Updates the camera. This method is extracted from {@link #updateGame(int)} for clarity's sake.
     */
    private static final void updateSwing(int delta)
    {
        // The names are swapped: y2 holds the swing start and y1 the end.
        int y2 = cameraState[12], y1 = cameraState[13];

        // Elapsed time stops at the duration, so swings finish exactly and later frames leave the
        // camera at the end point.
        cameraState[16] = Math.min(cameraState[16] + delta, cameraState[15]);
        // When a swing ends, the camera settles on currentColumn. A change of column lets
        // advanceMapWindow scroll the tile map on levelId 45.
        if (cameraState[16] == cameraState[15])
        {
            int y = cameraState[20];
            cameraState[20] = currentColumn;

            if (y != cameraState[20])
                advanceMapWindow();
        }

        // Ending the opening sweep marks the level as cleared, so the sweep does not play again,
        // and starts play.
        if (cameraState[16] == cameraState[15] && gameState == 5)
        {
            CareerGame.levelCleared[levelId] = true;
            setGameState(0);
        }

        if (levelId == 45)
        {
            int x2 = cameraState[21], x1 = cameraState[22];

            // With the points end, start, end, end, evalCurve reduces to start + (end − start) ×
            // (5t² − 3t³) / 2. It rises steadily from start to end, and at half time it has
            // covered 43.75 %.
            scratchCoords[0] = x1;
            scratchCoords[1] = x2;
            scratchCoords[2] = x1;
            scratchCoords[3] = x1;
            // Elapsed time becomes a 12-bit fraction of the duration, so 4096 means done.
            cameraState[23] = evalCurve((cameraState[16] << 12) / cameraState[15]);
            int x = cameraState[23];
            // The clamp keeps the eased value between start and end, whichever way the swing runs.
            if (x2 <= x1)
                x = Math.max(Math.min(x, x1), x2);
            else
                x = Math.max(Math.min(x, x2), x1);
            cameraState[23] = x;
        }
        else
            cameraState[23] = viewColumns * 23 - screenWidth >> 1;

        scratchCoords[0] = y1;
        scratchCoords[1] = y2;
        scratchCoords[2] = y1;
        scratchCoords[3] = y1;
        cameraState[14] = evalCurve((cameraState[16] << 12) / cameraState[15]);
        int y = cameraState[14];
        if (y2 <= y1)
            y = Math.max(Math.min(y, y1), y2);
        else
            y = Math.max(Math.min(y, y2), y1);
        cameraState[14] = y;
        // Shake and scroll offset are added, the result is clamped to the map height, and the
        // scroll offset is taken out again. cameraYOffset then records what shake and clamping
        // changed.
        cameraState[14] += cameraYOffset;
        cameraState[14] += cameraState[19];
        cameraState[14] = Math.max(cameraState[14], 0);
        cameraState[14] = Math.min(cameraState[14], viewRows * 23 - screenHeight);
        cameraState[14] -= cameraState[19];
        cameraYOffset = cameraState[14] - y;
    }

    /**
     * Evaluates the spline through the four points in scratchCoords at t (12 bit fixed point).
     */
    private static final int evalCurve(int t)
    {
        // t, t2 and t3 use 12 fractional bits, so 4096 stands for 1.
        final int t2 = (t * t) >> 12;
        final int t3 = (t2 * t) >> 12;
        final int[] p = scratchCoords;

        // This is the Catmull-Rom spline between p[1] and p[2]: the coefficients are halved by the
        // final shift, so t = 0 gives p[1] and t = 4096 gives p[2].
        final int ax = -p[0] + 3 * (p[1] - p[2]) + p[3];
        final int bx = (p[0] << 1) - 5 * p[1] + (p[2] << 2) - p[3];
        final int cx = -p[0] + p[2];
        return (((cx * t >> 12) + (bx * t2 >> 12) + (ax * t3 >> 12)) >> 1) + p[1];
    }

    public static final void initResources()
    {
        Font systemFont = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        Font boldFont = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_SMALL);
        Font largeFont = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
        // Outlined styles are used for HUD labels and headers. smallStyle is the popup font, and
        // bodyStyle is public for other screens.
        labelStyle = new OutlineFont(boldFont, 0x00FFFFFF, 0x00420E02, true);
        smallStyle = new OutlineFont(systemFont, 0, 0, false);
        headerStyle = new OutlineFont(largeFont, 0x00E8DC28, 0x0035270B, true);
        bodyStyle = new OutlineFont(systemFont, 0, 0, false);

        MenuScreen.setFonts(headerStyle, labelStyle);

        // The digit sprites are built only once, and not through loadSprites, so unloadLevel never
        // releases them.
        if (digitSprites == null)
            digitSprites = new ResourceLoader[]{ createSprite(393321), createSprite(196639) };

        // A fixed-point rotation by 25/1024 radians per step builds the first quarter wave.
        // Sixty-four steps turn about 1.5625 radians, close to a quarter turn, so the last entry
        // lands near 1024.
        final int FP = 1 << 10;
        int s = FP, t = 0;
        int i;
        for (i = 0; i < 64; i++)
        {
            sineTable[i] = (short)t;
            s -= (t * 25) >> 10;
            t += (s * 25) >> 10;
        }

        for (; i < 256; i++)
        {
            // Entries 64 to 127 mirror the first quarter, so entry 64 copies entry 63. Entries 128
            // to 255 are the first half negated.
            if (i < 128)
                sineTable[i] = sineTable[63 - (i - 64)];
            else
                sineTable[i] = (short)-sineTable[i - 128];
        }
    }

    /**
     * Returns the width drawn. A null Graphics only measures. maxDigits is the place value of the
     * leading digit, so 10000 gives five digits, and -1 picks just enough digits for value.
     */
    public static final int drawNumber(Graphics g, int value, int maxDigits, int x, int y, int flags)
    {
        final int x0 = x;
        ResourceLoader sa = digitSprites[flags & 1];
        final int w = sa.getWidth();

        // A negative value draws frame 12 first and is then shown without its sign. Flag 2 draws
        // frame 11 ahead of positive values.
        if (value < 0)
        {
            if (g != null)
            {
                sa.setFrame(12);
                sa.draw(g, x, y);
            }
            x += w;
            value = -value;
        }
        else if ((flags & 2) != 0)
        {
            if (g != null)
            {
                sa.setFrame(11);
                sa.draw(g, x, y);
            }
            x += w;
        }

        int div = maxDigits;

        if (div == -1)
        {
            div = 1;
            while (div * 10 <= value) div *= 10;
        }

        // The value is capped to what fits: with div 100, 1234 shows as 999.
        int rest = Math.min(value, div * 10 - 1);
        final int capped = rest;
        while (div != 0)
        {
            int d = rest / div;

            if (g != null)
            {
                sa.setFrame(d);
                // flag 4 blanks the leading zeros
                if ((flags & 4) != 0 && (capped == 0 || div > capped))
                    sa.setFrame(10);
                sa.draw(g, x, y);

                rest -= d * div;
            }

            x += w;
            div /= 10;
        }

        return x - x0;
    }

    private static final int getColumnHeight(int z)
    {
        // Height in pixels, 23 per tile row. For example, a 55-byte block with blockWidth 11 is 5
        // rows, or 115 px.
        return columnData[levelLayout[z][0]].length / blockWidth * 23;
    }

    private static final int getSectionSpeed(int z)
    {
        // Columns three or more above the ball never turn.
        if (z - currentColumn >= 3) return 0;

        ResourceLoader sa = segmentSprites[z];

        int state = sa.state;
        // Kind 3 keeps turning at half speed while idle and at full speed once active. Every other
        // kind turns only in state 1.
        if (sa.kind == 3)
        {
            if (state == 0)
                return moveUnit >> 1;
        }
        else if (state != 1)
        {
            return 0;
        }
        return moveUnit;
    }

    public static final void unloadLevel()
    {
        // A finished load goes back to step 0, so the next updateGame reloads from scratch. A load
        // in progress keeps its step.
        if (loadStep >= 100)
            loadStep = 0;

        menuTexts = null;
        messageLines = null;

        // Closing any popup first keeps popupPanel from outliving the level.
        reset();

        columnData = null;
        eventTable = null;
        levelLayout = null;

        // Each sprite is released before the cache is cleared, so no shape data is kept for the
        // next level.
        for (int i = 0; i < activeSprites.size(); i++)
            ((ResourceLoader)activeSprites.elementAt(i)).release();
        shapeCache.clear();

        groundImages = null;
        backgroundImages = null;
        // With keepSprites set, the sprite sheets survive to the next level.
        if (!ResourceLoader.keepSprites)
            spriteSheets = null;
        tileFrames = null;

        tileSprites = null;
        segmentSprites = null;

        activeSprites.removeAllElements();
    }

    public static final void resetLoad()
    {
        loadStep = 0;
        CareerGame.resetSession();
    }

    private static final void updateHud(int delta)
    {
        // clamp the collected coins to the level target
        coinsCollected = Math.min(coinsCollected, levelTargets[levelId]);

        // animate the score bar
        updateSprites(hudIcons, delta);

        // restart the bar animations once the first one has ended
        final ResourceLoader finisher = hudIcons[0];
        // hudIcons[0] is the bar end. Its restart also restarts the two bar sprites, which exist
        // only outside levelId 45.
        if (finisher.isFinished())
        {
            finisher.setVariant(0, true);
            if (levelId != 45)
            {
                hudIcons[2].setVariant(0, true);
                hudIcons[1].setVariant(0, true);
            }
        }
    }

    public static final void loadTexts()
    {
        OutlineFont f = labelStyle;
        final int w = screenWidth - 8;

        // The hint is loaded only while autoPlay is off, the only time paint shows it.
        if (!autoPlay)
            menuTexts = MenuScreen.wrapText(Util.loadString(51), f, w);

        int[] msgIds = {95, 96, -2, 97, 98, 99, 100, 101, 102};
        // Message i wraps string msgIds[i]. Events select a message by cameraState[5], and the
        // base bonus uses message 8.
        messageLines = new String[9][];
        for (int i = 0; i < 9; i++)
            messageLines[i] = MenuScreen.wrapText(Util.loadString(msgIds[i]), f, w);
    }

    public static final void refreshScreenSize()
    {
        screenWidth = Util.getScreenWidth();
        screenHeight = Util.getScreenHeight();
    }

    /**
     * Finds the range of columns that overlap the camera.
     */
    private static final void computeVisibleRange()
    {
        // The walk starts at the settled column cameraState[20] and goes up the map, each column
        // stacked on the previous one, so y falls by each height.
        int camY = cameraState[14];
        firstVisibleColumn = Integer.MAX_VALUE;
        // If no column overlaps, first stays above last, and loops from last down to first run
        // zero times.
        lastVisibleColumn = Integer.MIN_VALUE;

        int z = cameraState[20];
        int height = getColumnHeight(z);
        int y = columnY(z) - height;
        boolean found = false;

        while (z < levelLayout.length)
        {
            // A 1 px wide test reduces this to a vertical overlap with the screen.
            if (overlaps(0, y, 1, height, 0, camY, 1, screenHeight))
            {
                found = true;
                firstVisibleColumn = Math.min(firstVisibleColumn, z);
                if (z > lastVisibleColumn)
                {
                    lastVisibleColumn = z;
                    lastVisibleY = y;
                }
            }
            else if (found)
                return;

            z++;
            if (z == levelLayout.length)
                break;

            height = getColumnHeight(z);
            y -= height;
        }
    }

    public static final void updateGame(int delta)
    {
        // Loading does one step per call, with a garbage collection before and after. The frame
        // timer is skipped so the slow step does not count as play time.
        if (loadStep < 100)
        {
            System.gc();
            isTransitioning = true;
            DChocMIDlet.skipTimer();
            refreshScreenSize();

            // Step 0 resets the per-level state and frees the previous level's resources.
            if (loadStep == 0)
            {
                DChocMIDlet.smDemoTime = 0;
                updateSoftKeys();
                DCTriangle.playSong(-1, 1);
                CareerGame.onLevelStart();
                unloadLevel();
                landingEaseTimer = 0;
                bestStreak = 0;
                pauseTimer = 0;
                statCounters = new int[7];
                currentColumn = 0;
                launchCharge = 0;
                moveUnit = 256;
                // On levelId 45 segments turn 97/92 faster: 256 becomes 269.
                if (levelId == 45)
                    moveUnit = moveUnit * 97 / 92;
                // Shifted right by 13, these add 7 and 4 to the tilt range.
                poorPenalty = 57344;
                goodPenalty = 32768;
            }
            else if (loadStep == 10)
            {
                actionCounts = new int[4];
                powerupActive = new boolean[6];
                // loadLevel creates cameraState, so cameraState can only be written after this
                // call.
                loadLevel(Util.loadResource(65536), levelId);
                cameraState[4] = 5;
                if (levelId != 45)
                    cameraState[9] = CareerGame.startCombo;
            }
            else if (loadStep == 20)
            {
                int[] ballIds = {65594, 131077, 131078, 131079, 131080, 131081, 131082};
                // The ball type is random on levelId 45 and taken from CareerGame.levelStars
                // otherwise. The aim marker sprite depends on its band: 0 to 2, 3 to 4, or higher.
                int ballType = levelId == 45 ? nextRandom(ballIds.length) : CareerGame.levelStars;
                ball = loadSprite(ballIds[ballType]);
                if (levelId != 45)
                {
                    if (ballType <= 2)
                        aimSprite = loadSprite(131084);
                    else if (ballType <= 4)
                        aimSprite = loadSprite(131085);
                    else
                        aimSprite = loadSprite(131083);
                }
            }
            else if (loadStep == 30)
            {
                for (int section = 0; section < 9; section++)
                {
                    if (usedSections[section])
                    {
                        int frame = 0;
                        int resId = new int[]{393217, 393219, 327729, 327731, 327733, 327735, 327737, 327739, 327741,
                            -1, -1, -1, -1, -1, -1, -1}[section];

                        if (tileFrames == null)
                            tileFrames = new Image[9][];

                        // Without keepSprites, each sheet is decoded and every tile is drawn into
                        // its own mutable image. With it, the raw indexed bitmap is cut up and
                        // each tile becomes a generated PNG.
                        if (!ResourceLoader.keepSprites)
                        {
                            spriteSheets = new Image[9];
                            Image image = ResourceLoader.loadImage(resId);
                            spriteSheets[section] = image;
                            tileFrames[section] = new Image[image.getWidth() / 23 * (image.getHeight() / 23)];

                            // cut the sheet into 23x23 tiles
                            for (int y = 0; y < image.getHeight(); y += 23)
                            {
                                for (int x = 0; x < image.getWidth(); x += 23)
                                {
                                    tileFrames[section][frame] = Image.createImage(23, 23);
                                    tileFrames[section][frame].getGraphics().drawImage(image, -x, -y, 20);
                                    frame++;
                                }
                            }
                        }
                        else
                        {
                            byte[] header = Util.loadResource(resId);
                            // Header bytes 1 to 4 hold the big-endian id of the pixel resource,
                            // and byte 5 the palette index.
                            int dataId = header[1] << 24 | header[2] << 16 | header[3] << 8 | header[4] & 0xff;
                            int[] palette = ResourceLoader.palettes[header[5] & 0x7ff];

                            byte[] pixels = Util.loadResource(dataId);
                            // The pixel resource starts with a 16-bit width and height, and one
                            // byte per pixel, row by row, follows from offset 12.
                            int width = pixels[0] << 8 | pixels[1] & 0xff;
                            int height = pixels[2] << 8 | pixels[3] & 0xff;
                            tileFrames[section] = new Image[width / 23 * (height / 23)];

                            // build a PNG for each 23x23 tile of the indexed bitmap
                            byte[] tile = new byte[529];
                            for (int y = 0; y < height; y += 23)
                            {
                                for (int x = 0; x < width; x += 23)
                                {
                                    int row = 23;
                                    // Copies 23 rows of 23 bytes into the 529-byte tile buffer.
                                    while (--row >= 0)
                                        System.arraycopy(pixels, 12 + (y + row) * width + x, tile, row * 23, 23);

                                    byte[] png = ResourceLoader.createPng(palette, tile, 23, 23, -1, 0, 0, 1);
                                    tileFrames[section][frame] = Image.createImage(png, 0, png.length);
                                    frame++;
                                }
                            }
                        }
                    }
                }
            }
            else if (loadStep == 40)
            {
                // The background index comes from loadLevel. levelId 45 loads no background, so
                // slot 2 stays null, but its tile map is filled with 1, which paint skips.
                int background = cameraState[3];
                backgroundImages = new Image[3];
                if (levelId != 45)
                {
                    int[] ids = {131114, 131116, 131118};
                    backgroundImages[background] = ResourceLoader.loadImage(ids[background]);
                }

                tileSprites = new Image[46];
                tileSprites[2] = backgroundImages[cameraState[3]];
                for (int section = 0; section < 9; section++)
                {
                    if (usedSections[section])
                    {
                        // Section s owns tile slots from s × 5 upward, matching the shift that
                        // layoutLevel adds to block bytes.
                        int dst = section * 5;
                        int src = 0;
                        while (src < tileFrames[section].length)
                            tileSprites[dst++] = tileFrames[section][src++];
                    }
                }
                usedSections = null;

                coinsCollected = 0;
                boolean career = levelId != 45;
                // hudIcons: [0] bar end, [1] and [2] the bar pieces (career only), [3] the frame
                // whose anchors place the HUD, [4] the bonus icon, present only when canUseBonus.
                hudIcons = new ResourceLoader[]{ loadSprites(new int[]{262215, 327706}),
                    career ? loadSprite(262220) : null,
                    career ? loadSprite(327685) : null,
                    loadSprite(327686),
                    canUseBonus() ? loadSprite(393343) : null };
                effectSprites = new ResourceLoader[]{ loadSprite(196652), loadSprite(196653), loadSprite(196654) };
            }
            else if (loadStep == 50)
            {
                segmentSpriteIds[2][1] = segmentSpriteIds[2][0];
                segmentSpriteIds[2][3] = segmentSpriteIds[2][2];
                segmentSpriteIds[2][5] = segmentSpriteIds[2][4];

                int z = levelLayout.length;
                segmentSprites = new ResourceLoader[z];
                while (--z >= 0)
                {
                    // Kind 4 loads as kind 0. A kind of 10 or more marks a bonus column: 13, for
                    // example, becomes kind 3 with [4] set to 1.
                    int kind = levelLayout[z][2];
                    if (kind == 4)
                        kind = 0;
                    else if (kind >= 10)
                    {
                        kind -= 10;
                        levelLayout[z][4] = 1;
                    }

                    segmentSprites[z] = loadSprites(segmentSpriteIds[kind]);
                    segmentSprites[z].kind = kind;
                    // progress is the start angle × 3200, because toAngle treats 3200 as one table
                    // step. The base gets its angle from the layout in updateSegment.
                    if (z < levelLayout.length - 1)
                        segmentSprites[z].progress = levelLayout[z][3] * 3200;

                    // A random animation start keeps neighbouring segments out of step.
                    resetSprite(segmentSprites[z]);
                }
            }
            else if (loadStep == 60)
            {
                // uiSprites: [0] to [3] heads for kinds 0 and 1 by facing, [4] to [6] rope tops,
                // [7] rope end, [8] the column marker. Slot 9 stays null, which updateSprites
                // skips.
                uiSprites = new ResourceLoader[]{ loadSprite(196616), loadSprite(196622), loadSprite(196623),
                    loadSprite(196629), loadSprite(196630), loadSprite(196633), loadSprite(196633),
                    loadSprite(196634), loadSprite(196636), null };

                heartSprite = loadSprites(new int[]{393346, 393347, 393333, 393342, 393345});
                timerSprite = loadSprite(393348);
                heartSprite.hidden = true;
                timerSprite.hidden = true;
            }
            else if (loadStep == 70)
            {
                groundImages = new Image[]{ ResourceLoader.loadImage(131086), ResourceLoader.loadImage(131088) };
                playerMarker = loadSprites(new int[]{131090, 131096, 131105});
                playerMarker.hidden = true;
                backdropSprites = new ResourceLoader[]{ loadSprite(131120), loadSprite(131141) };
            }
            else if (loadStep != 80 && loadStep == 90)
            {
                loadTexts();

                // pick the ground frame range for the current career level
                int start = 0;
                int count = 0;
                int first = 0;
                int length = 0;
                // Frames of backdropSprites[0] that have an anchor end a range. The range numbered
                // level is picked, and the frame within it is chosen by progress: anchors at
                // frames 3 and 7 with level 1 give first 4 and length 3, so 50 % shows frame 5.
                int level = Math.min(CareerGame.lastLevel, 2);
                for (int frame = 0; frame < backdropSprites[0].getFrameCount(); frame++)
                {
                    backdropSprites[0].setFrame(frame);
                    if (backdropSprites[0].getAnchor(0) != null)
                    {
                        if (count == level)
                        {
                            first = start;
                            length = frame - first;
                        }
                        start = frame + 1;
                        count++;
                    }
                }
                backdropSprites[0].setFrame(first + length * CareerGame.getProgressPercent(level) / 100);

                // Spark sprites exist only when the level has a type 0 event.
                if (powerupActive[0])
                {
                    sparkSprites = new ResourceLoader[12];
                    int s = 12;
                    while (--s >= 0)
                        sparkSprites[s] = loadSprites(new int[]{131148, 131148, 131142, 131142});
                }
            }

            System.gc();

            // The step that reaches 100 finishes loading: it builds the tile map, places the
            // segments, aims the camera and serves the first ball.
            if ((loadStep += 10) == 100)
            {
                Util.resetInput();
                ResourceLoader.loadedData = null;
                setupLayout(true);

                // Segments are placed from the map bottom upward. Kind 2 hangs from the top of its
                // column, and the others sit 9 px above its bottom.
                int y = viewRows * 23;
                int z = 0;
                while (z < segmentSprites.length)
                {
                    if (segmentSprites[z].kind == 2)
                        segmentSprites[z].posY = y - getColumnHeight(z);
                    else
                        segmentSprites[z].posY = y - 9;

                    y -= getColumnHeight(z++);
                }

                // A career level not yet cleared opens with a sweep from the base down to column 0
                // in state 5. Otherwise the camera starts on the current column.
                if (levelId != 45 && !CareerGame.levelCleared[levelId])
                {
                    startSwing(levelLayout.length - 1, 0);
                    setGameState(5);
                }
                else
                {
                    startSwing(currentColumn, currentColumn);
                    setGameState(0);
                }

                // With loadStep at 100, this runs one play frame, so everything is placed before
                // the first paint.
                updateGame(0);
                speedScale = 256;
                serveBall();
                score = 0;
                DCTriangle.playSong(65547, -1);
                DCTriangle.resetGameTimer();
                isTransitioning = false;
            }
            return;
        }

        isTransitioning = false;
        // While a popup is opening or open, only the popup advances and play is frozen.
        if (popupProgress != 0)
            advancePopup(delta);
        else
        {
            elapsedTime += DCTriangle.smRealDeltaTime;
            playerMarker.update(delta);
            playerMarker.progress += delta;

            updateHud(delta);

            cameraState[17] -= delta;

            // The level clock starts at the first landing, which sets it to at least 1, and stops
            // once the current column is the base.
            if (cameraState[24] != 0 && currentColumn != levelLayout.length - 1)
                cameraState[24] += DCTriangle.smRealDeltaTime;

            ResourceLoader column = segmentSprites[currentColumn];
            // Three misses end the tries once the miss pause is over. Depending on the purchase
            // and demo mode checks, that finishes level 45, starts billing, or opens popup 34 in
            // state 3. Otherwise the charge runs.
            if (ball.state == 2) // the ball is waiting to be served again
            {
                if (pauseTimer <= 0)
                {
                    if (actionCounts[3] == 3)
                    {
                        if (levelId == 45)
                        {
                            finishLevel();
                        }
                        else if (DChocMIDlet.getInstance().isInstantUnlockCountry())
                        {
                            if (DCTriangle.isDemoMode())
                            {
                                DCTriangle.callPause();
                                DCTriangle.billingStart();
                                DChocMIDlet.isAfterPurchaseIngame = true;
                            }
                            else
                            {
                                showPopup(null, -1, 34, null);
                                setGameState(3);
                            }
                        }
                        else
                        {
                            System.out.println("11111111111111");
                            if (DCTriangle.getInstance().getGameMode() != 1)
                            {
                                Util.stopMusic();
                                Util.stopPlayer();
                                DCTriangle.billingStart();
                                DCTriangle.triggerSaveSettings(2, 3);
                            }
                            else
                            {
                                showPopup(null, -1, 34, null);
                                setGameState(3);
                            }
                        }
                    }
                    else if (DChocMIDlet.getInstance().isInstantUnlockCountry())
                    {
                        if (DCTriangle.isDemoMode())
                        {
                            DCTriangle.callPause();
                            DCTriangle.billingStart();
                            DChocMIDlet.isAfterPurchaseIngame = true;
                        }
                        else
                            launchCharge += delta;
                    }
                    else
                    {
                        System.out.println("2222222222222222");
                        if (DCTriangle.getInstance().getGameMode() != 1)
                        {
                            Util.stopMusic();
                            Util.stopPlayer();
                            DCTriangle.billingStart();
                            DCTriangle.triggerSaveSettings(2, 3);
                        }
                        else
                            launchCharge += delta;
                    }
                }

                // At 800 ms the seat turns active and the ball is placed on it. A bonus column
                // gives a bonus when none is held.
                if (launchCharge >= 800)
                {
                    column.state = 1;
                    updateSpriteFrame(column);
                    ball.state = 0;
                    moveBall(0);

                    if (levelLayout[currentColumn][4] == 1 && cameraState[9] == 0)
                        incrementBonus();
                }
            }

            // While seated, the aim sweeps, so the landing tilt depends on the moment of the jump.
            if (isCurrentColumn(currentColumn))
            {
                ball.progress += delta * speedScale;
                setTiltRange(tiltRange, false);
            }

            pauseTimer -= delta;
            int shake = Math.max(pauseTimer, 0);

            // On a type 2 event the shake grows by 500/3 ms per occurrence, up to 500.
            if (cameraState[4] == 2)
                shake = Math.max(shake, Math.min(statCounters[2] * 500 / 3, 500));

            cameraYOffset = 0;
            // A shake of 500 lifts the camera by a random 0 to 22 px.
            if (shake > 0)
                cameraYOffset = -nextRandom(Math.max(2, shake * 23 / 500));

            updateSwing(delta);

            updateSprites(uiSprites, delta);
            uiSprites[6].setFrame(0);

            updateColumns(delta);

            // moveBall returns what it did not use, so one frame is split into steps of at most
            // 125 ms, broken at the apex.
            int left = delta;
            while ((left = moveBall(left)) != 0);

            landingEaseTimer -= delta;

            streakTimer -= delta;
            // Ending the streak also hides the streak effect sprite.
            if (streakTimer <= 0)
                resetStreak();
            if (!effectSprites[2].hidden) effectSprites[2].update(delta);

            timeSinceHit += delta;
            cameraState[6] -= delta;

            if (powerupActive[0])
                updateSparks(delta);

            if (!heartSprite.isFinished()) heartSprite.update(delta);
            if (!timerSprite.isFinished())
            {
                timerSprite.update(delta);
                timerSprite.progress += delta;
            }

            // In play, these checks open the matching popup; showPopup ignores them while another
            // popup is open.
            if (gameState == 0)
            {
                if (levelId != 45 && CareerGame.hasItem(8))
                    showPopup(null, -1, 54, null);
                else if (levelId == 45 && CareerGame.hasItem(12))
                    showPopup(null, -1, 136, null);
                else if (cameraState[9] != 0)
                {
                    if (levelId == 45)
                    {
                        if (CareerGame.hasItem(6))
                            showPopup(hudIcons[4], -1, 104, null);
                    }
                    else if (CareerGame.hasItem(7))
                        showPopup(hudIcons[4], -1, 103, null);
                }
            }
        }

        // Outside game mode 1 the demo counter runs. More than 1000 ms past its limit, play either
        // pauses for billing in demo mode or stops the sound and starts billing.
        if (DCTriangle.getInstance().getGameMode() != 1
                && (DChocMIDlet.smDemoTime += delta) > DChocMIDlet.smDemoTimeMax + 1000)
        {
            if (DChocMIDlet.getInstance().isInstantUnlockCountry())
            {
                if (DCTriangle.isDemoMode())
                {
                    DCTriangle.callPause();
                    DCTriangle.billingStart();
                    DChocMIDlet.isAfterPurchaseIngame = true;
                    return;
                }
            }
            else
            {
                System.out.println("3333333333333333");
                Util.stopMusic();
                Util.stopPlayer();
                DCTriangle.billingStart();
                DCTriangle.triggerSaveSettings(2, 3);
            }
        }
    }

    private static void updateSoftKeys()
    {
        // Soft keys are only set once loading is done, and only while the popup is fully open or
        // during play or the opening sweep.
        Util.resetSoftKeys();

        if (loadStep >= 100)
        {
            if (popupProgress != 0)
            {
                if (popupProgress == 500)
                {
                    if (gameState == 3)
                    {
                        Util.setSoftKey(2, 0);
                        Util.setSoftKey(7, 0);
                        return;
                    }
                    if (gameState == 1)
                    {
                        Util.setSoftKey(23, 0);
                        Util.setSoftKey(13, 0);
                        return;
                    }
                    Util.setSoftKey(1, 0);
                }
            }
            else
            {
                if (gameState == 5)
                    Util.setSoftKey(14, 0);
                else if (gameState == 0)
                {
                    // On the base the play key changes, matching onKey, which pushes the base away
                    // on fire there.
                    if (currentColumn == levelLayout.length - 1)
                        Util.setSoftKey(14, 0);
                    else
                        Util.setSoftKey(9, 0);
                }
            }
        }
    }

    private static final void setGameState(int which)
    {
        // Clearing elapsedTime restarts the hint blink, and a redraw is forced so a popup frame
        // repaints the world under it.
        elapsedTime = 0;
        gameState = which;
        needsRedraw = true;
        updateSoftKeys();
    }

    private static final void computePolarOffset(ResourceLoader la)
    {
        // offset is kept ×10 for this purpose. The point lies 63 px from the sprite along that
        // angle: at angle 0 it is straight below, at (posX, posY + 63).
        int a = la.offset / 10;
        scratchCoords[0] = la.posX - ((getSinValue(a) * 63) >> 10);
        scratchCoords[1] = la.posY + ((getCosValue(a) * 63) >> 10);
    }

    private static final void computeSpriteCoords(ResourceLoader la)
    {
        // Kind 2 hangs, so its seat is the swung end point; other kinds use their position.
        if (la.kind == 2)
        {
            computePolarOffset(la);
            return;
        }
        scratchCoords[0] = la.posX;
        scratchCoords[1] = la.posY;
    }

    private static final void computeColumnCoords(int z)
    {
        ResourceLoader p = segmentSprites[z];
        computeSpriteCoords(p);

        int[] anchors = p.getAnchor(0);

        // Anchor 0 of the current frame moves the point to the seat.
        scratchCoords[0] += anchors[0];
        scratchCoords[1] += anchors[1];
    }

    private static final void updateSparks(int delta)
    {
        // Every spark moves in the direction stored on spark 0.
        final int dir = sparkSprites[0].dir;

        int w = 0;
        int sid = 12;
        while (--sid >= 0)
            w = Math.max(w, sparkSprites[sid].getWidth());
        // Positions run from 0 to 2000 across the screen width plus the widest spark.
        final int cutoff = screenWidth + w;

        for (sid = 12; --sid >= 0;)
        {
            sparkSprites[sid].update(delta);
            // progress holds the position with 13 fractional bits, and state is each spark's
            // speed.
            int x = sparkSprites[sid].progress >> 13;
            sparkSprites[sid].progress += delta * sparkSprites[sid].state * dir;

            boolean reposition = false;
            // While the last event is type 0, sparks wrap around: 2300 becomes 300. After another
            // event, a spark that leaves just gets a new y.
            if (cameraState[4] == 0)
            {
                if (dir == 1 && x > 2000)
                {
                    while (x > 2000) x -= 2000;
                    reposition = true;
                }
                else if (dir == -1 && x < 0)
                {
                    while (x < 0) x += 2000;
                    reposition = true;
                }
            }
            else
                reposition = x < 0 || x > 2000;

            if (reposition)
            {
                sparkSprites[sid].posY = nextRandom(screenHeight);
                sparkSprites[sid].progress = x << 13;
            }

            // For example, with a cutoff of 250 px, position 1000 maps to 125 px.
            sparkSprites[sid].posX = cutoff * x / 2000;
        }
    }

    /**
     * Advances the ball; returns the part of delta that has not been consumed yet.
     */
    private static final int moveBall(int delta)
    {
        // floorY, in pixels, is the miss line below the current column.
        int floorY = columnY(currentColumn) + (ball.getHeight() << 3);
        int dt = delta;

        if (ball.state == 0)
        {
            computeColumnCoords(currentColumn);
            fromScreenCoords(scratchCoords[0], scratchCoords[1]);
            ball.posX = scratchCoords[0];
            ball.posY = scratchCoords[1];
        }
        else if (ball.state == 2)
        {
            // While waiting to be served, the ball rises from the floor to serveY along a quarter
            // sine. launchCharge 0..800 maps to table angle 0..16384, which is index 0..64, where
            // the sine climbs from 0 to about 1024. At 400 ms the sine is about 724, so about 71%
            // of the rise is done.
            fromScreenCoords(0, floorY - ((floorY - serveY) * getInterpolated((launchCharge << 14) / 800) >> 10));
            ball.posY = scratchCoords[1];
        }
        else
        {
            // A flight step covers at most 125 ms; the rest goes back to the caller.
            dt = Math.min(delta, 125);

            int y0 = ball.posY, x0 = ball.posX;

            // time at which the ball reaches the top of its flight
            int apex = trajectory[0] * -1000 / 10030;
            final int t0 = trajectory[3];
            final int t1 = t0 + delta;
            // The step is cut to end exactly at the apex. With a start speed of −3927 the apex is
            // at 391 ms.
            if (t1 >= apex && t0 < apex) dt = apex - t0;

            // The camera starts back toward the current column at 8/5 of the apex time: 625 ms for
            // an apex at 391.
            int swingTime = (apex << 3) / 5;
            if (t1 >= swingTime && t0 < swingTime)
                startSwing(-1, currentColumn);

            int t = t0 + dt;
            trajectory[3] = t;

            // y = v t + a t² / 2, with t in ms and a = 10030 per thousand ms squared.
            int y = trajectory[0] * t + (10030 * (t * t / 1000) >> 1);
            ball.posY = y + trajectory[1];
            ball.posX = trajectory[2] + trajectory[4] * t;

            // Landings are only tested while falling.
            if (t > apex)
            {
                int x1 = ball.posX, y1 = ball.posY;
                int dx = x1 - x0, dy = y1 - y0;

                computeVisibleRange();

                // At least three columns are tested, up to the highest one on screen, but never
                // past the base; on levelId 45, at most two. The highest is tested first and the
                // first hit returns, so higher columns win.
                int offs = Math.min(Math.max(3, lastVisibleColumn - currentColumn + 1), levelLayout.length - currentColumn);
                if (levelId == 45)
                    offs = Math.min(offs, 2);

                while (--offs >= 0)
                {
                    int hitColumn = currentColumn + offs;
                    ResourceLoader p = segmentSprites[hitColumn];

                    int[] box = hitboxTable[p.kind][p.getFrame()][1];

                    computeSpriteCoords(p);
                    fromScreenCoords(scratchCoords[0], scratchCoords[1]);
                    int segX = scratchCoords[0];
                    int segY = scratchCoords[1];

                    int[] shape = ballShapes[ball.getShape()];
                    int i = shape.length;

                    // Each ball box is widened by the step's movement and moved back where the
                    // movement was positive, so it covers old and new positions. For example, x
                    // 100, w 40 and dx +30 give x 70, w 70.
                    while (i > 0)
                    {
                        scratchCoords[3] = shape[--i] + Math.abs(dy);
                        scratchCoords[2] = shape[--i] + Math.abs(dx);
                        scratchCoords[1] = shape[--i] + y1;
                        scratchCoords[0] = shape[--i] + x1;

                        if (dy > 0)
                            scratchCoords[1] -= dy;
                        if (dx > 0)
                            scratchCoords[0] -= dx;

                        if (!overlaps(box[0] + segX, box[1] + segY, box[2], box[3], scratchCoords[0], scratchCoords[1], scratchCoords[2], scratchCoords[3]))
                            continue;

                        computeColumnCoords(hitColumn);
                        int gx = scratchCoords[0],
                            gy = scratchCoords[1];

                        int halfWidth = box[2] >> 1;
                        int xd = x1 - (box[0] + segX + halfWidth);

                        // Hitting a kind 2 segment on the side away from its facing flips its
                        // swing.
                        if (p.kind == 2 && (xd >= 0 && p.dir < 0 || xd < 0 && p.dir >= 0))
                            bumpSegment(hitColumn);

                        // centeredness is the distance from the box centre as a percentage of half
                        // the width.
                        int centeredness = Math.abs(xd) * 100 / halfWidth;
                        int good = Math.abs(ball.offset) * 30 / cameraState[2] + 85;

                        // newRange is the tilt range passed to setTiltRange. A perfect hit narrows
                        // it by 15, a good one widens it by goodPenalty >> 13 (4 at the start value
                        // 32768), and any other landing widens it by poorPenalty >> 13 (7 at 57344).
                        // It never goes past cameraState[2].
                        int rating = 0;
                        int comboGain = 2;
                        int newRange = tiltRange;

                        fromScreenCoords(0, gy);
                        // The ball may not end below the seat. trajectory[5] and [6] keep the gap
                        // between the ball and the seat for the landing slide.
                        ball.posY = Math.min(ball.posY, scratchCoords[1]);
                        toScreenCoords();

                        trajectory[5] = scratchCoords[0] - gx;
                        trajectory[6] = scratchCoords[1] - gy;
                        // Blocks new jumps for 100 ms.
                        cameraState[17] = 100;

                        // Landing back on the same column (offs 0) always rates poor. With offset
                        // 0 a good landing needs centeredness under 85 and a perfect one under 15;
                        // at full tilt the limits are 115 and 90.
                        if (centeredness < good && offs != 0)
                        {
                            if (centeredness < Math.abs(ball.offset) * 75 / cameraState[2] + 15)
                            {
                                // perfect hit
                                if (hitColumn != levelLayout.length - 1)
                                {
                                    streakTimer = 6000;
                                    DCTriangle.playSoundEffect(-1);
                                    effectSprites[2].setVariant(0, false);

                                    newRange = Math.max(newRange - 15, 0);

                                    if (CareerGame.hasItem(1))
                                        showPopup(null, -1, 49, null);
                                }

                                if (canUseBonus() && levelId != 45)
                                    incrementBonus();
                                rating = 2;
                                comboGain = 3;
                            }
                            else
                            {
                                newRange = Math.min(newRange + (goodPenalty >> 13), cameraState[2]);
                                rating = 1;
                                comboGain = 3;
                            }
                        }
                        else
                            newRange = Math.min(newRange + (poorPenalty >> 13), cameraState[2]);

                        playerMarker.setVariant(rating, false);
                        playerMarker.posX = gx;
                        playerMarker.posY = gy;
                        playerMarker.progress = 0;
                        cameraState[24] = Math.max(cameraState[24], 1);

                        if (offs != 0)
                        {
                            actionCounts[rating]++;
                            if (streakTimer > 0)
                            {
                                // The streak grows by the columns climbed, but only while the
                                // timer set by a perfect hit runs.
                                streak += offs;

                                effectSprites[0].posX = gx;
                                effectSprites[0].posY = gy;

                                timeSinceHit = 0;
                            }

                            // For example, comboGain 3 and streak 2 give 5 << 7 = 640, or 5
                            // points. An extra jump in the air multiplies that by 2.5, and the
                            // level's cameraState[1] percentage scales it.
                            int points = (comboGain + 1 * streak) << 7;

                            if (cameraState[8] > 1 && offs != 0)
                                points = points * 250 / 100;

                            points = points * cameraState[1] / 100;

                            // Reaching the base within the time limit adds 5 % of the new total
                            // and shows message 8.
                            if (levelId != 45 && hitColumn == levelLayout.length - 1 && cameraState[24] < cameraState[25])
                            {
                                points += (score + points) * 5 / 100;

                                if (levelId != 45)
                                {
                                    startMessage(8);
                                    cameraState[4] = 6;
                                }
                            }

                            if (levelId != 45)
                            {
                                // The points are split into 1 to 6 coins, and the bar grows by
                                // coins × perCoin. For example, 640 gives 2 coins of 320.
                                int coins = Math.min(Math.max(1, (points / 2) >> 7), 6);
                                int perCoin = points / coins;

                                cameraState[10] = 1;
                                coinsCollected += coins * perCoin;

                                updateHud(0);
                            }

                            score += points;

                            int steps = offs;
                            // Every column climbed fires its own event in order.
                            while (--steps >= 0)
                            {
                                currentColumn++;
                                applyEvent();
                            }

                            if (hitColumn == levelLayout.length - 1)
                            {
                                DCTriangle.playSoundEffect(-1);
                                // On the base the aim is frozen.
                                newRange = 0;
                                updateSoftKeys();
                            }
                        }

                        startSwing(-1, hitColumn);

                        cameraState[8] = 0;

                        if (levelLayout[hitColumn][4] == 1 && cameraState[9] == 0)
                            incrementBonus();

                        setTiltRange(newRange, true);
                        ball.state = 0;
                        landingEaseTimer = 400;

                        p = segmentSprites[currentColumn];
                        p.state = 1;
                        updateSpriteFrame(p);

                        // A kind 3 segment is turned to whichever of 128 angles puts it closest to
                        // where it is now. The search runs over 64 to 191 or over 192 to 319,
                        // depending on facing.
                        if (offs != 0 && p.kind == 3)
                        {
                            // turn the segment to the angle that keeps it closest to its current position
                            int curPos = p.posX;
                            int lo = 192;
                            if (p.dir == -1)
                                lo = 64;

                            int best = Integer.MAX_VALUE, bestAngle = -1;

                            for (int q = lo + 128; --q >= lo;)
                            {
                                p.progress = q * 3200;

                                updateSegment(currentColumn, 0, 0);

                                int b;
                                if ((b = Math.abs(curPos - p.posX)) < best)
                                {
                                    best = b;
                                    bestAngle = q;
                                }
                            }

                            p.progress = bestAngle * 3200;
                            updateSegment(currentColumn, 0, 0);
                        }

                        // Returning 1 makes the caller run once more; with the ball now seated,
                        // that call only places it and returns 0.
                        return 1;
                    }
                }

                fromScreenCoords(0, floorY);
                if (ball.posY >= scratchCoords[1])
                {
                    DCTriangle.playSoundEffect(-1);
                    pauseTimer = 500;
                    actionCounts[3]++;
                    // On levelId 45, one miss uses up all tries.
                    if (levelId == 45)
                        actionCounts[3] = 3;

                    // The order matters. The camera is settled without shake, and launchCharge = 1
                    // switches updateColumns into a preview that stores in serveY and ball.posX
                    // where the current seat will be. launchCharge = 2 then leaves preview mode
                    // with the charge already running, and the shake is put back.
                    int oldOffset = cameraYOffset;
                    cameraYOffset = 0;
                    updateSwing(0);
                    launchCharge = 1;
                    updateColumns(0);
                    launchCharge = 2;
                    cameraYOffset = oldOffset;
                    updateSwing(0);

                    ball.state = 2;
                    serveBall();
                    startSwing(-1, currentColumn);
                }
            }
        }

        return delta - dt;
    }

    private static final void toScreenCoords()
    {
        // One pixel is 139264/23 ball units, so 139264 units are 23 px.
        scratchCoords[0] = ball.posX * 23 / 139264;
        scratchCoords[1] = ball.posY * 23 / 139264;
    }

    private static final void fromScreenCoords(int x, int y)
    {
        scratchCoords[0] = x * 139264 / 23;
        scratchCoords[1] = y * 139264 / 23;
    }

    private static final void incrementBonus()
    {
        // The bonus count is capped at 99, and the timer sprite replays.
        cameraState[9] = Math.min(cameraState[9] + 1, 99);
        timerSprite.setVariant(0, false);
        timerSprite.progress = 0;
    }

    private static final void startMessage(int msgId)
    {
        // A message shows for 3000 ms; paint blinks it in 500 ms halves.
        cameraState[6] = 3000;
        cameraState[5] = msgId;
    }

    /**
     * Applies the event placed at the current column, if any.
     */
    private static final boolean applyEvent()
    {
        // Searches from the end for an event placed on the current column; z ends at -1 when there
        // is none.
        int z = eventTable.length;
        while (--z >= 0 && currentColumn != (eventTable[z][3] & 0xFF));

        if (z != -1)
        {
            byte type = eventTable[z][0];
            // Type 1 events behave as type 5: they show their message and change nothing else.
            if (type == 1)
                type = 5;

            cameraState[4] = type;

            byte[] event = eventTable[z];

            startMessage(event[1]);

            if (type != 5)
            {
                int p1 = event[4] & 0xFF;
                int p2 = event[5] & 0xFF;

                if (type == 0)
                {
                    // For type 0, p1 of 0 sends sparks left. Spark f starts 500 × f further along,
                    // moves at 8192 + 8192 × f / 12, and alternates between two variants.
                    int dir = p1 == 0 ? -1 : 1;
                    sparkSprites[0].dir = dir;
                    for (int f = 12; --f >= 0;)
                    {
                        int t = f & 1;
                        sparkSprites[f].posY = nextRandom(screenHeight);
                        sparkSprites[f].progress = 2000 + f * 500;

                        if (dir == 1)
                        {
                            sparkSprites[f].progress = -f * 500;
                            t += 2;
                        }
                        sparkSprites[f].setVariant(t, true);
                        sparkSprites[f].update(f * 500);

                        sparkSprites[f].state = 8192 + (f << 13) / 12;
                        sparkSprites[f].progress <<= 13;
                    }
                    updateSparks(0);
                }
                else if (type == 2)
                {
                    // For type 2, both penalties are scaled by p1 %, and the tilt limit rises by
                    // 9, up to 32.
                    poorPenalty = poorPenalty * p1 / 100;
                    goodPenalty = goodPenalty * p1 / 100;
                    cameraState[2] = Math.min(cameraState[2] + 9, 32);
                }
                else if (type == 3)
                {
                    // Repeats are damped: 150% becomes 100 + 50/2 = 125% the second time, and the
                    // change is always at least 1%, a slow-down staying a slow-down.
                    int move = p1;
                    if (statCounters[3] > 0)
                        move = 100 + (move < 100 ? -1 : 1) * Math.max(1, Math.abs(move - 100) / (statCounters[3] + 1));

                    moveUnit = moveUnit * move / 100;

                    int speed = p2;
                    if (statCounters[3] > 0)
                        speed = 100 + (speed < 100 ? -1 : 1) * Math.max(1, Math.abs(speed - 100) / (statCounters[3] + 1));

                    speedScale = speedScale * speed / 100;
                }

                // Counted only for types other than 5, so shows and damping see only real effects.
                statCounters[type]++;

                return true;
            }
        }

        return false;
    }

    private static final void resetStreak()
    {
        streakTimer = 0;
        bestStreak = Math.max(bestStreak, streak);
        streak = 0;
        effectSprites[2].hidden = true;
    }

    private static final boolean canUseBonus()
    {
        return CareerGame.lastLevel > 0 || levelId == 45;
    }

    private static final void updateColumns(int delta)
    {
        computeVisibleRange();

        // Columns are updated from the highest down.
        for (int z = lastVisibleColumn; z >= firstVisibleColumn; z--)
        {
            // launchCharge 1 is moveBall's preview: only the current column is asked where its
            // seat will be 1300 ms ahead, and serveY and ball.posX take that place.
            if (launchCharge != 1)
                updateSegment(z, delta, 0);
            else if (z == currentColumn)
            {
                computeColumnCoords(z);
                // The preview shift must not be 0, because 0 means a real update.
                updateSegment(z, 0, Math.max(1, 1300 * getSectionSpeed(z)));
                serveY = scratchCoords[1];

                fromScreenCoords(scratchCoords[0], 0);
                ball.posX = scratchCoords[0];
            }
        }
    }

    private static final void bumpSegment(int z)
    {
        ResourceLoader p = segmentSprites[z];

        // The angle index reflects across 63.5 or 191.5: 10 becomes 117, 70 becomes 57, 130
        // becomes 253. The segment mirrors its position and swings the other way, as mirrored
        // columns do in loadLevel.
        int a = toAngle(p.progress) >> 8 & 0xFF;
        int a2 = a & 0x3F;
        int delta;
        if (a >= 128 && a < 192 || a < 64)
            delta = (63 - a2 << 1) + 1;
        else
            delta = (-a2 << 1) - 1;

        p.progress += delta * 3200;
        // All visible columns are moved once with zero time, so the new angle takes effect at
        // once.
        updateColumns(0);
    }

    /**
     * Gives the angle in 1/256 table steps: progress 3200 is 256.
     */
    private static final int toAngle(int prog) { return (prog << 8) / 3200; }

    /**
     * Moves a segment; with a non-zero interp only its anchor is computed into scratchCoords
     * for the progress shifted by interp, and the segment itself stays as it was.
     */
    private static final void updateSegment(int index, int dt, int interp)
    {
        ResourceLoader d = segmentSprites[index];

        int type = d.kind;
        boolean isBase = index == levelLayout.length - 1;

        if (interp == 0)
        {
            d.progress += dt * getSectionSpeed(index);
            if (!isBase)
            {
                // Non-base progress wraps into 0 to 819200, which is 256 steps, or one turn.
                while (d.progress < 0)
                    d.progress += 819200;
                d.progress %= 819200;
            }
        }
        // A non-zero interp shifts only this copy of progress, so a preview never moves the
        // segment.
        int prog2 = d.progress + interp;

        int x = d.posX;
        int y = d.posY;
        int depth = d.offset;
        int face = d.dir;
        int index2 = d.dataIndex;
        // These fields are restored after a preview.
        int extraI = d.extraI, extraK = d.extraK, extraH = d.extraH;

        int bDir = 1;

        // The base keeps its layout angle and instead slides right by progress × 23 / 128000 px:
        // 128000 is 23 px.
        if (isBase)
            prog2 = levelLayout[index][3] * 3200;

        int radius = 97;
        if (levelId == 45)
        {
            radius = 92;
            if (index > currentColumn && d.kind == 3)
                radius = 57;
        }

        int angle = toAngle(prog2);

        int cx;
        if (levelId == 45)
        {
            int xx = (viewColumns - 13 - 12) * 23 + index * 69;
            cx = index > currentColumn && segmentSprites[index].kind == 3 ? xx + 161 - 57 : xx + 230 - 92;
        }
        else
            cx = viewColumns * 23 >> 1;

        // Only x swings, by sin(angle) × radius; y stays where load placed it.
        int ax = cx + (getInterpolated(angle) * radius >> 10);

        if (isBase)
        {
            ax += d.progress * 23 / 128000;
            // Once the occupied base is a screen width past the camera, the level ends.
            if (currentColumn == index && d.posX - cameraState[23] >= screenWidth + d.getCenterX())
            {
                d.posX = ax;
                moveBall(0);
                finishLevel();
            }
        }
        else if ((bDir = angle & 0xff00) >= 16384 && bDir < 49152)
            bDir = -1;

        boolean current = isCurrentColumn(index);

        // A kind 2 segment's depth moves by dt per ms toward 10 × the ball's tilt while occupied,
        // and back to 0 otherwise.
        if (type == 2)
        {
            int targetDepth = 0;
            if (current)
                targetDepth = ball.offset * 10;
            if (d.offset < targetDepth)
                d.offset = Math.min(d.offset + dt, targetDepth);
            else
                d.offset = Math.max(d.offset - dt, targetDepth);
        }

        d.posX = ax;

        if (current)
            d.state = 1;

        d.dir = bDir;

        // A changed variant starts over; otherwise the sprite animates.
        if (!updateSpriteFrame(d))
            d.update(dt);

        if (interp != 0)
        {
            computeColumnCoords(index);
            d.posX = x;
            d.posY = y;
            d.offset = depth;
            d.dir = face;
            d.dataIndex = index2;
            d.extraI = extraI;
            d.extraK = extraK;
            d.extraH = extraH;
        }
    }

    public static final int getScore()
    {
        // The score is only given in state 6, which onKey sets just long enough to save and
        // read it. The value is in whole points.
        if (gameState == 6)
            return (score >> 7) + getBonusScore();
        return -1;
    }

    private static final int getBonusScore()
    {
        // The time bonus counts only on the base.
        if (currentColumn < levelLayout.length - 1)
            return 0;

        // Each whole second left under the limit is worth 2 points: 12.5 s gives 24.
        return Math.max(0, cameraState[25] - cameraState[24]) / 1000 << 8 >> 7;
    }

    private static final void finishLevel()
    {
        if (levelId == 45)
        {
            // Level 45 picks popup 138 at the base and 137 otherwise. State 7 makes closing it
            // show the results.
            if (currentColumn == levelLayout.length - 1)
                showPopup(null, -1, 138, null);
            else
                showPopup(null, -1, 137, null);

            setGameState(7);
            if (DChocMIDlet.getInstance().isInstantUnlockCountry())
            {
                if (DCTriangle.isDemoMode())
                {
                    DChocMIDlet.isAfterPurchaseIngame = true;
                    DCTriangle.callPause();
                    DCTriangle.billingStart();
                    return;
                }
            }
            else if (DCTriangle.getInstance().getGameMode() != 1)
            {
                Util.stopMusic();
                Util.stopPlayer();
                System.out.println("44444444444444444");
                DCTriangle.triggerSaveSettings(2, 3);
                DCTriangle.billingStart();
                return;
            }
        }
        else
        {
            resetStreak();

            ResourceLoader base = segmentSprites[levelLayout.length - 1];
            // The base is pushed a screen width past the camera, as if it had left.
            base.posX = screenWidth + base.getCenterX() + cameraState[23];

            totalActions[0] += actionCounts[0];
            totalActions[1] += actionCounts[1];
            totalActions[2] += actionCounts[2];
            bestStreakEver = Math.max(bestStreakEver, bestStreak);
            totalTime += elapsedTime;

            if (DChocMIDlet.getInstance().isInstantUnlockCountry())
            {
                if (DCTriangle.isDemoMode())
                {
                    DCTriangle.callPause();
                    DChocMIDlet.isAfterPurchaseIngame = true;
                    DCTriangle.billingStart();
                }
            }
            else if (DCTriangle.getInstance().getGameMode() != 1)
            {
                System.out.println("6666666666666666");
                Util.stopMusic();
                Util.stopPlayer();
                DCTriangle.billingStart();
                DCTriangle.triggerSaveSettings(2, 3);
                CareerGame.flushSave();
            }

            // Stars are set from the score against the target: three quarters gives 4, capped at
            // 6, in bits 4 to 6.
            CareerGame.levelStars |= Math.min(score * 6 / levelTargets[levelId], 6) << 4;

            // From here on score holds whole points, capped at 32767.
            CareerGame.totalScore = score = Math.min(score >> 7, 32767);

            CareerGame.nextState = 1;
            CareerGame.resultShown = true;
            CareerGame.startCombo = cameraState[9];
            CareerGame.sessionFlag = 0;
            CareerGame.resetSession();
            DCTriangle.smGameMode = 1;

            if (!DChocMIDlet.getInstance().isInstantUnlockCountry() && DCTriangle.getInstance().getGameMode() != 1)
            {
                System.out.println("Reset game mode");
                CareerGame.flushSave();
            }
        }
    }

    private static final void setTiltRange(int range, boolean snap)
    {
        // One aim cycle is 4 × the range. d is the position within it: at speedScale 256, one full
        // cycle takes about 2900 ms.
        int m = Math.max(tiltRange << 2, 1);

        int d = Math.abs(m * (ball.progress >> 8) / 2900) % m;

        final int bound = Math.max(Math.min(range, cameraState[2]), -cameraState[2]);

        if (snap && bound != tiltRange)
        {
            // keep the aim angle as close as possible to the current one
            int bestDiff = Integer.MAX_VALUE, y = d / Math.max(tiltRange, 1) * bound;

            for (int z = y; z < y + bound; z++)
            {
                int diff = Math.abs(ball.offset - bounceAngle(bound, z));
                if (diff < bestDiff)
                {
                    bestDiff = diff;
                    d = z;
                }
            }

            m = Math.max(bound << 2, 1);
            // progress is rewritten so the new cycle starts at the chosen point.
            ball.progress = (d * 2900 << 8) / m;
        }

        d = Math.abs(m * (ball.progress >> 8) / 2900) % m;

        tiltRange = bound;

        ball.offset = bounceAngle(tiltRange, d);

        ball.setFrame(scaleForPower(ball.getFrameCount()));
    }

    /**
     * A triangle wave over 0 to 4L: up to L, down to −L at 3L, back to 0. With L 10, 15 gives 5,
     * 25 gives −5, 35 gives −5.
     */
    private static int bounceAngle(int limit, int a)
    {
        if (a >= limit)
        {
            if (a >= limit * 3)
                a = -limit + (a - limit * 3);
            else
                a = limit - (a - limit);
        }
        return Math.max(-limit, Math.min(a, limit));
    }

    private static final int scaleForPower(int size)
    {
        // Maps tilt −32 to 32 onto frames. With 13 frames, tilt 0 gives frame 6.
        return (ball.offset + 32) * size / 65;
    }

    private static final boolean updateSpriteFrame(ResourceLoader sa)
    {
        // Variant 2 means idle, and +1 means facing right.
        int a = 0;
        if (sa.state == 0)
            a = 2;
        if (sa.dir >= 0)
            a |= 1;

        if (a != sa.getFrame())
        {
            sa.setVariant(a, true);
            return true;
        }

        return false;
    }

    public static final void drawPopup(Graphics g)
    {
        if (popupProgress > 1)
        {
            // The frame grows from the screen centre as popupProgress goes from 1 to 500, and
            // the panel is drawn once it is fully open.
            int w = popupParams[0] * popupProgress / 500,
                h = popupParams[1] * popupProgress / 500;

            final int scrW = screenWidth, scrH = screenHeight;

            int x = (scrW - w) >> 1,
                y = 0 + ((scrH - h) >> 1);

            g.setColor(0x00371514);
            g.drawRect(x, y, w, h);
            g.setColor(0x00FFFFFF);
            g.fillRect(x + 1, y + 1, w - 1, h - 1);

            if (popupProgress == 500)
            {
                x = (scrW - popupPanel.getWidth()) >> 1;
                y = 0 + ((scrH - popupPanel.getHeight()) >> 1);

                popupPanel.draw(g, x, y);
            }
        }

        // Cleared here so paint draws the world once more only after the next redraw request.
        needsRedraw = false;
    }

    public static final void paint(Graphics g)
    {
        if (loadStep < 100)
        {
            // While loading, only the background and progress bar are drawn.
            DCTriangle.drawTiledMenuBackground(g, true);

            MenuScreen.drawProgress(g, loadStep, false);

            return;
        }

        // With a popup open, the world repaints only when asked; otherwise the last frame stays
        // under the popup.
        if (popupProgress == 0 || needsRedraw)
        {
            final int camY = cameraState[14], camX = cameraState[23];

            // Scroll offsets 18 and 19 put the camera into tile-map space.
            int cx = camX - cameraState[18];
            int cy = camY + cameraState[19];

            int ofx = -(cx % 23);
            int w = screenWidth - ofx;
            // One more tile column is added when the width is not a whole number of tiles.
            if (w % 23 != 0)
                w += 23;

            int ofy = -(cy % 23);
            int h = screenHeight - ofy;
            if (h % 23 != 0)
                h += 23;

            int tx = cx / 23, ty = cy / 23,
                tw = w / 23, th = h / 23;

            // Tiles are clipped to the map, so a camera near the edge reads no tile outside it.
            int cols = Math.min(tw, viewColumns - tx);
            int rows = Math.min(th, viewRows - ty);
            int tile = tx + ty * viewColumns;

            int yy = ofy;
            int groundY = yy + 23 - groundImages[0].getHeight();

            while (--rows >= 0)
            {
                int x = ofx;
                int column = tx;
                int end = tile + cols;

                while (tile < end)
                {
                    byte t = tileMap[tile++];

                    if (t != 1)
                        g.drawImage(tileSprites[t & 0x7f], x, yy, 20);

                    // the top row of a column gets a ground edge
                    if ((t & 0x80) != 0)
                        g.drawImage(groundImages[column & 1], x, groundY, 20);

                    column++;
                    x += 23;
                }

                // skip the columns outside the screen
                tile += viewColumns - cols;

                yy += 23;
                groundY += 23;
            }

            // On levelId 45 the sky is drawn in 46 px strips going up, each 23 px further right
            // and jumping on to the next column's x once a column's height is used.
            if (levelId == 45)
            {
                int z2 = cameraState[20];
                int colX = columnX(z2) + (230 - screenWidth);
                int x0 = screenWidth - 230 - (cameraState[23] - colX);
                int groundX = x0 - 46;

                int baseY = columnY(z2) - cameraState[14];
                int h0 = getColumnHeight(z2);
                int k = 0;

                for (int y = baseY - 46; y > -46; y -= 46)
                {
                    drawRows(g, y, x0, 46, screenHeight);

                    x0 += 23;
                    k++;
                    h0 -= 46;

                    if (h0 == 0)
                    {
                        z2++;
                        if (z2 < levelLayout.length)
                        {
                            h0 = getColumnHeight(z2);
                            x0 += (3 - k) * 23;
                            k = 0;
                        }
                        else
                        {
                            h0 = 46;
                            x0 = screenWidth;
                        }
                    }
                }

                g.setClip(0, 0, screenWidth, screenHeight);

                // Ground edges then run along the columns upward until they pass the top of the
                // screen or the last column.
                int groundColumn = cameraState[20];
                int y0 = baseY - groundImages[0].getHeight();
                int groundTile = colX / 23 - 2;

                do
                {
                    if (groundColumn == 0 || getColumnHeight(groundColumn - 1) != 138)
                        g.drawImage(groundImages[groundTile & 1], groundX, y0, 20);

                    groundTile++;
                    groundX += 23;
                    g.drawImage(groundImages[groundTile & 1], groundX, y0, 20);
                    groundTile += 2;
                    groundX += 46;
                }
                while ((y0 -= getColumnHeight(groundColumn++)) > -groundImages[0].getHeight() && groundColumn < levelLayout.length);
            }
            else
            {
                // Elsewhere, the sky fills only the space above the top column.
                int topY = columnY(levelLayout.length - 1) - 23 - cameraState[14];

                if (topY > 0)
                {
                    drawRows(g, 0, screenWidth, Math.min(screenHeight, topY), topY);
                    g.setClip(0, 0, screenWidth, screenHeight);
                }
            }

            computeVisibleRange();

            boolean attached = ball.state == 0;

            // Columns are drawn from the highest down, so lower ones cover higher ones.
            for (int z = lastVisibleColumn; z >= firstVisibleColumn; z--)
            {
                ResourceLoader la = segmentSprites[z];

                int type = la.kind;

                if (type == 2) // draw pre-rope
                    drawSegment(g, la, true);

                boolean ballOnTop = type == 3;

                // A seated ball goes between the two rope layers of kind 2, under kinds 0 and 1,
                // and on top of kind 3.
                if (attached && z == currentColumn && !ballOnTop)
                    drawBall(g);

                if (type == 2) // draw post-rope
                    drawSegment(g, la, false);
                else
                {
                    int x = la.posX - camX;
                    int y = la.posY - camY;

                    // Active kind 0 and 1 segments get a head sprite by facing, and their frame
                    // follows the ball's tilt.
                    if (la.state == 1 && (type == 0 || type == 1))
                    {
                        int headID = 1;
                        if (type == 0)
                        {
                            if (la.dir < 0)
                                headID = 0;
                        }
                        else
                        {
                            headID = 3;
                            if (la.dir < 0)
                                headID = 2;
                        }

                        if (uiSprites[headID].isDrawable(g, x, y))
                            uiSprites[headID].draw(g, x, y);

                        la.setFrame(scaleForPower(la.getFrameCount()));
                    }

                    if (la.isDrawable(g, x, y))
                        la.draw(g, x, y);
                }

                if (z == currentColumn && attached && ballOnTop)
                    drawBall(g);

                ResourceLoader icon = null;
                // Unoccupied bonus columns show the bonus icon. Column 1 and the base show
                // uiSprites[8] unless occupied.
                if (z != 1 && z != levelLayout.length - 1 || z == currentColumn)
                {
                    if (levelLayout[z][4] == 1 && !isCurrentColumn(z))
                        icon = hudIcons[4];
                }
                else
                    icon = uiSprites[8];

                if (icon != null)
                {
                    computeSpriteCoords(la);

                    int[] a = la.getAnchor(0);

                    icon.draw(g, scratchCoords[0] + a[0] - camX, scratchCoords[1] + a[1] - camY - 23);
                }
            }

            if (!attached)
                drawBall(g);

            if (!playerMarker.hidden)
                playerMarker.draw(g, playerMarker.posX - camX, playerMarker.posY - camY);

            if (streakTimer > 0)
            {
                int fc = effectSprites[1].getFrameCount();
                // The frame counts up as streakTimer runs down from 6000. With 10 frames and 3000
                // ms left it shows frame 5.
                effectSprites[1].setFrame(Math.min(fc - 1, fc - streakTimer * fc / 6000));

                toScreenCoords();
                drawRotated(g, effectSprites[1], scratchCoords[0] - camX, scratchCoords[1] - camY, ball.offset);

                if (!effectSprites[2].hidden)
                    effectSprites[2].draw(g, effectSprites[0].posX - camX, effectSprites[0].posY - camY);
            }

            if (gameState == 0)
            {
                if (powerupActive[0])
                {
                    int dir = sparkSprites[0].dir;
                    // Six sparks are drawn per type 0 event, up to 12. They rise by up to 69 px
                    // across the screen, mirrored when moving left.
                    for (int o2 = Math.min(12, 12 * statCounters[0] / 2); --o2 >= 0;)
                    {
                        int y = sparkSprites[o2].progress >> 13;
                        if (y < 0 || y >= 2000) continue;

                        y = y * -69 / 2000;
                        if (dir == -1)
                            y = -69 - y;

                        sparkSprites[o2].draw(g, sparkSprites[o2].posX, sparkSprites[o2].posY + y);
                    }
                }

                // The streak number appears for 800 ms after it grows, and only above 1.
                if (timeSinceHit > 0 && timeSinceHit < 800 && streak > 1)
                    drawStreak(g, effectSprites[0].posX - camX, effectSprites[0].posY - camY);
            }

            if (gameState == 0)
            {
                final OutlineFont f = labelStyle;

                if (!autoPlay)
                {
                    // Text blinks: shown for the second half of each second.
                    if (elapsedTime % 1000 >= 500)
                        drawTextLines(g, menuTexts, 0, screenHeight, f);
                }
                else if (cameraState[6] > 0 && cameraState[5] != 20 && cameraState[6] % 1000 >= 500)
                    drawTextLines(g, messageLines[cameraState[5]], 0, screenHeight, f);
            }

            toScreenCoords();
            int[] anchors = hudIcons[3].getAnchor(0);
            int sx = screenWidth >> 1,
                sx0 = anchors[0] + sx, w0 = anchors[2];
            // The bar fills in proportion to the target: with a 100 px bar and half the target, 50
            // px.
            int sx1 = sx0 + w0 * coinsCollected / levelTargets[levelId];

            if (levelId != 45)
            {
                hudIcons[1].draw(g, sx, 0);
                // Clipping cuts the bar at the fill point; the end piece is drawn at that edge.
                g.setClip(0, 0, sx1, screenHeight);

                hudIcons[2].draw(g, sx, 0);

                if (cameraState[10] == 1)
                {
                    hudIcons[3].draw(g, sx, 0);
                    // The frame flashes for one paint after coins are gained.
                    cameraState[10] = 0;
                }

                if (hudIcons[0].isVisible())
                    g.setClip(0, 0, Math.min(sx0 + w0, sx1 + hudIcons[0].getWidth()), screenHeight);
                else
                    g.setClip(0, 0, screenWidth, screenHeight);
                hudIcons[0].draw(g, sx1, 0);

                g.setClip(0, 0, screenWidth, screenHeight);
            }

            byte[] items = CareerGame.itemFlags;
            // The bonus count shows only when the matching item flag is 2.
            if (canUseBonus() && (levelId == 45 && items[6] == 2 || levelId != 45 && items[7] == 2))
            {
                anchors = hudIcons[3].getAnchor(2);
                hudIcons[4].draw(g, sx + anchors[0], anchors[1]);

                anchors = hudIcons[3].getAnchor(3);
                drawNumber(g, Math.min(99, cameraState[9]), -1, sx + anchors[0], anchors[1], 3);
            }

            if (levelId == 45)
            {
                anchors = hudIcons[3].getAnchor(1);
                drawNumber(g, score >> 7, 10000, sx + anchors[0], anchors[1], 1);
            }
        }

        drawPopup(g);
    }

    public static final void drawTextLines(Graphics g, String[] lines, int top, int area, OutlineFont font)
    {
        int lineCount = lines.length;
        int lineHeight = font.getTextHeight();

        // The lines are centred vertically within the area.
        int y0 = top + ((area - lineHeight * lineCount) >> 1);

        for (int z = lineCount; --z >= 0;)
            font.drawString(g, lines[z], screenWidth >> 1, y0 + z * lineHeight, Graphics.HCENTER | Graphics.TOP);
    }

    private static final void drawBall(Graphics g)
    {
        final int cameraX = cameraState[23], cameraY = cameraState[14];
        toScreenCoords();

        int x0 = scratchCoords[0] - cameraX;
        int y0 = scratchCoords[1] - cameraY;

        // Slides the ball from its landing point to the seat over 400 ms.
        if (landingEaseTimer > 0)
        {
            x0 += trajectory[5] * landingEaseTimer / 400;
            y0 += trajectory[6] * landingEaseTimer / 400;
        }

        ball.draw(g, x0, y0);

        // one marker for each of the first two missed shots
        if (actionCounts[3] > 0 && levelId != 45)
        {
            aimSprite.setFrame(0);
            drawRotated(g, aimSprite, x0, y0, ball.offset);

            if (actionCounts[3] > 1)
            {
                aimSprite.setFrame(1);
                drawRotated(g, aimSprite, x0, y0, ball.offset);
            }
        }

        if (!heartSprite.isFinished()) heartSprite.draw(g, x0, y0);

        // The timer sprite rises 23 px per 500 ms of its progress.
        if (!timerSprite.isFinished()) timerSprite.draw(g, x0, y0 - timerSprite.progress * 23 / 500);
    }

    /**
     * Draws the line shapes of the sprite's current frame rotated by the given angle.
     */
    private static final void drawRotated(Graphics g, ResourceLoader la, int x, int y, int angle)
    {
        // Sine and cosine of the angle, scaled by 23/17, rotate each line about the sprite centre.
        int xco = getSinValue(angle) * 23 / 17, yco = getCosValue(angle) * 23 / 17;
        short[] d = la.getData();

        // Skips the frame header of count × 5 shorts. Each line record then holds a colour split
        // into high and low shorts and two end points.
        int idx = la.dataIndex + d[la.dataIndex] * 5;
        idx++;

        for (int n = d[idx]; --n >= 0;)
        {
            idx += 2;
            int color = d[idx] << 16;
            idx++;
            g.setColor(color | d[idx] & 0xFFFF);

            int cx = la.getCenterX(), cy = la.getCenterY();

            int x0 = d[++idx] - cx;
            int y0 = d[++idx] - cy;
            int x1 = d[++idx] - cx;
            int y1 = d[++idx] - cy;

            g.drawLine(((x0 * yco - y0 * xco) >> 10) + x, ((y0 * yco + x0 * xco) >> 10) + y,
                ((x1 * yco - y1 * xco) >> 10) + x, ((y1 * yco + x1 * xco) >> 10) + y);
        }
    }

    public static final void fillTiled(Graphics g, Image tile, int x, int y, int w, int h)
    {
        int tx = tile.getWidth();
        // h is a bottom coordinate, not a height.
        for (; y < h; y += tile.getHeight())
            for (int x0 = 0; x0 < w; x0 += tx)
                g.drawImage(tile, x0, y, 0x14);
    }

    private static final void drawSegment(Graphics g, ResourceLoader la, boolean pre)
    {
        final int cameraX = cameraState[23], cameraY = cameraState[14];
        computePolarOffset(la);
        int p0x = scratchCoords[0] - cameraX,
            p0y = scratchCoords[1] - cameraY;

        // The pre pass draws the rope tops, the rope end and two crossed ropes. The post pass
        // draws the hanging segment itself.
        if (pre)
        {
            int x = la.posX - cameraX, y = la.posY - cameraY;
            ResourceLoader sprite = uiSprites[6];
            // The rope top changes with state and facing.
            if (la.state == 1)
            {
                sprite = uiSprites[4];
                if (la.dir > 0) sprite = uiSprites[5];
            }

            int[] anchors = sprite.getAnchor(2);
            int ax0 = x + anchors[0], ay0 = y + anchors[1];
            anchors = sprite.getAnchor(1);
            int bx0 = x + anchors[0], by0 = y + anchors[1];

            ResourceLoader spr2 = uiSprites[7];
            if (spr2.isDrawable(g, p0x, p0y))
                spr2.draw(g, p0x, p0y);

            anchors = spr2.getAnchor(2);
            int ax1 = p0x + anchors[0], ay1 = p0y + anchors[1];
            anchors = spr2.getAnchor(3);
            int bx1 = p0x + anchors[0], by1 = p0y + anchors[1];

            drawRope(bx0, by0, ax1, ay1, g);
            drawRope(ax0, ay0, bx1, by1, g);

            if (sprite.isDrawable(g, x, y))
                sprite.draw(g, x, y);
            return;
        }

        if (la.isDrawable(g, p0x, p0y))
            la.draw(g, p0x, p0y);
    }

    private static final void drawRope(int x0, int y0, int x1, int y1, Graphics g)
    {
        // The line is screenWidth/176 px thick plus a dark outline: 240 px gives one black line
        // and one brown line.
        int p = screenWidth / 176;

        int x11 = x0 - (p >> 1), x12 = x1 - (p >> 1);
        g.setColor(0);
        g.drawLine(x11, y0, x12, y1);

        g.setColor(0x00442200);
        while (--p >= 0)
            g.drawLine(++x11, y0, ++x12, y1);
    }

    public static final void showMessage(ResourceLoader sprite, int textId, String[] args, int unused)
    {
        showPopup(sprite, -1, textId, null);
    }

    public static final void showPopup(ResourceLoader sprite, int titleId, int textId, String[] args)
    {
        // Only one popup at a time; a second call is ignored.
        if (popupProgress != 0)
            return;

        DCTriangle.showLoadBar();
        popupPanel = new MenuScreen();
        popupPanel.init(2, 3, 3);
        popupPanel.setFont(smallStyle);
        popupArgs = args;

        int line = 0;
        popupSprite = sprite;
        // Lines go in order: sprite, title, text.
        if (sprite != null)
            popupPanel.setSpriteLine(line++, 1, "\\n", sprite, -1);

        popupParams[2] = titleId;
        if (titleId != -1)
            popupPanel.setTextLine(line++, 1, Util.loadString(titleId), null, -1);

        popupParams[3] = textId;
        if (textId != -1)
        {
            String text = Util.loadString(textId);
            if (args != null)
                text = Util.formatString(text, args);
            popupPanel.setTextLine(line, 1, text, null, -1);
        }

        int border = getBorderWidth();
        int padding = getBorderPadding();
        // The frame is 90 % of the width, and the height leaves twice the soft-key bar or 104 px,
        // whichever is more.
        popupParams[0] = alignPopupSize(screenWidth * 90 / 100);
        int reserved = Math.max(Util.getSoftKeyBarHeight() << 1, 104);
        popupParams[1] = alignPopupSize(screenHeight * 100 / 100 - reserved);

        int inset = border + (padding << 1) << 1;
        popupPanel.setSize(popupParams[0] - inset, popupParams[1] - inset);
        // Starting at 1 begins the opening animation; an already open popup keeps its value.
        popupProgress = Math.max(1, popupProgress);
        popupPanel.layout();
        needsRedraw = true;
        popupParams[5] = -1;
        Util.resetInput();
        DCTriangle.resetGameTimer();
    }

    public static final void setPopupSong(int song)
    {
        popupParams[5] = song;
    }

    /**
     * Rounds a popup dimension so that its frame tiles evenly.
     */
    private static final int alignPopupSize(int size)
    {
        int border = getBorderWidth();
        int padding = getBorderPadding();
        // For example, a 240 × 320 screen gives border 2 and padding 1, so the step is 11, and a
        // width of 216 becomes 211.
        int step = (border << 2) + padding * 3;

        int inner = size - padding * 3 - step;
        return inner / step * step + step + (padding << 1);
    }

    public static final void reset()
    {
        popupProgress = 0;
        popupPanel = null;
        popupArgs = null;
        popupSprite = null;
        popupParams[5] = -1;
        needsRedraw = true;
    }

    private static int getBorderWidth()
    {
        return Math.max(Math.min(screenHeight, screenWidth) / 88, 1);
    }

    private static final int getBorderPadding()
    {
        return Math.max(Math.min(screenHeight, screenWidth) / 176, 1);
    }

    public static final void updateSprites(ResourceLoader[] sprites, int delta)
    {
        int z = sprites.length;
        while (--z >= 0)
        {
            if (sprites[z] != null)
                sprites[z].update(delta);
        }
    }

    public static final void onKey(int key, int type)
    {
        if (loadStep >= 100)
        {
            int action = Util.getGameAction(key);
            // Fire is action 53 on a press or soft key 0; back is soft key 2.
            boolean fire = type == 0 && action == 53;
            boolean back = false;
            if (type == 3)
            {
                int soft = Util.getSoftKey(key);
                fire |= soft == 0;
                back = soft == 2;
            }

            if (popupProgress != 0)
            {
                if (popupProgress == 500)
                {
                    popupPanel.keyPressed(key, type);
                    if (fire || back)
                    {
                        CareerGame.onPopupClosed();
                        reset();

                        if (gameState == 7)
                        {
                            // State 6 lasts only as long as saving and reading the score.
                            gameState = 6;
                            DCTriangle.triggerSaveSettings(5, 0);
                            int total = getScore();
                            gameState = 1;

                            int seconds = cameraState[24] / 1000;
                            String[] args = {Integer.toString(total), Integer.toString(currentColumn),
                                Integer.toString(bestStreak), Integer.toString(actionCounts[0]),
                                Integer.toString(actionCounts[1]), Integer.toString(actionCounts[2]),
                                Integer.toString(seconds / 60), Integer.toString(seconds % 60 / 10),
                                Integer.toString(seconds % 10), Integer.toString(getBonusScore())};

                            // pairs of minimum score and title text
                            int title = -1;
                            // The title is that of the highest threshold reached: 300 gets 67.
                            int[] ranks = {0, 70, 130, 69, 190, 68, 260, 67, 340, 66, 450, 65, 570, 64, 720, 63, 900, 62,
                                1110, 61};
                            for (int r = 0; r < ranks.length; r += 2)
                            {
                                if (total >= ranks[r])
                                    title = ranks[r | 1];
                            }

                            if (currentColumn == levelLayout.length - 1)
                                showPopup(null, title, 59, args);
                            else
                                showPopup(null, title, 60, args);

                            setGameState(1);
                            return;
                        }

                        // After the results, fire reloads the level and back leaves to the menu.
                        if (gameState == 1)
                        {
                            if (fire)
                            {
                                loadStep = 0;
                                CareerGame.resetSession();
                                return;
                            }
                            DCTriangle.changeMenuState(3);
                            return;
                        }

                        // After the tries are used up, back leaves and fire retries.
                        if (gameState == 3)
                        {
                            if (back)
                            {
                                CareerGame.nextState = 4;
                                CareerGame.resetSession();
                                DCTriangle.smGameMode = 1;
                                return;
                            }
                            loadStep = 0;
                            CareerGame.resetSession();
                            return;
                        }

                        updateSoftKeys();
                        return;
                    }
                }
                else if (fire)
                {
                    advancePopup(500);
                    return;
                }
            }
            else if (gameState == 0)
            {
                if (fire)
                {
                    if (currentColumn == levelLayout.length - 1)
                    {
                        // On the base, fire pushes it 65535 ms ahead: at moveUnit 256 that is
                        // about 3000 px, so updateSegment ends the level.
                        updateColumns(65535);
                        return;
                    }

                    int jumps = cameraState[8];
                    // A first jump needs the ball seated. An extra jump needs a bonus and the ball
                    // to have lost 10 % of its rise speed: from −3927, that is at −3534 or slower.
                    // Both need the 100 ms cooldown over and a column other than the base.
                    if ((jumps == 0 || canUseBonus() && cameraState[9] != 0
                            && trajectory[0] + 10030 * trajectory[3] / 1000 >= trajectory[0] * 90 / 100)
                        && (jumps == 0 && isCurrentColumn(currentColumn) || jumps >= 1)
                        && currentColumn != levelLayout.length - 1 && cameraState[17] <= 0)
                    {
                        // Launch speed depends on the kind; kind 3 also flips its swing.
                        int speed = -3927;
                        ResourceLoader la = segmentSprites[currentColumn];
                        int kind = la.kind;
                        if (kind == 1)
                            speed = -4437;
                        else if (kind == 2)
                            speed = -3655;
                        else if (kind == 3)
                        {
                            speed = -3740;
                            bumpSegment(currentColumn);
                        }

                        ball.state = 1;

                        if (cameraState[8] == 0)
                        {
                            // A first jump starts from the hitbox launch offset of the segment's
                            // frame.
                            int[] start = hitboxTable[la.kind][la.getFrame()][0];
                            computeSpriteCoords(la);
                            fromScreenCoords(scratchCoords[0], scratchCoords[1]);
                            ball.posX = scratchCoords[0] + start[0];
                            ball.posY = scratchCoords[1] + start[1];
                        }
                        else
                        {
                            // an extra jump in mid air uses up one bonus
                            speed = speed * 90 / 100;
                            cameraState[9]--;
                            heartSprite.setVariant(scaleForPower(heartSprite.getVariantCount()), false);
                        }

                        cameraState[8]++;
                        trajectory[2] = ball.posX;
                        trajectory[1] = ball.posY;
                        trajectory[3] = 0;
                        trajectory[0] = speed;
                        resetSprite(la);

                        // Horizontal speed follows the tilt frame: 13 frames and shape 12 give aim
                        // 29, or 674 units per ms.
                        int scale = 4194304 / ball.getFrameCount();
                        int aim = (-(ball.getFrameCount() >> 1) + ball.getShape()) * scale >> 16;
                        trajectory[4] = aim * 5950 >> 8;

                        if (cameraState[4] == 0)
                        {
                            // Each type 0 event adds a drift of about 209, in the spark direction.
                            int drift = 9 * statCounters[0] * 5950 >> 8;
                            if (sparkSprites[0].dir < 0)
                                drift = -drift;
                            trajectory[4] += drift;
                        }

                        startSwing(-1, currentColumn + 1);
                        autoPlay = true;
                    }
                    return;
                }

                if (back)
                {
                    DCTriangle.callPause();
                    return;
                }

                if (DCTriangle.smCheatsOn && type == 0)
                {
                    // With cheats on, keys end the level with a full or half target, skip up to
                    // ten columns, or add 100 points.
                    if (levelId != 45)
                    {
                        if (action == 42)
                            coinsCollected = levelTargets[levelId];
                        else
                        {
                            if (action != 35)
                                return;
                            coinsCollected = levelTargets[levelId] >> 1;
                        }
                        score = coinsCollected;
                        finishLevel();
                        return;
                    }

                    if (action == 42)
                    {
                        int last = Math.min(levelLayout.length - 1, currentColumn + 10);
                        for (int z = currentColumn; z < last; z++)
                        {
                            currentColumn++;
                            applyEvent();
                            advanceMapWindow();
                        }
                        cameraState[20] = currentColumn;
                        needsRedraw = true;
                        startSwing(currentColumn, currentColumn);
                        return;
                    }

                    if (action == 35)
                    {
                        score += 12800;
                        return;
                    }
                }
            }
            else if (gameState == 5 && fire)
                updateSwing(16777215);
        }
    }

    /**
     * Draws the streak counter; with a null Graphics only its width is returned.
     */
    private static final int drawStreak(Graphics g, int x, int y)
    {
        int wtot = 0;

        ResourceLoader sa = effectSprites[0];

        // d starts one place above the top digit, so the first place is always 0 and shows the
        // symbol instead.
        int d = 10, value = Math.min(streak, 99);
        if (value >= 10) d = 100;

        final int dist = timeSinceHit;
        // Scale k with 8 fractional bits shrinks from 1385 to 0 over 800 ms.
        int k = 1385 - dist * 1385 / 800;

        if (g != null)
        {
            int rest = 800 - dist;
            // Red and green stay 255, and blue falls from 255 to 0: at 400 ms it is 127.
            int r = 255 * dist + rest * 255;
            int gr = 255 * dist + rest * 255;
            int b = 0 * dist + rest * 255;
            g.setColor(r / 800 << 16 | gr / 800 << 8 | b / 800);

            // Measures itself with a null Graphics to centre the number.
            x -= drawStreak(null, 0, 0) >> 1;
            y -= sa.getHeight() * k >> 8 >> 1;
        }

        boolean first = true;
        do
        {
            int w = 0;
            int a = value / d;

            value -= a * d;

            // the first glyph is the symbol in front of the digits
            if (first)
            {
                a = 10;
                first = false;
            }
            sa.setFrame(a);

            final short[] data = sa.getData();

            final int y2 = y - sa.getCenterY();

            int idx = sa.dataIndex + data[sa.dataIndex] * 5;
            idx++;
            int num = data[idx];

            while (--num >= 0)
            {
                idx += 4;
                short x0 = data[idx];
                idx++;
                short y0 = data[idx];
                idx++;
                int xd = (x0 + data[idx]) * k >> 8;
                idx++;
                int yd = (y0 + data[idx]) * k >> 8;
                int xs = x0 * k >> 8;

                w = Math.max(w, xd);

                if (g != null)
                {
                    int ys = y0 * k >> 8;
                    g.fillRect(x + xs, y2 + ys, xd - xs, yd - ys);
                }
            }

            final int add = w + (k >> 8);

            x += add;
            wtot += add;
        }
        while ((d /= 10) > 0);

        return wtot - (k >> 13);
    }

    public static final void restart()
    {
        // During loading, a restart begins the load again.
        if (loadStep < 100)
        {
            loadStep = 0;
            return;
        }

        DCTriangle.playSong(65547, -1);

        setupLayout(false);
        updateGame(0);
        updateSoftKeys();
    }

    /**
     * Puts a segment back into its idle state at a random animation time.
     */
    private static final void resetSprite(ResourceLoader la)
    {
        la.state = 0;
        updateSpriteFrame(la);
        la.update(nextRandom(2000));
    }

    public static final int nextRandom(int max)
    {
        randomSeed = -1644122275 * randomSeed - 1644122275;
        // The low 16 bits scale max, giving 0 to max − 1.
        return max * (randomSeed & 0xffff) >>> 16;
    }

    private static final boolean overlaps(int ax, int ay, int aw, int ah, int bx, int by, int bw, int bh)
    {
        // Edges that only touch do not overlap.
        if (ay + ah <= by || ay >= by + bh)
            return false;
        if (ax + aw <= bx || ax >= bx + bw)
            return false;
        return true;
    }

    public static final void advancePopup(int delta)
    {
        int d = popupProgress;
        popupProgress = Math.min(d + delta, 500);

        if (popupProgress == 500)
        {
            popupPanel.update(delta);

            // When the popup first opens fully, its song plays, and in game mode 1 the career
            // continues.
            if (d < 500)
            {
                playPopupSong();
                if (DCTriangle.smGameMode == 1)
                {
                    CareerGame.continueGame();
                    return;
                }
                updateSoftKeys();
            }
        }
    }

    public static final boolean playPopupSong()
    {
        if (popupParams[5] != -1)
        {
            // start playing the popup's song once it is fully open
            if (popupProgress == 500)
            {
                DCTriangle.playSong(-1, 1);
                DCTriangle.playSong(popupParams[5], 1);
            }

            return true;
        }
        return false;
    }

    private static final void serveBall()
    {
        // Setting timeSinceHit to 800 hides the streak number.
        timeSinceHit = 800;
        cameraState[8] = 0;

        resetStreak();
        setTiltRange(0, false);
        moveBall(0);
    }

    private static final boolean isCurrentColumn(int xx) { return xx == currentColumn && ball.state == 0; }

    public static final void loadLevel(byte[] d, int which)
    {
        levelId = which;

        cameraState = new int[26];

        // Byte 0 is the record count, and bytes 1 to 4 a big-endian offset; each record holds a
        // block and a level.
        int levelCount = d[0];
        columnData = new byte[levelCount][];
        usedSections = new boolean[9];

        boolean[] usedBlocks = new boolean[levelCount];
        if (levelTargets == null)
            levelTargets = new int[levelCount];

        int levelCursor = 1 + (d[4] & 0xff | (d[3] & 0xff) << 8 | (d[2] & 0xff) << 16 | (d[1] & 0xff) << 24);
        levelCursor += 4;

        for (int columnIndex = 0; columnIndex < levelCount; columnIndex++)
        {
            int size = d[levelCursor++] * d[levelCursor++];
            columnData[columnIndex] = new byte[size];
            for (int iz = 0; iz < size; iz++)
                columnData[columnIndex][iz] = d[levelCursor++];

            final boolean isLoadedLevel = columnIndex == levelId;

            // Section type is index − 36, with 45 giving 1.
            int type = columnIndex - 38 + 2;
            if (columnIndex == 45)
                type = 1;

            // Zero-flag entries hold a level; others skip 2 bytes.
            int events = (d[levelCursor++] & 0xFF) << 8 | d[levelCursor++] & 0xFF;
            while (--events >= 0)
            {
                byte b = d[levelCursor++];
                if (b != 0)
                {
                    levelCursor += 2;
                    continue;
                }

                scratchCoords[0] = d[levelCursor++];
                scratchCoords[1] = d[levelCursor++];
                scratchCoords[2] = d[levelCursor++];

                scratchCoords[0] = scratchCoords[CareerGame.selectedSlot];

                int pw = (d[levelCursor++] & 0xFF) << 8 | d[levelCursor++] & 0xFF;
                int ph = (d[levelCursor++] & 0xFF) << 8 | d[levelCursor++] & 0xFF;
                scratchCoords[1] = (d[levelCursor++] & 0xFF) << 8 | d[levelCursor++] & 0xFF;

                if (isLoadedLevel)
                {
                    // Degrees to table steps: 45 becomes 32.
                    cameraState[2] = (scratchCoords[0] << 8) / 360;
                    cameraState[0] = pw;
                    cameraState[1] = ph;
                    cameraState[25] = scratchCoords[1] * 1000;

                    // Background is 0 for types 2 and 5, 1 for 3, 7 and 8, and 2 otherwise.
                    cameraState[3] = 2;
                    if (type != 2 && type != 5)
                    {
                        if (type == 3 || type == 7 || type == 8)
                            cameraState[3] = 1;
                    }
                    else
                        cameraState[3] = 0;
                }

                byte colCount = d[levelCursor++];
                // A target for every level: 20 columns at 100 % and 100 % give 7680, or 60 points.
                levelTargets[columnIndex] = colCount * 384 * pw / 100 * ph / 100;

                if (isLoadedLevel)
                    levelLayout = new byte[colCount][5];

                for (int k = 0; k < colCount; k++)
                {
                    final byte column = d[levelCursor++];
                    final byte kind = d[levelCursor++];
                    final byte angle = d[levelCursor++];
                    final boolean mirrored = d[levelCursor++] != 0;

                    if (isLoadedLevel)
                    {
                        int t = type;
                        if (levelId != 45 && k == colCount - 1)
                            t = 0;

                        usedSections[t] = true;
                        usedBlocks[column] = true;

                        levelLayout[k][1] = (byte)t;
                        levelLayout[k][0] = column;
                        levelLayout[k][2] = kind;

                        // Mirroring reflects the angle as bumpSegment does: 70 becomes 57.
                        t = (angle & 0x7f) + 64;

                        if (mirrored)
                        {
                            int t2 = t & 0x3f;
                            if (t < 128)
                                t -= (t2 << 1) + 1;
                            else
                                t += (63 - t2 << 1) + 1;
                        }

                        levelLayout[k][3] = (byte)t;
                    }
                }

                // one event list per slot; only the selected one is kept
                for (int i = 0; i < 3; i++)
                {
                    final byte eventCount = d[levelCursor++];
                    boolean parse = i == CareerGame.selectedSlot;
                    if (levelId == 45)
                        parse = i == 0;

                    if (parse)
                    {
                        parse = isLoadedLevel;
                        if (isLoadedLevel)
                            eventTable = new byte[eventCount][6];
                    }

                    for (int j = 0; j < eventCount; j++)
                    {
                        int k = 0;
                        while (k < 6)
                            scratchCoords[k++] = d[levelCursor++];

                        if (parse)
                        {
                            // The event type marks the powerup.
                            powerupActive[scratchCoords[0]] = true;
                            for (k = 0; k < 6; k++)
                                eventTable[j][k] = (byte)scratchCoords[k];
                        }
                    }
                }
            }
        }

        // Unused blocks are freed.
        while (--levelCount >= 0)
        {
            if (!usedBlocks[levelCount])
                columnData[levelCount] = null;
        }

        blockWidth = levelId == 45 ? 13 : 11;
    }

    private static final void advanceMapWindow()
    {
        if (levelId == 45)
        {
            cameraState[11]++;
            // On levelId 45, every fourth settle rebuilds the map scrolled to the current column.
            if (cameraState[11] % 4 == 0)
            {
                cameraState[18] = currentColumn * 3 * 23;

                cameraState[19] = 0;
                for (int z = currentColumn; --z >= 0;)
                    cameraState[19] += getColumnHeight(z);

                layoutLevel();
                needsRedraw = true;
            }
        }
    }

    public static final int getSinValue(int idx) { return sineTable[idx & 255]; }

    public static final int getInterpolated(int idx)
    {
        int t = idx & 255;
        int idx0 = idx >> 8;
        // Linear interpolation between table entries, idx in 1/256 steps: 0x4080 is halfway
        // between 64 and 65.
        return getSinValue(idx0 + 1) * t + getSinValue(idx0) * (256 - t) >> 8;
    }

    /**
     * A quarter turn ahead gives cosine.
     */
    public static final int getCosValue(int idx) { return sineTable[idx + 64 & 255]; }

    public static final ResourceLoader getSprite(int id, boolean allowAll) { return loadSprite(id); }

    public static final ResourceLoader loadSprite(int id) { return loadSprites(new int[]{ id }); }

    public static final ResourceLoader loadSprites(int[] ids)
    {
        short[][] data = new short[ids.length][];
        for (int z = 0; z < data.length; z++)
        {
            // An id of -1 leaves a null slot.
            if (ids[z] == -1) continue;

            Integer key = new Integer(ids[z]);
            data[z] = (short[])shapeCache.get(key);
            if (data[z] == null)
                shapeCache.put(key, data[z] = ResourceLoader.loadSpriteData(ids[z]));
        }

        ResourceLoader ret = new ResourceLoader(data, true);
        activeSprites.addElement(ret);
        return ret;
    }

    public static final ResourceLoader createSprite(int id)
    {
        return new ResourceLoader(ResourceLoader.loadSpriteData(new int[]{ id }), true);
    }

    /**
     * Copies the column blocks into the tile map, bottom up, starting at the first scrolled column.
     */
    private static final void layoutLevel()
    {
        // For example, 13 columns leave a 1-tile margin.
        int widthOffset = viewColumns - 11 >> 1;
        if (levelId == 45)
            widthOffset = viewColumns - 13 - 12;

        // Starts on the bottom row and copies each block upward one row per step.
        int a = tileMap.length - viewColumns + widthOffset;

        final int count = levelLayout.length;
        int z = cameraState[11];
        columns:
        while (z < count)
        {
            byte[] blocks = columnData[levelLayout[z][0]];
            int y = blocks.length - blockWidth;
            int row = 0;
            final int shift = levelLayout[z++][1] * 5;

            for (; y >= 0; y -= blockWidth)
            {
                // Each copy is clipped to the row end.
                final int copyWidth = Math.min(viewColumns - a % viewColumns, blockWidth);
                int x = copyWidth;
                while (--x >= 0)
                    tileMap[a + x] = (byte)(shift + blocks[y + x]);

                // mark the top row of the column
                if (row == 0 && (levelId == 45 || z < count))
                {
                    x = copyWidth;
                    while (--x >= 0)
                        tileMap[a + x] |= 0x80;
                }

                // On the base's top row, the margins are cleared.
                if (levelId != 45 && z == count && row == 0)
                {
                    // clear the borders of the marker
                    int xk = widthOffset;
                    while (--xk >= 0)
                    {
                        tileMap[a - 1 - xk] = 0;
                        tileMap[a + 11 + xk] = 0;
                    }
                }

                row++;
                if ((a -= viewColumns) < 0)
                    break columns;
            }

            if (levelId == 45)
            {
                // Level 45 steps 3 tiles right per column.
                if (a % viewColumns + 3 < viewColumns)
                {
                    a += 3;
                    continue;
                }
                break;
            }
        }

        // Rows above the top column are filled with 1, empty.
        if (levelId != 45 && a >= 0)
        {
            for (int x = (a / viewColumns + 1) * viewColumns; --x >= 0;)
                tileMap[x] = 1;
        }
    }

    public static final void setupLayout(boolean computeCamera)
    {
        // A 240 px screen gives 12 columns.
        int columns = screenWidth / 23 + 1;
        if (screenWidth % 23 != 0)
            columns++;

        needsRedraw = true;

        if (computeCamera)
        {
            if (levelId == 45)
            {
                columns += 15;

                // For example, 320 px gives 12 × 4 = 48 rows.
                viewRows = (screenHeight << 1) / 92 + 5;
                if (screenHeight % 92 != 0)
                    viewRows++;

                viewRows <<= 2;
            }
            else
            {
                // Screen rows plus one, plus every column's rows.
                viewRows = screenHeight / 23 + 1;
                for (int z = levelLayout.length; --z >= 0;)
                    viewRows += getColumnHeight(z) / 23;
            }

            viewColumns = Math.max(columns, blockWidth);
            // This keeps viewColumns − blockWidth even, so 13 stays 13 and 12 becomes 13.
            if (levelId != 45 && (viewColumns - blockWidth & 1) == 1)
                viewColumns++;

            tileMap = new byte[viewColumns * viewRows];

            int t = levelId == 45 ? 1 : 2;
            for (int z = tileMap.length; --z >= 0;)
                tileMap[z] = (byte)t;

            layoutLevel();
        }
    }

    private static final void drawRows(Graphics g, int y, int w, int h, int defHeight)
    {
        if (y < 0)
        {
            h += y;
            y = 0;
        }

        if (y + h > screenHeight)
            h = screenHeight - y;

        if (w > 0 && h > 0 && y < screenHeight)
        {
            final int maxX = Math.min(w, screenWidth);
            g.setClip(0, y, maxX, h);

            // ry is 188 outside level 45 and follows the camera on level 45.
            int ry = 188;
            if (levelId == 45)
                ry = viewRows * 23 - screenHeight - (cameraState[14] - cameraYOffset);

            int y3 = defHeight - 69 + (ry * 51 >> 8);
            int y4 = defHeight - 188 + (ry * 50 >> 8);

            ResourceLoader bg = backdropSprites[1];
            short[] data = bg.getData();

            // The first pass (z = 1) fills 188 px sky bands, one colour further along skyColors
            // for each band going up. The second pass (z = 0) draws a 46 px strip across each
            // band's top edge in the average of the two colours, using the shape in backdropSprites[1].
            for (int z = 2; --z >= 0;)
            {
                int u = 0;

                final boolean noRipple = z != 0;

                // Sky bands are 188 px, one colour per band going up.
                for (int y2 = y4; y2 > y - 188; y2 -= 188)
                {
                    if (noRipple && overlaps(0, y2, maxX, 188, 0, y, maxX, h)
                        || !noRipple && overlaps(0, y2 - 23, maxX, 46, 0, y, maxX, h))
                    {
                        int sky = skyColors[Math.min(u, skyColors.length - 1)];

                        if (!noRipple)
                        {
                            // interpolate between sky colors
                            int next = skyColors[Math.min(u + 1, skyColors.length - 1)];
                            sky = (sky >> 16) + (next >> 16) >> 1 << 16
                                | (sky >> 8 & 0xFF) + (next >> 8 & 0xFF) >> 1 << 8
                                | (sky & 0xFF) + (next & 0xFF) >> 1;
                        }

                        g.setColor(sky);

                        if (noRipple)
                            g.fillRect(0, y2, maxX, 188);
                        else
                        {
                            int xx = (screenWidth >> 1) - bg.getCenterX(),
                                yy = y2 - bg.getCenterY();

                            int idx = bg.dataIndex + data[bg.dataIndex] * 5;
                            idx++;

                            for (int n = data[idx]; --n >= 0;)
                            {
                                idx += 4;
                                int xx2 = xx + data[idx];
                                idx++;
                                int yy2 = yy + data[idx];
                                idx++;
                                short w2 = data[idx];
                                idx++;

                                g.fillRect(xx2, yy2, w2, data[idx]);
                            }

                            int half = screenWidth >> 1;

                            int[] a2 = bg.getAnchor(1);
                            g.fillRect(0, y2 + a2[1], half + a2[0], a2[3]);

                            a2 = bg.getAnchor(0);
                            int right = half + a2[0];
                            g.fillRect(right, y2 + a2[1], screenWidth - right, a2[3]);
                        }
                    }

                    u++;
                }
            }

            // The ground band is 69 px.
            if (overlaps(0, y3, maxX, 69, 0, y, maxX, h))
            {
                g.setColor(0x00EAB389);
                g.fillRect(0, y3, maxX, 69);
            }

            bg = backdropSprites[0];
            if (bg.isDrawable(g, 0, y3))
            {
                final int w0 = bg.getWidth();
                int x = screenWidth - w0 >> 1;
                // Tiles backdropSprites[0] across from left of the centre.
                while (x > 0)
                    x -= w0;
                while (x < screenWidth)
                {
                    bg.draw(g, x, y3);
                    x += w0;
                }
            }
        }
    }
}

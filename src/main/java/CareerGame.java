import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Graphics;

/**
 * Career mode: the seven career levels 38..44 played in order, in three rounds, one for each of a
 * level's variants. The career screen lists the levels; GameScreen plays them in action routing
 * and hands back through nextState. Stage 4 is the career screen, stage 11 shows a level result
 * (phase 0 opening, 1 open, 2 commit).
 */
public final class CareerGame
{
    /**
     * Hint states, saved with the settings: 0 pending, 1 showing, 2 seen. It must exist before the
     * settings are read at boot.
     */
    public static byte[] gameStats = new byte[13];

    public static byte[] itemFlags = gameStats;

    /**
     * The intro swing of a career level was seen, by level id.
     */
    public static boolean[] levelCleared = new boolean[46];

    public static boolean exitPending;

    public static boolean continued;

    public static boolean resultShown;

    public static int stage;

    public static int phase;

    public static int progress;

    public static int nextState;

    /**
     * The ball index in the low 4 bits; GameScreen adds the stars of a finished level from bit 4 up.
     */
    public static int levelStars;

    public static int totalScore;

    public static int startCombo;

    public static int sessionFlag;

    public static int selectedSlot;

    /**
     * Rounds finished, 0..3.
     */
    public static int lastLevel;

    private static final int FIRST_LEVEL = 38;

    private static final int LEVELS = 7;

    private static final int ROUNDS = 3;

    // the level launched last, 0..6
    private static int level;

    // levels finished in this round; levels 0..reached are open
    private static int reached;

    private static int cursor;

    // points of the rounds before this one
    private static int bankedScore;

    private static int[] bestStars = new int[LEVELS];

    private static int[] bestScore = new int[LEVELS];

    private static String[] texts;

    private static int screenWidth;

    private static int screenHeight;

    public static final void refreshScreenSize()
    {
        screenWidth = GameCanvas.getScreenWidth();
        screenHeight = GameCanvas.getScreenHeight();
    }

    public static final void loadStage()
    {
        clear();
        byte[] data = GameCanvas.loadRecordData("c");
        try
        {
            if (data != null)
            {
                // same order as flushSave
                DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
                continued = in.readBoolean();
                stage = in.readByte();
                nextState = in.readByte();
                resultShown = in.readBoolean();
                levelStars = in.readByte();
                totalScore = in.readShort();
                level = in.readByte();
                startCombo = in.readInt();
                lastLevel = in.readByte();
                reached = in.readByte();
                bankedScore = in.readInt();
                for (int i = 0; i < LEVELS; i++)
                {
                    bestStars[i] = in.readByte();
                    bestScore[i] = in.readShort();
                    levelCleared[FIRST_LEVEL + i] = in.readBoolean();
                }
                for (int i = 0; i < 3; i++)
                    GameScreen.totalActions[i] = in.readInt();
                GameScreen.totalTime = in.readInt();
                GameScreen.bestStreakEver = in.readInt();
                in.close();
            }
        }
        catch (Exception e)
        {
        }
        selectedSlot = Math.min(lastLevel, ROUNDS - 1);
    }

    public static final void init()
    {
        cursor = Math.min(reached, LEVELS - 1);
        progress = 0;
        refreshScreenSize();
    }

    /**
     * Record "c": continued, stage, nextState, resultShown, levelStars, totalScore (short), level,
     * startCombo (int), lastLevel, reached, bankedScore (int), then per level its best stars, best
     * points (short) and intro flag, then totalActions[0..2], totalTime and bestStreakEver (ints).
     */
    public static final void flushSave()
    {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        try
        {
            out.writeBoolean(continued);
            out.writeByte(stage);
            out.writeByte(nextState);
            out.writeBoolean(resultShown);
            out.writeByte(levelStars);
            out.writeShort(totalScore);
            out.writeByte(level);
            out.writeInt(startCombo);
            out.writeByte(lastLevel);
            out.writeByte(reached);
            out.writeInt(bankedScore);
            for (int i = 0; i < LEVELS; i++)
            {
                out.writeByte(bestStars[i]);
                out.writeShort(bestScore[i]);
                out.writeBoolean(levelCleared[FIRST_LEVEL + i]);
            }
            for (int i = 0; i < 3; i++)
                out.writeInt(GameScreen.totalActions[i]);
            out.writeInt(GameScreen.totalTime);
            out.writeInt(GameScreen.bestStreakEver);
            out.close();
        }
        catch (Exception e)
        {
        }
        GameCanvas.saveRecord("c", bytes.toByteArray());
    }

    public static final void applySettings()
    {
        flushSave();
    }

    private static final void clear()
    {
        stage = 0;
        phase = 0;
        nextState = 0;
        resultShown = false;
        levelStars = 0;
        totalScore = 0;
        startCombo = 0;
        sessionFlag = 0;
        lastLevel = 0;
        selectedSlot = 0;
        level = 0;
        reached = 0;
        cursor = 0;
        bankedScore = 0;
        bestStars = new int[LEVELS];
        bestScore = new int[LEVELS];
        levelCleared = new boolean[46];
        GameScreen.totalActions = new int[3];
        GameScreen.totalTime = 0;
        GameScreen.bestStreakEver = 0;
    }

    public static final void startNew()
    {
        clear();
        continued = true;
        progress = 0;
    }

    public static final void endRound()
    {
        clear();
        continued = false;
        progress = 0;
    }

    public static final void resume()
    {
        progress = 0;
    }

    public static final boolean hasPending()
    {
        return resultShown || nextState != 0;
    }

    public static final void afterStart()
    {
        exitPending = false;
        phase = 0;
    }

    public static final void resetCareer()
    {
        phase = 0;
        progress = 0;
    }

    public static final void resetSession()
    {
        progress = 0;
    }

    public static final void onLevelStart()
    {
        if (GameScreen.levelId != 45)
            sessionFlag = 1;

        // Loading closes any popup, so a hint left showing is shown again later.
        for (int i = 0; i < itemFlags.length; i++)
        {
            if (itemFlags[i] == 1)
                itemFlags[i] = 0;
        }
    }

    public static final boolean hasItem(int n)
    {
        // Only one popup can open at a time, so a hint waits while another is open.
        if (itemFlags[n] != 0 || GameScreen.popupProgress != 0)
            return false;
        itemFlags[n] = 1;
        return true;
    }

    public static final void onPopupClosed()
    {
        for (int i = 0; i < itemFlags.length; i++)
        {
            if (itemFlags[i] == 1)
                itemFlags[i] = 2;
        }
    }

    /**
     * How much of round r is finished, 0..100.
     */
    public static final int getProgressPercent(int r)
    {
        if (!continued || r > lastLevel)
            return 0;
        if (r < lastLevel)
            return 100;
        return reached * 100 / LEVELS;
    }

    public static final int getCareerScore()
    {
        if (!continued)
            return 0;
        int sum = bankedScore;
        for (int i = 0; i < LEVELS; i++)
            sum += bestScore[i];
        return sum;
    }

    /**
     * Applies a waiting level result: best stars and points, the next level, and the next round
     * once the last level of a round is finished.
     */
    public static final void finishRound()
    {
        if (!resultShown)
            return;
        resultShown = false;

        int stars = levelStars >> 4;
        levelStars &= 15;
        bestStars[level] = Math.max(bestStars[level], stars);
        bestScore[level] = Math.max(bestScore[level], totalScore);

        if (level == reached)
            reached++;
        if (reached == LEVELS && lastLevel < ROUNDS)
        {
            lastLevel++;
            // After the last round every level stays open for better results.
            if (lastLevel < ROUNDS)
            {
                bankedScore = getCareerScore();
                reached = 0;
                bestStars = new int[LEVELS];
                bestScore = new int[LEVELS];
            }
            selectedSlot = Math.min(lastLevel, ROUNDS - 1);
        }
        cursor = Math.min(reached, LEVELS - 1);
    }

    public static final void finishLoad()
    {
        texts = new String[4 + LEVELS];
        for (int i = 0; i < 4; i++)
            texts[i] = GameCanvas.loadString(71 + i);
        // the row names, "Level 1" and so on
        for (int i = 0; i < LEVELS; i++)
            texts[4 + i] = GameCanvas.formatMessage(texts[0], new String[]{Integer.toString(i + 1)});
        progress = 100;
    }

    private static final void setSoftKeys()
    {
        GameCanvas.resetSoftKeys();
        GameCanvas.setSoftKey(0, 0);
        GameCanvas.setSoftKey(9, 0);
    }

    public static final void continueGame()
    {
        if (stage == 11 && phase == 0)
            phase = 1;
        GameCanvas.setSoftKey(1, 0);
    }

    private static final void launch(int i)
    {
        level = i;
        GameScreen.levelId = FIRST_LEVEL + i;
        // one ball per level
        levelStars = i;
        selectedSlot = Math.min(lastLevel, ROUNDS - 1);
        GameScreen.resetLoad();
        DCTriangle.smGameMode = DCTriangle.GAME_MODE_ACTION;
    }

    private static final void showResult()
    {
        // The texts show the result as finishRound will apply it.
        int best = Math.max(bestScore[level], totalScore);
        String[] args = {Integer.toString(totalScore), Integer.toString(levelStars >> 4),
            Integer.toString(getCareerScore() - bestScore[level] + best), Integer.toString(lastLevel + 1)};
        int text = 76;
        if (level == reached && level == LEVELS - 1 && lastLevel < ROUNDS)
            text = 77;
        phase = 0;
        GameScreen.showPopup(null, 75, text, args);
    }

    public static final void updateGame(int delta)
    {
        if (progress < 100)
        {
            if (progress == 0)
            {
                // The level GameScreen played is released; this also closes its popups.
                GameScreen.unloadLevel();
                DCTriangle.playSong(65548, -1);
            }
            progress += 25;
            if (progress >= 100)
            {
                finishLoad();
                setSoftKeys();
            }
            return;
        }

        if (nextState != 0)
        {
            // 1: a level result is waiting; 4: the level was given up
            stage = nextState == 1 ? 11 : 4;
            phase = 0;
            sessionFlag = 0;
            nextState = 0;
        }

        if (GameScreen.popupProgress != 0)
        {
            GameScreen.advancePopup(delta);
            return;
        }

        if (stage == 11)
        {
            if (phase == 2)
            {
                finishRound();
                stage = 4;
                phase = 0;
                setSoftKeys();
            }
            else
                showResult();
        }
        else
            stage = 4;
    }

    public static final void onKey(int keyCode, int type)
    {
        if (progress < 100)
            return;

        boolean fire = type == 0 && GameCanvas.getKey(keyCode) == 53;
        boolean back = false;
        if (type == 3)
        {
            int soft = GameCanvas.getSoftKeyPriority(keyCode);
            fire = soft == 0;
            back = soft == 2;
        }

        if (GameScreen.popupProgress != 0)
        {
            if (GameScreen.popupProgress < 500)
            {
                if (fire)
                    GameScreen.advancePopup(500);
            }
            else
            {
                GameScreen.popupPanel.keyPressed(keyCode, type);
                if (fire || back)
                {
                    GameScreen.reset();
                    phase = 2;
                }
            }
            return;
        }

        if (stage != 4)
            return;

        if (back)
        {
            DCTriangle.callPause();
            return;
        }

        int open = Math.min(reached, LEVELS - 1);
        int key = type == 0 ? GameCanvas.getKey(keyCode) : 0;
        if (key == 50)
            cursor = cursor == 0 ? open : cursor - 1;
        else if (key == 56)
            cursor = cursor >= open ? 0 : cursor + 1;
        else if (fire)
            launch(Math.min(cursor, open));
    }

    public static final void paint(Graphics g)
    {
        if (progress < 100)
        {
            DCTriangle.drawTiledMenuBackground(g, true);
            MenuScreen.drawProgress(g, progress, false);
            return;
        }

        DCTriangle.drawTiledMenuBackground(g, false);

        OutlineFont f = GameScreen.labelStyle;
        final int sw = screenWidth;
        final int lh = f.getTextHeight();

        String head = texts[2];
        if (lastLevel < ROUNDS)
            head = GameCanvas.formatMessage(texts[1], new String[]{Integer.toString(lastLevel + 1),
                Integer.toString(ROUNDS)});
        f.drawString(g, head, sw >> 1, 4, Graphics.HCENTER | Graphics.TOP);

        int bottom = screenHeight - GameCanvas.getLineHeight() - lh - 4;
        f.drawString(g, GameCanvas.formatMessage(texts[3], new String[]{Integer.toString(getCareerScore())}),
            sw >> 1, bottom, Graphics.HCENTER | Graphics.TOP);

        // Rows share the space between the title and the total, at most a line and 8 px each.
        final int top = lh + 8;
        final int rh = Math.min(lh + 8, (bottom - 4 - top) / LEVELS);
        final int x = 6;
        final int w = sw - 12;
        final int st = Math.max(4, lh >> 1);

        for (int i = 0; i < LEVELS; i++)
        {
            int y = top + i * rh;
            int color = 0x0066390D;
            if (i <= reached)
                color = i == cursor ? 0x00E8DC28 : 0x00D09A34;
            g.setColor(color);
            g.fillRect(x, y, w, rh - 2);
            g.setColor(i == cursor ? 0x00FFFFFF : 0x00420E02);
            g.drawRect(x, y, w - 1, rh - 3);

            int ty = y + ((rh - 2 - lh) >> 1);
            f.drawString(g, texts[4 + i], x + 4, ty, Graphics.LEFT | Graphics.TOP);

            // a finished level shows its best points and up to six stars
            if (i < reached)
            {
                String points = Integer.toString(bestScore[i]);
                int px = x + w - 4;
                f.drawString(g, points, px, ty, Graphics.RIGHT | Graphics.TOP);
                px -= f.measureString(points) + 4 + 6 * (st + 1);
                int sy = y + ((rh - 2 - st) >> 1);
                for (int s = 0; s < 6; s++)
                {
                    g.setColor(s < bestStars[i] ? 0x00FFE000 : 0x00420E02);
                    g.fillTriangle(px, sy + st, px + (st >> 1), sy, px + st, sy + st);
                    px += st + 1;
                }
            }
        }

        GameScreen.drawPopup(g);
    }
}

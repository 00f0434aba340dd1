/*
 * Checks that a career survives a restart, across two JVMs that share one records directory. main
 * runs the first session in a child JVM: it boots, wins level 38 and quits, then writes the career
 * score to the file named by args[0]. The test then boots again here on the same records and
 * checks that the score matches the file and that the next level is the one offered.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

/** A career continued after a restart: the first session (main, in a child JVM) wins level 1 and quits. */
public class CareerRestartTest {

    public static void main(String[] args) throws Exception {
        // Stays 1 unless every step below returns, so the finally block exits non-zero on any
        // failure and the parent's runJvm check sees it.
        int code = 1;
        try {
            CareerTest.boot();
            CareerTest.choose(102);
            CareerTest.waitFor("career screen", CareerTest::careerScreen, 10000);
            CareerTest.playLevel(38);
            Emu.keyUntil(Emu.FIRE, CareerTest::careerScreen, 5000);
            CareerTest.quit();
            // The score goes out as decimal text; the second session compares it as a string with
            // its own Integer.toString.
            Files.write(new File(args[0]).toPath(), Integer.toString(CareerGame.getCareerScore()).getBytes());
            code = 0;
        } finally {
            System.exit(code);
        }
    }

    @Test(timeout = 240000)
    public void careerContinuedAfterRestart() throws Exception {
        File home = Files.createTempDirectory("career").toFile();
        File score = new File(home, "score");
        assertEquals("first session", 0, Emu.runJvm(CareerRestartTest.class, home, score.getAbsolutePath()));

        // Must come before toMainMenu so that this JVM boots on the records the child wrote, not
        // on empty ones.
        Emu.keepRecords(home);
        assertTrue(Emu.toMainMenu(60000, "DCHOC-10", null));
        CareerTest.choose(102);
        CareerTest.waitFor("career screen", CareerTest::careerScreen, 10000);
        Emu.screenshot(CareerTest.SHOTS + "restarted.png");
        assertEquals(new String(Files.readAllBytes(score.toPath())), Integer.toString(CareerGame.getCareerScore()));
        assertTrue(Emu.keyUntil(Emu.FIRE, () -> DCTriangle.smGameMode == DCTriangle.GAME_MODE_ACTION, 3000));
        // Level 38 was won in the first session, so fire on the career screen now starts level 39.
        assertEquals(39, GameScreen.levelId);
    }
}

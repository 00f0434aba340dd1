/**
 * Test-side player: plays the GameScreen level on screen (career or action) with the fire key, as a player would, until
 * the level ends. It reads where the ball would land from GameScreen's state and presses fire when that is the next
 * seat; it closes hints with fire, skips the intro swing, and retries after a failed level.
 */
public class Bot {

    private static void fire() throws InterruptedException {
        Emu.press(Emu.FIRE);
        Thread.sleep(40);
        Emu.release(Emu.FIRE);
    }

    /**
     * Plays until GameScreen hands a career level back (true if with a result) or an action run shows its results
     * (true); false after timeoutMs.
     */
    public static boolean play(long timeoutMs) throws Exception {
        long end = System.currentTimeMillis() + timeoutMs;
        while (System.currentTimeMillis() < end) {
            Thread.sleep(10);
            if (DCTriangle.smGameState != DCTriangle.GS_PLAY) {
                continue;
            }
            if (DCTriangle.smGameMode != DCTriangle.GAME_MODE_ACTION) {
                return CareerGame.resultShown;
            }
            if (GameScreen.loadStep < 100) {
                continue;
            }
            int state = GameScreen.gameState;
            if (GameScreen.popupProgress != 0) {
                if (state == 1) {
                    return true;
                }
                if (GameScreen.popupProgress == 500) {
                    fire(); // closes a hint, retries a failed level, opens the results of a run
                    Thread.sleep(300);
                }
                continue;
            }
            if (state == 5) {
                fire(); // skips the intro swing
                Thread.sleep(300);
                continue;
            }
            ResourceLoader[] seats = (ResourceLoader[]) Emu.field(GameScreen.class, null, "segmentSprites");
            ResourceLoader ball = (ResourceLoader) Emu.field(GameScreen.class, null, "ball");
            int[] camera = (int[]) Emu.field(GameScreen.class, null, "cameraState");
            int column = ((Integer) Emu.field(GameScreen.class, null, "currentColumn")).intValue();
            if (state != 0 || ball.state != 0 || camera[17] > 0) {
                continue;
            }
            if (column == seats.length - 1 || lands(seats[column], seats[column + 1], ball, camera)) {
                fire();
                Emu.waitUntil(() -> ball.state != 0 || DCTriangle.smGameMode != DCTriangle.GAME_MODE_ACTION, 500);
            }
        }
        return false;
    }

    /** Whether a jump now from seat c lands near the middle of seat n's box (the flight as GameScreen.moveBall has it). */
    private static boolean lands(ResourceLoader c, ResourceLoader n, ResourceLoader ball, int[] camera) throws Exception {
        int[][][][] boxes = (int[][][][]) Emu.field(GameScreen.class, null, "hitboxTable");
        int speed = c.kind == 1 ? -4437 : c.kind == 2 ? -3655 : c.kind == 3 ? -3740 : -3927;
        int[] start = boxes[c.kind][c.getFrame()][0];
        int[] box = boxes[n.kind][n.getFrame()][1];
        double x0 = c.posX * 139264.0 / 23 + start[0], y0 = c.posY * 139264.0 / 23 + start[1];
        double tx = n.posX * 139264.0 / 23 + box[0] + box[2] / 2, ty = n.posY * 139264.0 / 23 + box[1];
        int frames = ball.getFrameCount();
        int vx = ((ball.getShape() - (frames >> 1)) * (4194304 / frames) >> 16) * 5950 >> 8;
        if (camera[4] == 0) {
            int drift = 9 * ((int[]) Emu.field(GameScreen.class, null, "statCounters"))[0] * 5950 >> 8;
            vx += ((ResourceLoader[]) Emu.field(GameScreen.class, null, "sparkSprites"))[0].dir < 0 ? -drift : drift;
        }
        // y0 + speed t + 10030 t² / 2000 = ty, on the way down
        double a = 10030 / 2000.0, disc = (double) speed * speed + 4 * a * (ty - y0);
        if (disc < 0) {
            return false;
        }
        double t = (-speed + Math.sqrt(disc)) / (2 * a);
        return Math.abs(x0 + vx * t - tx) < box[2] / 5;
    }
}

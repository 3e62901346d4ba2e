/*
 * Tests a Processing space-invaders sketch, mostly without a window: sketch() gives it an
 * offscreen Java2D renderer, runs setup(), then pushes its three timers far ahead with hold().
 * Tests then set fields directly and call draw(), keyPressed() or keyReleased() themselves,
 * checking enemy and ship positions, missile lists, score and mort. shows() checks drawn text by
 * comparing pixels with a reference rendering. Two tests use a real display instead: one starts
 * the sketch through PApplet.runSketch, the other launches main() in a child JVM and drives it
 * with java.awt.Robot.
 */
import static org.junit.Assert.*;

import java.awt.Dimension;
import java.awt.Robot;
import java.awt.Toolkit;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

import processing.awt.PGraphicsJava2D;
import processing.core.PApplet;
import processing.core.PGraphics;
import processing.core.PImage;

/**
 * Needs a display (the README runs the tests under xvfb-run). Most tests drive the sketch against
 * an offscreen renderer of the window's size; start and quit run it as main() does.
 */
public class Space_Invaders_Site_WebTest {

    /** A sketch after setup(), with every timer held back so that draw() only steps when told. */
    static Space_Invaders_Site_Web sketch() {
        Space_Invaders_Site_Web s = new Space_Invaders_Site_Web();
        // No surface is created, so the sizes are set by hand and match the renderer built below.
        s.width = 1024;
        s.height = 768;
        s.displayHeight = 1024;
        PGraphicsJava2D g = new PGraphicsJava2D();
        g.setParent(s);
        // A non-primary Java2D renderer draws offscreen, into its own pixels, rather than into a
        // window.
        g.setPrimary(false);
        g.setSize(1024, 768);
        s.g = g;
        // The frame is opened before setup() so its drawing calls have a target, and it is never
        // ended, so later draw() calls keep writing into it.
        g.beginDraw();
        s.setup();
        // hold() runs after setup() so its values are the last ones written to the timers.
        hold(s);
        return s;
    }

    static void hold(Space_Invaders_Site_Web s) {
        // All three timers sit 100 s ahead, so draw() does no timed step until a test moves one
        // into the past, as with savedTime = millis() - 201.
        s.savedTime = s.savedTimebis = s.savedTimeter = s.millis() + 100000;
    }

    static void key(Space_Invaders_Site_Web s, int code, boolean press) {
        // keyCode is set first because the handlers are called directly, without going through
        // Processing's event queue.
        s.keyCode = code;
        if (press) {
            s.keyPressed();
        } else {
            s.keyReleased();
        }
    }

    /** Whether the screen matches, around the anchor, this text alone drawn with that alignment. */
    static boolean shows(Space_Invaders_Site_Web s, String text, int x, int y, int alignX, int alignY) {
        // The reference is the window's size on a black background, so tests clear the sketch with
        // background(0) before draw(). Equality is exact per pixel over a 200 by 60 box centred on
        // the anchor, so font, size and fill must match the reference's defaults.
        PGraphics ref = s.createGraphics(1024, 768);
        ref.beginDraw();
        ref.background(0);
        ref.textAlign(alignX, alignY);
        ref.text(text, x, y);
        ref.endDraw();
        PImage area = ref.get(x - 100, y - 30, 200, 60), seen = s.get(x - 100, y - 30, 200, 60);
        return java.util.Arrays.equals(area.pixels, seen.pixels);
    }

    @Test
    public void startOpensTheWindowWithTheFormationShipAndScore() throws Exception {
        Space_Invaders_Site_Web s = new Space_Invaders_Site_Web();
        PApplet.runSketch(new String[]{"Space_Invaders_Site_Web"}, s);
        // Waits up to 200 times 50 ms, 10 s, for the second frame.
        for (int i = 0; i < 200 && s.frameCount < 2; i++) {
            Thread.sleep(50);
        }
        // Stopping the loop and hiding the window leaves the fields still while they are asserted.
        s.noLoop();
        s.getSurface().setVisible(false);
        assertTrue("the sketch never drew", s.frameCount >= 2);
        assertArrayEquals(new int[]{1024, 768, 70, 487, 708, 0, 0},
                new int[]{s.width, s.height, s.EnemyVe.size(), s.v1.xposv, s.v1.yposv, s.score, s.mort});
    }

    @Test
    public void enemiesStepAndTurnAtTheEdges() {
        Space_Invaders_Site_Web s = sketch();
        // xpos, deltaX before the step; then xpos, drop, deltaX after it
        int[][] cases = {{100, 30, 130, 0, 30}, {960, 30, 960, 30, -30}, {40, -30, 40, 30, 30}};
        int[] before = new int[3];
        for (int i = 0; i < 3; i++) {
            s.EnemyVe.get(i).xpos = cases[i][0];
            s.EnemyVe.get(i).deltaX = cases[i][1];
            before[i] = s.EnemyVe.get(i).ypos;
        }
        // 201 ms in the past trips the 200 ms enemy timer once. The second draw() below, with no
        // reset, shows the timer restarted: the first enemy stays at 130.
        s.savedTime = s.millis() - 201;
        s.draw();
        for (int i = 0; i < 3; i++) {
            Space_Invaders_Site_Web.EnemyV v = s.EnemyVe.get(i);
            assertArrayEquals(new int[]{cases[i][2], cases[i][3], cases[i][4]}, new int[]{v.xpos, v.ypos - before[i], v.deltaX});
        }
        s.draw();
        assertEquals("no step before 200 ms", 130, s.EnemyVe.get(0).xpos);
    }

    @Test
    public void arrowsMoveTheShip() {
        Space_Invaders_Site_Web s = sketch();
        // One press moves the ship 25 px: 487 to 512, then two left presses bring it to 462.
        key(s, KeyEvent.VK_RIGHT, true);
        assertEquals(512, s.v1.xposv);
        key(s, KeyEvent.VK_LEFT, true);
        key(s, KeyEvent.VK_LEFT, true);
        assertEquals(462, s.v1.xposv);
    }

    @Test
    public void shipStopsAtTheEdgesAndOnceTheGameIsOver() {
        Space_Invaders_Site_Web s = sketch();
        // 955 is the right limit and 19 the left; a press there leaves the ship in place, and so
        // does any press once mort is 1.
        s.v1.xposv = 955;
        key(s, KeyEvent.VK_RIGHT, true);
        assertEquals(955, s.v1.xposv);
        s.v1.xposv = 19;
        key(s, KeyEvent.VK_LEFT, true);
        assertEquals(19, s.v1.xposv);
        s.v1.xposv = 487;
        s.mort = 1;
        key(s, KeyEvent.VK_RIGHT, true);
        assertEquals(487, s.v1.xposv);
    }

    @Test
    public void spaceFiresAMissileThatRises() {
        Space_Invaders_Site_Web s = sketch();
        key(s, KeyEvent.VK_SPACE, true);
        assertEquals("fires on release only", 0, s.Missiles.size());
        // The shot starts at the ship's x plus 25 and its y minus 25: 487 + 25 = 512 and 708 - 25
        // = 683.
        key(s, KeyEvent.VK_SPACE, false);
        assertEquals(1, s.Missiles.size());
        assertArrayEquals(new int[]{512, 683}, new int[]{s.Missiles.get(0).posx, s.Missiles.get(0).posmi});
        // Two ms back trips the missile timer, which lifts the shot 5 px, to 678.
        s.savedTimebis = s.millis() - 2;
        s.draw();
        assertEquals(678, s.Missiles.get(0).posmi);
        s.mort = 1;
        key(s, KeyEvent.VK_SPACE, false);
        assertEquals(1, s.Missiles.size());
    }

    @Test
    public void missileOnAnEnemyRemovesBothAndScores() {
        Space_Invaders_Site_Web s = sketch();
        Space_Invaders_Site_Web.EnemyV target = s.EnemyVe.get(5);
        key(s, KeyEvent.VK_SPACE, false);
        // Same x and 7 px below the enemy's top places the missile inside it; the hit removes both
        // and adds 10 to the score.
        s.Missiles.get(0).posx = target.xpos;
        s.Missiles.get(0).posmi = target.ypos + 7;
        s.draw();
        assertFalse(s.EnemyVe.contains(target));
        assertArrayEquals(new int[]{69, 0, 10}, new int[]{s.EnemyVe.size(), s.Missiles.size(), s.score});
        s.background(0);
        s.draw();
        assertTrue(shows(s, "Score:10", 10, 758, PApplet.LEFT, PApplet.BASELINE));
    }

    @Test
    public void enemiesFireWithATenPercentChanceEachSecond() {
        Space_Invaders_Site_Web s = sketch();
        // A separate PApplet seeded with 42 replays 70 draws of random(100) below 10, one per
        // enemy. The count matches only if the sketch draws one number per enemy in the same
        // order. Asserting expected > 0 keeps the test from passing with no shots at all.
        PApplet dice = new PApplet();
        dice.randomSeed(42);
        int expected = 0;
        for (int i = 0; i < 70; i++) {
            expected += dice.random(100) < 10 ? 1 : 0;
        }
        s.randomSeed(42);
        s.savedTimeter = s.millis() - 1001;
        s.draw();
        assertEquals(expected, s.MissilesE.size());
        assertTrue(expected > 0);
        for (Space_Invaders_Site_Web.MissileE m : s.MissilesE) {
            // Each enemy shot starts 5 px right of and 10 px below the top-left of some enemy.
            assertTrue(s.EnemyVe.stream().anyMatch(v -> v.xpos + 5 == m.posx && v.ypos + 10 == m.posmi));
        }
    }

    @Test
    public void enemyShotOnTheShipEndsTheGame() {
        Space_Invaders_Site_Web s = sketch();
        // Only the third argument differs between the two shots: 400 misses and 500 ends the game,
        // leaving one shot in the list.
        s.MissilesE.add(s.new MissileE(730, 730, 400));
        s.draw();
        assertEquals("a shot beside the ship misses", 0, s.mort);
        s.MissilesE.add(s.new MissileE(730, 730, 500));
        s.draw();
        assertEquals(1, s.mort);
        assertEquals(1, s.MissilesE.size());
    }

    @Test
    public void enemyBelowTheShipsTopEndsTheGame() {
        Space_Invaders_Site_Web s = sketch();
        // 708 is the ship's top; an enemy at 708 is allowed, and one at 709 ends the game.
        s.EnemyVe.get(0).ypos = 708;
        s.draw();
        assertEquals(0, s.mort);
        s.EnemyVe.get(0).ypos = 709;
        s.draw();
        assertEquals(1, s.mort);
    }

    @Test
    public void endScreenShowsOnLossAndOnClearingTheFormation() {
        // Both endings run on fresh sketches: an enemy at 720, past the ship's top, or an empty
        // formation. The three lines are centred at x 512, 50 px apart.
        for (boolean lost : new boolean[]{true, false}) {
            Space_Invaders_Site_Web s = sketch();
            if (lost) {
                s.EnemyVe.get(0).ypos = 720;
            } else {
                s.EnemyVe.clear();
            }
            s.background(0);
            s.draw();
            assertTrue(shows(s, "GAME OVER", 512, 384, PApplet.CENTER, PApplet.BOTTOM));
            assertTrue(shows(s, "Press R to restart", 512, 434, PApplet.CENTER, PApplet.BOTTOM));
            assertTrue(shows(s, "Press Esc to exit", 512, 484, PApplet.CENTER, PApplet.BOTTOM));
        }
    }

    @Test
    public void rRestartsFromTheEndScreenOnly() {
        // Fills the state with a missile, an enemy shot and a score of 30, so that the restart
        // below must clear each of them.
        Space_Invaders_Site_Web s = sketch();
        key(s, KeyEvent.VK_SPACE, false);
        s.MissilesE.add(s.new MissileE(100, 100, 100));
        s.score = 30;
        key(s, KeyEvent.VK_R, true);
        assertEquals("R during play does nothing", 30, s.score);
        s.EnemyVe.get(0).ypos = 720;
        s.draw();
        assertEquals(1, s.mort);
        key(s, KeyEvent.VK_R, true);
        // A new sketch's first enemy gives the start position that the restarted formation must
        // return to.
        Space_Invaders_Site_Web.EnemyV first = s.EnemyVe.get(0), fresh = sketch().EnemyVe.get(0);
        assertArrayEquals(new int[]{0, 0, 70, 0, 0, fresh.xpos, fresh.ypos},
                new int[]{s.mort, s.score, s.EnemyVe.size(), s.Missiles.size(), s.MissilesE.size(), first.xpos, first.ypos});
        // The timers are held again before drawing so that this frame draws the label without also
        // taking a timed step.
        hold(s);
        s.draw();
        assertTrue("score label back at the left", shows(s, "Score:0", 10, 758, PApplet.LEFT, PApplet.BASELINE));
    }

    @Test(timeout = 60000)
    public void escQuitsTheGame() throws Exception {
        String java = System.getProperty("java.home") + "/bin/java";
        // The child JVM reuses this test's classpath and runs the sketch's main().
        Process game = new ProcessBuilder(java, "-cp", System.getProperty("java.class.path"), "Space_Invaders_Site_Web")
                .inheritIO().start();
        try {
            Robot robot = new Robot();
            Dimension screen = Toolkit.getDefaultToolkit().getScreenSize();
            // The 768-tall window is centred on the screen, so its top is (screen height - 768) /
            // 2, and 733 px below that lies the ship at the window's centre column.
            int x = screen.width / 2, y = (screen.height - 768) / 2 + 733;
            // Waits for the white ship at its start position in the centred window.
            for (int i = 0; i < 300 && game.isAlive() && robot.getPixelColor(x, y).getRed() < 255; i++) {
                Thread.sleep(100);
            }
            assertEquals("the game never showed its ship", 255, robot.getPixelColor(x, y).getRed());
            // The click 400 px above the ship gives the window focus, so the Esc keystroke reaches
            // the game.
            robot.mouseMove(x, y - 400);
            robot.mousePress(InputEvent.BUTTON1_DOWN_MASK);
            robot.mouseRelease(InputEvent.BUTTON1_DOWN_MASK);
            robot.keyPress(KeyEvent.VK_ESCAPE);
            robot.keyRelease(KeyEvent.VK_ESCAPE);
            assertTrue("still running after Esc", game.waitFor(20, TimeUnit.SECONDS));
            assertEquals(0, game.exitValue());
        } finally {
            // Kills the child if it is still alive when an assertion fails or the wait times out.
            game.destroyForcibly();
        }
    }
}

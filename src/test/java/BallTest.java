/*
 * Tests that start each case from open play built by GameHarness, place the ball and players
 * directly through the shared statics, run ticks, and check ball states, holders and keeper
 * states. They cover a lofted pass, a keeper catching, diving and passing, a sliding tackle and
 * the keeper's step toward a shot.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.Before;
import org.junit.Test;

/** The ball's flight and the players and keepers that meet it, through the joined names. */
public class BallTest {
    SoccerCanvas canvas;
    Sprite ball;

    @Before
    public void start() throws Exception {
        // Each test starts a match already in open play.
        canvas = GameHarness.startInOpenPlay();
        ball = SoccerCanvas.ball;
    }

    /** Gives the ball to p at p's feet. */
    Player2 holding(Player2 p) {
        // The ball is moved onto the player before takeBall.
        ball.posX = p.posX;
        ball.posY = p.posY;
        p.takeBall();
        return p;
    }

    @Test
    public void loftedPassFliesAndLandsNearItsTarget() {
        Player2 passer = holding(canvas.teams[0].cars[5]);
        passer.setMode(19);
        // The target lies 200 units ahead of the passer along x.
        passer.passTargetX = passer.posX + (200 << 8);
        passer.passTargetY = passer.posY;
        int startX = ball.posX;
        ball.applyAction(passer, 2);
        assertNull("the passer lets go", Sprite.holder);
        assertEquals(4, Sprite.ballState);
        int drag = Sprite.airDrag;
        int top = 0;
        int ticks = 0;
        // Bounded at 100 ticks so a ball that never lands can't hang the test.
        while (Sprite.shotState == 1 && ticks++ < 100) {
            // The six-tick forecast sees the landing first; the real flight keeps its drag.
            assertEquals(drag, Sprite.airDrag);
            ball.update();
            // posZ is negative above the ground, so the minimum is the peak.
            top = Math.min(top, ball.posZ);
        }
        assertTrue("flies", top >> 8 < -10);
        assertTrue("back on the ground", ball.posZ >> 8 > -8);
        int flown = (ball.posX - startX) >> 8;
        // The 200-unit target is met within 50 units either way.
        assertTrue("lands near the target: " + flown, flown > 150 && flown < 250);
    }

    @Test
    public void keeperCatchesALooseBallInItsBoxAndPlaysItOut() {
        CarAi keeper = (CarAi) canvas.teams[1].cars[0];
        // The ball starts 30 units in front of the away keeper and rolls toward it.
        ball.posX = keeper.posX - (30 << 8);
        ball.posY = keeper.posY;
        Sprite.velX = 200;
        int ticks = 0;
        while (Sprite.holder != keeper && ticks++ < 80) {
            GameHarness.ticks(canvas, 1);
        }
        assertSame(keeper, Sprite.holder);
        assertTrue(Sprite.inSetPiece);
        // Negative z means the ball is off the ground, held up.
        assertTrue("ball in the hands", ball.posZ < 0);
        while (Sprite.inSetPiece && ticks++ < 200) {
            GameHarness.ticks(canvas, 1);
        }
        assertFalse(Sprite.inSetPiece);
        assertNull(Sprite.holder);
        assertTrue("kicked or thrown away from goal", Sprite.velX < 0);
    }

    @Test
    public void keeperBackInItsOwnStatesAfterAWalkDivesAtAShot() {
        CarAi keeper = (CarAi) canvas.teams[0].cars[0];
        // The keeper starts at (55, 300), away from its spot, so it walks back.
        keeper.posX = 55 << 8;
        keeper.posY = 300 << 8;
        int ticks = 0;
        while (keeper.aiState2 != 23 && ticks++ < 100) {
            GameHarness.ticks(canvas, 1);
        }
        while (keeper.aiState2 == 23 && ticks++ < 100) {
            GameHarness.ticks(canvas, 1);
        }
        assertEquals("from state 23 the keeper goes where its own states said", 0, keeper.aiState2);
        shoot();
        // The keeper stands on the shot's line.
        keeper.posY = ball.posY + Sprite.velY * ((keeper.posX - ball.posX) >> 8) / (Sprite.velX >> 8);
        // The shot runs straight at the keeper because its y was solved from the ball's velocity.
        while (keeper.aiState2 == 0 && ticks++ < 100) {
            GameHarness.ticks(canvas, 1);
        }
        assertEquals("dives", 4, keeper.aiState2);
    }

    @Test
    public void keeperWalkingBackWithTheBallAtItsFeetPlaysItOnThePassKey() {
        CarAi keeper = (CarAi) canvas.teams[0].cars[0];
        keeper.posX = 55 << 8;
        keeper.posY = 300 << 8;
        // Two ticks are enough for the keeper at (55, 300) to reach state 14.
        GameHarness.ticks(canvas, 2);
        assertEquals(14, keeper.aiState2);
        // No pressing, so the keeper's first touch keeps the ball.
        Sprite.pressState = 0;
        holding(keeper);
        GameHarness.ticks(canvas, 8);
        assertEquals("the keeper plays it as a pass receiver does", 17, keeper.aiState2);
        // Key 6 gives the right-direction bit and key 5 the pass bit.
        GameHarness.hold(canvas, Canvas.KEY_NUM6, 2);
        GameHarness.press(canvas, Canvas.KEY_NUM5);
        GameHarness.ticks(canvas, 20);
        assertNotSame(keeper, Sprite.holder);
        // The pass carries the ball past x 150 units.
        assertTrue("passed out of its box", ball.posX >> 8 > 150);
        assertEquals("back in its own states", 0, keeper.aiState2);
    }

    @Test
    public void slidingTackleTakesTheBall() {
        Player2 holder = holding(canvas.teams[1].cars[6]);
        Player2 tackler = canvas.teams[0].cars[6];
        // The tackler stands 12 units left of the holder, facing right.
        tackler.posX = holder.posX - (12 << 8);
        tackler.posY = holder.posY;
        tackler.direction = 2;
        tackler.setMode(54);
        GameHarness.ticks(canvas, 2);
        assertNotSame(holder, Sprite.holder);
        assertNotEquals("the slide met the ball", 54, tackler.animState);
    }

    /** An away striker shoots at the home goal from (160, 300). */
    void shoot() {
        Player2 striker = canvas.teams[1].cars[9];
        // (160, 300) in units, shooting left at the home goal with direction 6.
        striker.posX = 160 << 8;
        striker.posY = 300 << 8;
        holding(striker);
        striker.direction = 6;
        striker.setMode(13);
        GameHarness.ticks(canvas, 2);
        assertEquals(2, Sprite.ballState);
    }

    /** An away striker shoots from (160, 300) with the home keeper at (15, keeperY); returns its y step. */
    int keeperStepAgainstShot(int keeperY) {
        CarAi keeper = (CarAi) canvas.teams[0].cars[0];
        keeper.posX = 15 << 8;
        keeper.posY = keeperY << 8;
        shoot();
        // The keeper facing the shot knows where it started.
        assertEquals(160, keeper.shotStartX >> 8);
        assertEquals(300, keeper.shotStartY >> 8);
        GameHarness.ticks(canvas, 1);
        // A positive step moves the keeper down the screen.
        return keeper.steerY;
    }

    @Test
    public void keeperStepsTowardWhereTheShotCrossesItsLine() throws Exception {
        // The computer's shots aim at the goal mouth, y 238..362, between the two keeper spots.
        assertTrue(keeperStepAgainstShot(200) > 0);
        // Runs the setup again so the second case starts from a fresh match.
        start();
        // A keeper below the shot's line steps up, the mirror of the case before.
        assertTrue(keeperStepAgainstShot(400) < 0);
    }
}

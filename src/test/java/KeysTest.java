import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.Before;
import org.junit.Test;

/** The controls: the canvas's key events drive the human side through the player code. */
public class KeysTest {
    SoccerCanvas canvas;

    @Before
    public void start() throws Exception {
        canvas = GameHarness.start();
        // The kick-off scene runs until the taker waits for the pass key; a newly selected player
        // ignores the keys for its first four ticks.
        GameHarness.ticks(canvas, 66);
        assertEquals(32, SoccerCanvas.playMode);
    }

    void kickOff() {
        GameHarness.press(canvas, Canvas.KEY_NUM5);
        // Gives the pass time to reach its receiver.
        GameHarness.ticks(canvas, 40);
    }

    @Test
    public void passKeyTakesTheKickOffToTheReceiver() {
        assertSame(SoccerCanvas.kickerPlayer, SoccerCanvas.humanPlayer);
        kickOff();
        assertEquals(4, SoccerCanvas.playMode);
        // Control passes to whoever receives the ball.
        assertSame(canvas.teams[0].cars[canvas.targetSlot], Sprite.holder);
        assertSame(Sprite.holder, SoccerCanvas.humanPlayer);
    }

    /** Holding right runs the holder with the ball. */
    void runsWithTheBall(Player2 holder) {
        int ballX = SoccerCanvas.ball.posX;
        // KEY_NUM6 is right; direction 2 is the matching facing.
        GameHarness.hold(canvas, Canvas.KEY_NUM6, 12);
        assertSame(holder, Sprite.holder);
        assertEquals(2, holder.direction);
        // The ball must have moved more than 15 units in 12 ticks, so it travelled with the
        // holder.
        assertTrue((SoccerCanvas.ball.posX - ballX) >> 8 > 15);
    }

    @Test
    public void directionKeyRunsTheHolderWithTheBall() {
        kickOff();
        runsWithTheBall(Sprite.holder);
    }

    @Test
    public void kickOffTakerGivenTheBallLaterRunsWithIt() {
        Player2 taker = SoccerCanvas.kickerPlayer;
        kickOff();
        SoccerCanvas.ball.posX = taker.posX;
        SoccerCanvas.ball.posY = taker.posY;
        // No pressing, so the taker's first touch keeps the ball.
        Sprite.pressState = 0;
        // The ball is placed on the taker first so that the touch can take it.
        taker.takeBall();
        runsWithTheBall(taker);
    }

    @Test
    public void shotKeyFiresOnReleaseTowardTheGoal() {
        kickOff();
        // The shot fires on release, not on press; the three ticks afterwards let the ball leave
        // the foot.
        GameHarness.hold(canvas, Canvas.KEY_POUND, 4);
        GameHarness.ticks(canvas, 3);
        assertEquals(2, Sprite.ballState);
        // It flies toward x = 1040, the goal the home side attacks in the first half.
        assertTrue(Sprite.velX > 0);
        assertNull(Sprite.holder);
    }

    @Test
    public void switchKeyGivesControlToThePlayerNearestTheBall() {
        kickOff();
        Player2 opponent = canvas.teams[1].cars[5];
        SoccerCanvas.ball.posX = opponent.posX;
        SoccerCanvas.ball.posY = opponent.posY;
        // With the ball held by an opponent, the switch measures distance to that holder.
        opponent.takeBall();
        Player2 before = SoccerCanvas.humanPlayer;
        GameHarness.press(canvas, Canvas.KEY_NUM0);
        Player2 after = SoccerCanvas.humanPlayer;
        assertNotSame(before, after);
        assertTrue(SoccerCanvas.approxHypot(after.posX - opponent.posX, after.posY - opponent.posY)
                < SoccerCanvas.approxHypot(before.posX - opponent.posX, before.posY - opponent.posY));
    }
}

/*
 * Checks each change of period by forcing the clock to one tick before the period's end and
 * running that tick, then asserting the message shown, the play mode, the period number, which
 * side each team attacks and which team takes the restart. Half time, full time with a winner, and
 * a level match running through two extra-time periods into penalties are each covered. The
 * shootout test decides every penalty itself by placing the ball just inside a goal line and
 * rolling it over. It then checks when the shootout is declared won.
 */
import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;

/** Halves, full time, extra time and the penalty shootout. */
public class ClockTest {
    SoccerCanvas canvas;

    @Before
    public void start() throws Exception {
        canvas = GameHarness.startInOpenPlay();
    }

    /** Runs the clock to the end of the current period. */
    void endPeriod() {
        // Forcing open play first lets the clock run whatever mode the test left. Setting
        // matchTime to periodTicks() - 1 makes the single tick below the last tick of the period.
        canvas.setMode((byte) 4);
        canvas.matchTime = canvas.periodTicks() - 1;
        GameHarness.ticks(canvas, 1);
    }

    @Test
    public void halfTimeChangesEndsAndTheOtherSideKicksOff() {
        assertTrue(canvas.teams[0].reversed);
        GameHarness.ticks(canvas, 5);
        assertEquals(5, canvas.matchTime);
        // The whistle goes while a keeper holds the ball, as after its catch.
        CarAi keeper = (CarAi) canvas.teams[1].cars[0];
        keeper.takeBallInHands();
        keeper.aiState2 = 8;
        endPeriod();
        assertEquals(11, SoccerCanvas.playMode);
        assertEquals("HALF TIME", canvas.message);
        // One 61-tick scene for the half-time message, then 61 more for the kick-off scene, as
        // GameHarness.startInOpenPlay waits.
        GameHarness.ticks(canvas, 61 + 61);
        // errorMessage stays null, so the restart copes with the keeper still holding the ball.
        assertNull(SoccerCanvas.errorMessage);
        assertEquals(1, canvas.period);
        assertEquals(0, canvas.matchTime);
        assertFalse(canvas.teams[0].reversed);
        assertTrue(canvas.teams[1].reversed);
        assertEquals(32, SoccerCanvas.playMode);
        assertSame(canvas.teams[1], SoccerCanvas.kickerPlayer.team);
    }

    @Test
    public void fullTimeEndsTheMatchWithAWinner() {
        // Period 1 is the second half, and the away lead of 2-0 rules out extra time.
        canvas.period = 1;
        canvas.teams[1].score = 2;
        endPeriod();
        assertEquals(1, SoccerCanvas.playMode);
        assertEquals("FULL TIME", canvas.message);
        GameHarness.ticks(canvas, 200);
        // Still mode 1 after 200 ticks, so nothing restarts once the match is over.
        assertEquals(1, SoccerCanvas.playMode);
    }

    @Test
    public void levelMatchGoesToExtraTimeThenPenalties() {
        canvas.period = 1;
        endPeriod();
        assertEquals("EXTRA TIME", canvas.message);
        GameHarness.ticks(canvas, 61);
        assertEquals(2, canvas.period);
        assertFalse(canvas.regulationPeriod);
        // Extra-time periods are shorter than a regulation period of timeUnit * periodLength
        // ticks.
        assertTrue(canvas.periodTicks() < SoccerCanvas.timeUnit * SoccerCanvas.periodLength);
        endPeriod();
        GameHarness.ticks(canvas, 61);
        endPeriod();
        assertEquals("PENALTIES", canvas.message);
        GameHarness.ticks(canvas, 61);
        assertTrue(SoccerCanvas.penaltyShootout);
        assertEquals(10, SoccerCanvas.playMode);
        assertSame(canvas.teams[0], SoccerCanvas.kickerPlayer.team);
    }

    /** The current penalty ends with the ball crossing its goal line at y units. */
    void kick(int y) {
        Player2 kicker = SoccerCanvas.kickerPlayer;
        // A team with reversed set attacks the high-x goal. Starting 10 units inside the line at
        // 2048 (8 units a tick in 8.8 fixed point), the ball crosses within two of the three
        // ticks.
        int goalX = kicker.team.reversed ? 1030 : 10;
        kicker.stopBall();
        canvas.setMode((byte) 4);
        SoccerCanvas.ball.posX = goalX << 8;
        SoccerCanvas.ball.posY = y << 8;
        Sprite.velX = kicker.team.reversed ? 2048 : -2048;
        Sprite.velY = 0;
        GameHarness.ticks(canvas, 3);
    }

    @Test
    public void shootoutEndsOnceOneSideCannotBeCaught() {
        SoccerCanvas.penaltyShootout = true;
        canvas.startPeriod(4);
        // Each round, home scores at y = 300 (mode 34) and away misses at y = 100 (mode 36). The
        // 61 ticks let each result scene finish.
        for (int round = 0; round < 2; round++) {
            kick(300);
            assertEquals(34, SoccerCanvas.playMode);
            GameHarness.ticks(canvas, 61);
            kick(100);
            assertEquals(36, SoccerCanvas.playMode);
            GameHarness.ticks(canvas, 61);
        }
        kick(300);
        GameHarness.ticks(canvas, 61);
        // At 3-0, away still has three kicks and could draw level, so no winner yet.
        assertEquals(-1, canvas.shootoutWinner);
        // Home leads 3-0 and away has two kicks left.
        kick(100);
        // Away's miss leaves them at most two goals, so home (team index 0) wins. The shootout
        // goals stay apart from the match score.
        assertEquals(0, canvas.shootoutWinner);
        assertEquals(1, SoccerCanvas.playMode);
        assertEquals(3, canvas.shootoutGoals[0]);
        assertEquals(3, canvas.teams[1].shootoutKicks);
        assertEquals(0, canvas.teams[0].score);
    }
}

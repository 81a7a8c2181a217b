import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;

/** Goals, balls out of play and fouls, each raised by the ball and player code and restarted. */
public class MatchFlowTest {
    SoccerCanvas canvas;
    Sprite ball;

    @Before
    public void start() throws Exception {
        canvas = GameHarness.startInOpenPlay();
        ball = SoccerCanvas.ball;
    }

    /** The ball rolls from (x, y) with velocity (vx, vy), last touched by toucher. */
    void roll(Player2 toucher, int x, int y, int vx, int vy) {
        if (Sprite.holder != null) {
            // A held ball would stay with its holder, so the holder releases it first.
            Sprite.holder.stopBall();
        }
        // The last toucher decides which side takes the restart.
        Sprite.lastOwner = toucher;
        ball.posX = x << 8;
        ball.posY = y << 8;
        Sprite.velX = vx;
        Sprite.velY = vy;
        Sprite.motionMode = 0;
        // At 2048 (8 units per tick) the ball starts 10 units or less from the line and is over it
        // within three ticks.
        GameHarness.ticks(canvas, 3);
    }

    @Test
    public void goalCountsThenTheOtherSideKicksOff() {
        // In the first half the home side (reversed) attacks x = 1040.
        roll(canvas.teams[0].cars[9], 1030, 300, 2048, 0);
        assertEquals(34, SoccerCanvas.playMode);
        assertEquals(1, canvas.teams[0].score);
        // The goal log records the scorer's slot, 9 here.
        assertEquals(9, SoccerCanvas.goalLog[0]);
        GameHarness.ticks(canvas, 61 + 61);
        assertEquals(32, SoccerCanvas.playMode);
        assertSame(canvas.teams[1], SoccerCanvas.kickerPlayer.team);
        // The ball is back on the centre spot, half of 1040.
        assertEquals(520, ball.posX >> 8);
        assertTrue(SoccerCanvas.approxHypot(SoccerCanvas.kickerPlayer.posX - ball.posX, 0) >> 8 <= 4);
    }

    @Test
    public void touchlineGivesAThrowInToTheOtherSide() {
        roll(canvas.teams[0].cars[5], 400, 5, 0, -2048);
        assertEquals(35, SoccerCanvas.playMode);
        GameHarness.ticks(canvas, 30);
        assertEquals(7, SoccerCanvas.playMode);
        assertSame(canvas.teams[1], SoccerCanvas.kickerPlayer.team);
        assertEquals(ball.posX, SoccerCanvas.kickerPlayer.posX);
        // The ball's y lies in 0..3, which puts it on the touchline.
        assertEquals(0, ball.posY >> 8 >> 2);
    }

    @Test
    public void goalLineGivesACornerOrAGoalKick() {
        // Defenders of the x = 0 goal (home) put it out: corner to the away side.
        roll(canvas.teams[0].cars[2], 5, 100, -2048, 0);
        GameHarness.ticks(canvas, 31);
        assertEquals(6, SoccerCanvas.playMode);
        assertSame(canvas.teams[1], SoccerCanvas.kickerPlayer.team);
        // The corner is taken from the corner point at (1, 1).
        assertEquals(1, ball.posX >> 8);
        assertEquals(1, ball.posY >> 8);
        // The taker's pass returns play to open play.
        GameHarness.ticks(canvas, 40);
        assertEquals(4, SoccerCanvas.playMode);

        // Attackers put it over the same line: goal kick from the home keeper's hands.
        roll(canvas.teams[1].cars[9], 5, 400, -2048, 0);
        GameHarness.ticks(canvas, 31);
        assertEquals(8, SoccerCanvas.playMode);
        // A goal kick starts in the home keeper's hands, with that keeper under control.
        assertSame(canvas.teams[0].cars[0], SoccerCanvas.controlledPlayer);
        assertSame(canvas.teams[0].cars[0], Sprite.holder);
    }

    /** A head-on sliding tackle by home player 6 on away player 6, who holds the ball. */
    void slideHeadOn() {
        Player2 holder = canvas.teams[1].cars[6];
        ball.posX = holder.posX;
        ball.posY = holder.posY;
        holder.takeBall();
        Player2 tackler = canvas.teams[0].cars[6];
        // The tackler starts 12 units behind the holder and faces it. The holder faces back, so
        // the slide is head-on.
        tackler.posX = holder.posX - (12 << 8);
        tackler.posY = holder.posY;
        tackler.direction = 2;
        holder.direction = 6;
        tackler.setMode(54);
        GameHarness.ticks(canvas, 2);
    }

    @Test
    public void headOnSlideFoulsForAFreeKickAndInTheBoxForAPenalty() {
        // Three head-on slides in four are fouls.
        for (int tries = 0; canvas.message == null && tries < 20; tries++) {
            canvas.setMode((byte) 4);
            // Open play is restored before each try, because a try with no foul can leave another
            // mode. The seeded random keeps the number of tries the same on every run.
            slideHeadOn();
        }
        assertEquals("FOUL", canvas.message);
        GameHarness.ticks(canvas, 31);
        assertEquals(9, SoccerCanvas.playMode);
        assertSame(canvas.teams[1], SoccerCanvas.kickerPlayer.team);
        assertNotNull(SoccerCanvas.takerOne);
        // A player from the fouling side is given as takerOne.
        assertSame(canvas.teams[0], SoccerCanvas.takerOne.team);

        canvas.setMode((byte) 4);
        canvas.panTo(0, 980 << 8, 300 << 8, true);
        GameHarness.ticks(canvas, 31);
        assertEquals(10, SoccerCanvas.playMode);
        assertSame(canvas.teams[0], SoccerCanvas.kickerPlayer.team);
        // The penalty is taken from x = 930, 110 units out from the x = 1040 goal line.
        assertEquals(930, ball.posX >> 8);
    }
}

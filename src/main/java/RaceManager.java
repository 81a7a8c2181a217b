/**
 * Holds one side's 11 players, picks which outfield car the human controls, and runs their AI each
 * frame.
 */
public class RaceManager {
    public boolean raceOver;
    public byte raceMode;
    public Player2 cars[];
    public short tickCount;
    public byte lapState;
    public byte passMode, statsSet;
    public int minPos;
    public int maxPos;
    public int goalLine;
    public int trailPos;
    public byte pendingTicks;
    public boolean pitEnabled = false;
    public boolean reversed;
    public static int[] carDistances = new int[11];
    public int seedIndex;
    public static String carNames[] = new String[2];
    public static short trackRoutes[][];
    public static byte bufferScratch[] = new byte[20];
    public static final byte bufferInitial[];
    public int spawnTick;
    public byte routeBytes[] = new byte[5];
    public int score;
    public boolean scoredLast;
    public boolean kicksOff;
    public int shootoutKicks;

    public RaceManager(int mode)
    {
        maxPos = 0;
        // 256000 is larger than any X a car reaches, so the first car found replaces it as the
        // minimum.
        minPos = 256000;
        cars = new Player2[11];
        raceMode = (byte)mode;
        for(int i = 0; i < 11; i++)
            if(raceMode == 0)
                cars[i] = SoccerCanvas.homePlayers[i];
            else
                cars[i] = SoccerCanvas.awayPlayers[i];

        SoccerCanvas.humanPlayer = null;
        lapState = 0;
        tickCount = 0;
        resetRace();
    }

    public void releaseCars()
    {
        for(int i = 0; i < 11; i++)
            if(cars[i] != null)
            {
                cars[i].teamHeights = null;
                cars[i] = null;
            }

    }

    /**
     * Slot 0 is skipped in the scan; it is handled only by the ball flags below and is not ticked
     * here.
     */
    public void updateRace() {
        int k = 256000;
        int l = 0;
        maxPos = 0;
        minPos = 256000;
        // Track the field spread and the car nearest to the ball
        for(int i1 = 1; i1 < 11; i1++)
            if(cars[i1] != null) {
                cars[i1].ballLost = false;
                if(cars[i1].posX >= maxPos)
                    maxPos = cars[i1].posX;
                if(cars[i1].posX <= minPos)
                    minPos = cars[i1].posX;
                if(cars[i1].distanceSquared < k && !cars[i1].inPenaltyArea) {
                    k = cars[i1].distanceSquared;
                    l = i1;
                }
            }

        // When slot 0 has the ball or is near it, it takes all ball flags from the nearest
        // outfield car.
        if(cars[0].ballWasFree || cars[0].nearBall) {
            cars[l].ballLost = false;
            cars[l].nearBall = false;
            cars[l].ballWasFree = false;
            cars[l].ballInRange = false;
            cars[0].ballLost = true;
            cars[0].nearBall = true;
            cars[0].ballWasFree = true;
            cars[0].ballInRange = true;
        } else {
            cars[l].ballLost = true;
        }
     goalLine = ! reversed ? maxPos : minPos;
    trailPos = ! reversed ? minPos : maxPos;
    // Switching control is only considered in open play when the current player is not an expected
    // pass receiver.
    if(
            passMode == 0 && SoccerCanvas.playMode == 4 && SoccerCanvas.humanPlayer != Player2.mainPlayer &&
            SoccerCanvas.humanPlayer != Player2.mainPlayerBackup) {
        // Caps at 5, so an automatic switch happens at most every 5 ticks after a reset.
        if(pendingTicks < 5)
            pendingTicks++;
        if(SoccerCanvas.playMode == 8)
            ;
        else
        if(!raceOver) {
            if(SoccerCanvas.isKeyPressed(512))
                spawnCarNear((byte)1, SoccerCanvas.ball.posX, SoccerCanvas.ball.posY, false);
            else
            if(Sprite.pressState != 0 && Sprite.pressState != 2 && SoccerCanvas.humanPlayer != null && pendingTicks == 5) {
                spawnCarNear((byte)0, SoccerCanvas.ball.posX, SoccerCanvas.ball.posY, false);
                pendingTicks = 0;
            } else
            if(Sprite.pressState == 2 && pendingTicks == 5) {
                spawnCarNear((byte)0, Player2.passAimX, Player2.passAimY, false);
                pendingTicks = 0;
            }
        } else
        if(raceOver && Sprite.holder == null && pendingTicks == 5) {
            spawnCarNear((byte)0, SoccerCanvas.ball.posX, SoccerCanvas.ball.posY, false);
            pendingTicks = 0;
        }
    }
    Player2 aplayer[] = raceMode != 0 ? SoccerCanvas.awayPlayers : SoccerCanvas.homePlayers;
   // Updates run in the opposite order once the race is over.
   if(raceOver) {
        for(byte byte0 = 10; byte0 > 0; byte0--)
            aplayer[byte0].updateTick();

    } else {
        for(byte byte1 = 1; byte1 < 11; byte1++)
            aplayer[byte1].updateTick();

    }
}

    public void resetRace() {
        System.arraycopy(bufferInitial, 0, bufferScratch, 0, bufferScratch.length);
        for(byte byte0 = 0; byte0 < 11; byte0++)
            if(cars[byte0] != null)
                cars[byte0].resetFlags();

    }

    /**
     * Binds each car to this side, its opponent and a stats table; slot 0 keeps its state since
     * resetState is skipped for it.
     */
    public void startRace(RaceManager ra, boolean reverseflag, int track, int p2flag) {
        passMode = (byte)track;
        reversed = reverseflag;
        statsSet = (byte)p2flag;
        for(byte i = 0; i < 11; i++) {
            if(p2flag == 0)
                cars[i].teamHeights = Player2.playerStats[0][i];
            else
                cars[i].teamHeights = Player2.playerStats[1][i];
            cars[i].slotIndex = i;
            cars[i].team = this;
            cars[i].opponents = ra;
            if(i != 0)
                cars[i].resetState();
        }

        raceOver = false;
        pendingTicks = 0;
    }

    public void placeCarsOnTrack() {
        for(byte byte0 = 0; byte0 < 11; byte0++)
            if(cars[byte0] != null) {
                if(! reversed) {
                    // Mirror the formation to the other half and swap the two middle points
                    for(int k = 0; k < 8; k += 2) {
                        // The other half uses 0x41000 minus X and 0x25800 minus Y, a point
                        // reflection through the pitch centre.
                        cars[byte0].fieldBounds[k] = 0x41000 - SoccerCanvas.formations[passMode][byte0][k];
                        cars[byte0].fieldBounds[k + 1] = 0x25800 - SoccerCanvas.formations[passMode][byte0][k + 1];
                    }

                    cars[byte0].fieldBounds[8] = SoccerCanvas.formations[passMode][byte0][8];
                    int i = 0;
                    int j = 0;
                    i = cars[byte0].fieldBounds[4];
                    j = cars[byte0].fieldBounds[5];
                    cars[byte0].fieldBounds[4] = cars[byte0].fieldBounds[6];
                    cars[byte0].fieldBounds[5] = cars[byte0].fieldBounds[7];
                    cars[byte0].fieldBounds[6] = i;
                    cars[byte0].fieldBounds[7] = j;
                } else {
                    System.arraycopy(SoccerCanvas.formations[passMode][byte0], 0, cars[byte0].fieldBounds, 0, 10);
                }
                cars[byte0].aiState = 0;
                // Formation entry 8 maps to role: 10 to 0, 1 to 3 to 1, 4 to 8 to 2, 9 to 3; other
                // values leave role unchanged.
                int l = cars[byte0].fieldBounds[8];
                if(l == 10)
                    cars[byte0].role = 0;
                else
                if(1 <= l && l <= 3)
                    cars[byte0].role = 1;
                else
                if(4 <= l && l <= 8)
                    cars[byte0].role = 2;
                else
                if(l == 9)
                    cars[byte0].role = 3;
                cars[byte0].posX = cars[byte0].fieldBounds[0];
                cars[byte0].posY = cars[byte0].fieldBounds[1];
            }
   }

    /**
     * Gives control to the eligible outfield car nearest the point and goalside of the ball,
     * deactivating the current carrier. Type 0 is the automatic switch and backs off while the
     * active car is within reach.
     */
    public void spawnCarNear(byte spawnType, int coordX, int coordY, boolean eligibleOnly) {
        if(spawnType == 0 && SoccerCanvas.humanPlayer.kickDirection != -1 && SoccerCanvas.humanPlayer.distanceSquared <= 7680)
            return;
        if(spawnType == 0 && !raceOver && SoccerCanvas.humanPlayer.distanceSquared <= 7680 && Sprite.holder == null) {
            pendingTicks = 4;
            return;
        }
        if(! raceOver && Sprite.holder != null)
            coordX += ! reversed ? 10240 : -10240;
        byte spawnIndex = -1;
        int bestDist = 256000;
        byte owner = -1;
        for(byte i = 0; i < 11; i++)
            if(cars[i] != null) {
                if(cars[i].hasBall)
                    owner = i;
                carDistances[i] = SoccerCanvas.approxHypot(cars[i].posX - coordX, cars[i].posY - coordY);
            }

        // A carrier within 80 units stays in control while it is more than 20 units ahead of the
        // ball.
        if(owner != -1 && spawnType == 0 && !raceOver && carDistances[owner] < 20480) {
            if(reversed && cars[owner].posX < SoccerCanvas.ball.posX - 5120)
                return;
            if(! reversed && cars[owner].posX > SoccerCanvas.ball.posX + 5120)
                return;
        }
        for(byte j = 1; j < 11; j++)
            if(cars[j] != null && (! eligibleOnly || ((Sprite) cars[j]).visible) && ! cars[j].inPenaltyArea && carDistances[j] < bestDist) {
                if(reversed && cars[j].posX < SoccerCanvas.ball.posX + 6400 || ! reversed && cars[j].posX > SoccerCanvas.ball.posX - 6400) {
                    spawnIndex = j;
                    bestDist = carDistances[j];
                }
            }
        if(spawnIndex != -1 && spawnIndex != owner) {
            if(owner != -1)
                cars[owner].resetActive();
            cars[spawnIndex].becomeActive();
        }
    }
    
    static {
    	trackRoutes = new short[2][20];
        bufferInitial = new byte[20];
    }
}

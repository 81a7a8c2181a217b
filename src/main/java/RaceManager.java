/**
 * Holds one side's 11 players, picks which outfield player the human controls, and runs their AI
 * each frame.
 */
public class RaceManager {
    /**
     * Cleared by setupTeam; it flips the update order in updateTeam and changes the switching
     * rules in switchPlayerNear.
     */
    public boolean inPossession;
    public byte teamIndex;
    /**
     * Slot 0 stays out of the nearest-player search, the per-frame updates and the switch
     * candidates; it only takes over the ball flags and can be the current owner.
     */
    public Player2 cars[];
    public short tickCount;
    public byte lapState;
    /**
     * controlMode 0 lets keys switch players and also indexes SoccerCanvas.formations; statsSet
     * records which of the two stats tables is used.
     */
    public byte controlMode, statsSet;
    /**
     * Fixed-point X spread of outfield players, rebuilt by each updateTeam.
     */
    public int minPos;
    public int maxPos;
    /**
     * Without reversed, offsideLine takes maxPos and frontLine minPos; reversed swaps them.
     */
    public int offsideLine;
    public int frontLine;
    /**
     * Counts up to 5 in updateTeam; automatic switches wait for 5 and then reset it.
     */
    public byte switchTicks;
    public boolean pitEnabled = false;
    public boolean reversed;
    /**
     * Static scratch array shared by both sides, filled with each slot's distance to the switch
     * point.
     */
    public static int[] playerDistances = new int[11];
    public int seedIndex;
    public static String carNames[] = new String[2];
    public static short kitColors[][];
    /**
     * Restored from initialCounters on every resetTeam.
     */
    public static byte stateCounters[] = new byte[20];
    public static final byte initialCounters[];
    public int spawnTick;
    public byte shootoutResults[] = new byte[5];
    public int score;
    public boolean scoredLast;
    public boolean kicksOff;
    public int shootoutKicks;

    public RaceManager(int index)
    {
        maxPos = 0;
        // 256000 is larger than any X a player reaches, so the first player found replaces it as
        // the minimum.
        minPos = 256000;
        cars = new Player2[11];
        teamIndex = (byte)index;
        // Index 0 takes the canvas's home array and any other index the away array.
        for(int i = 0; i < 11; i++)
            if(teamIndex == 0)
                cars[i] = SoccerCanvas.homePlayers[i];
            else
                cars[i] = SoccerCanvas.awayPlayers[i];

        // The side starts with no controlled player until a switch picks one.
        SoccerCanvas.humanPlayer = null;
        lapState = 0;
        tickCount = 0;
        resetTeam();
    }

    public void releasePlayers()
    {
        for(int i = 0; i < 11; i++)
            if(cars[i] != null)
            {
                // The stats link and the slot are both dropped, so later null checks skip the
                // slot.
                cars[i].stats = null;
                cars[i] = null;
            }

    }

    public void updateTeam() {
        // Players with inPenaltyArea set are left out of the search; if none qualifies,
        // nearestSlot stays 0.
        int bestDist = 256000;
        int nearestSlot = 0;
        maxPos = 0;
        minPos = 256000;
        // Track the field spread and the player nearest to the ball
        for(int i = 1; i < 11; i++)
            if(cars[i] != null) {
                cars[i].nearestToBall = false;
                if(cars[i].posX >= maxPos)
                    maxPos = cars[i].posX;
                if(cars[i].posX <= minPos)
                    minPos = cars[i].posX;
                if(cars[i].distanceToBallFixed < bestDist && !cars[i].inPenaltyArea) {
                    bestDist = cars[i].distanceToBallFixed;
                    nearestSlot = i;
                }
            }

        // When slot 0 has the ball or is near it, it takes all ball flags from the nearest
        // outfield player.
        if(cars[0].ballInZone || cars[0].nearBall) {
            cars[nearestSlot].nearestToBall = false;
            cars[nearestSlot].nearBall = false;
            cars[nearestSlot].ballInZone = false;
            cars[nearestSlot].ballInRange = false;
            cars[0].nearestToBall = true;
            cars[0].nearBall = true;
            cars[0].ballInZone = true;
            cars[0].ballInRange = true;
        } else {
            cars[nearestSlot].nearestToBall = true;
        }
     offsideLine = ! reversed ? maxPos : minPos;
    frontLine = ! reversed ? minPos : maxPos;
    // Human switching runs only for a key-driven side in play mode 4 while the controlled player
    // is neither the main player nor the receiver marker.
    if(
            controlMode == 0 && SoccerCanvas.playMode == 4 && SoccerCanvas.humanPlayer != Player2.mainPlayer &&
            SoccerCanvas.humanPlayer != Player2.receiverMarker) {
        if(switchTicks < 5)
            switchTicks++;
        if(SoccerCanvas.playMode == 8)
            ;
        else
        if(!inPossession) {
            // Key 512 forces a switch (type 1) to the player nearest the ball, skipping the
            // back-off checks of type 0.
            if(SoccerCanvas.isKeyPressed(512))
                switchPlayerNear((byte)1, SoccerCanvas.ball.posX, SoccerCanvas.ball.posY, false);
            else
            if(Sprite.pressState != 0 && Sprite.pressState != 2 && SoccerCanvas.humanPlayer != null && switchTicks == 5) {
                switchPlayerNear((byte)0, SoccerCanvas.ball.posX, SoccerCanvas.ball.posY, false);
                switchTicks = 0;
            } else
            if(Sprite.pressState == 2 && switchTicks == 5) {
                switchPlayerNear((byte)0, Player2.passAimX, Player2.passAimY, false);
                switchTicks = 0;
            }
        } else
        if(inPossession && Sprite.holder == null && switchTicks == 5) {
            switchPlayerNear((byte)0, SoccerCanvas.ball.posX, SoccerCanvas.ball.posY, false);
            switchTicks = 0;
        }
    }
    // Reads the canvas arrays directly, slots 1 to 10.
    Player2 players[] = teamIndex != 0 ? SoccerCanvas.awayPlayers : SoccerCanvas.homePlayers;
   // Updates run in the opposite order while this side has the ball.
   if(inPossession) {
        for(byte i = 10; i > 0; i--)
            players[i].updateTick();

    } else {
        for(byte i = 1; i < 11; i++)
            players[i].updateTick();

    }
}

    /**
     * Copies the 20 counters back and resets the flags of every present player.
     */
    public void resetTeam() {
        System.arraycopy(initialCounters, 0, stateCounters, 0, stateCounters.length);
        for(byte i = 0; i < 11; i++)
            if(cars[i] != null)
                cars[i].resetFlags();

    }

    /**
     * Binds each player to this side, its opponent and a stats table; slot 0 keeps its state since
     * resetState is skipped for it.
     */
    public void setupTeam(RaceManager opponents, boolean isReversed, int control, int statsIndex) {
        controlMode = (byte)control;
        reversed = isReversed;
        statsSet = (byte)statsIndex;
        for(byte i = 0; i < 11; i++) {
            // Stats table 0 for statsIndex 0, table 1 for any other value.
            if(statsIndex == 0)
                cars[i].stats = Player2.playerStats[0][i];
            else
                cars[i].stats = Player2.playerStats[1][i];
            cars[i].slotIndex = i;
            cars[i].team = this;
            cars[i].opponents = opponents;
            if(i != 0)
                cars[i].resetState();
        }

        inPossession = false;
        switchTicks = 0;
    }

    /**
     * Each formation row holds four X,Y points at indices 0 to 7 and a role code at 8. The
     * non-reversed side mirrors them across the pitch (X from 0x41000, 1040 units; Y from 0x25800,
     * 600 units), so X 100 becomes 940, and swaps the third and fourth points; the reversed side
     * copies ten entries as they are. Each player starts at its first point with aiState 0.
     */
    public void placeInFormation() {
        for(byte slot = 0; slot < 11; slot++)
            if(cars[slot] != null) {
                if(! reversed) {
                    // Mirror the formation to the other half and swap the two middle points
                    for(int k = 0; k < 8; k += 2) {
                        cars[slot].formation[k] = 0x41000 - SoccerCanvas.formations[controlMode][slot][k];
                        cars[slot].formation[k + 1] = 0x25800 - SoccerCanvas.formations[controlMode][slot][k + 1];
                    }

                    cars[slot].formation[8] = SoccerCanvas.formations[controlMode][slot][8];
                    int swapX = cars[slot].formation[4];
                    int swapY = cars[slot].formation[5];
                    cars[slot].formation[4] = cars[slot].formation[6];
                    cars[slot].formation[5] = cars[slot].formation[7];
                    cars[slot].formation[6] = swapX;
                    cars[slot].formation[7] = swapY;
                } else {
                    System.arraycopy(SoccerCanvas.formations[controlMode][slot], 0, cars[slot].formation, 0, 10);
                }
                cars[slot].aiState = 0;
                int roleCode = cars[slot].formation[8];
                // Code 10 gives role 0, 1 to 3 role 1, 4 to 8 role 2 and 9 role 3; any other code
                // leaves role unchanged.
                if(roleCode == 10)
                    cars[slot].role = 0;
                else
                if(1 <= roleCode && roleCode <= 3)
                    cars[slot].role = 1;
                else
                if(4 <= roleCode && roleCode <= 8)
                    cars[slot].role = 2;
                else
                if(roleCode == 9)
                    cars[slot].role = 3;
                cars[slot].posX = cars[slot].formation[0];
                cars[slot].posY = cars[slot].formation[1];
            }
   }

    /**
     * Gives control to the eligible outfield player nearest the point and goalside of the ball,
     * deactivating the current carrier. Type 0 is the automatic switch and backs off while the
     * active player is within reach.
     */
    public void switchPlayerNear(byte switchType, int coordX, int coordY, boolean visibleOnly) {
        // Type 0 holds off while the controlled player has a kick direction and is within 30 units
        // of the ball.
        if(switchType == 0 && SoccerCanvas.humanPlayer.kickDirection != -1 && SoccerCanvas.humanPlayer.distanceToBallFixed <= 7680)
            return;
        // Defending a loose ball with the controlled player within 30 units, switchTicks is set to
        // 4 so updateTeam's next increment makes it 5 and the switch is retried.
        if(switchType == 0 && !inPossession && SoccerCanvas.humanPlayer.distanceToBallFixed <= 7680 && Sprite.holder == null) {
            switchTicks = 4;
            return;
        }
        // Against a held ball the point moves 40 units toward this side's goal line (X 1040 when
        // not reversed, 0 when reversed, where CarAi places the keeper).
        if(! inPossession && Sprite.holder != null)
            coordX += ! reversed ? 10240 : -10240;
        byte bestSlot = -1;
        int bestDist = 256000;
        byte owner = -1;
        // owner ends as the highest slot with hasBall, slot 0 included; a distance is stored for
        // every present slot.
        for(byte i = 0; i < 11; i++)
            if(cars[i] != null) {
                if(cars[i].hasBall)
                    owner = i;
                playerDistances[i] = SoccerCanvas.approxHypot(cars[i].posX - coordX, cars[i].posY - coordY);
            }

        // An automatic switch while defending keeps the current owner when it is within 80 units
        // of the point and more than 20 units goalside of the ball.
        if(owner != -1 && switchType == 0 && !inPossession && playerDistances[owner] < 20480) {
            if(reversed && cars[owner].posX < SoccerCanvas.ball.posX - 5120)
                return;
            if(! reversed && cars[owner].posX > SoccerCanvas.ball.posX + 5120)
                return;
        }
        // Candidates are slots 1 to 10, visible when required, outside the penalty area and no
        // more than 25 units beyond the ball away from their own goal; the nearest wins.
        for(byte j = 1; j < 11; j++)
            if(cars[j] != null && (! visibleOnly || cars[j].visible) && ! cars[j].inPenaltyArea && playerDistances[j] < bestDist) {
                if(reversed && cars[j].posX < SoccerCanvas.ball.posX + 6400 || ! reversed && cars[j].posX > SoccerCanvas.ball.posX - 6400) {
                    bestSlot = j;
                    bestDist = playerDistances[j];
                }
            }
        // Control moves only to a different player, and the old owner is deactivated first.
        if(bestSlot != -1 && bestSlot != owner) {
            if(owner != -1)
                cars[owner].resetActive();
            cars[bestSlot].becomeActive();
        }
    }
    
    static {
    	// Allocates the two kit colour rows and the 20-entry counter template that resetTeam
    	// copies.
    	kitColors = new short[2][20];
        initialCounters = new byte[20];
    }
}

/**
 * Goalkeeper behaviour on top of Player2: updateTick runs the base tick, one step of a state
 * machine held in aiState2, then applyMotion, which adds the steer and dive velocities, applies
 * gravity and stops X at the goal line. From idle (state 0, or 24 when keys pick the dive) the
 * keeper shifts between three lanes and reacts to shots through evadeSoft or evadeHard, which
 * choose a dive mode and set the static reach window that state 4 tests each tick. A save either
 * holds the ball, later released by a pass, or parries it; state 23 waits cooldown ticks and then
 * enters nextAiState.
 */
public class CarAi extends Player2 {
    /**
     * Counts updateTick calls that reach the end of the state machine; it is incremented after
     * applyMotion.
     */
    public int tick;
    public int stuckCount;
    public int pauseCount;
    /**
     * Start point of the line that states 0 and 24 use to project the Y where the ball crosses
     * this keeper's X.
     */
    public int shotStartX;
    public int shotStartY;
    public int targetX;
    public static int reachMaxZ;
    public static int reachMinZ;
    public static int reachDist;
    /**
     * State of the machine in updateTick: 0 idle, 24 idle with key-chosen dives, 4 diving, 5
     * gathering, 7 after a dive, 8 holding, 9 and 10 releasing, 14 moving to the lane, 17 ball at
     * feet, 18 waiting on an animation, 22 chasing, 23 waiting.
     */
    public int aiState2;
    // The keeper's own next state after state 23; Player2's nextAiState is rewritten every tick.
    public int nextAiState;
    /**
     * -1 until resetState; 0 while a dive is unresolved, 1 after a catch, 2 after a parry. The
     * shootout check at the end of updateTick reads 1 and 2.
     */
    public int saveType;
    /**
     * Per-tick velocity in 1/256 units that applyMotion adds to posX and posY; 0x400 is 4 units
     * per tick.
     */
    public int steerX;
    public int steerY;
    /**
     * Vertical velocity added to posZ each tick; negative Z is up, so -1280 starts a jump rising 5
     * units per tick.
     */
    public int diveVelZ;
    /**
     * Set when state 4 detects a save and cleared when that dive's animation ends.
     */
    public boolean madeSave;
    /**
     * Fixed-point point that state 14 walks to, chosen per lane by updateLaneTarget.
     */
    public int laneTargetX;
    public int targetY;
    /**
     * 0, 1 or 2; lane 1 is the middle (Y 300) and gives evadeHard narrower reach windows.
     */
    public int currentLane;
    /**
     * Static dive pick from the keys in state 24: 0 evadeHard with diveUp, 1 evadeSoft toward the
     * ball's side, 2 evadeHard without diveUp; state 4 sets it to -1.
     */
    public static int diveChoice;

    public CarAi()
    {
        tick = 0;
        stuckCount = 0;
        pauseCount = 0;
        shotStartX = 0;
        shotStartY = 0;
        aiState2 = 0;
        saveType = -1;
        laneTargetX = 0;
        targetY = 0;
        currentLane = 0;
        steerX = 0;
        steerY = 0;
        diveVelZ = 0;
    }

    /**
     * Puts the keeper back into its idle mode, facing and lane target; team may be null here, so
     * the facing and target X are only set when it is present.
     */
    public void resetState()
    {
        // Gravity added to diveVelZ on each tick that the keeper is above the ground.
        accelZ = 288;
        posZ = 0;
        velZ = 0;
        resetFlags();
        ball = SoccerCanvas.ball;
        inSetPiece = false;
        steerX = 0;
        steerY = 0;
        diveVelZ = 0;
        saveType = 0;
        if(team != null)
            direction = ! team.reversed ? 6 : 2;
        setMode(140);
        currentLane = 1;
        if(team != null)
            if(team.reversed)
                laneTargetX = 3840;
            else
                laneTargetX = 0x40100;
        // 300 units, the same Y that updateLaneTarget gives lane 1.
        targetY = 0x12c00;
    }

    /**
     * Chooses lane 0, 1 or 2 from the angle between the ball and a point on this side's goal line
     * (X 0 when reversed, 1040 otherwise, Y 300). Returns true when the lane changed or the keeper
     * is more than 10 units from its lane target, meaning it should move.
     */
    public boolean updateLaneTarget() {
        if(Sprite.ballState == 2)
            return false;
        int lane = 0;
        int needsMove = 1;
        if(team.reversed) {
            // Angle from the ball to the goal-line point in whole units; lanes 0 and 2 are
            // 60-degree bands of it, and anything outside both bands counts as lane 1.
            int angle = SoccerCanvas.atan2Degrees(0 - (ball.posX >> 8), 300 - (ball.posY >> 8));
            if(angle > 210 && angle < 270)
                lane = 0;
            else if(angle > 90 && angle < 150)
                lane = 2;
            else
                lane = 1;
        } else {
            int angle = SoccerCanvas.atan2Degrees(1040 - (ball.posX >> 8), 300 - (ball.posY >> 8));
            if(angle > 270 && angle < 330)
                lane = 0;
            else if(angle > 30 && angle < 90)
                lane = 2;
            else
                lane = 1;
        }
        // Same lane: move only while more than 10 units from the target, so small drifts are
        // ignored.
        if(lane == currentLane) {
            if((SoccerCanvas.approxHypot(laneTargetX - posX, targetY - posY) >> 8) > 10)
                needsMove = 1;
            else
                needsMove = 0;
            return needsMove != 0;
        }
        currentLane = lane;
        if(team.reversed)
            laneTargetX = 3840;
        else
            laneTargetX = 0x40100;
        // + binds before <<, so this is (300 + (1 - lane) * 35) << 8: lane 0 gives Y 335, lane 1
        // gives 300, lane 2 gives 265.
        targetY = 300 + (1 - lane) * 35 << 8;
        needsMove = 1;
        return needsMove != 0;
    }

    /**
     * Sets a speed of 0x400 (4 units per tick) along the line to (x, y), scaling the whole-unit
     * offsets by the approximate distance; within 6 units it stops instead, which also keeps dist
     * above zero for the division. For a point 30 units ahead in X and 40 in Y, if approxHypot
     * gives 50, steerX is 1024 * 30 / 50 = 614 and steerY 819.
     */
    public void steerTowards(int x, int y) {
        int dx = x - posX;
        int dy = y - posY;
        int dist = SoccerCanvas.approxHypot(dx, dy) >> 8;
        int unitsX = dx >> 8;
        int unitsY = dy >> 8;
        if(dist <= 6)
            stopSteering();
        else
            steerAt(0x400 * unitsX / dist, 0x400 * unitsY / dist);
    }

    /**
     * Takes the ball into the keeper's hands: puts it at the keeper's position 5 units up, clears
     * its saved motion and gravity, and sets inSetPiece until a pass clears it.
     */
    public void takeBallInHands()
    {
        // Called twice in a row; keep both calls unless takeBall is shown to finish in
        // one.
        takeBall();
        takeBall();
        resetPowerBar();
        ball.posX = posX;
        ball.posY = posY;
        // (5 << 8) is 5 whole units; negative Z is up.
        ball.posZ = posZ - (5 << 8);
        velY = 0;
        velX = 0;
        ball.velZ = 0;
        spin = 0;
        accelY = 0;
        accelX = 0;
        ball.accelZ = 0;
        spinChange = 0;
        inSetPiece = true;
    }

    /**
     * Returns dir unchanged for the reversed side and 8 - dir otherwise, so one side's direction 1
     * is the other's 7 and 2 is 6.
     */
    public int mirrorSide(int dir)
    {
        if(team.reversed)
            return dir;
        return 8 - dir;
    }

    /**
     * Moves by the steer and dive velocities, then clamps X at the goal line (0 when reversed,
     * 0x41000 = 1040 units otherwise). While posZ is below 0 gravity is added; reaching 0 lands
     * the keeper. A jump from -1280 peaks near -3520 after five ticks and lands on the tenth.
     */
    public void applyMotion() {
        posX += steerX;
        posY += steerY;
        posZ += diveVelZ;
        if(team.reversed && posX < 0)
            posX = 0;
        if(!team.reversed && posX > 0x41000)
            posX = 0x41000;
        if(posZ < 0)
            diveVelZ += accelZ;
        else {
            posZ = 0;
            diveVelZ = 0;
        }
    }

    /**
     * Faces dirToBall, then turns direction 0 into mirrorSide(1) and 4 into mirrorSide(3), and 2
     * or 6 into one of those by diveUp; other directions stay.
     */
    public void chooseDiveSide(boolean diveUp) {
        direction = dirToBall;
        if(direction == 0)
            direction = mirrorSide(1);
        else
        if(direction == 4)
            direction = mirrorSide(3);
        else
        if(direction == 2 || direction == 6)
            if(diveUp)
                direction = mirrorSide(1);
            else
                direction = mirrorSide(3);
    }

    /**
     * Reacts only when predictedBallPos[14] is above -5632; above -768 it switches to the hard
     * reaction, otherwise the mode depends on whether the ball speed exceeds 10 units.
     */
    public void evadeSoft(boolean diveUp) {
        stopSteering();
        chooseDiveSide(diveUp);
        if(predictedBallPos[14] > -5632) {
            // Reach of 12 units plus the player's bonus for a ball between 22 units up and the
            // ground; evadeHard replaces this window when it is called below.
            setReach(12, 0, -22);
            // Above -768 the hard reaction is used; otherwise a ball faster than 10 units gets
            // mode 154, which state 4 always turns into a parry, and a slower one gets mode 143.
            if(predictedBallPos[14] > -768)
                evadeHard(diveUp);
            else
            if((ballSpeed >> 8) > 10)
                setMode(154);
            else
                setMode(143);
        }
    }

    /**
     * Above -2560 this is a plain sideways mode; between -8960 and -2560 the keeper also jumps
     * (diveVelZ -1280) and shifts 3 units in Y toward the chosen side. Lane 1 uses narrower ranges.
     */
    public void evadeHard(boolean diveUp) {
        stopSteering();
        chooseDiveSide(diveUp);
        if(predictedBallPos[14] > -2560) {
            setReach(25, 0, -12);
            if(currentLane == 1)
                setReach(22, 0, -12);
            if(diveUp)
                setMode(144);
            else
                setMode(145);
        } else
        if(predictedBallPos[14] > -8960) {
            setReach(20, 0, -12);
            // Lane 1 jumps need the ball between 10 and 30 units up.
            if(currentLane == 1)
                setReach(18, -10, -30);
            // Starts a jump and a 3-unit-per-tick sideways shift; the shift is added after
            // stopSteering cleared the steer.
            diveVelZ = -1280;
            if(diveUp)
                steerY -= 768;
            else
                steerY += 768;
            setMode(146);
        }
    }

    /**
     * Static, so the reach window is shared by every CarAi; state 4 reads it as near distance
     * and a window of ball Z (negative is up): reachMinZ < Z <= reachMaxZ.
     */
    public static void setReach(int dist, int maxZ, int minZ)
    {
        reachDist = dist;
        reachMaxZ = maxZ;
        reachMinZ = minZ;
    }

    /**
     * Stores the velocity and faces along it in walking mode 142; only the signs of vx and vy
     * reach atan2Degrees, so speed does not change the facing. Zero velocity falls back to
     * stopSteering.
     */
    public void steerAt(int vx, int vy)
    {
        if(vx == 0 && vy == 0) {
            stopSteering();
        } else {
            steerX = vx;
            steerY = vy;
            int signX = SoccerCanvas.signOf(vx);
            int signY = SoccerCanvas.signOf(vy);
            direction = directionOfAngle(SoccerCanvas.atan2Degrees(signX, signY));
            setMode(142);
        }
    }

    /**
     * Clears the steer velocity; the keeper turns to the ball only in state 0, and only walking
     * mode 142 drops back to 140, so dive and catch modes keep running.
     */
    public void stopSteering()
    {
        steerX = 0;
        steerY = 0;
        if(aiState2 == 0)
            direction = dirToBall;
        if(animState == 142)
            setMode(140);
    }

    /**
     * Runs at the top of every dive, catch and release state; with chase set the keeper also steers
     * at the ball, otherwise it keeps the course that the state gave it.
     */
    public void seekTarget(boolean chase) {
        if(chase)
            steerTowards(ball.posX, ball.posY);
    }

    /**
     * Plays the animation that setMode chose once, holding its last cell; frames is the length the
     * sheet gives it, so the state waits on animDone.
     */
    public void playAnim(int frames) {
        setStopped(false);
    }

    /**
     * Returns false when the base tick or an early check ends the frame, and true otherwise,
     * including after an exception.
     */
    public boolean updateTick() {
        try {

        if(!super.updateTick()) {
            return false;
        }
        if(SoccerCanvas.playMode == 33) {
            return false;
        }
        // In state 24 the held key picks the dive; when none of the listed keys is held, the
        // previous choice stays.
        if(aiState2 == 24) {
            if(SoccerCanvas.isKeyHeld(1))
                diveChoice = 0;
            else
            if(SoccerCanvas.isKeyHeld(256) || team.reversed && SoccerCanvas.isKeyHeld(4) || !team.reversed && SoccerCanvas.isKeyHeld(64))
                diveChoice = 1;
            else
            if(SoccerCanvas.isKeyHeld(16))
                diveChoice = 2;
        }
        if(SoccerCanvas.playMode == 8 && this != SoccerCanvas.controlledPlayer) {
            return false;
        }
        // Outside play mode 4, a grounded keeper that is not under control returns to idle mode
        // 140.
        if(SoccerCanvas.playMode != 4 && posZ == 0 && this != SoccerCanvas.controlledPlayer && animState != 140)
            setMode(140);
        if(inPenaltyArea) {
            return false;
        }
        updatePhysics();
        // Per-player stat index 4 offset by 9; added to reachDist so stronger players reach
        // further.
        int reachBonus = playerStats[team.teamIndex][slotIndex][4] - 9;
        // A stat of 12 gives reachBonus 3, so a reachDist of 12 becomes 15 units in state 4.
        switch(aiState2) {
            case 0:
            case 24:
                // The pass receiver, or a keeper with the ball at its feet, plays it in state 17.
                if(mainPlayer == this || Sprite.holder == this) {
                    stopSteering();
                    aiState2 = 17;
                    setMode(140);
                } else {
                    if(aiState2 != 24 && updateLaneTarget())
                        aiState2 = 14;
                    // Y where the line from the start point through the ball crosses this keeper's
                    // X
                    int crossY;
                    // Guards the division when the ball has not moved in X from the start point.
                    // Otherwise, with the start at X 800, Y 200, the ball at X 900, Y 250 and the
                    // keeper at X 1000, crossY is 50 * 200 / 100 + 200 = 300.
                    if(ball.posX == shotStartX)
                        crossY = ball.posY - posY;
                    else
                        crossY = (ball.posY - shotStartY) * (posX - shotStartX) / (ball.posX - shotStartX) + shotStartY;
                    // Reacts when the ball is heading past the keeper toward its goal and is close,
                    // or always under key control in state 24.
                    if((team.reversed && predictedBallPos[12] < posX && ball.posX > posX || !team.reversed && predictedBallPos[12] > posX && ball.posX < posX) && Sprite.ballState != 1 && (distanceToBallFixed < 7680 || aiState2 == 24)) {
                        // While ballState is 2 the projected crossing is used, otherwise the
                        // ball's current Y.
                        int saveY = Sprite.ballState != 2 ? ball.posY : crossY;
                        if(aiState2 == 24) {
                            switch(diveChoice) {
                                case 0:
                                    evadeHard(true);
                                    break;

                                case 1:
                                    evadeSoft(saveY < posY);
                                    break;

                                case 2:
                                    evadeHard(false);
                                    break;
                            }
                        } else
                        if(Math.abs(saveY - posY) < 2560)
                            evadeSoft(saveY < posY);
                        else
                            evadeHard(saveY < posY);
                        // State 4 follows even when the evade method set no mode, with the save
                        // still unresolved.
                        aiState2 = 4;
                        saveType = 0;
                    } else
                    if(Sprite.ballState == 2 && Sprite.lastKicker.team.reversed != team.reversed) {
                        if(SoccerCanvas.playMode == 4) {
                            if(aiState2 == 24) {
                                switch(diveChoice) {
                                    case 0:
                                        steerAt(0, -768);
                                        break;

                                    case 2:
                                        steerAt(0, 0x300);
                                        break;
                                }
                            } else
                            if(crossY > posY && crossY - posY <= 768 || crossY < posY && crossY - posY >= -768 || crossY == posY) {
                                direction = dirToBall;
                                setMode(140);
                            } else {
                                steerAt(0, ((SoccerCanvas.signOf(crossY - posY) * 3) << 8));
                            }
                        } else {
                            stopSteering();
                        }
                    } else
                    if(isInBox(ball.posX, ball.posY) && (SoccerCanvas.approxHypot(ball.posX - posX, ball.posY - posY) >> 8) < 70 && !team.inPossession) {
                        if(Sprite.ballState != 4 || team.reversed && Sprite.velY < 0 || !team.reversed && Sprite.velY > 0)
                            aiState2 = 22;
                    } else {
                        if(aiState2 != 24) {
                            // Mode 140 restarts only when the facing changes; in state 24 the
                            // keeper turns to the ball only once play mode is above 4.
                            if(direction != dirToBall) {
                                direction = dirToBall;
                                setMode(140);
                            }
                        } else
                        if(aiState2 == 24 && SoccerCanvas.playMode > 4) {
                            direction = dirToBall;
                            setMode(140);
                        }
                    }
                }
                break;

            case 4:
                seekTarget(false);
                diveChoice = -1;
                // A save needs the ball within reachDist plus the bonus, inside the Z window from
                // setReach, and not yet past the keeper's X toward its goal line.
                if((distanceToBallFixed >> 8) < reachDist + reachBonus && (ball.posZ >> 8) <= reachMaxZ && (ball.posZ >> 8) > reachMinZ && (team.reversed && posX <= ball.posX || !team.reversed && posX >= ball.posX)) {
                    // A ball under 7 units of speed, or a randomRange(0, 100) roll under 40, is
                    // caught unless the dive mode is 154 or 146; every other case is a parry.
                    if(Sprite.ballSpeed >> 8 < 7 || SoccerCanvas.randomRange(0, 100) < 40) {
                        if(animState == 154 || animState == 146)
                            saveType = 2;
                        else
                            saveType = 1;
                    } else {
                        saveType = 2;
                    }
                    madeSave = true;
                    if(saveType == 1) {
                        takeBallInHands();
                    } else
                    if(saveType == 2) {
                        // velX, velY and ball.velZ are saved across takeBall and stopBall and put
                        // back, so applyAction(this, 11) starts from the incoming motion.
                        int keptVelX = velX;
                        int keptVelY = velY;
                        int keptVelZ = ball.velZ;
                        takeBall();
                        stopBall();
                        velX = keptVelX;
                        velY = keptVelY;
                        ball.velZ = keptVelZ;
                        ball.applyAction(this, 11);
                    }
                }
                // When the dive animation ends, a mode 143 save goes straight to holding (state 8)
                // after a catch or to chasing (22) otherwise; other dives play 147 after a catch
                // or 148 otherwise and move to state 7.
                if(animDone) {
                    stopSteering();
                    diveVelZ = 0;
                    if(animState == 143) {
                        direction = mirrorSide(2);
                        if(saveType == 1) {
                            setMode(141);
                            aiState2 = 8;
                        } else {
                            aiState2 = 22;
                        }
                    } else {
                        if(saveType == 1)
                            setMode(147);
                        else
                            setMode(148);
                        aiState2 = 7;
                    }
                    madeSave = false;
                    playAnim(7);
                }
                break;

            case 5:
                seekTarget(false);
                // The ball reaches the hands on the third tick of this state.
                if(stateTicks == 3)
                    takeBallInHands();
                if(animDone) {
                    direction = mirrorSide(2);
                    setMode(141);
                    aiState2 = 8;
                }
                break;

            case 7:
                seekTarget(false);
                // After the closing animation a catch goes to holding, a parry waits reactionDelay
                // + 2 ticks then chases, and no save waits then returns to idle.
                if(animDone)
                    if(saveType == 1) {
                        takeBallInHands();
                        setMode(141);
                        aiState2 = 8;
                    } else
                    if(saveType == 2) {
                        nextAiState = 22;
                        cooldown = (byte)(reactionDelay + 2);
                        aiState2 = 23;
                    } else {
                        nextAiState = 0;
                        cooldown = (byte)(reactionDelay + 2);
                        aiState2 = 23;
                    }
                break;

            case 8:
                stopSteering();
                seekTarget(false);
                // Holds the ball in the hands 14 units up and clears its saved motion every tick
                // until the keeper throws or kicks it.
                ball.posZ = -3584;
                ball.posX = posX;
                ball.posY = posY;
                ball.velZ = 0;
                velX = 0;
                velY = 0;
                spin = 0;
                Sprite.holder = this;
                // A key-driven side (controlMode 0) may release after 10 ticks: key 512 gives mode
                // 152 and state 9, key 256 or over 100 ticks gives mode 149 and state 10 toward a
                // random mirrored direction 1 to 3. A computer side releases after 30 ticks,
                // taking state 9 when randomRange(0, 10) is under 8.
                if(team.controlMode == 0 && possessionTicks > 10) {
                    if(SoccerCanvas.isKeyPressed(512)) {
                        direction = mirrorSide(2);
                        setMode(152);
                        aiState2 = 9;
                    } else
                    if(SoccerCanvas.isKeyPressed(256) || possessionTicks > 100) {
                        direction = mirrorSide(SoccerCanvas.randomRange(1, 3));
                        setMode(149);
                        aiState2 = 10;
                    }
                } else
                if(team.controlMode == 1 && possessionTicks > 30)
                    if(SoccerCanvas.randomRange(0, 10) < 8) {
                        direction = mirrorSide(2);
                        setMode(152);
                        aiState2 = 9;
                    } else {
                        direction = mirrorSide(SoccerCanvas.randomRange(1, 3));
                        setMode(149);
                        aiState2 = 10;
                    }
                break;

            case 9:
            case 10:
                seekTarget(false);
                // The pass leaves on tick 3 of state 9 and tick 1 of state 10.
                if(aiState2 == 9 && stateTicks == 3 || aiState2 == 10 && stateTicks == 1) {
                    if(team.controlMode == 0) {
                        // role is 2 only for the passWide call and is then set to 0.
                        role = 2;
                        passWide((byte)direction);
                        role = 0;
                    } else {
                        // The computer picks receiver slot 5 or 6 for state 9 and 1 to 3 for state
                        // 10.
                        if(aiState2 == 9)
                            receiverSlot = (byte)SoccerCanvas.randomRange(5, 6);
                        else
                            receiverSlot = (byte)SoccerCanvas.randomRange(1, 3);
                        passWide((byte)direction);
                    }
                    // Ends the hold that takeBallInHands started.
                    inSetPiece = false;
                }
                if(animDone) {
                    mirrorSide(2);
                    setMode(140);
                    aiState2 = 0;
                }
                break;

            case 14:
                // Stops within 6 units of the lane target, when ballState is 2 or 3, or when the
                // keeper holds the ball, then waits reactionDelay ticks in state 23 before idling.
                if((SoccerCanvas.approxHypot(laneTargetX - posX, targetY - posY) >> 8) <= 6 || Sprite.ballState == 2 || Sprite.ballState == 3 || Sprite.holder == this) {
                    stopSteering();
                    setMode(140);
                    nextAiState = 0;
                    cooldown = reactionDelay;
                    aiState2 = 23;
                } else {
                    steerTowards(laneTargetX, targetY);
                }
                break;

            case 17:
                // Only a key-driven side's keeper that has the ball and is not the controlled
                // player picks movement and queues a receiver; the animation updates every tick.
                if(team.controlMode == 0 && hasBall && this != SoccerCanvas.controlledPlayer) {
                    chooseMovement(team.inPossession || Sprite.holder == null);
                    queuePassReceiver();
                }
                updateAnimation();
                break;

            case 18:
                seekTarget(false);
                // Returns to idle once the current animation finishes.
                if(animDone) {
                    setMode(140);
                    aiState2 = 0;
                }
                break;

            case 22:
                // Chases only a ball inside the box that this side did not touch last; otherwise
                // the keeper walks back to its line.
                if(isInBox(ball.posX, ball.posY) && (Sprite.holder == null || Sprite.holder.team != team)) {
                    if(Sprite.ballState != 2 && SoccerCanvas.playMode == 4)
                        if(distanceToBallFixed <= 5120 && Sprite.holder != null && Sprite.holder.team == opponents) {
                            evadeHard(ball.posY < posY);
                            steerX = SoccerCanvas.signOf(ball.posX - posX) << 9;
                            steerY = SoccerCanvas.signOf(ball.posY - posY) << 9;
                            aiState2 = 4;
                            saveType = 0;
                        } else
                        if(distanceToBallFixed > 2560) {
                            steerTowards(ball.posX, ball.posY);
                        } else
                        if(distanceToBallFixed <= 2560 && ball.posZ > -10240) {
                            stopSteering();
                            if(ball.posZ > -1280)
                                setMode(150);
                            else
                                setMode(143);
                            saveType = 1;
                            aiState2 = 5;
                        } else {
                            steerTowards(ball.posX, ball.posY);
                        }
                    else {
                        // A ball in state 2, or play outside mode 4, ends the chase.
                        stopSteering();
                        setMode(140);
                        aiState2 = 0;
                    }
                } else {
                    // Walks to 30 units in front of its goal line (X 30 or 1010, Y 300), then
                    // state 14 takes over.
                    if(team.reversed)
                        steerTowards(7680, 0x12c00);
                    else
                        steerTowards(0x3f200, 0x12c00);
                    aiState2 = 14;
                }
                break;

            case 23:
                // waitTicks is compared before it is incremented; while it is 0 or more the keeper
                // faces the ball each tick.
                if(waitTicks++ >= 0) {
                    direction = dirToBall;
                    setMode(140);
                }
                // Starting from 0, a cooldown of 5 leaves on the sixth tick.
                if(waitTicks > cooldown) {
                    waitTicks = 0;
                    aiState2 = nextAiState;
                }
                break;
        }
        // Runs after every case, so velocities set above move the keeper on this same tick.
        applyMotion();
        tick++;
        // In a penalty shootout, a catch or parry with no goal and no decided round switches the
        // canvas to mode 36.
        if(SoccerCanvas.penaltyShootout && (saveType == 1 || saveType == 2) && !Sprite.goalScored && !SoccerCanvas.instance.checkRoundWinner())
            SoccerCanvas.instance.setMode((byte)36);
        return true;
        } catch (Exception ex) {
            ex.printStackTrace();
            SoccerCanvas.errorMessage = "" + ex;
            return true;
        }
     }
}

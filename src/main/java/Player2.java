import javax.microedition.lcdui.Graphics;

/**
 * Positions use 8 fractional bits, so one whole unit is 256. The code treats x as 0..266240 (1040
 * units) and y as 0..153600 (600 units), with both goal mouths centred on y 76800 (300 units).
 * Negative z is height above the ground.
 */
public class Player2 extends Sprite {
    /**
     * Whole-unit distance to the goal this player attacks. It holds -1 while stale, and only
     * distanceToGoal fills it.
     */
    private int cachedGoalDistance;

    public byte nearestOpponentSlot;
    /**
     * Fixed-point distance to the nearest opponent from the last findNearestOpponent scan.
     * openDistance is the same measure limited to opponents that canReach accepts.
     */
    public int nearestDistance = 0;
    public int openDistance = 0;
    /**
     * Tick counts derived from stats 2 and 4 in updatePhysics. A larger stat gives a smaller
     * delay.
     */
    public byte reactionDelay = 0;
    public byte pressDelay = 0;
    /**
     * Derived as (stat 1 << 8) - 768, so stat 5 gives 512 and stat 4 gives 256.
     */
    public int baseSpeed = 0;
    public boolean inPenaltyArea = false;
    public boolean hasBall = false;
    public boolean nearBall = false;
    public boolean ballInRange = false;
    public int baseFrame = 0;
    /**
     * Requested kick. 0 is none, 40 a quick pass, 4 a long pass, 5 a cross, 6 a shot, 2 and 7 the
     * volley and header forms chosen by tryAirKick, and 99 the goalkeeper throw.
     */
    public int actionType = 0;
    /**
     * Kick key pressed while this player was not the owner. handleActionInput re-applies it once
     * the player has no action of its own.
     */
    public static int savedAction = 0;
    public static boolean quickKick = false;
    public int savedDirection = 0;
    /**
     * Wanted direction index 0..7 from the stick or the AI. -1 means no direction, and
     * chooseMovement resets it to -1 at the start of each input read.
     */
    public int kickDirection = -1;
    /**
     * Direction index the next pass is aimed along. hasPassDir records that it came from the stick
     * rather than the facing.
     */
    public int passDir = -1;
    public boolean hasPassDir;
    public int distanceToBall = 0;
    public int dirToBall = 0;
    /**
     * Compared against kickDirection and facing in tryControlBall and runToPassAim to tell whether
     * the player wants to go the way the ball is already moving.
     */
    public static int ballTravelDir = 0;
    public static boolean controlsBallStart = false;
    /**
     * Charge level for shots and long passes. chooseMovement holds it at 2 while nothing is
     * charging, and prepareShot and chooseTarget set it directly for AI kicks.
     */
    public int kickCharge = 0;
    /**
     * Last stick direction. It keeps steering after the key is released until the player faces it.
     */
    public int rememberedDir = -1;
    /**
     * Ticks to stay in recovery state 5000 before standing. updateAnimation divides it by
     * difficulty+1.
     */
    public int recoveryTicks = 0;
    public static boolean wasNearBall;
    public boolean waitingForBall;
    public long lastCheckTime = 0L;
    public static boolean turningWithBall = false;
    public byte chosenTeammate = 0;
    public int destX = 0;
    public int destY = 0;
    /**
     * One flag per direction index 0..7. A set flag means that heading runs into the ball holder
     * and is read by the running code.
     */
    public boolean[] blockedDirs = new boolean[8];
    public boolean speedBoost = false;
    public static boolean shotDone = false;
    /**
     * Power-bar cursor position in pixels, 0..53, shared by all players because only one bar is
     * drawn.
     */
    public static int powerCursor = 0;
    public int powerCursorSpeed = 3;
    public static int powerCursorStep = 3;
    /**
     * Width in pixels, at most 48, of the shot zone drawn by drawPowerBar. shootAt reads it back
     * to turn the cursor into an aim point.
     */
    public static int powerBarLength = 0;
    public Sprite ball;
    public RaceManager team;
    public RaceManager opponents;
    /**
     * Copy of Sprite.holder == this, refreshed only by updatePhysics. On decideAction's light path
     * it keeps the previous tick's value.
     */
    public boolean isBallOwner;
    public boolean reachedTarget;
    public boolean ballInZone;
    public boolean nearestToBall;
    /**
     * Ticks that waiting state 19 holds the player before it moves on to nextAiState.
     */
    public byte cooldown;
    public byte blockerSlot;
    public boolean sidestepping;
    public int distanceToBallFixed;
    /**
     * Detour point set by computeCurve when an opponent stands on the dribbling line. It is used
     * while sidestepping is true.
     */
    public int sidestepX = 0;
    public int sidestepY = 0;
    /**
     * Current run target in fixed point. The scripted runs and moveToTarget callers keep it
     * between ticks, so a target is not re-rolled every call.
     */
    public int moveTargetX = 0;
    public int moveTargetY = 0;
    /**
     * Angle in degrees. Before any table lookup the code normalises it with (heading+360)%360, so
     * values down to -360 still index correctly.
     */
    public short heading;
    /**
     * Ticks this player has owned the ball, reset to 0 when it does not. AI pressing compares the
     * holder's count against a difficulty limit.
     */
    public int possessionTicks;
    public int shotTicks;
    public int waitTicks = 0;
    /**
     * Tick counter for goal runs. makeGoalRun treats 0 as the first tick of a run and
     * runToWingAtLine retargets when its low four bits are 0.
     */
    public byte goalRunTicks = 0;
    public int runTargetY = 0;
    public byte sideToggle = 0;
    public byte retargetTicks = 0;
    public int pathY = 0;
    public byte cornerTargetPicked = 0;
    public byte runTargetPicked = 0;
    public boolean wantsSupportRun = false;
    public boolean checkingThreat = false;
    public boolean sprinting = false;
    /**
     * Role 0 uses the goalkeeper frame layout and formation spot. Roles 1..3 index the per-role
     * counters, for example stateCounters[12 + role - 1] for pressing.
     */
    public int role = 0;
    /**
     * AI state number. 0 dispatches, 1 and 2 hold shape in attack and defence, 4..10 are scripted
     * runs, 11..13 carry the ball, 15, 22 and 23 press, 17 marks, 18 blocks a shot, 19 waits and
     * 40 moves.
     */
    public int aiState;
    /**
     * State to resume after the move (40) and wait (19) states. moveToTarget sets it to the given
     * state, or to the current aiState when that is -1.
     */
    public int nextAiState;
    public byte slotIndex;
    public short[] stats;
    public boolean wantsShortPass;
    public boolean wantsLongPass;
    public boolean shouldTackle;
    public boolean shouldPush;
    public int ticksSinceAiUpdate = 0;
    /**
     * Ticks state 40 may keep moving before it gives up and waits. It counts down by one each
     * tick.
     */
    public int moveBudget = 0;
    public int supportRunX = 0;
    public int supportRunY = 0;
    /**
     * Slot of the teammate an AI kick is meant for. findPassReceiver uses it directly for the
     * goalkeeper and for a controlMode 1 side.
     */
    public byte receiverSlot = 0;
    public int passTargetX = 0;
    public int passTargetY = 0;
    public int moveSpeed = 0;
    /**
     * Teammate chosen to receive the current pass. Each pass routine sets it, and it is cleared
     * when the ball is trapped or deflected or the receiver gives up.
     */
    public static Player2 mainPlayer = null;
    /**
     * Opponent nearest mainPlayer, set only for long passes and crosses. It also runs to the pass
     * aim point, 10 units off it.
     */
    public static Player2 receiverMarker = null;
    /**
     * Fixed-point point the pass is aimed at. runToPassAim sends mainPlayer and receiverMarker
     * toward it.
     */
    public static int passAimX = 0;
    public static int passAimY = 0;
    public int predictX = 0;
    public int predictY = 0;
    public static boolean longPassMode = false;
    public static boolean crossMode = false;
    /**
     * Longest normal pass in whole units. passTo and queuePassReceiver set 300 and volleyPass sets
     * 150.
     */
    public static int maxPassDist = 0;
    /**
     * Shot target filled by shootAt in whole units and then shifted to fixed point, just before
     * the ball receives action 2.
     */
    public static int shotAimX = 0;
    public static int shotAimY = 0;
    public static int shotAimZ = 0;
    /**
     * Lengths in whole units used by passWide and crossPass when no receiver is found. The shorter
     * one applies at kickCharge 6 or less.
     */
    public static int medPassDist = 300;
    public static int farPassDist = 450;
    public static int shortCrossDist = 300;
    public static int longCrossDist = 400;
    /**
     * Receiver previewed by queuePassReceiver for a key-driven side. passTo uses it instead of a
     * fresh search.
     */
    public static Player2 queuedPassTarget = null;
    /**
     * Two-key control scheme. pickDirection only turns the facing by one step, and passes always
     * go where the player faces.
     */
    public static boolean rotateControls = false;
    public static boolean autoRun = false;
    public static String[][] names = new String[2][11];
    /**
     * Stats indexed [team][slot][stat]. This code reads stat 1 for speed, 2 for reaction and move
     * budget, 3 for shooting and the power bar, and 4 for pressing and interception reach.
     */
    public static short[][][] playerStats = new short[2][11][10];
    /**
     * Per-player formation data. [0] and [1] are the spot used outside attack, [2] and [3] the
     * attacking spot, [4]..[7] the zone box, and [8] a position code where 1 or 3 mean full-back
     * and 4 or 7 wide midfielder.
     */
    public int[] formation;
    /**
     * Frame offset within the current strip shown by showTurnFrame at the end of a turn with the
     * ball, 3 or 7.
     */
    public int animDir;

    public Player2() {
        this.formation = new int[10];
    }

    /**
     * Ties the player to the current SoccerCanvas.ball, so that field must already be set.
     * setMode(0) runs before direction is zeroed, so its frame choice uses the direction held
     * before the reset.
     */
    public void resetState() {
        super.reset();
        this.ball = SoccerCanvas.ball;
        this.hasBall = false;
        this.actionType = 0;
        this.setMode(0);
        this.direction = 0;
        this.prevAnim = 0;
    }

    /**
     * Lazily fills cachedGoalDistance in whole units. The goal is at x 1040 units for a reversed
     * team and at x 0 otherwise, on the centre line. For example, a non-reversed player at (300,
     * 300) units gets 300.
     */
    public int distanceToGoal() {
        if (this.cachedGoalDistance == -1) {
            this.cachedGoalDistance = this.team.reversed
                    ? SoccerCanvas.approxHypot(this.posX - 266240, this.posY - 76800) >> 8
                    : SoccerCanvas.approxHypot(this.posX - 0, this.posY - 76800) >> 8;
        }

        return this.cachedGoalDistance;
    }

    public int findNearestOpponent() {
        // nearestOpponentSlot of -1 means the scan has not run this tick. Both distances start at
        // 102400, which is 400 units, so an opponent farther than that is never recorded as
        // nearest. In that case index 0 is returned.
        if (this.nearestOpponentSlot == -1) {
            this.openDistance = 102400;
            this.nearestDistance = 102400;
            this.nearestOpponentSlot = 0;

            for (byte slot = 0; slot < 11; slot++) {
                // Opponents in animState 5000 or above, the recovery and knockdown states, are
                // left out of the scan.
                if (this.opponents.cars[slot] != null && this.opponents.cars[slot].animState < 5000) {
                    // Read from the shared distance cache and returned in fixed point, so it
                    // compares directly with the 102400 start values.
                    int dist = this.distToOpponent(slot);
                    if (dist < this.nearestDistance) {
                        this.nearestDistance = dist;
                        this.nearestOpponentSlot = slot;
                    }

                    // openDistance only counts opponents that canReach accepts. It can stay at
                    // 102400 while nearestDistance has already shrunk.
                    if (dist < this.openDistance && this.canReach(slot)) {
                        this.openDistance = dist;
                    }
                }
            }
        }

        return this.nearestOpponentSlot;
    }

    /**
     * True when the opponent is within 40 units (10240) vertically and not more than 90 units
     * (23040) ahead of this player toward the goal it attacks. An opponent behind the player
     * passes at any distance. A null slot gives false.
     */
    public boolean canReach(byte slot) {
        if (this.opponents.cars[slot] == null) {
            return false;
        } else if (Math.abs(this.posY - this.opponents.cars[slot].posY) < 10240
                && (this.team.reversed && this.opponents.cars[slot].posX - this.posX < 23040
                        || !this.team.reversed && this.posX - this.opponents.cars[slot].posX < 23040)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Returns false and does nothing while cell is -1. Otherwise it advances prevAnim, stateTicks
     * and frameCounter, runs the per-kind logic and returns true.
     */
    public boolean updateTick() {
        if (this.cell == -1) {
            return false;
        } else {
            this.prevAnim = this.currentAnim;
            this.stateTicks++;
            this.frameCounter++;
            if (this.hasBall) {
                this.aiState += 0;
            }

            // Only kind 0 gets behaviour here. Any other kind just advances its counters.
            switch (this.kind) {
                case 0:
                    // The first block handles normal play. In modes 7, 6 and 9, and in shootout
                    // mode 101 past shootoutLimit after those results, only
                    // SoccerCanvas.kickerPlayer takes it and everyone else drops to the code
                    // below.
                    if (SoccerCanvas.playMode != 7
                            && SoccerCanvas.playMode != 6
                            && SoccerCanvas.playMode != 9
                            && (SoccerCanvas.playMode != 101
                                    || SoccerCanvas.playResult != 7
                                    || SoccerCanvas.sceneTicks <= SoccerCanvas.shootoutLimit + 1)
                            && (SoccerCanvas.playMode != 101
                                    || SoccerCanvas.playResult != 6
                                    || SoccerCanvas.sceneTicks <= SoccerCanvas.shootoutLimit + 1)
                            && (SoccerCanvas.playMode != 101
                                    || SoccerCanvas.playResult != 9
                                    || SoccerCanvas.sceneTicks <= SoccerCanvas.shootoutLimit + 1)
                            || this == SoccerCanvas.kickerPlayer) {
                        // Outside modes up to 4 and the listed special modes, outfield players
                        // freeze: no decision and no gravity. The same happens to everyone once a
                        // shootout passes shootoutLimit.
                        if (SoccerCanvas.playMode > 4
                                        && SoccerCanvas.playMode != 101
                                        && this != SoccerCanvas.goalkeeper
                                        && SoccerCanvas.playMode != 34
                                        && SoccerCanvas.playMode != 36
                                        && SoccerCanvas.playMode != 35
                                        && SoccerCanvas.playMode != 1
                                        && SoccerCanvas.playMode != 11
                                || SoccerCanvas.playMode == 101
                                        && SoccerCanvas.sceneTicks >= SoccerCanvas.shootoutLimit) {
                            break;
                        }

                        // A player flagged inPenaltyArea makes no decision and plays no animation
                        // this tick, although gravity below still applies.
                        if (!this.inPenaltyArea) {
                            this.decideAction();
                        }

                        // Gravity adds 256 to velZ each tick and posZ is clamped at 0, so the
                        // ground is z 0 and a jump ends there.
                        this.velZ += 256;
                        this.posZ += this.velZ;
                        if (this.posZ > 0) {
                            this.posZ = 0;
                        }
                        break;
                    }

                    // In the modes the first test rejected, a player nearest the ball on the side
                    // without the ball becomes its team's active player, unless it is one of the
                    // three takers.
                    if (this.nearestToBall
                            && !this.team.inPossession
                            && (this != SoccerCanvas.takerOne
                                    && this != SoccerCanvas.takerTwo
                                    && this != SoccerCanvas.takerThree)) {
                        this.becomeActive();
                    }

                    if (!this.inPenaltyArea) {
                        this.decideAction();
                    }
                    break;
                default:
                    break;
            }

            return true;
        }
    }

    public void updatePhysics() {
        // Both lazy caches are invalidated once per tick here. distanceToGoal and
        // findNearestOpponent then fill them at most once until the next physics update.
        this.cachedGoalDistance = -1;
        this.nearestOpponentSlot = -1;
        // Whole-unit offsets from this player to the ball. They feed distanceToBall and dirToBall,
        // which most later tests read.
        int dx = this.ball.posX - this.posX >> 8;
        int dy = this.ball.posY - this.posY >> 8;
        this.distanceToBall = SoccerCanvas.approxHypot(dx, dy);
        this.dirToBall = directionOfAngle(SoccerCanvas.atan2Degrees(dx, dy));
        // ballInRange means within 12 units with the ball less than 20 units (5120) above the
        // player.
        this.ballInRange = this.distanceToBall <= 12 && this.ball.posZ - this.posZ > -5120;
        int reach = this.isBallOwner ? 4 : 0;
        // The owner gets 4 extra units of reach, so it keeps nearBall up to 12 units while others
        // need 8.
        this.nearBall = this.distanceToBall <= 8 + reach && this.ball.posZ - this.posZ > -5120;
        // formation[4..7] are treated as a box (minX, minY, maxX, maxY). ballInZone means the
        // ball lies strictly inside that zone.
        this.ballInZone = this.ball.posX > this.formation[4]
                && this.ball.posX < this.formation[6]
                && this.ball.posY > this.formation[5]
                && this.ball.posY < this.formation[7];
        if (Sprite.holder == this) {
            this.isBallOwner = true;
        } else {
            this.isBallOwner = false;
        }

        // distanceToBallFixed is the ball distance in whole units scaled back up by 256; the
        // thresholds compared against it later (12800, 15360, 25600) are therefore 50,
        // 60 and 100 units.
        this.distanceToBallFixed = this.distanceToBall << 8;
        // Example: stat 1 of 5 gives (5<<8) - 768 = 512.
        this.baseSpeed = (playerStats[this.team.teamIndex][this.slotIndex][1] << 8) - 768;
        if (this.role == 0) {
            this.moveSpeed = 1024;
        } else {
            this.moveSpeed = this.baseSpeed;
        }

        // A stat of 6 gives exactly 768, which is raised to 848. Other values pass unchanged.
        if (this.moveSpeed == 768) {
            this.moveSpeed = 848;
        }

        // Everyone moves at 1024 in play mode 33, and in a shootout that follows scene 33 until
        // shootoutLimit.
        if (SoccerCanvas.playMode == 33
                || SoccerCanvas.lastSceneId == 33
                        && SoccerCanvas.playMode == 101
                        && SoccerCanvas.sceneTicks <= SoccerCanvas.shootoutLimit) {
            this.moveSpeed = 1024;
        }

        // Higher stats give a smaller reactionDelay and pressDelay. These feed tick counts for
        // cooldowns and pass timing, so a better player waits fewer ticks. pressDelay is capped at
        // 5.
        this.reactionDelay = (byte) (9 - playerStats[this.team.teamIndex][this.slotIndex][2]);
        this.pressDelay = (byte) (9 - playerStats[this.team.teamIndex][this.slotIndex][4]);
        if (this.pressDelay > 5) {
            this.pressDelay = 5;
        }

        // In open play the power-bar speed is stat 3 minus 2, at least 1. For example, stat 8
        // gives a step of 6 pixels per frame, and every other mode uses 3.
        if (SoccerCanvas.playMode == 4) {
            this.powerCursorSpeed = playerStats[this.team.teamIndex][this.slotIndex][3] - 2;
            if (this.powerCursorSpeed <= 1) {
                this.powerCursorSpeed = 1;
            }
        } else {
            this.powerCursorSpeed = 3;
        }

        // speedBoost is a one-tick boost. It is read and then cleared here, and shadowBall or
        // blockShot must set it again each tick.
        if (this.speedBoost) {
            this.moveSpeed += 128;
        }

        this.speedBoost = false;
        // Dribbling costs 256 of speed while the ball is at the feet.
        if (this.isBallOwner && this.nearBall) {
            this.moveSpeed -= 256;
        }

        if (this.isBallOwner) {
            this.possessionTicks++;
        } else {
            this.possessionTicks = 0;
        }

        // blockedDirs is rebuilt from scratch every physics tick. Only blockHolderDirection may set
        // entries afterwards, and the chase and runToPassAim routines clear the heading they are
        // using.
        for (int dir = 0; dir < 8; dir++) {
            this.blockedDirs[dir] = false;
        }

        // Only open-play chasers near the ball, or within 30 units of it, look for a holder in
        // their path, and never during a set piece.
        if (SoccerCanvas.playMode == 4
                && (this.nearestToBall || this.distanceToBall < 30)
                && !this.isBallOwner
                && !Sprite.inSetPiece) {
            this.blockHolderDirection();
        }

        // A pending kick request is dropped as soon as someone else has the ball.
        if (this.actionType != 0 && Sprite.holder != null && Sprite.holder != this) {
            this.actionType = 0;
        }
    }

    /**
     * On the light path isBallOwner, ballInRange, ballInZone and the two lazy caches are not
     * refreshed and keep their last full-update values.
     */
    public void decideAction() {
        this.ticksSinceAiUpdate++;
        // fullUpdate is 0 (the light path) only for an idle, non-selected AI player with no duty
        // this tick. Such a player gets only the cheap ball distance update. Every fourth tick
        // (ticksSinceAiUpdate % 4 == 3), slots 2 and 3, and any special or shootout play mode force
        // the full update instead.
        int fullUpdate = !this.hasBall
                        && this.actionType == 0
                        && this != mainPlayer
                        && this != receiverMarker
                        && (this.isWaiting() || this.isAnimatingMove())
                        && !this.nearestToBall
                        && this.aiState != 15
                        && this.nextAiState != 15
                        && this.aiState != 18
                        && this.nextAiState != 18
                        && this.ticksSinceAiUpdate % 4 != 3
                        && (this.slotIndex != 2 && this.slotIndex != 3 || this.team.inPossession)
                        && SoccerCanvas.playMode != 34
                        && SoccerCanvas.playMode != 36
                        && SoccerCanvas.playMode != 35
                        && SoccerCanvas.playMode != 1
                        && SoccerCanvas.playMode != 11
                        && (SoccerCanvas.playMode != 101 || SoccerCanvas.sceneTicks > SoccerCanvas.shootoutLimit)
                ? 0
                : 1;
        if (fullUpdate != 0) {
            this.updatePhysics();
        } else {
            int dx = this.ball.posX - this.posX >> 8;
            int dy = this.ball.posY - this.posY >> 8;
            this.distanceToBall = SoccerCanvas.approxHypot(dx, dy);
            this.dirToBall = directionOfAngle(SoccerCanvas.atan2Degrees(dx, dy));
            // The light path's nearBall ignores the owner's extra reach, since an idle non-owner
            // never needs it.
            this.nearBall = this.distanceToBall <= 8 && this.ball.posZ - this.posZ > -5120;
        }

        // A selected player on a team with controlMode other than 1 is driven by input through
        // chooseMovement. The goalkeeper is excluded and handled by its own states.
        if (this.team.controlMode != 1 && this.hasBall) {
            if (this != SoccerCanvas.goalkeeper) {
                // Kick keys are honoured only when the team has the ball or pressState is 0.
                // Otherwise chooseMovement clears actionType.
                this.chooseMovement(this.team.inPossession || Sprite.pressState == 0);
            }
        } else if (this.animState < 5000
                && (this.isWaiting() || this.isAnimatingMove())
                && this.actionType == 0
                && this != mainPlayer
                && this != receiverMarker
                && this.role != 0
                && fullUpdate != 0) {
            // Resetting the counter means the forced full update comes again three ticks later, so
            // an idle AI player re-decides every fourth tick at the latest.
            this.ticksSinceAiUpdate = 0;
            this.updateAiState();
        }

        // Animation runs on both paths every tick. This is where movement and kicks actually
        // happen.
        this.updateAnimation();
    }

    /**
     * Switches to a new animation state. stateTicks restarts at 0, animDone is cleared and
     * baseFrame is set to the first frame of the state's strip before the frame is picked.
     */
    public void setMode(int animState) {
        // This tests the state being left. Highlight is cleared only when the old state was
        // neither standing nor running.
        if (!this.isAnimatingMove() && !this.isWaiting()) {
            this.setHighlight(false);
        }

        // animDone is cleared first, and states 204..207 below set it back to true at once.
        this.animDone = false;
        this.stateTicks = 0;
        this.lastAnimState = this.animState;
        this.animState = animState;
        switch (animState) {
            case 0:
            case 5000:
                this.baseFrame = 76;
                break;
            case 1:
            case 61:
                this.baseFrame = 81;
                break;
            case 5:
                this.baseFrame = 0;
                break;
            case 6:
            case 7:
                this.baseFrame = 38;
                break;
            case 9:
            case 10:
                this.baseFrame = 34;
                break;
            case 13:
                this.baseFrame = 22;
                break;
            case 14:
                this.baseFrame = 38;
                break;
            case 15:
            case 16:
                this.baseFrame = 30;
                break;
            case 19:
                this.baseFrame = 22;
                break;
            case 20:
            case 21:
                this.baseFrame = 30;
                break;
            case 24:
                this.baseFrame = 49;
                break;
            case 27:
            case 28:
                this.baseFrame = 5;
                break;
            case 29:
            case 30:
                this.baseFrame = 13;
                break;
            case 34:
                this.baseFrame = 38;
                break;
            case 47:
            case 48:
                this.baseFrame = 71;
                break;
            case 49:
                this.baseFrame = 46;
                break;
            case 54:
                this.baseFrame = 17;
                break;
            case 57:
                this.baseFrame = 55;
                break;
            case 59:
            case 60:
                this.baseFrame = 89;
                break;
            case 62:
                this.baseFrame = 75;
                break;
            case 63:
                this.baseFrame = 67;
                break;
            case 64:
                this.baseFrame = 69;
                break;
            case 65:
                this.baseFrame = 62;
                break;
            case 67:
                this.baseFrame = 76;
                break;
            case 140:
                this.baseFrame = 0;
                break;
            case 141:
                this.baseFrame = 5;
                break;
            case 142:
                this.baseFrame = 6;
                break;
            case 143:
                this.baseFrame = 11;
                break;
            case 144:
                this.baseFrame = 13;
                break;
            case 145:
                this.baseFrame = 15;
                break;
            case 146:
                this.baseFrame = 17;
                break;
            case 147:
                this.baseFrame = 19;
                break;
            case 148:
                this.baseFrame = 21;
                break;
            case 149:
                this.baseFrame = 23;
                break;
            case 150:
                this.baseFrame = 25;
                break;
            case 151:
                this.baseFrame = 27;
                break;
            case 152:
                this.baseFrame = 29;
                break;
            case 153:
                this.baseFrame = 30;
                break;
            case 154:
                this.baseFrame = 31;
                break;
            case 155:
                this.baseFrame = 33;
                break;
            case 201:
                this.baseFrame = 40;
                break;
            case 202:
                this.baseFrame = 45;
                break;
            case 203:
                this.baseFrame = 35;
                break;
            // These turn states set no baseFrame, so they keep the previous strip, and they start
            // with animDone already true.
            case 204:
            case 205:
                this.animDone = true;
                break;
            case 206:
            case 207:
                this.animDone = true;
                break;
            case 5001:
                this.baseFrame = 52;
                break;
            case 5002:
                this.baseFrame = 59;
                break;
            default:
                this.baseFrame = 0;
        }

        // Role 0 uses a separate frame layout, so its frames are picked by setKeeperAnimation.
        if (this.role != 0) {
            this.setAnimation();
        } else {
            this.setKeeperAnimation();
        }
    }

    public void handleActionInput(Sprite ballSprite) {
        // becomeActive zeroes frameCounter on a key-driven side. Actions are therefore ignored for
        // the first four reads after switching players, so a key still held from before does not
        // fire.
        if (this.frameCounter < 4) {
            this.actionType = 0;
            savedAction = 0;
        } else if (!this.isBallOwner && this.actionType == 0 && savedAction != 0) {
            // A key pressed while the ball was on its way is replayed here once this player has no
            // action of its own.
            this.actionType = savedAction;
        } else {
            // New requests are read only when no action is pending, so the first key pressed wins
            // until the action is used or cleared.
            if ((this.team.inPossession || Sprite.pressState == 0) && this.actionType == 0) {
                // 256, 512 and 1024 are key bitmasks. 256 is the quick pass (action 40), 512 is the
                // long pass (4, or 5 from beside the opponents' box), and 1024 is the shot (6). A
                // shot also restarts the power-bar cursor from the left.
                if (SoccerCanvas.hasKey(256)) {
                    this.actionType = 40;
                    if (!this.isBallOwner) {
                        savedAction = this.actionType;
                    }
                } else if (SoccerCanvas.hasKey(512)) {
                    if (this.isHolderBesideBox()) {
                        this.actionType = 5;
                    } else {
                        this.actionType = 4;
                    }

                    if (!this.isBallOwner) {
                        savedAction = this.actionType;
                    }
                } else if (SoccerCanvas.hasKey(1024)) {
                    this.actionType = 6;
                    powerCursorStep = 0;
                    if (!this.isBallOwner) {
                        savedAction = this.actionType;
                    }
                }
            }

            // Holding the key charges kickCharge one step per tick, capped at 12. This later
            // selects the shot height and the pass length.
            if (this.actionType == 6 && SoccerCanvas.isKeyHeld(1024)
                    || (this.actionType == 5 || this.actionType == 4) && SoccerCanvas.isKeyHeld(512)) {
                if (this.kickCharge++ > 12) {
                    this.kickCharge = 12;
                }
            }
        }
    }

    public int distanceTo(int index) {
        // predictedBallPos holds predicted ball points as x,y,z triples. (index<<1)+index is
        // index*3, so index 0 reads elements 0 and 1, and index 1 reads elements 3 and 4.
        ++index;
        return SoccerCanvas.approxHypot(
                Sprite.predictedBallPos[(index - 1 << 1) + (index - 1)] - this.posX >> 8,
                Sprite.predictedBallPos[(index - 1 << 1) + (index - 1) + 1] - this.posY >> 8);
    }

    /**
     * Same x,y lookup as distanceTo, returning the direction index 0..7 from this player toward
     * the predicted point.
     */
    public int directionTo(int index) {
        ++index;
        return directionOfAngle(
                SoccerCanvas.atan2Degrees(
                        Sprite.predictedBallPos[(index - 1 << 1) + (index - 1)] - this.posX >> 8,
                        Sprite.predictedBallPos[(index - 1 << 1) + (index - 1) + 1] - this.posY >> 8));
    }

    /**
     * Direction index from this player to the centre of the goal it attacks, x 1040 units when
     * reversed and 0 otherwise.
     */
    public int directionToGoal() {
        return directionOfAngle(
                SoccerCanvas.atan2Degrees(
                        (this.team.reversed ? 266240 : 0) - this.posX >> 8, 76800 - this.posY >> 8));
    }

    /**
     * Raw degrees from the ball, not the player, to the centre of the attacked goal, narrowed to
     * short.
     */
    public short goalAngle() {
        return (short)
                SoccerCanvas.atan2Degrees(
                        (this.team.reversed ? 266240 : 0) - SoccerCanvas.ball.posX >> 8,
                        76800 - SoccerCanvas.ball.posY >> 8);
    }

    /**
     * Tries a header or volley for a non-owner with a pending kick. It succeeds only when the ball
     * is not rising and will be within reach at a playable height.
     */
    public boolean tryAirKick() {
        if (this.actionType == 0) {
            return false;
        } else if (Sprite.inSetPiece && this.role != 0) {
            return false;
        } else if (this.ball.velZ < 0) {
            // velZ below 0 means the ball is still going up, since negative z is height. Only a
            // level or falling ball can be met.
            return false;
        } else {
            if (!this.isBallOwner && this.actionType != 0) {
                // predictedBallPos[2] is the z of the first predicted point. Its negation in whole
                // units is how high the ball will be.
                int ballHeight = -(Sprite.predictedBallPos[2] >> 8);
                // The height test accepts 8..19 and 21..29 units. At exactly 20 both comparisons
                // are strict at zero, so that height fails.
                boolean guarded = this.distanceTo(0) <= 12
                        && (ballHeight - 20 > 0 && ballHeight - 20 < 10 || ballHeight - 20 < 0 && 20 - ballHeight <= 12);
                if (!guarded) {
                    return false;
                }

                // A pass request becomes action 2, later released as volleyPass. Any other request
                // becomes action 7, later released through shootAt.
                if (this.actionType != 40 && this.actionType != 4 && this.actionType != 5) {
                    this.actionType = 7;
                } else {
                    this.actionType = 2;
                }

                quickKick = SoccerCanvas.randomRange(0, 2) < 1;
                if (!quickKick) {
                    this.setMode(24);
                    this.savedDirection = this.direction;
                } else {
                    // The quick variant lifts the ball to 22 units (5632) so the contact animation
                    // lines up with it.
                    this.setMode(49);
                    this.savedDirection = this.direction;
                    this.ball.posZ = -5632;
                }

                // A headed or volleyed ball is no longer aimed at a receiver, so mainPlayer and
                // receiverMarker are cleared.
                mainPlayer = null;
                receiverMarker = null;
                return true;
            } else {
                return false;
            }
        }
    }

    /**
     * reached is true when the player is nearer to predicted point 0 than to the ball, with the
     * ball within reach: nearBall for the owner, ballInRange otherwise.
     */
    public boolean wantsToShoot() {
        int reached = this.distanceToBall > this.distanceTo(0)
                        && (this.isBallOwner ? this.nearBall : this.ballInRange)
                ? 1
                : 0;
        // A key-driven side (controlMode 0) fires on key release, on full charge, or on contact. A
        // controlMode 1 side fires as soon as the action is set.
        return this.actionType == 6 && this.team.controlMode == 0 && (!SoccerCanvas.isKeyHeld(1024) || this.kickCharge >= 12 || reached != 0)
                || this.actionType == 6 && this.team.controlMode == 1
                || this.actionType == 5 && this.team.controlMode == 0 && (!SoccerCanvas.isKeyHeld(512) || this.kickCharge >= 12 || reached != 0)
                || this.actionType == 5 && this.team.controlMode == 1
                || this.actionType == 4 && this.team.controlMode == 0 && (!SoccerCanvas.isKeyHeld(512) || this.kickCharge >= 12 || reached != 0)
                || this.actionType == 4 && this.team.controlMode == 1
                || this.actionType == 6 && this.team.controlMode == 0 && this.isBallInOwnQuarter();
    }

    public boolean tryKick() {
        if (this.actionType == 0) {
            return false;
        } else if (SoccerCanvas.playMode != 4 && this != SoccerCanvas.goalkeeper) {
            // Kicks happen only in open play (mode 4). SoccerCanvas.goalkeeper is the exception
            // and may kick in any mode.
            return false;
        } else if (Sprite.inSetPiece && this.role != 0) {
            return false;
        } else if (this.actionType == 99) {
            // Action 99 is the goalkeeper throw. It faces kickDirection and starts animation 57,
            // which releases the ball on its first tick.
            this.direction = this.kickDirection;
            this.setMode(57);
            return true;
        } else if (this.role != 0 && this.tryAirKick()) {
            return true;
        } else {
            int dist = this.distanceToBall;
            int distTo0 = this.distanceTo(0);
            boolean aligned = SoccerCanvas.isNearAngle(this.dirToBall, this.directionTo(0));
            int boost = this.isBallOwner ? 4 : 0;
            // inContact also needs the z of the second predicted point to be within 10 units
            // (2560) above the player, so a ball passing overhead is not kicked.
            int inContact = ((aligned && dist <= 12) || distTo0 <= 8 + boost)
                            && Sprite.predictedBallPos[5] - this.posZ > -2560
                    ? 1
                    : 0;
            // A quick pass also needs the ball within 6 units of the player's own height.
            if (this.actionType == 40 && Math.abs(this.ball.posZ - this.posZ) >> 8 <= 6) {
                // When the pass direction is roughly opposite the facing, the player first turns
                // by two steps through tryTurnWithBall. The kick itself comes on a later tick.
                if (SoccerCanvas.isNearAngle(this.direction, this.passDir)) {
                    this.kickDirection =
                            SoccerCanvas.isWithinThree(this.direction, this.passDir)
                                    ? SoccerCanvas.wrapIndex(this.direction + 2, 8)
                                    : SoccerCanvas.wrapIndex(this.direction - 2, 8);
                    if (this.isBallOwner) {
                        return this.tryTurnWithBall(false);
                    }
                } else if (inContact != 0) {
                    // Starts the kick animation. The ball leaves the foot on a later tick, when
                    // updateAnimation reaches that state's release tick.
                    return this.handleKickAt(this, this.passDir);
                }
            } else if (this.wantsToShoot()) {
                this.rememberedDir = -1;
                int target = this.passDir;
                // Shots, crosses and any action from the own quarter aim at the goal rather than
                // at the stick direction.
                if (this.actionType == 6 || this.isBallInOwnQuarter() || this.actionType == 5) {
                    target = this.directionToGoal();
                }

                if (SoccerCanvas.isNearAngle(this.direction, target)) {
                    this.kickDirection = target;
                    return this.tryTurnWithBall(false);
                }

                if (inContact != 0) {
                    return this.handleKickAt(this, target);
                }
            }

            return false;
        }
    }

    public boolean tryControlBall() {
        // tryControlBall handles taking control of a loose ball. It never applies while someone
        // holds it, outside open play, or beyond 50 units.
        if (Sprite.holder != null) {
            return false;
        } else if (SoccerCanvas.playMode != 4) {
            return false;
        } else if (this.distanceToBall > 50) {
            return false;
        } else if (Sprite.inSetPiece && this.role != 0) {
            return false;
        } else if (!this.isBallOwner && this.actionType == 0) {
            int turningTouch = 0;
            int plainTrap = 0;
            // Players of the computer side (only role other than 0 while rotateControls is on)
            // get a random first-touch direction. With no opponent ahead they, and with
            // rotateControls on the other side's outfield players too, turn to face the attacking
            // direction (2 or 6).
            if (rotateControls) {
                if (this.role != 0) {
                    if (this.team.controlMode == 1) {
                        int rnd = SoccerCanvas.randomRange(0, 2);
                        if (!this.hasNearbyOpponent()) {
                            this.kickDirection = this.team.reversed ? 2 : 6;
                        } else if (rnd == 0) {
                            this.kickDirection = 0;
                        } else if (rnd == 1) {
                            this.kickDirection = 4;
                        }
                    } else if (!this.hasNearbyOpponent()) {
                        this.kickDirection = this.team.reversed ? 2 : 6;
                    }
                }
            } else if (this.team.controlMode == 1) {
                int rnd = SoccerCanvas.randomRange(0, 2);
                if (!this.hasNearbyOpponent()) {
                    this.kickDirection = this.team.reversed ? 2 : 6;
                } else if (rnd == 0) {
                    this.kickDirection = 0;
                } else if (rnd == 1) {
                    this.kickDirection = 4;
                }
            }

            // Ball more than 10 units up. An airborne ball can only be trapped, never collected
            // with a turn.
            int airborne = this.ball.posZ <= -2560 ? 1 : 0;
            int dist = this.distanceToBall;
            this.distanceTo(0);
            int facing = this.dirToBall;
            boolean aligned = SoccerCanvas.isNearAngle(facing, this.directionTo(0));
            // turningTouch is a turning first touch: a direction is wanted and differs from the
            // current facing, so the player collects the ball and turns in one move.
            if (this.kickDirection != -1
                    && airborne == 0
                    && this.direction != this.kickDirection
                    && Sprite.shotState != 1) {
                int notAligned = !SoccerCanvas.isNearAngle(facing, this.direction) ? 1 : 0;
                turningTouch = ((aligned && dist <= 12) || dist <= 8)
                                && notAligned != 0
                                && this.ball.posZ > -2560
                        ? 1
                        : 0;
            } else if (this.kickDirection == -1
                    || this.kickDirection != -1 && this.direction == this.kickDirection
                    || airborne != 0) {
                // plainTrap is a plain trap. It is stricter unless the wanted direction differs
                // from ballTravelDir.
                if (this.kickDirection != -1
                        && !SoccerCanvas.isNearAngle(this.kickDirection, ballTravelDir)
                        && airborne == 0) {
                    plainTrap = aligned && Sprite.predictedBallPos[5] - this.posZ > -5120 ? 1 : 0;
                } else {
                    plainTrap = ((aligned && dist <= 12) || dist <= 8)
                                    && Sprite.predictedBallPos[5] - this.posZ > -5120
                            ? 1
                            : 0;
                }

                // A player more than 5 units off the ground cannot trap a ball that is not
                // falling.
                if (this.posZ < -1280 && this.ball.velZ <= 0) {
                    plainTrap = 0;
                }
            }

            if (plainTrap == 0 && turningTouch == 0) {
                return false;
            } else if (this == receiverMarker) {
                // receiverMarker is the opponent sent to contest the pass, and it never takes
                // control through this path.
                return false;
            } else {
                // Any successful first touch ends the current pass, so both pass roles are
                // released.
                mainPlayer = null;
                receiverMarker = null;
                if (turningTouch != 0) {
                    this.takeBallTwice();
                    return this.tryTurnWithBall(true);
                } else {
                    if (plainTrap != 0) {
                        boolean notAligned = !SoccerCanvas.isNearAngle(this.direction, ballTravelDir)
                                && Sprite.ballState != 4
                                && Sprite.ballState != 2
                                && Sprite.ballState != 7;
                        if (notAligned) {
                            if (this.kickDirection == -1) {
                                // With no wanted direction, the side trap 47 or 48 is picked by
                                // which side the ball lies on relative to the facing.
                                this.setMode(SoccerCanvas.isWithinThree(this.direction, this.dirToBall) ? 47 : 48);
                            } else {
                                this.takeBallTwice();
                                this.setMode(1);
                                this.snapToBall();
                                this.stepWithBall();
                            }

                            this.savedDirection = this.direction;
                        } else {
                            // The trap animation differs by role. Both routes end in
                            // takeBall, which hands possession to this player.
                            if (this.role == 0) {
                                // 203 is the goalkeeper trap and 5 the outfield trap. Both place
                                // the ball and call takeBall again on their first animation tick.
                                this.setMode(203);
                            } else {
                                this.setMode(5);
                            }

                            this.savedDirection = this.dirToBall;
                            this.possessionTicks = 0;
                            this.takeBall();
                        }
                    }

                    return true;
                }
            }
        } else {
            return false;
        }
    }

    /**
     * Zeroes the shared Sprite.velX and velY, then re-places ball and player together.
     */
    public void resetRun() {
        Sprite.velX = 0;
        Sprite.velY = 0;
        this.snapToBall();
    }

    /**
     * The ball moves a quarter of a table step forward and the player is set three quarters of a
     * step behind it. The ball ends three quarters of a step ahead along the facing. sinTable2
     * drives x and cosTable2 drives y, indexed by direction.
     */
    public void snapToBall() {
        this.ball.posX += SoccerCanvas.sinTable2[this.direction] / 4;
        this.ball.posY += SoccerCanvas.cosTable2[this.direction] / 4;
        this.posX = this.ball.posX - SoccerCanvas.sinTable2[this.direction] * 3 / 4;
        this.posY = this.ball.posY - SoccerCanvas.cosTable2[this.direction] * 3 / 4;
    }

    /**
     * max is tested first, so if min exceeds max the result is max.
     */
    public static int clampInt(int value, int min, int max) {
        if (value > max) {
            return max;
        } else {
            return value < min ? min : value;
        }
    }

    public void nudgeToBall(int dir, int dirOffset) {
        // Two nudges are made: first along direction dir+dirOffset (wrapped to 0..7), then along
        // dir. Each moves toward the ball by a third, or a sixth on diagonals, capped at one unit
        // (256) per axis.
        this.stepDirection(SoccerCanvas.wrapIndex(dir + dirOffset, 8));
        this.stepDirection(dir);
    }

    /**
     * Moves only along the axes the direction uses. For example, a ball 900 fixed-point units away
     * on x moves the player 256 for direction 0 (900/3 = 300, capped) and 150 for a diagonal
     * (900/6).
     */
    public void stepDirection(int dir) {
        switch (dir) {
            case 0:
            case 4:
                this.posX += clampInt((this.ball.posX - this.posX) / 3, -256, 256);
                break;
            case 1:
            case 3:
            case 5:
            case 7:
                angleOfDirection(dir);
                this.posX += clampInt((this.ball.posX - this.posX) / 6, -256, 256);
                this.posY += clampInt((this.ball.posY - this.posY) / 6, -256, 256);
                break;
            case 2:
            case 6:
                this.posY += clampInt((this.ball.posY - this.posY) / 3, -256, 256);
                break;
            default:
                break;
        }
    }

    /**
     * Turns the owner toward kickDirection with the ball. The branch depends on how far the wish
     * is from the facing, tested by isNearAngle, isTwoStep and isOneStep. It returns true when a
     * turn started.
     */
    public boolean tryTurnWithBall(boolean force) {
        if (Sprite.inSetPiece && this.role != 0) {
            return false;
        } else if (this == SoccerCanvas.goalkeeper) {
            return false;
        } else {
            // All turns need the ball within 8 units and below 10 units.
            int close = this.distanceToBall <= 8 && this.ball.posZ > -2560 ? 1 : 0;
            if (close == 0) {
                return false;
            } else {
                // This branch reverses the facing to direction+4. Both inner arms do the same
                // steps.
                if (Sprite.holder == this
                        && this.kickDirection != -1
                        && SoccerCanvas.isNearAngle(this.kickDirection, this.direction)) {
                    if (this.nearBall || force) {
                        this.savedDirection = this.kickDirection;
                        Sprite.velX = 0;
                        Sprite.velY = 0;
                        if (SoccerCanvas.isWithinThree(this.direction, this.kickDirection)) {
                            int newDir = SoccerCanvas.wrapIndex(this.direction + 4, 8);
                            SoccerCanvas.ball.applyAction(this, 5);
                            this.direction = newDir;
                            this.setMode(this.role == 0 ? 142 : 1);
                            this.snapToBall();
                            this.stepWithBall();
                        } else {
                            int newDir = SoccerCanvas.wrapIndex(this.direction + 4, 8);
                            SoccerCanvas.ball.applyAction(this, 5);
                            this.direction = newDir;
                            this.setMode(this.role == 0 ? 142 : 1);
                            this.snapToBall();
                            this.stepWithBall();
                        }

                        return true;
                    }
                } else if (Sprite.holder == this
                        && this.kickDirection != -1
                        && SoccerCanvas.isTwoStep(this.kickDirection, this.direction)) {
                    if (close != 0 || force) {
                        int turn;
                        if (SoccerCanvas.isWithinThree(this.direction, this.kickDirection)) {
                            turn = 0;
                        } else {
                            turn = 1;
                        }

                        Sprite.velX = 0;
                        Sprite.velY = 0;
                        int step;
                        int anim;
                        if (turn != 0) {
                            step = -1;
                            anim = 3;
                        } else {
                            step = 1;
                            anim = 7;
                        }

                        // A two-step turn rotates by two indices at once and enters the short turn
                        // state 61, which hands back to running on its next tick.
                        SoccerCanvas.ball.applyAction(this, 5);
                        this.direction = SoccerCanvas.wrapIndex(this.direction + step * 2, 8);
                        this.setMode(this.role == 0 ? 142 : 61);
                        this.animDir = anim;
                        this.snapToBall();
                        this.stepWithBall();
                        this.showTurnFrame(false);
                        return true;
                    }
                } else if (Sprite.holder == this
                        && this.kickDirection != -1
                        && SoccerCanvas.isOneStep(this.kickDirection, this.direction)) {
                    if ((this.nearBall || force) && this.kind == 0) {
                        Sprite.velX = 0;
                        Sprite.velY = 0;
                        SoccerCanvas.ball.applyAction(this, 5);
                        if (SoccerCanvas.isWithinThree(this.direction, this.kickDirection)) {
                            this.direction = SoccerCanvas.wrapIndex(this.direction + 1, 8);
                            this.animDir = 3;
                        } else {
                            this.direction = SoccerCanvas.wrapIndex(this.direction - 1, 8);
                            this.animDir = 7;
                        }

                        // The one-step turn also moves the player 768 along the new facing this
                        // tick, so it gains ground while turning.
                        this.moveSpeed = 768;
                        int angle = angleOfDirection(this.direction);
                        this.posX += SoccerCanvas.cosTable[angle] * this.moveSpeed >> 8;
                        this.posY += SoccerCanvas.sinTable[angle] * this.moveSpeed >> 8;
                        this.setMode(61);
                        this.snapToBall();
                        this.stepWithBall();
                        this.showTurnFrame(false);
                        return true;
                    }

                    // Kind 1 sprites snap straight to kickDirection and drop the ball at their own
                    // position instead of stepping.
                    if ((this.nearBall || force) && this.kind == 1) {
                        if (this.animState == 1) {
                            this.posX += SoccerCanvas.cosTable[angleOfDirection(this.direction)] * this.moveSpeed >> 8;
                            this.posY += SoccerCanvas.sinTable[angleOfDirection(this.direction)] * this.moveSpeed >> 8;
                        }

                        this.direction = this.kickDirection;
                        this.setMode(this.role == 0 ? 142 : 1);
                        this.ball.posX = this.posX;
                        this.ball.posY = this.posY;
                        if (this.nearBall) {
                            SoccerCanvas.ball.applyAction(this, 5);
                        }

                        return true;
                    }
                }

                return false;
            }
        }
    }

    /**
     * Picks the kick animation from actionType and the angle between the facing and aimDir. Wide
     * angles use the separate 9/10, 15/16 and 20/21 strips.
     */
    public boolean handleKickAt(Sprite target, int aimDir) {
        if (this.actionType == 40) {
            if (SoccerCanvas.isTwoStep(this.direction, aimDir)) {
                if (SoccerCanvas.isWithinThree(this.direction, aimDir)) {
                    this.setMode(10);
                } else {
                    this.setMode(9);
                }
            } else if (this.direction == aimDir) {
                this.setMode(6);
            } else if (SoccerCanvas.isWithinThree(this.direction, aimDir)) {
                this.setMode(7);
            } else {
                this.setMode(6);
            }

            if (this.role == 0) {
                this.setMode(201);
            }
        } else if (this.actionType != 4 && this.actionType != 5) {
            if (this.actionType == 6) {
                int goalDir = this.directionToGoal();
                if (SoccerCanvas.isTwoStep(this.direction, goalDir)) {
                    if (SoccerCanvas.isWithinThree(this.direction, goalDir)) {
                        this.setMode(16);
                    } else {
                        this.setMode(15);
                    }
                } else if (this.kickCharge <= 4) {
                    // A shot charged to 4 or less uses strip 14 and a stronger one strip 13. Both
                    // release on tick 1.
                    this.setMode(14);
                } else {
                    this.setMode(13);
                }

                if (this.role == 0) {
                    this.setMode(202);
                }

                this.possessionTicks = 0;
            }
        } else {
            // A long pass from outside the own quarter is sent toward the chosen pass target rather
            // than the requested direction.
            if (this.actionType == 4 && !this.isBallInOwnQuarter()) {
                aimDir = this.passDir;
            }

            if (SoccerCanvas.isTwoStep(this.direction, aimDir)) {
                if (SoccerCanvas.isWithinThree(this.direction, aimDir)) {
                    this.setMode(21);
                } else {
                    this.setMode(20);
                }
            } else {
                this.setMode(19);
            }

            if (this.role == 0) {
                this.setMode(202);
            }
        }

        // Halving the shared velocity slows the run as the kick starts.
        Sprite.velX /= 2;
        Sprite.velY /= 2;
        return true;
    }

    /**
     * 255 is the mask of all eight direction keys read in pickDirection. Only a key-driven side
     * counts.
     */
    public boolean directionKeyHeld() {
        return SoccerCanvas.isKeyHeld(255) && this.team.controlMode == 0;
    }

    /**
     * Returns -1 when no direction key is held. The first held key in the order 1, 2, 4, ... 128
     * wins.
     */
    public int pickDirection() {
        int pick = -1;
        // Each of the eight direction keys maps to its own index. Under rotateControls only two
        // keys are read, and they rotate the current direction by one step, wrapped with &7.
        if (!rotateControls) {
            if (SoccerCanvas.isKeyHeld(1)) {
                pick = 0;
            } else if (SoccerCanvas.isKeyHeld(2)) {
                pick = 1;
            } else if (SoccerCanvas.isKeyHeld(4)) {
                pick = 2;
            } else if (SoccerCanvas.isKeyHeld(8)) {
                pick = 3;
            } else if (SoccerCanvas.isKeyHeld(16)) {
                pick = 4;
            } else if (SoccerCanvas.isKeyHeld(32)) {
                pick = 5;
            } else if (SoccerCanvas.isKeyHeld(64)) {
                pick = 6;
            } else if (SoccerCanvas.isKeyHeld(128)) {
                pick = 7;
            }
        } else if (SoccerCanvas.isKeyHeld(4)) {
            // The byte cast followed by &7 keeps the result in 0..7 when turning left from 0. For
            // example, (0 - 1) & 7 is 7.
            pick = (byte) (this.direction + 1) & 7;
        } else if (SoccerCanvas.isKeyHeld(64)) {
            pick = (byte) (this.direction - 1) & 7;
        }

        return pick;
    }

    public void chooseMovement(boolean actionsAllowed) {
        this.kickDirection = -1;
        if (this.directionKeyHeld()) {
            this.kickDirection = this.pickDirection();
            this.rememberedDir = this.kickDirection;
            // A goalkeeper without the ball does not keep the stick direction after the key is
            // released.
            if (this.role == 0 && !this.isBallOwner) {
                this.rememberedDir = -1;
            }
        }

        if (!rotateControls) {
            // The remembered direction is dropped once the player faces it with no key held, so a
            // short tap steers until the turn is complete.
            if (this.rememberedDir != -1
                    && this.kickDirection == -1
                    && this.rememberedDir == this.direction) {
                this.rememberedDir = -1;
            }

            if (this.rememberedDir != -1) {
                this.kickDirection = this.rememberedDir;
            }
        }

        // The kick charge starts at 2 whenever no chargeable action is active, so each charge
        // begins from the same level.
        if (this.actionType != 6 && this.actionType != 5 && this.actionType != 4) {
            this.kickCharge = 2;
        }

        if (actionsAllowed) {
            this.handleActionInput(this);
            if (this.kickDirection != -1) {
                this.hasPassDir = true;
                this.passDir = this.kickDirection;
            }

            // With no stick input this tick and none stored, the pass goes where the player faces.
            if (this.passDir == -1 || !this.hasPassDir) {
                this.passDir = this.direction;
            }
        } else {
            this.actionType = 0;
            this.passDir = this.direction;
        }

        // In rotateControls mode the pass always goes where the player faces. Key 128 starts ball
        // control once.
        if (rotateControls && !controlsBallStart) {
            if (SoccerCanvas.hasKey(128)) {
                controlsBallStart = true;
            }

            this.passDir = this.direction;
        }
    }

    /**
     * Moves only in the running states 1 and 142. While near the ball it also applies action 5,
     * which keeps the ball with the runner.
     */
    public void stepWithBall() {
        if (this.animState == 1 || this.animState == 142) {
            if (this.nearBall) {
                SoccerCanvas.ball.applyAction(this, 5);
            }

            this.posX += SoccerCanvas.cosTable[angleOfDirection(this.direction)] * this.moveSpeed >> 8;
            this.posY += SoccerCanvas.sinTable[angleOfDirection(this.direction)] * this.moveSpeed >> 8;
        }
    }

    /**
     * Moves only in the running and sidestep states 1, 142, 62 and 63. The facing is taken from
     * heading on every step.
     */
    public void stepAlongHeading() {
        directionOfAngle(this.heading);
        if (this.animState == 1 || this.animState == 142 || this.animState == 62 || this.animState == 63) {
            this.direction = directionOfAngle(this.heading);
            int angle = (this.heading + 360) % 360;
            this.posX += SoccerCanvas.cosTable[angle] * this.moveSpeed >> 8;
            this.posY += SoccerCanvas.sinTable[angle] * this.moveSpeed >> 8;
        }
    }

    /**
     * Used as a shot trigger for controlMode 1 players. Within 100 units of goal it is always
     * true, and from 101 to 130 units it depends on a random roll. For example, at 140 units it is
     * false.
     */
    public boolean wantsHeader() {
        if (this.team.controlMode != 1) {
            return false;
        } else {
            this.distanceToGoal();
            if (this.cachedGoalDistance > 100
                    && (this.cachedGoalDistance > 130 || SoccerCanvas.randomRange(0, 10) >= 5)) {
                return false;
            } else {
                return true;
            }
        }
    }

    /**
     * Per-tick animation state machine. Standing and running states decide what to do next, and
     * every other state plays out and releases its kick on a fixed tick.
     */
    public void updateAnimation() {
        // inputDriven is true for the selected player of a key-driven side. It picks the
        // input-driven branches below.
        int inputDriven = this.team.controlMode == 0 && this.hasBall ? 1 : 0;
        // The switch below still runs on the forced standing state.
        if (Sprite.outOfPlay) {
            this.setMode(0);
            this.moveSpeed = 0;
        }

        // An unselected player that runs into a loose ball, within a few ticks of a kick (under 10
        // if the ball was shot), deflects it. The ball is made free (state 11) and the player
        // staggers. A ticksSinceKick of -1 makes the rebound (action 11) set it to 20.
        if (this != Sprite.holder
                && this != Sprite.lastOwner
                && this != mainPlayer
                && this.nearestToBall
                && (this.isWaiting() || this.isAnimatingMove())
                && this.nearBall
                && (Sprite.ticksSinceKick < 4 || Sprite.ticksSinceKick < 10 && Sprite.ballState == 2)) {
            byte prevBallState = Sprite.ballState;
            Sprite.ticksSinceKick = -1;
            SoccerCanvas.ball.applyAction(null, 11);
            Sprite.lastOwner = this;
            // Only a ball in states 2 or 4 knocks the player over. Any other deflection lets the
            // normal switch below run this tick.
            if (prevBallState == 2 || prevBallState == 4) {
                if (Sprite.ballSpeed > 2048) {
                    this.setMode(this.role == 0 ? 140 : 5001);
                } else {
                    this.recoveryTicks = 5;
                    this.setMode(this.role == 0 ? 140 : 5000);
                }

                return;
            }
        }

        // States 0, 1, 140 and 142 are standing and running for outfield players and goalkeepers
        // alike.
        switch (this.animState) {
            case 0:
            case 1:
            case 140:
            case 142:
                // In play modes 11, 34 and 36 these players only keep stepping along their current
                // heading.
                if (SoccerCanvas.playMode != 11
                        && SoccerCanvas.playMode != 34
                        && SoccerCanvas.playMode != 36) {
                    // A preview receiver is meaningless while a controlMode 1 side holds the ball.
                    if (Sprite.holder != null && Sprite.holder.team.controlMode == 1) {
                        queuedPassTarget = null;
                    }

                    if (!this.isBallOwner) {
                        if (this.role == 0) {
                            // The goalkeeper picked as receiver heads for the pass aim point and
                            // faces the ball once it arrives.
                            if (mainPlayer == this) {
                                if (this.reachedTarget) {
                                    this.direction = this.dirToBall;
                                }

                                this.runToPassAim();
                                break;
                            }

                            // A key-driven goalkeeper does nothing more once anyone holds the
                            // ball.
                            if (inputDriven != 0) {
                                if (this.tryKick() || Sprite.holder != null) {
                                    break;
                                }

                                // distanceToBallFixed below 15360 means within 60 units: close
                                // enough to chase. Farther than that, the player stops.
                                if (this.distanceToBallFixed < 15360) {
                                    this.chase();
                                    if (!this.reachedTarget) {
                                        this.stepAlongHeading();
                                    }
                                    break;
                                }

                                this.setMode(140);
                                break;
                            }

                            // An AI goalkeeper returns to its formation spot. holdFormation forces
                            // role 0 onto formation[0] and formation[1].
                            this.holdFormation(this.team.inPossession ? 1 : 2);
                            if (this.tryKick() || this.reachedTarget) {
                                break;
                            }

                            this.stepAlongHeading();
                            break;
                        }

                        // Outfield player that is neither the pass receiver nor the marker.
                        if (mainPlayer != this && receiverMarker != this) {
                            if (inputDriven != 0) {
                                if (this.team.controlMode == 0) {
                                    this.queuePassReceiver();
                                }

                                if (this.tryKick()) {
                                    break;
                                }

                                // Loose ball. A player already sent after it keeps chasing, except
                                // in ball state 8.
                                if (Sprite.holder == null) {
                                    if (this.waitingForBall && Sprite.ballState != 8) {
                                        this.chase();
                                        this.stepAlongHeading();
                                        if (rotateControls) {
                                            if (this.animState == 0) {
                                                controlsBallStart = true;
                                                break;
                                            }

                                            controlsBallStart = false;
                                        }
                                        break;
                                    }

                                    if (rotateControls) {
                                        if (controlsBallStart) {
                                            this.waitingForBall = true;
                                            break;
                                        }

                                        this.setMode(0);
                                        break;
                                    }

                                    // With no input, outside open play, the selected player stands
                                    // still after 3 ticks unless autoRun is on.
                                    if (this.actionType == 0 && this.kickDirection == -1 || SoccerCanvas.playMode != 4) {
                                        if (!autoRun && this.stateTicks >= 3) {
                                            this.setMode(0);
                                        }
                                        break;
                                    }

                                    this.waitingForBall = true;
                                    break;
                                }

                                // Defending against a controlMode 1 holder.
                                if (Sprite.holder != this && Sprite.holder.team.controlMode == 1) {
                                    if (Sprite.inSetPiece && this.role != 0) {
                                        this.holdFormation(2);
                                        this.stepAlongHeading();
                                        break;
                                    }

                                    if (SoccerCanvas.playMode != 4) {
                                        // findFreeSlot returns 0 when no player of the kicker's
                                        // team is in state 9, and then this player just stands.
                                        byte freeSlot = SoccerCanvas.kickerPlayer.findFreeSlot();
                                        if (SoccerCanvas.playMode != 9 && SoccerCanvas.playResult != 9
                                                || this != SoccerCanvas.takerOne
                                                        && this != SoccerCanvas.takerTwo
                                                        && this != SoccerCanvas.takerThree) {
                                            if (freeSlot != 0) {
                                                this.markOpponent(freeSlot, -1);
                                            } else {
                                                this.setMode(0);
                                            }

                                            this.stepAlongHeading();
                                        }
                                        break;
                                    }

                                    // Within 100 units the stick steers directly. When farther
                                    // away, or after standing more than 10 ticks, the player
                                    // shadows the holder through shadowBall.
                                    if (this.distanceToBall <= 100 && (!this.isWaiting() || this.stateTicks <= 10)) {
                                        if (this.kickDirection == -1 && !SoccerCanvas.isKeyHeld(256)) {
                                            if (!this.isWaiting()) {
                                                this.setMode(this.role == 0 ? 140 : 0);
                                            }

                                            if (this.tryIntercept()) {
                                                break;
                                            }
                                        } else if (this.kickDirection != -1) {
                                            this.direction = this.kickDirection;
                                            this.heading = (short) angleOfDirection(this.direction);
                                            this.setMode(1);
                                            this.stepAlongHeading();
                                            if (this.tryIntercept()) {
                                                break;
                                            }
                                        } else if (SoccerCanvas.isKeyHeld(256)) {
                                            this.runAside(-1);
                                            this.stepAlongHeading();
                                        }
                                    } else {
                                        this.shadowBall(-1);
                                        this.stepAlongHeading();
                                        if (this.tryIntercept()) {
                                            break;
                                        }
                                    }

                                    // Pass key within 50 units (12800) of the ball arms a standing
                                    // tackle for updateAiState.
                                    if (!Sprite.inSetPiece && SoccerCanvas.isKeyHeld(256) && this.distanceToBallFixed < 12800) {
                                        this.shouldTackle = true;
                                        break;
                                    }

                                    // Shoot key within 100 units (25600) starts the sliding tackle
                                    // 54.
                                    if (!Sprite.inSetPiece && SoccerCanvas.isKeyHeld(1024) && this.distanceToBallFixed < 25600) {
                                        this.setMode(54);
                                    }
                                }
                                break;
                            }

                            // Players without input, such as AI teammates, only try a kick and
                            // keep moving.
                            if (this.tryKick()) {
                                break;
                            }

                            this.stepAlongHeading();
                            break;
                        }

                        // The pass receiver or its marker.
                        if (this.team.controlMode == 0) {
                            this.queuePassReceiver();
                        }

                        // pressState 0 ends the pass at once.
                        if (Sprite.pressState == 0) {
                            mainPlayer = null;
                            receiverMarker = null;
                        }

                        if (Sprite.shotState != 1) {
                            receiverMarker = null;
                        }

                        this.runToPassAim();
                        if (!this.reachedTarget) {
                            this.stepAlongHeading();
                        }
                        break;
                    }

                    // An outfield holder releases the ball during a set piece.
                    if (this.role != 0 && Sprite.inSetPiece && this.role != 0 && Sprite.holder == this) {
                        this.stopBall();
                        break;
                    }

                    if (this.team.controlMode == 0) {
                        this.queuePassReceiver();
                    }

                    // The owner that lost touch runs after the ball with 256 extra speed.
                    if (!this.ballInRange) {
                        this.chase();
                        this.moveSpeed += 256;
                        this.stepAlongHeading();
                        break;
                    }

                    // An owner with a kick or a direction request first closes in until nearBall.
                    if (!this.nearBall && (this.actionType != 0 || this.kickDirection != -1)) {
                        this.chase();
                        this.moveSpeed += 256;
                        this.stepAlongHeading();
                        break;
                    }

                    // A ball 10 or more units up, almost directly over the player, is waited for.
                    if (this.ball.posZ >> 8 <= -10 && this.distanceToBall <= 4) {
                        this.moveSpeed = 0;
                        this.setMode(0);
                        break;
                    }

                    // Owner on a key-driven side.
                    if (inputDriven != 0) {
                        if (this.tryKick()) {
                            break;
                        }

                        int stopAfter = 0;
                        // Without a pending kick, the stick first tries a turn with the ball.
                        if (!rotateControls && this.actionType == 0 && this.tryTurnWithBall(false)) {
                            break;
                        }

                        // In rotateControls mode the player stands until a direction or the start
                        // flag arrives. stopAfter makes a run that began without the flag last a
                        // single step.
                        if (rotateControls) {
                            if (this.isWaiting() && (controlsBallStart || this.kickDirection != -1)) {
                                if (!controlsBallStart) {
                                    stopAfter = 1;
                                }

                                this.setMode(this.role == 0 ? 142 : 1);
                                controlsBallStart = false;
                            }

                            if (this.isAnimatingMove()) {
                                if (controlsBallStart && this.nearBall) {
                                    this.resetRun();
                                    this.setMode(this.role == 0 ? 140 : 0);
                                    controlsBallStart = false;
                                } else if (this.kickDirection != -1
                                        && SoccerCanvas.frameTime - this.lastCheckTime > 2L) {
                                    // The throttle on frameTime allows a turn attempt only when
                                    // more than 2 has passed since the last one.
                                    if (this.actionType == 0) {
                                        this.tryTurnWithBall(false);
                                    }

                                    this.lastCheckTime = SoccerCanvas.frameTime;
                                } else if (this.kickDirection == -1) {
                                    this.setMode(this.role == 0 ? 142 : 1);
                                }
                            }

                            this.stepWithBall();
                            if (stopAfter != 0) {
                                this.resetRun();
                                this.setMode(this.role == 0 ? 140 : 0);
                            }
                            break;
                        }

                        // autoRun keeps the owner running along the facing once started, even with
                        // the stick released.
                        if (autoRun) {
                            if (this.nearBall && this.kickDirection != -1 && this.isWaiting()) {
                                this.setMode(this.role == 0 ? 142 : 1);
                            }

                            if (this.isAnimatingMove() && this.kickDirection == -1) {
                                this.kickDirection = this.direction;
                            }

                            this.stepWithBall();
                            break;
                        }

                        // On a key-driven side without rotateControls, a direction makes the
                        // owner run. Releasing it for over 4 ticks stops the player and re-centres
                        // the ball.
                        if (this.nearBall && this.kickDirection != -1) {
                            this.setMode(this.role == 0 ? 142 : 1);
                        } else if (this.kickDirection == -1
                                && !this.isWaiting()
                                && this.stateTicks > 4
                                && this.actionType == 0) {
                            SoccerCanvas.autoFollow = false;
                            if (this.nearBall) {
                                this.resetRun();
                                this.setMode(this.role == 0 ? 140 : 0);
                            }
                        }

                        this.stepWithBall();
                        break;
                    }

                    // AI owner: a pending kick aims along passDir, an unfinished move follows the
                    // heading, and an arrived player wants no direction.
                    if (this.actionType != 0 && (this.isWaiting() || this.isAnimatingMove())) {
                        this.kickDirection = this.passDir;
                    } else if (!this.reachedTarget) {
                        this.kickDirection = directionOfAngle(this.heading);
                    } else {
                        this.kickDirection = -1;
                    }

                    if (this.tryTurnWithBall(false) || this.tryKick()) {
                        break;
                    }

                    // With no kick pending the AI owner dribbles, and it starts running only when
                    // its move is not finished.
                    if (this.actionType == 0) {
                        if (!this.reachedTarget) {
                            this.setMode(this.role == 0 ? 142 : 1);
                        }

                        this.stepWithBall();
                        break;
                    }

                    // An AI owner with a kick still pending moves toward the ball with chase until
                    // the kick can fire.
                    this.chase();
                    if (this.isBallOwner) {
                        this.stepWithBall();
                        break;
                    }

                    this.stepAlongHeading();
                    break;
                }

                // Modes 11, 34 and 36 skip all the above.
                this.stepAlongHeading();
                break;
            case 5:
            case 47:
            case 48:
            case 203:
                // On tick 1 the ball is placed half a table step ahead of the feet and possession
                // is taken. Tick 3 ends the trap.
                if (this.stateTicks == 1) {
                    SoccerCanvas.ball.posX = this.posX;
                    SoccerCanvas.ball.posY = this.posY;
                    SoccerCanvas.ball.posX += SoccerCanvas.sinTable2[this.direction] / 2;
                    SoccerCanvas.ball.posY += SoccerCanvas.cosTable2[this.direction] / 2;
                    this.takeBallTwice();
                    SoccerCanvas.ball.applyAction(this, 3);
                }

                if (this.stateTicks == 3) {
                    if (rotateControls) {
                        controlsBallStart = true;
                    }

                    this.setMode(this.role == 0 ? 140 : 0);
                }
                break;
            case 6:
            case 7:
            case 9:
            case 10: {
                // releaseTick is the tick on which the ball leaves the foot: 3 for the wide wind-up
                // (9, 10), 1 for the side and straight wind-ups, and always 1 when not the owner.
                int releaseTick = 3;
                if (this.animState != 9 && this.animState != 10) {
                    if (this.animState == 7 || this.animState == 6) {
                        releaseTick = 1;
                    }
                } else {
                    releaseTick = 3;
                }

                if (!this.isBallOwner) {
                    releaseTick = 1;
                }

                // The kicker drifts toward the ball each tick so the foot meets it.
                this.nudgeToBall(this.dirToBall, 2);
                // setMode zeroes stateTicks, so once the strip ends the release test below can no
                // longer match in this state.
                if (this.animDone) {
                    this.direction = this.dirToBall;
                    this.recoveryTicks = 0;
                    this.setMode(this.role == 0 ? 140 : 5000);
                }

                if (this.stateTicks == releaseTick) {
                    int aimDir = this.passDir;
                    if (aimDir == -1) {
                        aimDir = this.direction;
                    }

                    // A pass from this animation goes through passTo, which searches for the
                    // receiver in aimDir.
                    this.passTo((byte) aimDir);
                }
                break;
            }
            case 13:
            case 14:
            case 15:
            case 16: {
                int releaseTick = 2;
                if (this.animState == 14 || this.animState == 13) {
                    releaseTick = 1;
                }

                if (!this.isBallOwner) {
                    releaseTick = 1;
                }

                this.nudgeToBall(this.dirToBall, 2);
                if (this.stateTicks == releaseTick) {
                    int aimDir = this.passDir;
                    if (aimDir == -1) {
                        aimDir = this.direction;
                    }

                    this.shootAt((byte) aimDir);
                } else if (this.animDone) {
                    // A finished shot clears shotDone and restores powerCursorStep, so the power
                    // bar moves again for the next attempt.
                    this.direction = this.dirToBall;
                    this.recoveryTicks = 0;
                    this.setMode(this.role == 0 ? 140 : 5000);
                    shotDone = false;
                    powerCursorStep = this.powerCursorSpeed;
                }
                break;
            }
            case 19:
            case 20:
            case 21: {
                int releaseTick = 2;
                // Strip 19 releases on tick 1 and the wide strips 20 and 21 on tick 2.
                if (this.animState == 19) {
                    releaseTick = 1;
                }

                if (!this.isBallOwner) {
                    releaseTick = 1;
                }

                this.nudgeToBall(this.dirToBall, 2);
                if (this.stateTicks == releaseTick) {
                    int aimDir = this.passDir;
                    if (aimDir == -1) {
                        aimDir = this.direction;
                    }

                    // The same animation sends a cross from beside the opponents' box and a long
                    // pass from anywhere else.
                    if (this.isHolderBesideBox()) {
                        this.crossPass((byte) aimDir);
                    } else {
                        this.passWide((byte) aimDir);
                    }
                } else if (this.animDone) {
                    this.direction = this.dirToBall;
                    this.recoveryTicks = 0;
                    this.setMode(this.role == 0 ? 140 : 5000);
                }
                break;
            }
            case 24:
            case 49: {
                // Both variants release on tick 1.
                int releaseTick = quickKick ? 1 : 1;
                if (this.animDone) {
                    this.direction = this.savedDirection;
                    // After a normal header the player sometimes falls (5001), while the quick
                    // volley always goes to recovery.
                    if (SoccerCanvas.randomRange(0, 2) >= 1 && !quickKick) {
                        this.setMode(this.role == 0 ? 140 : 5001);
                    } else {
                        this.recoveryTicks = 0;
                        this.setMode(this.role == 0 ? 140 : 5000);
                    }

                    shotDone = false;
                    powerCursorStep = this.powerCursorSpeed;
                } else if (this.stateTicks == releaseTick) {
                    int aimDir;
                    if (this.team.controlMode == 0) {
                        aimDir = this.passDir;
                    } else {
                        // On a controlMode 1 side the header is aimed across the field, away from
                        // the player's half of the width: direction 4 from the upper half and 0
                        // from the lower half. 300 is the centre line of the 600-unit width.
                        aimDir = this.posY >> 8 < 300 ? 4 : 0;
                        this.receiverSlot = this.findDefendSlot();
                        if (this.receiverSlot == -1) {
                            this.receiverSlot = this.pickForwardSlot();
                        }
                    }

                    if (aimDir == -1) {
                        aimDir = this.direction;
                    }

                    // Action 2 came from a pass request and is sent as a volley pass. Any other
                    // action is sent as a shot.
                    if (this.actionType == 2) {
                        this.volleyPass((byte) aimDir);
                    } else {
                        this.shootAt((byte) aimDir);
                    }
                }
                break;
            }
            case 27:
            case 28:
            case 204:
            case 205: {
                int dirStep;
                int turnAnimDir;
                // These are the turn-with-ball states. The direction rotates one step per tick on
                // ticks 2 and 3, which gives a two-step turn. turningWithBall is set while the turn
                // runs.
                if (this.animState == 27 || this.animState == 204) {
                    dirStep = -1;
                    turnAnimDir = 3;
                } else {
                    dirStep = 1;
                    turnAnimDir = 7;
                }

                // The ball is touched on tick 1 so it turns with the player.
                if (this.stateTicks == 1) {
                    turningWithBall = true;
                    SoccerCanvas.ball.applyAction(this, 5);
                } else if (this.stateTicks <= 3) {
                    this.direction = SoccerCanvas.wrapIndex(this.direction + dirStep, 8);
                }

                if (this.animDone) {
                    turningWithBall = false;
                    this.setMode(this.role == 0 ? 142 : 61);
                    this.animDir = turnAnimDir;
                    this.showTurnFrame(false);
                }
                break;
            }
            case 29:
            case 30:
            case 206:
            case 207: {
                // Half turns flip the facing to the opposite index as soon as the ball lies
                // behind, or when the strip ends.
                int reversedDir = SoccerCanvas.wrapIndex(this.direction + 4, 8);
                if (this.stateTicks == 1) {
                    SoccerCanvas.ball.applyAction(this, 5);
                }

                if (this.dirToBall == reversedDir || this.animDone) {
                    this.direction = reversedDir;
                    this.setMode(this.role == 0 ? 142 : 1);
                }
                break;
            }
            // Standing tackle. Contact is possible on any tick while the ball is within
            // ballInRange.
            case 34:
                if (this.stateTicks >= 1 && this.ballInRange) {
                    int panCamera = 0;
                    if (Sprite.holder != null && Sprite.holder.team != this.team) {
                        if (SoccerCanvas.playMode == 4
                                && SoccerCanvas.randomRange(0, 4) == 0
                                && !SoccerCanvas.isNearAngle(this.direction, Sprite.holder.direction)) {
                            panCamera = 1;
                        }

                        // The dispossessed holder staggers only if it was standing or running. A
                        // holder in the middle of a kick keeps its animation.
                        if (Sprite.holder.isWaiting() || Sprite.holder.isAnimatingMove()) {
                            Sprite.holder.setMode(Sprite.holder.role == 0 ? 140 : SoccerCanvas.randomRange(0, 10) < 8 ? 5001 : 5002);
                        }

                        resetPowerBar();
                    }

                    // Restarting the kick clock also restarts the deflection window at the top of
                    // this method and tryIntercept's early-tick guard.
                    Sprite.ticksSinceKick = 0;
                    this.takeBall();
                    Sprite.kickBall(this.direction, 1536);
                    this.stopBall();
                    Sprite.setBallState(6);
                    if (panCamera != 0) {
                        SoccerCanvas.instance.cameraFree = false;
                        SoccerCanvas.instance.panTo(this.opponents.teamIndex, this.posX, this.posY,
                                this.isInBox(this.ball.posX, this.ball.posY));
                    }

                    // The tackler becomes the chaser of the ball it just knocked forward.
                    this.setMode(1);
                    this.waitingForBall = true;
                    this.nearestToBall = true;
                }

                // A tackle that ends without contact costs 8 recovery ticks.
                if (this.animDone) {
                    this.recoveryTicks = 8;
                    this.setMode(this.role == 0 ? 140 : 5000);
                }
                break;
            case 54:
                // The slide moves half a table step per tick along the facing and kicks the ball
                // harder on contact, 2048 against the standing tackle's 1536.
                this.posX += SoccerCanvas.sinTable2[this.direction] >> 1;
                this.posY += SoccerCanvas.cosTable2[this.direction] >> 1;
                if (this.ballInRange) {
                    int panCamera = 0;
                    if (Sprite.holder != null && Sprite.holder.team != this.team) {
                        Sprite.holder.setMode(Sprite.holder.role == 0 ? 140 : 5002);
                        if (SoccerCanvas.playMode == 4
                                && (!SoccerCanvas.isNearAngle(this.direction, Sprite.holder.direction)
                                                && SoccerCanvas.randomRange(0, 4) == 0
                                        || SoccerCanvas.isNearAngle(this.direction, Sprite.holder.direction)
                                                && SoccerCanvas.randomRange(0, 4) > 0)) {
                            panCamera = 1;
                        }
                    }

                    Sprite.ticksSinceKick = 0;
                    this.takeBall();
                    Sprite.kickBall(this.direction, 2048);
                    this.stopBall();
                    Sprite.setBallState(6);
                    if (panCamera != 0) {
                        SoccerCanvas.instance.cameraFree = false;
                        SoccerCanvas.instance.panTo(this.opponents.teamIndex, this.posX, this.posY,
                                this.isInBox(this.ball.posX, this.ball.posY));
                    }

                    this.recoveryTicks = 0;
                    this.setMode(this.role == 0 ? 140 : 5000);
                    this.waitingForBall = true;
                }

                if (this.animDone) {
                    this.recoveryTicks = 5;
                    this.setMode(this.role == 0 ? 140 : 5000);
                }
                break;
            case 57:
                if (this.animDone) {
                    this.direction = this.dirToBall;
                    this.recoveryTicks = 10;
                    this.setMode(this.role == 0 ? 140 : 5000);
                    shotDone = false;
                    break;
                }

                // Play mode 57 is the goalkeeper's throw. On its first tick, a controlMode 1 side
                // aims it at the penalty shooter's slot, and penaltyShooter is cleared.
                if (this.stateTicks == 1) {
                    int aimDir = this.posY >> 8 < 300 ? 4 : 0;
                    if (this.team.controlMode != 0) {
                        this.receiverSlot = SoccerCanvas.penaltyShooter.slotIndex;
                    }

                    // The throw reads penaltyShooter on a controlMode 1 side, so that field must
                    // be set then. It is cleared here for every side.
                    SoccerCanvas.penaltyShooter = null;
                    this.volleyPass((byte) aimDir);
                }
                break;
            case 59:
            case 60: {
                // One direction step on tick 1, then a run at 768 until the strip ends in the
                // short turn 61.
                if (this.stateTicks == 1) {
                    SoccerCanvas.ball.applyAction(this, 5);
                    if (this.animState == 59) {
                        this.direction = SoccerCanvas.wrapIndex(this.direction - 1, 8);
                    } else {
                        this.direction = SoccerCanvas.wrapIndex(this.direction + 1, 8);
                    }
                }

                this.moveSpeed = 768;
                int angle = angleOfDirection(this.direction);
                this.posX += SoccerCanvas.cosTable[angle] * this.moveSpeed >> 8;
                this.posY += SoccerCanvas.sinTable[angle] * this.moveSpeed >> 8;
                if (this.animDone) {
                    this.setMode(61);
                    if (this.animState == 59) {
                        this.animDir = 7;
                    } else {
                        this.animDir = 3;
                    }

                    this.showTurnFrame(false);
                }
                break;
            }
            // State 61 lasts one tick of nudging toward the ball before running resumes.
            case 61:
                this.nudgeToBall(this.direction, 2);
                if (this.stateTicks >= 1) {
                    this.setMode(1);
                }
                break;
            case 62:
                this.moveSpeed = 512;
                // A heading that points straight along y is turned by 45 degrees, so the sidestep
                // always has a diagonal component.
                if (directionOfAngle(this.heading) == 0 || directionOfAngle(this.heading) == 4) {
                    this.heading += 45;
                }

                this.stepAlongHeading();
                break;
            case 63:
                this.moveSpeed = 1024;
                this.stepAlongHeading();
                break;
            case 201:
            case 202:
                this.setHighlight(false);
                if (this.stateTicks == 1) {
                    // Role is briefly set to 2 because findPassReceiver only runs its candidate
                    // search when role is not 0. It goes back to 0 right after the kick.
                    if (this.team.controlMode == 0) {
                        this.role = 2;
                        if (this.animState == 202) {
                            this.passWide(SoccerCanvas.playMode == 4 ? (byte) this.direction : (byte) this.passDir);
                        } else {
                            this.passTo(SoccerCanvas.playMode == 4 ? (byte) this.direction : (byte) this.passDir);
                        }

                        this.role = 0;
                    } else if (this.animState == 202) {
                        // On a controlMode 1 side the goalkeeper's kick picks a random receiver
                        // slot: 4 or 5 for long kicks and 1 to 4 for short ones.
                        this.receiverSlot = (byte) SoccerCanvas.randomRange(4, 5);
                        this.passWide((byte) this.direction);
                    } else {
                        this.receiverSlot = (byte) SoccerCanvas.randomRange(1, 4);
                        this.passTo((byte) this.direction);
                    }

                    // The goalkeeper lets go of the ball and the set piece ends on the same tick
                    // as the kick.
                    this.stopBall();
                    Sprite.inSetPiece = false;
                }

                // The cast requires the goalkeeper object to be a CarAi.
                if (this.animDone) {
                    this.setMode(140);
                    ((CarAi) this).aiState2 = 0;
                }
                break;
            case 5000:
                // Recovery lasts recoveryTicks divided by difficulty+1. For example, 10 ticks last
                // 5 at difficulty 1. The selected key-driven player is always freed after 8 ticks.
                if (this.stateTicks > this.recoveryTicks / (SoccerCanvas.difficulty + 1)
                        || inputDriven != 0 && this.stateTicks > 8) {
                    this.setMode(0);
                }
                break;
            case 5001:
                // The fall slides the player along its facing by sinTable2 × moveSpeed >> 12, then
                // 3 recovery ticks.
                this.posX += SoccerCanvas.sinTable2[this.direction] * this.moveSpeed >> 3 >> 9;
                this.posY += SoccerCanvas.cosTable2[this.direction] * this.moveSpeed >> 3 >> 9;
                if (this.animDone) {
                    this.recoveryTicks = 3;
                    this.setMode(this.role == 0 ? 140 : 5000);
                }
                break;
            case 5002:
                // The stagger slides only on ticks 1..5, then 10 recovery ticks.
                if (this.stateTicks < 6) {
                    this.posX += SoccerCanvas.sinTable2[this.direction] * this.moveSpeed >> 3 >> 9;
                    this.posY += SoccerCanvas.cosTable2[this.direction] * this.moveSpeed >> 3 >> 9;
                }

                if (this.animDone) {
                    this.recoveryTicks = 10;
                    this.setMode(this.role == 0 ? 140 : 5000);
                }
                break;
            default:
                break;
        }
    }

    public void tryArmTackle() {
        if (Sprite.inSetPiece && this.role != 0) {
            return;
        }

        if (SoccerCanvas.playMode != 4) {
            return;
        }

        // Arms a tackle only against a holder from the other team.
        if (Sprite.holder != null && Sprite.holder.team != this.team) {
            // Uses predicted points 1, 2 and 3. If 1 and 2 lie on opposite sides, or point 3 is
            // within 12 units, the player stands facing the ball and arms a tackle.
            boolean pointsOpposite = SoccerCanvas.isNearAngle(this.directionTo(1), this.directionTo(2));
            if (this.distanceTo(3) <= 12 || pointsOpposite && this.ball.posY >> 8 > -10) {
                this.direction = this.dirToBall;
                this.setMode(0);
                this.shouldTackle = true;
            }
        }
    }

    public boolean tryIntercept() {
        if (Sprite.inSetPiece && this.role != 0) {
            return false;
        } else if (SoccerCanvas.playMode != 4) {
            return false;
        } else if (Sprite.holder != null) {
            return false;
        } else {
            // Reach grows with stat 4 and, on a controlMode 1 side, with difficulty. For example,
            // stat 6 on a key-driven side gives 8/2 = 4 units. At difficulty 1 on controlMode 1 it
            // is 8/2+1 = 5.
            int reachBonus = playerStats[this.team.teamIndex][this.slotIndex][4] - 6;
            // The first few ticks after a kick (5 minus difficulty) cannot be intercepted.
            if (Sprite.ticksSinceKick < 5 - SoccerCanvas.difficulty) {
                return false;
            } else if ((!SoccerCanvas.isNearAngle(this.dirToBall, this.direction)
                                    && !SoccerCanvas.isNearAngle(this.direction, this.dirToBall)
                                    && this.distanceToBall
                                            <= (8 + reachBonus) / (this.team.controlMode == 1 ? 3 - SoccerCanvas.difficulty : 2)
                                                    + (this.team.controlMode == 1 ? SoccerCanvas.difficulty : 0)
                                    && this.ball.posZ - this.posZ > -5120
                            ? 1
                            : 0)
                            != 0
                    && Sprite.pressState != 0
                    && this != mainPlayer
                    && (Sprite.holder == null || Sprite.holder.team.controlMode != this.team.controlMode)) {
                // Reaching here needs the ball outside the near-angle test both ways round, within
                // the reach from stat 4 and difficulty, at most 20 units above, a nonzero
                // pressState, this player not being mainPlayer, and the holder, if any, being on a
                // side with a different controlMode.
                if (this.direction == this.dirToBall) {
                    if (Sprite.holder != null) {
                        Sprite.holder.setMode(Sprite.holder.role == 0 ? 140 : 5001);
                        resetPowerBar();
                    }

                    this.takeBallTwice();
                    this.stepWithBall();
                    return true;
                } else {
                    if (Sprite.holder != null) {
                        Sprite.holder.setMode(Sprite.holder.role == 0 ? 140 : 5001);
                        resetPowerBar();
                    }

                    this.direction = this.dirToBall;
                    this.setMode(this.role == 0 ? 142 : 1);
                    this.takeBallTwice();
                    this.stepWithBall();
                    return true;
                }
            } else {
                return false;
            }
        }
    }

    public byte countPressingPlayers() {
        // stateCounters[12..14] count players of roles 1 to 3 in a pressing state (15, 22, 23).
        // The sum is how many are already pressing the ball.
        return (byte) (RaceManager.stateCounters[14] + RaceManager.stateCounters[13] + RaceManager.stateCounters[12]);
    }

    /**
     * Advances the AI state by one step. Most states end in a movement helper that calls
     * moveToTarget, which turns aiState into 40 and keeps the real state in nextAiState.
     */
    public void updateAiState() {
        if (Sprite.outOfPlay) {
            this.setMode(0);
            this.moveSpeed = 0;
        }

        // This needs Sprite.holder set whenever inSetPiece is true, because it is read here
        // without a null check.
        if (Sprite.inSetPiece && Sprite.holder.team == this.opponents) {
            this.aiState = 2;
            this.holdFormation(this.aiState);
            return;
        }

        // When this team's goalkeeper holds the ball, the outfield players take their attacking
        // shape.
        if (Sprite.holder != null && Sprite.holder.role == 0 && Sprite.holder.team == this.team) {
            this.aiState = 1;
            this.holdFormation(this.aiState);
            return;
        }

        boolean isForward = this.role == 3;
        // Possession ticks the holder may keep before pressing starts. For example, difficulty 0
        // gives 40, difficulty 1 gives 24 and difficulty 2 gives 8.
        int limit = 40 - (SoccerCanvas.difficulty << 4);
        switch (this.aiState) {
            case 0:
                // State 0 only sets reachedTarget and picks the attacking or defending state, with
                // no movement this call.
                this.reachedTarget = true;
                if (this.team.inPossession) {
                    this.aiState = 1;
                    break;
                }

                this.aiState = 2;
                break;
            case 1:
                // Outside open play the penalty shooter lines up a random -20..20 units from the
                // ball.
                if (SoccerCanvas.playMode != 4 && this == SoccerCanvas.penaltyShooter) {
                    this.positionAhead(SoccerCanvas.randomRange(0, 40) - 20, 1);
                    break;
                }

                // With pressState 0 the player nearest the ball goes for it.
                if (Sprite.pressState == 0 && this.nearestToBall) {
                    this.chase();
                    break;
                }

                if (this.isBallOwner) {
                    this.aiState = 11;
                    break;
                }

                // Each scripted run is rationed through a counter in stateCounters. Every ++ here
                // must be matched by a -- when the run ends, in the exit branches below or in
                // releaseRunCounter and releasePressCounter. Otherwise the slot stays taken for the
                // rest of the match.
                switch (this.role) {
                    case 1:
                        // A full-back overlaps (state 9) only while the shared counter 10 is free
                        // and the ball is in its own half on its flank.
                        if (RaceManager.stateCounters[10] == 0
                                && this.isBallInOwnHalf()
                                && this.isFullBack()
                                && this.isBallOnOwnFlank()) {
                            this.aiState = 9;
                            this.retargetTicks = 0;
                            RaceManager.stateCounters[10]++;
                            break;
                        }

                        this.holdFormation(this.aiState);
                        break;
                    case 2:
                        // Role 2 may start one goal run (counter 1) once the ball is within 370
                        // units of the goal it attacks. Role 3 allows two (counter 2) from 340
                        // units.
                        if (this.ballDistanceFromGoal() < 370 && RaceManager.stateCounters[1] < 1) {
                            this.aiState = 4;
                            this.goalRunTicks = 0;
                            RaceManager.stateCounters[1]++;
                            break;
                        }

                        // Lane runs are limited to one at a time per role, using counter 6 for
                        // role 2 and counter 7 for role 3, the same as 5+(role-1) in the exit
                        // code.
                        if (!this.isWideMidfielder() && this.isAttacking() && RaceManager.stateCounters[6] < 1) {
                            this.aiState = 7;
                            this.retargetTicks = 0;
                            RaceManager.stateCounters[6]++;
                            break;
                        }

                        // A wide midfielder overlap shares counter 10 with the full-back overlap,
                        // so only one flank overlap runs at a time.
                        if (this.isWideMidfielder() && this.isAttacking() && !this.isBallInOwnHalf() && this.isBallOnOwnFlank() && !this.isHolderBesideBox()) {
                            this.aiState = 9;
                            this.retargetTicks = 0;
                            RaceManager.stateCounters[10]++;
                            break;
                        }

                        // holdFormation sets wantsSupportRun when this player stands near the
                        // holder on the ball's line, and that turns into support run state 10.
                        this.wantsSupportRun = false;
                        this.holdFormation(this.aiState);
                        if (this.wantsSupportRun) {
                            this.runTargetPicked = 0;
                            this.aiState = 10;
                        }
                        break;
                    case 3:
                        if (this.ballDistanceFromGoal() < 340 && RaceManager.stateCounters[2] < 2) {
                            this.aiState = 4;
                            this.goalRunTicks = 0;
                            RaceManager.stateCounters[2]++;
                            break;
                        }

                        if (this.isAttacking() && RaceManager.stateCounters[7] < 1 && !this.isBallInOwnHalf()) {
                            this.aiState = 7;
                            this.retargetTicks = 0;
                            RaceManager.stateCounters[7]++;
                            break;
                        }

                        this.wantsSupportRun = false;
                        this.holdFormation(this.aiState);
                        if (this.wantsSupportRun) {
                            this.runTargetPicked = 0;
                            this.aiState = 10;
                        }
                        break;
                    default:
                        break;
                }
                break;
            case 2:
                // Outside open play defenders only mark runners in their zone or hold shape.
                // Takers do nothing in mode 9 or after result 9.
                if (SoccerCanvas.playMode != 4) {
                    if (SoccerCanvas.playMode != 9 && SoccerCanvas.playResult != 9
                            || this != SoccerCanvas.takerOne
                                    && this != SoccerCanvas.takerTwo
                                    && this != SoccerCanvas.takerThree) {
                        if (this.findRunnerInZone() != 0 && !isForward && this.role != 3) {
                            this.aiState = 17;
                            break;
                        }

                        this.holdFormation(this.aiState);
                    }
                    break;
                }

                // AI teammates of a key-driven side.
                if (this.team.controlMode == 0) {
                    if (this.nearestToBall) {
                        this.chase();
                        break;
                    }

                    // Only one shot blocker at a time, through shared counter 15, and both halves
                    // of the test check the same limit.
                    if (this.canBlockShot()
                            && (this.isBallInOwnThird() && RaceManager.stateCounters[15] < 1
                                    || !this.isBallInOwnThird() && RaceManager.stateCounters[15] < 1)) {
                        RaceManager.stateCounters[15]++;
                        this.shotTicks = 0;
                        this.aiState = 18;
                        break;
                    }

                    if (!this.ballInZone && !this.nearestToBall
                            || (!this.isBallInOwnThird() || this.countPressingPlayers() >= 1)
                                    && (this.isBallInOwnThird() || this.countPressingPlayers() >= 0)) {
                        // Pressing starts directly only when the ball is in the player's zone or
                        // it is nearest, with the ball in the own third and no press counted.
                        // Otherwise the nearest player still presses once the holder has kept the
                        // ball longer than limit.
                        if (this.nearestToBall
                                && this.countPressingPlayers() == 0
                                && Sprite.holder != null
                                && Sprite.holder.possessionTicks > limit) {
                            this.aiState = 15;
                            this.incrementPressCount();
                            break;
                        }

                        if (this.findRunnerInZone() != 0 && !isForward) {
                            this.aiState = 17;
                            break;
                        }

                        this.holdFormation(this.aiState);
                        break;
                    }

                    this.aiState = 15;
                    this.incrementPressCount();
                    break;
                }

                // A controlMode 1 side's nearest player chases outright when pressState is 0 or 2,
                // and the others follow the same rules as above.
                if (Sprite.pressState != 0 && Sprite.pressState != 2 || !this.nearestToBall) {
                    if (this.canBlockShot()
                            && (this.isBallInOwnThird() && RaceManager.stateCounters[15] < 1
                                    || !this.isBallInOwnThird() && RaceManager.stateCounters[15] < 1)) {
                        RaceManager.stateCounters[15]++;
                        this.shotTicks = 0;
                        this.aiState = 18;
                        break;
                    }

                    if (!this.ballInZone && !this.nearestToBall
                            || (!this.isBallInOwnThird() || this.countPressingPlayers() >= 1)
                                    && (this.isBallInOwnThird() || this.countPressingPlayers() >= 0)) {
                        if (this.nearestToBall
                                && this.countPressingPlayers() == 0
                                && Sprite.holder != null
                                && Sprite.holder.possessionTicks > limit) {
                            this.aiState = 15;
                            this.incrementPressCount();
                            break;
                        }

                        if (this.findRunnerInZone() != 0 && !isForward) {
                            this.aiState = 17;
                            break;
                        }

                        this.holdFormation(this.aiState);
                        break;
                    }

                    this.aiState = 15;
                    this.incrementPressCount();
                    break;
                }

                // Reached only by the player nearest the ball while pressState is 0 or 2.
                this.chase();
                break;
            case 4:
                // Each exit from the goal run gives back the counter its entry took: 1 for role 2,
                // 2 for the others.
                if (Sprite.pressState == 0 && this.nearestToBall || this.isBallOwner || this.ballDistanceFromGoal() > 370) {
                    this.aiState = 0;
                    if (this.role == 2) {
                        RaceManager.stateCounters[1]--;
                        break;
                    }

                    RaceManager.stateCounters[2]--;
                    break;
                }

                // Only at the very start of a run (goalRunTicks 0) may a forward switch to the
                // wing run 6, and only one runner at a time through counter 11.
                if (isForward && RaceManager.stateCounters[11] == 0 && this.goalRunTicks == 0 && !this.isHolderBesideBox()) {
                    this.goalRunTicks = 0;
                    this.aiState = 6;
                    RaceManager.stateCounters[11]++;
                    break;
                }

                // Up to two runners (counter 9) head for the box centre while the holder is beside
                // the box.
                if (this.isHolderBesideBox() && RaceManager.stateCounters[9] < 2) {
                    this.goalRunTicks = 0;
                    this.aiState = 5;
                    RaceManager.stateCounters[9]++;
                    break;
                }

                this.makeGoalRun(4);
                break;
            case 5:
                // Back to the goal run once the holder leaves the box side. Counter 9 is released.
                if (Sprite.pressState == 0 && this.nearestToBall || this.isBallOwner || !this.isHolderBesideBox()) {
                    this.aiState = 4;
                    this.goalRunTicks = 0;
                    RaceManager.stateCounters[9]--;
                    break;
                }

                this.goalRunToBoxCentre(5);
                break;
            case 6:
                if (Sprite.pressState == 0 && this.nearestToBall || this.isBallOwner) {
                    this.aiState = 4;
                    RaceManager.stateCounters[11]--;
                    this.goalRunTicks = 0;
                    break;
                }

                // When the holder reaches the box side, the wing runner becomes a box runner if
                // counter 9 allows, otherwise a plain goal runner.
                if (this.isHolderBesideBox()) {
                    this.goalRunTicks = 0;
                    RaceManager.stateCounters[11]--;
                    if (RaceManager.stateCounters[9] < 2) {
                        RaceManager.stateCounters[9]++;
                        this.aiState = 5;
                        break;
                    }

                    this.aiState = 4;
                    break;
                }

                this.runToWingAtLine(6);
                break;
            case 7:
                // Lane run exit releases counter 5+(role-1), the one taken on entry.
                if (Sprite.pressState == 0 && this.nearestToBall || this.isBallOwner || !this.isAttacking()) {
                    this.aiState = 11;
                    RaceManager.stateCounters[5 + (this.role - 1)]--;
                    break;
                }

                // Role 2 stays 80 units behind the ball in the attacking quarter and 70 ahead
                // elsewhere. Positive offsets are toward the attacked goal.
                if (this.role == 2) {
                    if (this.isBallInAttackingQuarter()) {
                        this.positionAheadInLane(-80, 7);
                        break;
                    }

                    this.positionAheadInLane(70, 7);
                    break;
                }

                if (this.role == 3) {
                    // A role 3 lane runner breaks into the box (state 8) once the holder is beside
                    // the box, one at a time through counter 8.
                    if (this.isHolderBesideBox() && RaceManager.stateCounters[8] < 1) {
                        this.retargetTicks = 0;
                        this.aiState = 8;
                        RaceManager.stateCounters[8]++;
                        break;
                    }

                    if (this.isBallInAttackingQuarter()) {
                        this.positionAheadInLane(60, 7);
                        break;
                    }

                    this.positionAheadInLane(100, 7);
                }
                break;
            case 8:
                if (Sprite.pressState == 0 && this.nearestToBall || this.isBallOwner || !this.isHolderBesideBox()) {
                    this.aiState = 7;
                    RaceManager.stateCounters[8]--;
                    this.retargetTicks = 0;
                    break;
                }

                this.laneRunToBoxCentre(8);
                break;
            case 9:
                // The overlap ends when the ball leaves the flank or the holder reaches the box
                // side.
                if (Sprite.pressState == 0 && this.nearestToBall || this.isBallOwner || !this.isBallOnOwnFlank() || this.isHolderBesideBox()) {
                    RaceManager.stateCounters[10]--;
                    this.aiState = 0;
                    break;
                }

                // While a wing run (counter 11) is on, the overlapping player holds 40 units
                // behind the ball, otherwise 20..85 units ahead.
                if (RaceManager.stateCounters[11] > 0) {
                    this.positionAhead(-40, 9);
                    break;
                }

                this.positionAhead(SoccerCanvas.randomRange(20, 85), 9);
                break;
            case 10:
                if (this.runTargetPicked == 0) {
                    // The target is chosen once, with runTargetPicked as a one-shot flag. The run
                    // ends when it is reached.
                    this.computeSupportRunTarget();
                    this.moveTargetX = this.supportRunX;
                    this.moveTargetY = this.supportRunY;
                    this.runTargetPicked++;
                }

                // moveToTarget parks the player in state 40. When that move ends, state 19 returns
                // here, and the run finishes in state 0 once reachedTarget is set.
                this.moveToTarget(this.moveTargetX, this.moveTargetY, false, 20, false, 10);
                if (!this.reachedTarget && this.runTargetPicked <= 1) {
                    break;
                }

                this.aiState = 0;
                break;
            case 11:
                SoccerCanvas.randomRange(0, 10);
                // State 11 covers carrying in the own half and state 12 in the opponents' half.
                // They hand over as the ball crosses the halfway line.
                if (!this.isBallInOwnHalf()) {
                    this.aiState = 12;
                    break;
                }

                if (!this.isBallOwner) {
                    this.aiState = 0;
                    break;
                }

                // In the own half the owner passes under pressure first, and after 12 ticks of
                // possession with an opponent ahead it passes short. Otherwise it dribbles toward
                // goal.
                if (this.tryPassUnderPressure()) {
                    break;
                }

                if (this.possessionTicks > 12 && this.hasNearbyOpponent()) {
                    this.pickShortPass();
                    break;
                }

                this.dribbleToGoal(11);
                break;
            case 12:
                // Losing the ball sends the player back to dispatch state 0.
                if (!this.isBallOwner) {
                    this.aiState = 0;
                    break;
                }

                if (this.isBallInOwnHalf()) {
                    this.aiState = 11;
                    break;
                }

                // On the attacking wing the owner sometimes switches to the corner carry 13.
                if (this.isOnAttackingWing() && SoccerCanvas.randomRange(0, 10) < 5) {
                    this.cornerTargetPicked = 0;
                    this.aiState = 13;
                    break;
                }

                // decideToShoot may set a shot, and tryPassUnderPressure may pick a pass, before
                // any dribbling.
                if (this.decideToShoot() || this.tryPassUnderPressure()) {
                    break;
                }

                // The random threshold makes the wait before a short pass vary between calls.
                if (this.possessionTicks > SoccerCanvas.randomRange(0, 30) && this.hasNearbyOpponent()) {
                    this.pickShortPass();
                    break;
                }

                this.dribbleToGoal(12);
                break;
            case 13:
                this.distanceToGoal();
                if (!this.isBallOwner) {
                    this.aiState = 11;
                    break;
                }

                // Off the wing, the corner carry gives way to state 12 after a random number of
                // possession ticks.
                if (!this.isOnAttackingWing() && this.possessionTicks > SoccerCanvas.randomRange(0, 30)) {
                    this.aiState = 12;
                    break;
                }

                // cornerTargetPicked 0 picks a corner target near the byline, 50 to 100 units in
                // from the goal end, with y 50 or 550. After that the player carries the ball there
                // and then passes or crosses.
                if (this.cornerTargetPicked == 0) {
                    this.moveTargetX = this.team.reversed
                            ? SoccerCanvas.randomRange(95, 100) * 10 << 8
                            : SoccerCanvas.randomRange(5, 10) * 10 << 8;
                    this.moveTargetY = this.posY > 76800 ? 140800 : 12800;
                    this.cornerTargetPicked++;
                } else if (this.reachedTarget) {
                    // At the corner target the pass goes randomly to a goal runner or to a box
                    // runner.
                    if (SoccerCanvas.randomRange(0, 2) != 0) {
                        this.chosenTeammate = this.findGoalRunSlot();
                    } else {
                        this.chosenTeammate = this.findCrossTargetSlot();
                    }

                    this.chooseTarget(this.chosenTeammate);
                    break;
                }

                if (this.decideToShoot() || this.tryPassUnderPressure()) {
                    break;
                }

                // In the edge zone a cross is played when the chosen teammate's team box contains
                // this player's position, or when the teammate is near goal and a random roll
                // passes.
                if (this.isEdgeZone()) {
                    this.chosenTeammate = this.findCrossTargetSlot();
                    if (this.team.cars[this.chosenTeammate].isInBox(this.posX, this.posY)
                            || this.team.cars[this.chosenTeammate].isPlayerNearGoal()
                                    && SoccerCanvas.randomRange(0, 5) > 2) {
                        this.chooseTarget(this.chosenTeammate);
                        break;
                    }
                }

                // Carrying with the ball uses a fixed budget of 2 ticks before the next decision.
                this.moveToTarget(this.moveTargetX, this.moveTargetY, true, 2, false, 13);
                break;
            case 15:
                // Pressing continues while pressState is nonzero, this player lacks the ball, and
                // it is in zone, nearest or the only presser. Otherwise the press counter is
                // released.
                if (Sprite.pressState != 0
                        && !this.isBallOwner
                        && (this.ballInZone || this.nearestToBall || this.countPressingPlayers() <= 0)) {
                    if (!this.isBallInOwnHalf() && !this.nearestToBall) {
                        this.shadowBall(15);
                        break;
                    }

                    this.pressBall(15);
                    break;
                }

                this.possessionTicks = 0;
                this.aiState = 0;
                this.decrementPressCount();
                break;
            case 17:
                // Marking continues only while someone else holds the ball. Otherwise the marker
                // becomes a carrier (11).
                if (Sprite.holder != null && !this.isBallOwner) {
                    if (this.role == 2) {
                        // Role 2 keeps marking while the ball is away from it, or while another
                        // role-2 player is pressing (counter 13). Otherwise it switches to
                        // defending.
                        if (!this.ballInZone && !this.nearestToBall || RaceManager.stateCounters[13] != 0) {
                            byte near = this.findRunnerInZone();
                            if (near != 0) {
                                this.markOpponent(near, 17);
                                break;
                            }

                            this.aiState = 0;
                            break;
                        }

                        this.aiState = 2;
                        break;
                    }

                    if (this.role == 1) {
                        // Role 1 uses its own press counter 12 and also marks any non-owner
                        // opponent found in its zone.
                        if (!this.ballInZone && !this.nearestToBall || RaceManager.stateCounters[12] != 0) {
                            byte near = this.findRunnerInZone();
                            if (near != 0) {
                                this.markOpponent(near, 17);
                                break;
                            }

                            byte free = this.findOpponentInZone();
                            if (free != 0) {
                                this.markOpponent(free, 17);
                                break;
                            }

                            this.aiState = 0;
                            break;
                        }

                        this.aiState = 2;
                    }
                    break;
                }

                this.possessionTicks = 0;
                this.aiState = 11;
                break;
            case 18:
                this.shotTicks++;
                // The blocker stays while canBlockShot holds and someone else has the ball.
                if (Sprite.holder != null && !this.isBallOwner && this.canBlockShot()) {
                    // An arrived blocker turns into the presser when nobody presses and the holder
                    // has kept the ball past limit. It releases counter 15 before taking a press
                    // counter.
                    if (this.reachedTarget
                            && Sprite.holder != null
                            && Sprite.holder.possessionTicks > limit
                            && this.countPressingPlayers() == 0) {
                        RaceManager.stateCounters[15]--;
                        this.aiState = 15;
                        this.incrementPressCount();
                        break;
                    }

                    // Otherwise it keeps repositioning on the shot line.
                    this.blockShot(18);
                    break;
                }

                // Leaving the block state always gives back counter 15.
                RaceManager.stateCounters[15]--;
                this.possessionTicks = 0;
                this.aiState = 0;
                break;
            case 19:
                this.reachedTarget = true;
                this.sidestepping = false;
                // With pressState 0 outside the special modes, the wait ends at once.
                if (Sprite.pressState == 0
                        && SoccerCanvas.playMode != 34
                        && SoccerCanvas.playMode != 36
                        && SoccerCanvas.playMode != 35
                        && SoccerCanvas.playMode != 1
                        && SoccerCanvas.playMode != 11
                        && (SoccerCanvas.playMode != 101 || SoccerCanvas.sceneTicks > SoccerCanvas.shootoutLimit)) {
                    this.aiState = 0;
                    break;
                }

                // A waiting player can still arm a tackle or snap up a loose ball.
                this.tryArmTackle();
                if (this.tryIntercept()) {
                    break;
                }

                // Waits apply only to resumes other than carrying states 11 and 13.
                if (this.nextAiState != 11 && this.nextAiState != 13) {
                    if (this.nextAiState != 22 && this.nextAiState != 17 || this.waitTicks != 2) {
                        // waitTicks counts standing ticks. State 19 holds the player for
                        // cooldown ticks and then continues to nextAiState. Moves into 11 and 13,
                        // and a second step into 22 or 17, skip the wait.
                        if (this.waitTicks++ >= 0) {
                            this.direction = this.dirToBall;
                            this.setMode(this.role == 0 ? 140 : 0);
                        }

                        if (this.waitTicks > this.cooldown) {
                            this.waitTicks = 0;
                            this.aiState = this.nextAiState;
                        }
                        break;
                    }

                    this.aiState = this.nextAiState;
                    break;
                }

                this.aiState = this.nextAiState;
                break;
            case 22: {
                // Running behind the holder allows 40 units for role 3 and 36 for the others.
                int maxBallDist = 40;
                if (this.role != 3) {
                    maxBallDist = 36;
                }

                // The same stay rule as pressing state 15.
                if (Sprite.holder != null && !this.isBallOwner
                        && (this.ballInZone || this.nearestToBall || this.countPressingPlayers() <= 0)) {
                    // maxBallDist<<8 with distanceToBallFixed compares whole units: 36 or 40.
                    // Beyond that the player goes back to approaching instead of running behind the
                    // holder.
                    if (this.distanceToBallFixed > maxBallDist << 8) {
                        this.aiState = 15;
                        break;
                    }

                    this.runBehind(22);
                    break;
                }

                this.aiState = 0;
                this.decrementPressCount();
                break;
            }
            case 23: {
                // Running beside the holder allows 50 units for role 1 and 40 for the others.
                int maxBallDist = 40;
                if (this.role == 1) {
                    maxBallDist = 50;
                }

                if (Sprite.holder != null && !this.isBallOwner
                        && (this.ballInZone || this.nearestToBall || this.countPressingPlayers() <= 0)) {
                    if (this.distanceToBallFixed > maxBallDist << 8) {
                        this.aiState = 15;
                        break;
                    }

                    this.runAside(23);
                    break;
                }

                // This exit goes to carrying state 11, not dispatch state 0.
                this.aiState = 11;
                this.decrementPressCount();
                break;
            }
            case 40: {
                // When the player is the nearest to a loose-ball situation (pressState 0) it drops
                // every run and press counter and starts again from state 0.
                if (Sprite.pressState == 0
                        && this.nearestToBall
                        && SoccerCanvas.playMode != 34
                        && SoccerCanvas.playMode != 36
                        && SoccerCanvas.playMode != 35
                        && SoccerCanvas.playMode != 1
                        && SoccerCanvas.playMode != 11
                        && (SoccerCanvas.playMode != 101 || SoccerCanvas.sceneTicks > SoccerCanvas.shootoutLimit)) {
                    this.releaseRunCounter();
                    this.releasePressCounter();
                    this.aiState = 0;
                    break;
                }

                // Index of the direction the move is heading in, checked against blockedDirs.
                int dirIdx = directionOfAngle(this.heading);
                // When the way toward the holder is blocked, the player switches to pressing.
                // releasePressCounter runs first so that the press counter is not counted twice.
                if (this.blockedDirs[dirIdx] && SoccerCanvas.playMode == 4 && this.nextAiState != 15) {
                    this.releasePressCounter();
                    this.aiState = 15;
                    this.incrementPressCount();
                    break;
                }

                int distToTarget;
                // sidestepping means the player is following the curved sidestep point (sidestepX,
                // sidestepY) set by computeCurve instead of the destination (destX, destY).
                if (!this.sidestepping) {
                    distToTarget = SoccerCanvas.approxHypot(this.posX - this.destX, this.posY - this.destY);
                    int angle = (this.heading + 360) % 360;
                    int stepX = SoccerCanvas.cosTable[angle] * this.moveSpeed >> 8;
                    int stepY = SoccerCanvas.sinTable[angle] * this.moveSpeed >> 8;
                    int distNow = SoccerCanvas.approxHypot(this.posX - this.destX, this.posY - this.destY);
                    int distNext = SoccerCanvas.approxHypot(this.posX + stepX - this.destX, this.posY + stepY - this.destY);
                    // Arrival means within 6 units (1536) of the destination, or the next step
                    // would overshoot it.
                    if (distToTarget < 1536 || distNext > distNow) {
                        this.reachedTarget = true;
                    }
                } else {
                    distToTarget = SoccerCanvas.approxHypot(this.posX - this.sidestepX, this.posY - this.sidestepY);
                    if (distToTarget < 1536) {
                        this.reachedTarget = true;
                    }
                }

                if (distToTarget < 1536) {
                    this.reachedTarget = true;
                }

                this.tryArmTackle();
                // moveBudget goes down by one each tick. The player keeps moving until it runs out
                // or the target is reached.
                if (this.tryIntercept() || this.moveBudget-- > 0 && !this.reachedTarget) {
                    break;
                }

                this.aiState = 19;
                if (this.nextAiState == 18) {
                    // The wait before the next state shrinks with a higher stat 2 and higher
                    // difficulty. For example, reactionDelay 5 at difficulty 1 gives 5-2-1 = 2
                    // ticks before a shot block.
                    this.cooldown = (byte) (this.reactionDelay - 2 - SoccerCanvas.difficulty);
                    if (this.reachedTarget) {
                        this.shotTicks = 0;
                    }
                    break;
                }

                // In open play, moves toward states other than 23 and 15 wait reactionDelay minus
                // difficulty ticks. Outside open play they resume without waiting.
                if (this.nextAiState != 23 && this.nextAiState != 15 && !this.nearestToBall) {
                    if (SoccerCanvas.playMode == 4) {
                        this.cooldown = (byte) (this.reactionDelay - SoccerCanvas.difficulty);
                        break;
                    }

                    this.cooldown = 0;
                    break;
                }

                // Resuming pressing (23, 15), or being nearest the ball, skips the wait.
                this.aiState = this.nextAiState;
                break;
            }
            default:
                break;
        }

        // Tackle and push requests made during the state update act only against a holder from the
        // other team. A tackle is retried each tick until tryRecoverBall starts one.
        if (Sprite.holder != null && Sprite.holder.team.teamIndex != this.team.teamIndex) {
            if (this.shouldTackle) {
                if (this.tryRecoverBall()) {
                    this.shouldTackle = false;
                }
            } else if (this.shouldPush) {
                // A controlMode 1 pusher faces the ball first. The push always becomes the slide
                // 54 and drops the press counter.
                if (this.team.controlMode == 1) {
                    this.direction = this.dirToBall;
                }

                this.aiState = 0;
                this.decrementPressCount();
                this.setMode(54);
                this.shouldPush = false;
            }
        }
    }

    /**
     * Rolls 0..3 pick a goal runner, 4 a lane or overlap runner, 5 a forward and 6..7 a fallback
     * slot. Higher rolls keep whatever chosenTeammate held from an earlier call.
     */
    public void pickShortPass() {
        int pickRoll = SoccerCanvas.randomRange(0, 10);
        if (pickRoll <= 3) {
            this.chosenTeammate = this.findGoalRunSlot();
        } else if (pickRoll == 4) {
            this.chosenTeammate = this.findDefendSlot();
        } else if (pickRoll == 5) {
            this.chosenTeammate = this.pickForwardSlot();
        } else if (pickRoll <= 7) {
            this.chosenTeammate = this.findFallbackSlot();
        }

        // A chosen slot of 0 or less is replaced by a fallback teammate, so the goalkeeper is
        // never picked here.
        if (this.chosenTeammate > 0) {
            this.chooseTarget(this.chosenTeammate);
        } else {
            this.chooseTarget(this.findFallbackSlot());
        }
    }

    /**
     * Shoots always within 100 units, then with shrinking odds up to 180 units, and beyond that
     * only on a roll of exactly 8 up to 240 units. For example, at 150 units a roll of 3 or 8
     * shoots and a roll of 5 does not.
     */
    public boolean decideToShoot() {
        this.distanceToGoal();
        int roll = SoccerCanvas.randomRange(0, 9);
        if (this.cachedGoalDistance <= 100) {
            this.prepareShot();
        } else if (this.cachedGoalDistance <= 120 && roll <= 7) {
            this.prepareShot();
        } else if (this.cachedGoalDistance <= 140 && roll <= 5) {
            this.prepareShot();
        } else if (this.cachedGoalDistance <= 180 && roll <= 3) {
            this.prepareShot();
        } else {
            if (this.cachedGoalDistance > 240 || roll != 8) {
                return false;
            }

            this.prepareShot();
        }

        return true;
    }

    public boolean tryPassUnderPressure() {
        if (this.hasNearbyOpponent()) {
            // With an opponent ahead, the player only passes if that opponent is within 40 units
            // and still in front. The pass goes to a teammate behind, or to a blocking or
            // defending slot.
            if (this.distToOpponent((byte) this.findNearestOpponent()) >> 8 >= 40
                    || (!this.team.reversed || this.opponents.cars[this.nearestOpponentSlot].posX <= this.posX)
                            && (this.team.reversed || this.opponents.cars[this.nearestOpponentSlot].posX >= this.posX)) {
                return false;
            }

            // The pass prefers the teammate behind the ball nearest the threatening opponent, then
            // a wing runner, then a lane or overlap runner.
            byte bestSlot = this.findBestSlot(0);
            if (bestSlot == -1) {
                byte blockSlot = this.findBlockSlot();
                if (blockSlot != -1) {
                    this.chooseTarget(blockSlot);
                } else {
                    this.chooseTarget(this.findDefendSlot());
                }
            } else {
                this.chooseTarget(bestSlot);
            }
        } else {
            // With nobody directly ahead, a pass is considered only when the nearest opponent is
            // within 30 units and no more than 10 units behind this player.
            if (this.distToOpponent((byte) this.findNearestOpponent()) >> 8 >= 30
                    || (!this.team.reversed || this.opponents.cars[this.nearestOpponentSlot].posX <= this.posX - 2560)
                            && (this.team.reversed || this.opponents.cars[this.nearestOpponentSlot].posX >= this.posX + 2560)) {
                return false;
            }

            this.pickShortPass();
        }

        // Near goal (under 300 units) the pass is rarely kept. Otherwise a further 4-in-10 roll
        // cancels it.
        if (this.distanceToGoal() < 300 && SoccerCanvas.randomRange(0, 10) <= 8) {
            return false;
        }

        // chooseTarget above has already set actionType, receiverSlot and passDir, and a false
        // result does not undo them.
        if (SoccerCanvas.randomRange(0, 10) < 4) {
            return false;
        }

        return true;
    }

    /**
     * Turns the AI player's next kick into a shot at the goal centre.
     */
    public void prepareShot() {
        this.actionType = 6;
        this.distanceToGoal();
        // Charge grows with distance. For example, 100 units gives 6-2 = 4 plus a random 0..5, and
        // 200 units gives 10 plus the roll, capped at 12.
        this.kickCharge = clampInt(this.cachedGoalDistance / 16 - 2 + SoccerCanvas.randomRange(0, 5), 4, 12);
        this.passDir = this.directionToGoal();
    }

    /**
     * Returns the first teammate, in slot order, that is in or about to resume goal run state 4.
     * Slot 0 is never scanned, and pickForwardSlot supplies a fallback.
     */
    public byte findGoalRunSlot() {
        for (byte slot = 1; slot < 11; slot++) {
            Player2 other = this.team.cars[slot];
            if (other != null && this.slotIndex != slot && (other.aiState == 4 || other.nextAiState == 4)) {
                return slot;
            }
        }

        return this.pickForwardSlot();
    }

    /**
     * Same scan for box runners in state 5.
     */
    public byte findCrossTargetSlot() {
        for (byte slot = 1; slot < 11; slot++) {
            Player2 other = this.team.cars[slot];
            if (other != null && this.slotIndex != slot && (other.aiState == 5 || other.nextAiState == 5)) {
                return slot;
            }
        }

        return this.pickForwardSlot();
    }

    /**
     * Same scan for wing runners in state 6. It returns -1 rather than a fallback when none is
     * found.
     */
    public byte findBlockSlot() {
        for (byte slot = 1; slot < 11; slot++) {
            Player2 other = this.team.cars[slot];
            if (other != null && this.slotIndex != slot && (other.aiState == 6 || other.nextAiState == 6)) {
                return slot;
            }
        }

        return -1;
    }

    /**
     * Same scan for lane, box-lane and overlap runners in states 7, 8 and 9.
     */
    public byte findDefendSlot() {
        for (byte slot = 1; slot < 11; slot++) {
            Player2 other = this.team.cars[slot];
            if (other != null && this.slotIndex != slot
                    && (other.aiState == 7 || other.nextAiState == 7
                            || other.aiState == 8 || other.nextAiState == 8
                            || other.aiState == 9 || other.nextAiState == 9)) {
                return slot;
            }
        }

        return this.pickForwardSlot();
    }

    /**
     * Scans this player's own team for an overlap runner in state 9. 0 means none.
     */
    public byte findFreeSlot() {
        for (byte slot = 1; slot < 11; slot++) {
            if (this.team.cars[slot] != null && this.slotIndex != slot
                    && (this.team.cars[slot].aiState == 9 || this.team.cars[slot].nextAiState == 9)) {
                return slot;
            }
        }

        return 0;
    }

    /**
     * Picks a random teammate from the slots after the last role 1 or 2 player. For example, with
     * roles 1 and 2 in slots 1..8 it draws from 9 upward, and any draw above 10 becomes 10.
     */
    public byte pickForwardSlot() {
        byte firstForwardSlot = 0;
        byte pick = this.slotIndex;

        // firstForwardSlot becomes one past the highest slot whose role is 1 or 2. The random pick
        // then starts there.
        for (byte slot = 10; slot > 0; slot--) {
            if (this.team.cars[slot] != null && (this.team.cars[slot].role == 2 || this.team.cars[slot].role == 1)) {
                firstForwardSlot = (byte) (slot + 1);
                break;
            }
        }

        // A forward with no slots after the midfield switches to a fallback pick.
        if (this.role == 3 && firstForwardSlot >= 10) {
            return this.findFallbackSlot();
        } else {
            // Redraws until the pick is not this player's own slot, so the range must contain
            // another slot.
            while (pick == this.slotIndex) {
                pick = (byte) SoccerCanvas.randomRange(firstForwardSlot, 11);
            }

            if (pick > 10) {
                pick = 10;
            }

            if (pick < 1) {
                pick = 1;
            }

            return pick;
        }
    }

    public byte findFallbackSlot() {
        byte firstRole2Slot = 0;
        byte firstForwardSlot = 0;
        byte pick = this.slotIndex;

        // The scan stops at the first role 3 slot, so only role 2 players before it count toward
        // firstRole2Slot.
        for (byte slot = 1; slot < 11; slot++) {
            if (this.team.cars[slot] != null) {
                if (this.team.cars[slot].role == 2 && firstRole2Slot == 0) {
                    firstRole2Slot = slot;
                }

                if (this.team.cars[slot].role == 3) {
                    firstForwardSlot = slot;
                    break;
                }
            }
        }

        // Draws between the first role 2 slot and the first role 3 slot until the pick differs
        // from this player's slot. The range therefore has to hold some other slot.
        for (; pick == this.slotIndex; pick = (byte) SoccerCanvas.randomRange(firstRole2Slot, firstForwardSlot)) {
            ;
        }

        if (pick > 10) {
            pick = 10;
        }

        if (pick < 1) {
            pick = 1;
        }

        return pick;
    }

    public void chooseTarget(byte slot) {
        // Teammates within 350 units (89600) get a short ground pass (40). Anything farther, or
        // any pass from beside the opponents' box, becomes a long pass (4) charged to kickCharge 6.
        if (this.distToTeammate(slot) <= 89600 && !this.isHolderBesideBox()) {
            this.wantsShortPass = true;
            this.wantsLongPass = false;
        } else {
            this.wantsShortPass = false;
            this.wantsLongPass = true;
        }

        // receiverSlot is also what findPassReceiver uses for a goalkeeper or a controlMode 1
        // side.
        this.receiverSlot = slot;
        if (this.wantsLongPass || this.wantsShortPass) {
            short ang = this.angleTo(this.team.cars[this.receiverSlot].posX, this.team.cars[this.receiverSlot].posY);
            if (this.wantsLongPass) {
                this.kickCharge = 6;
                this.actionType = 4;
            } else {
                this.actionType = 40;
            }

            // Direction index toward the receiver's current position, rounded to the nearest
            // 45-degree sector.
            this.passDir = directionOfAngle(ang);
        }
    }

    /**
     * Whole-unit distance from the ball to the centre of the goal this team attacks.
     */
    public int ballDistanceFromGoal() {
        return this.team.reversed
                ? SoccerCanvas.approxHypot(this.ball.posX - 266240, this.ball.posY - 76800) >> 8
                : SoccerCanvas.approxHypot(this.ball.posX - 0, this.ball.posY - 76800) >> 8;
    }

    /**
     * Dribbles toward the attacked goal.
     */
    public void dribbleToGoal(int nextState) {
        this.distanceToGoal();
        int targetY;
        // Within 200 units the dribble aims at the goal centre, and farther out it keeps the
        // player's attacking row formation[3].
        if (this.cachedGoalDistance < 200) {
            targetY = 76800;
        } else {
            targetY = this.formation[3];
        }

        int targetX;
        // The target x is 40 units in from the goal line: 1000 units when reversed and 40
        // otherwise.
        if (this.team.reversed) {
            targetX = 256000;
        } else {
            targetX = 10240;
        }

        this.moveToTarget(targetX, targetY, true, 0, false, nextState);
    }

    /**
     * True when an opponent in slots 1..10 stands within 25 units sideways and 5 to 70 units ahead
     * toward the attacked goal. A goalkeeper in slot 0 is not counted.
     */
    public boolean hasNearbyOpponent() {
        for (byte slot = 1; slot < 11; slot++) {
            if (this.opponents.cars[slot] != null) {
                int diff;
                if (this.team.reversed) {
                    diff = this.opponents.cars[slot].posX - this.posX;
                } else {
                    diff = this.posX - this.opponents.cars[slot].posX;
                }

                // 6400 is 25 units sideways, and 1280 and 17920 are 5 and 70 units ahead.
                if (Math.abs(this.opponents.cars[slot].posY - this.posY) < 6400 && diff > 1280 && diff < 17920) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Starts the standing tackle 34 when the holder's predicted point 3 is within 30 units and the
     * ball is no more than 10 units up.
     */
    public boolean tryRecoverBall() {
        Player2 h = Sprite.holder;
        if (SoccerCanvas.playMode == 4 && !Sprite.inSetPiece) {
            if (h != null && SoccerCanvas.ball.posZ >= -2560 && this.distanceTo(3) <= 30) {
                // sameLine means both players see the ball in the same direction with the holder
                // farther from it, that is, this player is between holder and ball.
                int sameLine = h.dirToBall == this.dirToBall && h.distanceToBall > this.distanceToBall ? 1 : 0;
                // The tackle needs this player within 75 degrees of the holder's facing, as
                // measured from the holder, unless sameLine holds.
                if (Math.abs(h.relativeAngle(h.angleToOpponent(this.slotIndex))) > 75 && sameLine == 0) {
                    return false;
                }

                // The tackle is aimed at predicted point 2, where the ball will be shortly.
                this.direction = this.directionTo(2);
                this.setMode(34);
                return true;
            }

            return false;
        }

        return false;
    }

    /**
     * Degrees from this player to the given opponent, rounded as in angleTo.
     */
    public short angleToOpponent(byte slot) {
        return this.angleTo(this.opponents.cars[slot].posX, this.opponents.cars[slot].posY);
    }

    /**
     * side 0 looks at teammates behind this player and side 1 at those ahead. Among them it
     * returns the one closest to the opponent nearest this player, or -1 if none is within 1000
     * units.
     */
    public byte findBestSlot(int side) {
        int bestDist = 256000;
        byte bestSlot = -1;

        for (byte slot = 1; slot < 11; slot++) {
            if (slot != this.slotIndex
                    && this.team.cars[slot] != null
                    && (side == 1 && (this.team.reversed && this.team.cars[slot].posX < this.posX
                                    || !this.team.reversed && this.team.cars[slot].posX > this.posX)
                            || side == 0
                                    && (this.team.reversed && this.team.cars[slot].posX > this.posX
                                            || !this.team.reversed && this.team.cars[slot].posX < this.posX))) {
                // Each teammate is measured to the opponent nearest this player, not to its own
                // nearest opponent.
                int dist = this.team.cars[slot].distToOpponent((byte) this.findNearestOpponent());
                if (dist < bestDist) {
                    bestDist = dist;
                    bestSlot = slot;
                }
            }
        }

        return bestSlot;
    }

    /**
     * Closes on the ball. If that heading runs into the holder it turns 70 degrees and aims 20
     * table steps out that way instead.
     */
    public void runAside(int nextState) {
        this.moveToTarget(SoccerCanvas.ball.posX, SoccerCanvas.ball.posY, false, 1, false, nextState);
        byte dirIdx = (byte) directionOfAngle(this.heading);
        if (this.blockedDirs[dirIdx] && SoccerCanvas.playMode == 4) {
            this.heading = (short) SoccerCanvas.wrapIndex(this.heading + 70, 360);
            this.moveToTarget(
                    this.posX + 20 * SoccerCanvas.cosTable[this.heading],
                    this.posY + 20 * SoccerCanvas.sinTable[this.heading],
                    false,
                    3,
                    false,
                    nextState);
        }

        // Arriving next to the ball arms a tackle for updateAiState.
        if (this.reachedTarget) {
            this.shouldTackle = true;
        }
    }

    public void runBehind(int nextState) {
        int targetX;
        if (this.team.reversed) {
            // The target sits 10 units (2560) or 45 units (11520) off the ball's x. Which one
            // applies depends on whether ballAngle points between 90 and 270 degrees.
            if (Sprite.ballAngle >= 90 && Sprite.ballAngle <= 270) {
                targetX = this.ball.posX - 2560;
            } else {
                targetX = this.ball.posX - 11520;
            }
        } else if (Sprite.ballAngle > 90 && Sprite.ballAngle < 270) {
            targetX = this.ball.posX + 11520;
        } else {
            targetX = this.ball.posX + 2560;
        }

        // A near-stationary holder or ball is approached directly.
        if (Sprite.holder != null && Sprite.holder.moveSpeed < 100 || Sprite.holder == null && Sprite.ballSpeed < 10) {
            targetX = this.ball.posX;
        }

        this.moveToTarget(targetX, this.ball.posY, false, 10, false, nextState);
        if (Sprite.holder != null) {
            short diffAngle = (short) (angleOfDirection(Sprite.holder.direction) - angleOfDirection(this.direction));
            if (diffAngle < 0) {
                diffAngle += 360;
            }

            // The player does not push when facing within 70 degrees of the holder's direction,
            // that is from behind; it pushes from the side or the front, within 25 units.
            if (diffAngle < 70 || diffAngle > 290) {
                return;
            }
        }

        // Within 25 units a push is armed unless the facing test above returned early.
        if (this.distanceToBallFixed < 6400) {
            this.shouldPush = true;
        }
    }

    /**
     * Moves to a marking spot beside an opponent. A null slot does nothing.
     */
    public void markOpponent(byte slot, int nextState) {
        if (this.opponents.cars[slot] == null) {
            return;
        }

        int opponentX = this.opponents.cars[slot].posX;
        int opponentY = this.opponents.cars[slot].posY;
        int targetY;
        // An opponent outside the middle band, below 250 or above 350 units, is marked from 20
        // units nearer the centre.
        if (opponentY > 89600) {
            targetY = opponentY - 5120;
        } else if (opponentY < 64000) {
            targetY = opponentY + 5120;
        } else {
            targetY = opponentY;
        }

        int targetX;
        // The marker stands 25 units nearer its own goal than the opponent, except within 50 units
        // of the far end, where it matches the opponent's x.
        if (this.team.reversed) {
            if (opponentX < 12800) {
                targetX = opponentX;
            } else {
                targetX = opponentX - 6400;
            }
        } else if (opponentX > 253440) {
            targetX = opponentX;
        } else {
            targetX = opponentX + 6400;
        }

        this.moveToTarget(targetX, targetY, false, 5, true, nextState);
    }

    public void decrementPressCount() {
        // Indexes the per-role press counters 12 to 14. It must be paired with incrementPressCount,
        // otherwise countPressingPlayers drifts.
        RaceManager.stateCounters[12 + (this.role - 1)]--;
    }

    public void incrementPressCount() {
        RaceManager.stateCounters[12 + (this.role - 1)]++;
    }

    public void pressBall(int nextState) {
        // Within 40 units (10240) the presser commits through waiting state 19. Otherwise it
        // shadows the ball.
        if (this.distanceToBallFixed < 10240) {
            // Running behind (22) is chosen only on a low random roll, and only where this role
            // may do it. Everything else runs aside (23).
            if (SoccerCanvas.randomRange(0, 10) < 2
                    && (this.role != 1 && !this.isBallInAttackingQuarter() || this.role == 1 && this.isBallInOwnQuarter())) {
                this.aiState = 19;
                this.nextAiState = 22;
                // Example: pressDelay 4 at difficulty 1 gives a 3-tick wait before the move.
                this.cooldown = (byte) (0 + this.pressDelay - SoccerCanvas.difficulty);
            } else {
                this.aiState = 19;
                this.nextAiState = 23;
                this.cooldown = (byte) (0 + this.pressDelay - SoccerCanvas.difficulty);
            }
        } else {
            this.shadowBall(nextState);
        }
    }

    public void shadowBall(int nextState) {
        // predictedBallPos[3] and [4] are the second predicted point. The player shadows 15 units
        // goal-side of it.
        int targetY = Sprite.predictedBallPos[4];
        int targetX;
        if (this.team.reversed) {
            targetX = Sprite.predictedBallPos[3] - 3840;
        } else {
            targetX = Sprite.predictedBallPos[3] + 3840;
        }

        this.moveToTarget(targetX, targetY, false, 5, false, nextState);
        this.speedBoost = false;
        // The one-tick speed boost is granted only near the own goal, while this player faces
        // along the ball's travel within 60 units.
        if (Sprite.holder != null
                && this.isBallInOwnQuarter()
                && this.direction == directionOfAngle(Sprite.ballAngle)
                && this.distanceToBallFixed < 15360) {
            this.speedBoost = true;
        }
    }

    /**
     * Runs to a point goal-side of predicted point 4 (indices 12 and 13) while more than 6 units
     * off the ball's line, then waits there.
     */
    public void blockShot(int nextState) {
        if (Math.abs(this.posY - this.ball.posY) >> 8 > 6) {
            // The block point is 45 units goal-side when predicted point 2 is more than 50 units
            // away and 30 units otherwise.
            int far = this.distanceTo(2) > 50 ? 1 : 0;
            int targetY = Sprite.predictedBallPos[13];
            int targetX;
            if (this.team.reversed) {
                targetX = Sprite.predictedBallPos[12] - ((far != 0 ? 45 : 30) << 8);
            } else {
                targetX = Sprite.predictedBallPos[12] + ((far != 0 ? 45 : 30) << 8);
            }

            // shift aside when a teammate is already waiting for the cross there
            int slot = 1;
            while (slot < 11) {
                Player2 other = this.team.cars[slot];
                if (other == null || other == this || other.aiState != 18 && other.nextAiState != 18) {
                    slot++;
                    continue;
                }

                // Only the first other blocker found is checked. If this player is within 6 units
                // of the block point, it shifts 80 units toward the centre.
                if (SoccerCanvas.approxHypot(this.posX - targetX, this.posY - targetY) >> 8 < 6) {
                    targetY += this.posY > 76800 ? -20480 : 20480;
                }
                break;
            }

            // Key-driven sides get a 5-tick budget and others 20.
            this.moveToTarget(targetX, targetY, false, (this.team.controlMode == 0 ? 1 : 0) != 0 ? 5 : 20, false, nextState);
            this.speedBoost = true;
            return;
        }

        this.nextAiState = nextState;
        // Once level with the ball, the player waits 5+pressDelay-difficulty ticks before
        // continuing.
        this.cooldown = (byte) (5 + this.pressDelay - SoccerCanvas.difficulty);
        this.aiState = 19;
    }

    /**
     * Chooses the sprite frame for the current state from baseFrame and direction. Many strips
     * hold only the right-facing half, and left-facing directions above 4 reuse them mirrored
     * through flipTo.
     */
    public void setAnimation() {
        // The sidestep strip mirrors when heading points between 90 and 270 degrees.
        if (this.animState == 62) {
            int frame = this.baseFrame;
            boolean left = this.heading > 90 && this.heading < 270;
            int changed = left != flipFlags[0] ? 1 : 0;
            this.flipTo(left);
            this.currentAnim = frame;
            if (this.prevAnim != this.currentAnim || changed != 0) {
                this.setFrame(frame);
            }
        } else if (this.animState == 63) {
            int frame = this.baseFrame;
            // Direction 4 takes the second frame of the two-frame strip.
            if (this.direction == 4) {
                frame = this.baseFrame + 1;
            }

            boolean left = this.direction > 4;
            int changed = left != flipFlags[0] ? 1 : 0;
            this.flipTo(left);
            this.currentAnim = frame;
            if (this.prevAnim != this.currentAnim || changed != 0) {
                this.setFrame(frame);
            }
        } else if (this.animState != 65 && this.animState != 64) {
            // These half-resolution strips hold one frame per two directions. Direction 6 with
            // baseFrame 46 gives frame 46 + 2/2 = 47, mirrored.
            if (this.animState != 24 && this.animState != 49 && this.animState != 5001 && this.animState != 5002) {
                // Full strips of five frames. For example, direction 6 in standing state 0 shows
                // 76 + (8-6) = 78, flipped.
                if (this.animState != 0 && this.animState != 67 && this.animState != 5000 && this.animState != 13
                        && this.animState != 19 && this.animState != 202 && this.animState != 54
                        && this.animState != 5 && this.animState != 203) {
                    // Four-frame wide-angle strips. The direction is rounded down to even and
                    // halved to 0..3, and states 30, 16, 10, 21 and 48 take the mirrored half.
                    if (this.animState != 29 && this.animState != 30
                            && this.animState != 206 && this.animState != 207 && this.animState != 15
                            && this.animState != 16 && this.animState != 20 && this.animState != 21
                            && this.animState != 9 && this.animState != 10 && this.animState != 47
                            && this.animState != 48) {
                        // Two-sided strips whose mirrored states, 7, 28 and 60, use 8 - direction.
                        if (this.animState != 7 && this.animState != 6 && this.animState != 27
                                && this.animState != 28 && this.animState != 59 && this.animState != 60
                                && this.animState != 204 && this.animState != 205) {
                            // The throw has a frame facing direction 4 and another for all other
                            // directions.
                            if (this.animState == 57) {
                                int frame = 0 + this.baseFrame;
                                if (!SoccerCanvas.isNearAngle(this.direction, 4)) {
                                    frame = 3 + this.baseFrame;
                                }

                                this.currentAnim = frame;
                                if (this.prevAnim != this.currentAnim) {
                                    this.setFrame(this.currentAnim);
                                }
                            } else {
                                // Any state not listed uses baseFrame plus direction with no
                                // mirroring.
                                this.currentAnim = this.direction + this.baseFrame;
                                this.flipTo(false);
                                if (this.prevAnim != this.currentAnim) {
                                    this.setFrame(this.currentAnim);
                                }
                            }
                        } else {
                            int changed;
                            if (this.animState != 7 && this.animState != 5 && this.animState != 28 && this.animState != 60) {
                                changed = false != flipFlags[0] ? 1 : 0;
                                this.flipTo(false);
                                this.currentAnim = this.direction + this.baseFrame;
                            } else {
                                changed = true != flipFlags[0] ? 1 : 0;
                                this.flipTo(true);
                                this.currentAnim = SoccerCanvas.wrapIndex(8 - this.direction, 8) + this.baseFrame;
                            }

                            if (this.prevAnim != this.currentAnim || changed != 0) {
                                this.setFrame(this.currentAnim);
                            }
                        }
                    } else {
                        int changed;
                        if (this.animState != 30 && this.animState != 16 && this.animState != 10 && this.animState != 21 && this.animState != 48) {
                            changed = false != flipFlags[0] ? 1 : 0;
                            this.flipTo(false);
                            // For example, direction 5 becomes 4 and then frame index 2.
                            this.currentAnim = SoccerCanvas.wrapIndex(this.direction - this.direction % 2, 8) / 2 + this.baseFrame;
                        } else {
                            changed = true != flipFlags[0] ? 1 : 0;
                            this.flipTo(true);
                            this.currentAnim = SoccerCanvas.wrapIndex(4 - SoccerCanvas.wrapIndex(this.direction - this.direction % 2, 8) / 2, 4) + this.baseFrame;
                        }

                        if (this.prevAnim != this.currentAnim || changed != 0) {
                            this.setFrame(this.currentAnim);
                        }
                    }
                } else {
                    int frame = this.direction + this.baseFrame;
                    boolean left = this.direction > 4;
                    int changed = left != flipFlags[0] ? 1 : 0;
                    this.flipTo(left);
                    if (left) {
                        frame = SoccerCanvas.wrapIndex(8 - this.direction, 8) + this.baseFrame;
                    }

                    this.currentAnim = frame;
                    if (this.prevAnim != this.currentAnim || changed != 0) {
                        this.setFrame(frame + 0);
                    }
                }
            } else {
                int frame = this.direction / 2 + this.baseFrame;
                boolean left = this.direction > 4;
                int changed = left != flipFlags[0] ? 1 : 0;
                this.flipTo(left);
                if (left) {
                    frame = SoccerCanvas.wrapIndex(8 - this.direction, 8) / 2 + this.baseFrame;
                }

                this.currentAnim = frame;
                if (this.prevAnim != this.currentAnim || changed != 0) {
                    this.setFrame(frame);
                }
            }
        } else {
            // States 64 and 65: direction 4 takes the second frame, and direction 6 turns
            // mirroring on.
            int frame = this.baseFrame;
            if (this.direction == 4) {
                frame = this.baseFrame + 1;
            }

            if (this.direction == 6) {
                this.flipTo(true);
            }

            this.currentAnim = frame;
            if (this.prevAnim != this.currentAnim) {
                this.setFrame(frame);
            }
        }
    }

    /**
     * Frame choice for role 0, whose strip layout differs. States not listed, such as 204..207,
     * leave the frame as it was.
     */
    public void setKeeperAnimation() {
        int dir = this.direction;
        boolean left = dir > 4;
        int changed = left != flipFlags[0] ? 1 : 0;
        int handled = 0;
        // Standing, running and kicking goalkeeper states have five frames per side, mirrored for
        // directions above 4.
        if (this.animState != 142 && this.animState != 140 && this.animState != 203
                && this.animState != 201 && this.animState != 202) {
            if (this.animState != 141 && this.animState != 152 && this.animState != 153) {
                if (this.animState == 143 || this.animState == 144 || this.animState == 145
                        || this.animState == 147 || this.animState == 148 || this.animState == 149
                        || this.animState == 150 || this.animState == 151 || this.animState == 154
                        || this.animState == 155 || this.animState == 146) {
                    handled = 1;
                    if (this.direction == 4) {
                        // The cast requires a CarAi instance. A facing of 4 is replaced by
                        // mirrorSide(3) before the frame is picked.
                        this.direction = ((CarAi) this).mirrorSide(3);
                    }

                    if (left) {
                        // The dive strips are half resolution: the mirrored direction is halved.
                        dir = 8 - dir;
                    }

                    this.currentAnim = dir / 2 + this.baseFrame;
                }
            } else {
                handled = 1;
                this.currentAnim = this.baseFrame;
            }
        } else {
            handled = 1;
            if (left) {
                dir = 8 - dir;
            }

            this.currentAnim = dir + this.baseFrame;
        }

        if (handled != 0) {
            this.flipTo(left);
            if (this.prevAnim != this.currentAnim || changed != 0) {
                this.setFrame(this.currentAnim);
            }
        }
    }

    /**
     * Draws the bars for SoccerCanvas.humanPlayer, and only for a key-driven side.
     */
    public static void drawHud(Graphics graphics) {
        SoccerCanvas.clipFullScreen();
        Player2 human = SoccerCanvas.humanPlayer;
        if (human.team.controlMode == 0) {
            // The power bar shows only with the ball within 220 units of the shooting point.
            if (human.isBallNearGoal()) {
                // In mode 10 the bar shows for a loose ball last touched by the human side.
                // Otherwise it shows for the human holder until the shot is taken.
                if (Sprite.holder == null && Sprite.lastTouchHuman && SoccerCanvas.playMode == 10) {
                    human.drawPowerBar(graphics);
                } else if (Sprite.holder != null
                        && Sprite.holder == human
                        && Sprite.holder.team.controlMode == 0
                        && !shotDone) {
                    human.drawPowerBar(graphics);
                }
            }

            // The charge bar shows only while this player holds the ball with a chargeable action
            // pending.
            if ((SoccerCanvas.playMode == 4 || SoccerCanvas.playMode == 9 || SoccerCanvas.playMode == 10)
                    && human.kickCharge > 0
                    && Sprite.holder != null
                    && Sprite.holder == human
                    && (human.actionType == 4 || human.actionType == 5 || human.actionType == 6)) {
                human.drawCharge(graphics);
            }
        }
    }

    /**
     * Whole-unit distance from the ball to a point 50 units out from the attacked goal on the
     * centre line, 990 units when reversed and 50 otherwise.
     */
    public int distanceFromGoalPos() {
        return this.team.reversed
                ? SoccerCanvas.approxHypot(this.ball.posX - 253440, this.ball.posY - 76800) >> 8
                : SoccerCanvas.approxHypot(this.ball.posX - 12800, this.ball.posY - 76800) >> 8;
    }

    public boolean isBallNearGoal() {
        return this.distanceFromGoalPos() >= 220 ? false : true;
    }

    /**
     * kickCharge 12 fills all 48 pixels. A charge of 13 is drawn as 52 and clipped to 48.
     */
    public void drawCharge(Graphics graphics) {
        graphics.setColor(240, 240, 32);
        // kickCharge 12 fills all 48 pixels. For example, kickCharge 6 gives 24.
        int width = this.kickCharge * 48 / 12;
        if (width > 48) {
            width = 48;
        }

        // The bar sits at pixel (54, 98), above the power bar at y 106.
        graphics.fillRect(54, 98, width, 4);
        graphics.setColor(255, 255, 255);
        graphics.drawRect(54, 98, 49, 4);
        SoccerCanvas.clipFullScreen();
    }

    public void drawPowerBar(Graphics graphics) {
        graphics.setColor(240, 240, 32);
        // The cursor bounces between 0 and 53. On each bounce the step is reversed at this
        // player's powerCursorSpeed. A step of 0 freezes it.
        if (powerCursor + powerCursorStep > 53 && powerCursorStep != 0) {
            powerCursorStep = -this.powerCursorSpeed;
            powerCursor = 53;
        } else if (powerCursor + powerCursorStep < 0 && powerCursorStep != 0) {
            powerCursorStep = this.powerCursorSpeed;
            powerCursor = 0;
        }

        // The cursor moves by powerCursorStep every draw, so it animates at the frame rate.
        powerCursor += powerCursorStep;
        // The shot zone widens toward goal. For example, 110 units out gives 100 - 50 + 1 = 51,
        // then 51 × 48/100 = 24 pixels.
        powerBarLength = 100 - this.distanceFromGoalPos() * 100 / 220 + 1;
        powerBarLength = powerBarLength * 48 / 100;
        // In open play stat 3 scales the zone. Stat 7 turns 24 into 16 and then ×3/2 into 24,
        // while stat 8 or more doubles it.
        if (SoccerCanvas.playMode == 4) {
            powerBarLength = powerBarLength * playerStats[this.team.teamIndex][this.slotIndex][3] / 10;
            if (playerStats[this.team.teamIndex][this.slotIndex][3] >= 8) {
                powerBarLength *= 2;
            } else if (playerStats[this.team.teamIndex][this.slotIndex][3] >= 6) {
                powerBarLength = powerBarLength * 3 / 2;
            }
        }

        if (powerBarLength > 48) {
            powerBarLength = 48;
        }

        graphics.setColor(2, 145, 255);
        // The zone is centred on pixel x 78, the middle of the bar.
        graphics.fillRect(78 - powerBarLength / 2, 106, powerBarLength, 6);
        graphics.setColor(255, 255, 255);
        graphics.drawRect(54, 106, 48, 6);
        SoccerCanvas.hudSprite.setFrame(0);
        // In mode 9 the cursor is placed from the camera heading instead of bouncing. A cosine
        // entry of 0 is skipped so the division cannot be by zero.
        if (SoccerCanvas.playMode == 9 && SoccerCanvas.cosTable[SoccerCanvas.instance.heading] != 0) {
            int scaled = 600 * powerBarLength / 104;
            int targetBaseX = SoccerCanvas.kickerPlayer.team.reversed ? 266240 : 0;
            int lineY = SoccerCanvas.ball.posY
                    + (targetBaseX - SoccerCanvas.ball.posX)
                            * SoccerCanvas.sinTable[SoccerCanvas.instance.heading]
                            / SoccerCanvas.cosTable[SoccerCanvas.instance.heading]
                    >> 8;
            int signed;
            if (SoccerCanvas.kickerPlayer.team.reversed) {
                signed = lineY - 300;
            } else {
                signed = -(lineY - 300);
            }

            // Example: zone 48 gives scaled 276. A line hitting y 400 for a non-reversed kicker
            // gives signed -100, so 276 × -100/600 = -46, clamped to -24 and cursor 0.
            int offsetStep = scaled * signed / 600;
            if (Math.abs(offsetStep) > 24) {
                offsetStep = SoccerCanvas.signOf(offsetStep) * 48 / 2;
            }

            powerCursor = offsetStep + 24;
        }

        // The cursor sprite is drawn 2 pixels left of the cursor position so it centres on it.
        SoccerCanvas.hudSprite.animSet.paintFrame(
                graphics,
                78 + powerCursor - 24 - 2,
                109,
                false,
                false,
                SoccerCanvas.hudSprite.cell,
                0);
        SoccerCanvas.clipFullScreen();
    }

    public int distToTeammate(byte slot) {
        int home = this.team.teamIndex == 0 ? 1 : 0;
        int idxA = home != 0 ? this.slotIndex : this.slotIndex + 11;
        int idxB = home != 0 ? slot : slot + 11;
        // distCache is a 22x22 table shared by both teams. Indices 0..10 are the teamIndex-0 team
        // and 11..21 are the other team, so a pair is found from either side. For example, slot 3
        // of team 0 to teammate 5 is cell 3*22+5 = 71, and the mirror cell is 5*22+3 = 113.
        int cell = idxA * 22 + idxB;
        // A cell reads 0 until filled, so a pair whose distance rounds to 0 units is recomputed on
        // every call.
        if (SoccerCanvas.distCache[cell] == 0 && idxA != idxB) {
            short dist = (short) (SoccerCanvas.approxHypot(this.posX - this.team.cars[slot].posX, this.posY - this.team.cars[slot].posY) >> 8);
            SoccerCanvas.distCache[idxB * 22 + idxA] = dist;
            SoccerCanvas.distCache[cell] = dist;
        }

        // Returned in fixed point, so callers compare with thresholds such as 89600 for 350 units.
        return SoccerCanvas.distCache[cell] << 8;
    }

    public int distToOpponent(byte slot) {
        int home = this.team.teamIndex == 0 ? 1 : 0;
        int idxA = home != 0 ? this.slotIndex : this.slotIndex + 11;
        // The index rule is the reverse of distToTeammate: the opponent slot goes into the other
        // half of the table. For example, slot 3 of team 0 against opponent 5 is cell 3*22+16 = 82.
        int idxB = home != 0 ? slot + 11 : slot;
        int cell = idxA * 22 + idxB;
        if (SoccerCanvas.distCache[cell] == 0 && idxA != idxB) {
            short dist = (short) (SoccerCanvas.approxHypot(
                    this.posX - this.opponents.cars[slot].posX,
                    this.posY - this.opponents.cars[slot].posY) >> 8);
            SoccerCanvas.distCache[idxB * 22 + idxA] = dist;
            SoccerCanvas.distCache[cell] = dist;
        }

        // Only whole-unit precision survives the cache, so results are multiples of 256.
        return SoccerCanvas.distCache[cell] << 8;
    }

    public void releaseRunCounter() {
        // States 19 and up (waiting and moving) are first resolved to nextAiState, which
        // overwrites aiState. The counter released is the one for the run the player was going to
        // resume.
        if (this.aiState >= 19) {
            this.aiState = this.nextAiState;
        }

        // Index examples: state 4 uses 1 for role 2 and 2 for role 3, state 10 uses 3 or 4, and
        // state 7 uses 6 or 7.
        if (this.aiState == 4) {
            RaceManager.stateCounters[1 + (this.role - 2)]--;
        } else if (this.aiState == 10) {
            RaceManager.stateCounters[3 + (this.role - 2)]--;
        } else if (this.aiState == 7) {
            RaceManager.stateCounters[5 + (this.role - 1)]--;
        } else if (this.aiState == 8) {
            RaceManager.stateCounters[8]--;
        } else if (this.aiState == 5) {
            RaceManager.stateCounters[9]--;
        } else if (this.aiState == 9) {
            RaceManager.stateCounters[10]--;
        } else if (this.aiState == 6) {
            RaceManager.stateCounters[11]--;
        }
    }

    /**
     * Same resolution of states 19 and up first. Block state 18 gives back counter 15 and the
     * press states give back the per-role press counter.
     */
    public void releasePressCounter() {
        if (this.aiState >= 19) {
            this.aiState = this.nextAiState;
        }

        if (this.aiState == 18) {
            RaceManager.stateCounters[15]--;
        } else if (this.aiState == 15 || this.aiState == 23 || this.aiState == 22) {
            RaceManager.stateCounters[12 + (this.role - 1)]--;
        }
    }

    /**
     * The second call runs with this player already holder and its team in possession, so it skips
     * the possession change and the previous-holder reset.
     */
    public void takeBallTwice() {
        this.takeBall();
        this.takeBall();
    }

    /**
     * Gives this player the ball. Ball motion stops, possession moves to this team if needed, any
     * previous holder is reset, and this player becomes the active player.
     */
    public void takeBall() {
        Sprite.airDrag = 0;
        Sprite.velX = 0;
        Sprite.velY = 0;
        this.ball.velZ = 0;
        // On a key-driven side that already had the ball, taking it releases this player's run
        // counter.
        if (this.team.inPossession && this.team.controlMode == 0) {
            this.releaseRunCounter();
        } else if (!this.team.inPossession) {
            // A change of possession notifies the canvas, resets the power bar for controlMode 1,
            // and makes this player's slot the active one.
            SoccerCanvas.instance.onPossessionChange();
            if (this.team.controlMode == 1) {
                resetPowerBar();
            }

            wasNearBall = false;
            this.team.inPossession = true;
            SoccerCanvas.instance.activeSlot = this.slotIndex;
            this.opponents.inPossession = false;
        }

        int tookFromOther = 0;
        // The previous holder's stopBall clears the ball's holder. That must happen before holder
        // is reassigned below.
        if (Sprite.holder != null && Sprite.holder != this) {
            Sprite.holder.aiState = 0;
            Sprite.holder.actionType = 0;
            Sprite.holder.stopBall();
            tookFromOther = 1;
            resetPowerBar();
        }

        // possessionTime is stamped only when the holder really changes.
        if (Sprite.holder != this) {
            Sprite.possessionTime = System.currentTimeMillis();
        }

        // Ball state 1 marks the ball as held.
        Sprite.ballState = 1;
        Sprite.holder = this;
        // If this player was mainPlayer or receiverMarker, the other one is cleared because the
        // pass is complete.
        if (mainPlayer == this || receiverMarker == this) {
            if (mainPlayer != null && mainPlayer != this) {
                mainPlayer.actionType = 0;
                mainPlayer = null;
            }

            if (receiverMarker != null && receiverMarker != this) {
                receiverMarker.actionType = 0;
                receiverMarker = null;
            }
        }

        // The new holder counts as arrived, so no pending move continues.
        this.reachedTarget = true;
        if (!this.hasBall) {
            this.becomeActive();
        }

        // When this player was not the last owner and pressState is nonzero, the ball is released
        // again at once into ball state 6.
        if (Sprite.lastOwner != this && Sprite.pressState != 0) {
            this.stopBall();
            Sprite.setBallState(6);
        }

        this.resetFlags();
        // An outfield player that took the ball from another player goes straight after it.
        if (tookFromOther != 0 && this.role != 0) {
            this.waitingForBall = true;
            this.chase();
        }
    }

    /**
     * Releases the ball, restores the default active slot and clears this player's AI flags.
     */
    public void stopBall() {
        this.ball.clearHolder();
        SoccerCanvas.instance.activeSlot = SoccerCanvas.defaultSlot;
        this.resetFlags();
    }

    /**
     * AI state goes back to 0 and the pending tackle, push and pass wishes are cleared.
     */
    public void resetFlags() {
        this.ticksSinceAiUpdate = 0;
        this.aiState = 0;
        this.shouldTackle = false;
        this.shouldPush = false;
        this.wantsShortPass = false;
        this.wantsLongPass = false;
    }

    /**
     * True when the ball is in zone or this player is nearest, the player stands between the ball
     * and its own goal inside its zone's x range, and the ball is more than 50 units inside the
     * zone's far edge.
     */
    public boolean canBlockShot() {
        return (this.ballInZone || this.nearestToBall)
                && (this.team.reversed && this.ball.posX > this.posX || !this.team.reversed && this.ball.posX < this.posX)
                && (this.team.reversed && this.ball.posX - 12800 > this.formation[4]
                        || !this.team.reversed && this.ball.posX + 12800 < this.formation[6])
                && this.posX > this.formation[4]
                && this.posX < this.formation[6];
    }

    /**
     * True when the player is more than 15 units past its attacking spot formation[2] toward the
     * attacked goal, but not within 142 units of that end.
     */
    public boolean isAttacking() {
        return this.team.reversed && this.posX > this.formation[2] + 3840 && this.posX < 229888
                || !this.team.reversed && this.posX < this.formation[2] - 3840 && this.posX > 36352;
    }

    /**
     * Position codes 1 and 3 count as full-back.
     */
    public boolean isFullBack() {
        return this.formation[8] == 1 || this.formation[8] == 3;
    }

    /**
     * Role 2 with position code 4 or 7.
     */
    public boolean isWideMidfielder() {
        return this.role == 2 && (this.formation[8] == 4 || this.formation[8] == 7);
    }

    /**
     * Checks the box at the end x 0 for a reversed team and x 1040 otherwise. The box spans y
     * 151..449 units and the last 142 units in x, with strict bounds.
     */
    public boolean isInBox(int x, int y) {
        if (y > 38656 && y < 114944) {
            if (this.team.reversed) {
                if (x < 36352) {
                    return true;
                }
            } else if (x > 229888) {
                return true;
            }
        }

        return false;
    }

    public boolean isPlayerNearGoal() {
        int dist = this.team.reversed
                ? SoccerCanvas.approxHypot(this.posX - 253440, this.posY - 76800) >> 8
                : SoccerCanvas.approxHypot(this.posX - 12800, this.posY - 76800) >> 8;
        // True within 220 units of the goal this player attacks.
        return dist < 220;
    }

    /**
     * True in the opponents' half (beyond x 520 for a reversed team) and outside the 150..450 unit
     * band of y.
     */
    public boolean isOnAttackingWing() {
        return (this.team.reversed && this.posX > 133120 || !this.team.reversed && this.posX < 133120)
                && (this.posY < 38400 || this.posY > 115200);
    }

    /**
     * True within 122 units of the attacked end and within 100 units of either touchline.
     */
    public boolean isEdgeZone() {
        return (this.team.reversed && this.posX > 235008 || !this.team.reversed && this.posX < 31232)
                && (this.posY < 25600 || this.posY > 128000);
    }

    /**
     * Moves moveTargetY 60 units away from any teammate in box run state 5 or 8 that is within 80
     * units of it. Teammates are checked in slot order.
     */
    public void separateFromRunners() {
        for (byte slot = 1; slot < 11; slot++) {
            if (slot != this.slotIndex
                    && this.team.cars[slot] != null
                    && (this.team.cars[slot].aiState == 5 || this.team.cars[slot].aiState == 8)
                    && Math.abs(this.moveTargetY - this.team.cars[slot].posY) < 20480) {
                if (this.moveTargetY < this.team.cars[slot].posY) {
                    this.moveTargetY = this.team.cars[slot].posY - 15360;
                } else {
                    this.moveTargetY = this.team.cars[slot].posY + 15360;
                }
            }
        }
    }

    /**
     * A quarter is 260 units: x below 260 for a reversed team and above 780 otherwise.
     */
    public boolean isBallInOwnQuarter() {
        return this.team.reversed && this.ball.posX < 66560 || !this.team.reversed && this.ball.posX > 199680;
    }

    /**
     * Halfway is x 520 units, so a ball exactly on the line is in nobody's own half.
     */
    public boolean isBallInOwnHalf() {
        return this.team.reversed && this.ball.posX < 133120 || !this.team.reversed && this.ball.posX > 133120;
    }

    /**
     * A third is taken as 346 units from the own end, x 88576 or 177408.
     */
    public boolean isBallInOwnThird() {
        return this.team.reversed && this.ball.posX < 88576 || !this.team.reversed && this.ball.posX > 177408;
    }

    /**
     * True when an opponent lies within 40 degrees of heading and within 70 units, or 100 with
     * longRange. The first such slot is stored in blockerSlot for computeCurve.
     */
    public boolean hasOpponentOnHeading(boolean longRange) {
        for (byte slot = 1; slot < 11; slot++) {
            if (this.opponents.cars[slot] != null) {
                // The raw difference can be near 360 across the 0/360 seam. For example, angleTo
                // 350 with heading 10 gives 340, which the over-320 test accepts.
                int angleDiff = this.angleTo(this.opponents.cars[slot].posX, this.opponents.cars[slot].posY) - this.heading;
                if (angleDiff < 0) {
                    angleDiff = -angleDiff;
                }

                if (this.distToOpponent(slot) < (longRange ? 25600 : 17920) && (angleDiff < 40 || angleDiff > 320)) {
                    this.blockerSlot = slot;
                    return true;
                }
            }
        }

        return false;
    }

    public boolean isBallInAttackingQuarter() {
        return this.team.reversed && this.ball.posX > 199680 || !this.team.reversed && this.ball.posX < 66560;
    }

    public boolean isBallOnOwnFlank() {
        // True when the ball and this player's formation row (formation[1]) are on the same side
        // of the centre line.
        return this.ball.posY > 76800 && this.formation[1] > 76800 || this.ball.posY <= 76800 && this.formation[1] <= 76800;
    }

    /**
     * True when the holder is within 142 units of the end it attacks and outside the box's
     * 151..449 unit band of y.
     */
    public boolean isHolderBesideBox() {
        if (Sprite.holder == null) {
            return false;
        } else {
            int holderX = Sprite.holder.posX;
            int holderY = Sprite.holder.posY;
            boolean holderReversed = Sprite.holder.team.reversed;
            return (holderReversed && holderX > 229888 || !holderReversed && holderX < 36352) && (holderY < 38656 || holderY > 114944);
        }
    }

    /**
     * Degrees from this player to a fixed-point point. Both offsets are taken in whole units and
     * narrowed to short first.
     */
    public short angleTo(int x, int y) {
        return (short) SoccerCanvas.atan2Degrees((short) (x - this.posX >> 8), (short) (y - this.posY >> 8));
    }

    /**
     * Sends the player to its formation spot, shifted toward the ball. Mode 1 is the attacking
     * shape using formation[2] and [3], and any other mode the defensive shape using formation[0]
     * and [1].
     */
    public void holdFormation(int mode) {
        int targetX;
        int targetY;
        int shiftX;
        int spreadX;
        int shiftY;
        if (mode == 1) {
            // Attacking midfielders and forwards close to the holder may flag a support run
            // instead of moving.
            if ((this.role == 3 || this.role == 2)
                    && !Sprite.inSetPiece
                    && Sprite.holder != null
                    && this.distToTeammate(Sprite.holder.slotIndex) < 30720) {
                // A role 2 or 3 player within 120 units (30720) of the holder, and within 30
                // degrees of the ball's path, flags a support run instead of repositioning.
                short angle = (short) Math.abs(Sprite.ballAngle - Sprite.holder.angleTo(this.posX, this.posY));
                if (angle < 30 || angle > 330) {
                    this.wantsSupportRun = true;
                    return;
                }
            }

            targetX = this.formation[2];
            targetY = this.formation[3];
            // In attack the spot follows a quarter of the ball's x offset, and in defence half of
            // it.
            shiftX = this.ball.posX - targetX >> 2;
            int depth;
            if (this.team.reversed) {
                depth = this.ball.posX >> 8;
            } else {
                depth = 1040 - (this.ball.posX >> 8);
            }

            // spreadX grows in 260-unit steps of depth. For example, a non-reversed team with the
            // ball at x 520 gets depth 520, so 10240 + 2 × 10240 = 120 units pushed toward the
            // attacked goal.
            spreadX = 10240 + depth / 260 * 10240;
            if (this.isFullBack()) {
                shiftY = this.ball.posY - targetY >> 3;
            } else {
                shiftY = this.ball.posY - targetY >> 2;
            }
        } else {
            // Defensive shape from the formation[0] and formation[1] spot.
            targetX = this.formation[0];
            targetY = this.formation[1];
            shiftX = (this.ball.posX - targetX) / 2;
            shiftY = this.ball.posY - targetY >> 2;
            int depth;
            if (this.team.reversed) {
                depth = this.ball.posX >> 8;
            } else {
                depth = 1040 - (this.ball.posX >> 8);
            }

            // In defence the same depth of 520 gives -10240 + 2 × 6400 = 10 units.
            spreadX = -10240 + depth / 260 * 6400;
        }

        int offsetX;
        if (this.team.reversed) {
            offsetX = shiftX + spreadX;
        } else {
            offsetX = shiftX - spreadX;
        }

        // During a set piece the unshifted formation spot is used.
        if (!Sprite.inSetPiece) {
            targetX += offsetX;
            targetY += shiftY;
        }

        // Role 0 ignores all shifts and stays on its defensive spot in both modes.
        if (this.role == 0) {
            targetX = this.formation[0];
            targetY = this.formation[1];
        } else if (this.role == 1 && !this.isFullBack()) {
            // A role-1 player other than a full-back never steps past 370 units (94720) from its
            // goal in attack mode.
            if (this.team.reversed && targetX > 94720) {
                targetX = 94720;
            } else if (!this.team.reversed && targetX < 171520) {
                targetX = 171520;
            }
        } else if (!this.isFullBack() && !this.isWideMidfielder() || Sprite.holder == null || !this.isBallOnOwnFlank() || !this.isHolderBesideBox()) {
            // A wide midfielder on the far flank, while the holder is beside the box, moves 100
            // units forward and 100 units toward the centre.
            if (this.isWideMidfielder() && !this.isBallOnOwnFlank() && this.isHolderBesideBox()) {
                if (this.team.reversed) {
                    targetX += 25600;
                } else {
                    targetX -= 25600;
                }

                if (Sprite.holder.posY < 76800) {
                    targetY += 25600;
                } else {
                    targetY -= 25600;
                }
            }
        } else if (Sprite.holder.posY < 76800) {
            // A full-back or wide midfielder on the ball's flank supports from 30..60 units inside
            // the holder's y.
            targetY = Sprite.holder.posY + SoccerCanvas.randomRange(7680, 15360);
        } else {
            targetY = Sprite.holder.posY - SoccerCanvas.randomRange(7680, 15360);
        }

        this.moveToTarget(targetX, targetY, false, 20, false, -1);
    }

    public boolean isAnimatingMove() {
        return this.animState == 1
                || this.animState == 61
                || this.animState == 142
                || this.animState == 62
                || this.animState == 63;
    }

    public boolean isWaiting() {
        return this.animState == 0 || this.animState == 140;
    }

    /**
     * Heads straight for the point. It stands once within 6 units or when the next step would
     * overshoot, and otherwise runs.
     */
    public void moveToPoint(int x, int y, boolean flag) {
        int dist = SoccerCanvas.approxHypot(this.posX - x, this.posY - y);
        this.heading = (short) SoccerCanvas.atan2Degrees((short) (x - this.posX >> 8), (short) (y - this.posY >> 8));
        this.reachedTarget = false;
        int angle = (this.heading + 360) % 360;
        int stepX = SoccerCanvas.cosTable[angle] * this.moveSpeed >> 8;
        int stepY = SoccerCanvas.sinTable[angle] * this.moveSpeed >> 8;
        int distNow = SoccerCanvas.approxHypot(this.posX - x, this.posY - y);
        int distNext = SoccerCanvas.approxHypot(this.posX + stepX - x, this.posY + stepY - y);
        // Arrival uses the same 6-unit and overshoot rule as state 40.
        if (dist >= 1536 && distNext <= distNow) {
            if (!this.reachedTarget) {
                if (!this.isBallOwner) {
                    this.direction = directionOfAngle(this.heading);
                }

                if (!this.isBallOwner || !this.isAnimatingMove()) {
                    this.setMode(this.role == 0 ? 142 : 1);
                }
            }
        } else {
            this.reachedTarget = true;
            // Only mainPlayer snaps exactly onto the aim point when it arrives, so the receiver
            // stands where the pass is aimed.
            if (this == mainPlayer && dist < 1536) {
                this.posX = x;
                this.posY = y;
            }

            // The receiver turns to the ball only after a shot (shotState 1) or while the ball is
            // over 80 units away, so it keeps facing its run otherwise.
            if (!this.isBallOwner) {
                if (this != mainPlayer) {
                    this.direction = this.dirToBall;
                } else if (Sprite.shotState == 1 || this.distanceToBall > 80) {
                    this.direction = this.dirToBall;
                }

                this.setMode(this.role == 0 ? 140 : 0);
            }
        }
    }

    /**
     * In modes 9, 6 and 8, a target within 150 units of the ball is pushed out along the same
     * angle to 120 table steps from the ball.
     */
    public void pushTargetFromBall() {
        int dx = this.destX - this.ball.posX;
        int dy = this.destY - this.ball.posY;
        int angle = SoccerCanvas.atan2Degrees(dx, dy);
        if (SoccerCanvas.approxHypot(dx, dy) < 38400) {
            this.destX = SoccerCanvas.ball.posX + 120 * SoccerCanvas.cosTable[angle];
            this.destY = SoccerCanvas.ball.posY + 120 * SoccerCanvas.sinTable[angle];
        }
    }

    /**
     * Central move helper for the AI. It stores the destination, sets nextAiState and moveBudget,
     * and either starts the run in state 40 or, on arrival, stands the player and enters waiting
     * state 19.
     */
    public void moveToTarget(int x, int y, boolean withBall, int budget, boolean flagB, int nextState) {
        this.destX = x;
        this.destY = y;
        // In modes 9, 6 and 8 targets too close to the ball are pushed away from it.
        if (SoccerCanvas.playMode == 9 || SoccerCanvas.playMode == 6 || SoccerCanvas.playMode == 8) {
            this.pushTargetFromBall();
        }

        // -1 keeps the current aiState as the state to resume, as holdFormation does.
        if (nextState != -1) {
            this.nextAiState = nextState;
        } else {
            this.nextAiState = this.aiState;
        }

        if (withBall) {
            this.moveBudget = budget;
        } else {
            // Without the ball the move budget grows by 9 minus stat 2. For example, stat 7 adds 2
            // ticks to budget.
            this.moveBudget = budget + (9 - playerStats[this.team.teamIndex][this.slotIndex][2]);
        }

        // The owner keeps its carrying state. Only non-owners are parked in move state 40.
        if (!this.isBallOwner) {
            this.aiState = 40;
        }

        int dist = 0;
        // While dribbling around a blocker the heading goes to the sidestep point and is not
        // recomputed from the destination.
        if (!this.sidestepping || !withBall) {
            dist = SoccerCanvas.approxHypot(this.posX - this.destX, this.posY - this.destY);
            this.heading = (short) SoccerCanvas.atan2Degrees((short) (this.destX - this.posX >> 8), (short) (this.destY - this.posY >> 8));
            // computeCurve is called only for an owner with an opponent within 70 units on the
            // heading.
            if (withBall && this.isBallOwner && this.hasOpponentOnHeading(false)) {
                this.computeCurve();
            }
        }

        // The heading is re-aimed at the detour point each call until it is reached.
        if (this.sidestepping && withBall) {
            dist = SoccerCanvas.approxHypot(this.posX - this.sidestepX, this.posY - this.sidestepY);
            this.heading = (short) SoccerCanvas.atan2Degrees((short) (this.sidestepX - this.posX >> 8), (short) (this.sidestepY - this.posY >> 8));
        }

        this.reachedTarget = false;
        int angle = (this.heading + 360) % 360;
        int stepX = SoccerCanvas.cosTable[angle] * this.moveSpeed >> 8;
        int stepY = SoccerCanvas.sinTable[angle] * this.moveSpeed >> 8;
        int distNow = SoccerCanvas.approxHypot(this.posX - this.destX, this.posY - this.destY);
        int distNext = SoccerCanvas.approxHypot(this.posX + stepX - this.destX, this.posY + stepY - this.destY);
        // A non-owner keeps its sidestep animation 62 or 63 if it is already in one, and otherwise
        // runs.
        if (dist >= 1536 && distNext <= distNow) {
            if (!this.reachedTarget && !this.isBallOwner) {
                this.direction = directionOfAngle(this.heading);
                if (this.animState == 62) {
                    this.setMode(62);
                } else if (this.animState == 63) {
                    this.setMode(63);
                } else {
                    this.setMode(this.role == 0 ? 142 : 1);
                }
            }
        } else {
            if (this.sidestepping) {
                this.sidestepping = false;
            }

            this.reachedTarget = true;
            if (SoccerCanvas.playMode != 33
                    || SoccerCanvas.lastSceneId == 33
                            && SoccerCanvas.playMode == 101
                            && SoccerCanvas.sceneTicks > SoccerCanvas.shootoutLimit) {
                this.direction = this.dirToBall;
            }

            this.setMode(this.role == 0 ? 140 : 0);
            // After arrival the player waits 5+reactionDelay-difficulty ticks in state 19 before
            // nextAiState.
            this.cooldown = (byte) (5 + this.reactionDelay - SoccerCanvas.difficulty);
            this.aiState = 19;
        }
    }

    /**
     * The +23 rounds to the nearest 45-degree sector before the +2 offset. For example, 30 degrees
     * gives (413 % 360)/45 = 1, so direction 3.
     */
    public static int directionOfAngle(int angle) {
        return SoccerCanvas.wrapIndex((angle + 360 + 23) % 360 / 45 + 2, 8);
    }

    public static int angleOfDirection(int dir) {
        // This is the inverse of directionOfAngle. For example, direction 2 maps to 0 degrees,
        // direction 4 maps to 90 degrees, and direction 0 maps to 270 degrees. The +360 keeps the
        // result in 0..359 for direction 0 and 1.
        return (dir * 45 - 90 + 360) % 360;
    }

    /**
     * Sets a detour point 80 units (20480) along the dribble's main axis and 80 units sideways
     * away from the blocker, with y kept between 40 and 560 units.
     */
    public void computeCurve() {
        this.sidestepping = true;
        if (this.opponents.cars[this.blockerSlot] == null) {
            return;
        }

        int movingVertically = 0;
        int movingHorizontally = 0;
        // Headings 80..100 count as +y, 100..260 as -x and 260..280 as -y. All others, including
        // 280..360 and 0..80, count as +x.
        if (this.heading >= 80 && this.heading < 280) {
            if (this.heading < 100) {
                this.sidestepY = this.posY + 20480;
                movingVertically = 1;
            } else if (this.heading < 260) {
                this.sidestepX = this.posX - 20480;
                movingHorizontally = 1;
            } else if (this.heading < 280) {
                this.sidestepY = this.posY - 20480;
                movingVertically = 1;
            }
        } else {
            this.sidestepX = this.posX + 20480;
            movingHorizontally = 1;
        }

        // Moving along y, the detour steps in x away from the blocker's side.
        if (movingVertically != 0) {
            if (this.opponents.cars[this.blockerSlot].posX > this.posX) {
                this.sidestepX = this.posX - 20480;
            } else {
                this.sidestepX = this.posX + 20480;
            }
        }

        // Moving along x, the detour steps in y away from the blocker's side.
        if (movingHorizontally != 0) {
            if (this.opponents.cars[this.blockerSlot].posY > this.posY) {
                this.sidestepY = this.posY - 20480;
            } else {
                this.sidestepY = this.posY + 20480;
            }
        }

        this.sidestepY = clampInt(this.sidestepY, 10240, 143360);
    }

    /**
     * Runs to predicted ball point 0 and tries to kick or control the ball on arrival.
     */
    public void chase() {
        // Outside open play the ball is chased only while isBallInPlay says so.
        if (SoccerCanvas.playMode != 4 && !SoccerCanvas.instance.isBallInPlay()) {
            return;
        }

        // A ball more than 10 units up within 30 units is left to come down.
        if (this.ball.posZ < -2560 && this.distanceToBall < 30) {
            return;
        }

        // A key-driven player far from a loose ball keeps running along the stick when that is
        // within one step of the ball's direction.
        if (Sprite.holder == null
                && this.team.controlMode == 0
                && this.hasBall
                && this.actionType == 0
                && this.kickDirection != -1
                && this.distanceToBall > 50
                && SoccerCanvas.isOneStep(this.kickDirection, this.dirToBall)) {
            this.heading = (short) angleOfDirection(this.kickDirection);
            this.direction = this.kickDirection;
            this.setMode(this.role == 0 ? 142 : 1);
        } else {
            // Chasing clears the blocked flag for its own heading, so a chase is never slowed as
            // if blocked.
            this.moveToPoint(Sprite.predictedBallPos[0], Sprite.predictedBallPos[1], true);
            this.blockedDirs[directionOfAngle(this.heading)] = false;
            // Within shooting range a controlMode 1 chaser turns its first touch into a shot.
            if (this.wantsHeader() && !this.isBallOwner) {
                this.prepareShot();
            }

            if (this.tryKick()) {
                return;
            }

            if (this.tryControlBall()) {
                return;
            }
        }

        // A low ball at the feet of a player not facing it is taken and pushed along the facing
        // with kickBall speed 0.
        if (!Sprite.inSetPiece
                && (Sprite.holder == null || Sprite.pressState != 3)
                && this.nearBall
                && !SoccerCanvas.isNearAngle(this.direction, this.dirToBall)
                && this.ball.posZ > -2560) {
            this.reachedTarget = true;
            this.takeBallTwice();
            Sprite.kickBall(this.direction, 0);
        }
    }

    /**
     * Moves the receiver or the marker to the pass aim point, then decides whether to wait there,
     * kick first time or give up and chase.
     */
    public void runToPassAim() {
        int aimPosX = passAimX;
        int aimPosY = passAimY;
        if (this == receiverMarker) {
            // The receiverMarker aims 10 units off the receiver's point so the two do not overlap.
            aimPosX += 2560;
            aimPosY += 2560;
        }

        this.moveToPoint(aimPosX, aimPosY, false);
        this.blockedDirs[directionOfAngle(this.heading)] = false;
        // Only outfield players convert on arrival.
        if (this.role != 0) {
            if (mainPlayer == this && this.wantsHeader()) {
                this.prepareShot();
            } else if (this.team.controlMode == 1 && Sprite.shotState == 1) {
                // A controlMode 1 receiver after a shot, with an opponent within 40 units, asks
                // for a first-time quick pass.
                this.findNearestOpponent();
                if (this.distToOpponent(this.nearestOpponentSlot) < 10240 && Sprite.ballState != 8) {
                    this.actionType = 40;
                }
            }
        }

        // An arrived receiver turns to the ball after a shot or while it is more than 48 units
        // away.
        if (this.reachedTarget) {
            if (Sprite.shotState == 1 || this.distanceToBall > 48) {
                this.direction = this.dirToBall;
            }

            // Pressing the pass key during state 2 lets the receiver give up the pass.
            // switchTicks is set to -10 before the next switch.
            if (this == mainPlayer
                    && this.team.controlMode == 0
                    && this.kickDirection != -1
                    && Sprite.pressState == 2
                    && this.distanceToBall > 50
                    && SoccerCanvas.isNearAngle(this.kickDirection, ballTravelDir)) {
                mainPlayer = null;
                this.team.switchTicks = -10;
            }
        }

        if (this.tryKick()) {
            return;
        }

        if (this.tryControlBall()) {
            return;
        }

        if (Sprite.pressState != 0 && Sprite.holder == null) {
            // Offsets in fixed point from the aim point to the ball now and to predicted point 0.
            int ballDx = this.ball.posX - aimPosX;
            int ballDy = this.ball.posY - aimPosY;
            int ballDist = SoccerCanvas.approxHypot(ballDx, ballDy) >> 8;
            int ballDir = directionOfAngle(SoccerCanvas.atan2Degrees(ballDx, ballDy));
            int landDx = Sprite.predictedBallPos[0] - aimPosX;
            int landDy = Sprite.predictedBallPos[1] - aimPosY;
            int landDist = SoccerCanvas.approxHypot(landDx, landDy) >> 8;
            int landDir = directionOfAngle(SoccerCanvas.atan2Degrees(landDx, landDy));
            // The receiver gives up waiting and chases once 2 ticks have passed since the kick
            // and the ball is either heading past them or almost stopped.
            if (Sprite.ticksSinceKick >= 2
                    && Sprite.shotState != 1
                    && !this.ballInRange
                    && (ballDist < landDist && ballDir == landDir || Sprite.ballSpeed < 128)) {
                System.out.println("BALL OVER ME!");
                this.waitingForBall = true;
                this.chase();
                if (this == mainPlayer) {
                    mainPlayer = null;
                } else if (this == receiverMarker) {
                    receiverMarker = null;
                }

                Sprite.setBallState(6);
                return;
            }

            // A receiver that has arrived also gives up when the ball is nearer than its first
            // predicted point, or almost stopped.
            if (this.reachedTarget
                    && Sprite.ticksSinceKick >= 2
                    && Sprite.shotState != 1
                    && !this.ballInRange
                    && (this.distanceToBall < this.distanceTo(0) || Sprite.ballSpeed < 128)) {
                System.out.println("BALL OVER ME2 !");
                this.waitingForBall = true;
                this.chase();
                if (this == mainPlayer) {
                    mainPlayer = null;
                } else if (this == receiverMarker) {
                    receiverMarker = null;
                }

                Sprite.setBallState(6);
                return;
            }
        } else {
            this.waitingForBall = true;
            this.chase();
            mainPlayer = null;
            receiverMarker = null;
        }
    }

    /**
     * Runs between two x points near the attacked end: 900 and 820 units for a reversed team, 140
     * and 220 otherwise. It flips between them each time it arrives.
     */
    public void makeGoalRun(int nextState) {
        if (this.goalRunTicks++ == 0) {
            this.sideToggle = 0;
            // runTargetY is a random y of 100..500 units. The run alternates between two x
            // points 80 units apart.
            this.runTargetY = 100 + 10 * SoccerCanvas.randomRange(0, 40) << 8;
        }

        // runTargetY is chosen once per out-and-back cycle, because goalRunTicks is reset only
        // after the second leg.
        int targetY = this.runTargetY;
        int targetX;
        if (this.team.reversed) {
            targetX = this.sideToggle == 0 ? 230400 : 209920;
        } else {
            targetX = this.sideToggle == 0 ? 35840 : 56320;
        }

        this.moveToTarget(targetX, targetY, false, 20, false, nextState);
        // Stops the run within 20 units of the opponents' offsideLine while ahead of the ball. The
        // sideToggle test binds only to the non-reversed half of the condition.
        if (this.team.reversed && this.posX > this.opponents.offsideLine - 5120 && this.posX > this.ball.posX
                || !this.team.reversed && this.posX < this.opponents.offsideLine + 5120 && this.posX < this.ball.posX
                        && this.sideToggle == 0) {
            this.reachedTarget = true;
            this.direction = this.dirToBall;
            this.setMode(this.role == 0 ? 140 : 0);
        }

        // Arrival flips the leg, and finishing the second leg restarts the cycle.
        if (this.reachedTarget) {
            if (this.sideToggle != 0) {
                this.goalRunTicks = 0;
            }

            this.sideToggle = (byte) (1 - this.sideToggle);
        }
    }

    /**
     * Every 16 calls picks a target 10 units beyond the opponents' offsideLine, near the touchline
     * on the player's own side of centre. Between retargets keepOnside pulls the target back when
     * needed.
     */
    public void runToWingAtLine(int nextState) {
        // goalRunTicks is a byte, so it wraps, but the low four bits still cycle through 0 every
        // 16 calls.
        if ((this.goalRunTicks++ & 0xf) == 0) {
            if (this.team.reversed) {
                this.moveTargetX = this.opponents.offsideLine + 2560;
            } else {
                this.moveTargetX = this.opponents.offsideLine - 2560;
            }

            int lowerHalf;
            if (this.posY >= 76800) {
                lowerHalf = 1;
            } else {
                lowerHalf = 0;
            }

            // The lower half runs to 500..540 units and the upper half to 60..100 units.
            if (lowerHalf == 1) {
                this.moveTargetY = SoccerCanvas.randomRange(500, 540) << 8;
            } else {
                this.moveTargetY = SoccerCanvas.randomRange(60, 100) << 8;
            }
        } else {
            this.keepOnside();
        }

        this.moveToTarget(this.moveTargetX, this.moveTargetY, false, 20, false, nextState);
    }

    /**
     * A player within 5 units of the offsideLine and ahead of the ball has its target pulled back
     * 20 units.
     */
    public void keepOnside() {
        if (this.team.reversed && this.posX > this.opponents.offsideLine - 1280 && this.posX > this.ball.posX) {
            this.moveTargetX -= 5120;
        } else if (!this.team.reversed && this.posX < this.opponents.offsideLine + 1280 && this.posX < this.ball.posX) {
            this.moveTargetX += 5120;
        }
    }

    /**
     * Targets the middle band 220..380 units of y just beyond the opponents' offsideLine, while
     * goalRunTicks is 0.
     */
    public void goalRunToBoxCentre(int nextState) {
        if (this.goalRunTicks == 0) {
            // The line is taken 10 units past the offsideLine and capped at 990 units (reversed)
            // or floored at 50. For example, an offsideLine at 200 units gives 210.
            int lineX = this.team.reversed
                    ? (this.opponents.offsideLine >> 8) - 10 < 990 ? (this.opponents.offsideLine >> 8) - 10 : 990
                    : (this.opponents.offsideLine >> 8) + 10 < 50 ? 50 : (this.opponents.offsideLine >> 8) + 10;
            if (this.team.reversed) {
                this.moveTargetX = SoccerCanvas.randomRange(lineX - 20, lineX + 10) << 8;
            } else {
                this.moveTargetX = SoccerCanvas.randomRange(lineX - 10, lineX + 20) << 8;
            }

            // separateFromRunners then keeps the target 60 units away from other box runners.
            this.moveTargetY = SoccerCanvas.randomRange(220, 380) << 8;
            this.separateFromRunners();
        } else {
            this.keepOnside();
        }

        this.moveToTarget(this.moveTargetX, this.moveTargetY, false, 20, false, nextState);
    }

    /**
     * Positions offset units ahead of the ball toward the attacked goal, on a lane midway between
     * the ball and the player's attacking row.
     */
    public void positionAheadInLane(int offset, int nextState) {
        if (SoccerCanvas.playMode == 7 || SoccerCanvas.playMode == 6) {
            offset /= 2;
        }

        int targetX;
        // Positive offsets lie toward the attacked goal, which is +x for a reversed team.
        if (this.team.reversed) {
            targetX = this.ball.posX + (offset << 8);
        } else {
            targetX = this.ball.posX - (offset << 8);
        }

        // The lane y is re-rolled every 16 calls within 30 units of the midpoint.
        if ((this.retargetTicks++ & 0xf) == 0) {
            this.pathY = SoccerCanvas.randomRange(
                    (this.ball.posY + this.formation[3]) / 2 - 7680,
                    (this.ball.posY + this.formation[3]) / 2 + 7680);
        }

        int targetY = this.pathY;
        this.keepOnside();
        this.moveToTarget(targetX, targetY, false, 20, false, nextState);
    }

    /**
     * Like goalRunToBoxCentre but with a wider spread and the bounds 930 and 110 units, chosen
     * while retargetTicks is 0.
     */
    public void laneRunToBoxCentre(int nextState) {
        if (this.retargetTicks == 0) {
            int lineX = this.team.reversed
                    ? (this.opponents.offsideLine >> 8) - 10 < 930 ? (this.opponents.offsideLine >> 8) - 10 : 930
                    : (this.opponents.offsideLine >> 8) + 10 < 110 ? 110 : (this.opponents.offsideLine >> 8) + 10;
            if (this.team.reversed) {
                this.moveTargetX = SoccerCanvas.randomRange(lineX - 10, lineX + 30) << 8;
            } else {
                this.moveTargetX = SoccerCanvas.randomRange(lineX - 30, lineX + 10) << 8;
            }

            this.moveTargetY = SoccerCanvas.randomRange(220, 380) << 8;
            this.separateFromRunners();
        } else {
            this.keepOnside();
        }

        this.moveToTarget(this.moveTargetX, this.moveTargetY, false, 20, false, nextState);
    }

    /**
     * Positions offset units ahead of the ball near the touchline on the player's side. Modes 7
     * and 9 halve the offset.
     */
    public void positionAhead(int offset, int nextState) {
        if (SoccerCanvas.playMode == 7 || SoccerCanvas.playMode == 9) {
            offset /= 2;
        }

        if (this.team.reversed) {
            this.moveTargetX = this.ball.posX + (offset << 8);
        } else {
            this.moveTargetX = this.ball.posX - (offset << 8);
        }

        if ((this.retargetTicks++ & 0xf) == 0) {
            int lowerHalf;
            if (this.posY >= 76800) {
                lowerHalf = 1;
            } else {
                lowerHalf = 0;
            }

            if (lowerHalf == 1) {
                this.moveTargetY = SoccerCanvas.randomRange(500, 540) << 8;
            } else {
                this.moveTargetY = SoccerCanvas.randomRange(60, 100) << 8;
            }
        } else {
            this.keepOnside();
        }

        this.moveToTarget(this.moveTargetX, this.moveTargetY, false, 20, false, nextState);
    }

    /**
     * Strict bounds, so a player exactly on the zone edge is outside.
     */
    public boolean isInZone(Player2 other) {
        return other.posX > this.formation[4]
                && other.posX < this.formation[6]
                && other.posY > this.formation[5]
                && other.posY < this.formation[7];
    }

    public byte findRunnerInZone() {
        for (byte slot = 1; slot < 11; slot++) {
            // These scans run over opponents.cars. They find opponents making
            // goal runs, or any non-owner inside this player's zone box.
            Player2 other = this.opponents.cars[slot];
            if (other != null && (other.aiState == 4 || other.nextAiState == 4 || other.aiState == 5
                    || other.nextAiState == 5 || other.aiState == 6 || other.nextAiState == 6)
                    && this.isInZone(other)) {
                return slot;
            }
        }

        return 0;
    }

    /**
     * First non-owner opponent inside this player's zone, or 0 when none. Slot 0 is never scanned,
     * so 0 is safe as "none".
     */
    public byte findOpponentInZone() {
        for (byte slot = 1; slot < 11; slot++) {
            if (this.opponents.cars[slot] != null
                    && !this.opponents.cars[slot].isBallOwner
                    && this.isInZone(this.opponents.cars[slot])) {
                return slot;
            }
        }

        return 0;
    }

    public void computeSupportRunTarget() {
        int offsetX = 0;
        int zone;
        // The target offset follows the ball angle: ahead, sideways or back by 30 to 150 units. It
        // is then clamped inside the field and kept 10 units short of the opponents' offsideLine.
        if (Sprite.ballAngle <= 55) {
            zone = 0;
        } else if (Sprite.ballAngle <= 125) {
            zone = 1;
        } else if (Sprite.ballAngle <= 235) {
            zone = 2;
        } else if (Sprite.ballAngle <= 305) {
            zone = 3;
        } else {
            zone = 0;
        }

        switch (zone) {
            case 0:
                offsetX = SoccerCanvas.randomRange(50, 100) << 8;
                break;
            case 1:
                offsetX = (SoccerCanvas.randomRange(0, 60) << 8) - 7680;
                break;
            case 2:
                offsetX = (SoccerCanvas.randomRange(50, 100) << 8) - 38400;
                break;
            case 3:
                offsetX = (SoccerCanvas.randomRange(0, 60) << 8) - 7680;
                break;
            default:
                break;
        }

        // Example: ballAngle 200 falls in zone 2, giving an x offset of (50..100 units) - 150,
        // that is -100..-50 units.
        this.supportRunX = clampInt(this.posX + offsetX, 2560, 263680);
        this.supportRunY = clampInt(this.posY - 12800 + (SoccerCanvas.randomRange(0, 100) << 8), 12800, 140800);
        // The offsideLine cap is applied after the field clamp, so it takes priority.
        if (this.team.reversed && this.supportRunX >= this.opponents.offsideLine) {
            this.supportRunX = this.opponents.offsideLine - 2560;
        } else if (!this.team.reversed && this.supportRunX <= this.opponents.offsideLine) {
            this.supportRunX = this.opponents.offsideLine + 2560;
        }
    }

    /**
     * Makes this player its team's active player: SoccerCanvas.humanPlayer for team 0 and
     * secondaryPlayer for the other team. The previous one loses hasBall.
     */
    public void becomeActive() {
        // Only the team-0 switch resets the power bar.
        if (this.team.teamIndex == 0) {
            if (SoccerCanvas.humanPlayer != null && SoccerCanvas.humanPlayer != this) {
                SoccerCanvas.humanPlayer.resetActive();
                this.hasPassDir = false;
            }

            SoccerCanvas.humanPlayer = this;
            this.reachedTarget = true;
            resetPowerBar();
        } else {
            if (SoccerCanvas.secondaryPlayer != null && SoccerCanvas.secondaryPlayer != this) {
                SoccerCanvas.secondaryPlayer.resetActive();
                this.hasPassDir = false;
            }

            SoccerCanvas.secondaryPlayer = this;
            this.reachedTarget = true;
        }

        // Restarting frameCounter makes handleActionInput ignore kick keys for the next four
        // reads.
        if (this.team.controlMode == 0) {
            this.frameCounter = 0;
        }

        this.waitingForBall = true;
        this.hasBall = true;
    }

    /**
     * A highlighted player is drawn above the others; every caller clears it as the player leaves a
     * standing or running state.
     */
    public void setHighlight(boolean on) {
        this.drawPriority = on ? 3 : 2;
    }

    /**
     * Shows the frame animDir steps into the current strip for the tick that closes a turn with the
     * ball, unmirrored unless flip is set.
     */
    public void showTurnFrame(boolean flip) {
        this.flipTo(flip);
        this.setFrame(this.baseFrame + this.animDir);
    }

    /**
     * Drops active-player status and any pending kick.
     */
    public void resetActive() {
        this.waitingForBall = false;
        this.hasBall = false;
        this.actionType = 0;
    }

    /**
     * Marks the direction toward an opposing holder within 16 units (4096) as blocked and slows
     * this player if it is heading that way.
     */
    public void blockHolderDirection() {
        if (this.role == 0) {
            return;
        }

        this.findNearestOpponent();
        byte nearest = this.nearestOpponentSlot;
        // nearestDistance comes from the scan above in fixed point, so 4096 is 16 units.
        if (this.nearestDistance <= 4096) {
            Player2 other = this.opponents.cars[nearest];
            if (other != Sprite.holder) {
                return;
            }

            short angle = this.angleTo(other.posX, other.posY);
            byte dirIdx = (byte) directionOfAngle(angle);
            this.blockedDirs[dirIdx] = true;
            // Heading straight into the holder slows the player by 256, or stops it if the holder
            // is standing.
            if (directionOfAngle(this.heading) == dirIdx) {
                if (!other.isWaiting()) {
                    this.moveSpeed -= 256;
                } else {
                    this.moveSpeed = 0;
                }
            }
        }
    }

    /**
     * Unsigned difference in degrees between an angle and a direction index, 0..180. For example,
     * 350 against direction 2 (0 degrees) gives 10.
     */
    public short angleDiff(short angle, byte dir) {
        int diff = angle - angleOfDirection(dir);
        if (diff > 180) {
            diff -= 360;
        } else if (diff < -180) {
            diff += 360;
        }

        if (diff < 0) {
            diff = -diff;
        }

        return (short) diff;
    }

    /**
     * Signed difference from the facing, in -180..180. For example, angle 10 with direction 0 (270
     * degrees) gives -260, which becomes 100.
     */
    public short relativeAngle(short angle) {
        short diff = (short) (angle - angleOfDirection(this.direction));
        if (diff > 180) {
            diff -= 360;
        } else if (diff < -180) {
            diff += 360;
        }

        return diff;
    }

    /**
     * Sets mainPlayer to the receiver of the pass about to be kicked, and receiverMarker for long
     * passes and crosses. Key-driven outfield players search candidates within 60 degrees and a
     * distance band, and everyone else uses receiverSlot.
     */
    public void findPassReceiver(byte dir) {
        byte[] candidateSlots = new byte[11];
        int[] candidateDists = new int[11];
        short[] candidateAngles = new short[11];
        byte chosen = -1;
        short[] angles = new short[11];
        // Mode 32 takes the receiver straight from the canvas targetSlot.
        if (SoccerCanvas.playMode == 32) {
            mainPlayer = this.team.cars[SoccerCanvas.instance.targetSlot];
            return;
        }

        if (this.role != 0 && this.team.controlMode == 0) {
            byte count = 0;
            for (byte slot = 0; slot < 11; slot++) {
                angles[slot] = 0;
                if (this.team.cars[slot] != null && slot != this.slotIndex) {
                    angles[slot] = this.angleTo(this.team.cars[slot].posX, this.team.cars[slot].posY);
                    short offAngle;
                    // The reference direction is straight ahead for a through ball from the
                    // own quarter, toward the far touchline for a cross, and otherwise the
                    // kick direction. Candidates must lie within 60 degrees of it.
                    if (this.isBallInOwnQuarter() && longPassMode) {
                        if (this.team.reversed) {
                            offAngle = this.angleDiff(angles[slot], (byte) 2);
                        } else {
                            offAngle = this.angleDiff(angles[slot], (byte) 6);
                        }
                    } else if (crossMode) {
                        if (this.posY > 76800) {
                            offAngle = this.angleDiff(angles[slot], (byte) 0);
                        } else {
                            offAngle = this.angleDiff(angles[slot], (byte) 4);
                        }
                    } else {
                        offAngle = this.angleDiff(angles[slot], dir);
                    }

                    if (offAngle <= 60) {
                        int dist = this.distToTeammate(slot);
                        // Distance bands by kind, with kickCharge above or below 6. A through ball
                        // uses 200..350 or 350..500 units. A cross uses 150..300 or 250..400. A
                        // normal pass uses 10 units up to maxPassDist.
                        if (longPassMode
                                ? (this.kickCharge > 6 || dist >= 51200 && dist <= 89600) && (this.kickCharge < 6 || dist >= 89600 && dist <= 128000)
                                : crossMode
                                        ? (this.kickCharge > 6 || dist >= 38400 && dist <= 76800) && (this.kickCharge < 6 || dist >= 64000 && dist <= 102400)
                                        : dist >= 2560 && dist <= maxPassDist << 8) {
                            // keep candidates sorted by distance
                            if (count != 0) {
                                // Insertion step: larger distances shift up one place until the
                                // new entry's spot is found, so the list stays ordered nearest
                                // first.
                                for (int pos = count - 1; pos >= 0; pos--) {
                                    if (candidateDists[pos] <= dist) {
                                        candidateSlots[pos + 1] = slot;
                                        candidateDists[pos + 1] = dist;
                                        candidateAngles[pos + 1] = offAngle;
                                        break;
                                    }

                                    candidateSlots[pos + 1] = candidateSlots[pos];
                                    candidateDists[pos + 1] = candidateDists[pos];
                                    candidateAngles[pos + 1] = candidateAngles[pos];
                                    if (pos == 0) {
                                        candidateSlots[0] = slot;
                                        candidateDists[0] = dist;
                                        candidateAngles[0] = offAngle;
                                        break;
                                    }
                                }
                            } else {
                                candidateSlots[0] = slot;
                                candidateDists[0] = dist;
                                candidateAngles[0] = offAngle;
                            }

                            count++;
                        }
                    }
                }
            }

            // The walk takes the first candidate whose successor is no better aligned. For
            // example, offsets 40, 20, 30 choose the second. With no candidates, chosen stays -1.
            if (count == 1) {
                chosen = candidateSlots[0];
            } else {
                for (byte pos = 0; pos < count; pos++) {
                    if (candidateAngles[pos + 1] >= candidateAngles[pos]) {
                        chosen = candidateSlots[pos];
                        break;
                    }

                    if (pos == count - 1) {
                        chosen = candidateSlots[pos];
                    }
                }
            }
        } else {
            chosen = this.receiverSlot;
        }

        if (chosen != -1) {
            mainPlayer = this.team.cars[chosen];
            // The marker is the opponent nearest the receiver, found through the receiver's own
            // scan.
            if (longPassMode || crossMode) {
                mainPlayer.findNearestOpponent();
                receiverMarker = this.opponents.cars[mainPlayer.nearestOpponentSlot];
            }
        } else {
            mainPlayer = null;
            receiverMarker = null;
        }
    }

    public void panToReceiverAhead() {
        if (SoccerCanvas.playMode != 4) {
            return;
        }

        // Only a forward pass into the opponent half that stays in the field and ends more than
        // 30 units beyond the opponents' offsideLine pans the camera.
        int receiverX = mainPlayer.posX;
        int receiverY = mainPlayer.posY;
        if (this.team.reversed && this.posX >= receiverX || !this.team.reversed && this.posX <= receiverX) {
            return;
        }

        if (this.team.reversed && receiverX <= 133120 || !this.team.reversed && receiverX >= 133120) {
            return;
        }

        if (receiverX >= 0 && receiverX <= 266240 && receiverY >= 0 && receiverY <= 153600) {
            if (this.team.reversed && receiverX > this.opponents.offsideLine + 7680
                    || !this.team.reversed && receiverX < this.opponents.offsideLine - 7680) {
                SoccerCanvas.instance.cameraFree = true;
                SoccerCanvas.instance.panTo(mainPlayer.opponents.teamIndex, receiverX, receiverY, false);
            }
        }
    }

    /**
     * Fills shotAimX/Y/Z and kicks the ball with action 2. A key-driven side near goal aims from
     * the power bar and charge, and everyone else gets a random spread set by stat 3 and
     * difficulty.
     */
    public void shootAt(byte dir) {
        shotDone = true;
        // The power-bar aim needs the ball within 220 units of the shooting point.
        if (this.team.controlMode == 0 && this.isBallNearGoal()) {
            if (this.isBallNearGoal()) {
                // The bar is centred at 24 pixels. offset is the cursor distance from the zone
                // start, mapped across the 104-unit goal width. For example, a 48-pixel zone with
                // the cursor at 24 gives spread 52, and shotAimY 300 on the reversed side.
                int center = 24 - powerBarLength / 2;
                int offset = powerCursor - center;
                if (powerBarLength == 0) {
                    powerBarLength = 1;
                }

                // Example: a 24-pixel zone starts at 12, so a cursor at 30 gives offset 18 and
                // spread 18 × 104/24 = 78.
                int spread = offset * 104 / powerBarLength;
                shotAimY = this.team.reversed ? 248 + spread : 352 - spread;
                // Charge picks the height band: up to 5 gives 0..8 units, 6..9 gives 8..16, and
                // higher gives 16..29.
                if (this.kickCharge <= 5) {
                    shotAimZ = SoccerCanvas.randomRange(0, 8);
                } else if (this.kickCharge <= 9) {
                    shotAimZ = SoccerCanvas.randomRange(8, 16);
                } else {
                    shotAimZ = SoccerCanvas.randomRange(16, 29);
                }
            } else {
                if (this.posY > 76800) {
                    shotAimY = SoccerCanvas.randomRange(342, 600);
                } else {
                    shotAimY = SoccerCanvas.randomRange(0, 258);
                }

                shotAimZ = SoccerCanvas.randomRange(0, 29);
            }
        } else {
            // Example: stat 6 gives spread 40 and lift 8. At difficulty 1 these become 13 and 2,
            // so shotAimY falls in 235..365 and the height in 0..18.
            int spread = 10 * (10 - playerStats[this.team.teamIndex][this.slotIndex][3]);
            int lift = 2 * (10 - playerStats[this.team.teamIndex][this.slotIndex][3]);
            // Mode 10 shots are much more accurate.
            if (SoccerCanvas.playMode == 10) {
                spread /= 8;
                lift /= 4;
            }

            int spreadScaled = spread / (SoccerCanvas.difficulty + 2);
            int liftScaled = lift / (SoccerCanvas.difficulty + 2);
            this.distanceToGoal();
            // Within 80 units of goal the error shrinks to a quarter.
            if (this.cachedGoalDistance < 80) {
                spreadScaled /= 4;
                liftScaled /= 4;
            }

            if (liftScaled > 20) {
                liftScaled = 20;
            }

            shotAimY = SoccerCanvas.randomRange(248 - spreadScaled, 352 + spreadScaled);
            shotAimZ = SoccerCanvas.randomRange(0, 16 + liftScaled);
            // A key-driven shot from the own quarter is always lifted to 16 units.
            if (this.team.controlMode == 0 && this.isBallInOwnQuarter()) {
                shotAimZ = 16;
            }
        }

        shotAimX = this.team.reversed ? 1040 : 0;
        // shotAimY is kept inside the 0..600 width before conversion to fixed point.
        if (shotAimY >= 600) {
            shotAimY = 590;
        }

        if (shotAimY <= 0) {
            shotAimY = 10;
        }

        // The shift to fixed point comes after all whole-unit clamping.
        shotAimX <<= 8;
        shotAimY <<= 8;
        shotAimZ <<= 8;
        SoccerCanvas.ball.applyAction(this, 2);
    }

    /**
     * Short pass. It finds a receiver within 300 units, leads it when setLeadTarget allows, and
     * otherwise aims 100 table steps along dir.
     */
    public void passTo(byte dir) {
        longPassMode = false;
        crossMode = false;
        maxPassDist = 300;
        // A key-driven side uses the receiver previewed by queuePassReceiver instead of searching
        // again.
        if (queuedPassTarget != null && this.team.controlMode != 1) {
            mainPlayer = queuedPassTarget;
        } else {
            this.findPassReceiver(dir);
        }

        // passTargetX/Y are set before the ball is kicked, and the kick reads them.
        if (mainPlayer != null) {
            if (this.setLeadTarget(dir)) {
                passAimX = mainPlayer.predictX;
                passAimY = mainPlayer.predictY;
            }

            this.passTargetX = passAimX;
            this.passTargetY = passAimY;
        } else {
            int angle = angleOfDirection(dir);
            this.passTargetX = this.posX + 100 * SoccerCanvas.cosTable[angle];
            this.passTargetY = this.posY + 100 * SoccerCanvas.sinTable[angle];
        }

        // Action 2 launches the ball toward the pass target.
        SoccerCanvas.ball.applyAction(this, 2);
        if (mainPlayer != null) {
            this.panToReceiverAhead();
        }
    }

    public void volleyPass(byte dir) {
        longPassMode = false;
        crossMode = false;
        maxPassDist = 150;
        this.findPassReceiver(dir);
        // Receivers more than 150 units away are dropped, and the volley goes 150 table steps
        // along dir instead.
        if (mainPlayer != null && SoccerCanvas.approxHypot(mainPlayer.posX - this.posX, mainPlayer.posY - this.posY) > 38400) {
            mainPlayer = null;
        }

        if (mainPlayer != null) {
            passAimX = mainPlayer.posX;
            passAimY = mainPlayer.posY;
            this.passTargetX = passAimX;
            this.passTargetY = passAimY;
        } else {
            int angle = angleOfDirection(dir);
            this.passTargetX = this.posX + 150 * SoccerCanvas.cosTable[angle];
            this.passTargetY = this.posY + 150 * SoccerCanvas.sinTable[angle];
        }

        SoccerCanvas.ball.applyAction(this, 2);
        if (mainPlayer != null) {
            this.panToReceiverAhead();
        }
    }

    /**
     * Long pass. A receiver is searched for except in modes 9 and 8.
     */
    public void passWide(byte dir) {
        longPassMode = true;
        crossMode = false;
        if (SoccerCanvas.playMode != 9 && SoccerCanvas.playMode != 8) {
            this.findPassReceiver(dir);
        } else {
            mainPlayer = null;
        }

        if (mainPlayer != null) {
            passAimX = mainPlayer.posX;
            passAimY = mainPlayer.posY;
            this.passTargetX = passAimX;
            this.passTargetY = passAimY;
        } else {
            // Without a receiver, from the own quarter the long pass goes straight ahead 300 or
            // 450 units depending on charge. The target is then kept 50 units from each end, or
            // beyond the end if the passer is already close.
            if (this.isBallInOwnQuarter() && SoccerCanvas.playMode == 4) {
                if (this.kickCharge <= 6) {
                    if (this.team.reversed) {
                        this.passTargetX = this.posX + (medPassDist << 8);
                    } else {
                        this.passTargetX = this.posX - (medPassDist << 8);
                    }

                    this.passTargetY = this.posY;
                } else {
                    if (this.team.reversed) {
                        this.passTargetX = this.posX + (farPassDist << 8);
                    } else {
                        this.passTargetX = this.posX - (farPassDist << 8);
                    }

                    this.passTargetY = this.posY;
                }
            } else {
                int angle = angleOfDirection(dir);
                // The medium distance applies up to kickCharge 6 and the far distance above it.
                if (this.kickCharge <= 6) {
                    this.passTargetX = this.posX + medPassDist * SoccerCanvas.cosTable[angle];
                    this.passTargetY = this.posY + medPassDist * SoccerCanvas.sinTable[angle];
                } else {
                    this.passTargetX = this.posX + farPassDist * SoccerCanvas.cosTable[angle];
                    this.passTargetY = this.posY + farPassDist * SoccerCanvas.sinTable[angle];
                }
            }

            if (this.passTargetX > 253440) {
                if (this.posX > 240640) {
                    this.passTargetX = 291840;
                } else {
                    this.passTargetX = 253440;
                }
            } else if (this.passTargetX < 12800) {
                if (this.posX < 25600) {
                    this.passTargetX = -25600;
                } else {
                    this.passTargetX = 12800;
                }
            }
        }

        SoccerCanvas.ball.applyAction(this, 2);
        if (mainPlayer != null) {
            this.panToReceiverAhead();
        }
    }

    /**
     * Cross toward the far touchline side. It is aimed 50 units goal-side of the receiver, or 300
     * to 400 table steps across the field with no receiver.
     */
    public void crossPass(byte dir) {
        longPassMode = false;
        crossMode = true;
        this.findPassReceiver(dir);
        if (mainPlayer != null) {
            // The aim point lies 50 units toward the attacked goal from the receiver.
            passAimX = this.team.reversed ? mainPlayer.posX + 12800 : mainPlayer.posX - 12800;
            passAimY = mainPlayer.posY;
            this.passTargetX = passAimX;
            this.passTargetY = passAimY;
        } else {
            // With no receiver, the cross goes toward direction 0 from the lower half and 4 from
            // the upper half, that is, toward the centre.
            int angle = angleOfDirection(this.posY > 76800 ? 0 : 4);
            if (this.kickCharge <= 6) {
                this.passTargetX = this.posX + shortCrossDist * SoccerCanvas.cosTable[angle];
                this.passTargetY = this.posY + shortCrossDist * SoccerCanvas.sinTable[angle];
            } else {
                this.passTargetX = this.posX + longCrossDist * SoccerCanvas.cosTable[angle];
                this.passTargetY = this.posY + longCrossDist * SoccerCanvas.sinTable[angle];
            }
        }

        SoccerCanvas.ball.applyAction(this, 2);
        if (mainPlayer != null) {
            this.panToReceiverAhead();
        }
    }

    /**
     * Tries to aim the pass ahead of mainPlayer. It returns false, leaving passAimX/Y on the
     * receiver, when the lead does not apply.
     */
    public boolean setLeadTarget(byte dir) {
        passAimX = mainPlayer.posX;
        passAimY = mainPlayer.posY;
        // Faster receivers get a longer lead. For example, baseSpeed 512 (2<<8) gives slowness
        // 40, leading 20 units forward and 10 sideways.
        int slowness = (6 - (mainPlayer.baseSpeed >> 8)) * 10;
        int leadX = 60 - slowness;
        int leadY = 50 - slowness;
        int offsetX = this.team.reversed ? leadX << 8 : -(leadX << 8);
        int offsetY;
        // The sideways lead applies only when the receiver is within 10 units of the passer's y.
        // It points toward the centre.
        if (Math.abs(mainPlayer.posY - this.posY) < 2560) {
            offsetY = mainPlayer.posY > 76800 ? -(leadY << 8) : leadY << 8;
        } else {
            offsetY = 0;
        }

        // No lead for receivers within 100 units.
        if (SoccerCanvas.approxHypot(mainPlayer.posX - this.posX, mainPlayer.posY - this.posY) < 25600) {
            return false;
        }

        // No lead when the led point would leave the field past the attacked end.
        if (this.team.reversed && mainPlayer.posX + offsetX > 266240 || !this.team.reversed && mainPlayer.posX + offsetX < 0) {
            return false;
        }

        // Only passes made from the opponents' half are led.
        if (this.team.reversed && this.posX < 133120 || !this.team.reversed && this.posX > 133120) {
            return false;
        }

        short angle = this.angleTo(mainPlayer.posX, mainPlayer.posY);
        // Passes that go backward, more than 45 degrees off the attacking direction's opposite,
        // are not led.
        if (this.team.reversed && angle > 135 && angle < 225 || !this.team.reversed && (angle < 45 || angle > 315)) {
            return false;
        }

        mainPlayer.predictX = mainPlayer.posX + offsetX;
        mainPlayer.predictY = mainPlayer.posY + offsetY;
        // The led point must stay within 30 degrees of the requested direction.
        if (this.angleDiff(this.angleTo(mainPlayer.predictX, mainPlayer.predictY), dir) > 30) {
            return false;
        }

        return true;
    }

    public void queuePassReceiver() {
        longPassMode = false;
        crossMode = false;
        // queuePassReceiver only previews the receiver for queuedPassTarget. mainPlayer and the
        // role are restored so that nothing else changes.
        Player2 savedMain = mainPlayer;
        int roleChanged = 0;
        if (this.role == 0) {
            roleChanged = 1;
            this.role = 1;
        }

        // The preview searches along passDir with the normal 300-unit limit.
        int target = this.passDir;
        maxPassDist = 300;
        this.findPassReceiver((byte) target);
        if (mainPlayer != null) {
            queuedPassTarget = mainPlayer;
        } else {
            queuedPassTarget = null;
        }

        mainPlayer = savedMain;
        if (roleChanged != 0) {
            this.role = 0;
        }
    }

    /**
     * Re-arms the power bar: the shot flag is cleared, the step goes back to 3 and the cursor
     * starts at a random 20..40 pixels.
     */
    public static void resetPowerBar() {
        shotDone = false;
        powerCursorStep = 3;
        powerCursor = SoccerCanvas.randomRange(20, 40);
    }
}

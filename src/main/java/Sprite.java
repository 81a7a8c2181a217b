/*
 * Holds a sprite's animation, world position and screen position, and in its static fields the
 * motion of the ball, which all instances share. Each tick update() runs per sprite, and for kind
 * 2 it calls updateBall. updateBall integrates updateMotion, forecasts six ticks from a saved
 * snapshot, and then runs checkGoal and checkZoneExit. applyAction sets the ball's velocity for
 * kicks, touches, landings and goal rebounds. render projects and draws each sprite; the ball also
 * draws its shadow through SoccerCanvas.ballSprite. Positions are 24.8 fixed point, so 256 is one
 * pixel, and the field runs 0..266240 in x (1040 px) and 0..153600 in y (600 px).
 */
import javax.microedition.lcdui.Graphics;

public class Sprite {
    public int drawPriority = 2;
    public Tileset animSet;
    public int kind;
    /**
     * Row index into SoccerCanvas.boxOffsets, read by reset.
     */
    public byte group;
    /**
     * Position from loadState, which reset subtracts in pixels to fill boxBounds; reset itself
     * never moves the sprite back here.
     */
    public int initX;
    public int initY;
    // World coordinates in 24.8 fixed point; posZ is negative above the ground
    public int posX;
    public int posY;
    public int posZ;
    /**
     * Added to posZ each tick. Since posZ is negative above the ground, a negative velZ rises and
     * a positive one falls.
     */
    public int velZ;
    public int accelZ;
    /**
     * Index 0 is set by flipTo and index 1 by setFlipY; both go to paintFrame in that order.
     */
    public boolean[] flipFlags = new boolean[2];
    /**
     * Current cell value from animSet; -1 means no animation, which makes update return false and
     * advanceFrame return -1.
     */
    public int cell;
    /**
     * Index of the current cell within animation animId; frameTick counts calls spent on that
     * cell.
     */
    public int frameStep;
    public int animId;
    public byte frameTick;
    public boolean holdLastFrame;
    public boolean animDone;
    public int direction;
    public int animState = 1;
    public int lastAnimState;
    public int height;
    public int prevAnim;
    /**
     * placeAimMarker restarts the animation only when currentAnim differs from prevAnim, which
     * update and setFrame copy forward.
     */
    public int currentAnim;
    public int stateTicks;
    public int frameCounter;
    public boolean visible;
    public int screenPosX = 0;
    public int screenPosY = 0;
    public static int projX = 0;
    public static int projY = 0;
    /**
     * Four values from reset: sides 0 and 2 are offset by initX in pixels, sides 1 and 3 by initY.
     */
    public int[] boxBounds = new int[4];
    /**
     * Static, so every Sprite instance reads and writes the same ball velocity, acceleration and
     * spin.
     */
    public static int velX;
    public static int velY;
    public static int accelX;
    public static int accelY;
    /**
     * Signed spin; render uses its size to set how fast the ball's animation turns, and
     * updateMotion decays it while rolling.
     */
    public static int spin;
    public static int spinChange;
    /**
     * While set, updateMotion does nothing and render draws the ball's animation without drawing
     * it; updateBall clears it.
     */
    public static boolean paused = false;
    // Six predicted ball positions, stored as x, y, z triples
    public static int[] predictedBallPos = new int[18];
    public static Player2 lastKicker = new Player2();
    public static int spinFrameCounter = 0;
    public static int shadowScreenX;
    public static int shadowScreenY;
    /**
     * 0 rolls on the ground with friction and posZ pinned to 0; 1 flies with gravity 128 per tick
     * until a landing bounce.
     */
    public static int motionMode = 0;
    /**
     * Per-tick slowdown along dirX/dirY, applied in motion mode 1 only while shotState is 1.
     */
    public static int airDrag = 0;
    /**
     * Unit direction of a lofted kick scaled by 256, computed as a 24.8 delta divided by a pixel
     * distance.
     */
    public static int dirY = 0;
    public static int dirX = 0;
    public static boolean airKick = false;
    /**
     * 1 after a lofted kick or shot, 0 after a ground pass, 2 after action 3, and 3 after any
     * landing bounce.
     */
    public static int shotState;
    public static boolean lastTouchHuman = false;
    public static boolean predicting = false;
    public static Player2 lastToucher;
    public static boolean outOfPlay = false;
    /**
     * Fifteen slots, one for each value updateBall pushes before its forecast.
     */
    public static int[] savedState = new int[15];
    public static int savedIndex = 0;
    public static long possessionTime;
    public static boolean frozen = false;
    public static int prevX = 0;
    public static int prevY = 0;
    public static int prevZ = 0;
    public static boolean active = true;
    public static boolean goalScored = false;
    public static Player2 holder;
    public static Player2 lastOwner;
    public static byte ballState;
    /**
     * Derived each tick in updateBall from ballState and passPending.
     */
    public static byte pressState;
    /**
     * Angle of the ball's pixel-level velocity, or the holder's facing when the ball stands still
     * in someone's possession.
     */
    public static short ballAngle;
    public static int ballSpeed;
    public static boolean passPending;
    public static int ticksSinceKick;
    public static boolean inSetPiece;

    public void setPosition(int posX, int posY, int posZ) {
        this.posX = posX;
        this.posY = posY;
        this.posZ = posZ;
    }

    public void loadState(byte[] data, int offset) {
        // Record layout: two skipped bytes, kind, animation id read as unsigned, flip bits, one
        // skipped byte, then x and y as little-endian pixel shorts.
        offset += 2;
        kind = data[offset++];
        // animSet must be set before setFrame, which reads cells from it.
        animSet = SoccerCanvas.tilesets[kind];
        animId = data[offset++] & 0xff;
        byte flags = data[offset++];
        flipFlags[0] = (flags & 1) != 0;
        flipFlags[1] = (flags & 2) != 0;
        offset++;
        // Shifting left 8 turns whole pixels into 24.8 fixed point.
        posX = SoccerCanvas.readLittleEndianShort(data, offset) << 8;
        offset += 2;
        posY = SoccerCanvas.readLittleEndianShort(data, offset) << 8;
        offset += 10;
        setFrame(animId);
        // initX and initY must be stored before reset, which reads them for boxBounds.
        initX = posX;
        initY = posY;
        reset();
    }

    public void setFrame(int animId) {
        // Recorded so callers can tell whether the animation just changed.
        prevAnim = currentAnim;
        animDone = false;
        this.animId = animId;
        // -1 empties the sprite: cell -1 stops both advanceFrame and update.
        if (this.animId == -1) {
            cell = -1;
            frameStep = -1;
        } else {
            frameStep = 0;
            // frameTick and holdLastFrame are cleared only on this path, which is how setFrame
            // undoes both kinds of setStopped.
            frameTick = 0;
            cell = animSet.getCellValue(this.animId, frameStep);
            holdLastFrame = false;
        }
    }

    /**
     * true freezes the animation through a negative frameTick. false does not unfreeze; it only
     * makes the cycle stop on its last cell. setFrame clears both.
     */
    public void setStopped(boolean immediately) {
        if (immediately) {
            frameTick = -1;
        } else {
            holdLastFrame = true;
        }
    }

    /**
     * Returns the cell to draw, or -1 when nothing advances: empty animation, frozen, or scene 23
     * active. With skipWait the tick count is skipped and the next cell is taken at once.
     */
    public int advanceFrame(boolean skipWait) {
        if (SoccerCanvas.sceneActive && SoccerCanvas.sceneId == 23) {
            return -1;
        }
        if (cell == -1) {
            return -1;
        }
        if (frameTick < 0) {
            return -1;
        }
        // frameTick counts up to the cell's duration from getCellFrame. With a duration of 3, a
        // cell is returned by three calls in a row: the call that selects it and the next two,
        // after which the third call moves on.
        if (!skipWait) {
            frameTick++;
            if (frameTick < animSet.getCellFrame(animId, frameStep)) {
                return cell;
            }
        }
        frameStep++;
        // animDone is raised at the end of a cycle whether the animation loops or holds.
        if (frameStep >= animSet.cellCounts[animId]) {
            if (holdLastFrame) {
                // A held animation steps back to its last cell, count minus one, and stays there
                // on every later call.
                frameStep--;
            } else {
                frameStep = 0;
            }
            animDone = true;
        }
        cell = animSet.getCellValue(animId, frameStep);
        frameTick = 0;
        return cell;
    }

    public void flipTo(boolean flip) {
        flipFlags[0] = flip;
    }

    public void setFlipY(boolean flip) {
        flipFlags[1] = flip;
    }

    public static void projectToScreen(int x, int y, int z) {
        // Maps world y linearly onto screen rows, with height z added directly. y 0 lands on row
        // 39 and y 600 px on row 360; 82176 is that 321-pixel span in 24.8.
        projY = z + 92160 + (153600 - y) * -321 / 600;
        // x spans screen pixels 48..751 on the row for y 600 and 87..713 on the row for y 0. The
        // final x interpolates between the two by how far the row sits between 360 and 39.
        int nearEdgeX = 12288 + x * 703 / 1040;
        int farEdgeX = 22272 + x * 626 / 1040;
        projX = (92160 - (projY - z)) * (farEdgeX - nearEdgeX) / 82176 + nearEdgeX;
        // Both results are turned from 24.8 into whole screen pixels.
        projX >>= 8;
        projY >>= 8;
    }

    /**
     * Kinds 0, 1, 2, 4 and 7 are projected. Kind 6 keeps the position placeAimMarker gave it, and
     * the rest use flat pixel coordinates.
     */
    public void updateScreenPos() {
        if (kind != 2 && kind != 0 && kind != 1 && kind != 4 && kind != 7) {
            if (kind != 6) {
                // Flat kinds use world pixels directly as screen pixels.
                screenPosX = posX >> 8;
                screenPosY = posY >> 8;
            }
        } else {
            projectToScreen(posX, posY, posZ);
            screenPosX = projX;
            screenPosY = projY;
        }
    }

    public void render(Graphics g, int viewX, int viewY) {
        // Hidden sprites still step their animation, so timing continues while they are not drawn.
        if (!visible) {
            advanceFrame(false);
            return;
        }
        int drawX = screenPosX - viewX;
        int drawY = screenPosY - viewY;
        // The ball skips the normal per-call advance; its animation steps only through the
        // spin-driven counter below.
        if (kind == 2) {
            if (paused) {
                advanceFrame(false);
                return;
            }
            // The rolling animation steps only while delay < 14, that is |spin| of 192 or
            // more. spin 768 gives delay 4 and a new cell every second call; 400 gives delay
            // 10 and every third call.
            int delay = 16 - ((spin > 0 ? spin : -spin) >> 6);
            if (spinFrameCounter++ >= delay / 4 && delay < 14) {
                spinFrameCounter = 0;
                advanceFrame(false);
            }
            // The shadow is drawn first at ground level (z 0) under the ball, with cell 2 once the
            // ball is higher than 15 px (posZ below -3840) and cell 1 otherwise.
            SoccerCanvas.ballSprite.setPosition(posX, posY, 0);
            SoccerCanvas.ballSprite.updateScreenPos();
            SoccerCanvas.ballSprite.setFrame(posZ < -3840 ? 2 : 1);
            // Passing the view origin minus 1 draws the shadow one pixel right of and below its
            // projected spot.
            SoccerCanvas.ballSprite.render(g, SoccerCanvas.viewX - 1, SoccerCanvas.viewY - 1);
            // The shadow's screen point is kept in static fields for reading elsewhere.
            shadowScreenX = SoccerCanvas.ballSprite.screenPosX;
            shadowScreenY = SoccerCanvas.ballSprite.screenPosY;
            animSet.paintFrame(g, drawX, drawY, flipFlags[0], flipFlags[1], cell, 0);
            return;
        }
        short palette = 0;
        if (kind == 0) {
            // kind 0 sprites must be Player2 instances, or this cast fails.
            palette = ((Player2) this).stats[5];
        }
        animSet.paintFrame(g, drawX, drawY, flipFlags[0], flipFlags[1], cell, palette);
        // Non-ball sprites advance one step after each draw.
        advanceFrame(false);
    }

    public void reset() {
        for (byte side = 0; side < 4; side++) {
            // Example: for side 1 with initY 25600 (100 px), the entry is boxOffsets[group][1]
            // minus 100.
            boxBounds[side] = SoccerCanvas.boxOffsets[group][side] - (((side & 1) == 0 ? initX : initY) >> 8);
        }
        // Height and vertical motion are zeroed, but posX and posY stay where they are.
        posZ = 0;
        accelZ = 0;
        velZ = 0;
        updateScreenPos();
        switch (kind) {
            case 2:
                // Resetting the ball also clears its spin, its owner and the owner before, and
                // sets ballState to 0.
                spinChange = 0;
                spin = 0;
                lastOwner = null;
                holder = null;
                setBallState(0);
                break;
            case 5:
                // A kind 5 sprite left of x 200 px becomes leftKeeper and faces unflipped; any
                // other becomes rightKeeper and is flipped.
                if (posX >> 8 < 200) {
                    SoccerCanvas.leftKeeper = this;
                    SoccerCanvas.leftKeeper.flipTo(false);
                    break;
                }
                SoccerCanvas.rightKeeper = this;
                SoccerCanvas.rightKeeper.flipTo(true);
                break;
            default:
                break;
        }
    }

    public boolean update() {
        // An empty sprite is skipped entirely, and its counters do not advance.
        if (cell == -1) {
            return false;
        }
        prevAnim = currentAnim;
        stateTicks++;
        frameCounter++;
        switch (kind) {
            case 2:
                updateBall();
                break;
            case 6:
                // Only the aimIndicator instance moves. It is placed when the human's team has
                // controlMode 0 and the ball is near goal, and either the ball is loose after a
                // human touch or a controlMode-0 team holds it before shotDone.
                if (this == SoccerCanvas.aimIndicator) {
                    Player2 player = SoccerCanvas.humanPlayer;
                    if (player.team.controlMode == 0 && player.isBallNearGoal()) {
                        if (holder == null && lastTouchHuman) {
                            placeAimMarker(player);
                            break;
                        }
                        if (holder != null && holder.team.controlMode == 0 && !Player2.shotDone) {
                            placeAimMarker(player);
                        }
                    }
                }
                break;
            default:
                break;
        }
        return true;
    }

    /**
     * Puts the sprite on goal line x 0 or 1040, by team side, and maps powerCursor along the
     * power bar to y. With powerBarLength 48, offsets 0, 24 and 48 give y 352, 300 and 248;
     * reversed teams mirror this. The result is clamped to 0..600.
     */
    public void placeAimMarker(Player2 player) {
        // The cursor is measured from the middle of a 48-wide bar. With length 48 the center is 0,
        // so a cursor of 24 gives offset 24 and spread 24*104/48 = 52.
        int center = 48 / 2 - Player2.powerBarLength / 2;
        int offset = Player2.powerCursor - center;
        // The zero length is replaced in Player2 itself, so the division below cannot fail.
        if (Player2.powerBarLength == 0) {
            Player2.powerBarLength = 1;
        }
        int spread = offset * 104 / Player2.powerBarLength;
        int goalLineX;
        if (player.team.reversed) {
            goalLineX = 1040;
        } else {
            goalLineX = 0;
        }
        int lineY = player.team.reversed ? 248 + spread : 352 - spread;
        if (lineY <= 0) {
            lineY = 0;
        }
        if (lineY >= 600) {
            lineY = 600;
        }
        posX = goalLineX << 8;
        posY = lineY << 8;
        projectToScreen(posX, posY, 0);
        screenPosX = projX;
        screenPosY = projY;
        // The marker faces the opposite way to the team's reversed flag.
        flipTo(!player.team.reversed);
        currentAnim = 1;
        // Restarting only on change keeps the marker's animation running across ticks.
        if (prevAnim != currentAnim) {
            setFrame(currentAnim);
        }
    }

    public static void kickBall(int dir, int speedInput) {
        // airDrag is zeroed, so only ground friction or gravity slows this kick.
        airDrag = 0;
        velX = 0;
        velY = 0;
        // The speed is clamped to 0..2048 and scaled by the cos and sin table entries, shifted
        // right 8.
        int clampedSpeed = Player2.clampInt(speedInput, 0, 2048);
        int angle = Player2.angleOfDirection(dir);
        velX = clampedSpeed * SoccerCanvas.cosTable[angle] >> 8;
        velY = clampedSpeed * SoccerCanvas.sinTable[angle] >> 8;
    }

    /**
     * 2 launches the ball from player's state, and 3 and 5 redirect it; these need a non-null
     * player. 4 is the landing bounce from updateMotion. 11 and 12 rebound off the goal frame;
     * checkGoal raises 12.
     */
    public void applyAction(Player2 player, int action) {
        if (player != null) {
            // A touch counts as human for a controlMode-0 player without a charged kick, or for
            // actions 3, 11 and 12. A null player leaves the flag unchanged.
            if (player.team.controlMode == 0 && !Player2.shotDone) {
                lastTouchHuman = true;
            } else if (action != 11 && action != 12 && action != 3) {
                lastTouchHuman = false;
            } else {
                lastTouchHuman = true;
            }
        }
        airDrag = 0;
        switch (action) {
            case 2:
                // With no owner, the kicker first takes the ball and the kick proceeds. If another
                // player owns the ball, the charge is cancelled and nothing is kicked.
                if (holder == null) {
                    player.takeBall();
                } else if (holder != player) {
                    Player2.savedAction = 0;
                    Player2.resetPowerBar();
                    break;
                }
                // Lofted kick: one of animStates 24, 49 or 57 with actionType 2, or one of
                // animStates 19, 20, 21, 202, 152 or 149.
                if ((player.animState == 24 || player.animState == 49 || player.animState == 57) && player.actionType == 2
                        || player.animState == 19 || player.animState == 20 || player.animState == 21
                        || player.animState == 202 || player.animState == 152 || player.animState == 149) {
                    if (player.animState != 24 && player.animState != 49) {
                        airKick = false;
                    } else {
                        airKick = true;
                    }
                    shotState = 1;
                    int deltaX = player.passTargetX - this.posX;
                    int deltaY = player.passTargetY - this.posY;
                    int dist = SoccerCanvas.approxHypot(deltaX, deltaY) >> 8;
                    // Flight time in 24.8 ticks is a tenth of the distance, clamped to 15..40
                    // ticks. 200 px gives 5120 (20 ticks); 500 px clamps to 10240.
                    int flightTicks = Player2.clampInt(dist / 10 << 8, 3840, 10240);
                    if (flightTicks >> 8 == 0) {
                        flightTicks = 256;
                    }
                    // Launch speed is 2*dist/ticks pixels in 24.8. For 200 px over 20 ticks:
                    // 2*51200*1000/5120 = 20000, shifted left 8 and divided by 1000 gives 5120 (20
                    // px).
                    int launchSpeed = (2 * (dist << 8) * 1000 / flightTicks << 8) / 1000;
                    int dragSpeed;
                    // Below 2560 the drag part is 3/8 of the launch, otherwise a flat 1280. With
                    // 5120: dragSpeed 1280, groundSpeed 3840, airDrag (3840-1280)/20 = 128 per
                    // tick.
                    if (launchSpeed - 1280 < 1280) {
                        dragSpeed = launchSpeed * 3 >> 3;
                    } else {
                        dragSpeed = 1280;
                    }
                    int groundSpeed = launchSpeed - dragSpeed;
                    airDrag = (groundSpeed - dragSpeed) / (flightTicks >> 8);
                    dirY = deltaY / dist;
                    dirX = deltaX / dist;
                    // velX is groundSpeed times the direction cosine. Along +x with deltaX 51200
                    // and dist 200, velX = 3840*51200/200 >> 8 = 3840.
                    velX = groundSpeed * deltaX / dist >> 8;
                    velY = groundSpeed * deltaY / dist >> 8;
                    // When randomRange(0, 10) falls below 2 on an air kick, the ball is driven
                    // downward at 512 instead of lobbed.
                    if (SoccerCanvas.randomRange(0, 10) < 2 && airKick) {
                        velZ = 512;
                    } else {
                        // Upward speed is chosen so gravity 128 brings the ball down in about
                        // flightTicks. For 20 ticks from the ground: (128*400 + 2*2560)/40 = 1408,
                        // so velZ is -1408.
                        velZ = -((128 * (flightTicks >> 8) * (flightTicks >> 8) + 2 * (2560 - Math.abs(this.posZ))) / (2 * (flightTicks >> 8)));
                    }
                    int simVelX = velX;
                    int simVelY = velY;
                    int simVelZ = velZ;
                    int simX = this.posX;
                    int simY = this.posY;
                    // Simulates the flight until the ball comes back down
                    for (int simZ = this.posZ; simZ < -128 || simVelZ <= 0; simZ += simVelZ) {
                        simVelX += -(airDrag * dirX >> 8);
                        simVelY += -(airDrag * dirY >> 8);
                        simVelZ += 128;
                        simX += simVelX;
                        simY += simVelY;
                    }
                    spin = -400;
                    // If mainPlayer is set and outside the penalty area, the kicker releases the
                    // ball, mainPlayer becomes active and the pass is marked pending.
                    if (Player2.mainPlayer != null && !Player2.mainPlayer.inPenaltyArea) {
                        player.stopBall();
                        Player2.mainPlayer.becomeActive();
                        passPending = true;
                    } else {
                        passPending = false;
                    }
                    SoccerCanvas.instance.resetMatchTeams();
                    motionMode = 1;
                    // States 57 and 149 give ballState 8, the others 4; with passPending, both
                    // make pressState 1.
                    if (player.animState != 57 && player.animState != 149) {
                        setBallState(4);
                    } else {
                        setBallState(8);
                    }
                } else if (player.animState != 57 && player.animState != 24 && player.animState != 49 || player.actionType != 7) {
                    if (player.animState != 7 && player.animState != 6 && player.animState != 9 && player.animState != 10
                            && player.animState != 201) {
                        // Shot: the opposing cars[0], cast to CarAi, is told the aim point and the
                        // spot the shot starts from.
                        if (player.animState == 13 || player.animState == 14 || player.animState == 16 || player.animState == 15) {
                            lastKicker = player;
                            CarAi keeper = (CarAi) player.opponents.cars[0];
                            keeper.targetX = Player2.shotAimX;
                            keeper.targetY = Player2.shotAimY;
                            keeper.shotStartX = this.posX;
                            keeper.shotStartY = this.posY;
                            int deltaX = Player2.shotAimX - this.posX;
                            int deltaY = Player2.shotAimY - this.posY;
                            int dist = SoccerCanvas.approxHypot(deltaX, deltaY) >> 8;
                            int shotSpeed;
                            // At 150..220 px with a low aim, speed is dist/11 whole pixels, so 198
                            // px gives 4608. velZ is -704*3 >> 2 = -528, or 256 downward if the
                            // ball is already up.
                            if (dist >= 150 && dist <= 220) {
                                if (Player2.shotAimZ <= 2048) {
                                    shotSpeed = dist / 11 << 8;
                                    velZ = -704;
                                    velZ = velZ * 3 >> 2;
                                    if (this.posZ < 0) {
                                        velZ = 256;
                                    }
                                } else {
                                    shotSpeed = 4096;
                                    velZ = -((Player2.shotAimZ - Math.abs(this.posZ)) / 11 + 704);
                                }
                            } else if (Player2.shotAimZ <= 2048) {
                                shotSpeed = 4096;
                                // Six multiplications by 16/15 in integers take 4096 to 6030.
                                for (int step = 0; step < 6; step++) {
                                    shotSpeed = shotSpeed * 16 / 15;
                                }
                                if (this.posZ < 0) {
                                    velZ = 256;
                                }
                            } else {
                                shotSpeed = 4096;
                                // A high aim rises with (aimZ - |posZ|)/6 + 384; aimZ 3072 from
                                // the ground gives velZ -896.
                                velZ = -((Player2.shotAimZ - Math.abs(this.posZ)) / 6 + 384);
                            }
                            spin = SoccerCanvas.randomRange(768, 1024);
                            velX = shotSpeed * deltaX / dist >> 8;
                            velY = shotSpeed * deltaY / dist >> 8;
                            // The ball rolls only when it is on or below the ground and not
                            // rising; otherwise it flies.
                            if (velZ >= 0 && this.posZ >= 0) {
                                motionMode = 0;
                            } else {
                                motionMode = 1;
                            }
                            setBallState(2);
                        }
                    } else {
                        shotState = 0;
                        int deltaX = player.passTargetX - this.posX;
                        int deltaY = player.passTargetY - this.posY;
                        int rawDist = SoccerCanvas.approxHypot(deltaX, deltaY);
                        int dist = rawDist >> 8;
                        // Scale from dist/10: under 2 gives 2, 2..4 gives 4, 5..10 loses 2, 11..15
                        // loses 5, and above 15 loses 7. 120 px gives 12-5 = 7.
                        int scale = dist / 10;
                        if (scale < 2) {
                            scale = 2;
                        } else if (2 <= scale && scale < 5) {
                            scale = 4;
                        } else if (5 <= scale && scale <= 10) {
                            scale -= 2;
                        } else if (10 <= scale && scale <= 15) {
                            scale -= 5;
                        } else if (scale > 15) {
                            scale -= 7;
                        }
                        int passSpeed;
                        if (dist >= 200) {
                            // rawDist/scale covers the distance in about scale ticks. 120 px is
                            // 30720/7 = 4388; velZ -(7*128 >> 1) >> 1 = -224.
                            passSpeed = rawDist / scale;
                            velZ = -(scale * 128 >> 1);
                            velZ >>= 1;
                            if (this.posZ > 8) {
                                velZ = 256;
                            }
                        } else if (dist >= 100) {
                            passSpeed = rawDist / scale;
                            velZ = -(scale * 128 >> 1);
                            velZ >>= 1;
                            if (this.posZ > 8) {
                                velZ = 256;
                            }
                        } else if (dist >= 50) {
                            passSpeed = rawDist / scale;
                            velZ = 0;
                        } else {
                            passSpeed = rawDist / scale;
                            velZ = 0;
                        }
                        velX = passSpeed * deltaX / rawDist;
                        velY = passSpeed * deltaY / rawDist;
                        // A lift of 256 or less still rolls. 120 px (velZ -224) stays on the
                        // ground, while 300 px (scale 23, velZ -736) flies.
                        if (Math.abs(velZ) > 256) {
                            motionMode = 1;
                        } else {
                            motionMode = 0;
                        }
                        spin = -SoccerCanvas.randomRange(256, 768);
                        if (Player2.mainPlayer != null && !Player2.mainPlayer.inPenaltyArea) {
                            player.stopBall();
                            Player2.mainPlayer.becomeActive();
                            passPending = true;
                        } else {
                            // Here resetMatchTeams runs only when no pass is pending, unlike the
                            // lofted path, which always calls it.
                            passPending = false;
                            SoccerCanvas.instance.resetMatchTeams();
                        }
                        setBallState(3);
                    }
                } else {
                    lastKicker = player;
                    shotState = 1;
                    CarAi keeper = (CarAi) player.opponents.cars[0];
                    keeper.targetX = Player2.shotAimX;
                    keeper.targetY = Player2.shotAimY;
                    keeper.shotStartX = this.posX;
                    keeper.shotStartY = this.posY;
                    int deltaX = Player2.shotAimX - this.posX;
                    int deltaY = Player2.shotAimY - this.posY;
                    int dist = SoccerCanvas.approxHypot(deltaX, deltaY) >> 8;
                    int aimDist;
                    // Beyond 300 px the aim distance loses 150. 400 px gives 250, then 250/32 = 7
                    // whole pixels, so shotSpeed is 1792 with velZ -1536 for a low aim.
                    if (dist > 300) {
                        aimDist = dist - 150;
                    } else {
                        aimDist = dist;
                    }
                    int shotSpeed;
                    if (aimDist < 200) {
                        if (Player2.shotAimZ <= 2048) {
                            shotSpeed = 2720;
                            if (this.posZ < 0) {
                                velZ = 256;
                            }
                        } else {
                            shotSpeed = 2560;
                            velZ = -((Player2.shotAimZ - Math.abs(this.posZ)) / 10 + 640);
                        }
                    } else if (Player2.shotAimZ <= 2048) {
                        shotSpeed = aimDist / 32 << 8;
                        velZ = -2048;
                        velZ = velZ * 3 >> 2;
                        if (this.posZ < 0) {
                            velZ = 256;
                        }
                    } else {
                        shotSpeed = 2560;
                        velZ = -((Player2.shotAimZ - Math.abs(this.posZ)) / 32 + 2048);
                    }
                    velX = shotSpeed * deltaX / dist >> 8;
                    velY = shotSpeed * deltaY / dist >> 8;
                    // With actionType 7 within 120 px, horizontal speed grows by half and the lift
                    // is random in either direction.
                    if (player.actionType == 7 && dist < 120) {
                        velX = velX * 3 / 2;
                        velY = velY * 3 / 2;
                        if (SoccerCanvas.randomRange(0, 2) == 0) {
                            velZ = -SoccerCanvas.randomRange(0, 1024);
                        } else {
                            velZ = SoccerCanvas.randomRange(0, 512);
                        }
                    }
                    spin = SoccerCanvas.randomRange(0, 512);
                    if (velZ >= 0 && this.posZ >= 0) {
                        motionMode = 0;
                    } else {
                        motionMode = 1;
                    }
                    setBallState(2);
                }
                // This cleanup runs on every case 2 path that did not break early, including
                // animStates that set no velocity.
                player.actionType = 0;
                player.stopBall();
                Player2.savedAction = 0;
                ticksSinceKick = 0;
                Player2.resetPowerBar();
                // setMode(4) is requested only when canChangeMode allows it.
                if (SoccerCanvas.instance.canChangeMode()) {
                    SoccerCanvas.instance.setMode((byte) 4);
                }
                break;
            case 3:
                shotState = 2;
                switch (player.animState) {
                    case 5:
                    case 47:
                    case 48:
                    case 203:
                        // For these animStates, a ball higher than 5 px is stopped horizontally
                        // and dropped at 336; a lower one is popped up at -336 toward one step
                        // ahead of the player at speed 80.
                        if (this.posZ < -1280) {
                            velZ = 336;
                            velX = 0;
                            velY = 0;
                            break;
                        }
                        velZ = -336;
                        aimAt(player, 0, 1, 80);
                        break;
                    default:
                        break;
                }
                // Spin moves 256 toward zero and stops at 0: -400 becomes -144, and 200 becomes 0.
                spin = SoccerCanvas.signOf(spin) * (Math.abs(spin) > 256 ? Math.abs(spin) - 256 : 0);
                if (this.posZ > -128 && velZ >= 0) {
                    motionMode = 0;
                    break;
                }
                motionMode = 1;
                break;
            case 4:
                if (shotState == 1) {
                    // On a lob landing, a fall faster than 256 outside the forecast clears the
                    // receiver and holder and gives ballState 6.
                    if (!predicting && velZ > 256) {
                        Player2.mainPlayer = null;
                        Player2.receiverMarker = null;
                        clearHolder();
                        SoccerCanvas.instance.resetMatchTeams();
                        setBallState(6);
                    }
                    // A lob keeps 128/256 of its horizontal speed per bounce; other landings keep
                    // 176/256.
                    velX = velX * 16 * 8 >> 8;
                    velY = velY * 16 * 8 >> 8;
                } else {
                    velX = velX * 16 * 11 >> 8;
                    velY = velY * 16 * 11 >> 8;
                }
                shotState = 3;
                // The fall is reversed at 160/256 of its size, so landing at 1024 rebounds at
                // -640. A landing at 411 or less gives a rebound of at most 256 and ends in
                // rolling.
                velZ = -SoccerCanvas.signOf(velZ) * (Math.abs(velZ) * 160 >> 8);
                if (spin < 256) {
                    spin += 256;
                } else {
                    spin += -Math.abs(spin) * 16 >> 8;
                }
                if (Math.abs(velZ) > 256) {
                    motionMode = 1;
                    break;
                }
                motionMode = 0;
                break;
            case 5:
                // Only the current owner can play the ball this way.
                if (!player.isBallOwner) {
                    break;
                }
                if (player.animState != 1 && player.animState != 142) {
                    if (player.animState != 29 && player.animState != 30 && player.animState != 206 && player.animState != 207) {
                        if (player.animState != 27 && player.animState != 204 && player.animState != 28 && player.animState != 205) {
                            if (player.animState == 59 || player.animState == 60) {
                                aimAt(player, player.animState == 59 ? -1 : 1, 5, player.baseSpeed + 256);
                                spin = SoccerCanvas.randomRange(256, 512);
                            }
                        } else {
                            aimAt(player, player.animState != 27 && player.animState != 204 ? 2 : -2, 3, player.baseSpeed - 256);
                            spin = SoccerCanvas.randomRange(256, 512);
                        }
                    } else {
                        aimAt(player, 4, 4, player.baseSpeed + 256);
                        spin = SoccerCanvas.randomRange(256, 768);
                    }
                } else {
                    player.stepDirection(player.direction);
                    // Standing animStates push the ball along the facing only when the player is
                    // near it and within 1024 (4 px).
                    if (player.nearBall && player.distanceToBallFixed <= 1024) {
                        setTargetVelocity(player, player.baseSpeed + 128);
                    }
                }
                // A ball higher than 10 px keeps half its horizontal speed.
                if (this.posZ < -2560) {
                    velX /= 2;
                    velY /= 2;
                }
                setBallState(1);
                break;
            case 11:
            case 12:
                if (!goalScored) {
                    // x reverses at 64..96/256 of its speed unless a goal has been scored; y keeps
                    // 48..80/256. The results are clamped to ±1536 and ±1024.
                    velX = -(velX * SoccerCanvas.randomRange(64, 96)) >> 8;
                }
                velY = velY * SoccerCanvas.randomRange(48, 80) >> 8;
                velX = Player2.clampInt(velX, -1536, 1536);
                velY = Player2.clampInt(velY, -1024, 1024);
                // A ticksSinceKick of -1 becomes 20; otherwise the count restarts.
                if (ticksSinceKick == -1) {
                    ticksSinceKick = 20;
                } else {
                    ticksSinceKick = 0;
                }
                // In a shootout, a frame rebound (action 12) switches to mode 36 unless
                // checkRoundWinner reports a result.
                if (SoccerCanvas.penaltyShootout && action == 12 && !SoccerCanvas.instance.checkRoundWinner()) {
                    SoccerCanvas.instance.setMode((byte) 36);
                }
                setBallState(6);
                break;
            default:
                break;
        }
    }

    /**
     * Aims at the point a number of steps ahead of player in direction player.direction +
     * dirOffset, with speedInput as the speed. Masking with 7 wraps the direction, so -2 from
     * direction 0 gives 6.
     */
    public void aimAt(Player2 player, int dirOffset, int steps, int speedInput) {
        byte aimDir = (byte) (player.direction + dirOffset);
        int angle = SoccerCanvas.angleOf(player.posX + SoccerCanvas.dirStepX[aimDir & 7] * steps - posX,
                player.posY + SoccerCanvas.dirStepY[aimDir & 7] * steps - posY);
        velX = speedInput * SoccerCanvas.cosTable[angle] >> 8;
        velY = speedInput * SoccerCanvas.sinTable[angle] >> 8;
    }

    /**
     * spin becomes random between a fifth of the speed in whole units and one unit more.
     */
    public void setTargetVelocity(Player2 player, int speedInput) {
        int angle = Player2.angleOfDirection(player.direction);
        if (player.actionType != 0) {}
        velX = speedInput * SoccerCanvas.cosTable[angle] >> 8;
        velY = speedInput * SoccerCanvas.sinTable[angle] >> 8;
        // Example: speedInput 1280 is 5 whole pixels, so minSpin is 1 and spin lands in 256..512.
        int minSpin = (speedInput >> 8) / 5;
        spin = SoccerCanvas.randomRange(minSpin << 8, (minSpin << 8) + 256);
    }

    public void updateMotion() {
        if (paused) {
            return;
        }
        switch (motionMode) {
            case 0:
                velZ = 0;
                posZ = 0;
                // Ground friction removes 16/256 of the velocity each tick: velX 1024 gets accel
                // -64 and becomes 960.
                accelX = -velX * 16 >> 8;
                accelY = -velY * 16 >> 8;
                // Above 2 px per tick the spin decays by 1/16. Slower, it takes last tick's
                // ballSpeed, with a floor of 256.
                if (SoccerCanvas.approxHypot(velX, velY) > 512) {
                    spinChange = -spin * 16 >> 8;
                    spin += spinChange;
                } else {
                    int currentSpeed = Sprite.ballSpeed;
                    spin = currentSpeed > 256 ? currentSpeed : 256;
                }
                velX += accelX;
                velY += accelY;
                // The ball stops dead once both axes are below 16.
                if (Math.abs(velX) < 16 && Math.abs(velY) < 16) {
                    spin = 0;
                    velY = 0;
                    velX = 0;
                }
                break;
            case 1:
                if (shotState == 1) {
                    // Drag acts only on lofted kicks (shotState 1), against the kick direction.
                    accelX = -(airDrag * dirX >> 8);
                    accelY = -(airDrag * dirY >> 8);
                    velX += accelX;
                    velY += accelY;
                }
                accelZ = 128;
                velZ += accelZ;
                // Reaching 0.5 px above the ground (-128) while falling triggers the landing
                // bounce. A null player leaves lastTouchHuman as it is.
                if (posZ >= -128 && velZ > 0) {
                    applyAction(null, 4);
                }
                break;
            default:
                break;
        }
    }

    public boolean beginRestart() {
        outOfPlay = true;
        Player2.resetPowerBar();
        // In a shootout no restart is set up; false tells checkZoneExit to stop, after mode 36 is
        // set unless the round is decided.
        if (SoccerCanvas.penaltyShootout) {
            if (!SoccerCanvas.instance.checkRoundWinner()) {
                SoccerCanvas.instance.setMode((byte) 36);
            }
            return false;
        }
        SoccerCanvas.instance.clearTeamCache();
        SoccerCanvas.instance.setMode((byte) 35);
        // The side to blame is the current holder, or the last owner when nobody holds the ball.
        lastToucher = holder == null ? lastOwner : holder;
        lastTouchHuman = false;
        return true;
    }

    public void checkZoneExit() {
        // Exits are judged only in playMode 4. Past either end the restart type follows
        // lastToucher's team side; past a touchline it is type 7 with the x where the ball left.
        if (SoccerCanvas.playMode == 4) {
            if (posX < 0) {
                if (!beginRestart()) {
                    return;
                }
                if (lastToucher.team.reversed) {
                    SoccerCanvas.restartType = 6;
                    // 76800 is y 300 px, the middle of the field, which picks the half the restart
                    // comes from.
                    SoccerCanvas.instance.kickSide = posY < 76800 ? (byte) 0 : (byte) 1;
                } else {
                    SoccerCanvas.restartType = 8;
                    SoccerCanvas.instance.topSide = posY < 76800;
                    SoccerCanvas.instance.leftSide = true;
                }
            } else if (posX > 266240) {
                if (!beginRestart()) {
                    return;
                }
                if (!lastToucher.team.reversed) {
                    SoccerCanvas.restartType = 6;
                    SoccerCanvas.instance.kickSide = posY < 76800 ? (byte) 2 : (byte) 3;
                } else {
                    SoccerCanvas.restartType = 8;
                    SoccerCanvas.instance.topSide = posY < 76800;
                    SoccerCanvas.instance.leftSide = false;
                }
            } else if (posY >= 0 && posY <= 153600) {
                // outOfPlay clears only while the ball is within the field in both x and y.
                outOfPlay = false;
            } else {
                if (!beginRestart()) {
                    return;
                }
                SoccerCanvas.restartType = 7;
                SoccerCanvas.instance.throwSide = posY < 76800 ? (byte) 0 : (byte) 1;
                SoccerCanvas.instance.throwX = posX;
            }
        }
    }

    public void pushState(int value) {
        // Both push and pop post-increment savedIndex, so it must be 0 before each sequence, and
        // pops must follow the push order.
        savedState[savedIndex++] = value;
    }

    public int popState() {
        return savedState[savedIndex++];
    }

    public void updateBall() {
        if (holder == null || holder.ticksSinceAiUpdate != 0 || goalScored) {
            // The ball is unpaused when it has no owner, the owner's AI did not run this tick
            // (ticksSinceAiUpdate != 0), or a goal is in.
            paused = false;
        }
        // Motion is applied, then the previous position is saved before integrating, so checkGoal
        // can interpolate the step.
        updateMotion();
        prevX = posX;
        prevY = posY;
        prevZ = posZ;
        posX += velX;
        posY += velY;
        posZ += velZ;
        // Every value the forecast can change is snapshotted, including the state that a forecast
        // landing bounce alters through applyAction(4).
        savedIndex = 0;
        pushState(posX);
        pushState(posY);
        pushState(posZ);
        pushState(velX);
        pushState(velY);
        pushState(velZ);
        pushState(spin);
        pushState(accelX);
        pushState(accelY);
        pushState(accelZ);
        pushState(spinChange);
        pushState(motionMode);
        pushState(shotState);
        pushState(ballState);
        pushState(airDrag);
        // predicting keeps applyAction(4) from clearing the pass target during the six-tick
        // forecast.
        predicting = true;
        for (int step = 0; step < 6; step++) {
            updateMotion();
            posX += velX;
            posY += velY;
            posZ += velZ;
            // Step n fills entries 3n..3n+2, so step 2 writes indices 6, 7 and 8.
            predictedBallPos[step * 3] = posX;
            predictedBallPos[step * 3 + 1] = posY;
            predictedBallPos[step * 3 + 2] = posZ;
        }
        predicting = false;
        // Restoring from index 0 returns the ball to the real post-step state before goal and exit
        // checks run.
        savedIndex = 0;
        posX = popState();
        posY = popState();
        posZ = popState();
        velX = popState();
        velY = popState();
        velZ = popState();
        spin = popState();
        accelX = popState();
        accelY = popState();
        accelZ = popState();
        spinChange = popState();
        motionMode = popState();
        shotState = popState();
        ballState = (byte) popState();
        airDrag = popState();
        checkGoal();
        checkZoneExit();
        // Velocity is reduced to whole pixels before taking the angle.
        ballAngle = (short) SoccerCanvas.angleOf(velX >> 8, velY >> 8);
        if (velX == 0 && velY == 0 && holder != null) {
            ballAngle = (short) Player2.angleOfDirection(holder.direction);
        }
        Player2.ballTravelDir = Player2.directionOfAngle(ballAngle);
        ballSpeed = SoccerCanvas.approxHypot(velX, velY);
        ticksSinceKick++;
        // ballState 1 gives pressState 3, and a pending pass gives 2 for ballState 3 or 1 for
        // ballState 4 or 8. Anything else gives 0.
        if (ballState == 1) {
            pressState = 3;
        } else if (ballState == 3 && passPending) {
            pressState = 2;
        } else if (ballState != 4 && ballState != 8 || !passPending) {
            pressState = 0;
        } else {
            pressState = 1;
        }
    }

    public boolean isInsideGoal(int x, int y, int z) {
        // True inside either goal box: up to 24 px behind a goal line, between y 248 and 352 px,
        // and lower than the 16 px bar.
        return (x < 0 && x > -6144 || x > 266240 && x < 272384) && y > 63488 && y < 90112 && z > -4096;
    }

    public void checkGoal() {
        boolean rightSide = posX > 133120;
        // Only steps ending within 30 px of either end are examined.
        if (posX > 7680 && posX < 258560) {
            return;
        }
        int deltaX = posX - prevX;
        int deltaY = posY - prevY;
        int deltaZ = posZ - prevZ;
        int crossed = 0;
        int hitsPost = 0;
        int underBar = 0;
        int crossY = 0;
        int crossZ = -256000;
        int goalLineX = rightSide ? 266240 : 0;
        // A step that began outside the field's x range uses the midpoint of the step instead of
        // interpolating.
        int wasOutside = prevX >= 0 && prevX <= 266240 ? 0 : 1;
        // Interpolates where the ball crossed the goal line
        if (deltaX != 0) {
            // Example: prevX 512, posX -1024, posY 76800 and deltaY 768 give crossY = 76800 -
            // 768*(-1024)/(-1536) = 76288. With no x movement, crossZ stays far out of range.
            crossY = posY - deltaY * (posX - goalLineX) / deltaX;
            if (wasOutside != 0) {
                crossY = (posY + prevY) / 2;
            }
            crossZ = posZ - deltaZ * (posX - goalLineX) / deltaX;
            if (wasOutside != 0) {
                crossZ = (posZ + prevZ) / 2;
            }
        }
        if (deltaX != 0) {
            crossed = posX < 0 && prevX >= 0 || posX > 266240 && prevX <= 266240 ? 1 : 0;
            // Post hit: crossing within 3 px of a post (245..251 or 349..355 px) below the bar
            // rebounds the ball 1 px back into the field.
            hitsPost = crossY >= 62720 && crossY <= 64256 || crossY >= 89344 && crossY <= 90880 ? 1 : 0;
            underBar = crossZ > -4096 ? 1 : 0;
        }
        if (crossed != 0 && hitsPost != 0 && underBar != 0) {
            applyAction(null, 12);
            posX = goalLineX - (rightSide ? 256 : -256);
            return;
        }
        int betweenPosts = crossY > 63488 && crossY < 90112 ? 1 : 0;
        // Bar hit: crossing between the posts at 13..19 px high. Tripling velX before action 12
        // makes the reversed speed 0.75 to 1.125 of the original.
        int atBar = crossZ >= -4864 && crossZ <= -3328 ? 1 : 0;
        if (crossed != 0 && betweenPosts != 0 && atBar != 0) {
            velX *= 3;
            velZ = -SoccerCanvas.randomRange(512, 768);
            applyAction(null, 12);
            posX = goalLineX - (rightSide ? 256 : -256);
            posZ = -4096;
            return;
        }
        int bounced = 0;
        // Entering or leaving a goal box runs the netting bounce.
        if (isInsideGoal(posX, posY, posZ) != isInsideGoal(prevX, prevY, prevZ)) {
            bounceOffGoal(false, crossY, crossZ);
            bounced = 1;
        }
        if (deltaX != 0) {
            crossed = posX < 0 && prevX >= 0 || posX > 266240 && prevX <= 266240 ? 1 : 0;
            betweenPosts = crossY > 63488 && crossY < 90112 ? 1 : 0;
            // atBar now means below the bar, so this second test asks whether the ball crossed
            // between the posts under it.
            atBar = crossZ > -4096 ? 1 : 0;
        }
        if (crossed != 0 && betweenPosts != 0 && atBar != 0 && !goalScored && SoccerCanvas.playMode == 4) {
            goalScored = true;
            if (!SoccerCanvas.penaltyShootout) {
                // teams[0] scores when its reversed flag equals the side where the ball went in.
                int scorer = SoccerCanvas.instance.teams[0].reversed == rightSide ? 0 : 1;
                SoccerCanvas.instance.teams[scorer].score++;
                SoccerCanvas.instance.teams[scorer].scoredLast = true;
                SoccerCanvas.instance.teams[1 - scorer].scoredLast = false;
                SoccerCanvas.instance.teams[scorer].kicksOff = false;
                SoccerCanvas.instance.teams[1 - scorer].kicksOff = true;
                SoccerCanvas.instance.setMode((byte) 34);
                outOfPlay = true;
                Player2 scorerPlayer = lastOwner;
                // Zero-based index of this goal, since the score was just incremented. goalLog
                // holds two entries per goal: teamIndex*11 + slotIndex, then the time.
                int goalIndex = SoccerCanvas.instance.teams[0].score + SoccerCanvas.instance.teams[1].score - 1;
                byte teamId = scorerPlayer.team.teamIndex;
                SoccerCanvas.goalLog[goalIndex * 2] = (byte) (teamId * 11 + scorerPlayer.slotIndex);
                // Match time is scaled to 0..2700 and capped there, then doubled with
                // extraTimeHalf as the low bit. Outside regulationPeriod, 900 or 2700 is added.
                int goalTime = (int) (SoccerCanvas.instance.matchTime * 2700L / SoccerCanvas.timeUnit / SoccerCanvas.periodLength);
                if (goalTime > 2700) {
                    goalTime = 2700;
                }
                int encodedTime = goalTime << 1;
                if (SoccerCanvas.instance.extraTimeHalf) {
                    encodedTime++;
                }
                if (SoccerCanvas.instance.regulationPeriod) {
                    SoccerCanvas.goalLog[goalIndex * 2 + 1] = encodedTime;
                } else {
                    SoccerCanvas.goalLog[goalIndex * 2 + 1] = encodedTime + (SoccerCanvas.instance.extraTimeHalf ? 900 : 2700);
                }
            } else {
                RaceManager team = SoccerCanvas.instance.teams[SoccerCanvas.currentTeam];
                // A shootout goal records 1 in slot shootoutKicks % 5 of the current team.
                team.shootoutResults[team.shootoutKicks % 5] = 1;
                if (!SoccerCanvas.instance.checkRoundWinner()) {
                    int scorer = SoccerCanvas.instance.teams[0].reversed == rightSide ? 0 : 1;
                    SoccerCanvas.instance.teams[scorer].scoredLast = true;
                    SoccerCanvas.instance.teams[1 - scorer].scoredLast = false;
                    SoccerCanvas.instance.setMode((byte) 34);
                }
            }
            // A goal still bounces in the net if this step did not already bounce.
            if (bounced == 0) {
                bounceOffGoal(true, crossY, crossZ);
            }
        }
    }

    public static void setBallState(int state) {
        ballState = (byte) state;
    }

    public void clearHolder() {
        if (holder != null) {
            // The holder is remembered as lastOwner, which checkGoal credits for goals.
            lastOwner = holder;
        }
        holder = null;
        // A ball that nobody holds is out of the keeper's hands too.
        inSetPiece = false;
        possessionTime = 0L;
        // The sprite's animation restarts at 0.
        setFrame(0);
    }

    public void bounceOffGoal(boolean force, int crossY, int crossZ) {
        int rightSide = posX > 133120 ? 1 : 0;
        int goalLineX = rightSide != 0 ? 266240 : 0;
        int midX = prevX + posX >> 1;
        int midY = prevY + posY >> 1;
        int midZ = prevZ + posZ >> 1;
        // True when the step crosses the y line of either post, 248 or 352 px.
        int crossesPost = 63488 <= posY && 63488 >= prevY || 63488 >= posY && 63488 <= prevY || 90112 <= posY && 90112 >= prevY
                || 90112 >= posY && 90112 <= prevY ? 1 : 0;
        // Side netting
        if (midZ >= -4096 && (midX > goalLineX && midX <= goalLineX + 6144 || midX < goalLineX && midX >= goalLineX - 6144) && crossesPost != 0
                || crossesPost != 0 && force) {
            // Side netting: the ball crosses a post line within 24 px of the goal line at or below
            // the bar, or force is set. The ball halves its x speed, bounces back in y and is put
            // on the post line nearer its y (above 300 px picks 352).
            velX /= 2;
            velY = -SoccerCanvas.signOf(velY) * SoccerCanvas.randomRange(256, 384);
            posY = posY >> 8 > 300 ? 90112 : 63488;
            posY += velY;
        }
        // Back netting
        int backX = rightSide != 0 ? goalLineX + 6144 : goalLineX - 6144;
        // Back netting 24 px behind the line: crossing it between the posts reverses x at 256..512
        // and cuts y to an eighth.
        if (midZ >= -4096 && midY > 63488 && midY < 90112 && (backX >= posX && backX <= prevX || backX <= posX && backX >= prevX)) {
            velX = -SoccerCanvas.signOf(velX) * SoccerCanvas.randomRange(256, 512);
            velY = -velY / 8;
            posX = backX;
            posX += velX;
        }
        // Roof netting
        int outsideField = posX > -256 && posX < 266496 ? 0 : 1;
        int betweenPosts = crossY > 63488 && crossY < 90112 ? 1 : 0;
        int crossesBar = posZ >= -4096 && prevZ <= -4096 || posZ <= -4096 && prevZ >= -4096 ? 1 : 0;
        // Roof: crossing the 16 px bar height beyond the field, between the posts and no higher
        // than 20 px, or crossing it with force set. This halves and reverses velZ and pins the
        // ball at bar height.
        if (outsideField != 0 && betweenPosts != 0 && (crossZ >= -5120 && crossesBar != 0 ? 1 : 0) != 0 || crossesBar != 0 && force) {
            velZ = -velZ / 2;
            velX /= 4;
            velY /= 4;
            // A ball dropping through the roof is kept at least 4 px in front of the back netting.
            if (posZ <= -4096 && prevZ >= -4096 && (rightSide != 0 && posX > backX - 1024 || rightSide == 0 && posX < backX + 1024)) {
                posX = rightSide != 0 ? backX - 1024 : backX + 1024;
                velX = -velX / 4;
            }
            velY /= 2;
            posZ = -4096;
            posZ += velZ;
        }
    }
}

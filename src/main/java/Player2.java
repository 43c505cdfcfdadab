/*
 * Moves one hockey player on the rink for each call of update. The player is moved by the keys
 * when it is the controlled player, by trackPuck when it is a role 0 player, and by the formation
 * AI otherwise; it is then clamped to the rink walls and kept out of the goal areas. Positions and
 * velocity are 16.16 fixed-point pixels, and headings are degrees in which angleBetween gives 0
 * for a point straight up and 90 for one to the right. Who holds the puck, and how it travels,
 * lives in shared GameScene fields (targetPlayer, trailing, atRest, angle, speed), which tryClaim,
 * passTo and aimAtGoal write. Animation comes from small opcode scripts that paint steps through
 * nextFrame, and their event opcodes call back into onEvent to pass, shoot, claim or end a save.
 * setMates must be called before checkTarget runs, since it reads mates[1] without a null check.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class Player2
{

    /**
     * The start script is set before label exists, and init then derives manual, phase and
     * targetKind from role and places the player through reset. mates stay null until setMates is
     * called.
     */
    public Player2 (GameScene gameObj, int teamId, int slot, int sideIndex)
    {
        // setScript below calls startScript, which clears this again, so the script steps from the
        // first nextFrame.
        finished = true;
        rink = gameObj;
        side = teamId;
        role = slot;
        // & binds tighter than ^, so this is sideIndex ^ (shared_current_period & 1): an odd period
        // swaps the end.
        end = sideIndex ^ IceHockey.shared_current_period & 1;
        heading = 0;
        // scriptStance and scriptWalk hold no event opcodes. Running them before setMates and init
        // therefore calls nothing that needs mates or the start position.
        if (role == 0)
            setScript (scriptStance, this);
        else
            setScript (scriptWalk, this);
        label = new Sprite (null, 1);
        // init has to come after end is set, because reset reads end for the start position and
        // heading.
        init();
    }

    /**
     * Each stat is clamped to 1..5 first. Strength gives speed 5 + strength / 2 (5..7 px per
     * move), turnRate three times that (15..21 degrees per call) and power, which shortens the
     * role 0 slide delay. Handling becomes skill, which widens claim reach and narrows shot
     * spread. Endurance gives reach (11..15 px added to the puck's speed) and tempo, which
     * shortens the role 0 prediction interval. Example: strength 4 gives speed 7 and turnRate 21.
     */
    public final void setStats (int strength, int handling, int endurance)
    {
        if (strength > 5)
            strength = 5;
        if (strength < 1)
            strength = 1;
        speed = 5 + strength / 2;
        turnRate = speed * 3;
        if (handling > 5)
            handling = 5;
        if (handling < 1)
            handling = 1;
        skill = handling;
        if (endurance > 5)
            endurance = 5;
        if (endurance < 1)
            endurance = 1;
        reach = 10 + endurance;
        power = strength;
        tempo = endurance;
    }

    /**
     * After this, label is null, so paint must not be called for this player again.
     */
    public final void release()
    {
        label.hide();
        label = null;
    }

    public final void update (Player2 leader, Player2 holder)
    {
        // The position is saved before anything moves, so blockedByGoal can undo exactly this
        // call's step.
        int keys = GameCanvas.getKeyFlags();
        savedX = posX;
        savedY = posY;
        // Outside phase 2, keys read as 0, so the controlled player can only brake, and morale is
        // left unchanged.
        if (rink.phase != 2)
            keys = 0;
        // holdTicks counts calls while holding the puck; trackPuck passes once it passes 25.
        if (rink.targetPlayer == this)
            holdTicks++;
        // In state 1, updateAi also raises stateTicks, so it climbs by two per call there.
        stateTicks++;
        if (rink.phase == 2)
            updateMorale();
        // Role 0 players skip the wall and goal-area checks; trackPuck keeps them inside x
        // 178..202 instead.
        if (manual)
        {
            trackPuck();
            updateBounds();
            return;
        }
        if (rink.controlsEnabled && leader == this)
        {
            applyInput (keys);
            updateBounds();
            if (clampToRink())
            {
                // Example: hitting a wall at 0x70000 (7 px) leaves 0x38000 and the player keeps
                // moving. Only a result under 0xe000 (0.875 px) switches to the idle pose.
                velocity /= 2;
                if (velocity < 0xe000)
                    idle();
            }
            // Both goal areas are tested, and a hit restores the saved position; the results are
            // not needed here.
            blockedByGoal (0);
            blockedByGoal (1);
        }
        else
        {
            updateAi();
            updateBounds();
            if (clampToRink())
            {
                // AI players turn away 90 degrees on a wall and lose half their speed, so they do
                // not keep pushing into it.
                heading += 90;
                velocity /= 2;
            }
            if (blockedByGoal (0))
                heading += 90;
            if (blockedByGoal (1))
                heading -= 90;
            heading = rink.normalizeAngle (heading);
        }
    }

    /**
     * Returns at once when already walking, so a running walk loop is not rewound. Otherwise role
     * 0 goes back to stance and the others to walking, both in state 0, which also ends a
     * knockdown or a state 2 or 3 approach.
     */
    public final void restart()
    {
        if (script == scriptWalk)
            return;
        if (role == 0)
        {
            setScript (scriptStance, this);
            setState (0);
        }
        else
        {
            setScript (scriptWalk, this);
            setState (0);
        }
    }

    /**
     * Players other than role 0 enter state 2, where updateAi walks them to their entry in spots
     * and then settles them in state 3. Role 0 stands in state 0.
     */
    public final void prepare()
    {
        if (role == 0)
        {
            setScript (scriptStance, this);
            setState (0);
        }
        else
        {
            setScript (scriptWalk, this);
            setState (2);
        }
    }

    /**
     * Only the animation changes; state is left as it is. Role 1 picks the left or right chase
     * loop by end, and a role outside 0..2 keeps its current script.
     */
    public final void chooseScript()
    {
        if (role == 0)
            setScript (scriptStance, this);
        if (role == 1)
        {
            if (end == 0)
                setScript (scriptChaseLeft, this);
            else
                setScript (scriptChaseRight, this);
        }
        if (role == 2)
            setScript (scriptIdle, this);
    }

    /**
     * targetKind 0 makes the next stepState pick among formation entries 0..9, or their mirror for
     * end 1.
     */
    public final void faceOff()
    {
        setScript (scriptFaceOff, this);
        targetKind = 0;
        setState (0);
    }

    /**
     * State 4 makes tryClaim refuse. downTimer is counted down by updateAi or applyInput, so the
     * fall lasts about 60 calls.
     */
    public final void knockDown()
    {
        downTimer = 60;
        setScript (scriptDown, this);
        setState (4);
    }

    public final boolean isDown()
    {
        if (state == 4)
            return true;
        return false;
    }

    public final void playPokeCheck()
    {
        // The script is switched only when different, so calling this every tick does not rewind
        // it. scriptPokeCheck fires event 3, which tries to claim the puck.
        if (script != scriptPokeCheck)
            setScript (scriptPokeCheck, this);
    }

    public final void playShot()
    {
        // scriptShot fires event 2, which shoots at the goal through aimAtGoal, then event 0,
        // which returns to walking.
        if (script != scriptShot)
            setScript (scriptShot, this);
    }

    public final void playPass()
    {
        // scriptPass fires event 1, which passes to a mate when this player holds the puck.
        if (script != scriptPass)
            setScript (scriptPass, this);
    }

    /**
     * Holds frame 9 until another script is set; applyInput restarts walking when a direction key
     * is pressed from this pose.
     */
    public final void idle()
    {
        if (script != scriptIdle)
            setScript (scriptIdle, this);
    }

    /**
     * morale is static and indexed by side, so every Player2 of a side adds into the same counter
     * on each phase 2 update. The result is kept in 0..1000, and aimAtGoal compares it with 900.
     */
    private void updateMorale()
    {
        int gain = 0;
        Player2 holder;
        if ((holder = rink.targetPlayer) == this)
        {
            gain = 3;
            // Example: holding the puck above y 302 with heading 10 adds 3 + 4 + 2 = 9 per call.
            if (getPosY() < 302)
                gain += 4;
            if (heading > 270 || heading < 90)
                gain += 2;
        }
        else
            if (holder == mates[0] || holder == mates[1])
            {
                gain = 1;
                if (getPosY() < 302)
                    gain += 2;
            }
            else
                gain = -15;
        morale[side] += gain;
        if (morale[side] < 0)
            morale[side] = 0;
        if (morale[side] > 1000)
            morale[side] = 1000;
    }

    /**
     * The box is 24 px wide, centred on x, and runs from 18 px to 4 px above the position's y.
     * clampToRink and blockedByGoal read it, so it has to be refreshed after a move and before
     * those checks.
     */
    private void updateBounds()
    {
        left = (posX >> 16) - 12;
        right = (posX >> 16) + 12;
        bottom = (posY >> 16) - 4;
        top = bottom - 14;
    }

    /**
     * steps is the whole-pixel part of velocity, and the fraction is dropped, so a velocity below
     * 0x10000 moves nothing. A puck holder faster than 1 px loses one step, so carrying the puck
     * is slower.
     */
    public final void move()
    {
        int steps;
        if ((steps = velocity >> 16) < 0)
            return;
        if (steps > 1 && rink.targetPlayer == this)
            steps--;
        // x adds the table entry at heading and y subtracts the entry 90 further on, each times
        // steps. This matches angleBetween's 0 up and 90 right, and headings 0..359 read the table
        // up to index 449.
        posX += rink.sineTable[heading] * steps;
        posY -= rink.sineTable[heading + 90] * steps;
    }

    /**
     * Role 0 routine called from update. It first tries to claim the puck, then lets pickTarget
     * start a save or an intercept. While holding, it passes after 25 calls; otherwise it slides 1
     * px at a time toward the puck's x.
     */
    private void trackPuck()
    {
        tryClaim();
        pickTarget();
        if (rink.targetPlayer == this)
        {
            if (holdTicks > 25)
            {
                passToMate();
                return;
            }
        }
        else
        {
            if (--thinkTimer > 0)
                return;
            // Example: power 2 gives 3, so the slide happens every third call, or every second
            // while atRest is set after a shot. Power 4 or 5 slides on every call.
            thinkTimer = 5 - power;
            if (rink.atRest)
                thinkTimer--;
            // Dividing by 4 before taking the sign leaves a dead zone: a puck 3 px to the side
            // gives 0 and no step, while 4 px gives a step of 1.
            int diff = (rink.getPuckX() - getPosX()) / 4;
            int step = 0;
            if (diff < 0)
                step = -1;
            else
                if (diff > 0)
                    step = 1;
            setPosX (getPosX() + step);
            if (getPosX() < 178)
                setPosX (178);
            if (getPosX() > 202)
                setPosX (202);
        }
    }

    public final boolean isChasing()
    {
        if (state == 1)
            return true;
        return false;
    }

    /**
     * Reached only from trackPuck, so only role 0 players use it. It runs in state 0, while not
     * holding the puck and before a goal, and fills distHistory with squared puck distances
     * measured from 7 px above the position, newest first.
     */
    private void pickTarget()
    {
        if (state != 0)
            return;
        if (rink.targetPlayer == this)
            return;
        if (rink.goalScored)
            return;
        if (--actTimer > 0)
            return;
        // tempo 1..5 makes the sampling interval 5 calls down to 1.
        actTimer = 6 - tempo;
        distHistory[3] = distHistory[2];
        distHistory[2] = distHistory[1];
        distHistory[1] = distHistory[0];
        distHistory[0] = rink.distanceSquared (getPosX(), getPosY() - 7, rink.getPuckX(), rink.getPuckY());
        // 900 is 30 px squared: an opponent carrying the puck this close triggers the intercept
        // script.
        if (distHistory[0] < interceptDist && rink.targetPlayer != null && rink.targetPlayer != mates[0] && rink.targetPlayer != mates[1])
        {
            // The intercept script ends with event 4 like the saves, which returns this player to
            // stance in state 0.
            setScript (scriptIntercept, this);
            setState (1);
            return;
        }
        // A save is considered only for a free puck that came closer at each of the last three
        // samples and is under 5000 (about 70 px) away.
        if (rink.targetPlayer == null && distHistory[0] < distHistory[1] && distHistory[1] < distHistory[2] && distHistory[2] < distHistory[3] && distHistory[0] < 5000)
        {
            int px = rink.getPuckX() << 16;
            int py = rink.getPuckY() << 16;
            int puckHeading;
            int goalLineY;
            int offset;
            // A puck heading strictly between 90 and 270 points down the screen, so its path is
            // followed to y 528; any other heading follows it to y 80. Each pass moves 8 table
            // units along the puck's heading.
            if ((puckHeading = rink.angle) > 90 && puckHeading < 270)
                goalLineY = 528;
            else
                goalLineY = 80;
            // follow the puck's path until it reaches the goal line or a side wall
            for (; Math.abs((py >> 16) - goalLineY) > 8 && px >> 16 > 32 && px >> 16 < 346; py -= rink.sineTable[puckHeading + 90] * 8)
                px += rink.sineTable[puckHeading] * 8;

            // If the predicted crossing is within 50 px sideways, the save is straight when under
            // 15 px and otherwise toward the side the puck will pass.
            if ((offset = Math.abs ((px >> 16) - getPosX())) < 50)
            {
                // State 1 stops further pickTarget work until the save script's event 4 sets state
                // 0 again. A predicted crossing 50 px or more away starts nothing.
                setState (1);
                if (offset < 15)
                {
                    setScript (scriptSaveCenter, this);
                    return;
                }
                if (px >> 16 < getPosX())
                {
                    setScript (scriptSaveLeft, this);
                    return;
                }
                setScript (scriptSaveRight, this);
            }
        }
    }

    /**
     * Chooses the next formation point. Row targetKind of targetRanges gives a first index and a
     * count, and a random offset 0..count-1 is added; for example, targetKind 1 gives 0..14, the
     * top three rows. For end 1 the index becomes 24 - index, the point-mirrored entry of the 5 by
     * 5 grid, so index 3 (240, 168) becomes 21 (140, 468). restart then starts the walk loop.
     */
    private void stepState()
    {
        int offset = Math.abs (rink.random.nextInt() % targetRanges[targetKind][1]);
        targetIndex = targetRanges[targetKind][0] + offset;
        if (end == 1)
            targetIndex = formation.length - 1 - targetIndex;
        restart();
    }

    /**
     * Per-state AI for players who are neither key-controlled nor manual: state 0 roams formation
     * points, 1 chases the puck, 2 walks to its spot, 3 eases onto the spot, and 4 lies down.
     * Every branch returns, so one state acts per call.
     */
    private void updateAi()
    {
        int target = 0;
        switch (state)
        {
            case 0:
            {
                checkTarget();
                int tx = formation[targetIndex][0];
                int ty = formation[targetIndex][1];
                int dist;
                // pickRange 225 is 15 px squared. Within 15 px a new point is chosen and the
                // player steers at it on the same call.
                if ((dist = rink.distanceSquared (getPosX(), getPosY(), tx, ty)) < pickRange)
                {
                    stepState();
                    tx = formation[targetIndex][0];
                    ty = formation[targetIndex][1];
                    target = angleBetween (getPosX(), getPosY(), tx, ty);
                }
                else
                {
                    target = angleBetween (getPosX(), getPosY(), tx, ty);
                }
                steerTo (target);
                return;
            }
            case 1: // chasing puck
                checkTarget();
                // Once holding, the player drops to state 0 with a new formation point, but the
                // steering below still runs on this call.
                if (rink.targetPlayer == this)
                {
                    setState (0);
                    stepState();
                }
                // Since update also raises stateTicks, this limit is reached after about 50
                // updates without the puck. On the giving-up call the player still steers at the
                // puck.
                if (stateTicks++ > 100)
                {
                    setState (0);
                    stepState();
                }
                steerTo (angleBetween (getPosX(), getPosY(), rink.getPuckX(), rink.getPuckY()));
                return;
            case 2:
            {
                // spots holds three entries per end, indexed end * 3 + role; for example, end 1
                // role 2 reads entry 5 (150, 248).
                int tx = spots[end * 3 + role][0];
                int ty = spots[end * 3 + role][1];
                int dist;
                // pickRange * 2 is 450, about 21 px. Arrival moves to state 3, which stays until
                // something else changes state.
                if ((dist = rink.distanceSquared (getPosX(), getPosY(), tx, ty)) < pickRange * 2)
                {
                    if (role > 0)
                        setScript (scriptIdle, this);
                    setState (3);
                    return;
                }
                steerTo (angleBetween (getPosX(), getPosY(), tx, ty));
                return;
            }
            case 3: // position at formation spot
            {
                // State 3 ignores velocity. The position moves 1 px per axis per call, so a spot
                // 10 px away takes 10 calls, and heading turns toward 0 for end 0 or 180 for end 1
                // at turnRate.
                int targetHeading = end == 0 ? 0 : 180;
                int tx = spots[end * 3 + role][0];
                int ty = spots[end * 3 + role][1];
                if (getPosX() > tx)
                    setPosX (getPosX() - 1);
                else
                    if (getPosX() < tx)
                        setPosX (getPosX() + 1);
                if (getPosY() > ty)
                    setPosY (getPosY() - 1);
                else
                    if (getPosY() < ty)
                        setPosY (getPosY() + 1);
                if (angleDiff (heading, targetHeading) < turnRate)
                    heading = targetHeading;
                else
                    heading += turnDirection (heading, targetHeading) * turnRate;
                heading = rink.normalizeAngle (heading);
                return;
            }
            case 4: // knocked down
                // knockDown() allows 60 calls in state 4 before the player stops and picks a new
                // spot.
                if (--downTimer < 0)
                {
                    velocity = 0;
                    restart();
                    stepState();
                }
                return;
        }
    }

    /**
     * Returns 0 only while the player is still walking to its spot in state 2, and 1 otherwise.
     */
    public final int getSlot()
    {
        if (state == 2)
            return 0;
        return 1;
    }

    /**
     * Turns by at most turnRate toward targetHeading, then nudges velocity by accel toward speed.
     * From rest with speed 7 that takes 14 calls; after that velocity holds, because its
     * whole-pixel part equals speed. After moving it tries to claim a free puck, and on success
     * picks targetKind 0 or 1 at random and a new formation point.
     */
    private void steerTo (int targetHeading)
    {
        if (angleDiff (heading, targetHeading) < turnRate)
            heading = targetHeading;
        else
            heading += turnDirection (heading, targetHeading) * turnRate;
        heading = rink.normalizeAngle (heading);
        int pixels;
        if ((pixels = velocity >> 16) < speed)
            velocity += accel;
        else
            if (pixels > speed)
                velocity -= accel;
        move();
        if (rink.targetPlayer == null && tryClaim())
        {
            targetKind = Math.abs (rink.random.nextInt() % 2);
            stepState();
        }
    }

    /**
     * AI decision step, run only in phase 2 and then every 3 to 6 calls. In order it checks for a
     * poke check near an opponent, then, when holding, a pass, a random pass, a shot or a new
     * point. Otherwise it stops chasing when mates[1] holds, chases a free puck, or sometimes
     * chases an opponent holder.
     */
    private void checkTarget()
    {
        if (rink.phase != 2)
            return;
        if (--actTimer > 0)
            return;
        // abs(nextInt() % 4) + 3 lies in 3..6, so the next check comes 3 to 6 calls later.
        actTimer = Math.abs (rink.random.nextInt() % 4) + 3;
        // rink.players is read as side * 3 + slot, so these are slots 1 and 2 of the other side;
        // slot 0 is not checked.
        int opponent = (side ^ 1) * 3 + 1;
        int dist1 = rink.distanceSquared (getPosX(), getPosY(), rink.players[opponent].getPosX(), rink.players[opponent].getPosY());
        opponent = (side ^ 1) * 3 + 2;
        int dist2 = rink.distanceSquared (getPosX(), getPosY(), rink.players[opponent].getPosX(), rink.players[opponent].getPosY());
        // alertDist 900 is 30 px squared, measured to either opponent.
        if (rink.targetPlayer != this && (dist1 < alertDist || dist2 < alertDist))
            playPokeCheck();
        if (rink.targetPlayer == this)
        {
            int passOpen = 0;
            // The pass is open for end 0 when this player is above y 105 and mates[1] is below it,
            // and for end 1 in the mirror case around y 503. The mate must also lie within 100
            // degrees of the heading.
            if (end == 0)
            {
                if (getPosY() < 105 && mates[1].getPosY() > 105)
                    passOpen = 1;
            }
            else
                if (getPosY() > 503 && mates[1].getPosY() < 503)
                    passOpen = 1;
            if (passOpen != 0 && angleTo (mates[1].getPosX(), mates[1].getPosY()) < 100)
            {
                playPass();
                actTimer = 5;
                return;
            }
            int roll;
            // abs(nextInt() % 100) lies in 0..99, so 15 values enter here. A pass happens only
            // when mates[1] is nearer the goal at (192, goalY) and in view, and the wait is 5
            // calls either way.
            if ((roll = Math.abs (rink.random.nextInt() % 100)) < 15)
            {
                int goalY = end == 0 ? 80 : 528;
                int distSelf = rink.distanceSquared (getPosX(), getPosY(), 192, goalY);
                int distMate = rink.distanceSquared (mates[1].getPosX(), mates[1].getPosY(), 192, goalY);
                int mateX = mates[1].getPosX();
                int mateY = mates[1].getPosY();
                if (distMate < distSelf && angleTo (mateX, mateY) < 100)
                    playPass();
                actTimer = 5;
                return;
            }
            int goalY = end == 0 ? 80 : 528;
            int distGoal;
            // 18000 is about 134 px squared. Near enough and facing within 100 degrees, playShot
            // shoots.
            if ((distGoal = rink.distanceSquared (getPosX(), getPosY(), 192, goalY)) < 18000 && angleTo (192, goalY) < 100)
            {
                playShot();
                actTimer = 5;
                return;
            }
            // When holding with no pass or shot, the player moves to the targetKind 0 area. The
            // point is re-picked only when targetKind was not already 0.
            if (targetKind != 0)
            {
                targetKind = 0;
                stepState();
            }
            return;
        }
        // When mates[1] holds the puck, chasing stops and the player heads to the targetKind 0
        // area.
        if (!manual && rink.targetPlayer == mates[1])
        {
            if (state == 1)
                setState (0);
            if (targetKind != 0)
            {
                targetKind = 0;
                stepState();
            }
            return;
        }
        if (rink.targetPlayer == null)
        {
            // A free puck is chased unless mates[1] is already in state 1.
            if (mates[1].state != 1)
                setState (1);
            return;
        }
        if (rink.targetPlayer == this || rink.targetPlayer == mates[0] || rink.targetPlayer == mates[1])
            return;
        int roll;
        // Rolls of 61..99 chase an opponent holder, 39 times in 100.
        if ((roll = Math.abs (rink.random.nextInt() % 100)) > 60 && mates[1].state != 1)
            setState (1);
    }

    /**
     * Key-driven movement for the controlled player. While down, it only counts downTimer and then
     * stands up through restart, without picking a formation point. Each set direction bit picks a
     * fixed heading; when several are set the last one checked wins, so the four diagonal bits
     * override the straight ones.
     */
    private void applyInput (int keys)
    {
        int newHeading = heading;
        int moving = 0;
        if (isDown())
        {
            if (--downTimer < 0)
            {
                velocity = 0;
                restart();
            }
            return;
        }
        if ((keys & 1) > 0)
        {
            newHeading = 270;
            moving = 1;
        }
        if ((keys & 2) > 0)
        {
            newHeading = 90;
            moving = 1;
        }
        if ((keys & 4) > 0)
        {
            newHeading = 0;
            moving = 1;
        }
        if ((keys & 8) > 0)
        {
            newHeading = 180;
            moving = 1;
        }
        if ((keys & 0x2000) > 0)
        {
            newHeading = 315;
            moving = 1;
        }
        if ((keys & 0x8000) > 0)
        {
            newHeading = 45;
            moving = 1;
        }
        if ((keys & 0x80000) > 0)
        {
            newHeading = 225;
            moving = 1;
        }
        if ((keys & 0x200000) > 0)
        {
            newHeading = 135;
            moving = 1;
        }
        // oldVelocity holds the velocity from before this call, so starting from under 0.5 px
        // (0x8000) restarts the walk script.
        int oldVelocity = velocity;
        // Moving adds accel (0.5 px) per call. With no direction, brake removes 1/32 px per call,
        // so coasting from 6 px takes 192 calls unless a wall halves it.
        if (moving != 0)
        {
            velocity += accel;
        }
        else
        {
            velocity -= brake;
            if (velocity < 0)
            {
                velocity = 0;
                idle();
            }
        }
        if (moving != 0 && oldVelocity < 0x8000)
            restart();
        // Either condition restarts the walk loop; restart itself does nothing when already
        // walking.
        if (moving != 0 && script == scriptIdle)
            restart();
        // Example: with speed 6, velocity is capped at 0x60000.
        if (velocity >> 16 > speed)
            velocity = speed << 16;
        if (velocity < 0)
            velocity = 0;
        if (angleDiff (heading, newHeading) < turnRate)
            heading = newHeading;
        else
            heading += turnDirection (heading, newHeading) * turnRate;
        heading = rink.normalizeAngle (heading);
        move();
        // A free puck is tried only after moving, so the claim uses the new position.
        if (rink.targetPlayer == null)
            tryClaim();
    }

    /**
     * Gives this player the puck when it is within reach, either free or by a steal. It needs
     * phase 2, state 0 or 1, and a holder other than players[0] and players[3], whose puck cannot
     * be taken. After this player releases the puck, claimWait blocks its attempts for 10 calls,
     * counting down only while it is not the holder.
     */
    private boolean tryClaim()
    {
        if (rink.phase != 2)
            return false;
        if (state != 0 && state != 1)
            return false;
        if (rink.targetPlayer == rink.players[0] || rink.targetPlayer == rink.players[3])
            return false;
        if (rink.targetPlayer != this)
            if (claimWait == 0)
            {
                int dist;
                if (rink.targetPlayer != null)
                {
                    int roll;
                    // A steal is tried only on rolls 60..99, 40 times in 100, and measures to the
                    // holder instead of the puck.
                    if ((roll = Math.abs (rink.random.nextInt() % 100)) < 60)
                        return false;
                    dist = rink.distanceSquared (getPosX(), getPosY() - 7, rink.targetPlayer.getPosX(), rink.targetPlayer.getPosY());
                }
                else
                {
                    dist = rink.distanceSquared (getPosX(), getPosY() - 7, rink.getPuckX(), rink.getPuckY());
                }
                // radius = base (8 when manual, 20 otherwise, plus 5 for a steal) + 2 * skill.
                // Example: an AI player with skill 3 stealing reaches 31 px (961 squared); a
                // manual player with skill 5 on a free puck reaches 18 px (324).
                int reachRange = manual ? nearRadius : farRadius;
                if (rink.targetPlayer != null)
                    reachRange += 5;
                int radius;
                if (dist < (radius = reachRange + skill * 2) * radius)
                {
                    // trailing is set by aimAtGoal when morale is above 900. While it is set a
                    // free puck cannot be claimed, and a player other than role 0 within reach
                    // is knocked down instead.
                    if (rink.trailing && rink.targetPlayer == null)
                    {
                        if (role > 0)
                            knockDown();
                        return false;
                    }
                    // Taking the puck clears trailing and atRest and restarts holdTicks. The
                    // claimWait of 10 only starts to count once the puck leaves this player.
                    rink.targetPlayer = this;
                    rink.trailing = false;
                    rink.atRest = false;
                    claimWait = 10;
                    holdTicks = 0;
                    if (side == 0)
                        rink.activePlayer = this;
                    return true;
                }
            }
            else
            {
                claimWait--;
            }
        return false;
    }

    /**
     * Ignored for manual players. The holder shoots on -6 or '#' and passes on -5 or '5'.
     * Otherwise -6 or '#' starts a poke check, and -5 or '5' hands control to mates[1] without any
     * pass.
     */
    public final void onKey (int keyCode, int gameAction)
    {
        if (manual)
            return;
        if (rink.targetPlayer == this)
        {
            if (keyCode == -6 || keyCode == Canvas.KEY_POUND)
                playShot();
            if (keyCode == -5 || keyCode == Canvas.KEY_NUM5)
            {
                playPass();
                return;
            }
        }
        else
        {
            if (keyCode == -6 || keyCode == Canvas.KEY_POUND)
                playPokeCheck();
            if ((keyCode == -5 || keyCode == Canvas.KEY_NUM5) && !manual)
                rink.activePlayer = mates[1];
        }
    }

    /**
     * The limits are x 32..346 and y 32..572 on the bounds box. Each reset value puts the box back
     * on its limit: 0x2d0000 is 45 px (left 33), 0x14e0000 is 334 px (right 346), 0x320000 is 50
     * px (top 32), and 0x2400000 is 576 px (bottom 572). The box itself is not recomputed here.
     */
    private boolean clampToRink()
    {
        boolean clamped = false;
        if (left < 32)
        {
            posX = 0x2d0000;
            clamped = true;
        }
        if (right > 346)
        {
            posX = 0x14e0000;
            clamped = true;
        }
        if (top < 32)
        {
            posY = 0x320000;
            clamped = true;
        }
        if (bottom > 572)
        {
            posY = 0x2400000;
            clamped = true;
        }
        return clamped;
    }

    /**
     * Role 0 becomes manual. Role 1 starts with phase 1 and role 2 with phase 0, and phase becomes
     * the first targetKind, so role 1 roams entries 0..14 and role 2 entries 0..9.
     */
    private void init()
    {
        if (role == 0)
        {
            manual = true;
        }
        else
        {
            manual = false;
        }
        if (role == 1)
        {
            phase = 1;
        }
        if (role == 2)
        {
            phase = 0;
        }
        targetKind = phase;
        reset();
    }

    /**
     * Places the player at x 190 (0xbe0000), at y 528 (0x2100000) for end 0 or y 98 (0x620000) for
     * end 1. It faces 0 or 180, toward the goal line that end shoots at (y 80 or y 528). state and
     * script are left unchanged.
     */
    public final void reset()
    {
        posX = 0xbe0000;
        if (end == 0)
            posY = 34603008;
        else
            posY = 6422528;
        if (end == 0)
            heading = 0;
        else
            heading = 180;
        if (role == 1)
            phase = 1;
        if (role == 2)
            phase = 0;
        velocity = 0;
        claimWait = 0;
    }

    /**
     * Draws the marker first: image 4 frame 0 for the active player, image 4 frame 1 for a side 1
     * holder, and image 3 otherwise. nextFrame is stepped from here, so animation speed follows
     * the paint rate.
     */
    public final void paint (Graphics g)
    {
        label.setPosition ((posX >> 16) - rink.getCameraX() - 5, (posY >> 16) - rink.getCameraY() - 15);
        if (rink.activePlayer == this)
        {
            label.frame = 0;
            label.paintTiled (IceHockey.static_images[4], g, 2);
        }
        else
            if (rink.targetPlayer == this && side == 1)
            {
                label.frame = 1;
                label.paintTiled (IceHockey.static_images[4], g, 2);
            }
            else
            {
                label.frame = 0;
                label.paintTiled (IceHockey.static_images[3], g, 1);
            }

        // frameTable has 17 rows per side, and side 1 rows start at 17. Column 0 is the number of
        // directions, column 3 the pose, and column 4 the image.
        int frameRow = nextFrame (this);
        if (side == 1)
            frameRow += 17;
        int directions = frameTable[frameRow][0];
        int pose = frameTable[frameRow][3];
        // The +22 offset centres each 45 degree sector on its direction: heading 340 gives 2 and
        // sector 0, and heading 100 gives 122 and sector 2. Single-direction rows always give
        // sector 0.
        int angle = rink.normalizeAngle (heading + 22);
        label.frame = angle / (360 / directions);
        // Image 23 rows (frames 12..16) are drawn from partRects at end * 3 + pose, with
        // team-colour fills from stickRects at pose * 2 + end.
        if (frameTable[frameRow][4] == 23)
        {
            GameCanvas.setClipToScreen (g);
            label.setPosition (label.x - 6, label.y - 2);
            int sideOff = end == 0 ? 0 : 3;
            int partIdx = sideOff + pose;
            int stickIdx = pose * 2;
            if (end == 1)
                stickIdx++;
            if (side == 0)
                BitmapFont.setColorValue (g, teamColors[rink.teamColor]);
            else
                BitmapFont.setColorValue (g, 0xFFFFFF);
            // Each stickRects row holds groups of x, y, width, height relative to the shifted
            // sprite position.
            int runs = stickRects[stickIdx].length / 4;
            int cursor = 0;
            int baseX = label.x;
            int baseY = label.y;
            for (int run = 0; run < runs; run++)
                g.fillRect (baseX + stickRects[stickIdx][cursor++], baseY + stickRects[stickIdx][cursor++], stickRects[stickIdx][cursor++], stickRects[stickIdx][cursor++]);

            label.paintClipped (g, IceHockey.static_images[23], partRects[partIdx][0], partRects[partIdx][1], partRects[partIdx][2], partRects[partIdx][3]);
            return;
        }
        label.setPosition (label.x, label.y - 3);
        // For 8-direction rows, cell = pose * 8 + sector, giving 0..23. The same cell indexes
        // frameOrigins, limbPoints and both stick-line tables.
        int cell = pose * directions + label.frame;
        int baseX = label.x;
        int baseY = label.y;
        byte lines[][] = stickLines;
        // Sectors 4..6 read the stick from stickLinesAlt instead.
        if (label.frame == 4 || label.frame == 5 || label.frame == 6)
            lines = stickLinesAlt;
        GameCanvas.setClipToScreen (g);
        BitmapFont.setColorValue (g, 0x804010);
        // Each stick row holds two segments of x1, y1, x2, y2 relative to the sprite position,
        // drawn in two colours one after the other.
        g.drawLine (baseX + lines[cell][0], baseY + lines[cell][1], baseX + lines[cell][2], baseY + lines[cell][3]);
        BitmapFont.setColorValue (g, 0);
        g.drawLine (baseX + lines[cell][4], baseY + lines[cell][5], baseX + lines[cell][6], baseY + lines[cell][7]);
        int runs = limbPoints[cell].length / 4;
        short originX = frameOrigins[cell][0];
        short originY = frameOrigins[cell][1];
        if (side == 0)
            BitmapFont.setColorValue (g, teamColors[rink.teamColor]);
        else
            BitmapFont.setColorValue (g, 0xFFFFFF);
        int cursor = 0;
        int spriteX = label.x;
        int spriteY = label.y;
        // limbPoints are in image 6 coordinates, so subtracting the cell origin moves them onto
        // the sprite before the cell image is drawn over them.
        for (int run = 0; run < runs; run++)
            g.fillRect ((spriteX + limbPoints[cell][cursor++]) - originX, spriteY + limbPoints[cell][cursor++] - originY, limbPoints[cell][cursor++], limbPoints[cell][cursor++]);

        label.paintClipped (g, IceHockey.static_images[6], originX, originY, frameOrigins[cell][2], frameOrigins[cell][3]);
    }

    public final int getPosX()
    {
        return posX >> 16;
    }

    public final int getPosY()
    {
        return posY >> 16;
    }

    /**
     * The setters store whole pixels as 16.16, dropping any fraction of the previous position.
     */
    public final void setPosX (int x)
    {
        posX = (x << 16);
    }

    public final void setPosY (int y)
    {
        posY = (y << 16);
    }

    /**
     * Bitwise integer square root: bit starts at 4^15 and drops by a factor of 4 each pass. For
     * inputs below 2^32 the result is the floor of the root; for example, 900 and 960 both give
     * 30.
     */
    public static final int isqrt (long value)
    {
        long root = 0L;
        long bit = 0x40000000L;
        do
        {
            long trial;
            if ((trial = root + bit) <= value)
            {
                value -= trial;
                root = trial + bit;
            }
            root >>= 1;
        } while ((bit >>= 2) != 0L);
        return (int) root;
    }

    /**
     * mates[1] is the AI pass target and the mate whose chasing and holding checkTarget watches.
     * mates[0] is only compared as a holder, and a manual player may pass to it.
     */
    public final void setMates (Player2 first, Player2 second)
    {
        mates[0] = first;
        mates[1] = second;
    }

    // restores the previous position when overlapping the given goal area
    public final boolean blockedByGoal (int goal)
    {
        if (manual)
            return false;
        // goalAreas rows are {left, top, right, bottom} in pixels. A gap on either axis means no
        // overlap.
        if (right < rink.goalAreas[goal][0])
            return false;
        if (left > rink.goalAreas[goal][2])
            return false;
        if (top > rink.goalAreas[goal][3])
            return false;
        if (bottom < rink.goalAreas[goal][1])
            return false;
        posX = savedX;
        posY = savedY;
        return true;
    }

    /**
     * Squared pixel distance to mates[mate]; passTo takes its isqrt.
     */
    public final int distanceTo (int mate)
    {
        return rink.distanceSquared (getPosX(), getPosY(), mates[mate].getPosX(), mates[mate].getPosY());
    }

    /**
     * Returns 0..180, how far the bearing to (x, y) is from heading in either direction. Example:
     * heading 350 and bearing 10 give -340, corrected to 20.
     */
    public final int angleTo (int x, int y)
    {
        int diff;
        if ((diff = angleBetween (getPosX(), getPosY(), x, y) - heading) < 0)
            diff += 360;
        if (diff > 359)
            diff -= 360;
        if (diff > 180)
            diff = 360 - diff;
        return diff;
    }

    /**
     * Bearing from (x1, y1) to (x2, y2) without trigonometry. The octant comes from the signs and
     * sizes of dx and dy, the smaller over the larger gives a 16.16 ratio, and that ratio is
     * placed linearly inside the octant's 45 degrees. A point straight up gives 0, up-right 45,
     * right 90, down 180 and left 270.
     */
    public static final int angleBetween (int x1, int y1, int x2, int y2)
    {
        // Shift binds looser than minus, so this is (x1 - x2) << 16. Points must stay under 32768
        // px apart or the shift overflows.
        int dx = x1 - x2 << 16;
        int dy = y1 - y2 << 16;
        int absDx = Math.abs (dx);
        int absDy = Math.abs (dy);
        int angle = 0;
        if (dx == 0 && dy == 0)
            return 0;
        try
        {
            int octant;
            int ratio;
            if (dx > 0)
            {
                if (dy > 0)
                {
                    if (absDx < absDy)
                    {
                        octant = 1;
                        ratio = 65536 - absDx / (absDy >> 16);
                    }
                    else
                    {
                        octant = 0;
                        ratio = absDy / (absDx >> 16);
                    }
                }
                else
                    if (absDx < absDy)
                    {
                        octant = 6;
                        ratio = absDx / (absDy >> 16);
                    }
                    else
                    {
                        octant = 7;
                        ratio = 65536 - absDy / (absDx >> 16);
                    }
            }
            else
                if (dy > 0)
                {
                    if (absDx < absDy)
                    {
                        octant = 2;
                        ratio = absDx / (absDy >> 16);
                    }
                    else
                    {
                        octant = 3;
                        ratio = 65536 - absDy / (absDx >> 16);
                    }
                }
                else
                    if (absDx < absDy)
                    {
                        octant = 5;
                        ratio = 65536 - absDx / (absDy >> 16);
                    }
                    else
                    {
                        octant = 4;
                        ratio = absDy / (absDx >> 16);
                    }

            // Example: x2 = x1 + 5 and y2 = y1 - 10 give octant 2 and ratio 32768, so combined is
            // 2.5 << 16. Times 45 and shifted, that is 112, and minus 90 gives 22, where the exact
            // angle is about 26.6.
            int combined = ratio + (octant << 16);
            int scaled = combined * 45;
            angle = scaled >> 16;
            angle -= 90;
            if (angle < 0)
                angle += 360;
        }
        catch (ArithmeticException e)
        {
        }
        return angle;
    }

    /**
     * Returns +1 to raise the heading and -1 to lower it, taking the shorter way round. From 350
     * to 10 gives +1, from 10 to 350 gives -1, and from 90 to 120 gives +1.
     */
    private int turnDirection (int from, int to)
    {
        if (to == from)
            return 0;
        if (from >= 180 && to < from - 180)
            return 1;
        if (from < 180 && to > from + 180)
            return -1;
        if (to < from)
            return -1;
        return 1;
    }

    /**
     * Plain difference without wrapping, so 350 and 10 give 340. Across 0 the heading keeps
     * turning by turnRate, with normalizeAngle wrapping it, until both values sit on the same side
     * and the gap is small enough to snap.
     */
    private int angleDiff (int from, int to)
    {
        int diff = 0;
        if (to == from)
            return 0;
        if (to < from)
            diff = from - to;
        else
            diff = to - from;
        return diff;
    }

    /**
     * Events 1 and 2 act only for the holder and event 3 only for a non-holder; otherwise nothing
     * happens and the script carries on.
     */
    public final void onEvent (int event)
    {
        // Event codes come from the scripts: 0 walks, 1 passes, 2 shoots at goal, 3 tries to
        // claim, 4 ends a save.
        switch (event)
        {
            case 0:
                setScript (scriptWalk, this);
                return;

            case 1:
                if (rink.targetPlayer == this)
                {
                    passToMate();
                    return;
                }
                break;

            case 2:
                if (rink.targetPlayer == this)
                {
                    aimAtGoal();
                    return;
                }
                break;

            case 3:
                if (rink.targetPlayer != this)
                {
                    tryClaim();
                    return;
                }
                break;

            case 4:
                setScript (scriptStance, this);
                setState (0);
                break;
        }
    }

    /**
     * Every state change restarts stateTicks, which bounds the state 1 chase.
     */
    public final void setState (int newState)
    {
        state = newState;
        stateTicks = 0;
    }

    /**
     * Manual players pass to the nearer mate, with ties going to mates[1]; AI players always pass
     * to mates[1]. On side 0, control follows the pass to the receiver.
     */
    private void passToMate()
    {
        int dists[] = new int[2];
        int target;
        if (manual)
        {
            dists[0] = distanceTo (0);
            dists[1] = distanceTo (1);
            target = dists[0] < dists[1] ? 0 : 1;
        }
        else
        {
            target = 1;
        }
        passTo (target);
        if (side == 0)
            rink.activePlayer = mates[target];
    }

    /**
     * Leads the receiver. The straight distance divided by skill * 3 gives a lead factor; this
     * local power is not the field. The receiver's heading table entries times its whole-pixel
     * speed times that factor, shifted down by 16, give the offset in pixels. Example: 60 px at
     * skill 3 gives a factor of 6, so a receiver moving 5 px per step scales its entries by 30.
     */
    private void passTo (int target)
    {
        try
        {
            int dist;
            int power;
            int vx;
            int vy;
            dist = isqrt (distanceTo (target));
            power = dist / (skill * 3);
            vx = rink.sineTable[mates[target].heading] * ((mates[target].velocity >> 16) * power);
            vy = rink.sineTable[mates[target].heading + 90] * ((mates[target].velocity >> 16) * power);
            rink.trailing = false;
            rink.atRest = false;
            // Aims from and to points 7 px above the positions, the same stick point tryClaim
            // measures from. y is subtracted, as in move.
            rink.angle = angleBetween (getPosX(), getPosY() - 7, mates[target].getPosX() + (vx >> 16), (mates[target].getPosY() - 7) - (vy >> 16));
            // Puck speed is the passer's velocity plus reach whole pixels; for example, velocity
            // 0x40000 and reach 13 give 0x110000.
            rink.speed = velocity + (reach << 16);
            rink.targetPlayer = null;
            // With targetPlayer cleared the puck is free, and claimWait keeps the passer from
            // taking it straight back.
            claimWait = 10;
            return;
        }
        catch (ArithmeticException e)
        {
            return;
        }
    }

    /**
     * Shoots at (192, goalY), where goalY is 80 for end 0 and 528 for end 1. Morale above 900 sets
     * trailing, which changes claims as tryClaim describes. atRest shortens the role 0 slide delay
     * until the puck is claimed.
     */
    private void aimAtGoal()
    {
        int goalY = end != 0 ? 528 : 80;
        int goalAngle = angleTo (192, goalY);
        if (morale[side] > 900)
            rink.trailing = true;
        else
            rink.trailing = false;
        rink.atRest = true;
        // Side 0 shoots along its own heading unless the goal lies within 100 degrees of it; side
        // 1 always aims at the goal.
        if (side == 0)
            if (goalAngle < 100)
            {
                // The remainder keeps the aim point within (7 - skill) * 4 - 1 px of x 192: skill
                // 5 gives -7..7 and skill 1 gives -23..23.
                int spread = rink.random.nextInt() % ((7 - skill) * 4);
                rink.angle = angleBetween (getPosX(), getPosY(), 192 + spread, goalY);
            }
            else
            {
                rink.angle = heading;
            }
        else
        {
            int spread = rink.random.nextInt() % ((7 - skill) * 4);
            rink.angle = angleBetween (getPosX(), getPosY(), 192 + spread, goalY);
        }
        rink.speed = velocity + (reach << 16);
        rink.targetPlayer = null;
        claimWait = 10;
    }

    /**
     * Uses frame directly as the frameTable row, without the side 1 offset that paint adds.
     * Single-direction rows land in sector 0. Example: heading 200 gives 222 and sector 4, which
     * is (-6, -6).
     */
    public final int getHandX()
    {
        int frameIdx = frame;
        int angle;
        if ((angle = heading + 22) > 359)
            angle -= 360;
        int sector = angle / (360 / frameTable[frameIdx][0]);
        return handOffsets[sector][0];
    }

    /**
     * Same sector choice as getHandX, returning the y part.
     */
    public final int getHandY()
    {
        int frameIdx = frame;
        int angle;
        if ((angle = heading + 22) > 359)
            angle -= 360;
        int sector = angle / (360 / frameTable[frameIdx][0]);
        return handOffsets[sector][1];
    }

    /**
     * Resets timing and position to the script start and runs the first step at once, so the new
     * frame shows immediately and a leading event fires on this call. scriptLoop stays 0, so the
     * loop opcode jumps back to the very start, delay pair included. Every call in this class
     * passes this as leader.
     */
    public final void setScript (int newScript[], Player2 leader)
    {
        script = newScript;
        frameDelay = 5;
        frameCount = 0;
        scriptPos = 0;
        scriptLoop = 0;
        startScript();
        runScript (leader);
    }

    /**
     * A step runs once frameCount exceeds frameDelay, so a delay of 5 advances every 6th call and
     * a delay of 1 every 2nd. The current frame is returned either way.
     */
    public final int nextFrame (Player2 leader)
    {
        if (!finished && script != null)
        {
            frameCount++;
            if (frameCount > frameDelay)
            {
                frameCount = 0;
                runScript (leader);
            }
        }
        return frame;
    }

    // opcodes: 32768 sets the frame delay, 32769 stops, 32770 loops, 32771 fires an event; other values are frames
    public final int runScript (Player2 leader)
    {
        switch (script[scriptPos])
        {
            case 32768:
            {
                scriptPos++;
                frameDelay = script[scriptPos++];
                runScript (leader);
                break;
            }
            case 32769:
                break;

            case 32770:
                scriptPos = scriptLoop;
                runScript (leader);
                break;

            case 32771:
            {
                scriptPos++;
                int event = script[scriptPos++];
                // scriptPos is already past the event, so if onEvent keeps the script, the next
                // step continues after it; if it calls setScript, the new script has already run
                // its first step.
                leader.onEvent (event);
                break;
            }
            default:
            {
                frame = script[scriptPos++];
                break;
            }
        }
        return frame;
    }

    public final void startScript()
    {
        finished = false;
    }

    /**
     * 0.5 px in 16.16, added per call while speeding up.
     */
    private static int accel = 32768;
    /**
     * 1/32 px in 16.16, removed per call while no direction key is held.
     */
    private static int brake = 2048;
    /**
     * Script tables as read by runScript: a 32768 delay pair, then frames, which are frameTable
     * rows 0..16, and opcodes.
     */
    private static final int scriptStance[] = {
            32768, 5, 12, 32769
    };
    private static final int scriptWalk[] = {
            32768, 5, 0, 1, 2, 1, 32770
    };
    private static final int scriptChaseLeft[] = {
            32768, 5, 6, 7, 8, 32770
    };
    private static final int scriptChaseRight[] = {
            32768, 5, 8, 7, 6, 32770
    };
    private static final int scriptFaceOff[] = {
            32768, 10, 9, 10, 32770
    };
    /**
     * Trace: frame 3, event 2 (aimAtGoal), frames 4 and 5, then event 0 back to walking. With
     * delay 1, each step takes 2 nextFrame calls.
     */
    private static final int scriptShot[] = {
            32768, 1, 3, 32771, 2, 4, 5, 32771,
            0, 32769
    };
    private static final int scriptPass[] = {
            32768, 1, 4, 32771, 1, 5, 32771, 0, 32769
    };
    /**
     * The claim event comes before any frame, so playPokeCheck tries to claim on the same call and
     * keeps the previous frame until frame 5.
     */
    private static final int scriptPokeCheck[] = {
            32768, 2, 32771, 3, 5, 32771, 0, 32769
    };
    private static final int scriptDown[] = {
            32768, 5, 11, 32769
    };
    private static final int scriptIdle[] = {
            32768, 5, 9, 32769
    };
    /**
     * The save scripts end with event 4, which returns the player to scriptStance in state 0.
     */
    private static final int scriptSaveCenter[] = {
            32768, 10, 15, 32771, 4, 32769
    };
    private static final int scriptSaveLeft[] = {
            32768, 10, 13, 32771, 4, 32769
    };
    private static final int scriptSaveRight[] = {
            32768, 10, 14, 32771, 4, 32769
    };
    private static final int scriptIntercept[] = {
            32768, 10, 16, 32771, 4, 32769
    };
    /**
     * Rows are script frames, plus 17 for side 1. Rows 12..16 and 29..33 are single-direction
     * poses on image 23; the other rows have 8 directions on image 6.
     */
    private static final int frameTable[][] = {
            {
                    8, 3, 0, 0, 6, 15, 20
            }, {
                    8, 3, 0, 1, 6, 15, 20
            }, {
                    8, 3, 0, 2, 6, 15, 20
            }, {
                    8, 3, 0, 0, 6, 15, 20
            }, {
                    8, 3, 0, 1, 6, 15, 20
            }, {
                    8, 3, 0, 2, 6, 15, 20
            }, {
                    8, 3, 0, 0, 6, 15, 20
            }, {
                    8, 3, 0, 1, 6, 15, 20
            }, {
                    8, 3, 0, 2, 6, 15, 20
            }, {
                    8, 3, 0, 1, 6, 15, 20
            }, {
                    8, 3, 0, 1, 6, 15, 20
            }, {
                    8, 3, 0, 0, 6, 15, 20
            }, {
                    1, 1, 0, 0, 23, 10, 8
            }, {
                    1, 1, 0, 1, 23, 10, 8
            }, {
                    1, 1, 0, 2, 23, 10, 8
            }, {
                    1, 1, 0, 1, 23, 10, 8
            }, {
                    1, 1, 0, 2, 23, 10, 8
            }, {
                    8, 3, 0, 0, 6, 15, 20
            }, {
                    8, 3, 0, 1, 6, 15, 20
            }, {
                    8, 3, 0, 2, 6, 15, 20
            }, {
                    8, 3, 0, 0, 6, 15, 20
            }, {
                    8, 3, 0, 1, 6, 15, 20
            }, {
                    8, 3, 0, 2, 6, 15, 20
            }, {
                    8, 3, 0, 0, 6, 15, 20
            }, {
                    8, 3, 0, 1, 6, 15, 20
            }, {
                    8, 3, 0, 2, 6, 15, 20
            }, {
                    8, 3, 0, 1, 6, 15, 20
            }, {
                    8, 3, 0, 1, 6, 15, 20
            }, {
                    8, 3, 0, 0, 6, 15, 20
            }, {
                    1, 1, 0, 0, 23, 10, 8
            }, {
                    1, 1, 0, 2, 23, 10, 8
            }, {
                    1, 1, 0, 1, 23, 10, 8
            }, {
                    1, 1, 0, 2, 23, 10, 8
            }, {
                    1, 1, 0, 1, 23, 10, 8
            }
    };
    /**
     * 24 cells indexed pose * 8 + sector, each an x, y, width, height on image 6.
     */
    private static final short frameOrigins[][] = {
            {
                    0, 0, 21, 19
            }, {
                    21, 0, 16, 24
            }, {
                    37, 0, 19, 21
            }, {
                    56, 0, 24, 15
            }, {
                    80, 0, 21, 19
            }, {
                    101, 0, 15, 24
            }, {
                    116, 0, 19, 21
            }, {
                    135, 0, 24, 15
            }, {
                    0, 24, 18, 17
            }, {
                    18, 24, 18, 18
            }, {
                    36, 24, 17, 18
            }, {
                    53, 24, 18, 18
            }, {
                    71, 24, 18, 17
            }, {
                    89, 24, 18, 18
            }, {
                    107, 24, 17, 18
            }, {
                    124, 24, 18, 18
            }, {
                    0, 42, 20, 16
            }, {
                    20, 42, 16, 20
            }, {
                    36, 42, 16, 20
            }, {
                    52, 42, 20, 16
            }, {
                    72, 42, 20, 16
            }, {
                    92, 42, 16, 20
            }, {
                    108, 42, 16, 20
            }, {
                    124, 42, 20, 16
            }
    };
    /**
     * Image 23 source rectangles (x, y, width, height), indexed end * 3 + pose.
     */
    private static final short partRects[][] = {
            {
                    0, 0, 27, 18
            }, {
                    0, 18, 35, 16
            }, {
                    0, 36, 33, 16
            }, {
                    27, 0, 27, 18
            }, {
                    35, 18, 35, 18
            }, {
                    33, 36, 33, 16
            }
    };
    /**
     * Per cell, groups of x, y, width, height in image 6 coordinates, filled in the body colour.
     */
    private static final short limbPoints[][] = {
            {
                    7, 3, 9, 11, 15, 3, 2, 4, 4, 5,
                    3, 4, 2, 6, 3, 5
            }, {
            22, 4, 7, 4, 25, 5, 7, 12, 32, 9,
                    5, 4
            }, {
            45, 2, 4, 6, 49, 5, 2, 4, 42, 8,
                    10, 8, 49, 12, 4, 5
            }, {
            63, 3, 10, 7, 72, 0, 4, 9, 67, 10,
                    4, 5
            }, {
            85, 5, 9, 10, 84, 12, 4, 4, 95, 8,
                    4, 4, 94, 10, 3, 4
            }, {
            102, 11, 4, 4, 106, 7, 6, 12, 112, 10,
                    2, 4, 109, 16, 7, 4
            }, {
            119, 4, 4, 4, 119, 5, 11, 9, 121, 114,
                    3, 3, 123, 15, 4, 4
            }, {
            139, 6, 4, 9, 144, 0, 4, 5, 142, 5,
                    10, 6, 143, 11, 6, 2
            }, {
            1, 29, 4, 4, 6, 27, 3, 2, 4, 28,
                    14, 4, 7, 32, 8, 6
            }, {
            22, 26, 3, 6, 24, 30, 7, 11, 22, 33,
                    13, 5
            }, {
            39, 31, 11, 8, 44, 25, 3, 6, 46, 27,
                    3, 4, 45, 39, 4, 3
            }, {
            54, 31, 9, 6, 56, 29, 5, 12, 64, 28,
                    5, 2, 63, 30, 3, 7
            }, {
            74, 27, 8, 11, 71, 33, 14, 4, 85, 32,
                    3, 4
            }, {
            90, 27, 13, 5, 94, 25, 7, 12, 100, 34,
                    3, 6
            }, {
            111, 24, 4, 16, 110, 27, 11, 8, 113, 37,
                    3, 4
            }, {
            128, 29, 4, 9, 126, 36, 2, 2, 132, 26,
                    7, 10, 133, 29, 8, 8
            }, {
            6, 45, 12, 4, 4, 47, 3, 5, 2, 49,
                    2, 3, 7, 49, 9, 7
            }, {
            21, 46, 7, 3, 24, 49, 9, 8, 22, 52,
                    13, 4, 25, 56, 5, 3
            }, {
            38, 49, 11, 9, 42, 44, 4, 5, 46, 47,
                    2, 2, 45, 58, 4, 2
            }, {
            56, 44, 7, 3, 55, 47, 12, 6, 58, 53,
                    5, 4, 65, 43, 3, 6
            }, {
            76, 44, 9, 10, 74, 51, 6, 4, 85, 48,
                    5, 4
            }, {
            93, 48, 12, 5, 97, 45, 6, 11, 103, 47,
                    3, 4, 100, 54, 7, 4
            }, {
            111, 44, 4, 12, 115, 46, 6, 3, 115, 49,
                    7, 6, 114, 55, 4, 5
            }, {
            129, 44, 5, 9, 128, 51, 4, 6, 134, 42,
                    4, 14, 138, 46, 3, 10
            }
    };
    /**
     * Body-colour fills for image 23 poses, indexed pose * 2 + end.
     */
    private static final short stickRects[][] = {
            {
                    3, 6, 18, 5, 8, 11, 8, 7
            }, {
            11, 0, 8, 7, 6, 7, 18, 5
            }, {
            9, 9, 6, 4, 18, 3, 4, 5, 21, 2,
                    4, 3, 15, 8, 10, 6
            }, {
            10, 4, 10, 6, 20, 5, 6, 4, 13, 10,
                    4, 5, 10, 13, 4, 3
            }, {
            2, 4, 5, 5, 4, 6, 8, 9, 12, 9,
                    2, 4, 14, 9, 6, 3
            }, {
            13, 4, 6, 3, 19, 3, 2, 4, 21, 1,
                    8, 9, 26, 7, 5, 5
            }
    };
    /**
     * Two stick segments per cell, relative to the sprite position, used for sectors other than
     * 4..6.
     */
    private static final byte stickLines[][] = {
            {
                    17, -2, 13, 1, 13, 1, 0, 5
            }, {
            19, 7, 14, 6, 14, 6, 2, 0
            }, {
            20, 17, 17, 13, 17, 13, 14, 0
            }, {
            16, 16, 18, 11, 18, 11, 23, 2
            }, {
            3, 20, 7, 17, 7, 17, 20, 13
            }, {
            -3, 17, 2, 18, 2, 18, 12, 22
            }, {
            -1, 4, 1, 8, 1, 8, 4, 20
            }, {
            7, -3, 5, 2, 5, 2, 1, 12
            }, {
            18, 1, 13, 2, 13, 2, 0, 3
            }, {
            20, 11, 15, 9, 15, 9, 5, 0
            }, {
            15, 18, 14, 13, 14, 13, 12, 0
            }, {
            6, 19, 8, 15, 8, 15, 17, 5
            }, {
            -1, 15, 4, 14, 4, 14, 17, 12
            }, {
            -2, 6, 1, 8, 1, 8, 11, 16
            }, {
            1, -1, 2, 4, 2, 4, 4, 17
            }, {
            11, -2, 9, 2, 9, 2, 0, 12
            }, {
            17, 0, 12, 2, 12, 2, 0, 5
            }, {
            18, 9, 14, 8, 14, 8, 3, 1
            }, {
            17, 19, 14, 15, 14, 15, 10, 1
            }, {
            10, 18, 12, 14, 12, 14, 18, 2
            }, {
            0, 17, 4, 14, 4, 14, 18, 11
            }, {
            -3, 10, 2, 12, 2, 12, 12, 18
            }, {
            -1, 1, 1, 6, 1, 6, 5, 18
            }, {
            9, -2, 7, 3, 7, 3, 1, 12
            }
    };
    private static final byte stickLinesAlt[][] = {
            {
                    0, 6, 13, -1, 13, -1, 17, -5
            }, {
            2, 0, 17, 5, 17, 5, 22, 4
            }, {
            13, 0, 20, 12, 20, 12, 24, 15
            }, {
            21, 1, 18, 14, 18, 14, 20, 20
            }, {
            19, 13, 7, 20, 7, 20, 5, 23
            }, {
            12, 21, -2, 18, -2, 18, -6, 19
            }, {
            5, 19, -2, 8, -2, 8, -6, 6
            }, {
            2, 12, 5, -2, 5, -2, 4, -7
            }, {
            1, 5, 13, -1, 13, -1, 18, -6
            }, {
            5, 0, 18, 6, 18, 6, 22, 6
            }, {
            11, 1, 16, 12, 16, 12, 20, 15
            }, {
            16, 5, 11, 16, 11, 16, 13, 21
            }, {
            16, 10, 6, 16, 6, 16, 3, 20
            }, {
            13, 14, 0, 10, 0, 10, -5, 11
            }, {
            6, 16, -1, 5, -1, 5, -5, 2
            }, {
            2, 12, 6, -1, 6, -1, 5, -6
            }, {
            0, 6, 14, -2, 14, -2, 17, -5
            }, {
            2, 1, 15, 5, 15, 5, 20, 5
            }, {
            10, 1, 16, 13, 16, 13, 21, 16
            }, {
            18, 2, 15, 14, 15, 14, 16, 19
            }, {
            18, 9, 6, 16, 6, 16, 3, 20
            }, {
            13, 17, -1, 14, -1, 14, -5, 15
            }, {
            7, 18, -1, 6, -1, 6, -5, 3
            }, {
            2, 13, 5, 1, 5, 1, 4, -4
            }
    };
    /**
     * One x, y offset per 45 degree sector, read by getHandX and getHandY.
     */
    private static final int handOffsets[][] = {
            {
                    12, -18
            }, {
            12, -15
            }, {
            12, -12
            }, {
            9, -5
            }, {
            -6, -6
            }, {
            -11, -8
            }, {
            -11, -12
            }, {
            -9, -15
            }
    };
    /**
     * Position in 16.16 fixed-point pixels; getPosX and getPosY return the whole part.
     */
    private int posX;
    private int posY;
    /**
     * Degrees, kept in range by normalizeAngle after each turn.
     */
    public int heading;
    /**
     * 16.16 pixels moved per move call; only the whole part moves the player.
     */
    public int velocity;
    private int speed;
    private int skill;
    private int tempo;
    private int power;
    private int reach;
    /**
     * Bounds box in whole pixels, rebuilt by updateBounds.
     */
    private int top;
    private int bottom;
    private int left;
    private int right;
    /**
     * 0 roaming or standing, 1 chasing or saving, 2 walking to a spot, 3 at the spot, 4 down.
     */
    private int state;
    private int stateTicks;
    /**
     * Team, 0 or 1; it picks the body colour, the frameTable half and the morale counter.
     */
    public int side;
    /**
     * 0 shoots at y 80 and starts at y 528; 1 is the mirror of that.
     */
    public int end;
    private int role;
    /**
     * Starting targetKind, set from role by init and reset.
     */
    private int phase;
    /**
     * Current row of formation the AI steers toward in state 0.
     */
    private int targetIndex;
    /**
     * Rows are {first index, count} into formation, chosen by targetKind.
     */
    private static final int targetRanges[][] = {
            {
                    0, 10
            }, {
            0, 15
            }, {
            4, 15
            }, {
            9, 15
            }, {
            14, 10
            }, {
            0, 25
            }
    };
    /**
     * Twenty-five points: five columns from x 100 to x 280 in five rows from about y 148 to y 468.
     */
    private static final int formation[][] = {
            {
                    100, 148
            }, {
            140, 168
            }, {
            190, 178
            }, {
            240, 168
            }, {
            280, 148
            }, {
            100, 228
            }, {
            140, 238
            }, {
            190, 248
            }, {
            240, 238
            }, {
            280, 228
            }, {
            100, 298
            }, {
            140, 298
            }, {
            190, 298
            }, {
            240, 298
            }, {
            280, 298
            }, {
            100, 398
            }, {
            140, 388
            }, {
            190, 378
            }, {
            240, 388
            }, {
            280, 398
            }, {
            100, 468
            }, {
            140, 468
            }, {
            190, 468
            }, {
            240, 468
            }, {
            280, 468
            }
    };
    /**
     * Spots indexed end * 3 + role, used by states 2 and 3.
     */
    private static final int spots[][] = {
            {
                    190, 523
            }, {
            180, 333
            }, {
            230, 378
            }, {
            190, 103
            }, {
            190, 303
            }, {
            150, 248
            }
    };
    private Sprite label;
    public boolean manual;
    /**
     * Side 0 body colour, indexed by rink.teamColor; side 1 draws white.
     */
    public int teamColors[] = {
            0, 0xffffff, 0xd81823, 0x29334c, 0x141817, 0x2a4638
    };
    private GameScene rink;
    public int frame;
    /**
     * Countdown shared by pickTarget and checkTarget between decisions.
     */
    private int actTimer = 0;
    private int interceptDist = 900;
    private int alertDist = 900;
    private int downTimer = 0;
    /**
     * Calls left before this player may try another claim after releasing the puck.
     */
    private int claimWait = 0;
    private int thinkTimer;
    private int savedX;
    private int savedY;
    /**
     * nearRadius is the base claim radius for manual players and farRadius for the others, in
     * pixels before skill is added.
     */
    private int nearRadius = 8;
    private int farRadius = 20;
    private int pickRange = 225;
    /**
     * Last four squared puck distances, newest at index 0.
     */
    private int distHistory[] = new int[4];
    public static int morale[] = new int[2];
    /**
     * Row of targetRanges used by stepState.
     */
    private int targetKind;
    private int holdTicks;
    private int script[];
    private int scriptPos;
    private int scriptLoop;
    private int frameCount;
    private int frameDelay;
    private boolean finished;
    /**
     * Filled by setMates; both entries stay null until then.
     */
    private Player2 mates[] = new Player2[2];
    private int turnRate;

}

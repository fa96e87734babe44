/*
 * Simulates one kart that rides a track cursor and animates it. tick() runs each frame: it sets
 * speed from player input or the automatic driver, then applies per-phase braking, fuel drain, the
 * boost counters and the easing of the gauges. advance(dt) moves the cursor by speed times dt, and
 * followPath() turns the cursor into a world position and heading. updateTransform() and render()
 * turn that position and heading into mesh matrices. The phase byte is shared by all of these, as
 * are speed, cursor/savedCursor and the world's single pitUser slot. setGridSlot and resetRound
 * (with startCursor filled) must run before ticking, and initEffects before any boost is used or
 * drawn.
 */
package unnamed;

public final class RacerCar extends Entity
{
    /**
     * Six groups of four floats, picked by 4 * stats.variant in render(). The first pair is the
     * left wheel's x and z offset, the second pair the right wheel's.
     */
    public static final float[] wheelOffsets = {8.343F, 3.066F, -11.638F, 3.069F, 9.553F, 3.21F, -10.626F, 3.152F, 8.285F, 2.99F, -12.243F, 2.99F, 8.273F, 3.034F, -12.68F, 3.034F, 10.616F, 3.036F, -10.559F, 2.994F, 9.056F, 2.919F, -9.27F, 2.913F};
    
    public int mode = 0;

    public RouteSolver world;
    Cursor cursor = new Cursor();
    private Cursor savedCursor = new Cursor();
    Cursor startCursor = new Cursor();
    private Vector3 heading = new Vector3();
    private Vector3 prevHeading = new Vector3();
    Vector3 size = new Vector3(14.0F, 3.0F, 6.0F);
    Matrix4 orientation = new Matrix4();
    Matrix4 basis = new Matrix4();
    Vector3 lastPosition = new Vector3();
    private float spinRate;
    boolean crashArmed;
    private Segment stats;
    private float moveStep;
    float speed = 0.0F;
    float displayMax;
    private float accelRate;
    private float lowFpsAccel;
    int maxBoost;
    private int baseSpeed;
    private int fuelUse;
    private boolean autoThrottle = true;
    /**
     * Movement state: 0 driving on the cursor, 1 sliding after a collision, 2 finished, 3 spun out
     * off the path, 4 sliding after an overspeed spin.
     */
    byte phase = 0;
    int cycle;
    byte lapIndex;
    float boostCharge = 0.0F;
    int boostTimer = 0;
    /**
     * Boost units not yet credited; tick() moves at most 4 of them into boostCharge per call.
     */
    int pendingBoost;
    /**
     * Cost of the last boost, taken out of boostCharge at most 10 per tick.
     */
    private int boostPenalty;
    /**
     * Displayed fuel, which follows fuel at a limited rate; the driving logic also reads it
     * (halved speed at 0, pit stop exit).
     */
    float fuelGauge;
    private float fuel;
    int cooldown;
    private float slideDistance;
    private Vector3 slideDir = new Vector3();

    boolean running;
    private short paintIndex;
    private boolean rammer;
    private boolean withPlayer;

    private float[] effectParams;
    private static float[] effectValues = new float[]{0.0F, 0.999F, 1.0F, 0.02F};
    private Effect effect;
    private EffectRenderer effectRenderer;
    private TrailMesh trailMesh;
    private float spin = 0.0F;

    private TrailMesh leftWheel = new DefaultTrailMesh();
    private TrailMesh rightWheel = new DefaultTrailMesh();

    private Mesh kartMesh;
    private Mesh glowMesh;
    private Mesh flameMesh;
    private Mesh flameGlowMesh;
    private Mesh treadMesh;
    private Mesh treadGlowMesh;
    private Mesh shadowMesh;
    private Mesh ghostMesh;

    /**
     * Drops the references held by this car. Any later method that touches one of these fields
     * would throw NullPointerException, so the car cannot be reused after this call.
     */
    public final void reset()
    {
        super.reset();
        world = null;
        cursor = null;
        savedCursor = null;
        startCursor = null;
        heading = null;
        prevHeading = null;
        size = null;
        orientation = null;
        basis = null;
        lastPosition = null;
        stats = null;
        slideDir = null;
    }
    
    public final Vector3 getHeading()
    {
        return heading;
    }

    /**
     * Copies heading into prevHeading, so tick() calls this only when the two differ. It then
     * rebuilds the boost trail offset and, in phases 0 and 2, the orientation.
     */
    private void updateTransform()
    {
        prevHeading.set(heading);
        if (trailMesh != null)
        {
            // The cross product of heading and up is a sideways vector, and scaling it by -8
            // places the trail mesh 8 units to one side of the path.
            Vector3.scratch.cross(prevHeading, Vector3.up);
            Vector3.scratch.scale(-8.0F);
            trailMesh.setIdentity();
            trailMesh.translate(Vector3.scratch.x, Vector3.scratch.y, Vector3.scratch.z);
        }

        // During slides (phases 1 and 4) advance() tilts pathMesh every step, and rebuilding it
        // here would cancel that spin.
        if (phase != 0 && phase != 2)
            return;

        pathMesh.setIdentity();
        Vector3.buildBasis(pathMesh, prevHeading, (short)0);
        pathMesh.syncMatrix(orientation);
        // basis keeps the inverse of the orientation matrix for code that needs world-to-local
        // conversion.
        basis.set(orientation);
        basis.invert();
        transformDirty = true;
    }
    
    public RacerCar(RouteSolver world, Segment stats, short paintIndex)
    {
        this.stats = stats;
        this.paintIndex = paintIndex;
        this.world = world;

        pathMesh = new DefaultTrailMesh();
        bodyMesh = new DefaultTrailMesh();
        
        // Stat 1 scaled by 0.1 becomes the per-tick speed change. The low-frame-rate value is five
        // times larger.
        this.accelRate = this.stats.getStat((byte)1) * 0.1F;
        this.lowFpsAccel = this.accelRate * 5.0F;
        this.baseSpeed = this.stats.getStat((byte)0);
        this.maxBoost = this.stats.getStat((byte)3);
        this.fuelUse = this.stats.getStat((byte)2);
    }
    
    /**
     * Chooses the speed increment. The larger lowFpsAccel is used only while speed is below 60% of
     * limit and the canvas reports under 8 fps. Example: accelRate 0.5 and limit 40 give 2.5 below
     * speed 24 at 6 fps, and 0.5 otherwise.
     */
    private float accelStep(float limit)
    {
        if (speed < limit * 0.6F)
        {
            RacerCar self = this;
            float sample;
            if ((sample = self.world.gameMode.getCanvas().frameTimer.getFps()) < 8.0F)
                return lowFpsAccel;
        }
        return accelRate;
    }
    
    /**
     * A lastSegment and lastLane of -1 mean no position has been recorded yet, so the first
     * placement cannot match a previous one.
     */
    public final void setGridSlot(int playerIndex)
    {
        this.playerIndex = playerIndex;
        this.lastSegment = -1;
        this.lastLane = -1;
        active = true;
    }
    
    public final void resetRound()
    {
        // A car that starts on any segment other than 0 counts as already running.
        running = startCursor.segmentIndex != 0;
        mode = 0;
        setActive(true);
        cursor.set(startCursor);
        savedCursor.set(startCursor);
        moveStep = 0.0F;
        speed = 0.0F;
        phase = 0;
        cooldown = 0;
        lapIndex = 0;
        cycle = 0;
        // followPath must place the car before lastPosition copies transform, or the first advance
        // would start from a stale position.
        followPath();
        lastPosition.set(transform);
        fuelGauge = 100.0F;
        fuel = 100.0F;
        // Starting charge covers exactly one boost, because a boost costs getBoostUnits().
        boostCharge = getBoostUnits();
        boostTimer = 0;
        displayMax = getMaxSpeed();
        pendingBoost = 0;
        boostPenalty = 0;
        updateTransform();
    }

    public final void setActive(boolean set)
    {
        if (this.active != set)
        {
            this.active = set;
        }
    }
    
    // Moves the cursor to the other end of its current leg and turns it around.
    public static void stepCursor(Cursor cursor)
    {
        TrackSegment seg = cursor.junction.track.segments[cursor.segmentIndex];
        // idx is the leg being travelled: going forward from point p it is leg p, going backward
        // it is leg p-1.
        int idx = cursor.forward ? (int)cursor.pointIndex : (int)(cursor.pointIndex - 1);
        if (cursor.forward)
            cursor.pointIndex++;
        else
            cursor.pointIndex--;
        // Mirrors the offset so it names the same spot measured from the other end. Example: a
        // forward cursor at point 3, offset 12, on a 50-long leg 3 becomes point 4, backward,
        // offset 38.
        cursor.offset = seg.lengths[idx] - cursor.offset;
        cursor.forward = !cursor.forward;
        cursor.reversed = !cursor.reversed;
    }
    
    /**
     * Flipping the cursor at zero speed lets a car facing the wrong way turn around and drive the
     * other direction.
     */
    private void stopMoving()
    {
        speed = 0.0F;
        mode = 0;
        stepCursor(cursor);
    }
    
    /**
     * Example: baseSpeed 40 gives 40 normally and 60 while boostTimer is running.
     */
    private float getMaxSpeed()
    {
        if (boostTimer > 0)
            return (float) baseSpeed * 1.5F;
        return (float)baseSpeed;
    }
    
    /**
     * Returns the speed the throttle aims for. The pit holder past distance 144 gets fuel
     * refilled, and the target stays 0 until fuelGauge, which rises at most 3 per tick, reaches
     * 100.
     */
    private float getTargetSpeed()
    {
        if (this == world.pitUser && cursor.distance >= 144.0F)
        {
            fuel = 100.0F;
            if (fuelGauge < 100.0F)
                return 0.0F;
        }
        
        int base = baseSpeed;
        // An empty gauge halves the integer base. Example: baseSpeed 40 gives 20.
        if (fuelGauge <= 0.0F)
            base >>= 1;
        
        if (boostTimer > 0)
        {
            // Boost adds half of the unhalved baseSpeed, minus 1. Example: baseSpeed 40 gives 59
            // with fuel and 39 with an empty tank (20 + 20 - 1).
            int boosted = (int)(base + (float)baseSpeed * 0.5F);
            base = (int)((float)boosted - 1.0F);
        }
        return (float)base;
    }
    
    public final float getHudSpeed()
    {
        return displayMax * 0.7F;
    }
    
    /**
     * Only computer cars ask to pit, and never at difficulty 0. They ask when fuel is under 50 and
     * lapIndex + 1 is below the lap count. Example: with 3 laps, lap index 1 asks and lap index 2
     * does not.
     */
    public final boolean wantsPit()
    {
        if (world.gameMode.getPlayerCar() == this)
        {
            return false;
        }
        GameScreen2 gameScreen = (GameScreen2)world.gameMode;
        if (Game.difficulty == 0)
            return false;
        
        if (fuel < 50.0F)
        {
            if (lapIndex + 1 < gameScreen.getLapCount())
                return true;
        }
        return false;
    }
    
    /**
     * Cost and size of one boost. Example: maxBoost 10 gives 3 units, which is a 30-tick boost,
     * and maxBoost 2 still gives 1 unit.
     */
    int getBoostUnits()
    {
        int units;
        if ((units = maxBoost / 3) < 1)
            return 1;
        return units;
    }

    /**
     * Refills the tank on leaving the pit. Clearing travelled keeps the distance driven in the pit
     * out of the next fuel drain.
     */
    public final void releasePit()
    {
        if (world.pitUser == this)
        {
            world.pitUser = null;
            fuel = 100.0F;
            cursor.travelled = 0.0F;
        }
    }

    /**
     * world.pitUser holds one car at a time, so a car already in the pit is released first, which
     * refills its tank.
     */
    public final void takePit()
    {
        if (world.pitUser != null && world.pitUser != this)
            world.pitUser.releasePit();
        world.pitUser = this;
        cursor.travelled = 0.0F;
    }

    /**
     * Only a car in phase 0 starts a crash, so further hits during a slide do not restart it.
     */
    private void beginCrash()
    {
        if (phase == 0)
        {
            if (playerIndex == 0)
                world.gameMode.getStateProvider().trigger(5);
            // A car driving its cursor in reverse is turned back before the cursor is saved, so
            // recovery resumes facing forward.
            if (cursor.reversed)
                stopMoving();
            savedCursor.set(cursor);
            phase = 1;
            spinRate = MathUtil.randomRange(3, 8);
            slideDistance = 0.0F;
            RacerCar self = this;
            GameScreen2 gameScreen;
            if ((gameScreen = (GameScreen2)self.world.gameMode).getPlayerCar() == self)
            {
                gameScreen.registerHit();
                Game.notifyCrash();
            }
        }
    }

    /**
     * Unlike the crash slides, phase 3 leaves the cursor and moves the car freely along its
     * heading (see advance). It also gives up the pit slot with a refill.
     */
    public final void spinOut()
    {
        phase = 3;
        speed *= 0.5F;
        if (world.pitUser == this)
        {
            world.pitUser = null;
            fuel = 100.0F;
            cursor.travelled = 0.0F;
        }
    }

    public final void setFinished()
    {
        phase = 2;
        cooldown = 0;
    }

    /**
     * Handles a hit between two karts. Cursors in phase 0 return to their saved state, which
     * undoes the step that made them overlap. Each car slides along its own heading, and part of
     * this car's speed moves to the other.
     */
    public final void collide(RacerCar other)
    {
        RacerCar otherCar = (RacerCar)world.gameMode.getPlayerCar();
        // withPlayer and rammer decide how long each car slides before tick() recovers it.
        withPlayer = other == otherCar || this == otherCar;
        rammer = true;
        other.withPlayer = withPlayer;
        other.rammer = false;
        if (phase == 0)
        {
            this.cursor.set(this.savedCursor);
            followPath();
        }
        if (other.phase == 0)
        {
            other.cursor.set(other.savedCursor);
            other.followPath();
        }

        this.slideDir.set(this.heading);
        other.slideDir.set(other.heading);

        // Part of this kart's speed is handed over to the other kart
        float momentum;
        float factor;
        if ((momentum = this.speed) >= 20.0F)
            factor = 0.5F;
        else if (momentum > 10.0F)
            factor = 0.7F;
        else
            factor = 0.9F;
        // Example: this.speed 25 gives factor 0.5 and a transfer of 12.5. The other car at 10
        // becomes 10 * 0.5 + 12.5 + 3 = 20.5, and this car drops to 12.5.
        momentum *= factor;

        other.speed = other.speed * factor + momentum + 3.0F;
        this.speed -= momentum;
        other.beginCrash();
        beginCrash();
    }

    /**
     * Ready means the post-crash cooldown has run out and the car is active.
     */
    final boolean isReady()
    {
        if (this.cooldown < 1 && this.active)
            return true;
        return false;
    }

    /**
     * Sets transform and heading from the cursor by straight-line interpolation between the
     * current point and the next point in the travel direction.
     */
    public final void followPath()
    {
        Junction junction;
        TrackSegment segment = (junction = cursor.junction).track.segments[cursor.segmentIndex];

        Vector3 from = junction.track.points[junction.routeIndex][segment.pointIndices[cursor.pointIndex]];
        Vector3 to = null;
        int nextIndex;
        // At the last point in the travel direction there is no next point, so the car sits on the
        // point and keeps its old heading.
        if ((nextIndex = cursor.pointIndex + (cursor.forward ? 1 : -1)) >= 0 && nextIndex < segment.pointIndices.length)
            to = junction.track.points[junction.routeIndex][segment.pointIndices[nextIndex]];
        
        int segIndex = cursor.forward ? (int)cursor.pointIndex : (int)(cursor.pointIndex - 1);

        if (to == null)
        {
            this.transform.set(from);
        }
        else
        {
            float legLength = segment.lengths[segIndex];
            // An offset past the leg end is clamped to the end point instead of extrapolating
            // beyond it.
            if (cursor.offset >= legLength)
            {
                this.transform.set(to);
            }
            else
            {
                // Example: a leg of length 20 at offset 5 puts the car a quarter of the way from
                // from to to.
                float inverse;
                inverse = 1.0F / legLength;
                this.transform.x = cursor.offset * (to.x - from.x) * inverse + from.x;
                this.transform.y = cursor.offset * (to.y - from.y) * inverse + from.y;
                this.transform.z = cursor.offset * (to.z - from.z) * inverse + from.z;
            }
            this.heading.set(junction.track.directions[junction.routeIndex][cursor.segmentIndex][segIndex]);
            // Backward travel and a reversed cursor each flip the heading, so when both hold the
            // two flips cancel.
            if (!cursor.forward)
                this.heading.negate();
            if (cursor.reversed)
                this.heading.negate();
        }
        // Track points are relative to their area, so the area origin turns them into world
        // coordinates.
        this.transform.add(cursor.junction.area.origin);
        transformDirty = true;
    }

    /**
     * Builds the boost flame emitter and its trail mesh, then primes the renderer with 10
     * particles at the exhaust. This must run before render() or a boost reaches spawnEffect,
     * because both use effect and effectRenderer.
     */
    public final void initEffects()
    {
        effectParams = new float[]{1.0F, 0.04F, 0.1F, 0.8F, 0.1F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.3F, 0.4F};
        effect = new Effect(6, (byte)1, "/res/3_effect.tex", 2, 20.0F, 2.0F, 0, 0, 16, 4);
        effect.getModel().prepare();
        effect.setParams(effectParams);
        effectRenderer = new EffectRenderer(effect, 6, effectValues, null);
        
        trailMesh = new DefaultTrailMesh();
        effectRenderer.reset(effectValues, null);
        spawnEffect(0);
        effectRenderer.emit(10);
    }

    public final void render(Stats renderer, Vector3 camera, int maxDist)
    {
        RacerCar self = this;
        GameScreen2 gameScreen = (GameScreen2)self.world.gameMode;
        Recorder recorder;
        // During playback mode 1, the car with player index 0 is not drawn while it drives
        // normally.
        if (this.playerIndex == 0)
            if ((recorder = (Recorder)gameScreen.getStateProvider()).playbackMode == 1)
                if (this.phase == 0)
                    return;

        Zone zone;
        int layer = 4;
        if (((FlaggedZone)(zone = world.getZone(this.cursor.junction.area.zoneId))).flags[11])
            layer = 7;
        // Outside state 52, every tick where cooldown % 5 == 1 uses the empty texture, which makes
        // a car blink while its cooldown counts down.
        Texture shadowTex = GameScreen2.currentState != 52 && this.cooldown % 5 == 1 ? gameScreen.emptyTexture : self.stats.getTexture(paintIndex);
        if (self.speed > 0.0F || self.spinRate > 0.0F)
        {
            float step;
            // Wheel spin advances by (speed + spinRate) * 10, clamped to 1..200 per frame.
            // Example: speed 3 and no spin gives 30.
            if ((step = (self.speed + self.spinRate) * 10.0F) < 1.0F)
                step = 1.0F;
            else if (step > 200.0F)
                step = 200.0F;
            self.spin += step;
        }
        int farAway = 0;
        // Cars other than the player's are drawn as the low-detail model when farther than maxDist
        // / 8. Example: maxDist 800 gives a limit of 100.
        if (gameScreen.getPlayerCar() != this)
            if (camera.distanceTo(this.transform) > maxDist >> 3)
                farAway = 1;
        // The body and wheel matrices, and the spin angle they include, are rebuilt only when the
        // transform has changed since the last draw.
        if (this.transformDirty)
        {
            bodyMesh.setIdentity();
            bodyMesh.translate(this.transform.x, this.transform.y, this.transform.z + 2.0F);
            bodyMesh.multiply(pathMesh);
            int curveBase;
            curveBase = 4 * stats.variant;
            leftWheel.setIdentity();
            leftWheel.translate(this.transform.x, this.transform.y, this.transform.z + 2.0F);
            leftWheel.multiply(pathMesh);

            // Both wheels start from the same body matrix and then get their own offset from the
            // variant's group in wheelOffsets.
            rightWheel.copyFrom(leftWheel);
            leftWheel.translate(wheelOffsets[curveBase], 0.0F, wheelOffsets[curveBase + 1]);
            leftWheel.rotate(spin);

            rightWheel.translate(wheelOffsets[curveBase + 2], 0.0F, wheelOffsets[curveBase + 3]);
            rightWheel.rotate(spin);

            transformDirty = false;
        }
        if (farAway != 0)
        {
            // Meshes are created on first use, so cars that are never drawn close, or never boost,
            // allocate none of them.
            if (kartMesh == null)
                kartMesh = new Mesh();
            renderer.draw(layer, kartMesh, stats.getLodModel(), shadowTex, bodyMesh);
        }
        else
        {
            Model3D model3D;
            if ((model3D = stats.getExtraModel(gameScreen)) != null)
            {
                if (ghostMesh == null)
                    ghostMesh = new Mesh();
                renderer.draw(layer, ghostMesh, model3D, stats.getExtraTexture(paintIndex, gameScreen), bodyMesh);
            }
            if (gameScreen.map3D != null)
            {
                if (shadowMesh == null)
                    shadowMesh = new Mesh();
                renderer.draw(layer, shadowMesh, gameScreen.map3D, gameScreen.map3D.getTexture(), bodyMesh);
            }

            if (treadMesh == null)
            {
                treadMesh = new Mesh();
                treadGlowMesh = new Mesh();
                glowMesh = new Mesh();
            }

            renderer.draw(layer, treadMesh, stats.getWheelModel(), shadowTex, leftWheel);
            renderer.draw(layer, treadGlowMesh, stats.getWheelModel(), shadowTex, rightWheel);
            renderer.draw(layer, glowMesh, stats.getBodyModel(), shadowTex, bodyMesh);
        }
        // Each frame of a boost moves the emitter to the exhaust and draws the flame twice: once
        // untransformed, and once through trailMesh, which sits beside the path.
        if (boostTimer > 0)
        {
            spawnEffect(2);
            if (flameMesh == null)
            {
                flameMesh = new Mesh();
                flameGlowMesh = new Mesh();
            }
            effectRenderer.setVisible(true);
            Effect effect = this.effect;
            effect.update(world.gameMode.getStateProvider().getCamera(), effectRenderer);
            renderer.draw(layer, flameMesh, effect.getModel(), effect.getTexture(), null);
            renderer.draw(layer, flameGlowMesh, effect.getModel(), effect.getTexture(), trailMesh);
        }
    }

    /**
     * Places the flame emitter behind the kart, pointing opposite prevHeading. The local offset
     * (-size.x - 2, -4, level + 7), which is (-16, -4, 7) at level 0, is rotated by pathMesh and
     * added to the car position.
     */
    private void spawnEffect(int level)
    {
        effect.setDirection(-prevHeading.x, -prevHeading.y, -prevHeading.z);
        float offsetZ = level + 7;
        float offsetX = -size.x - 2.0F;
        float offsetY = -4.0F;
        effect.width = 1.5F;
        effect.height = 1.5F;
        Vector3 offset = new Vector3(offsetX, offsetY, offsetZ);
        pathMesh.transformVector(offset);
        offset.add(transform);
        effectRenderer.origin.setTo(offset.x, offset.y, offset.z);
    }

    /**
     * Moves the car for one frame of length dt. Nothing happens while the car is stopped,
     * reversing below zero or inactive.
     */
    public final void advance(float dt)
    {
        if (speed <= 0.0F || !isActive())
            return;
        lastPosition.set(this.transform);
        switch (phase)
        {
            case 0:
                // The cursor before this step is kept so collide() and the phase-4 recovery can
                // roll back to it.
                savedCursor.set(this.cursor);
                this.moveStep = speed * dt;
                this.cursor.offset += this.moveStep;
                cursor.distance += this.moveStep;
                cursor.travelled += this.moveStep;
                // When the cursor has run past its junction, the world moves the car to the next
                // piece of track.
                if (Junction.checkTransition(this))
                {
                    this.world.moveAgent(this);
                }
                else
                {
                    Cursor cursor;
                    Zone zone;
                    // Overspeed check: with fuel, at or above displayMax, more than 30 along the
                    // cursor, in a zone whose flag 1 is set. An armed car spins out into phase 4
                    // once. Otherwise it only loses 20% speed.
                    if (fuelGauge > 0.0F
                     && speed >= this.displayMax
                     && ((cursor = this.cursor).distance > 30.0F ? true : false)
                     && ((FlaggedZone)(zone = world.getZone(this.cursor.junction.area.zoneId))).flags[1])
                    {
                        if (this.crashArmed)
                        {
                            this.crashArmed = false;
                            this.phase = 4;
                            this.spinRate = MathUtil.randomRange(7, 15);
                            this.slideDir.set(this.heading);
                            this.slideDistance = 0.0F;
                            RacerCar self = this;
                            GameScreen2 gameScreen;
                            if ((gameScreen = (GameScreen2)self.world.gameMode).getPlayerCar() == self)
                            {
                                Game.notifySpin(gameScreen.registerHit());
                            }
                            if (this.playerIndex == 0)
                                world.gameMode.getStateProvider().trigger(5);
                            return;
                        }
                        this.speed *= 0.8F;
                        return;
                    }
                }
                break;
            case 1:
            case 4:
                this.moveStep = speed * dt;
                this.cursor.offset += this.moveStep;
                // Only collision slides count toward distance, and overspeed spins (phase 4) do
                // not.
                if (phase == 1)
                    this.cursor.distance += this.moveStep;
                // The slide offset grows by 0.2 * speed * dt and is capped at 15. It is added to
                // the position on every step.
                slideDistance += speed * 0.2F * dt;
                if (slideDistance > 15.0F)
                    slideDistance = 15.0F;
                if (Junction.checkTransition(this))
                    this.world.moveAgent(this);
                // Taking z from the heading keeps the slide following the track's slope.
                this.slideDir.z = this.heading.z;
                Vector3 offset;
                (offset = new Vector3(this.slideDir)).scale(slideDistance);
                this.transform.add(offset);
                transformDirty = true;
                if (this.spinRate > 0.0F)
                {
                    float tiltAmount;
                    // The orientation tilts by spinRate * dt each step, and spinRate shrinks by
                    // 0.1 * dt until it reaches zero.
                    pathMesh.tilt(tiltAmount = this.spinRate * dt);
                    this.spinRate -= 0.1F * dt;
                }
                break;
            // After the finish the car still follows the track, but distance and fuel counters are
            // no longer updated.
            case 2:
                this.savedCursor.set(this.cursor);
                this.moveStep = speed * dt;
                this.cursor.offset += this.moveStep;
                if (Junction.checkTransition(this))
                {
                    this.world.moveAgent(this);
                    return;
                }
                break;
            // A spun-out car leaves the cursor and moves straight along its last heading.
            case 3:
            {
                Vector3 t = this.transform;
                float x = t.x;
                RacerCar self = this;
                t.x = x + self.heading.x * self.speed * dt;
                Vector3 t1 = this.transform;
                float y = t1.y;
                RacerCar other = this;
                t1.y = y + other.heading.y * other.speed * dt;
                Vector3 t2 = this.transform;
                float z = t2.z;
                RacerCar third = this;
                t2.z = z + third.heading.z * third.speed * dt;
                transformDirty = true;
            }
                break;
            default:
                return;
        }
    }

    /**
     * Per-frame logic update. Cooldown and the displayed limits come first, then throttle by game
     * state, then phase effects, and last the boost and fuel counters.
     */
    public final void tick()
    {
        GameScreen2 gameScreen = (GameScreen2)world.gameMode;
        if (cooldown > 0)
            cooldown--;
        // While sliding, and for spun-out computer cars, cooldown is refilled to 100 each time it
        // runs out, so it keeps counting until the car recovers.
        if (phase == 4 || phase == 1)
        {
            if (cooldown < 1)
                cooldown += 100;
        }
        else if (phase == 3 && cooldown < 1 && this != world.gameMode.getPlayerCar())
            cooldown += 100;
        float delta;
        float maxSpeed = getMaxSpeed();
        if (displayMax != maxSpeed)
        {
            // displayMax snaps to within 1 of the limit, and otherwise closes 10% of the gap per
            // tick. Example: 40 toward 60 gives 42.
            if ((delta = maxSpeed - displayMax) < 1.0F && delta > -1.0F)
                displayMax += delta;
            else
                displayMax += 0.1F * delta;
        }
        // A boost ending while nearly stopped is cut to its last 10 ticks.
        if (boostTimer > 10 && speed < 1.0F)
            boostTimer = 10;
        if (!heading.matches(prevHeading))
            updateTransform();

        boolean input = world.gameMode.getPlayerCar() == this;
        switch (GameScreen2.currentState)
        {
            case 50:
                if (input)
                {
                    RacerCar self = this;
                    self.autoThrottle = false;
                    if (self.phase != 0)
                        break;
                    float target = self.getTargetSpeed();
                    // Fire, or the pit holder rolling into the pit, gives throttle. A reversed
                    // cursor first brakes at 4 * accelRate and then flips forward at zero speed.
                    if (Input.isHeld(Input.FIRE) || self == self.world.pitUser && self.cursor.distance <= 144.0F)
                    {
                        self.autoThrottle = true;
                        if (self.cursor.reversed)
                        {
                            if (self.speed > 0.0F)
                                self.speed -= 4.0F * self.accelRate;
                            else
                                self.stopMoving();
                        }
                        else if (self.speed < target)
                        {
                            self.speed += self.accelStep(target);
                            if (self.speed > target)
                                self.speed = target;
                        }
                    }
                    else if (GameScreen.cheat2Enabled && Input.isHeld(Input.DOWN))
                    {
                        self.autoThrottle = true;
                        target *= 0.5F;
                        if (!self.cursor.reversed)
                        {
                            if (self.speed > 0.0F)
                                self.speed -= 4.0F * self.accelRate;
                            else
                                self.stopMoving();
                        }
                        else if (self.speed < target)
                        {
                            self.speed += self.accelStep(target);
                            if (self.speed > target)
                                self.speed = target;
                        }
                    }
                    else if (Input.wasPressed(Input.UP))
                    {
                        RacerCar other = self;
                        if (self != other.world.pitUser || !(other.fuelGauge < 100.0F))
                        {
                            int units = other.getBoostUnits();
                            // A boost needs a full unit charge and no boost already running. Its
                            // cost is charged later through boostPenalty, and speed is capped at
                            // the new displayMax.
                            if (other.boostCharge >= (float) units && other.boostTimer < 1)
                            {
                                other.boostTimer = units * 10;
                                other.boostPenalty = units;
                                other.speed += (float)other.baseSpeed * 0.5F;
                                other.displayMax = other.getMaxSpeed();
                                if (other.speed > other.displayMax)
                                    other.speed = other.displayMax;
                                other.effectRenderer.reset(effectValues, null);
                                other.spawnEffect(0);
                                other.effectRenderer.emit(10);
                                if (other.world.gameMode.getPlayerCar() == other)
                                    Game.notifyBoost();
                            }
                        }
                    }
                    else if (self.boostTimer > 0)
                    {
                        // With no throttle during a boost, the car cruises at the target, or at
                        // 90% of displayMax if the target would reach it.
                        float cap = target;
                        if (target >= self.displayMax)
                            cap = self.displayMax * 0.9F;
                        self.autoThrottle = true;
                        if (self.speed < cap)
                        {
                            self.speed += self.accelStep(cap);
                            if (self.speed > cap)
                                self.speed = cap;
                        }
                    }
                    // Over the target, the pit holder stops at once, while others lose half the
                    // excess each tick. Example: speed 50 and target 40 gives 45.
                    if (self.speed > target)
                    {
                        if (self == self.world.pitUser)
                            self.speed = target;
                        else
                            self.speed += 0.5F * (target - self.speed);
                    }
                    // Steering is only read while moving: mode 1 for left, 2 for right.
                    if (self.speed > 0.0F)
                    {
                        if (Input.wasPressed(Input.LEFT) || Input.isHeld(Input.LEFT))
                            self.mode = 1;
                        else if (Input.wasPressed(Input.RIGHT) || Input.isHeld(Input.RIGHT))
                            self.mode = 2;
                    }
                    break;
                }
                // Computer cars in phase 0 use a limit of 1 in accelStep, so the low-fps bonus
                // applies only below speed 0.6. Their speed is then clamped to the target.
                if (phase == 0 && this.playerIndex > 0)
                {
                    autoThrottle = true;
                    if (this.cursor.reversed)
                    {
                        this.stopMoving();
                    }
                    float target = this.getTargetSpeed();
                    this.speed += this.accelStep(1.0F);
                    if (this.speed > target)
                        this.speed = target;
                    break;
                }
                break;
            // In state 54 every driving or finished car runs itself at 80% of its target speed.
            case 54:
                if (phase == 0 || phase == 2)
                {
                    autoThrottle = true;
                    if (this.cursor.reversed)
                    {
                        this.stopMoving();
                    }

                    float target = this.getTargetSpeed() * 0.8F;
                    this.speed += this.accelStep(target);
                    if (this.speed > target)
                        this.speed = target;
                    break;
                }
                break;
        }
        switch (phase)
        {
            case 0:
                // With no throttle this tick, the pit holder waiting for fuel stops and refills.
                // Any other car coasts down by accelRate, but not while boosting.
                if (!autoThrottle && speed > 0.0F)
                {
                    if (this == world.pitUser && fuelGauge < 100.0F)
                    {
                        speed = 0.0F;
                        fuel = 100.0F;
                    }
                    else if (boostTimer < 1)
                    {
                        speed -= accelRate;
                        if (speed < 0.0F)
                            speed = 0.0F;
                    }
                }
                // Fuel is drained in batches after more than 10 units travelled. Example:
                // travelled 12, fuelUse 2 and a fuelRate of 0.1 remove 2.4. At difficulty 0,
                // computer cars lose twice as much.
                if (cursor.travelled > 10.0F && this != world.pitUser)
                {
                    float drain = cursor.travelled * fuelUse * Clock.fuelRate;
                    fuel -= drain;
                    if (Game.difficulty == 0 && playerIndex > 0)
                        fuel -= drain;
                    if (fuel < 0.0F)
                        fuel = 0.0F;
                    cursor.travelled = 0.0F;
                }
                break;
            case 1:
            case 4:
                // A slide cuts boost to 10 ticks and brakes at 5 * accelRate. Below zero, speed
                // keeps dropping by accelRate and serves as a countdown to recovery.
                if (boostTimer > 10)
                    boostTimer = 10;
                if (speed > 0.0F)
                    speed -= 5.0F * accelRate;
                else
                    speed -= accelRate;
                if (speed < 0.0F)
                {
                    // A hit involving the player recovers at once for the player's car and at
                    // speed -20 for the other. Other hits recover at once for the car that was
                    // struck and at -10 for the rammer.
                    if (!(withPlayer ? this == world.gameMode.getPlayerCar() || !(speed > -20.0F) : !rammer || !(speed > -10.0F)))
                        break;
                    speed = 0.0F;
                    // An overspeed spin puts the car back where it was before the step that
                    // started the spin. A collision slide keeps its current cursor.
                    if (phase == 4)
                        cursor.set(savedCursor);
                    phase = 0;
                    followPath();
                    updateTransform();
                }
                break;
            case 2:
                autoThrottle = true;
                if (cursor.reversed)
                    stopMoving();
                // After the finish the player's car keeps running at 80% of its target while
                // others coast down.
                if (gameScreen.getPlayerCar() == this)
                {
                    float target;
                    speed += accelStep(target = getTargetSpeed() * 0.8F);
                    if (speed > target)
                        speed = target;
                }
                else
                    speed -= accelRate;
                break;
            case 3:
                if (speed > 0.0F)
                {
                    speed -= 10.0F * accelRate;
                }
                break;
        }
        if (boostTimer > 0)
            boostTimer--;
        // The boost cost is taken out at most 10 per tick. Example: a cost of 3 is gone in one
        // tick.
        if (boostPenalty > 0)
        {
            int amount = (boostPenalty > 10 ? 10 : boostPenalty);
            boostCharge -= (float)amount;
            boostPenalty -= amount;
        }
        if (pendingBoost > 0)
        {
            int amount = (pendingBoost > 4 ? 4 : pendingBoost);
            boostCharge += (float)amount;
            pendingBoost -= amount;
        }
        if (boostCharge > (float)maxBoost)
            boostCharge = (float)maxBoost;
        // The gauge rises at most 3 and falls at most 1 per tick. Example: refuelling from 40 to
        // 100 takes 20 ticks.
        if (fuel != fuelGauge)
        {
            if ((delta = fuel - fuelGauge) > 3.0F)
                delta = 3.0F;
            else if (delta < -1.0F)
                delta = -1.0F;
            fuelGauge += delta;
        }
    }

    public final GameController getWorld()
    {
        return world.gameMode;
    }

    public final Vector3 getTransform()
    {
        return transform;
    }
    
    /**
     * Fixed collision radius shared by every kart.
     */
    public static float getRadius()
    {
        return 18.0F;
    }
}

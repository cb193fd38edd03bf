package com.dorbeno.j2me.game;

import com.dorbeno.j2me.lib.sys.FixedPoint;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Spawners are null until finalize runs. Calling activate, deactivate or updateSpawning before
 * that fails.
 */
class RoadSection
{
    // Road sections are defined as the stretch of land between two tunnels
    
    public int numBridges;
    /**
     * cMaxBridges is declared below. As a static constant, it is already set when this instance
     * field is initialised.
     */
    public Bridge[] bridges = new Bridge[cMaxBridges];
    public static final int cMaxBridges = 3;
    
    public int fpLeft; // Position of left tunnel entrance
    public int fpRight; // Position of right tunnel entrance
    public int fpCentre;
    public int fpWidth;
    public Spawner spawnerLeft;
    public Spawner spawnerRight;
    public boolean dirRight; // allowed driving direction
    
    // These are all the various times, durations and caps for randomly spawning different vehicles
    public static final int cfpRespawnTimeMin = 131072;
    public static final int cfpRespawnTimeMax = 327680;
    public static final int cfpVehicleInitSpacingMin = 1310720;
    public static final int cfpVehicleInitSpacingMax = 2097152;
    public static final int cfpVehicleInitSpawnMargin = 524288;
    public static final int cfpVehicleInitSpawnOffsetY = -262144;
    public static final int cMaxVehiclesInit = 10;
    public static final int cMaxVehiclesRespawn = 6;
    public static final int cNumDestroyedForLongRespawn = 5;
    public static final int cfpBigRespawnTime = FixedPoint.stringToFP("75");

    // Activation timer - easier to just reference the tunnel spawner for active/non-active state
    public boolean active; // whether in active game cameraview
    public int fpActiveTime; // time elapsed since last activated
    
    // Incremented whenever a car is destroyed inteh section
    // If it hits 5, then reset to 0 and set fpRespawnTimer to cfpBigRespawnTime instead of the usual random delay
    public int numDestroyed;
    public boolean isArmyRoad;
    
    // Current number of active vehicles of our type
    public int numActive;

    // Number of vehicles culled while this section was not active
    // Used to respawn an equal number of vehicles on re-activation
    public int numSleeping;
    
    // Timer for controlling when vehicles respawn, between cfpRespawnTimeMin and cfpRespawnTimeMax
    public int fpRespawnTimer;
    
    // Used when we are about to create a new vehicle
    public int[] tempPos = new int[2];
    public int[] tempPos2 = new int[2];
    
    // Index within RoadManager
    public int index;
    
    public long lfpTimeLastActivated;
    public long lfpTimeLastDeactivated;
    
    
    public RoadSection()
    {
        this.index = -1;
        this.reset();
    }
    
    public void reset()
    {
        numBridges = 0;
        spawnerLeft = null;
        spawnerRight = null;
        active = false;
        fpActiveTime = 0;
        isArmyRoad = false;
        numActive = 0;
        numSleeping = 0;
        numDestroyed = 0;
        fpRespawnTimer = 0;
        lfpTimeLastActivated = 0;
        lfpTimeLastDeactivated = 0;
    }
    
    /**
     * This is an overload, not an override of Object.finalize, because it takes arguments. It
     * expects the right spawner to be right of the left one, otherwise fpWidth is negative. For
     * example, left 100.0 and right 300.0 give a centre of 200.0 and a width of 200.0.
     */
    public void finalize(Spawner leftSpawner, Spawner rightSpawner, boolean leftToRight)
    {
        this.spawnerLeft = leftSpawner;
        this.spawnerRight = rightSpawner;
        dirRight = leftToRight;
        
        fpLeft = leftSpawner.fpPos[0];
        fpRight = rightSpawner.fpPos[0];
        fpCentre = (fpLeft + fpRight) >> 1;
        fpWidth = fpRight - fpLeft;
    }
    
    /**
     * A section holds at most cMaxBridges separate bridges.
     */
    public void addBridgeSegment(Spawner s)
    {
        // add it to an existing bridge array if adjacent -- same as floating bridges
        boolean added = false;
        for (int i = 0; i < numBridges; ++i)
        {
            if (bridges[i].attemptToAddPart(s))
            {
                added = true;
                break;
            }
        }
        if (!added)
        {
            bridges[numBridges] = new Bridge();
            bridges[numBridges].attemptToAddPart(s);
            ++numBridges;
        }
    }
    
    public void process()
    {
        // Update active timer
        fpActiveTime += GameApp.fp_deltatime;
        
        //  Do the spawning timer
        updateSpawning();
    }
    
    public void activate()
    {
        active = true;
        fpActiveTime = 0;
        
        // notify spawners of activation
        spawnerLeft.notifyAppear();
        spawnerRight.notifyAppear();
        
        // activate built-in road bridges
        for (int i = 0; i < numBridges; ++i)
        {
            bridges[i].activate();
        }
        
        // random populate section with cars
        populateWithRandomTraffic();
        
        // This must stay after populateWithRandomTraffic, which treats a zero value as the first
        // activation.
        lfpTimeLastActivated = Spawner.manager.lfpTime;
    }
    
    public void deactivate()
    {
        active = false;
        fpActiveTime = 0;
        
        // notify spawners of de-activation
        spawnerLeft.notifyDisappear();
        spawnerRight.notifyDisappear();
        
        // deactivate built-in road bridges
        for (int i = 0; i < numBridges; ++i)
        {
            bridges[i].deactivate();
        }
        
        // On reactivation this is used to run the respawn timer down by the time spent out of
        // view.
        lfpTimeLastDeactivated = Spawner.manager.lfpTime;
    }
    
    public void populateWithRandomTraffic()
    {
        // Populate the road section with randomly spaced vehicles
        
        // On first activation fill up to the initial cap,
        // otherwise only respawn the vehicles that were culled while inactive
        int maxSpawn = 0;
        if (lfpTimeLastActivated == 0)
        {
            maxSpawn = cMaxVehiclesInit;
        }
        else
        {
            // The value is clamped to the range 0 to cMaxVehiclesInit. For example, 7 sleeping and
            // 2 active give 5, 15 and 0 give 10, and 1 and 3 give 0.
            maxSpawn = (numSleeping - numActive < 0) ? 0 : ((numSleeping - numActive > cMaxVehiclesInit) ? cMaxVehiclesInit : numSleeping - numActive);
            numSleeping = 0; // reset
            
            // adjust timer for how long we were out of view
            int dt = (int)(Spawner.manager.lfpTime - lfpTimeLastDeactivated);
            fpRespawnTimer -= dt;
            fpRespawnTimer = (fpRespawnTimer > 0) ? fpRespawnTimer : 0;
        }
        
        // Spawn range, inset from the tunnel entrances
        int x0 = fpLeft + cfpVehicleInitSpawnMargin;
        int x1 = fpRight - cfpVehicleInitSpawnMargin;
        int spawnY = spawnerLeft.fpPos[1] + cfpVehicleInitSpawnOffsetY;
        int carType = 0;
        if (dirRight)
        {
            // Spawning stops once numActive, which includes cars already present, reaches
            // maxSpawn. Spacing is random between 20.0 and 32.0.
            for (int x = x0; x <= x1 && numActive < maxSpawn; x += GameLogic.randRange(cfpVehicleInitSpacingMin, cfpVehicleInitSpacingMax))
            {
                // Don't spawn behind closed bridges
                boolean broken = false;
                for (int i = 0; i < numBridges; ++i)
                {
                    Bridge b = bridges[i];
                    // This returns rather than skipping, because x only moves further along the
                    // driving direction, so every later position would also lie beyond the bridge.
                    if (!b.isPassable() && x >= b.fpBoundsLeft)
                    {
                        broken = true;
                        break;
                    }
                }
                if (broken)
                {
                    return;
                }
                
                // now spawn something
                tempPos[0] = x;
                tempPos[1] = spawnY;
                carType = getRandomVehicleType();
                ObjMovingCar.spawn(carType, tempPos, dirRight, null, this);
                ++numActive;
            }
        }
        else
        {
            for (int x = x1; x >= x0 && numActive < maxSpawn; x -= GameLogic.randRange(cfpVehicleInitSpacingMin, cfpVehicleInitSpacingMax))
            {
                // Don't spawn behind closed bridges
                boolean broken = false;
                for (int i = 0; i < numBridges; ++i)
                {
                    Bridge b = bridges[i];
                    if (!b.isPassable() && x <= b.fpBoundsRight)
                    {
                        broken = true;
                        break;
                    }
                }
                if (broken)
                {
                    return;
                }
                
                // now spawn something
                tempPos[0] = x;
                tempPos[1] = spawnY;
                carType = getRandomVehicleType();
                ObjMovingCar.spawn(carType, tempPos, dirRight, null, this);
                ++numActive;
            }
        }
    }
    
    /**
     * Cars enter from the tunnel they drive out of, which is the left one for rightward roads.
     * That spawner's lastSpawnedObj must be an ObjTunnel or the cast fails.
     */
    public void updateSpawning()
    {
        // Only do this while under the respawn cap
        if (this.numActive < cMaxVehiclesRespawn)
        {
            // Get the tunnel on the appropriate side
            ObjTunnel t = (ObjTunnel)(dirRight ? spawnerLeft.lastSpawnedObj : spawnerRight.lastSpawnedObj);
            // The respawn timer is frozen while the entrance is blocked.
            if (!t.isEntranceBlocked())
            {
                fpRespawnTimer -= GameApp.fp_deltatime;
                if (fpRespawnTimer <= 0)
                {
                    // Spawn a car at the tunnel
                    int carType = getRandomVehicleType();
                    ObjMovingCar.spawn(carType, t.fpPos, dirRight, t, this);
                    ++numActive;
                    
                    // After cNumDestroyedForLongRespawn destroyed cars, wait the long respawn time
                    if (numDestroyed >= cNumDestroyedForLongRespawn)
                    {
                        // numDestroyed is only cleared here. Until a car actually spawns,
                        // destroyed cars keep accumulating past the threshold.
                        fpRespawnTimer = cfpBigRespawnTime;
                        numDestroyed = 0;
                    }
                    else
                    {
                        fpRespawnTimer = GameLogic.randRange(cfpRespawnTimeMin, cfpRespawnTimeMax);
                    }
                }
            }
        }
    }
    
    /**
     * Every deletion lowers numActive. Disappearing cars change no other counter. Culling while
     * active is not counted as sleeping.
     */
    public void notifyVehicleDeleted(ObjMovingCar car, boolean culling, boolean disappearing)
    {
        // Called when a car of this section has been deleted
        // This means we can keep track of how many are now in the section
        --numActive;
        
        if (!disappearing)
        {
            // if culled while not active, count it as sleeping so it is respawned on re-activation
            if (culling)
            {
                if (!active)
                {
                    ++numSleeping;
                }
            }
            else
            {
                // Destroyed normally
                ++numDestroyed;
            }
        }
    }
    
    /**
     * The cases cover 0 to 2 and 0 to 5. Any other value falls through to eTypeCar.
     */
    public int getRandomVehicleType()
    {
        if (this.isArmyRoad)
        {
            switch (GameLogic.randRange(0, 2))
            {
                case 0: return ObjInteractive.eTypeArmyJeep;
                case 1: return ObjInteractive.eTypeArmyCanvasTruck;
                case 2: return ObjInteractive.eTypeArmyOilTruck;
            }
        }
        else
        {
            switch (GameLogic.randRange(0, 5))
            {
                case 0: return ObjInteractive.eTypeCar;
                case 1: return ObjInteractive.eTypePickup;
                case 2: return ObjInteractive.eTypePontiac;
                case 3: return ObjInteractive.eTypeSedan;
                case 4: return ObjInteractive.eTypeMobCar;
                case 5: return ObjInteractive.eTypePoliceCar;
            }
        }
        return ObjInteractive.eTypeCar;
        
    }
    
    /**
     * The field order here must match loadState exactly. Spawners are stored by index, not by
     * reference.
     */
    public void saveState(java.io.DataOutputStream outputStream) throws java.io.IOException
    {
        outputStream.writeInt(index);
        
        // Save spawner references as their indexes
        outputStream.writeInt(spawnerLeft.index);
        outputStream.writeInt(spawnerRight.index);
        outputStream.writeInt(dirRight ? 1 : 0);
        outputStream.writeInt(numBridges);
        for (int i = 0; i < numBridges; ++i)
        {
            bridges[i].saveState(outputStream);
        }
        
        outputStream.writeInt(fpLeft);
        outputStream.writeInt(fpRight);
        outputStream.writeInt(fpCentre);
        outputStream.writeInt(fpWidth);
        
        outputStream.writeInt(active ? 1 : 0);
        outputStream.writeInt(fpActiveTime);
        
        outputStream.writeInt(isArmyRoad ? 1 : 0);
        outputStream.writeInt(numActive);
        outputStream.writeInt(numSleeping);
        outputStream.writeInt(numDestroyed);
        outputStream.writeInt(fpRespawnTimer);
        
        outputStream.writeLong(lfpTimeLastActivated);
        outputStream.writeLong(lfpTimeLastDeactivated);
    }
    
    public void loadState(java.io.DataInputStream inputStream) throws java.io.IOException
    {
        index = inputStream.readInt();
        
        // Resolve the saved spawner indexes back to references
        spawnerLeft = Spawner.manager.getSpawnerByIndex(inputStream.readInt());
        spawnerRight = Spawner.manager.getSpawnerByIndex(inputStream.readInt());
        dirRight = inputStream.readInt() != 0;
        numBridges = inputStream.readInt();
        for (int i = 0; i < numBridges; ++i)
        {
            // This loads into Bridge objects already in the array, so the section must have been
            // rebuilt by the level scan with its bridges.
            bridges[i].loadState(inputStream);
        }
        
        fpLeft = inputStream.readInt();
        fpRight = inputStream.readInt();
        fpCentre = inputStream.readInt();
        fpWidth = inputStream.readInt();
        
        active = inputStream.readInt() != 0;
        fpActiveTime = inputStream.readInt();
        
        isArmyRoad = inputStream.readInt() != 0;
        numActive = inputStream.readInt();
        numSleeping = inputStream.readInt();
        numDestroyed = inputStream.readInt();
        fpRespawnTimer = inputStream.readInt();
        
        lfpTimeLastActivated = inputStream.readLong();
        lfpTimeLastDeactivated = inputStream.readLong();
    }
}

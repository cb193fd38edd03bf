/*
 * Builds and runs the level's road sections and the bridges that stand outside any road. A level
 * load calls initScan, then scan once per spawner, then endScan. During the scan, tunnel spawners
 * open and close RoadSection entries in pairs, and bridge spawners join either the open road or a
 * floating Bridge. Each frame, process activates items near the camera, deactivates far ones and
 * runs the active roads. saveState and loadState carry only per-item data, so loading needs the
 * same roads and bridges already built by a scan.
 */
package com.dorbeno.j2me.game;

import java.io.DataInputStream;
import java.io.DataOutputStream;

class RoadManager
{
    public static RoadManager instance = null;
    
    public static final int cMaxRoads = 6;
    public static final int cMaxFloatingBridges = 4;
    /**
     * Minimum time a road must stay active before process may deactivate it; 131072 is 2 << 16.
     */
    public static final int cfpRoadMinActiveTime = 131072;
    
    public RoadSection[] roads = new RoadSection[cMaxRoads];
    public int numRoads;
    
    public Bridge[] floatingBridges = new Bridge[cMaxFloatingBridges];
    public int numFloatingBridges;
    
    /**
     * Registers this object in both static references and zeroes the counts; a later construction
     * replaces both references.
     */
    public RoadManager()
    {
        instance = this;
        ObjMovingCar.roadManager = this;
        reset();
    }
    
    /**
     * Zeroes only the counts; old slots keep their references until they are overwritten.
     */
    public void reset()
    {
        numRoads = 0;
        numFloatingBridges = 0;
    }
    
    public void resetLevel()
    {
        clearRoadArray();
    }
    
    /**
     * Unlike reset, this also nulls every road slot; floating bridge slots keep their references.
     */
    private void clearRoadArray()
    {
        for (int i = 0; i < cMaxRoads; ++i)
        {
            roads[i] = null;
        }
        numRoads = 0;
        numFloatingBridges = 0;
    }
    
    // Road scan variables
    public boolean scanInRoad;
    /**
     * Scan state: scanInRoad is true between an opening and a closing tunnel, this field holds the
     * opening tunnel's spawner, and scanSectionL2R holds the direction that tunnel chose.
     */
    public Spawner scanLeftSpawner;
    public boolean scanSectionL2R;
    
    public void initScan()
    {
        scanInRoad = false;
        scanLeftSpawner = null;
    }
    
    /**
     * Tunnels pair up by order, not by id: the first tunnel seen opens a road and the next one
     * closes it. For ids 21 then 23, 21 opens a left-to-right road and 23 finalizes it with 21's
     * spawner on the left. Bridge ids 28-30 go to the open road if there is one, otherwise to a
     * floating bridge.
     */
    public void scan(Spawner s)
    {
        int id = s.id;
        // Bridge parts
        if (id == 28 || id == 29 || id == 30)
        {
            if (!scanInRoad)
            {
                addFloatingBridgeSection(s);
            }
            else
            {
                RoadSection road = roads[numRoads-1];
                road.addBridgeSegment(s);
            }
        }
        
        // Tunnels open and close a road section
        if (id == 21 || id == 22 || id == 23 || id == 24)
        {
            if (scanInRoad)
            {
                RoadSection road = roads[numRoads-1];
                road.finalize(scanLeftSpawner, s, scanSectionL2R);
                scanInRoad = false;
                scanLeftSpawner = null;
            }
            else
            {
                roads[numRoads] = new RoadSection();
                roads[numRoads].index = numRoads;
                ++numRoads;
                
                scanInRoad = true;
                scanLeftSpawner = s;
                // Only the opening tunnel's id sets the direction; the closing tunnel's id is not
                // consulted.
                scanSectionL2R = (id == 21);
            }
        }
    }
    
    /**
     * Marks only the last road created as the army road; with no roads, nothing changes.
     */
    public void endScan()
    {
        int last = numRoads - 1;
        if (last >= 0)
        {
            roads[last].isArmyRoad = true;
        }
    }
    
    /**
     * The window reaches 6291456 (96 << 16) either side of the camera. A road counts as visible if
     * its span overlaps the window at all.
     */
    public void process()
    {
        // Process timers and activation/de-activation
        int x0 = TiledLevel.fpGameCameraX - 6291456;
        int x1 = TiledLevel.fpGameCameraX + 6291456;
        for (int i = 0; i < numRoads; ++i)
        {
            RoadSection road = roads[i];
            if (road.fpLeft <= x1 && road.fpRight >= x0)
            {
                if (!road.active)
                {
                    road.activate();
                }
            }
            else
            {
                // The active-time check keeps a newly activated road on for a while so it does not
                // switch off at once; floating bridges switch immediately.
                if (road.active && road.fpActiveTime > cfpRoadMinActiveTime)
                {
                    road.deactivate();
                }
            }
            // This is checked after the switch, so a road activated this frame is also processed
            // this frame.
            if (road.active)
            {
                road.process();
            }
        }
        for (int i = 0; i < numFloatingBridges; ++i)
        {
            Bridge b = floatingBridges[i];
            if (b.fpBoundsLeft <= x1 && b.fpBoundsRight >= x0)
            {
                if (!b.active)
                {
                    b.activate();
                }
            }
            else
            {
                if (b.active)
                {
                    b.deactivate();
                }
            }
        }
    }
    
    public boolean isInRoadSection(int x)
    {
        return (this.getRoadSection(x) != null);
    }
    
    /**
     * Bounds are inclusive, and the first matching road in array order wins; returns null if x
     * lies in no road.
     */
    public RoadSection getRoadSection(int x)
    {
        for (int i = 0; i < numRoads; ++i)
        {
            RoadSection road = roads[i];
            if (x >= road.fpLeft && x <= road.fpRight)
            {
                return road;
            }
        }
        return null;
    }
    
    /**
     * Scans in array order (reversed when going left) and returns the first tunnel strictly past
     * x. The result is the nearest one only if roads were created in left-to-right order; returns
     * null if none qualifies.
     */
    public Spawner findNearestTunnelEnd(int x, boolean dirRight)
    {
        if (dirRight)
        {
            // find the first right-hand tunnel beyond x
            for (int i = 0; i < numRoads; ++i)
            {
                RoadSection road = roads[i];
                Spawner s = road.spawnerRight;
                if (s.fpPos[0] > x)
                {
                    return s;
                }
            }
            return null;
        }
        else
        {
            // find the nearest left-hand tunnel before x
            for (int i = numRoads-1; i >= 0; --i)
            {
                RoadSection road = roads[i];
                Spawner s = road.spawnerLeft;
                if (s.fpPos[0] < x)
                {
                    return s;
                }
            }
            return null;
        }
    }
    
    /**
     * Offers the part to each existing floating bridge first; only if none accepts it does a new
     * bridge start with this part.
     */
    private void addFloatingBridgeSection(Spawner s)
    {
        boolean added = false;
        for (int i = 0; i < numFloatingBridges; ++i)
        {
            if (floatingBridges[i].attemptToAddPart(s))
            {
                added = true;
                break;
            }
        }
        if (!added)
        {
            floatingBridges[numFloatingBridges] = new Bridge();
            floatingBridges[numFloatingBridges].attemptToAddPart(s);
            ++numFloatingBridges;
        }
    }
    
    /**
     * Counts are not written, so the reader must already hold the same numRoads and
     * numFloatingBridges. Any exception ends the write without reaching the caller.
     */
    public void saveState(java.io.DataOutputStream outputStream)
    {
        try
        {
            int i = 0;
            for (i = 0; i < numRoads; ++i)
            {
                roads[i].saveState(outputStream);
            }
            for (i = 0; i < numFloatingBridges; ++i)
            {
                floatingBridges[i].saveState(outputStream);
            }
        }
        catch (Exception e)
        {
        }
    }
    
    /**
     * Reads in the same order saveState wrote: all roads first, then all floating bridges.
     */
    public void loadState(java.io.DataInputStream inputStream)
    {
        try
        {
            int i = 0;
            for (i = 0; i < numRoads; ++i)
            {
                roads[i].loadState(inputStream);
            }
            for (i = 0; i < numFloatingBridges; ++i)
            {
                floatingBridges[i].loadState(inputStream);
            }
        }
        catch (Exception e)
        {
        }
    }
    
    /**
     * Pairs with getRoadSectionIndex to turn a road reference into an int and back, with -1
     * standing for null.
     */
    public RoadSection getRoadSectionByIndex(int idx)
    {
        return (idx < 0) ? null : roads[idx];
    }
    
    public int getRoadSectionIndex(RoadSection road)
    {
        return (road == null) ? -1 : road.index;
    }
    
}

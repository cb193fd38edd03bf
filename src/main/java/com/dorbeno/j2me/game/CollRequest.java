package com.dorbeno.j2me.game;

/**
* Object that handles a raycast or sphere/box collision request.
* Hit info can be retrieved from this object after a query is done.
*
* The entity receiving the result can specify various flags to control the query.
*/
public class CollRequest
{
    //collision request flags
    public static final int eFlagGetPos             = 1;    //return hit pos coordinates in world
    public static final int eFlagGetNormal          = 2;    //return surface normal at point of contact
    public static final int eFlagGetObj             = 4;    //return the object hit
    public static final int eFlagGetContact         = 8;    //return full collision info for later linear response
    public static final int eFlagRayStopInSolidSpace= 65536;//stop immediately upon encountering solid space
    public static final int eFlagTestDynamicObjs    = 1024; //hit test against dynamic objects (objs that have pos moved around in level)
    public static final int eFlagTestStaticObjs     = 512;  //hit test against static objects (objs without pos have no impact on level)
    public static final int eFlagTestMap            = 256;  //hit test against map tiles
    public static final int eFlagTestProjectiles    = 2048; //test against fast moving projectiles
    public static final int eFlagIsGroundHeightTest = 131072; //flag used to indicate bbox is a vertical strip so top of ray can be above tile etc
    
    //collision request parameters
    public static final int cReqTunnelingRayCast    = eFlagGetPos | eFlagTestMap | eFlagTestStaticObjs | eFlagRayStopInSolidSpace;
    public static final int cReqHeliBlade           = eFlagGetPos | eFlagTestDynamicObjs | eFlagTestStaticObjs | eFlagRayStopInSolidSpace;
    public static final int cReqHeadlightRayCast    = eFlagGetPos | eFlagTestMap | eFlagTestStaticObjs;
    public static final int cReqMapGroundHeight     = eFlagGetPos | eFlagTestMap;
    public static final int cReqMapOnly             = eFlagGetPos | eFlagGetNormal | eFlagTestMap;
    public static final int cReqObjOnly             = eFlagGetPos | eFlagGetNormal | eFlagGetObj | eFlagTestDynamicObjs | eFlagTestStaticObjs;
    public static final int cReqBullet              = eFlagGetPos | eFlagGetNormal | eFlagGetObj | eFlagTestMap | eFlagTestDynamicObjs | eFlagTestStaticObjs | eFlagRayStopInSolidSpace;
    public static final int cReqAll                 = eFlagGetPos | eFlagGetNormal | eFlagGetObj | eFlagTestMap | eFlagTestDynamicObjs | eFlagTestStaticObjs;
    public static final int cReqBooleanMapOnly      = eFlagTestMap;
    public static final int cReqBooleanStaticWorldOnly = eFlagTestMap | eFlagTestStaticObjs;
    public static final int cReqBooleanObjOnly      = eFlagTestDynamicObjs | eFlagTestStaticObjs;
    public static final int cReqBooleanAll          = eFlagTestMap | eFlagTestDynamicObjs | eFlagTestStaticObjs;
    
    //flags that define which test types are enabled in this request
    public static final int cTestFlags = 0xFF00;
    /**
     * The get flags (1 to 8) fall inside cGetFlags and the test flags (256 to 2048) inside
     * cTestFlags. eFlagRayStopInSolidSpace and eFlagIsGroundHeightTest lie above both masks, so
     * masking with either one drops them.
     */
    public static final int cGetFlags  = 0xFF;
    
    public static final int cMaxContacts = 8; //maximum potential collision contacts to store
    
    /*
     * The current active request to be processed.
     * This defines the parameters of the query.
     */
    public int                  reqFlags;       //a combination of some or all of the eFlag flags to control test behaviour
    public int                  typeFlags;      //which type of collision is required
    public int                  ignoreObjID;    //ignore this obj in the hit test

    /*
     * The results of the query.
     */
    public boolean              hit;            //true if a hit occurred (check of specific test type should be flagged)
    public boolean              inSolidSpace;   //true if starting point in solid space
    public int[]                fpHitPos =      //world hit point (valid if specific hit flag set)
                                    new int[2];
    public int[]                fpHitNormal =   //the surface normal (valid for specific hit flag set)
                                    new int[2];
    public int                  fpHitRayT;      //the point along 0..1 ray where hit occured (used to sort multiple hits)
    public int                  hitFloorLayer;  //the layer the hit id recorded on (valid if hit flag set)
    public GameObj              hitObj;         //the obj hit (valid if specific hit flag set)
    public boolean              deepContact;    //set if an objects textured bbox poly wants to probe the map deeply for multiple contact points
    public CollContact[]        contacts =      //a set of ships collision contacts for correcting collisions against linear motion (includes obj to obj collisions)
                                    new CollContact[2];
    public int                  fpContactDepth; //the max depth of all contacts
    
    public CollRequest()
    {
        contacts[0] = new CollContact();
        contacts[1] = new CollContact();
        reset();
    }

    /**
     * Unlike set(), this leaves fpHitRayT at 0 rather than past the end of the ray. It also leaves
     * fpHitPos and fpHitNormal as they were.
     */
    public void reset()
    {
        reqFlags = 0;
        typeFlags = -1;
        ignoreObjID = -1;
        hit = false;
        inSolidSpace = false;
        fpHitRayT = 0;
        hitFloorLayer = -1;
        hitObj = null;
        deepContact = false;
        contacts[0].reset();
        contacts[1].reset();
        fpContactDepth = 0;
    }

    /**
     * Starts a new query: stores the parameters and clears every result field except fpHitPos and
     * fpHitNormal, which only count once hit is set.
     */
    public void set(int reqFlags, int typeFlags, int ignoreObjID)
    {
        this.reqFlags = reqFlags;
        this.typeFlags = typeFlags;
        this.ignoreObjID = ignoreObjID;
        this.hit = false;
        this.inSolidSpace = false;
        // In 16.16 fixed point 0x20000 is 2.0, beyond the 0..1 ray, so any real hit with t up to
        // 1.0 compares lower and replaces it when hits are sorted.
        this.fpHitRayT = 0x20000; //meaning it hit at ray_t = 2, completely passing through the ray
        this.hitFloorLayer = -1;
        this.hitObj = null;
        this.deepContact = false;
        this.contacts[0].reset();
        this.contacts[1].reset();
        this.fpContactDepth = 0;
    }

    /**
     * Writes into dest's existing arrays and contact objects, so dest keeps its own storage.
     * typeFlags is not copied, and hitObj is shared by reference.
     */
    public void copyTo(CollRequest dest)
    {
        dest.reqFlags       = reqFlags;
        dest.ignoreObjID    = ignoreObjID;
        dest.hit            = hit;
        dest.inSolidSpace   = inSolidSpace;
        dest.fpHitPos[0]    = fpHitPos[0];
        dest.fpHitPos[1]    = fpHitPos[1];
        dest.fpHitNormal[0] = fpHitNormal[0];
        dest.fpHitNormal[1] = fpHitNormal[1];
        dest.fpHitRayT      = fpHitRayT;
        dest.hitFloorLayer  = hitFloorLayer;
        dest.hitObj         = hitObj;
        dest.deepContact    = deepContact;
        contacts[0].copyTo(dest.contacts[0]);
        contacts[1].copyTo(dest.contacts[1]);
        dest.fpContactDepth = fpContactDepth;
    }

    /**
     * Merges only when this request is deeper than dest; otherwise dest is left as it was. After a
     * merge dest takes this depth, and its weights and hit normal are recomputed.
     */
    public void addContactsTo(CollRequest dest)
    {
        if (fpContactDepth > dest.fpContactDepth)
        {
            contacts[0].addTo(dest.contacts[0]);
            contacts[1].addTo(dest.contacts[1]);
            dest.fpContactDepth = (fpContactDepth > dest.fpContactDepth) ? fpContactDepth : dest.fpContactDepth;
            dest.updateWeightedContactDepth(); //will force the correct weights onto the new contact points and update hit normal
        }
    }

    /**
     * Scales each contact point so the weighted depths add up to the deepest depth, and points
     * fpHitNormal along the contact that holds the deepest point. E.g. depths 0x8000 and 0x18000
     * (0.5 and 1.5) give a total of 2.0 and a scale of 0.75. The weighted depths are then 0.375
     * and 1.125, which sum to 1.5.
     */
    public void updateWeightedContactDepth()
    {
        int i, j;
        int fpTotal;
        int fpWeightScale;
        int fpDeepest;
        int fpDepth;
        int depthIndex;

        fpTotal = 0;
        fpDeepest = 0;
        depthIndex = -1;
        for (i=0; i < 2; i++)
        {
            CollContact contact = contacts[i];
            for (j=0; j < contact.numPoints; j++)
            {
                fpDepth = contact.fpDepth[j];
                // The first point always claims the index. Later points take it only when strictly
                // deeper, so a tie keeps the earlier contact.
                if (depthIndex < 0 || fpDepth > fpDeepest)
                    depthIndex = i;
                fpDeepest = (fpDeepest > fpDepth) ? fpDeepest : fpDepth;
                fpTotal += fpDepth;
            }
        }
        // Guards the division when there are no points or every depth is zero; all weighted depths
        // then come out 0.
        if (fpTotal == 0)
            fpWeightScale = 0;
        else
            fpWeightScale = (int)(((long)fpDeepest << 16)/((long)fpTotal));

        for (i=0; i < 2; i++)
        {
            CollContact contact = contacts[i];
            for (j=0; j < contact.numPoints; j++)
            {
                contact.fpWeightedDepth[j] = (int)(((long)contact.fpDepth[j] * (long)fpWeightScale) >> 16);
            }
        }

        //update contact depth global
        fpContactDepth = fpDeepest;

        //update hit normal
        //this is the direction the ship should travel to separate from level
        if (depthIndex == 0)
        {
            // Contact 0's normal is used as is and contact 1's is reversed. With no points at all
            // neither branch runs and the previous hit normal stays.
            fpHitNormal[0] = contacts[0].fpNormal[0];
            fpHitNormal[1] = contacts[0].fpNormal[1];
        }
        else if (depthIndex == 1)
        {
            fpHitNormal[0] = -contacts[1].fpNormal[0];
            fpHitNormal[1] = -contacts[1].fpNormal[1];
        }
    }
}

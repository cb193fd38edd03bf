/*
 * Defines a stationary sentry human with the president animation set and a large abduct reward.
 */
package com.dorbeno.j2me.game;

import com.dorbeno.j2me.lib.sys.FixedPoint;

public class ObjPresident extends ObjHuman {

    public static final int cPointsAbduct = 50000;
    public static final int cfpHealthAbduct = FixedPoint.stringToFP("300");
    public static final String strAbduct = getFullAbductString("PRESIDENT");

    public void reset() {
        super.reset();
    }

    public void initNewObj() {
        // isSentry is set before the common init so that it sees it. The wander range and both
        // speeds are zero, and 25000 points are passed.
        this.isSentry = true;
        this.initHumanCommon(AnimData.eAnimSetPresident, eAnimStateWalk, eAIStateWander, 25000, ObjPresident.cfpHealthAbduct, 0, 0, 0, 0, eAbductTypeOrange, eGrabPriorityAbductHuman);
    }

    public String getAbductString() {
        return ObjPresident.strAbduct;
    }
}

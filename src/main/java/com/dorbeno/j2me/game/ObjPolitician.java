/*
 * Defines a civilian walker in a suit whose walk and run speeds are picked at random within fixed
 * ranges when it spawns. The abduct string is built once from a fixed label.
 */
package com.dorbeno.j2me.game;

import com.dorbeno.j2me.lib.sys.FixedPoint;

public class ObjPolitician extends ObjHuman {
    /**
     * Walk speed is drawn between 4.0 and 5.0, and run speed between 10.0 and 12.0, in 16.16.
     */
    public static final int cfpWalkSpeedMin = FixedPoint.stringToFP("4");
    public static final int cfpWalkSpeedMax = FixedPoint.stringToFP("5");
    public static final int cfpRunSpeedMin = FixedPoint.stringToFP("10");
    public static final int cfpRunSpeedMax = FixedPoint.stringToFP("12");
    public static final int cfpWanderRange = FixedPoint.stringToFP("16");
    public static final int cPointsAbduct = 5000;
    public static final int cfpHealthAbduct = FixedPoint.stringToFP("112");
    public static final String strAbduct = getFullAbductString("POLITICIAN");

    public void reset() {
        super.reset();
    }

    public void initNewObj() {
        // Speeds are rolled once per spawn. Only subType 1 becomes abductable (purple) with abduct
        // grab priority; every other subtype uses the generic human priority. The call passes 2500
        // as a literal.
        this.initHumanCommon(AnimData.eAnimSetCivilianSuitMale, eAnimStateWalk, eAIStateWander, 2500, cfpHealthAbduct, 0, cfpWanderRange, GameLogic.randRange(cfpWalkSpeedMin, cfpWalkSpeedMax), GameLogic.randRange(cfpRunSpeedMin, cfpRunSpeedMax), (this.subType == 1) ? eAbductTypePurple : eAbductTypeNone, (this.subType == 1) ? eGrabPriorityAbductHuman : eGrabPriorityGenericHuman);
    }

    public String getAbductString() {
        return ObjPolitician.strAbduct;
    }
}

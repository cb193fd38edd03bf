/*
 * Holds two contacts and the two objects they belong to, with one normal and depth; reset clears
 * both contacts and drops the object references.
 */
package com.dorbeno.j2me.game;

public class CollContactPair {

	CollContact[]	contacts;
	GameObj[]		objs;
	int[]			fpNormal;
	int 			fpContactDepth;

	public CollContactPair() {
		
		int i;
		
		contacts = new CollContact[2];
		objs 	= new GameObj[2];
		
		fpNormal = new int[2];

		for(i=0; i<2; i++) {
			contacts[i] = new CollContact();
		}
		
		reset();
		
	}
	
	public void reset() {
		
		int i;
		
		for(i=0; i<2; i++) {
			contacts[i].reset();
			objs[i] = null;
		}
		
		fpContactDepth = 0;
		fpNormal[0] = fpNormal[1] = 0;
		
	}
}

package com.dorbeno.j2me.game;

import java.io.DataInputStream;
import java.io.DataOutputStream;

/**
 * This code spawns fighter jets. It also generates warnings up to a certain
 * height.
 */
class PlaneManager {
  // limits
  public static final int cMaxJets            = 4;
  
  /**
   * All cfp values are 16.16 fixed point, where 65536 is 1.0. This one is 0.5.
   */
  public static final int  cfpJetSpawnTime   = (1*65536)/2;
  public static final int  cfpJetSpawnHeightLow = 12*65536;
  public static final int  cfpJetSpawnHeightNormal = 50*65536;
  public static final int  cfpSpawnMarginX   = 12*65536;
  public static final int  cfpMinJetSpawnGroundHeight 
                                              = 32*65536;
  public static final int  cfpSpawnRangeY0   = -8*65536;
  /**
   * The vertical spawn offset is drawn from -8.0 to 2.0.
   */
  public static final int  cfpSpawnRangeY1   = (1+1)*65536;
  // temp vars
  public static int[] tempPos = new int[2];
  public static int[] tempPos2 = new int[2];
  /**
   * The camera is compared with "<", so a smaller Y is higher. The warning height 96 is reached
   * before the spawn height 72, so warnings begin before any jet appears.
   */
  public static final int cfpFixedSpawnHeight = 72*65536;
  public static final int cfpFixedWarningHeight = 96*65536;
  /**
   * The warning message repeats at most once per 5.0 time units.
   */
  public static final int cfpWarnLimitTime = 5*65536;
  
  // Helper Pointers
  public static PlaneManager    instance = null;
  public static World           world = null;
  public static GameLogic       game = null;
  
  // flags
  public boolean    shouldPlanesSpawn;
  
  // vars
  public int        fpSpawnTimer;
  public int        fpWarnLimitTimer;
  
  // Object ref
  public ObjFighterJet[]   jets = new ObjFighterJet[ cMaxJets ];
  
  
  /* --- Main Functions --- */
  
  // constructors
  public PlaneManager()
  {
		// set pointer to this instance
		instance = this;
		
		// reset class (prepare resources for use)
		reset();
  }
  
  
  // reset
  public void reset()
  {    
    // reset level data
    resetLevel();
  }
  
  
  // reset level
  public void resetLevel()
  {
    int i;
    
    for( i=0; i<cMaxJets; i++ )
    {
      jets[i] = null;
    }

    // reset timer variables
    fpSpawnTimer = 0;
    fpWarnLimitTimer = 0;

    // set flags
    shouldPlanesSpawn = true;
  }
  
  // process
  public void process()
  {
    // only spawn jets when player is alive (game state 2)
    if( shouldPlanesSpawn && PlaneManager.game.gameState == GameLogic.eStateGameplay )
    {
      // first off, check if world has reached a high-enough altitude for
      // jets to spawn in the sky
      boolean bHighEnoughToSpawn = TiledLevel.fpGameCameraY < cfpFixedSpawnHeight;
      boolean bHighEnoughForWarning = TiledLevel.fpGameCameraY < cfpFixedWarningHeight ;
            
      // update timers
      fpSpawnTimer = fpSpawnTimer - GameApp.fp_deltatime < 0 ? 0 : fpSpawnTimer - GameApp.fp_deltatime;
      // Timers count down and stop at exactly 0. The "== 0" tests below depend on this clamp.
      fpWarnLimitTimer = fpWarnLimitTimer - GameApp.fp_deltatime < 0 ? 0 : fpWarnLimitTimer - GameApp.fp_deltatime;
      
      // inform player about whether he/she is near deathzone, for seagull animation control
      if( bHighEnoughForWarning )
      {
        PlaneManager.game.player.notifyNearDeathZone();
      }
      
      // but only take any action if isDeathZoneNotDisplayingWarning (no death zone displaying a warning currently)
      // so we don't get the warnings flickering off and on (at border of a deathzone and outside of all deathzones)
      int deathZone = PlaneManager.game.spawnerManager.isInDeathZoneWarningRange();
      // -1 means no death zone is in warning range.
      boolean bIsAnyDeathZone = ( deathZone != -1 );
      boolean bIsDeathZoneNotDisplayingWarning = true;
      if( bIsAnyDeathZone ) bIsDeathZoneNotDisplayingWarning = 
        PlaneManager.game.spawnerManager.deathZoneWarnings[ deathZone ][0].equalsIgnoreCase( "" )
        ;
      
      // The timer is restarted right after the message, which keeps it from showing every frame.
      if( fpWarnLimitTimer == 0 && bHighEnoughForWarning && bIsDeathZoneNotDisplayingWarning )
      {
        GameApp.gameScreen.addWorldTextMessageFixed( "Too high! You will be shot down!", 0xffff4040, false );
        fpWarnLimitTimer = cfpWarnLimitTime;
      }
      
      // At most one jet spawns per call, because the loop returns at the first free slot. Deleted
      // jets in later slots stay until a later pass or checkDeletedObjs.
      if( fpSpawnTimer==0 && bHighEnoughToSpawn )
      {
        // update all planes and find an empty plane
        int i;

        for( i=0; i<cMaxJets; i++ )
        {
          if( jets[ i ] == null )
          {
            // i points to empty position!
            // find position where to spawn plane
            ObjFighterJet plane = (ObjFighterJet)world.allocateGameObj( GameObj.eObjFighterJet );
            
            {
              // The plane starts one margin outside the left or right edge of the visible
              // rectangle, with the side picked at random.
              int x0=game.rectVisible[0] - cfpSpawnMarginX;
              int x1=game.rectVisible[0]+game.rectVisible[2] + cfpSpawnMarginX;
              tempPos[0] = GameLogic.randBoolean( ) ? x0 : x1;
              tempPos[1] = game.player.fpPos[1];
              int fpGroundHeight = world.getGroundHeight( tempPos, 1797, 4*2, -1 );
              // This takes the higher of the player's Y and 32.0 above the ground, so a low-flying
              // player does not put the jet near the ground.
              tempPos[1] = game.player.fpPos[1] < fpGroundHeight - cfpMinJetSpawnGroundHeight ? game.player.fpPos[1] : fpGroundHeight - cfpMinJetSpawnGroundHeight;
              tempPos[1] += GameLogic.randRange( cfpSpawnRangeY0, cfpSpawnRangeY1 );
              // no spawner; elite jets are never spawned here
              boolean spawnElite = false;
              // spawnElite is always false here, so the last argument is always 0.
              plane.initNewObj( tempPos, null, spawnElite ? 1 : 0 );
              
              // place plane in objs list
              jets[i] = plane;
              
              // reset time spawn timer
              fpSpawnTimer = cfpJetSpawnTime;
            }
            
            // we're done
            return;
          } else
          {
            // plane refernce is in use

            // but first, check if plane has been deleted,
            // if so, remove reference to it...
            if( jets[i].deleted )
            {
              // remove reference to plane
              jets[i] = null;
            }
          }
        }
      }
    }
  }
  
  
  // routine checks for deleted objects and deletes them
  public void checkDeletedObjs()
  {
    int i;
    
    for( i=0; i<cMaxJets; i++ )
    {
      if( jets[i] != null && jets[i].deleted )
      {
        // remove reference to plane
        jets[i] = null;
      }
    }
  }
  

  /**
   * Only the spawn flag is saved, as an int. Timers and jets are not, and loadState must read the
   * same single int.
   */
  public void saveState( DataOutputStream outputStream )
  {
    try
    {
      outputStream.writeInt( shouldPlanesSpawn ? 1 : 0 );
    } catch( Exception ex )
    {
      // do nothing, at least we continue with the program!
    }
  }

  
  /**
   * If the read fails, shouldPlanesSpawn keeps its current value.
   */
  public void loadState( DataInputStream inputStream )
  {
    try
    {
      shouldPlanesSpawn = inputStream.readInt() != 0;
    } catch( Exception ex )
    {
      // do nothing, at least we continue with the program!
    }
  }
  
  
  
} // end of class

/*
 * Runs the game's application lifecycle. init builds the front end, starts background loading and
 * sets up in-app billing; load restores options, mission state and the save-game flag, then marks
 * loading finished. Pausing and shutdown write mission state, options and the current game through
 * autoSave, which shares the GameApp.class lock with per-frame front-end processing. Purchases
 * start in tryBuyItem and come back asynchronously through the inner purchase observer, which
 * reports each outcome to the front end's purchase screen. Saved data lives in three private
 * files: options.bin, missions.bin and savegame.bin.
 */
package com.dorbeno.j2me.game;

import android.os.Handler;
import android.provider.Settings;
import android.util.Log;

import com.elvalia.iap.BillingService;
import com.elvalia.iap.Consts;
import com.elvalia.iap.PurchaseObserver;
import com.elvalia.iap.ResponseHandler;
import com.dorbeno.j2me.lib.gfx.BaseScreen;
import com.dorbeno.j2me.lib.sys.Application;
import com.dorbeno.j2me.lib.sys.FixedPoint;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.StringTokenizer;

import javax.microedition.midlet.MIDlet;

public class GameApp extends Application {
    public static GameScreen gameScreen = null;
    public static FrontEnd frontEnd = null;
    public static ParallaxObjects parallaxObjects = null;
    public static Effects effects = null;
    public static OpenFeintManager ofm = null;
    /**
     * Starts from the synchronous check in initBilling; the observer's onBillingSupported callback
     * can later clear it, but nothing here sets it back to true.
     */
    public static boolean billingAvailable = false;
    public static boolean airplaneMode = false;
    private static BillingService billingService;
    /**
     * True when load found a version-3 save with a game in progress; while it stays true, saveGame
     * writes nothing, so that save is left untouched.
     */
    public static boolean continueGameAvailable = false;
    /**
     * Set as the very last step of load; pauseApp ends the process if it is still false.
     */
    public static boolean finishedLoading = false;
    private Handler handler;
    private fgolPurchaseObserver purchaseObserver;
    /**
     * Indexed by tryBuyItem, so valid purchase indexes are 0 to 2.
     */
    public static String[] iapKeyNames = {"com.fgolgol.grabatron.armour", "com.fgolgol.grabatron.insane", "com.fgolgol.grabatron.10nukes"};

    private enum Managed {MANAGED, UNMANAGED}

    public void init() {
        FixedPoint.startup();
        BaseScreen.setDefaultRes(480, 320);
        frontEnd = new FrontEnd();
        parallaxObjects = new ParallaxObjects();
        effects = new Effects();
        frontEnd.setBackgroundColour(0xffffffff);
        BaseScreen.setCurrent(frontEnd);
        backgroundLoad();
        initBilling();
    }

    /**
     * billingService is static and can outlive an earlier GameApp instance, so any old service is
     * reset before a new one replaces it.
     */
    private void initBilling() {
        purchaseObserver = new fgolPurchaseObserver(handler);
        if (billingService != null) {
            billingService.reset();
        }
        billingService = new BillingService();
        billingService.setContext(this);
        // Registering the observer lets the billing responses reach the callbacks in the inner
        // class below.
        ResponseHandler.register(purchaseObserver);

        if (!billingService.checkBillingSupported()) {
            billingAvailable = false;
        } else billingAvailable = true;

        // Airplane mode is read once, here; tryBuyItem relies on this cached value and does not
        // re-read the setting.
        setAirplaneMode();
    }

    /**
     * Startup steps run in a fixed order; exceptions from front-end startup or GameScreen
     * construction are printed and do not stop the remaining steps.
     */
    public void load() {
        loadOptions();
        GameSoundManager.load();
        try {
            frontEnd.startup();
        } catch (Exception e) {
            e.printStackTrace();
        }
        Application.printMemoryStatus();
        frontEnd.loadTitleScreen();
        try {
            gameScreen = new GameScreen();
        } catch (Exception e) {
            e.printStackTrace();
        }

        // autoLoad reads options.bin a second time and then restores mission state from
        // missions.bin.
        autoLoad();

        // Passing true reads only the savegame header, so this records whether a resumable game
        // exists without loading its state.
        continueGameAvailable = loadGame(true);
        // ofm is set only by initOpenFeint; it must already exist when load reaches this line.
        ofm.login();
        finishedLoading = true;
    }

    public void process() {
        if (Application.loaded) {
            // Takes the same monitor as the static synchronized autoSave and saveGame, so a save
            // cannot run in the middle of a front-end frame.
            synchronized (GameApp.class) {
                frontEnd.process();
            }
        }
    }

    public void startApp() {
        if (applicationPaused)
            unPause();
    }

    public void pauseApp() {
        hasFocus = false;
        // A pause before loading has finished ends the process at once, so nothing is saved in
        // that case.
        if (!finishedLoading) {
            System.exit(0);
        }
        // Sound and ofm are told only on the first pause; repeated pause calls still autosave each
        // time.
        if (!applicationPaused) {
            GameSoundManager.pause();
            ofm.onPauseApp();
        }
        autoSave();
        applicationPaused = true;
    }

    public void unPause() {
        if (applicationPaused) {
            applicationPaused = false;
            GameSoundManager.unpause();
            // If play was showing and not already paused, the pause control is fired, so the game
            // comes back in its paused state instead of running on immediately.
            if (FrontEnd.currentContainer == gameScreen) {
                if (!GameScreen.isPaused())  //Trigger the Pause button.
                    GameScreen.ctrlMenu.execute();
            }
        }
        // Runs on every unPause call, including when the app was not paused.
        ofm.onResumeApp();
    }

    public void destroyApp(boolean unconditional) {
        try {
            // Saving needs a finished load; any exception, including one from super.destroyApp, is
            // printed and swallowed.
            if (Application.loaded) {
                GameSoundManager.shutDown();
                autoSave();
            }

            super.destroyApp(unconditional);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    ///////////////////////
    // AUTO LOAD/SAVING: //
    ///////////////////////

    public static void loadOptions() {
        // A missing or unreadable options.bin is ignored, which leaves the front end's options as
        // they were.
        try {
            FileInputStream instream = instance.openFileInput("options.bin");
            DataInputStream dis = new DataInputStream(instream);
            frontEnd.loadOptions(dis);
            instream.close();
        } catch (Exception e) {}
    }


    public static void autoLoad() {
        loadOptions();

        try {
            // If missions.bin is missing or fails to read, mission state is initialised fresh.
            FileInputStream instream = instance.openFileInput("missions.bin");
            DataInputStream dis = new DataInputStream(instream);
            MissionManager.get().loadAchState(dis);
            instream.close();
        } catch (Exception e) {
            MissionManager.get().initAchState();
        }
    }

    public static synchronized void autoSave() {
        try {
            // Each of the three writes has its own failure handling, so a failure in one still
            // lets the others run.
            FileOutputStream outstream = instance.openFileOutput("missions.bin", MODE_PRIVATE);
            DataOutputStream dos = new DataOutputStream(outstream);
            MissionManager.get().saveAchState(dos);
            outstream.close();
        } catch (Exception e) {}

        try {
            FileOutputStream outstream = instance.openFileOutput("options.bin", MODE_PRIVATE);
            DataOutputStream dos = new DataOutputStream(outstream);
            frontEnd.saveOptions(dos);
            outstream.close();
        } catch (Exception e) {}

        saveGame();
    }

    //////////////////////
    // OPENFEINT STUFF: //
    //////////////////////

    public void initOpenFeint() {
        try {
            ofm = OpenFeintManager.create();
            ofm.init(this);
        } catch (Exception e) {}
    }

    public void initGameFeed() {
        if (!crapDevice) {
            try {
                ofm.initGameFeed(this);
            } catch (Exception e) {}
        }
    }

    public void updateGameFeed() {
        if (!crapDevice && ofm != null)
            ofm.updateGameFeed();
    }

    //////////////////////////////////
    // SAVE & LOAD GAME FUNCTIONS: //
    //////////////////////////////////

    public static void outputStreamWriteIntArray(DataOutputStream outputStream, int[] data) {
        // Format: the element count, then each value as a 4-byte int.
        try {
            outputStream.writeInt(data.length);
            for (int i = 0; i < data.length; i++) outputStream.writeInt(data[i]);
        } catch (Exception e) {}
    }

    public static void inputStreamReadIntArray(DataInputStream inputStream, int[] out) {
        try {
            // The stored count drives the loop, so out must hold at least that many elements; if
            // it is shorter, the exception is swallowed and the rest is left unread. Elements past
            // the count are left as they were.
            int len = inputStream.readInt();
            for (int i = 0; i < len; i++) out[i] = inputStream.readInt();
        } catch (Exception e) {}
    }

    public static synchronized void saveGame() {
        if (!continueGameAvailable) {
            try {
                FileOutputStream outstream = instance.openFileOutput("savegame.bin", MODE_PRIVATE);
                DataOutputStream dos = new DataOutputStream(outstream);
                boolean continueGame = GameScreen.game.canSave(); // check there's a game in progress
                // File layout: int version 3, int flag (1 if a game is in progress, 0 if not),
                // then the game state only when the flag is 1.
                dos.writeInt(3); // write the current savefile version
                dos.writeInt(continueGame ? 1 : 0);
                if (continueGame) {
                    GameScreen.game.saveState(dos);
                }
                outstream.close();
            } catch (Exception e) {}
        }
    }

    /**
     * Returns true only for a version-3 file whose flag is nonzero; with onlyCheckExists false, it
     * also loads the state into GameScreen.game. Any read error, including a missing file, gives
     * false.
     */
    public static boolean loadGame(boolean onlyCheckExists) {
        boolean exists = false;
        try {
            FileInputStream instream = instance.openFileInput("savegame.bin");
            DataInputStream dis = new DataInputStream(instream);

            // check the version!
            int version = dis.readInt();
            // A file of any other version counts as no save at all.
            if (version != 3) {
                // don't do anything if it's a different version
                instream.close();
            } else {
                exists = dis.readInt() != 0;
                if (exists  && !onlyCheckExists) {
                    GameScreen.game.loadState(dis);
                }
                instream.close();
            }
        } catch (Exception e) {
            exists = false;
        }
        return exists;
    }

    ////////////////////////////
    // BILLING CALLBACKS..    //
    ////////////////////////////
    private void logProductActivity(String product, String activity) {
        Log.d("@application-package@", product + ": " + activity);
    }

    public static void restorePurchases() {
        // The outcome arrives later in onRestoreTransactionsResponse, which refreshes the purchase
        // screen.
        billingService.restoreTransactions();
    }

    /**
     * Returns 0 once the request is sent, -1 if the build check fails, -2 in airplane mode, and -3
     * when the request itself is rejected. The build check takes priority: in airplane mode on a
     * passing build the result is -2. Because airplaneMode is tested first, requestPurchase is not
     * called at all while it is set.
     */
    public static int tryBuyItem(int iapIndex) {
        String sku = iapKeyNames[iapIndex];
        if (!airplaneMode && buildOk() && billingService.requestPurchase(sku, "Some random payload crap")) {
            Log.d("@application-package@", "Sucessfully requested purchase");
            return 0;

        } else {
            Log.d("@application-package@", "Error requesting purchase");
            if (!buildOk()) return -1;
            else {
                if (airplaneMode) return -2;
                else return -3;
            }
        }
    }

    private static boolean buildOk() {
        try {
            StringTokenizer st = new StringTokenizer(MIDlet.marketVersion, ".");
            if (st.countTokens() != 3) return false;
            // Weights the three dotted parts by 100, 10 and 1: "1.0.0" gives 100 and passes,
            // "0.9.9" gives 99 and fails. A version without exactly three parts, or with a
            // non-numeric part, returns false.
            int buildnum = Integer.parseInt(st.nextToken()) * 100 + Integer.parseInt(st.nextToken()) * 10 + Integer.parseInt(st.nextToken());
            return (buildnum >= 100);
        } catch (Exception e) {return false;}
    }

    private void setAirplaneMode() {
        // The setting defaults to 0 (off) when it is absent.
        airplaneMode = Settings.System.getInt(this.getApplicationContext().getContentResolver(),
                Settings.System.AIRPLANE_MODE_ON, 0) != 0;
    }

    private class fgolPurchaseObserver extends PurchaseObserver {
        public fgolPurchaseObserver(Handler handler) {
            super(GameApp.instance, handler);
        }

        @Override
        public void onBillingSupported(boolean supported) {
            Log.i("@application-package@", "supported: " + supported);
            // Only an unsupported result changes state; a supported callback just logs.
            if (!supported) {
                billingAvailable = false;
                System.out.println(" BILLING NOT AVAILABLE (IN GAMEAPP)");
            }
        }

        @Override
        public void onPurchaseStateChange(Consts.PurchaseState purchaseState, String itemId,
                                          int quantity, long purchaseTime, String developerPayload) {
            Log.i("@application-package@", "onPurchaseStateChange() itemId: " + itemId + " " + purchaseState);

            if (developerPayload == null) {
                logProductActivity(itemId, purchaseState.toString());
            } else {
                logProductActivity(itemId, purchaseState + "\n\t" + developerPayload);
            }

            // A completed purchase hands the item id to the purchase screen; every other state
            // just refreshes that screen.
            if (purchaseState == Consts.PurchaseState.PURCHASED) {
                System.out.println(">>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>> PURCHASED: " + itemId);
                frontEnd.screenIAP.purchaseComplete(itemId);
            } else frontEnd.screenIAP.purchasesUpdated();
        }

        @Override
        public void onRequestPurchaseResponse(BillingService.RequestPurchase request,
                                              Consts.ResponseCode responseCode) {
            Log.d("@application-package@", request.mProductId + ": " + responseCode);
            // RESULT_OK only means the request reached the server; the final result comes through
            // onPurchaseStateChange.
            if (responseCode == Consts.ResponseCode.RESULT_OK) {
                Log.i("@application-package@", "purchase was successfully sent to server");
                logProductActivity(request.mProductId, "sending purchase request");
            } else if (responseCode == Consts.ResponseCode.RESULT_USER_CANCELED) {
                Log.i("@application-package@", "user canceled purchase");
                logProductActivity(request.mProductId, "dismissed purchase dialog");
                frontEnd.screenIAP.purchasesUpdated();
            } else {
                Log.i("@application-package@", "purchase failed");
                logProductActivity(request.mProductId, "request purchase returned " + responseCode);

                frontEnd.screenIAP.purchasesUpdated();
            }
        }

        @Override
        public void onRestoreTransactionsResponse(BillingService.RestoreTransactions request,
                                                  Consts.ResponseCode responseCode) {
            if (responseCode == Consts.ResponseCode.RESULT_OK) {
                Log.d("@application-package@", "completed RestoreTransactions request");
            } else {
                Log.d("@application-package@", "RestoreTransactions error: " + responseCode);
            }
            // The purchase screen is refreshed whatever the response code.
            frontEnd.screenIAP.purchasesUpdated();
        }

    }
}

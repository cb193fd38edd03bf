/*
 * Runs a MIDlet-style game inside an Android Activity, mapping Activity lifecycle callbacks onto
 * the startApp and pauseApp hooks and starting FlurryAgent sessions on start and ending them on
 * stop. On first start it shows a GLQueryView; finishedLoading later swaps it for a GLGameView.
 * The swap is triggered either by a second onStart or by the static doFinishedLoading flag, which
 * the accelerometer callback checks. The same listener smooths accelerometer readings, keeps a
 * short history of them and turns them into tilt angles relative to a calibrated pose. A screen
 * wake lock is held between onResume and onPause.
 */
package javax.microedition.midlet;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.PowerManager;
import android.os.Vibrator;
import android.view.Window;
import android.view.WindowManager;

import com.flurry.android.FlurryAgent;
import com.kuguo.pushads.PushAdsManager;
import com.openfeint.api.R;
import com.dorbeno.j2me.lib.sys.Application;

import java.util.List;

//-----------------------------------------------------------------------------

public class MIDlet extends Activity
{
	public static GLQueryView qview;
	public GLGameView view;
	
	public static Vibrator vibrator;
	
	public static String strFlurryID = "YOUR_FLURRY_API_KEY";

    private static String ICICLE_KEY = "@application-package@-view";
    
    public static String marketVersion = "9.9.9";

	@Override
	public void onCreate(Bundle icicle)
	{			
		super.onCreate(icicle);	

		PushAdsManager.receivePushMessage(this);
        
		requestWindowFeature (Window.FEATURE_NO_TITLE);
		getWindow ().setFlags (WindowManager.LayoutParams.FLAG_FULLSCREEN,
							   WindowManager.LayoutParams.FLAG_FULLSCREEN);
		
		vibrator = (Vibrator)getSystemService(Context.VIBRATOR_SERVICE);		
		
		// firstTime is static, so sensor setup, initOpenFeint and checkCrapDevice run once per
		// process rather than once per Activity instance.
		if (firstTime)
		{
			initSensor();
			initOpenFeint();
			checkCrapDevice();
			firstTime = false;
		}

        // On a restore, the presence of the nested bundle under ICICLE_KEY decides between
        // startApp and pauseApp; a fresh launch calls neither here and relies on onResume.
        if (icicle != null)
		{
            Bundle state = icicle.getBundle(ICICLE_KEY);
            if (state != null)
                startApp();
			else
				pauseApp();			   
		}		
		
		setMarketVersion();
	}

	public void onDestroy()
	{
		if (mWakeLock != null)
		{
			if (mWakeLock.isHeld()) mWakeLock.release();
			mWakeLock = null;
		}
		
		super.onDestroy();
	}

    //------------------------------------------------01 startup back end
    //
	public String getVersionString()
	{		
		return getString(R.string.user_version);
	}
	public void initOpenFeint() { }
	
	//-----------------------------------------------------------------------------

    public void initGameFeed() { }
    public void updateGameFeed() { }

	//-----------------------------------------------------------------------------
	
	protected void onStart()
	{	
		super.onStart();
		
		FlurryAgent.onStartSession(this, strFlurryID);
		
		// loaded is static, so only the first onStart in the process builds the query view; any
		// later onStart goes straight to the game view.
		if (!loaded)
		{
			loaded = true;
			
			setContentView(R.layout.query_layout);
		
			qview = (GLQueryView)findViewById(R.id.queryview);
			// getIdentifier returns 0 when the name does not resolve, and setBackgroundResource(0)
			// then clears the background.
			int bg = this.getResources().getIdentifier("@style/Theme.None", null, null);
			qview.setBackgroundResource(bg);
			
			qview.startAnimation();
			
			qview.onResume();
		}
		else
		{
			finishedLoading();
		}
	}
	
	protected void onStop()
    {
        super.onStop();
		FlurryAgent.onEndSession(this);
    }
	
	protected void onPause()
	{		
		super.onPause();
		
		// onPause undoes what onResume set up: the sensor listener, the wake lock, then the app
		// and both views.
		SensorManager fm = (SensorManager)getSystemService(SENSOR_SERVICE);
		fm.unregisterListener(sensorListener);			
		
		if (mWakeLock != null)
		{
			if (mWakeLock.isHeld()) mWakeLock.release();
			mWakeLock = null;
		}
		
		pauseApp();
		
		if (view != null) view.onPause();
		if (qview != null) qview.onPause();
	}
	
	public void onWindowFocusChanged(boolean hasFocus)
	{
		Application.hasFocus = hasFocus;

		super.onWindowFocusChanged(hasFocus);
	}
	
	protected void onResume()
    {		
		super.onResume();
		
		SensorManager fm = (SensorManager)getSystemService(SENSOR_SERVICE);
		fm.registerListener(sensorListener, fm.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_GAME);			
		
		// The lock is created and acquired only when none is held, and onPause and onDestroy null
		// it after release, so each resume acquires at most one lock.
		if (mWakeLock == null)
		{
			PowerManager pm = (PowerManager)getSystemService(Context.POWER_SERVICE);
			mWakeLock = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK, "My Tag");
			mWakeLock.acquire();
		}
		
        startApp();	    
		
		if (view != null) view.onResume();
		if (qview != null) qview.onResume();
		
		Application.gc();
    }
		
	public void finishedLoading()
	{
		if (qview != null)
		{
			// The kill flag and the pause stop the query renderer; the loop then polls every 100
			// ms until GLQueryRenderer.inFrame is false, so the layout is replaced only after any
			// frame in progress has ended.
			GLQueryRenderer.kill = true;
			qview.onPause();
			while (true)
			{
				try		{ Thread.sleep(100); }
				catch (Exception e) { }
				if (!GLQueryRenderer.inFrame) break;
			}
		}
		
		setContentView(R.layout.game_layout);
		
		view = (GLGameView)findViewById(R.id.gameview);
		int bg = this.getResources().getIdentifier("@style/Theme.None", null, null);
		view.setBackgroundResource(bg);
		
		view.startAnimation();
		
		view.onResume();
		
		initGameFeed();
		
		// Clearing the static reference stops onPause and onResume from driving the discarded
		// query view.
		qview = null;
	}
	
	//-----------------------------------------------------------------------------
 
    static final int cSensorWindow		= 300;
    static final int cSensorStep		= 100;
    /**
     * 300 / 100 gives 3 history slots.
     */
    static final int cSensorNumSteps	= cSensorWindow/cSensorStep;
	/**
	 * Slot 2 holds the newest filtered reading; every 100 ms the slots shift toward 0, so slot 0
	 * lags it by about two steps, roughly 200 ms.
	 */
	static float sensorSteps[][] = new float[cSensorNumSteps][3];
				
	public static float sensorVals[]	= new float[3];
	
	/**
	 * Besides smoothing readings, this callback performs the deferred switch to the game view and
	 * calls updateGameFeed on every event, however frequent.
	 */
	private final SensorEventListener sensorListener = new SensorEventListener()
	{
		// Integer division makes this 16 ms, so at most about 60 filter updates per second reach
		// updateSensor.
		final long cMillisBetweenUpdates = 1000/60;
		            long lastUpdate = 0;
		
		long lastStep = 0;
		
		public void onSensorChanged(SensorEvent event)
		{
			// The flag is cleared before the call, so one request causes exactly one switch.
			if (doFinishedLoading)
			{
				doFinishedLoading = false;
				finishedLoading();
			}
			
			updateGameFeed();
			
			if (System.currentTimeMillis() - lastUpdate >= cMillisBetweenUpdates)
				{
					updateSensor(event.values[0], event.values[1], event.values[2]);
					
					lastUpdate = System.currentTimeMillis();
					
					sensorSteps[cSensorNumSteps-1][0] = sensorVals[0];
					sensorSteps[cSensorNumSteps-1][1] = sensorVals[1]; 
					sensorSteps[cSensorNumSteps-1][2] = sensorVals[2];
				}
			
			if (System.currentTimeMillis() - lastStep >= cSensorStep)
				{
					// Copies slot i+1 into slot i for i = 0 and 1, dropping the oldest reading.
					for (int i=0;i<cSensorNumSteps-1;i++)
						{
							sensorSteps[i][0] = sensorSteps[i+1][0];
							sensorSteps[i][1] = sensorSteps[i+1][1];
							sensorSteps[i][2] = sensorSteps[i+1][2];
						}
					
					lastStep = System.currentTimeMillis();
				}
				
			if (System.currentTimeMillis() - lastPrint >= cMillisBetweenPrint)
				{											
					lastPrint = System.currentTimeMillis();
				}			
		}
	
		//------------------------------
		
		final long cMillisBetweenPrint = 1000;		
		      long lastPrint = 0;
		  
		//------------------------------
		
		public void onAccuracyChanged(Sensor sensor, int accuracy) { }
	};    
	/**
	 * Each new sample weighs 0.4 against 0.6 for the previous value; with an old value of 0 and
	 * raw readings of 10, the value goes 4, then 6.4.
	 */
	static final float cLowPassFilter = 0.4f;
	
	/**
	 * nmat is rebuilt from every filtered reading; cmat holds the transpose of nmat taken at
	 * calibration time.
	 */
	private static float nmat[][] = new float[3][3];
	private static float cmat[][] = new float[3][3];
	
	/**
	 * Both entries lie in -1..1, being the angles in radians divided by pi.
	 */
	public static float sensorTilt[]	= new float[2];

	public static boolean doFinishedLoading = false;	
    protected PowerManager.WakeLock mWakeLock;	
	public static boolean firstTime = true;
	public static boolean loaded = false;
	
	/**
	 * Set on every matrix rebuild; the calibrate flag makes calibrateSensor keep its previous pose
	 * when the normalized z component is below 0.475.
	 */
	public static boolean dodgyCurrentSensorPosition = false;
	public static boolean dodgyCalibratePosition = false;	
		
	/**
	 * Seeds the filter with (0, 0, 1), which yields an identity nmat and so an identity
	 * calibration before any real reading arrives.
	 */
	private void initSensor()
	{
		sensorVals[0] = 0;
		sensorVals[1] = 0;
		sensorVals[2] = 1;
		
		getSensorMatrix(nmat, sensorVals);
		calibrateSensor();
	}
	
	public void updateSensor(float x, float y, float z)
	{
		sensorVals[0] = (cLowPassFilter*x + ((1-cLowPassFilter) * sensorVals[0]));
		sensorVals[1] = (cLowPassFilter*y + ((1-cLowPassFilter) * sensorVals[1]));
		sensorVals[2] = (cLowPassFilter*z + ((1-cLowPassFilter) * sensorVals[2]));
		
		getSensorMatrix(nmat, sensorVals);
		
		float v[] = new float[3];
		
		// Multiplies the current matrix by row 1 of the calibrated matrix; in the calibrated pose
		// the rows are orthonormal, so v becomes (0, 1, 0).
		v[0] = nmat[0][0] * cmat[0][1] + nmat[0][1] * cmat[1][1] + nmat[0][2] * cmat[2][1];
		v[1] = nmat[1][0] * cmat[0][1] + nmat[1][1] * cmat[1][1] + nmat[1][2] * cmat[2][1];
		v[2] = nmat[2][0] * cmat[0][1] + nmat[2][1] * cmat[1][1] + nmat[2][2] * cmat[2][1];
		
		float angle[] = new float[3];				
				
		// With v = (0, 1, 0) both angles are atan2(0, 1) = 0, so the calibrated pose reads as zero
		// tilt.
		angle[0] = (float)Math.atan2(-v[0], v[1]);
		angle[1] = (float)Math.atan2(-v[2], v[1]);	
		
		if (angle[0] < -(float)Math.PI) angle[0] += 2 * (float)Math.PI; else if (angle[0] > (float)Math.PI) angle[0] -= 2 * (float)Math.PI;
		if (angle[1] < -(float)Math.PI) angle[1] += 2 * (float)Math.PI; else if (angle[1] > (float)Math.PI) angle[1] -= 2 * (float)Math.PI;
		
		float spin = (float)(1.0 / Math.PI);
		angle[0] *= spin;
		angle[1] *= spin;		
		
		sensorTilt[0] = angle[0];
		sensorTilt[1] = angle[1];
	}
	
	/**
	 * Storing the transpose inverts the orthonormal nmat, so later readings are measured relative
	 * to the pose at this call.
	 */
	public static void calibrateSensor()
	{
		if (!dodgyCalibratePosition)
		{
			cmat[0][0] = nmat[0][0];
			cmat[0][1] = nmat[1][0];
			cmat[0][2] = nmat[2][0];
			cmat[1][0] = nmat[0][1];
			cmat[1][1] = nmat[1][1];
			cmat[1][2] = nmat[2][1];
			cmat[2][0] = nmat[0][2];
			cmat[2][1] = nmat[1][2];
			cmat[2][2] = nmat[2][2];
		}
	}
	
	/**
	 * Current filtered value minus the oldest history slot, i.e. the change over roughly the last
	 * 200 ms on axis i.
	 */
	public static float readSensorDiff(int i)
	{
		return sensorVals[i] - sensorSteps[0][i];
	}
	
	public static void debugPrintMatrix(float mat[][])
	{
	}
	
	/**
	 * Builds an orthonormal basis from the reading: column 1 is (-y, z, x) of the normalized
	 * vector, column 0 is the normalized cross product with (0, 0, 1), and column 2 completes it;
	 * input (0, 0, 1) gives the identity.
	 */
	private void getSensorMatrix(float matp[][], float vect[])
	{
		float rf0 = vect[0];
		float rf1 = vect[1];
		float rf2 = vect[2];
		
		float fa = (float)Math.sqrt(rf0 * rf0 + rf1 * rf1 + rf2 * rf2);		
		
		rf0 /= fa;
		rf1 /= fa;
		rf2 /= fa;		
				
		dodgyCalibratePosition		= Math.abs(rf2) < 0.475f;
		dodgyCurrentSensorPosition	= Math.abs(rf2) < 0.500f;
				
		// row-major 3x3; column 1 is the gravity direction, column 2 starts as the z axis
		float[] rmat = new float[9];
		
		rmat[1] = -rf1;
		rmat[4] = rf2;
		rmat[7] = rf0;
		rmat[2] = 0;
		rmat[5] = 0;
		rmat[8] = 1;
		
		// column 0 = column 1 x column 2
		float[] res = {
			rmat[4] * rmat[8] - rmat[5] * rmat[7],
			rmat[7] * rmat[2] - rmat[8] * rmat[1],
			rmat[1] * rmat[5] - rmat[2] * rmat[4] };
		
		// Column 0 equals (z, y, 0) before this step, so it is scaled by the length of the y and z
		// components.
		fa = (float)Math.sqrt(res[0] * res[0] + res[1] * res[1] + res[2] * res[2]);
		
		res[0] /= fa;
		res[1] /= fa;
		res[2] /= fa;
		
		rmat[0] = res[0];
		rmat[3] = res[1];
		rmat[6] = res[2];
		
		// column 2 = column 0 x column 1
		rmat[2] = rmat[3] * rmat[7] - rmat[4] * rmat[6];
		rmat[5] = rmat[6] * rmat[1] - rmat[7] * rmat[0];
		rmat[8] = rmat[0] * rmat[4] - rmat[1] * rmat[3];		
		
		// Writes the result into the caller's array rather than allocating one, so nmat keeps its
		// identity for calibrateSensor.
		matp[0][0] = rmat[0];
		matp[0][1] = rmat[1];
		matp[0][2] = rmat[2];
		matp[1][0] = rmat[3];
		matp[1][1] = rmat[4];
		matp[1][2] = rmat[5];
		matp[2][0] = rmat[6];
		matp[2][1] = rmat[7];
		matp[2][2] = rmat[8];
	}

    //------------------------------------------------02 startup de facto loader

	public void init() { }
		
	public void repaint() { }	

    //------------------------------------------------03 start

    public void pauseApp() { }
	public void startApp() { }
	public void destroyApp(boolean unconditional) { }
	
    //------------------------------------------------04 exit
        
	public void notifyDestroyed() { }
    public void notifyPaused() { }	

    public void resumeRequest() { }
    
    //------------------------------------------------05 property call

    public String getAppProperty(String key) { return "NOT IMPLEMENTED"; }
	
    //------------------------------------------------06

    public boolean platformRequest(String URL)
	{
		// The URL itself becomes the Flurry event name.
		flurryLog(URL); // LOG THIS INSTANCE
		
		Intent i = new Intent(Intent.ACTION_VIEW);
		Uri u = Uri.parse(URL);
		i.setData(u);
		// startActivity throws if no activity handles the URI; otherwise the method returns true.
		startActivity(i);
		
        return true;
	}

	/**
	 * Passes a null parameter map, so the event carries only its name.
	 */
	public static void flurryLog(String strLog)
	{
		FlurryAgent.onEvent(strLog, null);
	}

	public void checkCrapDevice()
	{
	}

	private void setMarketVersion()
	{
		String strMarketPackage = "";

		Intent intent = new Intent();
		intent.setAction(Intent.ACTION_VIEW);

		Uri testURI = Uri.parse("market://search?q=foo");
		intent.setData(testURI);

		List<ResolveInfo> matches = getPackageManager().queryIntentActivities(intent, 0);
		// Only the last match with a space in its toString survives; for text such as "A b.c.D" it
		// keeps "b.c.D", then cuts at the last dot to "b.c".
		for (ResolveInfo info : matches)
		{
			int at = info.toString().indexOf(' ');
			if (at != -1)
			{
				strMarketPackage = info.toString().substring(at+1);
				at = strMarketPackage.lastIndexOf('.');
				strMarketPackage = strMarketPackage.substring(0, at);
			}
		}

		System.out.println(">>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>> MARKET PACKAGE: "+strMarketPackage);

		// bExists is only printed; the version lookup below runs whether or not the package was
		// found.
		boolean bExists = false;
		try
		{
			getPackageManager().getApplicationInfo(strMarketPackage, 0);
			bExists = true;
		}
		catch (Exception e)
		{
		}

		System.out.println(">>>>>>>>>>>>>>>>>>>>>>>>>>>>> EXISTS? "+bExists);

		try
		{
			// When no package was found or the lookup throws, marketVersion keeps its prior value,
			// "9.9.9" by default.
			marketVersion = getPackageManager().getPackageInfo(strMarketPackage, 0).versionName;
		}
		catch (Exception e)
		{
			System.out.println(">>>>>>>>>>>>>>>>>>>>>>>>>>>>>>> NOT ABLE TO RESOLVE NAME: "+strMarketPackage);
		}

		System.out.println(">>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>> Version="+marketVersion);
	}
}

//-----------------------------------------------------------------------------
//-----------------------------------------------------------------------------
//-----------------------------------------------------------------------------

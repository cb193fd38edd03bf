package com.elvalia.grabatron;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.opengl.GLSurfaceView;
import android.os.Looper;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;

import com.dorbeno.j2me.lib.gui.control.GuiControl;

import javax.microedition.khronos.opengles.GL10;
import javax.microedition.khronos.opengles.GLStandIn;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.glGraphics;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.lcdui.game.SpriteEx;
import javax.microedition.midlet.GLGameView;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.SimpleGLRenderer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.util.ReflectionHelpers;

/*
 * The host driver: plays the device for the real program under Robolectric, and no more.
 * It starts the Grabatron Activity, gives it the window focus, plays the GL thread for
 * the view MIDlet shows (the splash's renderer, then the game view's), sends
 * accelerometer readings, waits for the loading thread, and sends touches and keys
 * to the game view. Robolectric's MediaPlayer is given media information for every
 * sound, as a device would read it from the file.
 */
public class GrabatronHost
{
	// a landscape surface: the 480x320 game screen at twice its size
	public static final int cSurfaceWidth = 960;
	public static final int cSurfaceHeight = 640;
	public static final float cGravity = SensorManager.GRAVITY_EARTH;

	public final Grabatron activity;
	private final ActivityController<Grabatron> controller;
	private final GL10 gl = GLStandIn.create();
	private final SensorManager sensorManager;
	private final Sensor accelerometer;
	private GLSurfaceView.Renderer renderer;
	/**
	 * Zero at first, so the first reading is sent without a wait.
	 */
	private long lastReading;

	public static GrabatronHost start()
	{
		return new GrabatronHost();
	}

	private GrabatronHost()
	{
		// Every data source is reported as 500 ms long with no preparation delay, so any sound can
		// be prepared.
		ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(500, 0));
		sensorManager = (SensorManager)RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
		// The accelerometer is registered before the Activity is built, so the game finds one when
		// it asks for it.
		accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
		shadowOf(sensorManager).addSensor(accelerometer);

		controller = Robolectric.buildActivity(Grabatron.class).create();
		// the program's views in the layouts are made by the class loader of the program's process
		controller.get().getLayoutInflater().setFactory2(new LayoutInflater.Factory2()
		{
			public View onCreateView(View parent, String name, Context context, AttributeSet attrs)
			{
				return onCreateView(name, context, attrs);
			}

			public View onCreateView(String name, Context context, AttributeSet attrs)
			{
				// Names outside the program return null, so the inflater builds those views as
				// usual.
				if (!isProgramClass(name))
					return null;
				try
				{
					// Grabatron's class loader is the fresh one under nextStart, so the views
					// belong to the same classes as the rest of that start.
					return (View)Grabatron.class.getClassLoader().loadClass(name)
							.getConstructor(Context.class, AttributeSet.class).newInstance(context, attrs);
				}
				catch (ReflectiveOperationException e)
				{
					// A program view that cannot be built fails the start instead of being
					// skipped.
					throw new IllegalStateException(e);
				}
			}
		});
		// The lifecycle a device gives, up to visible, then window focus.
		controller.start().postCreate(null).resume().visible();
		controller.windowFocusChanged(true);
		activity = controller.get();

		// the splash: its renderer starts the loading thread, which ends by asking for the game view
		createSurface(MIDlet.qview.renderer);
		// The loading thread gets two minutes before the start gives up.
		long timeout = System.currentTimeMillis() + 120000;
		while (!MIDlet.doFinishedLoading)
		{
			if (System.currentTimeMillis() > timeout)
				throw new IllegalStateException("the loading thread did not finish");
			// Drawing frames drives the splash while the loading thread works. The short sleep
			// gives that thread time to run.
			renderer.onDrawFrame(gl);
			sleep(5);
		}

		// the next accelerometer reading hands over to the game view
		tilt(0, 0, cGravity);
		// The game view's renderer is GLSurfaceView's private mRenderer field.
		createSurface((GLSurfaceView.Renderer)ReflectionHelpers.getField(activity.view, "mRenderer"));
	}

	private void createSurface(GLSurfaceView.Renderer r)
	{
		renderer = r;
		// Created, then sized, in that order, as a GL thread would call it.
		renderer.onSurfaceCreated(gl, null);
		renderer.onSurfaceChanged(gl, cSurfaceWidth, cSurfaceHeight);
	}

	// one reading of the accelerometer (m/s2 along the device's axes), at the sensor's rate:
	// at least 20 ms after the last, as the game's listener takes one every 16 ms at most
	public void tilt(float x, float y, float z)
	{
		// A negative wait, when the last reading is more than 20 ms old, is made zero by sleep.
		sleep(lastReading + 20 - System.currentTimeMillis());
		lastReading = System.currentTimeMillis();
		shadowOf(sensorManager).sendSensorEventToListeners(
				SensorEventBuilder.newBuilder().setSensor(accelerometer).setValues(new float[] { x, y, z })
						.setTimestamp(SystemClock.elapsedRealtimeNanos()).build());
	}

	// the device held at an angle for a number of readings, the game running a frame after each
	public void hold(float x, float y, float z, int readings)
	{
		for (int i = 0; i < readings; i++)
		{
			tilt(x, y, z);
			frames(1);
		}
	}

	private static void sleep(long millis)
	{
		try
		{
			Thread.sleep(Math.max(0, millis));
		}
		catch (InterruptedException e)
		{
			// An interrupted wait fails the test instead of cutting a reading's spacing short.
			throw new IllegalStateException(e);
		}
	}

	// frames of the GL thread on the game view: the game runs a step and paints, the renderer draws
	public void frames(int n)
	{
		for (int i = 0; i < n; i++)
		{
			frame();
		}
	}

	// the GL thread draws a frame, and the UI thread handles what was posted to it
	private void frame()
	{
		renderer.onDrawFrame(gl);
		// After each frame the UI thread runs everything posted to it, so its work is done before
		// the next frame.
		shadowOf(Looper.getMainLooper()).idle();
	}

	// runs frames until the condition holds, at most n
	public boolean framesUntil(int n, java.util.function.BooleanSupplier condition)
	{
		// The condition is checked before each frame, so no frame runs if it already holds. After
		// n frames it is checked once more.
		for (int i = 0; i < n; i++)
		{
			if (condition.getAsBoolean())
				return true;
			frame();
		}
		return condition.getAsBoolean();
	}

	// touches at a point of the 480x320 game screen
	public void touch(int action, int x, int y)
	{
		long now = SystemClock.uptimeMillis();
		// Game-screen points are scaled to the surface. With a scale of 2, (240,160) lands at
		// (480,320).
		MotionEvent e = MotionEvent.obtain(now, now, action, x * SimpleGLRenderer.scaleX, y * SimpleGLRenderer.scaleY, 0);
		gameView().onTouchEvent(e);
		// The view handles the event within the call, so it can go back to the pool here.
		e.recycle();
	}

	public void press(int x, int y)
	{
		touch(MotionEvent.ACTION_DOWN, x, y);
		// Two frames, so the game sees the press before anything else comes.
		frames(2);
	}

	public void release(int x, int y)
	{
		touch(MotionEvent.ACTION_UP, x, y);
		frames(2);
	}

	public void tap(int x, int y)
	{
		press(x, y);
		release(x, y);
	}

	// taps the middle of a control, where the game looks for its touches
	public void tap(GuiControl control)
	{
		tap(control.getAbsoluteXCentre(), control.getAbsoluteYCentre());
	}

	public void key(int keyCode)
	{
		gameView().onKeyDown(keyCode, new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
		frames(2);
		gameView().onKeyUp(keyCode, new KeyEvent(KeyEvent.ACTION_UP, keyCode));
		frames(2);
	}

	public GLGameView gameView()
	{
		return activity.view;
	}

	public Object screen()
	{
		return Display.screen;
	}

	// how many images the renderer was handed for the last frame
	public int spritesDrawn()
	{
		int n = 0;
		for (int i = 0; i < glGraphics.drawList.size(); i++)
		{
			Object o = glGraphics.drawList.elementAt(i);
			// Only Sprite and SpriteEx entries of the draw list are counted; other entries are
			// not.
			if (o instanceof Sprite || o instanceof SpriteEx)
				n++;
		}
		return n;
	}

	// the Activity goes to the background (MIDlet.onPause: the game pauses and saves)
	public void pause()
	{
		controller.pause();
	}

	/*
	 * The next start of the program, as a new process: the program's classes (and the
	 * test's) are loaded afresh, so all its static state starts over, while Android and
	 * the app's private files stay. Runs the static method of the test class there.
	 */
	public static void nextStart(Class<?> testClass, String method) throws Throwable
	{
		// Its parent is the test's own loader, which keeps Android, Robolectric and JUnit shared
		// between starts.
		ClassLoader process = new ClassLoader(GrabatronHost.class.getClassLoader())
		{
			@Override
			protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException
			{
				// Locks per class name, as ClassLoader.loadClass does, so two threads cannot
				// define the same class twice.
				synchronized (getClassLoadingLock(name))
				{
					Class<?> c = findLoadedClass(name);
					// Program classes are defined here from the parent's class file bytes, not
					// delegated, so each start gets its own statics.
					if (c == null && isProgramClass(name))
					{
						try (java.io.InputStream in = getParent().getResourceAsStream(name.replace('.', '/') + ".class"))
						{
							byte[] b = in.readAllBytes();
							c = defineClass(name, b, 0, b.length);
						}
						catch (java.io.IOException e)
						{
							throw new ClassNotFoundException(name, e);
						}
					}
					// Classes already loaded here, and everything outside the program, come from
					// the parent.
					return c != null ? c : super.loadClass(name, resolve);
				}
			}
		};
		try
		{
			// The test class is loaded in the new loader, so its code sees only that start's
			// program classes. The method must be public, static and take no arguments.
			process.loadClass(testClass.getName()).getMethod(method).invoke(null);
		}
		catch (java.lang.reflect.InvocationTargetException e)
		{
			// Reflection wraps what the method throws. It is unwrapped so an assertion failure
			// reports as itself.
			throw e.getCause();
		}
	}

	private static boolean isProgramClass(String name)
	{
		// The host's own package is included, so a new start gets a fresh host too. The lcdui and
		// midlet packages are included for their statics, such as Display.screen and
		// MIDlet.vibrator.
		return name.startsWith("com.dorbeno.") || name.startsWith("com.elvalia.") || name.startsWith("com.flurry.")
				|| name.startsWith("javax.microedition.lcdui.") || name.startsWith("javax.microedition.midlet.");
	}
}

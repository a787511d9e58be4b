/*
 * Helpers that play the device's part for the tests. mount sets the card's state and size, and
 * launch and follow start activities from their intents the way the system does. attachSurface
 * gives the speed test a canvas backed by a bitmap and raises the surface callbacks. runUntil runs
 * the main looper one message at a time. The tests call them in this order: mount, launch, a
 * click, follow, attachSurface, then runUntil or runSpeedTest.
 */
package ales.veluscek.sdtools;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.os.Environment;
import android.os.Looper;
import android.view.SurfaceHolder;

import java.io.File;
import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowSurfaceView;

/** The device's part under Robolectric: the card, the launcher, and a surface for the speed test. */
class Device
{
	static File card()
	{
		return Environment.getExternalStorageDirectory();
	}

	/** A mounted card of blocks 4096-byte blocks, available of them free. */
	static void mount(int blocks, int available)
	{
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// The free count and the available count are both set to available.
		ShadowStatFs.registerStats(card(), blocks, available, available);
	}

	/** Starts the manifest's launcher activity, as the Android launcher does. */
	static IzberiMenu launch() throws ClassNotFoundException
	{
		Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(RuntimeEnvironment.getApplication().getPackageName());
		// The first activity that answers the launcher intent is taken; get(0) throws if the
		// manifest declares none.
		ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(main, 0).get(0);
		main.setClassName(info.activityInfo.packageName, info.activityInfo.name);
		Class<? extends Activity> launcher = Class.forName(info.activityInfo.name).asSubclass(Activity.class);
		return (IzberiMenu) Robolectric.buildActivity(launcher, main).setup().get();
	}

	/** Starts the activity that {@code from} asked for last, as the system does. */
	static Activity follow(Activity from) throws ClassNotFoundException
	{
		// This takes the intent off the queue, so the next call sees the following one; it fails
		// with a NullPointerException if nothing was started.
		Intent next = shadowOf(from).getNextStartedActivity();
		Class<? extends Activity> started = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
		return Robolectric.buildActivity(started, next).setup().get();
	}

	/**
	 * What the device does for the speed test's SurfaceView, which Robolectric's holder does not:
	 * a canvas for each frame, and the surface created and sized.
	 */
	static void attachSurface(CheckSpeedActivity a) throws ReflectiveOperationException
	{
		// One 480×800 bitmap takes every frame, so it always holds the latest drawing; its size
		// matches the surfaceChanged call below and the saved image the tests check.
		final Bitmap frame = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
		SurfaceHolder holder = new ShadowSurfaceView.FakeSurfaceHolder()
		{
			@Override
			public Canvas lockCanvas(Rect dirty)
			{
				return new Canvas(frame);
			}
		};
		// The render thread keeps its own holder field, and it is replaced here before the panel's
		// surface callbacks run, so every lockCanvas the thread makes returns a canvas on the
		// bitmap.
		Field surfaceHolder = CheckSpeedActivity.TutorialThread.class.getDeclaredField("_surfaceHolder");
		surfaceHolder.setAccessible(true);
		surfaceHolder.set(renderThread(a), holder);
		a.MyPanel.surfaceCreated(holder);
		a.MyPanel.surfaceChanged(holder, PixelFormat.RGBA_8888, 480, 800);
	}

	/** The speed test's render thread, which its panel keeps to itself. */
	static Thread renderThread(CheckSpeedActivity a) throws ReflectiveOperationException
	{
		Field thread = CheckSpeedActivity.Panel.class.getDeclaredField("_thread");
		thread.setAccessible(true);
		return (Thread) thread.get(a.MyPanel);
	}

	/**
	 * Runs the main looper's messages one at a time until done, giving the render thread time
	 * to draw a frame before each.
	 */
	static void runUntil(BooleanSupplier done) throws InterruptedException
	{
		ShadowLooper looper = shadowOf(Looper.getMainLooper());
		// After 150 seconds without reaching the condition, the test fails with "timed out".
		long end = System.currentTimeMillis() + 150000;
		while (!done.getAsBoolean())
		{
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out");
			// An idle looper means the workers have not posted yet, so it waits briefly and checks
			// again.
			if (looper.isIdle())
				Thread.sleep(2);
			else
			{
				// a worker posts after counting, so done is checked again before its message runs
				Thread.sleep(10);
				if (!done.getAsBoolean())
					looper.runOneTask();
			}
		}
	}

	/** Runs the speed test to its end state: 99 finished, 98 write error, 97 read error. */
	static void runSpeedTest(CheckSpeedActivity a) throws InterruptedException
	{
		runUntil(() -> a.CheckType >= 97);
	}
}

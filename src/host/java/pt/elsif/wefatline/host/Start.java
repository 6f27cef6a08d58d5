package pt.elsif.wefatline.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import pt.elsif.wefatline.EDialog;
import pt.elsif.wefatline.StandIn;
import pt.elsif.wefatline.WMenu;

/**
 * The program's start in its host, Robolectric: starts the stand-in server, launches WMenu as the
 * launcher would, lets its tasks run and the screens it opens come up, then prints the texts on
 * the screen and writes a picture of it (target/start.png).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start
{
	public static void main(String[] args)
	{
		System.setProperty("robolectric.usePreinstrumentedJars", "false");
		// Under exec:java the class path is the class loader's: hand it on to the server's process.
		if (Thread.currentThread().getContextClassLoader() instanceof java.net.URLClassLoader)
		{
			StringBuilder cp = new StringBuilder();
			for (java.net.URL u : ((java.net.URLClassLoader) Thread.currentThread().getContextClassLoader()).getURLs())
				cp.append(cp.length() > 0 ? File.pathSeparator : "").append(new File(u.getPath()).getPath());
			System.setProperty("java.class.path", cp.toString());
		}
		Result r = JUnitCore.runClasses(Start.class);
		for (Failure f : r.getFailures())
			System.err.println(f.getTrace());
		System.exit(r.wasSuccessful() ? 0 : 1);
	}

	@Test
	public void run() throws Exception
	{
		System.out.println("Stand-in server: " + StandIn.url());
		prepareDevice();
		Activity top = settle(launch(WMenu.class), 4000);
		for (String t : texts(top))
			System.out.println(t);
		File png = new File("target/start.png");
		screenshot(top, png);
		System.out.println("Screen: " + png.getAbsolutePath());
	}

	/** What the device gives the app: the permissions the user grants and the alert sound. */
	public static void prepareDevice() throws Exception
	{
		PackageInfo pi = RuntimeEnvironment.getApplication().getPackageManager()
				.getPackageInfo(RuntimeEnvironment.getApplication().getPackageName(), PackageManager.GET_PERMISSIONS);
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(pi.requestedPermissions);
		ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(200, 0));
		// As on a device, the public folders (Download) lie in the external storage, which FileProvider's external-path shares
		ShadowEnvironment.setExternalStorageDirectory(android.os.Environment.getExternalStoragePublicDirectory(null).toPath());
	}

	/** The screens brought up, bottom first, each with its controller and the intent that started it. */
	private static final java.util.List<Object[]> screens = new java.util.ArrayList<>();

	/** Launches a screen as the launcher would, in a new task: the screens of an earlier launch are dropped. */
	public static Activity launch(Class<? extends Activity> c)
	{
		screens.clear();
		Intent it = new Intent(RuntimeEnvironment.getApplication(), c);
		ActivityController<? extends Activity> ac = Robolectric.buildActivity(c, it).setup();
		screens.add(new Object[] {ac, it});
		return ac.get();
	}

	/**
	 * Runs the main looper and the app's background tasks for the given time, and brings up each
	 * screen an activity starts, as the system would. Returns the screen on top.
	 */
	public static Activity settle(Activity top, long millis) throws InterruptedException
	{
		return settle(top, millis, () -> false);
	}

	/**
	 * As above, but returns as soon as done holds (checked on the main thread). A screen that
	 * finishes is destroyed, and the one below it comes back and gets its result.
	 */
	public static Activity settle(Activity top, long millis, java.util.function.BooleanSupplier done) throws InterruptedException
	{
		long end = System.currentTimeMillis() + millis;
		while (System.currentTimeMillis() < end)
		{
			shadowOf(Looper.getMainLooper()).idle();
			Intent next = shadowOf(top).getNextStartedActivity();
			if (next != null && next.getComponent() != null
					&& next.getComponent().getPackageName().equals(top.getPackageName()))
			{
				try
				{
					Class<? extends Activity> c = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
					if (!screens.isEmpty())
						controller(screens.size() - 1).pause().stop();
					ActivityController<? extends Activity> ac = Robolectric.buildActivity(c, next).setup();
					screens.add(new Object[] {ac, next});
					top = ac.get();
				}
				catch (ClassNotFoundException e)
				{
					// a screen of another package (e.g. the scanner's capture screen) is not brought up
				}
				continue;
			}
			boolean closed = false;
			for (int i = screens.size() - 1; i >= 0; i--)
				if (controller(i).get().isFinishing())
				{
					Activity gone = controller(i).get();
					controller(i).pause().stop().destroy();
					Object[] s = screens.remove(i);
					if (i == screens.size() && i > 0)
					{
						top = controller(i - 1).restart().get();
						try
						{
							shadowOf(top).receiveResult((Intent) s[1], shadowOf(gone).getResultCode(), shadowOf(gone).getResultIntent());
						}
						catch (RuntimeException e)
						{
							// it was not started for a result
						}
						controller(i - 1).resume();
					}
					closed = true;
				}
			if (closed)
				continue;
			if (done.getAsBoolean())
				break;
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20));
		}
		return top;
	}

	@SuppressWarnings("unchecked")
	private static ActivityController<? extends Activity> controller(int i)
	{
		return (ActivityController<? extends Activity>) screens.get(i)[0];
	}

	/** The texts of the screen on top and of the dialogs shown over it (those of the screens below are hidden), in screen order. */
	public static java.util.List<String> texts(Activity top)
	{
		java.util.List<String> out = new java.util.ArrayList<>();
		out.add("[" + top.getClass().getSimpleName() + "] " + top.getTitle());
		collect(top.getWindow().getDecorView(), out);
		for (EDialog d : EDialog.mDialogs)
			if (d.isShowing() && owner(d) == top)
			{
				out.add("[dialog]");
				collect(d.getWindow().getDecorView(), out);
			}
		return out;
	}

	/** The screen a dialog was made on. */
	private static Activity owner(android.app.Dialog d)
	{
		android.content.Context c = d.getContext();
		while (!(c instanceof Activity) && c instanceof android.content.ContextWrapper)
			c = ((android.content.ContextWrapper) c).getBaseContext();
		return c instanceof Activity ? (Activity) c : null;
	}

	private static void collect(View v, java.util.List<String> out)
	{
		if (!v.isShown())
			return;
		if (v instanceof TextView)
		{
			CharSequence t = ((TextView) v).getText();
			CharSequence h = ((TextView) v).getHint();
			if (t != null && t.length() > 0)
				out.add(t.toString());
			else if (h != null && h.length() > 0)
				out.add("(" + h + ")");
		}
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				collect(((ViewGroup) v).getChildAt(i), out);
	}

	/** A picture of the screen on top, with the dialogs shown over it drawn in the middle. */
	public static void screenshot(Activity top, File png) throws Exception
	{
		View root = top.getWindow().getDecorView();
		Bitmap bmp = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas c = new Canvas(bmp);
		root.draw(c);
		for (EDialog d : EDialog.mDialogs)
			if (d.isShowing() && owner(d) == top)
			{
				View dv = d.getWindow().getDecorView();
				c.save();
				c.translate((root.getWidth() - dv.getWidth()) / 2f, (root.getHeight() - dv.getHeight()) / 2f);
				dv.draw(c);
				c.restore();
			}
		png.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(png))
		{
			bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}
}

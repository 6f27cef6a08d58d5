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
import org.robolectric.annotation.GraphicsMode;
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
		Activity top = Robolectric.buildActivity(WMenu.class).setup().get();
		top = settle(top, 4000);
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
	}

	/**
	 * Runs the main looper and the app's background tasks for the given time, and brings up each
	 * screen an activity starts, as the system would. Returns the screen on top.
	 */
	public static Activity settle(Activity top, long millis) throws InterruptedException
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
					top = Robolectric.buildActivity(c, next).setup().get();
				}
				catch (ClassNotFoundException e)
				{
					// a screen of another package (e.g. the scanner's capture screen) is not brought up
				}
				continue;
			}
			Thread.sleep(20);
		}
		return top;
	}

	/** The texts of the screen on top and of the dialogs shown over it, in screen order. */
	public static java.util.List<String> texts(Activity top)
	{
		java.util.List<String> out = new java.util.ArrayList<>();
		out.add("[" + top.getClass().getSimpleName() + "] " + top.getTitle());
		collect(top.getWindow().getDecorView(), out);
		for (EDialog d : EDialog.mDialogs)
			if (d.isShowing())
			{
				out.add("[dialog]");
				collect(d.getWindow().getDecorView(), out);
			}
		return out;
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
			if (d.isShowing())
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

/*
 * Plays the system's part for one live-wallpaper engine: creates the service and engine, hands the
 * engine a fake holder whose canvases draw into a display-sized Bitmap, then reports surface
 * creation, size and visibility in Android's order. Frames run only when the main looper is idled
 * with run(). surfaceAlive and frames let tests cut off the surface and count draws. Run as a
 * test, show() loads given preferences and battery values, then saves one frame as a PNG.
 */
package designing.clock.neo16;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.os.BatteryManager;
import android.os.Looper;
import android.service.wallpaper.WallpaperService;
import android.view.WindowManager;

import com.android.internal.view.BaseSurfaceHolder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Stands in for Android's part in running a live wallpaper; it is not the project's own code. It
 * creates Designing16 and its engine as Android does, gives the engine a surface that draws into a
 * Bitmap the size of the display, tells it that the surface exists and is shown, and sends the
 * sticky battery broadcast. Run on its own (see README) it writes the last frame as a PNG; the tests
 * start the wallpaper through {@link #start()}.
 */
@RunWith(RobolectricTestRunner.class)
public class WallpaperHost {
	/**
	 * Every canvas from lockCanvas wraps this one bitmap, so it always holds the last frame drawn.
	 */
	Bitmap screen;
	WallpaperService.Engine engine;
	BaseSurfaceHolder holder;
	/** Canvases handed to the engine: one for each frame drawn. */
	int frames;
	/**
	 * Controls whether lockCanvas and onAllowLockCanvas let the engine draw.
	 */
	boolean surfaceAlive;

	/** Sends the sticky ACTION_BATTERY_CHANGED broadcast, as the system holds it. */
	static void battery(int level, int scale) {
		// Being sticky, the intent is also handed to receivers registered later. Sending it before
		// start() makes it the engine's first reading.
		RuntimeEnvironment.getApplication().sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
				.putExtra(BatteryManager.EXTRA_LEVEL, level).putExtra(BatteryManager.EXTRA_SCALE, scale));
	}

	/** Creates the service and its engine, gives it a surface and shows it. */
	static WallpaperHost start() throws Exception {
		WallpaperHost host = new WallpaperHost();
		Designing16 service = Robolectric.setupService(Designing16.class);
		host.engine = service.onCreateEngine();
		Point size = new Point();
		((WindowManager) service.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getSize(size);
		host.screen = Bitmap.createBitmap(size.x, size.y, Bitmap.Config.ARGB_8888);
		host.holder = new BaseSurfaceHolder() {
			@Override
			public Canvas lockCanvas() {
				// Returning null models a surface that cannot be locked. Such attempts are not
				// counted as frames.
				if (!host.surfaceAlive) {
					return null;
				}
				host.frames++;
				return new Canvas(host.screen);
			}

			@Override
			public void unlockCanvasAndPost(Canvas canvas) {
			}

			@Override
			public boolean onAllowLockCanvas() {
				return host.surfaceAlive;
			}

			@Override
			public void onUpdateSurface() {
			}

			@Override
			public void onRelayoutContainer() {
			}

			@Override
			public boolean isCreating() {
				return false;
			}

			@Override
			public void setKeepScreenOn(boolean screenOn) {
			}
		};
		// The engine keeps its holder in this private field of WallpaperService.Engine. Replacing
		// it makes the engine lock canvases from the fake holder.
		Field field = WallpaperService.Engine.class.getDeclaredField("mSurfaceHolder");
		field.setAccessible(true);
		field.set(host.engine, host.holder);
		// Set before the callbacks, so a frame drawn inside them already gets a canvas.
		host.surfaceAlive = true;
		host.engine.onSurfaceCreated(host.holder);
		host.engine.onSurfaceChanged(host.holder, PixelFormat.RGBA_8888, size.x, size.y);
		host.engine.onVisibilityChanged(true);
		return host;
	}

	/** Lets the main looper run for the given time, so that the frames due in it are drawn. */
	void run(long millis) {
		// Advances Robolectric's paused main-looper clock and runs every task that falls due
		// within the given time.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	void destroySurface() {
		// Cleared first, so that no frame can lock the surface after it is reported destroyed.
		surfaceAlive = false;
		engine.onSurfaceDestroyed(holder);
	}

	/**
	 * The start: -Dprefs=FILE (Android's shared_prefs XML) becomes the app's default preferences,
	 * -Dlevel and -Dscale make the battery broadcast, -Dout names the PNG of the last frame.
	 */
	@Test
	public void show() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		String prefs = System.getProperty("prefs");
		if (prefs != null) {
			// This is the file that getDefaultSharedPreferences reads. It is copied before
			// start(), so the engine's first read sees it.
			File target = new File(app.getDataDir(), "shared_prefs/" + app.getPackageName() + "_preferences.xml");
			target.getParentFile().mkdirs();
			Files.copy(new File(prefs).toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
		}
		// Level 80 of 100 unless -Dlevel or -Dscale is given.
		battery(Integer.getInteger("level", 80), Integer.getInteger("scale", 100));
		WallpaperHost host = start();
		host.run(100);
		File out = new File(System.getProperty("out", "target/wallpaper.png")).getAbsoluteFile();
		try (OutputStream stream = new FileOutputStream(out)) {
			host.screen.compress(Bitmap.CompressFormat.PNG, 100, stream);
		}
		System.out.println("Wallpaper frame (" + host.frames + " frames drawn): " + out);
		// The teardown runs in the system's order: hide, destroy the surface, then destroy the
		// engine.
		host.engine.onVisibilityChanged(false);
		host.destroySurface();
		host.engine.onDestroy();
	}
}

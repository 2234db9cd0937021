/*
 * Starts the wallpaper through WallpaperHost and checks single pixels of its last frame against
 * the colours of bundled drawables. Settings are written to the default SharedPreferences before
 * start(). Some are written after it, to check that the running engine redraws on its own. Battery
 * levels go in as sticky broadcasts. The helpers rebuild face and digit-cell positions with the
 * same integer arithmetic the settings imply, and they compare colours with a per-channel
 * tolerance.
 */
package designing.clock.neo16;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.preference.PreferenceManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.Calendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Starts Designing16 through WallpaperHost and reads the drawn frame's pixels. */
@RunWith(RobolectricTestRunner.class)
public class Designing16Test {
	private final Context context = RuntimeEnvironment.getApplication();
	/**
	 * Set by start(). Every helper that reads host.screen needs start() to have run first.
	 */
	private WallpaperHost host;

	private SharedPreferences.Editor prefs() {
		// Each call returns a fresh editor. The tests end every chain with commit(), which writes
		// at once, so the next line already sees the new value.
		return PreferenceManager.getDefaultSharedPreferences(context).edit();
	}

	private void start() throws Exception {
		host = WallpaperHost.start();
		// Five milliseconds of looper time let the first frames due be drawn before any pixel is
		// read.
		host.run(5);
	}

	/** The placeholder's own colour: its first opaque pixel. */
	private int colour(int drawable) {
		// The drawable is taken to be one flat colour. Rows are scanned top to bottom, and the
		// first fully opaque pixel stands for the whole image.
		Bitmap b = BitmapFactory.decodeResource(context.getResources(), drawable);
		for (int y = 0; y < b.getHeight(); y++) {
			for (int x = 0; x < b.getWidth(); x++) {
				if (Color.alpha(b.getPixel(x, y)) == 255) {
					return b.getPixel(x, y);
				}
			}
		}
		throw new AssertionError("no opaque pixel");
	}

	private static boolean near(int a, int b) {
		// Alpha is ignored. Each of red, green and blue may differ by at most 23, which leaves
		// room for scaling and blending.
		return Math.abs(Color.red(a) - Color.red(b)) < 24 && Math.abs(Color.green(a) - Color.green(b)) < 24
				&& Math.abs(Color.blue(a) - Color.blue(b)) < 24;
	}

	private void assertColour(int expected, int x, int y) {
		int actual = host.screen.getPixel(x, y);
		assertTrue(String.format("(%d, %d) is #%08x, not #%08x", x, y, actual, expected), near(expected, actual));
	}

	private boolean shows(int colour) {
		// Stepping by two both ways reads a quarter of the pixels. A colour counts as shown only
		// if it covers some pixel with even x and even y.
		for (int y = 0; y < host.screen.getHeight(); y += 2) {
			for (int x = 0; x < host.screen.getWidth(); x += 2) {
				if (near(colour, host.screen.getPixel(x, y))) {
					return true;
				}
			}
		}
		return false;
	}

	private int width() {
		return host.screen.getWidth();
	}

	/** The face's centre and side, for size key_range4 and offsets key_range5, key_range6. */
	private int[] face(int size, int right, int down) {
		// Worked for a 480×800 screen, face(4, 0, 20) gives x = 4*60 + 0 = 240, y = 240 + 8*20 =
		// 400 and side 480. The integer divisions truncate before the multiplications.
		return new int[] {size * (width() / 4 / 2) + width() / 100 * right,
				size * (width() / 4 / 2) + host.screen.getHeight() / 100 * down, width() / 4 * size};
	}

	/** The pixel at angle degrees clockwise from twelve and radius r from face f's centre. */
	private int polar(int[] f, double degrees, double r) {
		// Angles run clockwise from twelve, so y subtracts the cosine, because screen y grows
		// downwards. At 90° the point lies r to the right of the centre.
		return host.screen.getPixel((int) Math.round(f[0] + r * Math.sin(Math.toRadians(degrees))),
				(int) Math.round(f[1] - r * Math.cos(Math.toRadians(degrees))));
	}

	/**
	 * Counts the pixels that show the colour at eight points round a circle of radius r about face
	 * f's centre. The three hands can lie over three of them at most.
	 */
	private int around(int colour, int[] f, double r) {
		int n = 0;
		// Eight samples, 45° apart. Callers demand at least five matches.
		for (int a = 0; a < 360; a += 45) {
			if (near(colour, polar(f, a, r))) {
				n++;
			}
		}
		return n;
	}

	/** Centre of digit cell col (0 to 4) in row 0 (date) or 1 (battery) of layout key_range11. */
	private int[] cell(int layout, int col, int row) {
		int d = width() / 20;
		// Layouts 2 and 4 count cells from the left edge, the others from the right. With width
		// 480 and d = 24, layout 2 col 0 gives x = 0, while layout 3 col 0 gives (480 - 120) / 4 =
		// 90.
		int x = layout == 2 || layout == 4 ? d * col / 4 : (width() - d * (5 - col)) / 4;
		// Layouts up to 3 put row 0 at y = 0. Higher layouts put it at (480 - 24) / 4 = 114 for
		// width 480.
		int y = layout <= 3 ? d * row / 4 : (width() - d * (row + 1)) / 4;
		// d rounded down to a multiple of 4, then halved. For d = 24 or 27 this gives 12.
		int half = d / 4 * 4 / 2;
		// The coordinates are scaled back by 4 and shifted down by a fifth of the height. For
		// width 480 and height 800, layout 2 col 4 row 0 comes to (4*24 + 12, 0 + 160 + 12) =
		// (108, 172).
		return new int[] {4 * x + half, 4 * y + host.screen.getHeight() / 100 * 20 + half};
	}

	private int digit(char set, int n) {
		// Builds names such as suujic05 for set 'c' and n = 5, so n must be a single digit.
		// getIdentifier returns 0 when no drawable has that name.
		return context.getResources().getIdentifier("suuji" + set + "0" + n, "drawable", context.getPackageName());
	}

	/** Checks month / day on the date row and the battery's three digits and percent sign. */
	private void assertDigits(int layout, char set, int battery) {
		Calendar now = Calendar.getInstance();
		int month = now.get(Calendar.MONTH) + 1;
		int day = now.get(Calendar.DATE);
		// For 7 September this gives digits 0, 7, the set's separator, then 0 and 9.
		int[] date = {digit(set, month / 10), digit(set, month % 10), set == 'a' ? R.drawable.suraa : R.drawable.surac,
				digit(set, day / 10), digit(set, day % 10)};
		for (int col = 0; col < 5; col++) {
			int[] p = cell(layout, col, 0);
			assertColour(colour(date[col]), p[0], p[1]);
		}
		// Three digits and a sign. 57 gives 0, 5, 7 and 100 gives 1, 0, 0.
		int[] level = {digit(set, battery / 100), digit(set, battery / 10 % 10), digit(set, battery % 10),
				set == 'a' ? R.drawable.paaa : R.drawable.paac};
		// In layouts other than 2 and 4, the four battery cells end at column 4 instead of
		// starting at column 0.
		int first = layout == 2 || layout == 4 ? 0 : 1;
		for (int i = 0; i < 4; i++) {
			int[] p = cell(layout, first + i, 1);
			assertColour(colour(level[i]), p[0], p[1]);
		}
	}

	@Test
	public void clockFaceDrawsEveryPartWithTheDefaults() throws Exception {
		start();
		int[] f = face(4, 0, 20);
		// The rings at 0.45 and 0.3 of the side must show sotoc04 and mojia04 at five or more of
		// the eight sample points.
		assertTrue(around(colour(R.drawable.sotoc04), f, f[2] * 0.45) >= 5);
		assertTrue(around(colour(R.drawable.mojia04), f, f[2] * 0.3) >= 5);
		assertColour(colour(R.drawable.maru04), f[0], f[1]);
		assertTrue(shows(colour(R.drawable.tan04)));
		assertTrue(shows(colour(R.drawable.tyou04)));
		assertTrue(shows(colour(R.drawable.byou04)));
	}

	@Test
	public void handsPointAtTheTimeAndTheSecondHandCanBeHidden() throws Exception {
		// Turning key_range7 off must hide byou04, as the last assertion checks.
		prefs().putBoolean("key_range7", false).commit();
		// Reading the time both before and after start() means a minute that turns over during
		// start still has one matching reading.
		Calendar before = Calendar.getInstance();
		start();
		Calendar after = Calendar.getInstance();
		int[] f = face(4, 0, 20);
		boolean hour = false;
		boolean minute = false;
		for (Calendar t : new Calendar[] {before, after}) {
			double minuteAngle = t.get(Calendar.MINUTE) * 6;
			// At 3:30 the minute angle is 180° and the hour angle is (180 + 30) / 2 = 105°.
			double hourAngle = (t.get(Calendar.HOUR) * 60 + t.get(Calendar.MINUTE)) / 2.0;
			minute |= near(colour(R.drawable.tyou04), polar(f, minuteAngle, f[2] * 0.4));
			// Where the minute hand lies over the hour hand, the minute hand shows.
			hour |= near(colour(R.drawable.tan04), polar(f, hourAngle, f[2] * 0.2))
					|| Math.abs(minuteAngle - hourAngle) < 15 && minute;
		}
		assertTrue("minute hand", minute);
		assertTrue("hour hand", hour);
		assertFalse(shows(colour(R.drawable.byou04)));
	}

	@Test
	public void faceSizeAndOffsetComeFromTheSettings() throws Exception {
		// Face size 2, shifted 50% of the width right and 10% of the height down. At 480×800 its
		// centre is (320, 200) and its side 240.
		prefs().putString("key_range4", "2").putInt("key_range5", 50).putInt("key_range6", 10).commit();
		start();
		int[] f = face(2, 50, 10);
		assertColour(colour(R.drawable.maru04), f[0], f[1]);
		assertTrue(around(colour(R.drawable.sotoc04), f, f[2] * 0.45) >= 5);
		int[] old = face(4, 0, 20);
		// The default centre must show plain black, so nothing of the face is left there.
		assertColour(Color.BLACK, old[0], old[1]);
	}

	@Test
	public void backgroundIsTheChosenColour() throws Exception {
		prefs().putString("key_range", "3").putString("key_range3", "#336699").commit();
		start();
		// The bottom-left corner is sampled as background.
		assertColour(Color.parseColor("#336699"), 0, host.screen.getHeight() - 1);
	}

	@Test
	public void backgroundIsTheBundledImageThatKeyRange2Picks() throws Exception {
		prefs().putString("key_range", "2").putString("key_range2", "2").commit();
		start();
		assertColour(colour(R.drawable.kabe02), 0, host.screen.getHeight() - 1);
		// No restart happens here, so the new image must appear through the running engine's
		// reaction to the commit.
		prefs().putString("key_range2", "1").commit();
		assertColour(colour(R.drawable.kabe01), 0, host.screen.getHeight() - 1);
	}

	@Test
	public void pickedImageIsDrawnAndKabeStandsInWhenItCannotBe() throws Exception {
		prefs().putString("key_range", "1").commit();
		start();
		assertColour(colour(R.drawable.kabe), 0, host.screen.getHeight() - 1);

		File picked = new File(context.getCacheDir(), "picked.png");
		Bitmap image = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
		// A flat 4×4 image in a colour no drawable is compared against, so a match can only come
		// from the picked file.
		image.eraseColor(Color.rgb(0x12, 0xAB, 0x34));
		try (OutputStream out = new FileOutputStream(picked)) {
			image.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		String key = context.getString(R.string.key_image);
		prefs().putString(key, Uri.fromFile(picked).toString()).commit();
		assertColour(Color.rgb(0x12, 0xAB, 0x34), 0, host.screen.getHeight() - 1);

		prefs().putString(key, Uri.fromFile(new File(context.getCacheDir(), "missing.png")).toString()).commit();
		// A fresh engine has to open the missing file, and kabe must show in its place.
		start();
		assertColour(colour(R.drawable.kabe), 0, host.screen.getHeight() - 1);
	}

	@Test
	public void dateAndBatteryDigitsTopLeftByDefault() throws Exception {
		WallpaperHost.battery(57, 100);
		start();
		assertDigits(2, 'c', 57);
	}

	@Test
	public void everyDigitLayoutPutsItsCellsInPlace() throws Exception {
		WallpaperHost.battery(100, 100);
		start();
		for (int layout = 3; layout <= 5; layout++) {
			prefs().putString("key_range11", String.valueOf(layout)).commit();
			assertDigits(layout, 'c', 100);
		}
		// After key_range11 is set to 1, no layout's last date cell shows anything but black.
		prefs().putString("key_range11", "1").commit();
		for (int layout = 2; layout <= 5; layout++) {
			int[] p = cell(layout, 4, 0);
			assertColour(Color.BLACK, p[0], p[1]);
		}
	}

	@Test
	public void laterBatteryBroadcastAndDigitSetChangeTheDigits() throws Exception {
		WallpaperHost.battery(57, 100);
		start();
		// 3400 of 4000 is 85%, which shows that the level is scaled rather than taken raw.
		WallpaperHost.battery(3400, 4000);
		// One millisecond lets the looper deliver the broadcast and draw.
		host.run(1);
		assertDigits(2, 'c', 85);
		prefs().putString("key_range12", "1").commit();
		assertDigits(2, 'a', 85);
	}

	@Test
	public void changedSettingRedrawsAtOnceWithoutANewEngine() throws Exception {
		start();
		prefs().putString("key_range3", "#FF8000").commit();
		// Checked with no looper time after commit, so the redraw must already have happened
		// during the commit.
		assertColour(Color.parseColor("#FF8000"), 0, host.screen.getHeight() - 1);
	}

	@Test
	public void framesFollowWhileVisibleAndOnOffsetChanges() throws Exception {
		start();
		int frames = host.frames;
		host.run(10);
		// Ten milliseconds of visible time must give at least five frames.
		assertTrue(host.frames >= frames + 5);
		host.engine.onVisibilityChanged(false);
		frames = host.frames;
		host.engine.onOffsetsChanged(0.5f, 0, 0.25f, 0, 100, 0);
		// While hidden, an offset change still draws exactly one frame.
		assertEquals(frames + 1, host.frames);
	}

	@Test
	public void noFramesWhenHiddenOrAfterTheSurfaceOrEngineIsDestroyed() throws Exception {
		start();
		host.engine.onVisibilityChanged(false);
		int frames = host.frames;
		host.run(20);
		assertEquals(frames, host.frames);

		host.engine.onVisibilityChanged(true);
		host.run(5);
		host.destroySurface();
		host.run(5);
		// lockCanvas would hand out canvases again from here on. An unchanged count then shows
		// that the engine itself stops drawing after onSurfaceDestroyed.
		host.surfaceAlive = true;
		frames = host.frames;
		host.run(20);
		assertEquals(frames, host.frames);

		host.engine.onDestroy();
		// After onDestroy, neither a battery broadcast nor a settings change may bring a frame.
		WallpaperHost.battery(50, 100);
		prefs().putString("key_range3", "#FF8000").commit();
		host.run(20);
		assertEquals(frames, host.frames);
	}
}

/*
 * Runs an analogue clock as an Android live wallpaper, with the month, day of month and battery
 * level drawn as rows of digit bitmaps beside the face. The service hands out LiveWallpaperEngine
 * instances. Each engine's constructor reads the display size, registers a battery broadcast
 * receiver and a preference listener, then feeds every setting key through
 * onSharedPreferenceChanged so the fields and drawables are filled before drawing starts.
 * drawFrame reads those shared fields and paints background, face layers, hands and digits onto a
 * locked canvas. While the engine is visible it reposts a tick through the handler so the picture
 * keeps updating, and battery, preference and offset events also call drawFrame directly between
 * ticks.
 */
package designing.clock.neo16;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.SharedPreferences.OnSharedPreferenceChangeListener;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.service.wallpaper.WallpaperService;
import android.util.Log;
import android.view.Display;
import android.view.SurfaceHolder;
import android.view.WindowManager;

import java.io.IOException;
import java.io.InputStream;
import java.util.Calendar;

public class Designing16 extends WallpaperService {
	/**
	 * new Handler() with no arguments binds to the looper of the thread that constructs the
	 * service, so every posted tick runs on that thread. All engines from this service share it,
	 * and each one removes only its own runnable.
	 */
	private final Handler mHandler = new Handler();

	@Override
	public Engine onCreateEngine() {
		// Each call builds a separate engine, and each engine registers its own battery receiver
		// and preference listener in its constructor, which its onDestroy later unregisters.
		return new LiveWallpaperEngine(getResources());
	}

	/**
	 * Holds all drawing state for one wallpaper instance. Settings arrive as fields through
	 * onSharedPreferenceChanged, the battery percentage through mBroadcastReceiver and the time
	 * through runLiveWallPaper, and drawFrame turns them into pixels.
	 */
	class LiveWallpaperEngine extends Engine implements
			OnSharedPreferenceChangeListener {
		@SuppressWarnings("unused")
		private static final String TAG = "WallpaperEngine";
		private float mXOffset;
		private float mXOffsetStep;
		private Drawable mHourHand;
		private Drawable mMinuteHand;
		private Drawable mSecondHand;
		private Drawable mmaru;
		private Drawable mwaku;
		private Drawable mmoji;
		/**
		 * Decoded from the URI stored under the key_image string resource when backgroundType is
		 * 1; drawFrame replaces it with its screen-sized scaled copy on each frame.
		 */
		private Bitmap pickedImage;
		/**
		 * Settings written in onSharedPreferenceChanged and read in drawFrame; the constructor
		 * primes each of them by calling the listener once per key.
		 */
		private int backgroundType;
		private int bundledBackground;
		private String backgroundColor;
		private int sizeScale;
		private int offsetXPercent;
		private int offsetYPercent;
		private boolean showSecondHand;
		private int frameStyle;
		private int markingStyle;
		private int handStyle;
		private int digitLayout;
		private int digitStyle;
		/**
		 * Decoded once in the constructor and drawn when scaling or drawing the picked image
		 * throws.
		 */
		private Bitmap fallbackImage;
		private Bitmap bundledImage;
		/**
		 * Ten bitmaps indexed by a decimal digit from 0 to 9; drawFrame looks them up by each
		 * digit of the month, date and battery value and overwrites each entry it uses with a
		 * scaled copy.
		 */
		private Bitmap[] suuji = new Bitmap[10];
	    /**
	     * paa and sura are loaded together with the suuji set for the chosen digitStyle; sura is
	     * drawn between the month and date digits and paa after the battery digits.
	     */
	    private Bitmap paa;
	    private Bitmap sura;
		/**
		 * Decides whether drawFrame schedules the next tick; set by onVisibilityChanged and
		 * cleared in onSurfaceDestroyed.
		 */
		private boolean visible;
		
		private boolean mChanged;

		/**
		 * Refreshing currentTime here rather than in drawFrame means redraws caused by battery,
		 * preference or offset events reuse the time taken at the last tick.
		 */
		private final Runnable runLiveWallPaper = new Runnable() {
			public void run() {
				// Calendar.getInstance gives the current time in the default time zone, which both
				// the hands and the date digits follow.
				currentTime = Calendar.getInstance();
				drawFrame();
			}
		};
		/**
		 * Keeps the raw level and scale from battery broadcasts in its own fields and publishes a
		 * whole-number percentage into the engine's battery field.
		 */
		private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
			int level;
			int scale;

			@Override
			public void onReceive(Context context, Intent intent) {
				// For any other action, level and scale keep their earlier values and the
				// percentage below is recomputed from them unchanged.
				if (intent.getAction().equals(Intent.ACTION_BATTERY_CHANGED)) {
					// A default of 0 applies when the intent carries no such extra.
					this.level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL,
							0);
					this.scale = intent.getIntExtra(
							BatteryManager.EXTRA_SCALE, 0);
				}
				// Integer division truncates: level 57 of scale 100 gives 57, and level 150 of
				// scale 200 gives 75. drawFrame splits the result into hundreds, tens and units
				// digits, so 100 shows as 1 0 0 and 57 as 0 5 7.
				battery = this.level * 100 / this.scale;
				// Redraws at once so the battery digits change without waiting for the next tick;
				// the time shown is still the one from the last tick.
				drawFrame();
			}
		};
		/**
		 * Written only by mBroadcastReceiver and 0 until the first broadcast arrives.
		 */
		private int battery;
		/**
		 * The default display size, read once in the constructor; onSurfaceChanged only calls the
		 * base class, so later surface size changes do not update these.
		 */
		private int dp_w;
		private int dp_h;
		/**
		 * drow_32 is a twentieth and drow_64 a tenth of the display width, 54 and 108 with dp_w
		 * 1080. Digit cells and hand widths are derived from them after a further division by 4.
		 */
		private int drow_32;
		private int drow_64;
		/**
		 * Milliseconds between ticks. At 1 the handler reposts the tick almost at once after each
		 * frame, so while visible the frame rate is set by how long drawFrame takes.
		 */
		private int delayTime;
		/**
		 * Replaced by a fresh Calendar on each tick and read by drawFrame for the hand angles and
		 * the month and date digits.
		 */
		private Calendar currentTime;

		/**
		 * The order matters: onSharedPreferenceChanged ends in drawFrame, which reads dp_w, dp_h
		 * and the drow values, so the display size is measured before the first preference call.
		 */
		public LiveWallpaperEngine(Resources r) {

			// Decoded before any preference is read, so the fallback exists even when the first
			// picked-image draw fails.
			fallbackImage = BitmapFactory.decodeResource(getResources(), R.drawable.kabe);

			WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
			Display dp = wm.getDefaultDisplay();

			// Display.getSize exists from API 13, HONEYCOMB_MR2; older releases fall back to
			// getWidth and getHeight.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB_MR2) {
				dp_w = dp.getWidth();
				dp_h = dp.getHeight();
			} else {
				Point size = new Point();
				dp.getSize(size);
				dp_w = size.x;
				dp_h = size.y;
			}
			drow_32 = dp_w / 20;
			drow_64 = dp_w / 10;
			delayTime = 1;
			currentTime = Calendar.getInstance();
			IntentFilter filter = new IntentFilter();
			filter.addAction(Intent.ACTION_BATTERY_CHANGED);
			// Paired with unregisterReceiver in onDestroy; on each battery broadcast the receiver
			// updates battery and redraws.
			registerReceiver(mBroadcastReceiver, filter);
			SharedPreferences setting = PreferenceManager
					.getDefaultSharedPreferences(getApplicationContext());
			// Registered before the manual calls below, so later edits to any preference reach the
			// same method; unregistered in onDestroy.
			setting.registerOnSharedPreferenceChangeListener(this);
			// Each call handles one key but also rereads both offsets, reloads every drawable for
			// the current style values and calls drawFrame, so these twelve calls repeat that work
			// twelve times. Style fields not yet primed are still 0, which matches no branch, so
			// their drawables stay unset until their own key is processed.
			onSharedPreferenceChanged(setting, "key_range");
			onSharedPreferenceChanged(setting, "key_range2");
			onSharedPreferenceChanged(setting, "key_range3");
			onSharedPreferenceChanged(setting, "key_range4");
			onSharedPreferenceChanged(setting, "key_range5");
			onSharedPreferenceChanged(setting, "key_range6");
			onSharedPreferenceChanged(setting, "key_range7");
			onSharedPreferenceChanged(setting, "key_range8");
			onSharedPreferenceChanged(setting, "key_range9");
			onSharedPreferenceChanged(setting, "key_range10");
			onSharedPreferenceChanged(setting, "key_range11");
			onSharedPreferenceChanged(setting, "key_range12");
		}

        /**
         * Reads the stored image location on demand and returns null when the entry is absent; the
         * only caller wraps the parse and decode in a try block that catches any exception.
         */
        private String getImageUriString()    {
                SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                return sharedPreferences.getString(getApplicationContext().getString(R.string.key_image), null);
        }

        /**
         * try-with-resources closes the stream whether decoding succeeds or throws.
         * openInputStream throws FileNotFoundException, an IOException, when the URI cannot be
         * opened, while decodeStream returns null rather than throwing when the data is not a
         * decodable image.
         */
        private Bitmap createBitmap(Uri imageUri) throws IOException   {
                try (InputStream is = getApplicationContext().getContentResolver().openInputStream(imageUri)) {
                        return BitmapFactory.decodeStream(is);
                }
        }

		/**
		 * Updates the field tied to the changed key, then rebuilds every drawable from the current
		 * style fields whichever key changed, and finally redraws. Most settings are stored as
		 * strings and parsed with Integer.parseInt, so a stored value that is not a whole number
		 * makes this method throw NumberFormatException before anything is reloaded.
		 */
		public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
			if (key.equals("key_range")) {
				// Defaults apply only when the key is absent: backgroundType 3, bundledBackground
				// 1, sizeScale 4, frameStyle 15, markingStyle 5, handStyle 4, digitLayout 2 and
				// digitStyle 3. These string defaults must stay numeric for parseInt.
				backgroundType = Integer.parseInt(sharedPreferences.getString(key, "3"));
			}
			if (key.equals("key_range2")) {
				bundledBackground = Integer
						.parseInt(sharedPreferences.getString(key, "1"));
			}
			if (key.equals("key_range3")) {
				// Stored unparsed; it is parsed only when drawFrame calls Color.parseColor for
				// backgroundType 3.
				backgroundColor = sharedPreferences.getString(key, "#000000");
			}
			if (key.equals("key_range4")) {
				sizeScale = Integer
						.parseInt(sharedPreferences.getString(key, "4"));
			}
	        // The two offsets are stored as ints, read with getInt and refreshed on every call
	        // whatever the key. drawFrame multiplies them by dp_w / 100 and dp_h / 100 after
	        // integer division, so with dp_w 1080 an offsetXPercent of 50 moves by 10 * 50 = 500
	        // px, not 540.
	        offsetXPercent = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getInt("key_range5",0);
	        offsetYPercent = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getInt("key_range6",20);
			if (key.equals("key_range7")) {
				// Defaults to true, so the seconds hand is shown until the setting is turned off.
				showSecondHand = sharedPreferences.getBoolean("key_range7", true);
			}
			if (key.equals("key_range8")) {
				frameStyle = Integer
						.parseInt(sharedPreferences.getString(key, "15"));
			}
			if (key.equals("key_range9")) {
				markingStyle = Integer.parseInt(sharedPreferences.getString(key, "5"));
			}
			if (key.equals("key_range10")) {
				handStyle = Integer
						.parseInt(sharedPreferences.getString(key, "4"));
			}
			// digitLayout only selects positions in drawFrame, so unlike the style keys it loads
			// nothing here.
			if (key.equals("key_range11")) {
				digitLayout = Integer
						.parseInt(sharedPreferences.getString(key, "2"));
			}
			if (key.equals("key_range12")) {
				digitStyle = Integer
						.parseInt(sharedPreferences.getString(key, "3"));
			}

		    // If loading fails, the exception is logged and pickedImage keeps whatever it held
		    // before.
		    if (backgroundType == 1)   {

		    	// The picked image is decoded again on every preference change while
		    	// backgroundType is 1, not only when the image key changes.
		    	try{
	                String uriString = getImageUriString();
	                Uri imageUri = Uri.parse(uriString);
	                // Keeps the full-resolution decode; drawFrame stretches it to the display
	                // size.
	                this.pickedImage = createBitmap(imageUri);
	                Log.i("BindService","OK");

		    	}catch(Exception e){
		    		e.printStackTrace();
		    		Log.i("BindService","NG");
		    	}
		    } else if (backgroundType == 2)   {
		    	// Only 1 and 2 are handled. Other values keep the previous bundledImage.
		    	switch (bundledBackground) {
		        // Decoded again on every preference change while backgroundType is 2.
		        case 1:
			          this.bundledImage = BitmapFactory.decodeResource(getResources(), R.drawable.kabe01);
		        	break;
		        case 2:
			          this.bundledImage = BitmapFactory.decodeResource(getResources(), R.drawable.kabe02);
		        	break;
		    	}
		    } else if (backgroundType == 3)   {
		    }
			// frameStyle selects the frame image from 1 to 16. Values outside that range keep the
			// previously loaded drawable.
			if (frameStyle == 1)   {
				// Value 1 loads siro50, the same resource that markingStyle 1 loads.
				this.mwaku = getResources().getDrawable(R.drawable.siro50);
			} else if (frameStyle == 2){
	        	this.mwaku = getResources().getDrawable(R.drawable.sotoa01);
			} else if (frameStyle == 3){
				this.mwaku = getResources().getDrawable(R.drawable.sotoa02);
	        } else if (frameStyle == 4){
	        	this.mwaku = getResources().getDrawable(R.drawable.sotoa03);
			} else if (frameStyle == 5){
				this.mwaku = getResources().getDrawable(R.drawable.sotoa04);
	        } else if (frameStyle == 6){
				this.mwaku = getResources().getDrawable(R.drawable.sotoa05);
			} else if (frameStyle == 7){
				this.mwaku = getResources().getDrawable(R.drawable.sotob01);
	        } else if (frameStyle == 8){
			      this.mwaku = getResources().getDrawable(R.drawable.sotob02);
			} else if (frameStyle == 9){
				this.mwaku = getResources().getDrawable(R.drawable.sotob03);
	        } else if (frameStyle == 10){
			      this.mwaku = getResources().getDrawable(R.drawable.sotob04);
			} else if (frameStyle == 11){
				this.mwaku = getResources().getDrawable(R.drawable.sotob05);
	        } else if (frameStyle == 12){
	        	this.mwaku = getResources().getDrawable(R.drawable.sotoc01);
			} else if (frameStyle == 13){
				this.mwaku = getResources().getDrawable(R.drawable.sotoc02);
	        } else if (frameStyle == 14){
				this.mwaku = getResources().getDrawable(R.drawable.sotoc03);
			} else if (frameStyle == 15){
				this.mwaku = getResources().getDrawable(R.drawable.sotoc04);
	        } else if (frameStyle == 16){
	        	this.mwaku = getResources().getDrawable(R.drawable.sotoc05);
			}

			// markingStyle selects the face markings from 1 to 16 and keeps the previous drawable
			// outside that range.
			if (markingStyle == 1)   {
				this.mmoji = getResources().getDrawable(R.drawable.siro50);
			} else if (markingStyle == 2){
			      this.mmoji = getResources().getDrawable(R.drawable.mojia01);
			} else if (markingStyle == 3){
				this.mmoji = getResources().getDrawable(R.drawable.mojia02);
	        } else if (markingStyle == 4){
			      this.mmoji = getResources().getDrawable(R.drawable.mojia03);
			} else if (markingStyle == 5){
				this.mmoji = getResources().getDrawable(R.drawable.mojia04);
	        } else if (markingStyle == 6){
	        	this.mmoji = getResources().getDrawable(R.drawable.mojia05);
			} else if (markingStyle == 7){
				this.mmoji = getResources().getDrawable(R.drawable.mojib01);
	        } else if (markingStyle == 8){
			      this.mmoji = getResources().getDrawable(R.drawable.mojib02);
			} else if (markingStyle == 9){
				this.mmoji = getResources().getDrawable(R.drawable.mojib03);
	        } else if (markingStyle == 10){
	        	this.mmoji = getResources().getDrawable(R.drawable.mojib04);
			} else if (markingStyle == 11){
				this.mmoji = getResources().getDrawable(R.drawable.mojib05);
	        } else if (markingStyle == 12){
	        	this.mmoji = getResources().getDrawable(R.drawable.mojic01);
			} else if (markingStyle == 13){
				this.mmoji = getResources().getDrawable(R.drawable.mojic02);
	        } else if (markingStyle == 14){
	        	this.mmoji = getResources().getDrawable(R.drawable.mojic03);
			} else if (markingStyle == 15){
				  this.mmoji = getResources().getDrawable(R.drawable.mojic04);
	        } else if (markingStyle == 16){
	        	this.mmoji = getResources().getDrawable(R.drawable.mojic05);
			}

			// handStyle from 1 to 7 swaps the hour, minute and second hands and mmaru as one set,
			// so the four stay matched; other values keep the previous set.
			if (handStyle == 1)   {
				  this.mHourHand = getResources().getDrawable(R.drawable.tan01);
				  this.mMinuteHand = getResources().getDrawable(R.drawable.tyou01);
				  this.mSecondHand = getResources().getDrawable(R.drawable.byou01);
				  this.mmaru = getResources().getDrawable(R.drawable.maru01);
			} else if (handStyle == 2){
				  this.mHourHand = getResources().getDrawable(R.drawable.tan02);
				  this.mMinuteHand = getResources().getDrawable(R.drawable.tyou02);
				  this.mSecondHand = getResources().getDrawable(R.drawable.byou02);
				  this.mmaru = getResources().getDrawable(R.drawable.maru02);
	        } else if (handStyle == 3){
			      this.mHourHand = getResources().getDrawable(R.drawable.tan03);
			      this.mMinuteHand = getResources().getDrawable(R.drawable.tyou03);
			      this.mSecondHand = getResources().getDrawable(R.drawable.byou03);
			      this.mmaru = getResources().getDrawable(R.drawable.maru03);
			} else if (handStyle == 4){
				  this.mHourHand = getResources().getDrawable(R.drawable.tan04);
				  this.mMinuteHand = getResources().getDrawable(R.drawable.tyou04);
				  this.mSecondHand = getResources().getDrawable(R.drawable.byou04);
				  this.mmaru = getResources().getDrawable(R.drawable.maru04);
	        } else if (handStyle == 5){
			      this.mHourHand = getResources().getDrawable(R.drawable.tan05);
			      this.mMinuteHand = getResources().getDrawable(R.drawable.tyou05);
			      this.mSecondHand = getResources().getDrawable(R.drawable.byou05);
			      this.mmaru = getResources().getDrawable(R.drawable.maru05);
			} else if (handStyle == 6){
				  this.mHourHand = getResources().getDrawable(R.drawable.tan06);
				  this.mMinuteHand = getResources().getDrawable(R.drawable.tyou06);
				  this.mSecondHand = getResources().getDrawable(R.drawable.byou06);
				  this.mmaru = getResources().getDrawable(R.drawable.maru06);
	        } else if (handStyle == 7){
			      this.mHourHand = getResources().getDrawable(R.drawable.tan07);
			      this.mMinuteHand = getResources().getDrawable(R.drawable.tyou07);
			      this.mSecondHand = getResources().getDrawable(R.drawable.byou07);
			      this.mmaru = getResources().getDrawable(R.drawable.maru07);
			}

			// digitStyle from 1 to 3 reloads all ten suuji entries plus sura and paa from the same
			// style; other values keep the current bitmaps. Because drawFrame overwrites entries
			// with scaled copies, this reload is what brings back the full-resolution digits after
			// a sizeScale change.
			if (digitStyle == 1)   {
		        this.suuji[0] = BitmapFactory.decodeResource(getResources(), R.drawable.suujia00);
		        this.suuji[1] = BitmapFactory.decodeResource(getResources(), R.drawable.suujia01);
		        this.suuji[2] = BitmapFactory.decodeResource(getResources(), R.drawable.suujia02);
		        this.suuji[3] = BitmapFactory.decodeResource(getResources(), R.drawable.suujia03);
		        this.suuji[4] = BitmapFactory.decodeResource(getResources(), R.drawable.suujia04);
		        this.suuji[5] = BitmapFactory.decodeResource(getResources(), R.drawable.suujia05);
		        this.suuji[6] = BitmapFactory.decodeResource(getResources(), R.drawable.suujia06);
		        this.suuji[7] = BitmapFactory.decodeResource(getResources(), R.drawable.suujia07);
		        this.suuji[8] = BitmapFactory.decodeResource(getResources(), R.drawable.suujia08);
		        this.suuji[9] = BitmapFactory.decodeResource(getResources(), R.drawable.suujia09);
			    this.sura = BitmapFactory.decodeResource(getResources(), R.drawable.suraa);
			    this.paa = BitmapFactory.decodeResource(getResources(), R.drawable.paaa);
			} else if (digitStyle == 2){
			      this.suuji[0] = BitmapFactory.decodeResource(getResources(), R.drawable.suujib00);
			      this.suuji[1] = BitmapFactory.decodeResource(getResources(), R.drawable.suujib01);
			      this.suuji[2] = BitmapFactory.decodeResource(getResources(), R.drawable.suujib02);
			      this.suuji[3] = BitmapFactory.decodeResource(getResources(), R.drawable.suujib03);
			      this.suuji[4] = BitmapFactory.decodeResource(getResources(), R.drawable.suujib04);
			      this.suuji[5] = BitmapFactory.decodeResource(getResources(), R.drawable.suujib05);
			      this.suuji[6] = BitmapFactory.decodeResource(getResources(), R.drawable.suujib06);
			      this.suuji[7] = BitmapFactory.decodeResource(getResources(), R.drawable.suujib07);
			      this.suuji[8] = BitmapFactory.decodeResource(getResources(), R.drawable.suujib08);
			      this.suuji[9] = BitmapFactory.decodeResource(getResources(), R.drawable.suujib09);
			      this.sura = BitmapFactory.decodeResource(getResources(), R.drawable.surab);
			      this.paa = BitmapFactory.decodeResource(getResources(), R.drawable.paab);
		     } else if (digitStyle == 3){
		          this.suuji[0] = BitmapFactory.decodeResource(getResources(), R.drawable.suujic00);
		          this.suuji[1] = BitmapFactory.decodeResource(getResources(), R.drawable.suujic01);
		          this.suuji[2] = BitmapFactory.decodeResource(getResources(), R.drawable.suujic02);
		          this.suuji[3] = BitmapFactory.decodeResource(getResources(), R.drawable.suujic03);
		          this.suuji[4] = BitmapFactory.decodeResource(getResources(), R.drawable.suujic04);
		          this.suuji[5] = BitmapFactory.decodeResource(getResources(), R.drawable.suujic05);
		          this.suuji[6] = BitmapFactory.decodeResource(getResources(), R.drawable.suujic06);
		          this.suuji[7] = BitmapFactory.decodeResource(getResources(), R.drawable.suujic07);
		          this.suuji[8] = BitmapFactory.decodeResource(getResources(), R.drawable.suujic08);
		          this.suuji[9] = BitmapFactory.decodeResource(getResources(), R.drawable.suujic09);
		          this.sura = BitmapFactory.decodeResource(getResources(), R.drawable.surac);
		          this.paa = BitmapFactory.decodeResource(getResources(), R.drawable.paac);
			}

			// Redraws so a changed setting shows at once; each drawing block in drawFrame is
			// guarded, so nothing is drawn when lockCanvas returns null.
			drawFrame();
		}

		@Override
		public void onSurfaceCreated(SurfaceHolder surfaceHolder) {
			super.onSurfaceCreated(surfaceHolder);
		}

		@Override
		public void onDestroy() {
			super.onDestroy();
			// Undoes the two registrations made in the constructor, so a destroyed engine no
			// longer redraws on battery or preference events.
			unregisterReceiver(mBroadcastReceiver);
			PreferenceManager.getDefaultSharedPreferences(getApplicationContext())
					.unregisterOnSharedPreferenceChangeListener(this);
		}

		@Override
		public void onSurfaceChanged(SurfaceHolder holder, int format,
				int width, int height) {
			super.onSurfaceChanged(holder, format, width, height);
		}

		@Override
		public void onSurfaceDestroyed(SurfaceHolder holder) {
			super.onSurfaceDestroyed(holder);
			// Clearing visible stops drawFrame from posting further ticks; a tick already queued
			// still runs drawFrame once, which then does not reschedule.
			this.visible = false;
		}

		@Override
		public void onOffsetsChanged(float xOffset, float yOffset,
				float xOffsetStep, float yOffsetStep, int xPixelOffset,
				int yPixelOffset) {
			// Only the horizontal offset and step are kept; drawFrame positions the clock from the
			// percentage settings.
			mXOffset = xOffset;
			mXOffsetStep = xOffsetStep;
			// Redraws at once, before handing the values on to the base class.
			drawFrame();
			super.onOffsetsChanged(xOffset, yOffset, xOffsetStep, yOffsetStep,
					xPixelOffset, yPixelOffset);
		}

		public void onVisibilityChanged(boolean visible) {
			// Set on every visibility change, shown or hidden.
			this.mChanged = true;
			this.visible = visible;
			if (visible) {
				// Running the tick directly refreshes the time and draws immediately, and
				// drawFrame then posts the next tick because visible is already true.
				runLiveWallPaper.run();
			} else {
				// With the queued tick removed and visible false, no later drawFrame reposts it,
				// so periodic drawing stops until the wallpaper is shown again.
				mHandler.removeCallbacks(runLiveWallPaper);
			}
		}

		/**
		 * Draws one complete frame and schedules the next. Every element is placed from the same
		 * centre, sizeScale * (dp_w / 8) plus the percentage offsets, and sized in units of dp_w /
		 * 4, drow_32 / 4 or drow_64 / 4 times sizeScale, so sizeScale 2 draws the clock half the
		 * default size and moves its centre to dp_w / 4.
		 */
		public void drawFrame() {
			SurfaceHolder holder = getSurfaceHolder();
			Canvas c = null;

			// x01 and y01 are both dp_w / 8 with integer division, and every position here is
			// later multiplied by sizeScale. With sizeScale at 4, the clock centre lands at
			// dp_w / 2 both across and down, before the offsetXPercent and offsetYPercent
			// offsets. The vertical value also comes from dp_w, not dp_h.
			int x01 = dp_w / 4 / 2;
			int y01 = dp_w / 4 / 2;
			// The dp_w / 2 - dp_w / 2 terms are always 0, so these are multiples of drow_32 / 4
			// from the left or top edge. With dp_w 1080, x04 = 54 / 4 = 13, and times sizeScale 4
			// gives 52 px, the same as one digit's width, so neighbouring digits touch.
			int y03 = (dp_w / 2 - dp_w / 2) / 4;
			// y04 and y09 sit one cell below the top row, so in layouts 2 and 3 the battery row
			// lies directly under the date row: with dp_w 1080 and sizeScale 4, 13 * 4 = 52 px
			// down.
			int y04 = (dp_w / 2 - dp_w / 2 + drow_32) / 4;
			int x03 = (dp_w / 2 - dp_w / 2) / 4;
			int x04 = (dp_w / 2 - dp_w / 2 + drow_32) / 4;
			int x05 = (dp_w / 2 - dp_w / 2 + drow_32 * 2) / 4;
			int x06 = (dp_w / 2 - dp_w / 2 + drow_32 * 3) / 4;
			int x07 = (dp_w / 2 - dp_w / 2 + drow_32 * 4) / 4;
			int y08 = (dp_w / 2 - dp_w / 2) / 4;
			int y09 = (dp_w / 2 - dp_w / 2 + drow_32) / 4;
			// The right-hand columns count back from dp_w in steps of drow_32. With sizeScale 4,
			// x12 * 4 is about dp_w - drow_32, so the last digit ends near the right edge.
			int x08 = (dp_w / 2 + dp_w / 2 - drow_32 * 5) / 4;
			int x09 = (dp_w / 2 + dp_w / 2 - drow_32 * 4) / 4;
			int x10 = (dp_w / 2 + dp_w / 2 - drow_32 * 3) / 4;
			int x11 = (dp_w / 2 + dp_w / 2 - drow_32 * 2) / 4;
			int x12 = (dp_w / 2 + dp_w / 2 - drow_32 * 1) / 4;
			// y13 and y14 put the lower rows near y = dp_w rather than dp_h. With dp_w 1080 and
			// sizeScale 4, y13 gives 256 * 4 = 1024 and y14 gives 243 * 4 = 972, so in layouts 4
			// and 5 the battery row sits directly above the date row.
			int y13 = (dp_w / 2 + dp_w / 2 - drow_32) / 4;
			int y14 = (dp_w / 2 + dp_w / 2 - drow_64) / 4;
			int x13 = (dp_w / 2 - dp_w / 2) / 4;
			int x14 = (dp_w / 2 - dp_w / 2 + drow_32) / 4;
			int x15 = (dp_w / 2 - dp_w / 2 + drow_32 * 2) / 4;
			int x16 = (dp_w / 2 - dp_w / 2 + drow_32 * 3) / 4;
			int x17 = (dp_w / 2 - dp_w / 2 + drow_32 * 4) / 4;
			int y18 = (dp_w / 2 + dp_w / 2 - drow_32) / 4;
			int y19 = (dp_w / 2 + dp_w / 2 - drow_64) / 4;
			int x18 = (dp_w / 2 + dp_w / 2 - drow_32 * 5) / 4;
			int x19 = (dp_w / 2 + dp_w / 2 - drow_32 * 4) / 4;
			int x20 = (dp_w / 2 + dp_w / 2 - drow_32 * 3) / 4;
			int x21 = (dp_w / 2 + dp_w / 2 - drow_32 * 2) / 4;
			int x22 = (dp_w / 2 + dp_w / 2 - drow_32 * 1) / 4;
			try {
				// lockCanvas can return null when no surface is available; every drawing block
				// below checks c first.
				c = holder.lockCanvas();

				boolean scaled = false;

				// Removing any queued tick before posting keeps at most one pending per engine,
				// even though drawFrame is also called by the receiver, the listener and
				// onOffsetsChanged.
				mHandler.removeCallbacks(runLiveWallPaper);

				if (this.visible) {
					// Scheduling comes before any drawing, so an exception thrown later in this
					// frame still leaves the next tick queued.
					mHandler.postDelayed(runLiveWallPaper, delayTime);
				}

				// backgroundType selects the background. 1 is the user's picked image, 2 is a
				// bundled image chosen by bundledBackground, and 3 is a solid colour. Other values
				// draw no background over the previous frame.
				if (backgroundType == 1)   {
					  try{
					      if (c != null) {
						      // The scaled copy replaces pickedImage, so later frames scale an
						      // already screen-sized bitmap. Aspect ratio is not kept: the image
						      // is stretched to exactly dp_w by dp_h.
						      this.pickedImage = Bitmap.createScaledBitmap(pickedImage, dp_w, dp_h, true);
						      c.drawBitmap(pickedImage, 0, 0, null);
					      }
					  }catch(Exception e){
		              	// Any exception while scaling or drawing the picked image falls back to
		              	// the bundled fallbackImage decoded in the constructor.
		              	if (c != null) {
		              		this.fallbackImage = Bitmap.createScaledBitmap(this.fallbackImage, dp_w, dp_h, true);
		              		c.drawBitmap(this.fallbackImage, 0, 0, null);
		                }
					  }
				} else if (backgroundType == 2)   {
					if (c != null) {
						// Stretched the same way, and bundledImage keeps the scaled copy until a
						// preference change decodes it again.
						this.bundledImage = Bitmap.createScaledBitmap(this.bundledImage, dp_w, dp_h, true);
    					c.drawBitmap(this.bundledImage, 0, 0, null);
					}
				} else if (backgroundType == 3)   {
					if (c != null) {
						// backgroundColor must be a colour string that Color.parseColor accepts,
						// such as the default "#000000". Otherwise this call throws.
						c.drawColor(Color.parseColor(backgroundColor));
					}
				}

				if (c != null) {
					// Each layer is wrapped in save and restore so the canvas matrix is reset
					// before the next layer; this matters most for the hands, which rotate.
					c.save();
					// Frame bounds are a square of side (dp_w / 4) * sizeScale, centred on
					// (sizeScale * x01 + offsetXPercent percent of width, sizeScale * y01 +
					// offsetYPercent percent of height). With dp_w 1080, dp_h 1920, sizeScale 4,
					// offsetXPercent 0 and offsetYPercent 20, that gives x 0 to 1080 and y 380 to
					// 1460, centred at (540, 920).
					this.mwaku.setBounds(sizeScale*x01-((dp_w/4)*sizeScale)/2+(dp_w/100)*offsetXPercent,sizeScale*y01-((dp_w/4)*sizeScale)/2+(dp_h/100)*offsetYPercent,sizeScale*x01+((dp_w/4)*sizeScale)/2+(dp_w/100)*offsetXPercent,sizeScale*y01+((dp_w/4)*sizeScale)/2+(dp_h/100)*offsetYPercent);
					this.mwaku.draw(c);
					c.restore();
				}
				
				if (c != null) {
					c.save();
					// The markings use exactly the frame's bounds, so the two images line up only
					// if both are drawn for the same square.
					this.mmoji.setBounds(sizeScale*x01-((dp_w/4)*sizeScale)/2+(dp_w/100)*offsetXPercent,sizeScale*y01-((dp_w/4)*sizeScale)/2+(dp_h/100)*offsetYPercent,sizeScale*x01+((dp_w/4)*sizeScale)/2+(dp_w/100)*offsetXPercent,sizeScale*y01+((dp_w/4)*sizeScale)/2+(dp_h/100)*offsetYPercent);
					this.mmoji.draw(c);
					c.restore();
				}

				if (c != null) {
					c.save();
					// Calendar.HOUR runs from 0 to 11. The hour hand turns half a degree per minute
					// over 720 minutes, so 3:30 gives (3 * 60 + 30) * 360 / 720 = 105 degrees.
					c.rotate((this.currentTime.get(Calendar.HOUR) * 60.0f + this.currentTime.get(Calendar.MINUTE)) * 360.0f / 720.0f, sizeScale*x01+(dp_w/100)*offsetXPercent, sizeScale*y01+(dp_h/100)*offsetYPercent);
					// Hands share the face height but are only (drow_64 / 4) * sizeScale wide.
					// With dp_w 1080 and sizeScale 4, that is 27 * 4 = 108 px. Rotation about the
					// face centre turns each hand about its middle, so the hand images must be
					// drawn to suit that pivot.
					this.mHourHand.setBounds(sizeScale*x01-(drow_64/4*sizeScale)/2+(dp_w/100)*offsetXPercent,sizeScale*y01-((dp_w/4)*sizeScale)/2+(dp_h/100)*offsetYPercent,sizeScale*x01+(drow_64/4*sizeScale)/2+(dp_w/100)*offsetXPercent,sizeScale*y01+((dp_w/4)*sizeScale)/2+(dp_h/100)*offsetYPercent);
					this.mHourHand.draw(c);
					c.restore();
				}
				if (c != null) {
					c.save();
					// Six degrees per whole minute, with no share of the seconds, so the minute
					// hand steps once a minute: 12:30 gives 30 / 60 * 360 = 180 degrees.
					c.rotate(this.currentTime.get(Calendar.MINUTE) / 60.0f * 360.0f, sizeScale*x01+(dp_w/100)*offsetXPercent, sizeScale*y01+(dp_h/100)*offsetYPercent);
					this.mMinuteHand.setBounds(sizeScale*x01-(drow_64/4*sizeScale)/2+(dp_w/100)*offsetXPercent,sizeScale*y01-((dp_w/4)*sizeScale)/2+(dp_h/100)*offsetYPercent,sizeScale*x01+(drow_64/4*sizeScale)/2+(dp_w/100)*offsetXPercent,sizeScale*y01+((dp_w/4)*sizeScale)/2+(dp_h/100)*offsetYPercent);
					this.mMinuteHand.draw(c);
					c.restore();
				}
				if (this.showSecondHand) {
					if (c != null) {
						c.save();
						// 6 degrees per second. The hand is drawn only when key_range7 is true.
						c.rotate(this.currentTime.get(Calendar.SECOND) / 60.0f * 360.0f, sizeScale*x01+(dp_w/100)*offsetXPercent, sizeScale*y01+(dp_h/100)*offsetYPercent);
						this.mSecondHand.setBounds(sizeScale*x01-(drow_64/4*sizeScale)/2+(dp_w/100)*offsetXPercent,sizeScale*y01-((dp_w/4)*sizeScale)/2+(dp_h/100)*offsetYPercent,sizeScale*x01+(drow_64/4*sizeScale)/2+(dp_w/100)*offsetXPercent,sizeScale*y01+((dp_w/4)*sizeScale)/2+(dp_h/100)*offsetYPercent);
						this.mSecondHand.draw(c);
						c.restore();
					}
				}
				if (c != null) {
					c.save();
					// mmaru uses the hands' narrow bounds but is drawn after them and without
					// rotation, so it stays upright on top of all three hands.
					this.mmaru.setBounds(sizeScale*x01-(drow_64/4*sizeScale)/2+(dp_w/100)*offsetXPercent,sizeScale*y01-((dp_w/4)*sizeScale)/2+(dp_h/100)*offsetYPercent,sizeScale*x01+(drow_64/4*sizeScale)/2+(dp_w/100)*offsetXPercent,sizeScale*y01+((dp_w/4)*sizeScale)/2+(dp_h/100)*offsetYPercent);
					this.mmaru.draw(c);
					c.restore();
				}
				
				// digitLayout picks the digit layout. 1 draws none. 2 is top left, 3 top right, 4
				// bottom left and 5 bottom right, all moved by the same offsetXPercent and
				// offsetYPercent offsets as the face.
				if (digitLayout == 1)   {
				} else if (digitLayout == 2) {



                     						// Layout 2, first row, left to right: month tens,
                     						// month units, sura, date tens and date units at x03
                     						// to x07 on y03. Calendar.MONTH counts from 0, so the
                     						// +1 gives 1 to 12; November is 10 + 1 = 11, giving
                     						// index 11 % 100 / 10 = 1 here and 11 % 10 = 1 next.
                     						if (c != null) {

											    // Each draw first replaces suuji[d] with a square
											    // copy of side (drow_32 / 4) * sizeScale, 52 px with
											    // dp_w 1080 and sizeScale 4. One entry can be needed
											    // twice in a row, as for 11, and is then simply
											    // scaled again to the same size.
											    this.suuji[((this.currentTime.get(Calendar.MONTH)+1) % 100) / 10] = Bitmap.createScaledBitmap(
											        this.suuji[((this.currentTime.get(Calendar.MONTH)+1) % 100) / 10],
											        (((drow_32 / 4))*sizeScale),
											        (((drow_32 / 4))*sizeScale),
											    true);
					                            c.drawBitmap(
					   								  this.suuji[((this.currentTime.get(Calendar.MONTH)+1) % 100) / 10],
					   								  sizeScale*x03+(dp_w/100)*offsetXPercent,
					   								  sizeScale*y03+(dp_h/100)*offsetYPercent,
					   									null);
        				                    }
						if (c != null) {
						    this.suuji[((this.currentTime.get(Calendar.MONTH)+1) % 10)] = Bitmap.createScaledBitmap(
						        this.suuji[((this.currentTime.get(Calendar.MONTH)+1) % 10)],
						        (((drow_32 / 4))*sizeScale),
						        (((drow_32 / 4))*sizeScale),
						    true);
	                       c.drawBitmap(
	   									this.suuji[((this.currentTime.get(Calendar.MONTH)+1) % 10)],
	   									 sizeScale*x04+(dp_w/100)*offsetXPercent,
	   									 sizeScale*y03+(dp_h/100)*offsetYPercent,
	   									null);
	                      }
					  if (c != null) {
						  this.sura = Bitmap.createScaledBitmap(this.sura, ((drow_32 / 4))*sizeScale, ((drow_32 / 4))*sizeScale, true);
	        				c.drawBitmap(this.sura, sizeScale*x05+(dp_w/100)*offsetXPercent, sizeScale*y03+(dp_h/100)*offsetYPercent, null);
	        			}
					  if (c != null) {
						  // Calendar.DATE runs from 1 to 31, so date / 10 is 0 to 3 and date % 10
						  // is 0 to 9; the 7th draws suuji[0] and then suuji[7].
						  this.suuji[(this.currentTime.get(Calendar.DATE) / 10)] = Bitmap.createScaledBitmap(
						      this.suuji[(this.currentTime.get(Calendar.DATE) / 10)],
						      (((drow_32 / 4))*sizeScale),
						      (((drow_32 / 4))*sizeScale),
						  true);
	        				c.drawBitmap(
									 this.suuji[(this.currentTime.get(Calendar.DATE) / 10)],
									 sizeScale*x06+(dp_w/100)*offsetXPercent,
									 sizeScale*y03+(dp_h/100)*offsetYPercent,
									null);
	        			}
					  if (c != null) {
						  this.suuji[(this.currentTime.get(Calendar.DATE) % 10)] = Bitmap.createScaledBitmap(
						      this.suuji[(this.currentTime.get(Calendar.DATE) % 10)],
						      (((drow_32 / 4))*sizeScale),
						      (((drow_32 / 4))*sizeScale),
						  true);
	        				c.drawBitmap(
									 this.suuji[(this.currentTime.get(Calendar.DATE) % 10)],
									 sizeScale*x07+(dp_w/100)*offsetXPercent,
									 sizeScale*y03+(dp_h/100)*offsetYPercent,
									 null);
	        			}
					  if (c != null) {
						  // The second row starts back at x03 with the hundreds, tens and units of
						  // battery, then paa. The % 1000 keeps the hundreds index within 0 to 9
						  // for values up to 999; a battery of 100 gives indices 1, 0, 0 and 45
						  // gives 0, 4, 5.
						  this.suuji[(this.battery % 1000 / 100)] = Bitmap.createScaledBitmap(
						      this.suuji[(this.battery % 1000 / 100)],
						      (((drow_32 / 4))*sizeScale),
						      (((drow_32 / 4))*sizeScale),
						  true);
	        				c.drawBitmap(
									 this.suuji[(this.battery % 1000 / 100)],
									 sizeScale*x03+(dp_w/100)*offsetXPercent,
									 sizeScale*y04+(dp_h/100)*offsetYPercent,
									null);
	        			}
					  if (c != null) {
						  this.suuji[(this.battery % 100 / 10)] = Bitmap.createScaledBitmap(
						      this.suuji[(this.battery % 100 / 10)],
						      (((drow_32 / 4))*sizeScale),
						      (((drow_32 / 4))*sizeScale),
						  true);
	        				c.drawBitmap(
									 this.suuji[(this.battery % 100 / 10)],
									 sizeScale*x04+(dp_w/100)*offsetXPercent,
									 sizeScale*y04+(dp_h/100)*offsetYPercent,
									null);
	        			}
					  if (c != null) {
						  this.suuji[(this.battery % 10)] = Bitmap.createScaledBitmap(
						      this.suuji[(this.battery % 10)],
						      (((drow_32 / 4))*sizeScale),
						      (((drow_32 / 4))*sizeScale),
						  true);
	        				c.drawBitmap(
									 this.suuji[(this.battery % 10)],
									 sizeScale*x05+(dp_w/100)*offsetXPercent,
									 sizeScale*y04+(dp_h/100)*offsetYPercent,
									 null);
	        			}
					  if (c != null) {
						  // paa takes the fourth cell, so the battery row is one cell shorter than
						  // the date row and both rows start at the left edge.
						  this.paa = Bitmap.createScaledBitmap(this.paa, ((drow_32 / 4))*sizeScale, ((drow_32 / 4))*sizeScale, true);
	        				c.drawBitmap(this.paa, sizeScale*x06+(dp_w/100)*offsetXPercent, sizeScale*y04+(dp_h/100)*offsetYPercent, null);
	        			}
				} else if (digitLayout == 3) {
				
				
				
                     						if (c != null) {         
											    // Layout 3 mirrors layout 2 against the right edge:
											    // the date row uses x08 to x12 on y08, which with
											    // dp_w 1080 and sizeScale 4 runs from 808 px to 1076
											    // px before the offset.
											    this.suuji[((this.currentTime.get(Calendar.MONTH)+1) % 100) / 10] = Bitmap.createScaledBitmap(
											        this.suuji[((this.currentTime.get(Calendar.MONTH)+1) % 100) / 10], 
											        	(((drow_32 / 4))*sizeScale),
	        				                            (((drow_32 / 4))*sizeScale),
											    true);
					                               c.drawBitmap(
					   										  this.suuji[((this.currentTime.get(Calendar.MONTH)+1) % 100) / 10],
					   										  sizeScale*x08+(dp_w/100)*offsetXPercent,
					   										  sizeScale*y08+(dp_h/100)*offsetYPercent,
					   										null);
        				                    }                           
											if (c != null) {
											    this.suuji[((this.currentTime.get(Calendar.MONTH)+1) % 10)] = Bitmap.createScaledBitmap(
											        this.suuji[((this.currentTime.get(Calendar.MONTH)+1) % 10)], 
											        	(((drow_32 / 4))*sizeScale),
	        				                            (((drow_32 / 4))*sizeScale),
											    true);
	        								       c.drawBitmap(
	        										      this.suuji[((this.currentTime.get(Calendar.MONTH)+1) % 10)]
	        															, sizeScale*x09+(dp_w/100)*offsetXPercent, sizeScale*y08+(dp_h/100)*offsetYPercent, null);
        				                    }     
											if (c != null) {
											    this.sura = Bitmap.createScaledBitmap(this.sura, 
											    	(((drow_32 / 4))*sizeScale),
	        				                        (((drow_32 / 4))*sizeScale),
	        				                         true);
	        								       c.drawBitmap( this.sura, 
	        					                                 sizeScale*x10+(dp_w/100)*offsetXPercent,
	        					                                 sizeScale*y08+(dp_h/100)*offsetYPercent,null);
        				                    }          	
											if (c != null) {
											    this.suuji[(this.currentTime.get(Calendar.DATE) / 10)] = Bitmap.createScaledBitmap(
											        this.suuji[(this.currentTime.get(Calendar.DATE) / 10)], 
											        	(((drow_32 / 4))*sizeScale),
	        				                            (((drow_32 / 4))*sizeScale),
											    true);
	        								       c.drawBitmap( this.suuji[(this.currentTime.get(Calendar.DATE) / 10)] , 
	        										   sizeScale*x11+(dp_w/100)*offsetXPercent, 
	        										   sizeScale*y08+(dp_h/100)*offsetYPercent,null);
        				                    }                    
											if (c != null) {
											    this.suuji[(this.currentTime.get(Calendar.DATE) % 10)] = Bitmap.createScaledBitmap(
											        this.suuji[(this.currentTime.get(Calendar.DATE) % 10)], 
											        	(((drow_32 / 4))*sizeScale),
	        				                            (((drow_32 / 4))*sizeScale),
											    true);
	        								       c.drawBitmap( this.suuji[(this.currentTime.get(Calendar.DATE) % 10)] ,
	        										  sizeScale*x12+(dp_w/100)*offsetXPercent , 
	        										  sizeScale*y08+(dp_h/100)*offsetYPercent, null);                                                     
        				                    }   
											if (c != null) {
											    // The battery row starts one column in, at x09, so
											    // paa lands in the last column x12 and both rows end
											    // at the right edge.
											    this.suuji[(this.battery % 1000 / 100)] = Bitmap.createScaledBitmap(
											        this.suuji[(this.battery % 1000 / 100)], 
											        	(((drow_32 / 4))*sizeScale),
	        				                            (((drow_32 / 4))*sizeScale),
											    true);
	        								       c.drawBitmap( this.suuji[(this.battery % 1000 / 100)] , 
	        										  sizeScale*x09+(dp_w/100)*offsetXPercent, 
	        										  sizeScale*y09+(dp_h/100)*offsetYPercent,null);
        				                    } 
											if (c != null) {
											    this.suuji[(this.battery % 100 / 10)] = Bitmap.createScaledBitmap(
											        this.suuji[(this.battery % 100 / 10)], 
											        	(((drow_32 / 4))*sizeScale),
	        				                            (((drow_32 / 4))*sizeScale),
											    true);
	        								       c.drawBitmap( this.suuji[(this.battery % 100 / 10)] ,
	        										  sizeScale*x10+(dp_w/100)*offsetXPercent, 
	        										  sizeScale*y09+(dp_h/100)*offsetYPercent,null);
        				                    }             
											if (c != null) {
											    this.suuji[(this.battery % 10)] = Bitmap.createScaledBitmap(
											        this.suuji[(this.battery % 10)], 
											        	(((drow_32 / 4))*sizeScale),
	        				                            (((drow_32 / 4))*sizeScale),
											    true);
	        								       c.drawBitmap( this.suuji[(this.battery % 10)] , 
	        										  sizeScale*x11+(dp_w/100)*offsetXPercent, 
	        										  sizeScale*y09+(dp_h/100)*offsetYPercent,null);
        				                    }      
											if (c != null) {
											    this.paa = Bitmap.createScaledBitmap(this.paa, 
											    						(((drow_32 / 4))*sizeScale),
	        				                                            (((drow_32 / 4))*sizeScale),
	        				                                             true);
	        								       c.drawBitmap(this.paa, 
	        					                                 sizeScale*x12+(dp_w/100)*offsetXPercent, 
	        					                                 sizeScale*y09+(dp_h/100)*offsetYPercent,null);
        				                    } 
				} else if (digitLayout == 4) {
				
				
                     						if (c != null) {       
											    // Layout 4 reuses layout 2's columns as x13 to x17
											    // but puts the date row at y13. With dp_w 1080, dp_h
											    // 1920, sizeScale 4 and offsetYPercent 20, that
											    // row's top is 1024 + 380 = 1404 px.
											    this.suuji[((this.currentTime.get(Calendar.MONTH)+1) % 100) / 10] = Bitmap.createScaledBitmap(
											        this.suuji[((this.currentTime.get(Calendar.MONTH)+1) % 100) / 10],
											        	(((drow_32 / 4))*sizeScale),
	        				                            (((drow_32 / 4))*sizeScale),
											    true);
	        								       c.drawBitmap(
	        										      this.suuji[((this.currentTime.get(Calendar.MONTH)+1) % 100) / 10]
												    , sizeScale*x13+(dp_w/100)*offsetXPercent, sizeScale*y13+(dp_h/100)*offsetYPercent, null);
           				                    } 
											if (c != null) {
											    this.suuji[((this.currentTime.get(Calendar.MONTH)+1) % 10)] = Bitmap.createScaledBitmap(
											        this.suuji[((this.currentTime.get(Calendar.MONTH)+1) % 10)] ,
											        	(((drow_32 / 4))*sizeScale),
	        				                            (((drow_32 / 4))*sizeScale),
											    true);
	        								       c.drawBitmap(
	        										      this.suuji[ ((this.currentTime.get(Calendar.MONTH)+1) % 10) ] 
												    , sizeScale*x14+(dp_w/100)*offsetXPercent, sizeScale*y13+(dp_h/100)*offsetYPercent, null);
        				                    } 
											if (c != null) {
											    this.sura = Bitmap.createScaledBitmap(this.sura,
											    	(((drow_32 / 4))*sizeScale),
	        				                         (((drow_32 / 4))*sizeScale),
	        				                         true);
	        								       c.drawBitmap( 
	        										      this.sura
												    , sizeScale*x15+(dp_w/100)*offsetXPercent, sizeScale*y13+(dp_h/100)*offsetYPercent, null);
        				                    }
											if (c != null) {
											    this.suuji[(this.currentTime.get(Calendar.DATE) / 10)] = Bitmap.createScaledBitmap(
											        this.suuji[(this.currentTime.get(Calendar.DATE) / 10)],
											        	(((drow_32 / 4))*sizeScale),
	        				                            (((drow_32 / 4))*sizeScale),
											    true);
	        								       c.drawBitmap( 
	        										      this.suuji[(this.currentTime.get(Calendar.DATE) / 10)]
												    , sizeScale*x16+(dp_w/100)*offsetXPercent, sizeScale*y13+(dp_h/100)*offsetYPercent, null);
        				                    } 
											if (c != null) {
											    this.suuji[(this.currentTime.get(Calendar.DATE) % 10)] = Bitmap.createScaledBitmap(
											        this.suuji[(this.currentTime.get(Calendar.DATE) % 10)],
											        	(((drow_32 / 4))*sizeScale),
	        				                            (((drow_32 / 4))*sizeScale),
											    true);
	        								       c.drawBitmap( 
	        										      this.suuji[(this.currentTime.get(Calendar.DATE) % 10)]
												    , sizeScale*x17+(dp_w/100)*offsetXPercent, sizeScale*y13+(dp_h/100)*offsetYPercent, null);
        				                    } 
											if (c != null) {
											    // The battery row at y14 is one cell higher than the
											    // date row, so here it sits above the date row
											    // rather than below it as in layouts 2 and 3.
											    this.suuji[(this.battery % 1000 / 100)] = Bitmap.createScaledBitmap(
											        this.suuji[(this.battery % 1000 / 100)],
											        	(((drow_32 / 4))*sizeScale),
	        				                            (((drow_32 / 4))*sizeScale),
											    true);
	        								       c.drawBitmap( 
	        										      this.suuji[(this.battery % 1000 / 100)]
												    , sizeScale*x13+(dp_w/100)*offsetXPercent, sizeScale*y14+(dp_h/100)*offsetYPercent, null);
        				                    }
											if (c != null) {
											    this.suuji[(this.battery % 100 / 10)] = Bitmap.createScaledBitmap(
											        this.suuji[(this.battery % 100 / 10)],
											        	(((drow_32 / 4))*sizeScale),
	        				                            (((drow_32 / 4))*sizeScale),
											    true);
	        								       c.drawBitmap( 
	        										      this.suuji[(this.battery % 100 / 10)]
												    , sizeScale*x14+(dp_w/100)*offsetXPercent, sizeScale*y14+(dp_h/100)*offsetYPercent, null);
        				                    } 
											if (c != null) {
											    this.suuji[(this.battery % 10)] = Bitmap.createScaledBitmap(
											        this.suuji[(this.battery % 10)],
											        	(((drow_32 / 4))*sizeScale),
	        				                            (((drow_32 / 4))*sizeScale),
											    true);
	        								       c.drawBitmap( 
	        										      this.suuji[(this.battery % 10)]
												    , sizeScale*x15+(dp_w/100)*offsetXPercent, sizeScale*y14+(dp_h/100)*offsetYPercent, null);
           				                    } 
											if (c != null) {
											    this.paa = Bitmap.createScaledBitmap(this.paa, 
											    								 (((drow_32 / 4))*sizeScale),
	        				                                                     (((drow_32 / 4))*sizeScale),
	        				                                                      true);
	        								       c.drawBitmap(
	        										       this.paa
													   , sizeScale*x16+(dp_w/100)*offsetXPercent, sizeScale*y14+(dp_h/100)*offsetYPercent, null);
           				                    } 
				} else if (digitLayout == 5) {
                     						
                     						if (c != null) {         
											    // Layout 5 combines layout 3's right-aligned
											    // columns, here x18 to x22, with layout 4's lower
											    // rows y18 and y19.
											    this.suuji[((this.currentTime.get(Calendar.MONTH)+1) % 100) / 10] = Bitmap.createScaledBitmap(
											        this.suuji[((this.currentTime.get(Calendar.MONTH)+1) % 100) / 10],
											        (((drow_32 / 4))*sizeScale),
	        				                        (((drow_32 / 4))*sizeScale),
											    true);
					                               c.drawBitmap(
					   										  this.suuji[((this.currentTime.get(Calendar.MONTH)+1) % 100) / 10],
					   										  sizeScale*x18+(dp_w/100)*offsetXPercent,
					   										  sizeScale*y18+(dp_h/100)*offsetYPercent,
					   										null);
        				                    }                           
											if (c != null) {
											    this.suuji[((this.currentTime.get(Calendar.MONTH)+1) % 10)] = Bitmap.createScaledBitmap(
											        this.suuji[((this.currentTime.get(Calendar.MONTH)+1) % 10)],
											        (((drow_32 / 4))*sizeScale),
	        				                        (((drow_32 / 4))*sizeScale),
											    true);
	        								       c.drawBitmap(
	        										      this.suuji[((this.currentTime.get(Calendar.MONTH)+1) % 10)]
	        															, sizeScale*x19+(dp_w/100)*offsetXPercent, sizeScale*y18+(dp_h/100)*offsetYPercent, null);
        				                    }     
											if (c != null) {
											    this.sura = Bitmap.createScaledBitmap(this.sura, 
											    (((drow_32 / 4))*sizeScale),
	        				                    (((drow_32 / 4))*sizeScale),
	        				                         true);
	        								       c.drawBitmap( this.sura, 
	        					                                 sizeScale*x20+(dp_w/100)*offsetXPercent,
	        					                                 sizeScale*y18+(dp_h/100)*offsetYPercent,null);
        				                    }          	
											if (c != null) {
											    this.suuji[(this.currentTime.get(Calendar.DATE) / 10)] = Bitmap.createScaledBitmap(
											        this.suuji[(this.currentTime.get(Calendar.DATE) / 10)],
											        (((drow_32 / 4))*sizeScale),
	        				                        (((drow_32 / 4))*sizeScale),
											    true);
	        								       c.drawBitmap( this.suuji[(this.currentTime.get(Calendar.DATE) / 10)] , 
	        										   sizeScale*x21+(dp_w/100)*offsetXPercent, 
	        										   sizeScale*y18+(dp_h/100)*offsetYPercent,null);
        				                    }                    
											if (c != null) {
											    this.suuji[(this.currentTime.get(Calendar.DATE) % 10)] = Bitmap.createScaledBitmap(
											        this.suuji[(this.currentTime.get(Calendar.DATE) % 10)],
											        (((drow_32 / 4))*sizeScale),
	        				                        (((drow_32 / 4))*sizeScale),
											    true);
	        								       c.drawBitmap( this.suuji[(this.currentTime.get(Calendar.DATE) % 10)] ,
	        										  sizeScale*x22+(dp_w/100)*offsetXPercent, 
	        										  sizeScale*y18+(dp_h/100)*offsetYPercent, null);                                                     
        				                    }   
											if (c != null) {
											    // The battery digits again start one column in, at
											    // x19, so paa ends in x22, the rightmost column.
											    this.suuji[(this.battery % 1000 / 100)] = Bitmap.createScaledBitmap(
											        this.suuji[(this.battery % 1000 / 100)],
											        (((drow_32 / 4))*sizeScale),
	        				                        (((drow_32 / 4))*sizeScale),
											    true);
	        								       c.drawBitmap( this.suuji[(this.battery % 1000 / 100)] ,
	        										  sizeScale*x19+(dp_w/100)*offsetXPercent, 
	        										  sizeScale*y19+(dp_h/100)*offsetYPercent,null);
        				                    } 
											if (c != null) {
											    this.suuji[(this.battery % 100 / 10)] = Bitmap.createScaledBitmap(
											        this.suuji[(this.battery % 100 / 10)],
											        (((drow_32 / 4))*sizeScale),
	        				                        (((drow_32 / 4))*sizeScale),
											    true);
	        								       c.drawBitmap( this.suuji[(this.battery % 100 / 10)] , 
	        										  sizeScale*x20+(dp_w/100)*offsetXPercent, 
	        										  sizeScale*y19+(dp_h/100)*offsetYPercent,null);
        				                    }             
											if (c != null) {
											    this.suuji[(this.battery % 10)] = Bitmap.createScaledBitmap(
											        this.suuji[(this.battery % 10)],
											        (((drow_32 / 4))*sizeScale),
	        				                        (((drow_32 / 4))*sizeScale),
											    true);
	        								       c.drawBitmap( this.suuji[(this.battery % 10)] , 
	        										  sizeScale*x21+(dp_w/100)*offsetXPercent, 
	        										  sizeScale*y19+(dp_h/100)*offsetYPercent,null);
        				                    }      
											if (c != null) {
											    this.paa = Bitmap.createScaledBitmap(this.paa, 
											    						(((drow_32 / 4))*sizeScale),
	        				                                             (((drow_32 / 4))*sizeScale),
	        				                                              true);
	        								       c.drawBitmap(this.paa, 
	        					                                 sizeScale*x22+(dp_w/100)*offsetXPercent, 
	        					                                 sizeScale*y19+(dp_h/100)*offsetYPercent,null);
        				                    }  
					}

				if (scaled) {
					c.restore();
				}
			} finally {
				// Posting in finally releases the locked canvas even if a draw call throws, such
				// as Color.parseColor on a bad colour string; without it the surface would stay
				// locked.
				if (c != null) {
					holder.unlockCanvasAndPost(c);
				}
			}

		}
	}
}

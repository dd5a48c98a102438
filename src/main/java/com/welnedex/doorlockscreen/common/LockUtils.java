/*
 * Gathers static helpers for the lock screen: screen and density measurements, brightness and
 * airplane-mode settings, vibration, a zoom animation, soft-key detection and clock text. The
 * nested classes do not depend on each other. Their only shared value is API, which the settings
 * and soft-key helpers compare with platform version codes to pick a code path.
 */
package com.welnedex.doorlockscreen.common;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Vibrator;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.welnedex.doorlockscreen.R;

import java.lang.reflect.Method;
import java.util.Calendar;

public class LockUtils {
	   /**
	    * Read once when the class loads, so the helpers can branch on it without reading
	    * Build.VERSION.SDK_INT each time.
	    */
	   public static int API = Build.VERSION.SDK_INT;
	   /**
	    * The touch listener returns false, so the touch is not consumed and the view's own
	    * handling still turns a tap into a call to the click listener. Any touch listener already
	    * on the view is replaced.
	    */
	   public static void setOnClickListener(View v,View.OnClickListener listener){
		   v.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return false;
			}
		});
		   v.setOnClickListener(listener);
	   }
	   public static class ScreenUtil {
			public static int getStatusBarHeight(Context context) {
				int result = 24;
				int resourceId = 24;
				try {
					resourceId = context.getResources()
							.getIdentifier("status_bar_height", "dimen", "android");
				} catch (Exception e) {
				}
				if (resourceId > 0) {
					result = resourceId;
				}
				return context.getResources().getDimensionPixelSize(result);
			}

			@SuppressWarnings("deprecation")
			public static int getScreenWidth(Context context) {
				return ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getWidth();
			}
			
			@SuppressLint({"NewApi", "ObsoleteSdkInt"})
			public static int[] getScreenSize(Activity activity){
				Display display = activity.getWindowManager().getDefaultDisplay();
				int screenWidth, screenHeight;
				
				int currentapiVersion = Build.VERSION.SDK_INT;
				if(currentapiVersion >= Build.VERSION_CODES.JELLY_BEAN_MR1){
					DisplayMetrics dm = new DisplayMetrics();
					display.getRealMetrics(dm);
					screenWidth = dm.widthPixels;
					screenHeight = dm.heightPixels;
				} else if (currentapiVersion >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
					//Include navigation bar
					try {
						Method mGetRawH = Display.class.getMethod("getRawHeight");
						Method mGetRawW = Display.class.getMethod("getRawWidth");
						screenWidth = (Integer) mGetRawW.invoke(display);
						screenHeight = (Integer) mGetRawH.invoke(display);
					} catch (Exception ex) {
						screenWidth = display.getWidth();
						screenHeight = display.getHeight();
					}
				} else {
					screenWidth = display.getWidth();
					screenHeight = display.getHeight();
				}
				return new int[] { screenWidth, screenHeight };
			}

		}

		public static class DpiUtil {
			/**
			 * Scales by the display density and returns the value unrounded; for example 16 dip at
			 * a density of 2.0 gives 32.0.
			 */
			public static float dipToPx(Context context, float dip) {
				return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
						dip, context.getResources().getDisplayMetrics());
			}
		}
		public static class SystemUtil  {
			/**
			 * Returns the stored brightness, normally 0 to 255, or 255 when the setting does not
			 * exist.
			 */
			public static int getBrightness(Context context) {
				int brightness = -1;
				try {
					brightness = Settings.System.getInt(context.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS);
				} catch (Settings.SettingNotFoundException e) {
					e.printStackTrace();
					return 255;
				}
				return brightness;
			}

			/**
			 * A missing mode setting counts as manual, so the method returns false.
			 */
			public static boolean isAutoBrightness(Context context) {
				boolean autoBrightness = false;
				try {
					autoBrightness = Settings.System.getInt(context.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE) == Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC;
				} catch (Settings.SettingNotFoundException e) {
					e.printStackTrace();
					return false;
				}
				return autoBrightness;
			}

			/**
			 * Switches the airplane setting to the opposite of the current state and tells other apps
			 * through the ACTION_AIRPLANE_MODE_CHANGED broadcast.
			 */
			public boolean run(Context context) {
				boolean airplaneOn = isAirplaneModeOn(context);
				setAirplaneMode(context,airplaneOn?0:1);
				//Thông báo cho các ứng dụng
	            Intent intent = new Intent(Intent.ACTION_AIRPLANE_MODE_CHANGED);
	            intent.putExtra("state", !airplaneOn);
	            context.sendBroadcast(intent);
	            return true;
			}

		    @SuppressLint("NewApi")
			public static boolean isAirplaneModeOn(Context context){
		    	return API < Build.VERSION_CODES.JELLY_BEAN_MR1 && Settings.System.getInt(
		    			context.getContentResolver(), Settings.System.AIRPLANE_MODE_ON, 0) != 0;
		    }
		    @SuppressLint("NewApi")
			public static void setAirplaneMode(Context context, int value)
		    {
		        // Before API 17 the flag is written to Settings.System; from API 17 it goes to
		        // Settings.Global.
		        if (API < Build.VERSION_CODES.JELLY_BEAN_MR1) {
		            Settings.System.putInt(context.getContentResolver(),
		                    Settings.System.AIRPLANE_MODE_ON, value);
		        } else {
		            Settings.Global.putInt(context.getContentResolver(),
		                    Settings.Global.AIRPLANE_MODE_ON, value);
		        }
		    }
		}

		public static class DeviceUtil  {
	        public static void runVibrate(Context context) {
	            // Vibrates for 500 ms, while runVibrateDot uses a 50 ms pulse for a short tick.
	            Vibrator vibrator = (Vibrator)context.getSystemService(Context.VIBRATOR_SERVICE);
	            vibrator.vibrate(500L);
	        }
	        public static void runVibrateDot(Context context) {
	            Vibrator vibrator = (Vibrator)context.getSystemService(Context.VIBRATOR_SERVICE);
	            vibrator.vibrate(50L);
	        }
	    }
		public static class AnimUtil  {
	        public static void animZoom(Context context, View viewTarget) {
	            Animation zoom = AnimationUtils.loadAnimation(context, R.anim.zoom_out);
	            viewTarget.startAnimation(zoom);

	            zoom = AnimationUtils.loadAnimation(context, R.anim.zoom_in);
	            viewTarget.startAnimation(zoom);
	        }
	    }
		public static class SoftKeyHelper {
	        @SuppressLint("NewApi")
			public static boolean hasSoftKeys(Context context, WindowManager windowManager) {
	            boolean hasSoftwareKeys = false;
	            // Measurement runs only on API 17 and 18; every other version returns false
	            // without touching the display.
	            if (API < Build.VERSION_CODES.KITKAT && API >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
	                Display d = windowManager.getDefaultDisplay();

	                DisplayMetrics realDisplayMetrics = new DisplayMetrics();
	                d.getRealMetrics(realDisplayMetrics);

	                int realHeight = realDisplayMetrics.heightPixels;
	                int realWidth = realDisplayMetrics.widthPixels;

	                DisplayMetrics displayMetrics = new DisplayMetrics();
	                d.getMetrics(displayMetrics);

	                int displayHeight = displayMetrics.heightPixels;
	                int displayWidth = displayMetrics.widthPixels;
	                // getRealMetrics covers the whole panel while getMetrics leaves out the
	                // navigation bar, so the gap is the soft-key bar. A real height of 1280
	                // against 1184 usable gives 96, and any positive width or height gap means
	                // soft keys are present.
	                sSoftKeyHeight = realHeight - displayHeight;
	                hasSoftwareKeys = (realWidth - displayWidth) > 0 || sSoftKeyHeight > 0;
	            }
	            return hasSoftwareKeys;
	        }
			private static int sSoftKeyHeight;
	    }

		public static class TimeUtils {
			/**
			 * Returns {hour, minute, suffix}, with hour and minute zero-padded to two digits. In
			 * 12-hour mode, hours above 12 drop by 12 and midnight becomes 12: 13:05 gives
			 * {"01","05"," PM"}, 00:07 gives {"12","07"," AM"}, and 12:30 keeps 12 with " PM". In
			 * 24-hour mode the suffix is empty, as in {"13","05",""}.
			 */
			public static String[] getTimes(boolean is24Format) {
				String[] result = new String[3];
				Calendar calendar = Calendar.getInstance();
				String M = "";
				int rawH = calendar.get(Calendar.HOUR_OF_DAY);
				int rawM = calendar.get(Calendar.MINUTE);
				if (!is24Format) {
					if (rawH >= 12) {
						if (rawH > 12)
							rawH -= 12;
						M = " PM";
					} else
						M = " AM";
					if (rawH == 0)
						rawH = 12;
				}
				if (is24Format)
					M = "";
				if (rawH < 10)
					result[0] = "0" + String.valueOf(rawH);
				else
					result[0] = String.valueOf(rawH);
				if (rawM < 10)
					result[1] = "0" + String.valueOf(rawM);
				else
					result[1] = String.valueOf(rawM);
				result[2] = M;
				return result;
			}
		}
}

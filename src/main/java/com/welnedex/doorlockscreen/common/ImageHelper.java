/*
 * Holds the app's image resource tables and static helpers for them: a horizontal bitmap flip, the
 * location of the saved wallpaper file, and Glide preload and load requests. The background array
 * is indexed by the stored background id. loadImageWithPlaceHolder resolves the current background
 * from the preferences helper. It prefers an existing custom file over the bundled array, and
 * returns null when the id is -1 and no such file exists.
 */
package com.welnedex.doorlockscreen.common;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Environment;

import com.welnedex.doorlockscreen.R;
import com.bumptech.glide.BitmapRequestBuilder;
import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

public class ImageHelper {

    private static int defaultResId = R.drawable.background1;

    /**
     * Nine door drawables; theme below also has nine entries.
     */
    public static int[] doors = {
            R.drawable.door1,
            R.drawable.door2,
            R.drawable.door3,
            R.drawable.door4,
            R.drawable.door5,
            R.drawable.door6,
            R.drawable.door7,
            R.drawable.door8,
            R.drawable.door9,
    };

    /**
     * Ten bundled backgrounds. A stored background id indexes this array, so valid ids run from 0
     * to 9.
     */
    public static int[] images = {
            R.drawable.background1,
            R.drawable.background2,
            R.drawable.background3,
            R.drawable.background4,
            R.drawable.background5,
            R.drawable.background6,
            R.drawable.background7,
            R.drawable.background8,
            R.drawable.background9,
            R.drawable.background10
    };

    public static int[] theme = {
            R.drawable.door_thumb1,
            R.drawable.door_thumb2,
            R.drawable.door_thumb3,
            R.drawable.door_thumb4,
            R.drawable.door_thumb5,
            R.drawable.door_thumb6,
            R.drawable.door_thumb7,
            R.drawable.door_thumb8,
            R.drawable.door_thumb9
    };

    /**
     * Decodes the raw resource, mirrors it left to right through a -1 x scale, and wraps the
     * result in a drawable.
     */
    public static Drawable flipBitmapRes(Context context, int resId) {
        InputStream in = context.getResources().openRawResource(resId);
        Bitmap srcBitmap = BitmapFactory.decodeStream(in);
        try {
            in.close();
        } catch (IOException e) {
        }

        Matrix matrix = new Matrix();
        matrix.preScale(-1f, 1f);
        Bitmap bitmap = Bitmap.createBitmap(srcBitmap,
                0, 0, srcBitmap.getWidth(), srcBitmap.getHeight(), matrix, true);

        // createBitmap can hand back the source itself when nothing changes, so the source is
        // recycled only when a separate copy was made.
        if (srcBitmap != null && !srcBitmap.isRecycled() && srcBitmap != bitmap) {
            srcBitmap.recycle();
        }

        return new BitmapDrawable(context.getResources(), bitmap);
    }

    /**
     * Points at lock_wallpaper.jpg in app-specific external storage, or in internal files when
     * external storage is not mounted. The file itself is not created here.
     */
    public static File createNewFile(Context context) {
        File file = new File(context.getExternalFilesDir(null), "lock_wallpaper.jpg");
        if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            file = new File(context.getFilesDir(), "lock_wallpaper.jpg");
        }
        return file;
    }

    /**
     * The argument is an index into images, not a resource id. For example, 0 preloads background1
     * into Glide's cache through the application context.
     */
    public static void loadCache(Context context, int resId) {
        Glide.with(context.getApplicationContext())
                .load(images[resId])
                .preload();
    }


    /**
     * Null paths and missing files do nothing. Otherwise Glide's disk cache is cleared on a new
     * thread, since that call must not run on the main thread. Only when ctx is an Activity does
     * it then clear the memory cache and preload the file on the UI thread.
     */
    public static void loadCache(final Context ctx, String filePath) {
        if (filePath != null) {
            final File f = new File(filePath);
            if (f.exists()) {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        Glide.get(ctx).clearDiskCache();
                        if (ctx instanceof Activity) {
                            ((Activity) ctx).runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // Glide's clearMemory must run on the main thread, hence the
                                    // hop back through runOnUiThread.
                                    Glide.get(ctx).clearMemory();
                                    Glide.with(ctx.getApplicationContext())
                                            .load(f)
                                            .dontAnimate()
                                            .preload();
                                }
                            });
                        }
                    }
                }).start();
            }
        }
    }

    /**
     * Returns an unfinished bitmap request that the caller still has to complete, for example with
     * into.
     */
    public static BitmapRequestBuilder loadImageWithPlaceHolder(Context context, PreferencesHelper preferencesHelper) {
        int bgId = preferencesHelper.getBgId();
        String bgIdPath = preferencesHelper.getBgIdPath();
        if (bgId == -1 && (bgIdPath == null || !new File(bgIdPath).exists())) {
            return null;
        }

        int placeHolderResId = defaultResId;

        RequestManager requestManager = Glide.with(context.getApplicationContext());
        // A custom wallpaper file takes precedence over the bundled images
        if (bgIdPath != null) {
            File bg = new File(bgIdPath);
            if (bg.exists()) {
                return requestManager
                        .load(bg)
                        .asBitmap();
            }
        }

        // Reached only when the path is null or the file is missing, and bgId is not -1 here, so
        // it must be a valid index. For example, bgId 3 loads background4.
        return requestManager
                .load(images[bgId])
                .asBitmap();
    }

}

/*
 * Lets the user pick one of the bundled wallpapers by swiping a ViewPager whose pages are the
 * drawables in ImageHelper.images. The pager opens at the stored background id, or at page 0 when
 * that id is out of range. onDone writes the current page index back as the new background id and
 * closes with RESULT_OK. A banner ad is added when online, and on low memory Glide's memory cache
 * is cleared.
 */
package com.welnedex.doorlockscreen;

import android.annotation.TargetApi;
import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.welnedex.doorlockscreen.common.ImageHelper;
import com.welnedex.doorlockscreen.common.ParallaxEffectTransformer;
import com.welnedex.doorlockscreen.common.PreferencesHelper;
import com.bumptech.glide.Glide;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

public class WallpaperActivity extends Activity {

    private CircularPagerAdapter mAdapter;
    private ViewPager mPager;

    @Override
    @TargetApi(Build.VERSION_CODES.KITKAT)
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The translucent status bar is requested only on Lollipop and newer.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        }

        setContentView(R.layout.activity_wallpaper);

        mPager = findViewById(R.id.pager);

        int bgId = PreferencesHelper.getInstance(this).getBgId();
        // The stored id can be -1 or otherwise outside 0 to images.length - 1. In any such case
        // the first page opens.
        if (bgId < 0 || bgId >= ImageHelper.images.length)
            bgId = 0;
        mAdapter = new CircularPagerAdapter(this);

        // The transformer is given R.id.image, the ImageView that instantiateItem fills on each
        // page.
        mPager.setPageTransformer(false, new ParallaxEffectTransformer(R.id.image));
        // Keeps up to four pages on each side of the current one alive, so nearby wallpapers are
        // not inflated and loaded again while swiping.
        mPager.setOffscreenPageLimit(4);
        mPager.setAdapter(mAdapter);
        mPager.setCurrentItem(bgId);

        if (Glob.isOnline(this)) {
            AdView adView = new AdView(this);
            adView.setAdSize(AdSize.SMART_BANNER);
            adView.setAdUnitId(getString(R.string.banner_id));
            RelativeLayout adContainer = findViewById(R.id.adView);
            adContainer.addView(adView);

            adView.loadAd(new AdRequest.Builder().build());
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Takes a View so it can serve as a click handler, and acts like the back key.
     */
    public void onBack(View view) {
        onBackPressed();
    }

    @Override
    public void onLowMemory() {
        // Frees Glide's in-memory bitmaps before passing the low-memory call on.
        Glide.get(getApplicationContext()).clearMemory();
        System.gc();
        super.onLowMemory();
    }

    public void onDone(View view) {
        // A page index is also an index into ImageHelper.images, so it is saved directly as the
        // background id. An out-of-range index saves nothing and leaves the activity open.
        int pos = mPager.getCurrentItem();
        if (pos >= 0 && pos < ImageHelper.images.length) {
            PreferencesHelper.getInstance(this).setBgId(pos);
            Toast.makeText(this, R.string.change_success, Toast.LENGTH_SHORT).show();
            setResult(RESULT_OK);
            finish();
        }
    }

    /**
     * One page per bundled image. getCount equals images.length, so positions map one to one onto
     * array indexes.
     */
    private static class CircularPagerAdapter extends PagerAdapter {
        private WallpaperActivity activity;
        private LayoutInflater inflater;

        public CircularPagerAdapter(WallpaperActivity activity) {
            this.activity = activity;
            inflater = this.activity.getLayoutInflater();
        }

        @Override
        public int getCount() {
            return ImageHelper.images.length;
        }

        @Override
        public Object instantiateItem(ViewGroup container, final int position) {
            View viewLayout = inflater.inflate(R.layout.layout_wallpaper_item, container, false);
            ImageView imgDisplay = viewLayout.findViewById(R.id.image);
            // Loads from resources with Glide's memory cache skipped, so decoded bitmaps of pages
            // swiped past are not held there.
            Glide.with(activity)
                    .fromResource()
                    .load(ImageHelper.images[position])
                    .skipMemoryCache(true)
                    .dontAnimate()
                    .into(imgDisplay);

            container.addView(viewLayout, FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
            return viewLayout;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Each page object is its inflated view, so removal and isViewFromObject use the
            // object directly.
            container.removeView((View) object);
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        /**
         * No adapter state is saved or restored. The starting page always comes from
         * setCurrentItem in onCreate.
         */
        @Override
        public void restoreState(Parcelable state, ClassLoader loader) {
        }

        @Override
        public Parcelable saveState() {
            return null;
        }
    }
}

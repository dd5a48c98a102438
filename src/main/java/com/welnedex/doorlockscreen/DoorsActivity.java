/*
 * Shows the door themes in a two-column grid, with cells sized from the screen width. Tapping a
 * door saves its position as the chosen door and returns RESULT_OK to the caller, and backing out
 * returns RESULT_CANCELED. When the device is online, a banner ad is loaded into the adView
 * container.
 */
package com.welnedex.doorlockscreen;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.welnedex.doorlockscreen.common.ImageHelper;
import com.welnedex.doorlockscreen.common.LockUtils;
import com.welnedex.doorlockscreen.common.PreferencesHelper;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

public class DoorsActivity extends Activity {

    private GridView mWallGrid;
    /**
     * Stays RESULT_CANCELED unless a door is tapped.
     */
    int result = RESULT_CANCELED;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_doors);
        mWallGrid = findViewById(R.id.grid_wall);
        mWallGrid.setNumColumns(2);
        mWallGrid.setAdapter(new GridAdapter(this));
        mWallGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                result = RESULT_OK;
                // Grid positions line up with ImageHelper.theme indices, so the saved position
                // selects the same image the user tapped.
                PreferencesHelper.getInstance(DoorsActivity.this).setDoor(position);
                onBackPressed();
            }
        });
        // When Glob.isOnline is false, no ad view is created and the container stays empty.
        if (Glob.isOnline(this)) {
            //------------------ad show----------------
            AdView adView = new AdView(this);
            adView.setAdSize(AdSize.SMART_BANNER);
            adView.setAdUnitId(getString(R.string.banner_id));
            RelativeLayout layout = findViewById(R.id.adView);
            layout.addView(adView);
            AdRequest adRequest = new AdRequest.Builder().build();
            adView.loadAd(adRequest);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    public void onBack(View view) {
        onBackPressed();
    }

    @Override
    public void onBackPressed() {
        // Taps and back presses both end here, so the caller always gets a result before the
        // activity finishes.
        setResult(result);
        finish();
    }

    private class GridAdapter extends BaseAdapter {

        private LayoutInflater mInflater;
        private int width;
        private int height;

        GridAdapter(Activity activity) {
            mInflater = activity.getLayoutInflater();
            // Dividing by 2.1 instead of 2 leaves room between the two columns; for example, a
            // width of 1080 gives cells 514 wide and (int) 616.8 = 616 tall.
            width = (int) (LockUtils.ScreenUtil.getScreenWidth(activity) / 2.1f);
            height = (int) (width * 1.2f);
        }

        @Override
        public int getCount() {
            // One cell for each entry in ImageHelper.theme.
            return ImageHelper.theme.length;
        }

        @Override
        public Integer getItem(int position) {
            return ImageHelper.theme[position];
        }

        @Override
        public long getItemId(int position) {
            // Every id is 0; the click handler works only from position.
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder = null;

            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.layout_grid_zip, parent, false);
                // The fixed cell size is set only when a view is inflated; recycled views keep it.
                convertView.setLayoutParams(new AbsListView.LayoutParams(width, height));
                holder = new ViewHolder(convertView);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            // Each theme entry is a drawable resource id, set as the cell's background.
            holder.image.setBackgroundResource(getItem(position));
            return convertView;
        }

        private class ViewHolder {

            ImageView image;

            ViewHolder(View view) {
                image = view.findViewById(R.id.image);
            }
        }
    }

}

/*
 * Adds a parallax effect to ViewPager swipes. On each page within one width of the center, the
 * child view with the given id is shifted against the swipe by a fifth of its width times the page
 * offset. Page scale comes from border, which is 0, so the scale works out to 1. Pages a full
 * width or more away are left as they are.
 */
package com.welnedex.doorlockscreen.common;

import android.os.Build;
import android.support.v4.view.ViewCompat;
import android.support.v4.view.ViewPager;
import android.view.View;

public class ParallaxEffectTransformer implements ViewPager.PageTransformer {

    private int id = 0;
    private int border = 0;
    private float speed = 0.2f;
    public ParallaxEffectTransformer(int id){
        this.id=id;
    }
	@Override
	public void transformPage(View page, float position) {
		View o = page.findViewById(id);
		 if (o!=null&&Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB) {
             if(position > -1 && position < 1) {
                 // Example: a 500 px wide child at position 0.5 gets translationX -50.
                 o.setTranslationX(-(o.getWidth()  * position * speed));
                 float scale = (float) (page.getWidth() - border) / page.getWidth();
                 if (position == 0) {
                     page.setScaleX(1);
                     page.setScaleY(1);                } else {
                     page.setScaleX(scale);
                     page.setScaleY(scale);
                 }
             }
         }else if (o!=null) {
        	 // On API 11 and below, the same translation and scale are applied through ViewCompat.
        	 if(position > -1 && position < 1) {
        		 ViewCompat.setTranslationX(o,-(o.getWidth() * position * speed));
        		 float scale = (float) (page.getWidth() - border) / page.getWidth();
        		 if (position == 0) {
        			 ViewCompat.setScaleX(page, 1);
        			 ViewCompat.setScaleY(page, 1);
        		 } else {
        			 ViewCompat.setScaleY(page, scale);
        			 ViewCompat.setScaleX(page, scale);
        		 }
        	 }
         }
		}

}

/*
 * Loads a font from the fonts/ asset folder by file name and caches one Typeface per name while
 * holding a lock on the cache. If loading throws, it returns null and caches nothing.
 */
package com.welnedex.doorlockscreen.common;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v4.util.SimpleArrayMap;

public class TypefaceHelper {
	private static final SimpleArrayMap<String, Typeface> cache = new SimpleArrayMap<String, Typeface>();

	public static Typeface get(Context context, String name) {
		try {
			synchronized (cache) {
				if (!cache.containsKey(name)) {
					Typeface t = Typeface.createFromAsset(context.getAssets(),
							"fonts/" + name);
					cache.put(name, t);
					return t;
				}
				return cache.get(name);
			}
		} catch (Exception e) {
			return null;
		}
	}
}

/*
 * Keeps a process-wide singleton cache of country icon bitmaps, loaded through BitmapUtils from
 * "country_icons/<code>.png" on first request. A code whose load returns null is remembered in
 * missingIcons, so later calls return null at once without loading again.
 */
package com.priroren.zdownload.util;

import android.graphics.Bitmap;

import com.galnoto.util.BitmapUtils;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class CountryIconCache {
	
	private static final CountryIconCache instance = new CountryIconCache();
	
	private Map<String, Bitmap> bitmaps = new HashMap<String, Bitmap>();
	// codes whose icon could not be loaded, so loading is not retried
	private Set<String> missingIcons = new HashSet<String>();
	

	private CountryIconCache() {
	}

	public static CountryIconCache getInstance() {
		return instance;
	}
	
	public Bitmap getIcon(String code) {
		if (missingIcons.contains(code)) return null;
		
		
		Bitmap icon = bitmaps.get(code);
		if (icon == null) {
			icon = BitmapUtils.loadBitmap(AppUtils.getAppContext(), "country_icons/" + code + ".png");
			if (icon != null) bitmaps.put(code, icon);
			else {
				missingIcons.add(code);
			}
		}
		
		return icon;
	}

	/**
	 * Only the loaded bitmaps are dropped; codes in missingIcons stay recorded, so they still
	 * return null without a new load attempt.
	 */
	public void clear() {
		bitmaps.clear();
	}
}

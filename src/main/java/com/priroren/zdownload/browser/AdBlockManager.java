/*
 * Keeps three URL filter lists in memory (downloaded ad filters, downloaded popup filters and the
 * user's custom filters) and matches a URL by plain substring search. loadFilters restores the
 * lists from internal files and a preference, falls back to the bundled adfilter.txt asset when no
 * ad filters were stored, and then calls refreshFilters. refreshFilters downloads both lists at
 * most once per day, or at most once per minute on a forced request, saves them and posts
 * ADBLOCK_LOAD_COMPLETED_ACTION. Each matcher reports no match while the
 * web_browser_ad_block_enable preference is off. Exceptions are caught and dropped, so failures
 * show up as empty or missing lists.
 */
package com.priroren.zdownload.browser;

import android.content.Context;

import com.galnoto.util.CommonUtils;
import com.galnoto.util.ObjectFileStore;
import com.galnoto.util.NotificationCenter;
import com.galnoto.util.PreferenceStore;
import com.galnoto.util.http.HttpRequest;
import com.priroren.zdownload.setting.AppSettings;
import com.priroren.zdownload.util.AppUtils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class AdBlockManager {
	/**
	 * 24 hours, 86,400,000 ms, between automatic downloads.
	 */
	private static final long UPDATE_INTERVAL_MS = 1000 * 60 * 60 * 24;
	/**
	 * 60,000 ms; a forced refresh within a minute of the last successful download is skipped.
	 */
	private static final long MIN_UPDATE_INTERVAL_MS = 1000 * 60 * 1;
	private static final String FILTER_LIST_FILE = "filter_list.dat";
	private static final String POPUP_FILTER_LIST_FILE = "filter_list_popup.dat";
	private static final String CUSTOM_FILTER_SETTING_KEY = "browser_custom_filter_list";
	private static final AdBlockManager INSTANCE = new AdBlockManager();
	/**
	 * Set just before the request starts and cleared first thing in its callback, so only one
	 * download runs at a time.
	 */
	private boolean updating = false;

	public static final String ADBLOCK_LOAD_COMPLETED_ACTION = "ADBLOCK_NOTI_LOAD_COMPLETETED";

	ArrayList<String> adFilters;
    ArrayList<String> popupFilters;
	/**
	 * Null until setCustomFilters runs; until then buildCustomFilterText fails on the null list
	 * and returns empty text.
	 */
	ArrayList<String> customFilters;

	public static AdBlockManager getInstance() {
		return INSTANCE;
	}

	public long getLastUpdateTime(Context context) {
		return PreferenceStore.getLong(context, "ad_block_last_update_time");
	}

	/**
	 * Joins the custom filters with a newline after each one, so the list ads, track becomes
	 * "ads\ntrack\n". AdBlockCustomActivity compares its editor text against exactly this form.
	 */
	String buildCustomFilterText() {
		try {
			StringBuilder sb = new StringBuilder();
			for (String filter : this.customFilters) {
				sb.append(filter);
				sb.append("\n");
			}

			return sb.toString();
		}
		catch (Exception e) {

		}

		return  "";
	}

    /**
     * Returns the first filter contained in url, checking custom filters before downloaded ad
     * filters. For example, /ads/banner.js with the custom filter ads/ returns ads/. Empty filters
     * are skipped because every string contains the empty string. A null custom list ends the
     * search with null before the ad list is checked.
     */
    public String findMatchingFilter(String url) {
        if (AppSettings.getBooleanPref("web_browser_ad_block_enable", true) == false)
            return null;

        try {
            if (this.customFilters == null)
                return null;

            for (String filter : this.customFilters) {
                if (filter.length() > 0 && url.contains(filter))
                    return filter;
            }
        }
        catch ( Exception e) {

        }

        try {
            if (this.adFilters == null)
                return null;

            for (String filter : this.adFilters) {
                if (filter.length() > 0 && url.contains(filter))
                    return filter;
            }
        }
        catch ( Exception e) {

        }

        return null;
    }

	public void refreshFilters(final Context context, boolean forcecUpdate) {
		if (this.updating) {
			return;
		}

		long interval = System.currentTimeMillis() - getLastUpdateTime(context);

		if (forcecUpdate == false && interval < UPDATE_INTERVAL_MS) {
			return;
		}

		if (forcecUpdate) {
			// Recomputes the same interval; a forced refresh passes only when the last successful
			// download is at least a minute old.
			interval = System.currentTimeMillis() - getLastUpdateTime(context);
			if (interval < MIN_UPDATE_INTERVAL_MS) {
				return;
			}
		}


		// The key parameter is a signature computed over the current time in milliseconds.
		HttpRequest.RequestParams params = new HttpRequest.RequestParams("key",
				AppUtils.sign(System.currentTimeMillis() + "", "YOUR_SIGNING_KEY", 0));
		this.updating = true;
		HttpRequest request = new HttpRequest(context, "list", null, params, new HttpRequest.SimpleHttpCallback(){

			@Override
			public void onResult(HttpRequest request, int responseCode,
					String responseText, Throwable error) {
				// Cleared before parsing, so a failed or malformed response does not block later
				// refreshes.
				updating = false;

				try {
					JSONObject jsonObject = new JSONObject(responseText);
					JSONArray array = jsonObject.getJSONArray("list");
					adFilters = new ArrayList<String>();
					for (int i=0; i<array.length(); i ++) {
						adFilters.add(array.getString(i));
					}
					// Each list is saved as soon as it is built. If the popup part is missing, the
					// new ad list is already stored but the timestamp is not, so the daily check
					// tries again.
					ObjectFileStore.saveInternal(context, adFilters, FILTER_LIST_FILE);

					JSONArray popupArray = jsonObject.getJSONArray("popup");
					popupFilters = new ArrayList<String>();
					for (int i=0; i<popupArray.length(); i ++) {
						popupFilters.add(popupArray.getString(i));
					}
					ObjectFileStore.saveInternal(context, popupFilters, POPUP_FILTER_LIST_FILE);

					// Written only after both lists were parsed and saved, so the update interval
					// counts from the last complete download.
					PreferenceStore.putLong(context, "ad_block_last_update_time",  System.currentTimeMillis());
				}
				catch (Exception e) {
					
				}

				try {
					// With no usable ad list, the bundled asset is loaded into memory only, not
					// saved to the file, and the notification carries no error.
					if (adFilters == null || adFilters.size() == 0) {
						adFilters = new ArrayList<String>();
						String assetText = CommonUtils.readAssetToString(context, "adfilter.txt");
						String[] lines = assetText.split("\n");
						for (String line : lines) {
							line = line.trim();
							if (line.isEmpty() == false) {
								adFilters.add(line);
							}
						}

						NotificationCenter.getInstance().postNotification(ADBLOCK_LOAD_COMPLETED_ACTION, null);
						return;
					}
				}
				catch (Exception e) {
					
				}

				// Otherwise the notification carries the request's error, which can be null when
				// the download worked.
				NotificationCenter.getInstance().postNotification(ADBLOCK_LOAD_COMPLETED_ACTION, error);
			}
			
		}, null);
		
		request.execute();
	}

	public void loadFilters(Context context) {
		try {
			// An exception while loading leaves the field as it was.
			this.adFilters = (ArrayList<String>) ObjectFileStore.loadInternal(context, FILTER_LIST_FILE);
		}
		catch (Exception e) {
			
		}

        try {
            this.popupFilters = (ArrayList<String>) ObjectFileStore.loadInternal(context, POPUP_FILTER_LIST_FILE);
        }
        catch (Exception e) {

        }

        try {
			// Falls back to the bundled asset, one trimmed non-empty filter per line, when nothing
			// usable was stored.
			if (this.adFilters == null || this.adFilters.size() == 0) {
				this.adFilters = new ArrayList<String>();
				String assetText = CommonUtils.readAssetToString(context, "adfilter.txt");
				String[] lines = assetText.split("\n");
				for (String line : lines) {
					line = line.trim();
					if (line.isEmpty() == false) {
						this.adFilters.add(line);
					}
				}
			}
		}
		catch (Exception e) {
			
		}

		try {
			String customList = AppSettings.getStringPref(CUSTOM_FILTER_SETTING_KEY, "");

			// setCustomFilters also writes the normalised text back to the same preference.
			this.setCustomFilters(customList);
		}
		catch (Exception e) {

		}

		// Ends with a non-forced refresh, which downloads only if the last successful download is
		// at least a day old.
		this.refreshFilters(context, false);
	}
	
	/**
	 * Checks only the custom filters; the downloaded ad list is consulted by findMatchingFilter.
	 */
	public boolean isAdUrl(String url) {
        if (AppSettings.getBooleanPref("web_browser_ad_block_enable", true) == false)
            return false;

        try {
            if (this.customFilters == null)
                return false;

            for (String filter : this.customFilters) {
                if (filter.length() > 0 && url.contains(filter)) {
                    return true;
                }
            }
        }
        catch ( Exception e) {

        }

		return false;
	}

    /**
     * Applies the same substring test against the downloaded popup filters.
     */
    public boolean isPopupUrl(String url) {
        if (AppSettings.getBooleanPref("web_browser_ad_block_enable", true) == false)
            return false;

        try {
            if (this.popupFilters == null)
                return false;

            for (String filter : this.popupFilters) {
                if (filter.length() > 0 && url.contains(filter)) {
                    return true;
                }
            }
        }
        catch ( Exception e) {

        }

        return false;
    }

	/**
	 * Replaces the custom list with the trimmed, non-empty lines of customList and persists them.
	 * For example, "  ads \n\nTrack" yields ads and Track, stored as "ads\nTrack\n". Case is kept,
	 * and null or empty input clears the list.
	 */
	void setCustomFilters(String customList) {
		this.customFilters = new ArrayList<String>();
		if (customList != null && customList.length() > 0) {
			String[] lines = customList.split("\n");
			for (String line : lines) {
				line = line.trim();
				if (line.length() > 0) {
					this.customFilters.add(line);
				}
			}
		}

		AppSettings.setStringPref(CUSTOM_FILTER_SETTING_KEY, this.buildCustomFilterText());
	}
}

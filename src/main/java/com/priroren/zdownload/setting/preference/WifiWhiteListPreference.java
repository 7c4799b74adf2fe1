/*
 * Multi-select list of Wi-Fi network names taken from WifiHistoryList and stored as one string
 * joined by "V=I=X". The summary lists the names separated by commas and is refreshed on each
 * save.
 */
package com.priroren.zdownload.setting.preference;

import android.content.Context;
import android.util.AttributeSet;

import com.priroren.zdownload.setting.list.WifiHistoryList;

import java.util.List;

public class WifiWhiteListPreference extends MultiSelectListPreference {

    /**
     * Because the separator is several characters long, a network name that contains a comma stays
     * in one piece.
     */
    public static final String defaultSeparator = "V=I=X";

    private void updateSummary(String value) {
        try {
            String summary = "";
            // The summary is cleared first because an empty value makes splitValues return null;
            // the loop then throws, and the catch would otherwise leave an older summary showing.
            setSummary("");
            String[] selectValues = this.splitValues(value);

            for (int i = 0; i < selectValues.length; i++) {
                summary += selectValues[i];
                if (i < selectValues.length - 1) {
                    summary += ", ";
                }
            }

            setSummary(summary);
        } catch (Exception e) {
        }
    }

    public WifiWhiteListPreference(Context context) {
        this(context, null);
        this.separator = defaultSeparator;

        this.updateSummary(this.getValue());
        this.loadEntries();
    }


    public WifiWhiteListPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Set after the superclass constructor, which installs the comma separator.
        this.separator = defaultSeparator;

        this.updateSummary(this.getValue());
        this.loadEntries();
    }

    private void loadEntries() {
        List<String> items = WifiHistoryList.getInstance().getItems();

        String[] entryNames = items.toArray(new String[items.size()]);
        this.setEntries(entryNames);
        this.setEntryValues(entryNames);
    }

    @Override
    protected void onClick() {
        // Entries are reloaded on each click so the dialog lists the current history; setEntries
        // also resets the checked flags.
        this.loadEntries();

        super.onClick();
    }

    @Override
    protected boolean persistString(String value) {

        this.updateSummary(value);

        return super.persistString(value);
    }


}

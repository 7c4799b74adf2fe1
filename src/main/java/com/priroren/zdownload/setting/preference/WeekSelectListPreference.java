/*
 * Multi-select list of weekdays whose summary describes the selection and is recomputed each time
 * a value is persisted.
 */
package com.priroren.zdownload.setting.preference;

import android.content.Context;
import android.util.AttributeSet;

import com.priroren.zdownload.R;

public class WeekSelectListPreference extends MultiSelectListPreference {

    /**
     * No values give the never text and seven values the every-day text; otherwise each stored day
     * number picks its label from the summary array. Example: "1,3" shows entriesSummary[0] and
     * entriesSummary[2] joined by ", ". A non-numeric or out-of-range value throws before
     * setSummary, so the previous summary stays.
     */
    private void updateSummary(String value) {
        try {
            String summary = null;
            String[] selectValues = this.splitValues(value);

            summary = this.getContext().getString(R.string.app_setting_scheduling_repeat_type_never);

            if (selectValues != null && selectValues.length > 0) {
                if (selectValues.length == 7) {
                    summary = this.getContext().getString(R.string.app_setting_scheduling_repeat_type_every_day);
                } else {
                    String[] entriesSummary = this.getContext().getResources().getStringArray(R.array.app_setting_entries_summary_scheduling_repeat_type);
                    summary = "";
                    for (int i = 0; i < selectValues.length; i++) {
                        // stored day values are 1-based
                        int index = Integer.valueOf(selectValues[i]);
                        summary += entriesSummary[index - 1];
                        if (i < selectValues.length - 1) {
                            summary += ", ";
                        }
                    }
                }
            }
            this.setSummary(summary);
        } catch (Exception e) {
        }
    }

    public WeekSelectListPreference(Context context) {
        this(context, null);
        this.updateSummary(this.getValue());
    }


    public WeekSelectListPreference(Context context, AttributeSet attrs) {
        super(context, attrs);

        this.updateSummary(this.getValue());
    }

    @Override
    protected boolean persistString(String value) {

        // The summary is set before the write so it matches the value being saved.
        this.updateSummary(value);

        return super.persistString(value);
    }


}

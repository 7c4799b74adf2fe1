/*
 * Turns a ListPreference into a multi-choice list whose value is one string of checked entry
 * values joined by the separator. The checked array mirrors the dialog: syncChecked fills it from
 * the stored value before showing, the click listener updates it, and onDialogClosed joins the
 * checked values back into the value. The optional check-all entry is left out of the stored
 * value.
 */
package com.priroren.zdownload.setting.preference;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.TypedArray;
import android.preference.ListPreference;
import android.util.AttributeSet;
import android.widget.ListView;

import com.priroren.zdownload.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

public class MultiSelectListPreference extends ListPreference {
    /**
     * Entry value of the optional check-all item, read from the checkAll attribute; null means
     * there is no such item.
     */
    private String checkAllValue = null;
    /**
     * One flag per entry, aligned by index with getEntries and getEntryValues; setEntries
     * reallocates it to the new entry count.
     */
    private boolean[] checked;
    protected String separator;
    public static final String DEFAULT_SEPARATOR = ",";


    public MultiSelectListPreference(Context context) {
        this(context, null);
    }

    public MultiSelectListPreference(Context context, AttributeSet attrs) {
        super(context, attrs);

        TypedArray a = context.obtainStyledAttributes(attrs,
                R.styleable.ListPreferenceMultiSelect);

        checkAllValue = a.getString(R.styleable.ListPreferenceMultiSelect_checkAll);
        String sep = a.getString(R.styleable.ListPreferenceMultiSelect_separator);
        if (sep != null) {
            separator = sep;
        } else {
            separator = DEFAULT_SEPARATOR;
        }

        this.separator = DEFAULT_SEPARATOR;


        checked = new boolean[getEntries().length];

        a.recycle();
    }

    /**
     * Uses String.valueOf on each item and puts the separator only between items; null or empty
     * input gives an empty string. Example: ["1", "3"] with "," gives "1,3".
     */
    protected static String join(Iterable<?> pColl, String separator) {
        if (pColl == null)
            return "";
        Iterator<?> oIter;
        if (pColl == null || (!(oIter = pColl.iterator()).hasNext()))
            return "";
        StringBuilder oBuilder = new StringBuilder(String.valueOf(oIter.next()));
        while (oIter.hasNext())
            oBuilder.append(separator).append(oIter.next());
        return oBuilder.toString();
    }

    private void setAllChecked(DialogInterface di, boolean isChecked) {
        ListView lv = ((AlertDialog) di).getListView();
        int sz = lv.getCount();
        for (int i = 0; i < sz; i++) {
            lv.setItemChecked(i, isChecked);
            checked[i] = isChecked;
        }
    }

    private boolean isCheckAllItem(int which) {
        boolean result = false;
        CharSequence[] entryValues = getEntryValues();

        if (checkAllValue != null) {
            result = entryValues[which].equals(checkAllValue);
        }
        return result;
    }

    /**
     * String.split treats the separator as a regular expression and compares whole tokens, so
     * ("2", "1,2,3", null) is true while ("2", "12,3", null) is false.
     */
    public static boolean containsValue(String checkValue, String joinedValue, String separator) {
        if (separator == null) {
            separator = DEFAULT_SEPARATOR;
        }
        String[] allValue = joinedValue.split(separator);
        for (int i = 0; i < allValue.length; i++) {
            if (allValue[i].equals(checkValue)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Static counterpart of splitValues with an explicit separator; an empty string gives null,
     * and so does any exception, such as data that is null or not a String.
     */
    public static String[] split2(CharSequence data, String separator) {
        try {
            String sep = separator;
            if (sep == null) {
                sep = DEFAULT_SEPARATOR;
            }
            if ("".equals(data)) {
                return null;
            }
            return ((String) data).split(sep);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * All flags are cleared first, so an entry that is no longer stored ends up unchecked.
     */
    private void syncChecked() {
        CharSequence[] all = getEntryValues();
        String[] parsed = splitValues(getValue());
        Arrays.fill(checked, false);
        if (parsed != null) {
            List<String> lt = Arrays.asList(parsed);
            for (int i = 0; i < all.length; i++) {
                if (lt.contains(all[i])) {
                    checked[i] = true;
                }
            }
        }
    }

    public String getSeparator() {
        return separator;
    }

    /**
     * Returns null for an empty string or when splitting throws, so callers must treat null as no
     * selection.
     */
    public String[] splitValues(CharSequence data) {
        try {
            String sep = separator;
            if ("".equals(data)) {
                return null;
            }

            return ((String) data).split(sep);
        } catch (Exception e) {
            return null;
        }
    }

    @Override
    protected void onDialogClosed(boolean positiveResult) {
        ArrayList<String> tempValue = new ArrayList<String>();
        CharSequence[] entryValues = getEntryValues();

        if (positiveResult && entryValues != null) {

            // Example: values {"all","1","2","3"} with check-all "all" and checked
            // {true,true,false,true} collect ["1","3"], which is stored as "1,3".
            for (int i = 0; i < entryValues.length; i++) {
                if (checked[i]) {
                    String val = (String) entryValues[i];
                    if (checkAllValue == null || !val.equals(checkAllValue)) {
                        tempValue.add(val);
                    }
                }
            }
            // The listener receives the list, not the joined string; the value is written only if
            // the listener accepts it.
            if (callChangeListener(tempValue)) {
                String value = join(tempValue, separator);
                setValue(value);
            }
        }
    }

    @Override
    protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
        CharSequence[] entries = getEntries();
        CharSequence[] entryValues = getEntryValues();

        if (entries == null || entryValues == null
                || entries.length != entryValues.length) {
            throw new IllegalStateException(
                    "ListPreference requires an entries array and an entryValues array"
                            + " which are both the same length");
        }

        // Refreshes the flags first so that the dialog opens with the stored selection, since the
        // array is passed as the initial checkbox state.
        syncChecked();
        builder.setMultiChoiceItems(entries, checked, new DialogInterface.OnMultiChoiceClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                // A check-all click sets every row, itself included, before the clicked row's own
                // flag is recorded.
                if (isCheckAllItem(which)) {
                    setAllChecked(dialog, isChecked);
                }
                checked[which] = isChecked;
            }
        });
    }

    @Override
    public void setEntries(CharSequence[] entries) {
        super.setEntries(entries);
        // Earlier flags are discarded; syncChecked rebuilds them from the stored value when the
        // dialog is next prepared.
        checked = new boolean[entries.length];
    }

}

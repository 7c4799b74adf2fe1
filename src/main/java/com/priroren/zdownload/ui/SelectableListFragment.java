/*
 * Abstract list fragment whose rows can show checkboxes, with the selection held in a boolean
 * array that parallels the loaded items. onCreateView wires the list and the optional select-all,
 * delete and edit buttons, then reloadItems loads items from the subclass and resets the array.
 * The adapter keeps the array's length equal to the item count and writes each checkbox change
 * back into it. Checkboxes are shown only while isSelectionMode returns true, and
 * getSelectedPositions turns the flags into ascending indexes.
 */
package com.priroren.zdownload.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;

import com.priroren.zdownload.util.AppUtils;

import com.priroren.zdownload.R;

import java.util.List;

public abstract class SelectableListFragment extends BaseFragment implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {

    ListView listView;
    List<?> items;
    /**
     * One flag per item index. ensureCheckedStates keeps its length equal to items.size(), or
     * makes it length 1 when items is null and no array exists.
     */
    boolean[] checkedStates;

    SelectableAdapter adapter;

    /**
     * Flipped by the select-all button and not reset by reloadItems, so the next press inverts
     * whatever was last applied.
     */
    boolean allSelected = false ;

    abstract protected int getLayoutResId();

    abstract protected List<?> loadItems();

    abstract protected View createItemView(int position, Object item, View convertView, ViewGroup parent);

    /**
     * When items is set, an out-of-range position throws.
     */
    protected Object getItem2(int position) {
        return items != null ? items.get(position) : null;
    }


    protected boolean isSelectionMode() {
        return false;
    }

    protected ListView getListView() {
        return listView;
    }

    abstract protected void onItemsSelected(int[] positions);

    protected void onDeleteClick() {};

    protected void onEditClick() {};

    abstract protected boolean isSelectable(int position);

    /**
     * Counts first so the result is exactly sized. For example, flags [true, false, true] give
     * nSelected 2 and the result [0, 2]. It throws while checkedStates is still null, that is,
     * before reloadItems has run.
     */
    public int[] getSelectedPositions() {
        int nCount = checkedStates.length;
        int i;
        int nSelected = 0;
        for (i = 0; i < nCount; i++) {
            if (checkedStates[i]) {
                nSelected++;
            }
        }

        int[] result = new int[nSelected];
        int k = 0;
        for (i = 0; i < nCount; i++) {
            if (checkedStates[i]) {
                result[k++] = i;
            }
        }

        return result;
    }

    /**
     * The array is reallocated only when the lengths differ, which clears every check; an equal
     * length keeps the existing checks. For example, 5 items with 5 flags keep them, while 6 items
     * get a new all-false array. A null items list makes size() throw. That exception is caught,
     * and a missing array then falls back to length 1.
     */
    private void ensureCheckedStates() {
        try {
            int nCount = items.size();
            if (checkedStates == null || checkedStates.length != nCount) {
                checkedStates = new boolean[nCount];
            }
        } catch (Exception e) {}

        if(checkedStates == null) {
            checkedStates = new boolean[1];
        }
    }

    protected void reloadItems() {
        items = loadItems();
        // Nulled first so that even a list of the same size starts with nothing checked.
        checkedStates = null;

        ensureCheckedStates();

        adapter.notifyDataSetChanged();
    }

    public SelectableListFragment() {
        super();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(getLayoutResId(), null);
        AppUtils.applyTheme(v) ;

        listView = (ListView) v.findViewById(R.id.listView);
        listView.setOnItemClickListener(this);
        listView.setOnItemLongClickListener(this);
        listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        listView.setAdapter(adapter = new SelectableAdapter());

        View aBtnSelectAll = v.findViewById(R.id.btnSelectAll);
        View aBtnDelete = v.findViewById(R.id.btnDelete);
        View aBtnEdit = v.findViewById(R.id.btnEdit);
        if (aBtnSelectAll != null) {
            aBtnSelectAll.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    allSelected = !allSelected ;
                    selectAll(allSelected) ;
                }
            });
        }
        if (aBtnDelete != null) {
            aBtnDelete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onDeleteClick() ;
                }
            });
        }
        if (aBtnEdit != null) {
            aBtnEdit.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onEditClick();
                }
            });
        }

        reloadItems();

        return v;
    }

    /**
     * Resizes first so every current item is covered. Invalidating the data set makes the list
     * rebuild its rows, and getView reads the new flags as it does so.
     */
    public void selectAll(boolean bSelect) {
        ensureCheckedStates() ;

        for (int i=0; i < checkedStates .length; ++i) {
            checkedStates[i] = bSelect;
        }
        adapter.notifyDataSetInvalidated();
    }

    class SelectableAdapter extends BaseAdapter {

        public int getCount() {
            try {
                // Resizing before the count is returned keeps getView from indexing past the
                // array; a null items list throws here and yields 0.
                ensureCheckedStates();
                return items.size();
            } catch (Exception e) {}

            return 0;
        }

        public Object getItem(int position) {
            try {
                return items.get(position) ;
            } catch(Exception e) {}

            return null ;
        }

        public long getItemId(int position) {
            return 0;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            View layout = createItemView(position, getItem(position), convertView, null) ;

            // if item is checked, set drawable's check state to checked
            CheckBox checkBox = (CheckBox) layout.findViewById(R.id.checkBox);
            if (!isSelectionMode()) {
                // normal mode
                checkBox.setVisibility(View.GONE);
            } else {
                // The old listener is cleared before setChecked. Otherwise a recycled row's
                // listener would write this row's value into the position it held before.
                checkBox.setOnCheckedChangeListener(null);
                checkBox.setChecked(checkedStates[position]);
                checkBox.setVisibility(View.VISIBLE);

                // disable focus so that the checkbox does not eat up list row click events
                checkBox.setFocusable(false);
                checkBox.setFocusableInTouchMode(false);

                // Captured per bind. The catch absorbs a write that lands after the array has been
                // replaced by a shorter one.
                final int pos = position;
                checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        try {
                            checkedStates[pos] = isChecked;
                        }  catch(Exception e) {}
                    }
                });
            }

            return layout;
        }
    }
}

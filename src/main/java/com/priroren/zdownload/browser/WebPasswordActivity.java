/*
 * Lists the saved web logins from AuthDatabase, showing title and url along with the user name and
 * a masked password. Each row's checkbox switches that login on or off in the database at once.
 * Its control button opens a menu whose delete action removes the login by url and reloads. The
 * adapter reads the passwords field directly, so reloadPasswords replaces that list and then
 * notifies the adapter.
 */
package com.priroren.zdownload.browser;

import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.priroren.zdownload.R;
import com.priroren.zdownload.ui.TitleBarActivity;
import com.priroren.zdownload.util.SizeFormatter;

import java.util.List;

public class WebPasswordActivity extends TitleBarActivity {
    /**
     * Replaced as a whole by reloadPasswords; null until the first reload.
     */
    List<AuthRecord> passwords;

    PasswordAdapter adapter;

    private void showContextMenu(final AuthRecord record, View anchorView) {
        PopupMenu pm = new PopupMenu(this, anchorView);
        pm.getMenuInflater().inflate(R.menu.app_web_password_manager_context_menu, pm.getMenu());
        pm.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener()
        {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                if (item.getItemId() == R.id.menu_action_delete) {
                    // Deletes by url rather than by record, then rebuilds the list from the
                    // database.
                    AuthDatabase.getInstance().deleteByUrl(record.url);
                    reloadPasswords();
                }

                return true;
            }
        });
        pm.show();
    }

    private void reloadPasswords() {
        this.passwords = AuthDatabase.getInstance().getAll();
        // The adapter must exist before this runs; createContentView ensures that by setting it
        // first.
        this.adapter.notifyDataSetChanged();

    }

    @Override
    protected String getTitleText() {
        return getString(R.string.app_setting_web_browser_password_manager);
    }

    @Override
    protected View createContentView() {
        ListView listView = new ListView(this);
        listView.setAdapter(this.adapter = new PasswordAdapter());

        reloadPasswords();

        return listView;
    }

    class PasswordAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            // A null list shows as an empty screen.
            return (passwords != null) ?
                    passwords.size() : 0;
        }

        @Override
        public Object getItem(int position) {
            // getView reads passwords directly, so adapter lookups give null and id 0.
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = LayoutInflater.from(WebPasswordActivity.this)
                        .inflate(R.layout.app_web_password_cell, null);
            }

            final AuthRecord record = passwords.get(position);

            final CheckBox checkBox = (CheckBox) convertView.findViewById(R.id.checkEnable);

            TextView textTitle = (TextView) convertView.findViewById(R.id.textTitle);
            TextView textSubtitle = (TextView) convertView.findViewById(R.id.textSubtitle);
            View btnControl = convertView.findViewById(R.id.btnControl);

            // The title line reads as title - url.
            textTitle.setText(record.title + " - " + record.url);
            textSubtitle.setText(record.username + ", " +
                    SizeFormatter.mask(record.password, "*"));

            // Removes the listener left on a recycled row before setting its state, so setChecked
            // does not write the previous record's flag.
            checkBox.setOnCheckedChangeListener(null);
            // Checked means enabled, the inverse of record.disabled.
            checkBox.setChecked(record.disabled == false);
            checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
            {
                @Override
                public void onCheckedChanged(CompoundButton buttonView,
                                             boolean isChecked) {
                    // The change is written immediately for this url. The in-memory list is not
                    // reloaded; only this record's flag is updated.
                    record.disabled = (isChecked == false);
                    AuthDatabase.getInstance().setDisabled(record.url, (isChecked == false));
                }
            });

            // A new listener on each bind ties the control button to this row's current record.
            btnControl.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v) {
                    showContextMenu(record, v);
                }
            });

            return convertView;
        }
    }
}

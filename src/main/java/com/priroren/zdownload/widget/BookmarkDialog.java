/*
 * Dialog for adding a new bookmark or editing an existing one, writing the result to the
 * BookmarkDatabase singleton. The constructor only stores the initial title, URL, mode and id;
 * onCreate builds the views, seeds the fields and wires two text watchers that keep OK enabled
 * only while both fields hold text. OK saves, dismisses and then notifies the optional
 * OnDoneListener, while Cancel just cancels without notifying.
 */
package com.priroren.zdownload.widget;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.priroren.zdownload.browser.BookmarkDatabase;
import com.priroren.zdownload.R;

public class BookmarkDialog extends ActivityDialog {

    EditText titleEdit;
    EditText urlEdit;

    String initialUrl;
    String initialTitle;

    boolean isEdit = false;
    /**
     * Only ids above zero are treated as real rows when editing; the default -1 means none.
     */
    long bookmarkId = -1;


    public BookmarkDialog(Context context, String initialTitle, String initialUrl, boolean isEdit, long bookmarkId) {
        super(context);
        this.initialTitle = initialTitle;
        this.initialUrl = initialUrl;
        this.isEdit = isEdit;
        this.bookmarkId = bookmarkId;
    }

    public interface OnDoneListener {
        void onDone();
    }
    /**
     * Called only from the OK handler, never on cancel.
     */
    OnDoneListener listener;
    public void setListener(OnDoneListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setCanceledOnTouchOutside(false);
        setTitle(isEdit?R.string.app_edit_bookmark:R.string.app_add_bookmark);

        setContentView(R.layout.app_bookmark_add_dialog);


        titleEdit = (EditText)findViewById(R.id.editTitle);
        urlEdit = (EditText)findViewById(R.id.editURL);


        Button okButton = (Button)findViewById(R.id.btnOK);
        Button cancelButton = (Button)findViewById(R.id.btnCancel);

        if(initialTitle != null) {
            titleEdit.setText(initialTitle);
        }

        if(initialUrl != null) {
            urlEdit.setText(initialUrl);
        }
        titleEdit.setSelectAllOnFocus(true);

        // The initial OK state must be computed here because the watchers below fire only on later
        // edits; e.g. an add with a URL but a null title starts disabled.
        okButton.setEnabled(titleEdit.getText().length() > 0 && urlEdit.getText().length() > 0);

        titleEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                String value = s.toString();
                // Each watcher checks its own new text plus the other field, so clearing either
                // one disables OK.
                okButton.setEnabled(value.length()>0 && urlEdit.getText().length() > 0);
            }
        });


        urlEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                String value = s.toString();
                okButton.setEnabled(value.length()>0 && titleEdit.getText().length() > 0);
            }
        });


        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                BookmarkDialog.this.cancel();
            }
        });


        okButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                if(isEdit == true) {
                    // An edit with a bookmarkId of zero or less writes nothing, yet the dialog
                    // still closes and onDone still fires.
                    if(bookmarkId > 0) {
                        BookmarkDatabase.getInstance().updateBookmark(bookmarkId, titleEdit.getText().toString(), urlEdit.getText().toString());
                    }
                } else {
                    BookmarkDatabase.getInstance().addBookmark(titleEdit.getText().toString(), urlEdit.getText().toString());
                }

                // Dismissing comes before the callback, so the listener runs after the dialog is
                // closed and after the database call has returned.
                BookmarkDialog.this.dismiss();

                if(listener != null) {
                    listener.onDone();
                }
            }
        });

    }

}

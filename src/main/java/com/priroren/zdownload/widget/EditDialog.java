/*
 * Reusable single-field text input dialog that reports results through an EditDialogCallback.
 * Constructors only store the configuration; onCreate inflates the layout, applies title, hint,
 * subtitle, input type, length limit and line mode, then hands the EditText to onEditReady. OK
 * dismisses and passes the text to onConfirm, while Cancel, or any other cancel, goes through the
 * OnCancelListener to onCancel2. The overridden show() opens the keyboard after a short delay when
 * requested, and showWithFocus additionally turns the IME search action into an OK press.
 */
package com.priroren.zdownload.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.galnoto.util.CommonUtils;
import com.priroren.zdownload.R;

public class EditDialog extends ActivityDialog {

    public interface EditDialogCallback {
        void onEditReady(EditText editText);
        void onConfirm(String text);
        void onCancel2(String text);
    }
    /**
     * May be null; every use is guarded, so a null callback means the entered text is simply not
     * reported.
     */
    EditDialogCallback callback;

    String title;
    String initialText;
    String hint;
    String subtitle;
    boolean showKeyboard;
    boolean requireInput;
    /**
     * Zero or less means no length filter is installed.
     */
    int maxLength = 0;
    int inputType;
    boolean multiLine;

    EditText editText;
    public EditText getEditText() {
        return editText;
    }

    @SuppressLint("InlinedApi")
    public EditDialog(Context context, String title, String initialText, String hint, String subtitle, boolean requireInput, boolean showKeyboard, int maxLength, int inputType, EditDialogCallback callback) {
        super(context);

        this.title = title;
        this.initialText = initialText;
        this.hint = hint;
        this.subtitle = subtitle;
        this.callback = callback;

        this.requireInput = requireInput;
        this.showKeyboard = showKeyboard;
        this.maxLength = maxLength;

        this.inputType = inputType;
    }

    /**
     * Same as the shorter constructor, which leaves multiLine false and so yields a single-line
     * field.
     */
    public EditDialog(Context context, String title, String initialText, String hint, String subtitle, boolean requireInput, boolean showKeyboard, int maxLength, int inputType, boolean multiLine, EditDialogCallback callback) {
        super(context);

        this.title = title;
        this.initialText = initialText;
        this.hint = hint;
        this.subtitle = subtitle;
        this.callback = callback;

        this.requireInput = requireInput;
        this.showKeyboard = showKeyboard;
        this.maxLength = maxLength;

        this.inputType = inputType;

        this.multiLine = multiLine;
    }

    public void onHook() {

    }

    public void showWithFocus() {

        // show() must come first: the first show runs onCreate, which is what assigns editText
        // used below.
        show();


        editText.setImeOptions(EditorInfo.IME_ACTION_SEARCH);


        editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView exampleView, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    // search action pressed: behave like the OK button
                    Button button = (Button)findViewById(R.id.btnOK);
                    if (button.isEnabled()) {
                        // Pressing the search key while OK is disabled, e.g. empty text under
                        // requireInput, is consumed but does nothing.
                        button.callOnClick();
                    }
                    return true;
                }
                return false;    // pass on to other listeners.
            }
        });

    }

    private View contentView = null;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        try {
            final Window window = getWindow();
            // The keyboard is kept hidden by default; show() opens it explicitly only when
            // showKeyboard is set.
            window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        } catch (Exception e) {
            e.printStackTrace();
        }


        contentView = getLayoutInflater().inflate(R.layout.app_edit_dialog, null);
        setContentView(contentView);

        if(title != null) {
            setTitle(title);
        }

        final EditText editText = (EditText)findViewById(R.id.editText);
        TextView textView = (TextView)findViewById(R.id.textSubtitle);

        Button cancelButton = (Button)findViewById(R.id.btnCancel);
        final Button okButton = (Button)findViewById(R.id.btnOK);

        this.editText = editText;

        // An empty initialText is treated like null, leaving the field blank.
        if(initialText != null && !initialText.isEmpty()) {
            editText.setText(initialText);
            editText.selectAll(); // select all
        }
        if(hint != null) {
            editText.setHint(hint);
        }

        if(subtitle != null && subtitle.length() > 0) {
            textView.setText(subtitle);
        } else {
            textView.setVisibility(View.GONE);
        }

        editText.setInputType(inputType);
        // Both calls apply the same type, and both run before setSingleLine, which for text input
        // types adjusts the multi-line flag afterward and so wins over inputType.
        editText.setRawInputType(inputType);

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EditDialog.this.cancel();
            }
        });


        okButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // The dialog closes before onConfirm runs, and the text is read afterward from the
                // same field.
                EditDialog.this.dismiss();

                if(callback != null) {
                    EditText editText = (EditText)findViewById(R.id.editText);
                    callback.onConfirm(editText.getText().toString());
                }
            }
        });


        this.setOnCancelListener(new OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                if(callback != null) {
                    EditText editText = (EditText)findViewById(R.id.editText);
                    callback.onCancel2(editText.getText().toString());
                }
            }
        });


        if(requireInput) {
            // The initial state follows the seeded text, e.g. initialText "abc" starts with OK
            // enabled, while an empty start keeps it disabled until a character is typed.
            okButton.setEnabled(editText.getText().toString().length() > 0);
            editText.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    String value = s.toString();
                    okButton.setEnabled(value.length()>0);
                }
            });
        }

        if(maxLength > 0) {
            // setFilters replaces any filters already on the field, and onEditReady runs later, so
            // a callback can still override this.
            editText.setFilters(new InputFilter[] { new InputFilter.LengthFilter(maxLength) });
        }

        editText.setSingleLine(!multiLine);

        if(callback != null) {
            // Runs last so the callback sees the fully configured field and can change any setting
            // made above.
            callback.onEditReady(editText);
        }
    }


    @Override
    public void show() {

        super.show();

        // Delaying lets the dialog window settle before the keyboard request and the relayout of
        // the content.
        Handler handler = new Handler();

        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if(showKeyboard) {
                    Context context = EditDialog.this.getContext();
                    CommonUtils.showKeyboard(context, EditDialog.this.editText);
                }
                if(contentView != null) {
                    contentView.requestLayout();
                }
            }
        }, CommonUtils.getShortAnimTime(getContext()));
    }


}

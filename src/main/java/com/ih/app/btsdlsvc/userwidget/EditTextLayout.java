/*
 * Wraps an input row made of a container layout, an EditText and an erase button, keeping the
 * container background in step with the text and holding the last accepted text. The constructor,
 * or update, wires an erase click handler and a TextWatcher. On each change checkText decides
 * whether the text is an error: an error shows the error background and leaves the stored text
 * alone, otherwise the editing or idle background shows and the trimmed text is stored. Subclasses
 * override checkText and clearText.
 */
package com.ih.app.btsdlsvc.userwidget;

import android.app.Activity;
import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import com.ih.app.btsdlsvc.R;
import com.ih.app.btsdlsvc.util.CommonUtil;

public class EditTextLayout {
    protected RelativeLayout mInputLayout;
    protected EditText mInputEditText;
    protected ImageButton mibErase;
    /**
     * Last text that passed checkText, trimmed; getText returns this, not the live EditText
     * content.
     */
    protected String mText = "";
    /**
     * Cast to Activity when the keyboard is shown, so the context passed in must be an Activity.
     */
    private Context mContext = null;

    public EditTextLayout(Context context, RelativeLayout inputLayout, EditText inputEditText, ImageButton ibErase) {
        mContext = context;
        mInputLayout = inputLayout;
        mInputEditText = inputEditText;
        mibErase = ibErase;
        mibErase.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reset directly because the setText below stores "" through afterTextChanged only
                // if checkText accepts the empty string.
                mText = "";
                mInputEditText.setText("");
                mInputEditText.setHint("");
                mInputEditText.requestFocus();
                CommonUtil.showSoftKeyboard((Activity) mContext);
                mInputLayout.setBackgroundResource(R.drawable.custom_textedit);
                // Runs after the field is emptied, so a subclass hook sees the cleared state.
                clearText();
            }
        });

        mInputEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // The background is chosen from the text before the edit: the error style if the
                // old text fails checkText, the editing style otherwise.
                int id = R.drawable.custom_textediting;
                if (checkText(s.toString())) {
                    id = R.drawable.custom_textediterr;
                }
                mInputLayout.setBackgroundResource(id);
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // A rejected text keeps the previous mText. For example, if a subclass rejects
                // "ab", typing "a" then "b" leaves getText returning "a".
                if (checkText(s.toString())) {
                    mInputLayout.setBackgroundResource(R.drawable.custom_textediterr);
                } else {
                    // Without focus the plain background is used, for example when text is set
                    // from code.
                    mInputLayout.setBackgroundResource(mInputEditText.hasFocus() ? R.drawable.custom_textediting : R.drawable.custom_textedit);
                    mText = s.toString().trim();
                }
            }
        });
    }

    /**
     * Rebinds to new views and keeps mText and mContext. Listeners go onto the new views, and
     * nothing here removes watchers from the old EditText.
     */
    public void update(RelativeLayout inputLayout, EditText inputEditText, ImageButton ibErase) {
        mInputLayout = inputLayout;
        mInputEditText = inputEditText;
        mibErase = ibErase;
        mibErase.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mText = "";
                mInputEditText.setText("");
                mInputEditText.setHint("");
                mInputEditText.requestFocus();
                CommonUtil.showSoftKeyboard((Activity) mContext);
                mInputLayout.setBackgroundResource(R.drawable.custom_textedit);
                clearText();
            }
        });

        mInputEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                int id = R.drawable.custom_textediting;
                if (checkText(s.toString())) {
                    id = R.drawable.custom_textediterr;
                }
                mInputLayout.setBackgroundResource(id);
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (checkText(s.toString())) {
                    mInputLayout.setBackgroundResource(R.drawable.custom_textediterr);
                } else {
                    mInputLayout.setBackgroundResource(mInputEditText.hasFocus() ? R.drawable.custom_textediting : R.drawable.custom_textedit);
                    mText = s.toString().trim();
                }
            }
        });
    }

    /**
     * Returns true when the text is invalid; the base flags no error.
     */
    protected boolean checkText(String text) {
        return false;
    }

    /**
     * Hook run after the erase button has cleared the field; the base does nothing.
     */
    protected void clearText() {
    }

    public String getText() {
        return mText;
    }
}

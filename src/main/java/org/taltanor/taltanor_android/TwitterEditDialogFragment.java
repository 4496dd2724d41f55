/*
 * A title-less dialog for editing a message with a 116-character limit. The starting text comes in
 * through newInstance arguments and the result goes to the hosting activity's MessageEditListener
 * when OK is tapped. A TextWatcher keeps a count label and the OK button's enabled state current
 * as the text changes. Touching anything outside the EditText hides the soft keyboard.
 */
package org.taltanor.taltanor_android;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

public class TwitterEditDialogFragment extends DialogFragment {

    private MessageEditListener listener;
    private Button okButton;
    private EditText editText;
    private TextView characterCount;
    /**
     * Starting text, read from the "longMessage" argument in onCreate.
     */
    private String message;

    public interface MessageEditListener {
        void onMessageEdited(String message);
    }

    static TwitterEditDialogFragment newInstance(final String message) {
        TwitterEditDialogFragment dialogFragment = new TwitterEditDialogFragment();
        Bundle args = new Bundle();
        args.putString("longMessage", message);
        dialogFragment.setArguments(args);

        return dialogFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        message = getArguments().getString("longMessage");
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        try {
            // The hosting activity must implement MessageEditListener; otherwise attaching throws.
            listener = (MessageEditListener)context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString()
                    + " must implement ShareGridFragmentListener");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.dialog_twitter_edit, container, false);

        okButton = (Button)view.findViewById(R.id.dialog_twitter_edit_ok_button);
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Sends the current edited text, not the original message; OK can only be tapped
                // while the text is within the limit.
                listener.onMessageEdited(editText.getText().toString());
                dismiss();
            }
        });

        // The Cancel button just dismisses the dialog
        Button cancelButton = (Button)view.findViewById(R.id.dialog_twitter_edit_cancel_button);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });

        characterCount = (TextView)view.findViewById(R.id.dialog_twitter_edit_character_count_textview);
        // Must run after okButton and characterCount are found because it changes both. The
        // watcher is added after setText, so setText does not trigger it, and this call is what
        // sets the state for the starting text.
        updateCharacterCount(message);

        editText = (EditText)view.findViewById(R.id.dialog_twitter_edit_edittext);

        editText.setText(message);

        // Disable the OK button if over character length
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                updateCharacterCount(s.toString());
            }
        });

        hideKeyboardOnTouch(view);

        return view;
    }

    /**
     * Shows the count against 116 and locks OK above it. For example, 120 characters show
     * "120/116" in orange with OK disabled and grey; 116 or fewer show the accent color with OK
     * enabled.
     */
    private void updateCharacterCount(String text) {
        String characterCountMessage = text.length() + "/116";
        characterCount.setText(characterCountMessage);
        if (text.length() > 116) {
            characterCount.setTextColor(getResources().getColor(R.color.md_deep_orange_A400));
            okButton.setEnabled(false);
            okButton.setBackgroundColor(getResources().getColor(R.color.md_grey_500));
        } else {
            characterCount.setTextColor(getResources().getColor(R.color.colorAccent));
            okButton.setEnabled(true);
            okButton.setBackgroundColor(getResources().getColor(R.color.colorAccent));
        }
    }

    /**
     * Walks the whole view tree, giving every non-EditText view a touch listener that hides the
     * keyboard. Returning false leaves the touch unconsumed, so buttons and other views still
     * receive it.
     */
    private void hideKeyboardOnTouch(View view) {

        final View fVw = view;

        if (!(view instanceof EditText)) {
            view.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {

                    InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    // All views in the dialog share one window, so this view's window token is
                    // enough to hide the keyboard.
                    imm.hideSoftInputFromWindow(fVw.getWindowToken(), 0);

                    return false;
                }
            });
        }

        // If a layout container, iterate over children and seed recursion.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup)view).getChildCount(); i++) {
                View innerView = ((ViewGroup)view).getChildAt(i);
                hideKeyboardOnTouch(innerView);
            }
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Remove the dialog's title bar
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // requestFeature must happen before the dialog gets its content, which DialogFragment adds
        // after onCreateDialog returns.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        return dialog;
    }
}

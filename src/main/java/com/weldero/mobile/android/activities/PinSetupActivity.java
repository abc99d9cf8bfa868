/*
 * Collects a new PIN across six EditTexts and stores it through a PinController when Save is
 * pressed. onCreate fixes the orientation from the app config, inflates the layout, wires the
 * show/hide, cancel and save buttons, and then attaches four handlers to every field. The text
 * watcher moves focus forward after each entry and recomputes whether Save is enabled. The key
 * listener steps focus back when delete is pressed in an empty field, and gaining focus clears a
 * field unless togglePinSecurity has set mIsChangingInputType. The PIN is the fields' text joined
 * in mIds order.
 */
package com.weldero.mobile.android.activities;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.PasswordTransformationMethod;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.View.OnKeyListener;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;

import com.weldero.mobile.android.AWContainerApp;
import com.weldero.mobile.android.R;
import com.weldero.mobile.android.appControllers.PinController;

import java.util.ArrayList;
import java.util.List;

/**
 * Activity responsible for allowing the user to create a PIN 
 */
public class PinSetupActivity extends Activity {

    /**
     * The order of these ids is the order of the PIN, because pinEditTexts, makePin and isPINValid
     * all follow this array; the number of ids is the number of fields.
     */
    private int[] mIds = {
        R.id.set_pin_1,
        R.id.set_pin_2,
        R.id.set_pin_3,
        R.id.set_pin_4,
        R.id.set_pin_5,
        R.id.set_pin_6
    };

    private PinController mPinController = new PinController();
    private boolean mIsChangingInputType = false; // keeps the focus handler from clearing fields while the transformation changes

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Tablets and phones read separate config flags; when rotation is not allowed for the
        // device type, the screen is held in portrait.
        if (getResources().getBoolean(R.bool.isTablet)) {
            if (!AWContainerApp.appConfig.getAllowRotationTablet())
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        else {
            if (!AWContainerApp.appConfig.getAllowRotationPhone())
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        // The layout has to be set before any of the findViewById lookups below, or the button and
        // field helpers would return null.
        showPinPage();

        TextView showNumbersButton = showNumbersButton();
        showNumbersButton.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                togglePinSecurity();
            }
        });

        ImageButton cancelButton = cancelButton();
        cancelButton.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        });

        ImageButton saveButton = saveButton();
        saveButton.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                // Checked again on click because Save is only re-evaluated when a field gains
                // text, so a field emptied after Save was enabled would otherwise not be caught.
                if (isPINValid()) {
                    String pin = makePin();
                    savePIN(pin);
                    finish();
                }
            }
        });
        // Starts disabled; only the fields' text watcher turns it on, once isPINValid holds.
        saveButton.setEnabled(false);

        setPinEditTextEvents(pinEditTexts());
    }

    /**
     * Looks the fields up again on every call instead of caching them, and returns them in mIds
     * order.
     */
    List<EditText> pinEditTexts() {
        List<EditText> retval = new ArrayList<EditText>();
        for (int id : mIds) {
            retval.add((EditText)findViewById(id));
        }
        return retval;
    }

    private void showPinPage() {
        setContentView(R.layout.pin_setup);
    }

    private TextView showNumbersButton() {
        return (TextView)findViewById(R.id.pin_setup_show_numbers_button);
    }

    private ImageButton cancelButton() {
        return (ImageButton)findViewById(R.id.pin_setup_cancel_button);
    }

    ImageButton saveButton() {
        return (ImageButton)findViewById(R.id.pin_setup_save_button);
    }

    /**
     * Flips each field between masked and plain on its own, comparing by identity against the
     * shared PasswordTransformationMethod instance. makeSecure ends up reflecting only the last
     * field. For example, if all fields are masked, each becomes plain, makeSecure is false, and
     * the button switches to the hide text.
     */
    void togglePinSecurity() {
        // changing the transformation moves focus between the fields; the flag keeps their text
        mIsChangingInputType = true;
        boolean makeSecure = false;
        for (EditText editText : pinEditTexts()) {
            if (editText.getTransformationMethod() == PasswordTransformationMethod.getInstance()) {
                editText.setTransformationMethod(null);
                makeSecure = false;
            }
            else {
                editText.setTransformationMethod(PasswordTransformationMethod.getInstance());
                makeSecure = true;
            }
        }
        updatePinSecurityButton(makeSecure, showNumbersButton());
        // Cleared only after every field has been switched, so any focus change raised inside the
        // loop still sees the flag set.
        mIsChangingInputType = false;
    }

    /**
     * True sets the show text and false sets the hide text, so the label names the action the next
     * toggle will take.
     */
    private void updatePinSecurityButton(boolean isSecure, TextView showNumbersButton) {
        Resources res = AWContainerApp.Application.getResources();
        if (isSecure) {
            showNumbersButton.setText(res.getString(R.string.pin_setup_show_numbers));
        }
        else {
            showNumbersButton.setText(res.getString(R.string.pin_setup_hide_numbers));
        }
    }

    private void setPinEditTextEvents(List<EditText> pinEditTexts) {
        for (EditText editText : pinEditTexts) {
            addDigitEventHandlers(editText);
        }
    }

    private void addDigitEventHandlers(final EditText editText) {

        if(editText != null) {

            // The keyboard request is posted to the main-thread queue instead of being made
            // directly, so it runs after the focus change has finished.
            editText.setOnFocusChangeListener(new OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    Handler handler = new Handler();
                    if(hasFocus) {
                        handler.post(new Runnable() {
                            public void run() {
                                InputMethodManager imm = (InputMethodManager) AWContainerApp.Application.getSystemService(INPUT_METHOD_SERVICE);
                                imm.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
                            }
                        });

                        // Clearing on focus means that tapping back into a field replaces its
                        // digit rather than adding to it.
                        if(!mIsChangingInputType) {
                            editText.setText("");
                        }
                    }
                }
            });

            editText.addTextChangedListener(new TextWatcher() {

                @Override
                public void afterTextChanged(Editable s) {
                    // Empty text is ignored, so the setText("") from the focus handler does not
                    // move focus or touch Save.
                    if(s.length() > 0) {
                        int nextField = editText.getNextFocusForwardId();
                        // getNextFocusForwardId gives View.NO_ID (-1) when the field has no
                        // forward target, in which case focus stays put.
                        if(nextField != -1) {
                            EditText newField = (EditText) findViewById(nextField);
                            newField.requestFocus();
                        }
                        saveButton().setEnabled(isPINValid());
                    }
                }

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {}
            });

            // Returning false leaves the action to the default editor handling once the keyboard
            // is hidden.
            editText.setOnEditorActionListener(new OnEditorActionListener() {

                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    // Hide software keyboard
                    if(actionId == EditorInfo.IME_ACTION_DONE) {
                        android.view.inputmethod.InputMethodManager imm =
                                (android.view.inputmethod.InputMethodManager)getSystemService(Activity.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
                    }

                    return false;
                }
            });

            editText.setOnKeyListener(new OnKeyListener() {
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event) {

                    // Acting only on ACTION_DOWN gives one step per key press. Delete in an empty
                    // field moves focus to its left neighbour, whose focus handler then clears it,
                    // so each press removes one earlier digit. In a field with text, returning
                    // false lets the normal delete run.
                    if(event.getAction() == KeyEvent.ACTION_DOWN) {
                        if(keyCode == KeyEvent.KEYCODE_DEL) {

                            if(editText.getText().length() == 0) {
                                int nextField = editText.getNextFocusLeftId();
                                if(nextField != -1) {
                                    EditText newField = (EditText) findViewById(nextField);
                                    newField.requestFocus();
                                }
                            }
                        }
                    }

                    return false;
                }

            });
        }
    }

    /**
     * Returns false at the first empty field; for example, fields one to five filled and field six
     * empty gives false.
     */
    boolean isPINValid() {
        // PIN is valid once every field has a value
        for (EditText pinNumber : pinEditTexts()) {
            String number = pinNumber.getText().toString();
            if (number.isEmpty()) {
                return false;
            }
        }

        return true;
    }

    void savePIN(String pin) {
        mPinController.setPin(pin);
    }

    /**
     * Joins the fields' text in mIds order with no separator, so fields holding 1, 2, 3, 4, 5 and
     * 6 give "123456".
     */
    String makePin() {
        StringBuilder retval = new StringBuilder();
        for (EditText pinNumber : pinEditTexts()) {
            String number = pinNumber.getText().toString();
            retval.append(number);
        }
        return retval.toString();
    }
}

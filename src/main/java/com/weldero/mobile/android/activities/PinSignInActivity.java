/*
 * Asks for the stored PIN across six EditTexts; on a match it marks the session as signed in
 * offline and returns RESULT_OK to the caller. Field handling mirrors the setup screen: an entry
 * moves focus forward and recomputes whether Sign In is enabled, and delete in an empty field
 * moves focus back. Gaining focus always clears a field. The sign-in click builds the PIN with
 * makePin and checks it through PinController; a mismatch shows an alert and leaves the screen
 * open. Cancel returns RESULT_CANCELED.
 */
package com.weldero.mobile.android.activities;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.View.OnKeyListener;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;

import com.weldero.mobile.android.AWContainerApp;
import com.weldero.mobile.android.R;
import com.weldero.mobile.android.appControllers.PinController;
import com.weldero.mobile.android.appControllers.SessionController;

import java.util.ArrayList;
import java.util.List;

public class PinSignInActivity extends AWActivity {

    private int[] mIds = {
        R.id.signin_pin_1,
        R.id.signin_pin_2,
        R.id.signin_pin_3,
        R.id.signin_pin_4,
        R.id.signin_pin_5,
        R.id.signin_pin_6,
    };

    private PinController mPinController = new PinController();
    /**
     * Taken from the application-wide field, so the offline sign-in state set here lands on the
     * same instance the rest of the app reads.
     */
    private SessionController mSessionController = AWContainerApp.mSessionController;

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getResources().getBoolean(R.bool.isTablet)) {
            if (!AWContainerApp.appConfig.getAllowRotationTablet())
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        else {
            if (!AWContainerApp.appConfig.getAllowRotationPhone())
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        showPinPage();

        ImageButton cancelButton = cancelButton();
        cancelButton.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                closeView(false);
            }
        });

        Button signInButton = signInButton();
        signInButton.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                // Rechecked here because the button's enabled state only updates when a field
                // gains text.
                if (!isPINValid()) {
                    return;
                }
                else if (testPin(makePin(), mPinController)) {
                    doOfflineSignin();
                }
                else {
                    // A wrong PIN keeps the activity open with the entered digits in place;
                    // focusing a field to re-enter clears it.
                    showSignInError();
                }
            }
        });
        // Enabled only by the text watcher, once every field has text.
        signInButton.setEnabled(false);

        setPinEditTextEvents(pinEditTexts());
    }

    public void activityResult(int requestCode, int resultCode, Intent data) {
    }

    private ImageButton cancelButton() {
        return (ImageButton)findViewById(R.id.pin_signin_cancel_button);
    }

    Button signInButton() {
        return (Button)findViewById(R.id.pin_signin_button);
    }

    List<EditText> pinEditTexts() {
        List<EditText> retval = new ArrayList<EditText>();
        for (int id : mIds) {
            retval.add((EditText)findViewById(id));
        }
        return retval;
    }

    /**
     * Sets the gradient drawable on the container first, then hands the same view to
     * AWContainerApp.setBackgroundGradient.
     */
    private void showPinPage() {
        setContentView(R.layout.pin_signin);

        ViewGroup viewGroup = (ViewGroup) findViewById(R.id.pin_signin_gradient);

        viewGroup.setBackgroundResource(R.drawable.login_gradient );

        AWContainerApp.setBackgroundGradient(viewGroup);
    }

    private void setPinEditTextEvents(List<EditText> pinEditTexts) {
        for (EditText editText : pinEditTexts) {
            addDigitEventHandlers(editText);
        }
    }

    private void addDigitEventHandlers (final EditText editText) {

        if(editText != null) {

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

                        // This screen has no masking toggle and no guard flag, so every focus gain
                        // empties the field.
                        editText.setText("");
                    }
                }
            });

            editText.addTextChangedListener(new TextWatcher() {

                @Override
                public void afterTextChanged(Editable s) {
                    // Empty text is ignored, which keeps the clear done on focus from moving focus
                    // again.
                    if(s.length() > 0) {
                        int nextField = editText.getNextFocusForwardId();
                        // View.NO_ID (-1) means the field has no forward target, so focus stays
                        // where it is.
                        if(nextField != -1) {
                            EditText newField = (EditText) findViewById(nextField);
                            newField.requestFocus();
                        }
                        signInButton().setEnabled(isPINValid());
                    }
                }

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {}
            });

            editText.setOnEditorActionListener(new OnEditorActionListener() {

                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    // Hide software keyboard
                    if(actionId == EditorInfo.IME_ACTION_DONE) {
                        android.view.inputmethod.InputMethodManager imm =
                            (android.view.inputmethod.InputMethodManager)getSystemService(android.app.Activity.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
                    }

                    return false;
                }
            });

            editText.setOnKeyListener(new OnKeyListener() {
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event) {

                    // Delete on ACTION_DOWN in an empty field moves focus to the left neighbour,
                    // whose focus handler clears it, so each press removes one earlier digit.
                    // Returning false keeps normal key handling.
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
     * False at the first empty field; for example, five fields filled and the last empty gives
     * false.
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

    /**
     * Checks against whichever controller is passed in; the sign-in click passes mPinController.
     */
    boolean testPin(String pin, PinController pinController) {
        return pinController.testPin(pin);
    }

    /**
     * The session state is set before closeView, so it has already changed by the time the caller
     * receives RESULT_OK.
     */
    private void doOfflineSignin() {
        mSessionController.setSessionState(SessionController.SessionState.LOGGEDINOFFLINE);

        closeView(true);
    }

    String makePin() {
        StringBuilder retval = new StringBuilder();
        for (EditText pinNumber : pinEditTexts()) {
            String number = pinNumber.getText().toString();
            retval.append(number);
        }
        return retval.toString();
    }

    /**
     * The OK button has no listener, so pressing it only dismisses the dialog.
     */
    private void showSignInError() {
        AlertDialog.Builder b = new AlertDialog.Builder(this);
        b.setTitle(getString(R.string.settings_offline_pin));
        b.setMessage(getString(R.string.app_error_incorrect_pin));
        b.setNegativeButton(getString(R.string.settings_alert_ok), null);
        AlertDialog dialog = b.create();
        dialog.show();
    }

    /**
     * Both exits go through here: true after a matching PIN, false from cancel.
     */
    private void closeView(boolean success) {
        setResult(success ? RESULT_OK : RESULT_CANCELED);
        finish();
    }
}

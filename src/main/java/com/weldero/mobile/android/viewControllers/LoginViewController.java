/*
 * Drives the sign-in screen: it looks up the username, password, button, spinner and error widgets
 * in the bound view, attaches key, text-change and click listeners to them, and redraws them in
 * refreshView from the shared session controller and app config. The button is enabled only when a
 * name is entered, a password is entered or the session is signed in online, and a server is set.
 * A click either asks the session controller to sign in and waits on its callback, or tells the
 * activity at once. A failed sign-in stores the message and redraws the screen. The widget fields
 * stay null until addEventListeners assigns them, so it must run before refreshView or any
 * listener fires.
 */
package com.weldero.mobile.android.viewControllers;

import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.weldero.mobile.android.AWContainerApp;
import com.weldero.mobile.android.R;
import com.weldero.mobile.android.activities.LoginActivity;
import com.weldero.mobile.android.appControllers.ServerController;
import com.weldero.mobile.android.appControllers.SessionController;
import com.weldero.mobile.android.views.StylableEditText;

public class LoginViewController extends ViewController
{
    private LoginActivity mActivity;

    private ProgressBar mWaitSpinner;
    private StylableEditText mUserNameInput;
    private StylableEditText mPasswordInput;

    private ImageView mUserNameClear = null;
    private ImageView mPasswordClear = null;
    private LinearLayout mErrorContainer = null;
    
    private Button mLoginButton = null;
    private TextView mErrorMessage = null;

    /**
     * Last sign-in error text. An empty string hides the error container in refreshView, and any
     * other value is shown. Only the failure callback sets it, and nothing here clears it.
     */
    private String mDisplayableError = "";

    /**
     * Becomes true once the password field receives text and is never reset to true-to-false here.
     * While it is true, refreshView keeps the password, and the Enter key on the password field
     * needs it before clicking.
     */
    private boolean mTypedPassword = false;
    /**
     * True once a name is typed or prefilled from the session. refreshView then stops overwriting
     * the name field and moving focus.
     */
    private boolean mTypedName = false;

    private ServerController mServerController = new ServerController();

    public LoginViewController(LoginActivity inActivity, ViewGroup inView)
    {
    	mWaitSpinner = null;
        mUserNameInput = null;
        mPasswordInput = null;
        
    	mUserNameClear = null;
    	mPasswordClear = null;
    	mErrorContainer = null;
    
    	mLoginButton = null;
    	mErrorMessage = null;
        
        mActivity = inActivity;
        bindToView(inView);
    }

    @Override
    public void refreshView()
    {
    	AWContainerApp.mSessionController.getSessionState();
    	
    	ViewGroup thePasswordGroup = (ViewGroup)mView.findViewById(R.id.login_password_group);
    	ImageView theCombinedImage = (ImageView)mView.findViewById(R.id.login_combined_image);
    	ImageView theCompanyImage = (ImageView)mView.findViewById(R.id.login_brand_image);
    	TextView theCompanyTitle = (TextView)mView.findViewById(R.id.login_app_name);
    	
    	Boolean theUseCombinedImage = AWContainerApp.appConfig.getLoginUseCombinedImage();
    			
    	// With the combined image, the separate brand image and title are hidden. Without it, the
    	// title takes the configured heading. The combined image is null-checked because the
    	// layout may lack it, while the brand image and title are used unchecked.
    	if (theUseCombinedImage)
    	{
    		theCompanyImage.setVisibility(View.GONE);
    		theCompanyTitle.setVisibility(View.GONE);
    		if (theCombinedImage != null)
    		{
    			theCombinedImage.setVisibility(View.VISIBLE);
    		}
    	}
    	else
    	{
    		theCompanyTitle.setText(AWContainerApp.appConfig.getLoginHeading());
    		
    		theCompanyImage.setVisibility(View.VISIBLE);
    		theCompanyTitle.setVisibility(View.VISIBLE);

    		if (theCombinedImage != null)
    		{
    			theCombinedImage.setVisibility(View.GONE);
    		}
    	}

    	thePasswordGroup.setVisibility(View.VISIBLE);
    	
    	mPasswordInput.setVisibility(View.VISIBLE);
    	mUserNameInput.setVisibility(View.VISIBLE);

    	// The name is prefilled only until the user has typed one. A stored session username is
    	// filled in and focus moves to the password; otherwise the name field is blanked and
    	// focused.
    	if (!mTypedName)
    	{
    		if (AWContainerApp.mSessionController.isUsernameSet())
    		{
    			mUserNameInput.setText(AWContainerApp.mSessionController.getUsername());
    			mTypedName = true;
    			mPasswordInput.requestFocus();
    		}
    		else
    		{
    			mUserNameInput.setText("");
    			mTypedName = false;
    			mUserNameInput.requestFocus();
    		}
    	}

    	// A password field the user has not typed into is blanked on every redraw.
    	if (!mTypedPassword)
    	{
    		mPasswordInput.setText("");
    	}
    	
    	configureLoginButton();

    	// Hiding the spinner here also ends the wait started by a click once the failure callback
    	// calls refreshView.
    	mWaitSpinner.setVisibility(View.INVISIBLE);

        if (mDisplayableError.equals(""))
        {
        	mErrorContainer.setVisibility(View.INVISIBLE);
        }
        else
        {
        	mErrorMessage.setText(mDisplayableError);
        	mErrorContainer.setVisibility(View.VISIBLE);
        }

        // This runs on every refresh. Each setOnEditorActionListener call replaces the earlier
        // listener, so they do not pile up.
        setKeyboardAction();
    }
    
    /**
     * Recomputes the button state after every text change and on each refresh. For example, name
     * "a", empty password and signed in online gives enabled. The same with no online sign-in, or
     * with an empty server string, gives disabled.
     */
    private void configureLoginButton()
    {    	
        boolean shouldEnableLogin = (mUserNameInput.getText().toString().length() != 0);
        
        if (mPasswordInput.getText().toString().length() == 0 && !AWContainerApp.mSessionController.isSignedInOnline())
        {
        	shouldEnableLogin = false;
        }

        if (mServerController.getServer().length() <= 0)
        {
        	shouldEnableLogin = false;
        }
        
        // The label is reset to the sign-in string only when an activity was supplied.
        if (mActivity != null)
        {
        	mLoginButton.setText(mActivity.getResources().getString(R.string.login_signin));
        }
        
        mLoginButton.setEnabled(shouldEnableLogin);
    }

    @Override
    protected void addEventListeners()
    {   	
        
        ImageButton settingsButton = (ImageButton) mView.findViewById(R.id.login_settings);        
        
    	mWaitSpinner = (ProgressBar) mView.findViewById(R.id.login_spinner);
        
        mUserNameInput = (StylableEditText) mView.findViewById(R.id.login_userid);
        mPasswordInput = (StylableEditText) mView.findViewById(R.id.login_password);
        
        mLoginButton = (Button) mView.findViewById(R.id.login_button);
        
        mErrorMessage = (TextView) mView.findViewById(R.id.login_error);
        mErrorContainer = (LinearLayout) mView.findViewById(R.id.login_error_container);
        
        mUserNameClear = (ImageView) mView.findViewById(R.id.login_username_clear);
        mPasswordClear = (ImageView) mView.findViewById(R.id.login_password_clear);


        View thePoweredBy = mView.findViewById(R.id.login_poweredby);
        View theLogo = mView.findViewById(R.id.login_aw_logo);
        
    	mUserNameInput.setOnKeyListener(new View.OnKeyListener()
    	{
    		@Override
    		public boolean onKey(View view, int keyCode, KeyEvent event)
    		{
    			// Only key releases are handled. When signed in online, Enter clicks the button,
    			// and any other key calls doLogoff and shows the password field again. When not
    			// signed in, Enter moves focus to the password field.
    			if (event.getAction() == KeyEvent.ACTION_UP)
    			{
    				if (AWContainerApp.mSessionController.isSignedInOnline())
    				{    					
    					if (keyCode == KeyEvent.KEYCODE_ENTER)
    					{    						
    						mLoginButton.performClick();
    						return true;
    					}
    			

						AWContainerApp.mSessionController.doLogoff();
						mPasswordInput.setVisibility(View.VISIBLE);
					}
    				else if (keyCode == KeyEvent.KEYCODE_ENTER)
    				{
    					mPasswordInput.requestFocus();
    					return true;
    				}
    			}
    			
    			return false;
    		}
    	});
    	
    	mUserNameInput.setTextChangeListener(new StylableEditText.TextChangeListener()
    	{
			@Override
			public void onTextChanged(CharSequence text, int start, int before, int count)
			{
				configureLoginButton();
				
				// A positive count shows the clear icon and marks the name as typed. A count of 0
				// hides the icon but leaves mTypedName as it was.
				if (count > 0)
				{
					mUserNameClear.setVisibility(View.VISIBLE);
					mTypedName = true;
				}
				else
				{
					mUserNameClear.setVisibility(View.GONE);
				}
			}
		});
    	
        mPasswordInput.setOnKeyListener(new View.OnKeyListener()
        {
			@Override
			public boolean onKey(View view, int keyCode, KeyEvent event)
			{
    			// Enter is consumed on release even when no click happens. A click also needs both
    			// fields typed and the button enabled.
    			if (event.getAction() == KeyEvent.ACTION_UP && 
    				keyCode == KeyEvent.KEYCODE_ENTER)
    			{
                    if (mTypedName && mTypedPassword && mLoginButton.isEnabled()) {
					  mLoginButton.performClick();
                    }
					
					return true;
    			}
                
                return false;
			}
		});
    	
    	mPasswordInput.setTextChangeListener(new StylableEditText.TextChangeListener()
    	{
			@Override
			public void onTextChanged(CharSequence text, int start, int before, int count)
			{
				configureLoginButton();
				
				if (count > 0)
				{
					mPasswordClear.setVisibility(View.VISIBLE);
					mTypedPassword = true;
				}
				else
				{
					mPasswordClear.setVisibility(View.GONE);
				}
			}
		});

        mLoginButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
				// A real sign-in runs when reauthenticating, not yet LOGGEDIN or the session expired.
				// If logged in with a live session, the activity is told straight away.
				if (AWContainerApp.mSessionController.isReauthenticating() ||
                    (AWContainerApp.mSessionController.getSessionState() !=  SessionController.SessionState.LOGGEDIN)
                    || !AWContainerApp.mSessionController.isSessionValid())
				{
                	// The spinner is hidden again by refreshView after a failure. On success,
                	// onLogin hands control to the activity.
                	mWaitSpinner.setVisibility(View.VISIBLE);
                	completeLogin();
				}
				else
				{
					onLogin();
				}
            }
        });
        
        
        mUserNameClear.setOnClickListener(new View.OnClickListener()
        {
			@Override
			public void onClick(View v)
			{
				mUserNameInput.setText("");
			}
		});
        
        
        mPasswordClear.setOnClickListener(new View.OnClickListener()
        {
			@Override
			public void onClick(View v)
			{
				mPasswordInput.setText("");
			}
		});

        settingsButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                mActivity.goToSettingsPage();
            }
        });

        boolean theShowLogo = AWContainerApp.appConfig.isShowLoginLogo();
        int theLogoVisibility = View.VISIBLE;
        
        if (!theShowLogo)
        {
        	// INVISIBLE rather than GONE keeps the logo's space in the layout.
        	theLogoVisibility = View.INVISIBLE;
        }
        
        thePoweredBy.setVisibility(theLogoVisibility);
        theLogo.setVisibility(theLogoVisibility);

    	showKeyboardForView(mUserNameInput);
        showKeyboardForView(mPasswordInput);
    }

    /**
     * Sends the current field text and the session's stored login type to doLogin. Success
     * finishes through onLogin. Failure saves the message and redraws, which hides the spinner and
     * shows the error.
     */
    private void completeLogin()
    {
    	AWContainerApp.mSessionController.doLogin(mUserNameInput.getText().toString(), mPasswordInput.getText().toString(), AWContainerApp.mSessionController.getLoginType(), new SessionController.NormalLoginCompleteCallback()
    	{
            @Override
            public void onSuccess()
            {
                onLogin();
            }

            @Override
            public void onError(String inMessage)
            {
                mDisplayableError = inMessage;
                refreshView();
            }
    	});
    }

    private void onLogin()
    {
        mActivity.onLoginComplete();
    }

    /**
     * Both fields are looked up through the activity rather than mView. On the name field, Done
     * moves focus to the password but returns false, so the IME's default handling still runs. On
     * the password field, Done clears focus, clicks the button only if it is enabled, and consumes
     * the action.
     */
    private void setKeyboardAction()
    {
        EditText theUserIdInput = (EditText) mActivity.findViewById(R.id.login_userid);
        theUserIdInput.setOnEditorActionListener(new TextView.OnEditorActionListener()
        {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
            {
                if (actionId == EditorInfo.IME_ACTION_DONE)
                {
                    mPasswordInput.requestFocus();
                }

                return false;
            }
        });

        EditText thePasswordInput = (EditText) mActivity.findViewById(R.id.login_password);
        thePasswordInput.setOnEditorActionListener(new TextView.OnEditorActionListener()
        {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
            {
                if (actionId == EditorInfo.IME_ACTION_DONE)
                {
                	mPasswordInput.clearFocus();
                    if (mLoginButton.isEnabled())
                    {
                        mLoginButton.performClick();
                    }
                    return true;
                }
                
                return false;
            }
        });
    }
}

/*
 * Collects a username and password and enables the login button only when the username matches
 * Android's e-mail pattern, the password is non-empty and no login attempt is pending. Three
 * boolean gates, updated by the text watchers and the button click, feed checkLoginButtonState,
 * which sets the button's enabled state and background. A click sets the clicked gate, shows the
 * progress bar and hands both texts to the host through onLoginButtonClicked. The host must later
 * call enableLoginButton to hide the progress bar and allow another attempt. The forgot-password
 * button only forwards to the host.
 */
package fi.solnotec.pokeloki.fragments;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ProgressBar;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import fi.solnotec.log.Logger;
import fi.solnotec.pokeloki.R;

public class LoginFragment extends Fragment {
    private static final String TAG = "LoginFragment";
    public static final String TAG_FRAGMENT = "LoginFragment";

    public interface LoginFragmentListener {
        public void onVibraFeedbackRequested();
        public void onLoginButtonClicked(String username, String password);
        public void onLoginForgotPasswordClicked();
    }

    /**
     * True only while the current username text matches Patterns.EMAIL_ADDRESS.
     */
    private boolean mUsernameGate;
    /**
     * True while the password field holds any text, whitespace included.
     */
    private boolean mPasswordGate;
    /**
     * Set when a login is sent and cleared only by enableLoginButton; while true the button stays
     * disabled whatever the fields hold.
     */
    private boolean mClickedGate;

    /**
     * Cast from the host context in onAttach and left null if the host does not implement the
     * interface; cleared in onDetach.
     */
    private LoginFragmentListener mListener;

    Context mContext;

    EditText mUserNameField;
    ProgressBar mLoginProgressBar;
    View mLoginButton;

    View mRootView;

    public LoginFragment() {
        Logger.logF();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        Logger.logF();

        try {
            mListener = (LoginFragmentListener) context;
        } catch (ClassCastException e) {
            Logger.logW(TAG, context.toString() + " does not implement interface " +
                    LoginFragmentListener.class.getSimpleName());
        }

        mContext = context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Logger.logF();

        mRootView = inflater.inflate(R.layout.fragment_login, container, false);

        mUserNameField = (EditText) mRootView.findViewById(R.id.login_username);
        mUserNameField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                Logger.logF();
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                Logger.logF();
            }

            @Override
            public void afterTextChanged(Editable editable) {
                String username = editable.toString();
                // An empty username sets the gate to false without running the pattern.
                if ( username != null && !username.isEmpty() ) {
                    // Check with regular expression if entered username is
                    // a valid e-mail address
                    mUsernameGate = Patterns.EMAIL_ADDRESS.matcher(username).matches();
                }
                else {
                    mUsernameGate = false;
                }

                // Each edit re-evaluates the button, so it turns on or off as the address becomes
                // valid or invalid.
                checkLoginButtonState();
            }
        });
        // The format error is shown only when focus leaves the field, so no error appears while
        // the user is still typing.
        mUserNameField.setOnFocusChangeListener((view, hasFocus) -> {
            if (hasFocus) {
                Logger.logD(TAG, "User is editing username");
            }
            else {
                Logger.logD(TAG, "User completed editing username");
                if (mUsernameGate) {
                    // User input format ok. Clear possible error marker.
                    mUserNameField.setError(null);
                }
                else {
                    // User input format not valid. Show error marker.
                    mUserNameField.setError(getString(R.string.login_username_format_error));
                }
            }
        });

        // Kept as a local and captured by the click listener, which reads its text only at click
        // time.
        EditText passwordField = (EditText) mRootView.findViewById(R.id.login_password);
        passwordField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                String password = editable.toString();
                mPasswordGate = password != null && !password.isEmpty();

                checkLoginButtonState();
            }
        });

        mLoginProgressBar = (ProgressBar) mRootView.findViewById(R.id.login_progress_bar);

        mLoginButton = mRootView.findViewById(R.id.login_login_button);
        mLoginButton.setOnClickListener(view -> {
            // Without a listener the click does nothing and the button stays enabled.
            if (mListener != null) {
                // Disable clicking of login button
                mClickedGate = true;
                checkLoginButtonState();

                mLoginProgressBar.setVisibility(View.VISIBLE);

                mListener.onVibraFeedbackRequested();
                mListener.onLoginButtonClicked(mUserNameField.getText().toString(), passwordField.getText().toString());
            }
        });
        // Sets the initial state after mLoginButton is assigned, as the check uses it; all gates
        // start false, so the button starts disabled.
        checkLoginButtonState();

        View forgotPasswordButton = mRootView.findViewById(R.id.login_forgot_password);
        forgotPasswordButton.setOnClickListener(view -> {
            if (mListener != null) {
                mListener.onVibraFeedbackRequested();
                mListener.onLoginForgotPasswordClicked();
            }
        });

        return mRootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        Logger.logF();
    }

    @Override
    public void onPause() {
        Logger.logF();

        super.onPause();
    }

    @Override
    public void onDestroyView() {
        Logger.logF();

        super.onDestroyView();
    }

    @Override
    public void onDetach() {
        Logger.logF();

        mListener = null;

        super.onDetach();
    }

    private void checkLoginButtonState() {
        // Note: (Some) login credentials are verified remotely.
        // At this point we only verify that
        // username is a valid e-mail address format and
        // password field is not empty.
        boolean enabled = mUsernameGate && mPasswordGate && !mClickedGate;

        Logger.logD(TAG, "Login button gate: " +
                " username=" + mUsernameGate +
                " password=" + mPasswordGate +
                " clicked=" + mClickedGate);

        mLoginButton.setEnabled(enabled);

        // The background drawable is switched along with the enabled state so that a disabled
        // button also looks disabled.
        if (enabled == true) {
            mLoginButton.setBackground(ContextCompat.getDrawable(mContext, R.drawable.rounded_rectangle_enabled));
        }
        else {
            mLoginButton.setBackground(ContextCompat.getDrawable(mContext, R.drawable.rounded_rectangle_disabled));;
        }
    }

    /**
     * Safe to call from a background thread, as the work is posted to the UI thread through the
     * host context cast to Activity; before onAttach, mContext is null and the call does nothing.
     */
    public void enableLoginButton() {
        Logger.logF();

        if (mContext != null) {
            ((Activity) mContext).runOnUiThread(() -> {
                mLoginProgressBar.setVisibility(View.INVISIBLE);
                // Allow clicking of login button again
                mClickedGate = false;
                checkLoginButtonState();
            });
        }
    }
}

/*
 * Collects a username and password for the Tidal device found through AkConnectManager and sends
 * them with the device client's login call. On success it passes the device to notifySelected and
 * closes. onViewCreated wires the views and fills the fields from saved state or from the device's
 * stored username. Text watchers keep the login button enabled only while both fields are
 * non-empty. While a request is pending a spinner turns and back is ignored, and destroying the
 * view cancels the request. Failures show the error's message and detail in the error view.
 */
package com.pribenix.akconnect.ui.dialog;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.pribenix.akconnect.R;
import com.pribenix.akconnect.model.AkConnectManager;
import com.pribenix.akconnect.model.device.Device2;
import com.pribenix.akconnect.model.device.DeviceType;
import com.pribenix.akconnect.model.device.TidalDevice;
import com.pribenix.akconnect.model.request.ApiError;
import com.pribenix.akconnect.model.request.Callback2;
import com.pribenix.akconnect.model.request.Cancellable;
import com.pribenix.akconnect.streaming.tidal.request.TidalServiceException;
import com.pribenix.akconnect.streaming.tidal.service.TidalLoginInfo;

public class TidalLoginDialog extends SelectionDialog implements View.OnClickListener, TextView.OnEditorActionListener {
    private final String usernameKey = "Username";
    private final String passwordKey = "Password";
    // The system property akconnect.tidal.signup points the sign-up page at another address.
    private final String signUpUrl = System.getProperty("akconnect.tidal.signup", "http://tidalhifi.com");
    /**
     * Stays null when no TIDAL device exists or the device is another type. attemptLogin then
     * returns false and nothing is sent.
     */
    private TidalDevice loginService = null;
    private EditText usernameInput = null;
    private View usernameLine = null;
    private EditText passwordInput = null;
    private View passwordLine = null;
    private Button loginButton = null;
    private ImageView loadingView = null;
    private View errorView = null;
    private TextView errorMessage = null;
    private TextView errorDetail = null;
    /**
     * Non-null only while a login is pending. handleBack and onDestroyView both depend on this.
     */
    private Cancellable loginRequest = null;
    /**
     * When true, first creation fills in a default username if none is stored, and its password
     * when that default is used.
     */
    private boolean autoFill = false;
    private final String defaultUsername = "sample_user";
    private final String defaultPassword = "YOUR_PASSWORD";

    /**
     * A null error hides the whole error view. Otherwise each line is shown only when its text is
     * non-empty, so an error with only a message hides the detail line.
     */
    private void showError(ApiError error) {
        if (this.errorView != null) {
            if (error == null) {
                this.errorView.setVisibility(View.GONE);
            } else {
                Context context = this.getContext();
                String message = error.describeMessage(context);
                String detail = error.describeDetail(context);
                if (this.errorMessage != null) {
                    if (message != null && !message.isEmpty()) {
                        this.errorMessage.setText(message);
                        this.errorMessage.setVisibility(View.VISIBLE);
                    } else {
                        this.errorMessage.setVisibility(View.GONE);
                    }
                }

                if (this.errorDetail != null) {
                    if (detail != null && !detail.isEmpty()) {
                        this.errorDetail.setText(detail);
                        this.errorDetail.setVisibility(View.VISIBLE);
                    } else {
                        this.errorDetail.setVisibility(View.GONE);
                    }
                }

                this.errorView.setVisibility(View.VISIBLE);
            }
        }

    }

    private void setLoginEnabled(boolean enabled) {
        if (this.loginButton != null) {
            this.loginButton.setEnabled(enabled);
        }

    }

    /**
     * Both fields must be non-empty; a filled username with an empty password keeps the button
     * disabled. Nothing changes if either field is missing.
     */
    private void updateLoginButton() {
        if (this.usernameInput != null && this.passwordInput != null) {
            String username = this.usernameInput.getText().toString();
            String password = this.passwordInput.getText().toString();
            this.setLoginEnabled(!username.isEmpty() && !password.isEmpty());
        }

    }

    /**
     * Returns true only when a request was started, and callers then hide the keyboard. A missing
     * service or an empty field returns false without showing any error.
     */
    private boolean attemptLogin() {
        if (this.loginService == null) {
            return false;
        } else {
            String username = null;
            String password = null;
            if (this.usernameInput != null) {
                username = this.usernameInput.getText().toString();
            }

            if (this.passwordInput != null) {
                password = this.passwordInput.getText().toString();
            }

            if (username != null && !username.isEmpty() && password != null && !password.isEmpty()) {
                this.loginRequest = this.loginService.getClient().login(username, password, new Callback2<TidalLoginInfo>() {
                    // The result is kept until onError runs, which this callback treats as the end
                    // of the request.
                    private TidalLoginInfo loginInfo = null;

                    @Override
                    public void onSuccess(Cancellable<TidalLoginInfo> task, TidalLoginInfo result, Object context) {
                        this.loginInfo = result;
                    }

                    @Override
                    public void onError(Cancellable<TidalLoginInfo> task, ApiError error, Object context) {
                        // Success needs a result that validates and no error. Every other case
                        // stops the spinner, clears the pending request and shows an error, using
                        // a new TidalServiceException when none was passed.
                        if (this.loginInfo == null || !this.loginInfo.validate() || error != null) {
                            TidalLoginDialog.this.stopLoadingAnimation();
                            TidalLoginDialog.this.loginRequest = null;
                            if (error == null) {
                                error = new TidalServiceException();
                            }

                            TidalLoginDialog.this.showError(error);
                        } else {
                            // The device is passed to notifySelected before the dialog closes.
                            // loginRequest is left set here, so back stays ignored until
                            // dismissal.
                            TidalLoginDialog.this.notifySelected(TidalLoginDialog.this.loginService);
                            TidalLoginDialog.this.dismiss();
                        }

                    }
                });
                // The spinner starts after the request is issued and is stopped only on the
                // failure path.
                this.startLoadingAnimation();
                return true;
            } else {
                return false;
            }
        }
    }

    private void openSignUpPage() {
        // The address comes from the signUpUrl field, so the system property changes it without
        // code changes. If no app handles the VIEW intent, startActivity throws
        // ActivityNotFoundException.
        Intent intent = new Intent("android.intent.action.VIEW", Uri.parse(signUpUrl));
        this.startActivity(intent);
    }

    @Override
    protected int getDialogWidth() {
        return this.getResources().getDimensionPixelSize(R.dimen.tidal_login_dialog_width);
    }

    @Override
    protected int getDialogHeight() {
        return this.getResources().getDimensionPixelSize(R.dimen.tidal_login_dialog_height);
    }

    protected void startLoadingAnimation() {
        if (this.loadingView != null && this.loadingView.getVisibility() != View.VISIBLE) {
            this.loadingView.setVisibility(View.VISIBLE);
            // Endless linear rotation at one turn per 500 ms. The visibility check above keeps a
            // repeat call from restarting it.
            RotateAnimation anim = new RotateAnimation(0.0F, 360.0F, 1, 0.5F, 1, 0.5F);
            anim.setInterpolator(new LinearInterpolator());
            anim.setRepeatCount(-1);
            anim.setDuration(500L);
            this.loadingView.startAnimation(anim);
        }

    }

    protected void stopLoadingAnimation() {
        if (this.loadingView != null && this.loadingView.getVisibility() != View.GONE) {
            this.loadingView.setVisibility(View.GONE);
            // Hiding the view and clearing its animation together let the next
            // startLoadingAnimation pass its visibility check.
            this.loadingView.setAnimation(null);
        }

    }

    @Override
    protected void handleBack() {
        // Back does nothing while a login is pending; the close button still dismisses.
        if (this.loginRequest == null) {
            super.handleBack();
        }

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tidal_login_close_button:
                this.dismiss();
                break;
            case R.id.tidal_login_button:
                // The keyboard is hidden only if a request was actually sent, so incomplete input
                // keeps it open.
                if (this.attemptLogin()) {
                    this.hideKeyboard();
                }
                break;
            case R.id.tidal_login_sign_up_url:
                this.openSignUpPage();
        }

    }

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_tidal_login_dialog, container, false);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The pending login is cancelled with the view, and the field is cleared so a new view
        // starts with no request.
        if (this.loginRequest != null) {
            this.loginRequest.cancel();
            this.loginRequest = null;
        }

    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // The Done action on either field tries to log in, even with incomplete input. Other
        // actions return false and are left to the system.
        if (actionId == EditorInfo.IME_ACTION_DONE) {
            if (this.attemptLogin()) {
                this.hideKeyboard();
            }

            return true;
        } else {
            return false;
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Both field texts are saved, password included, and onViewCreated restores them when the
        // dialog is recreated.
        if (this.usernameInput != null) {
            outState.putString("Username", this.usernameInput.getText().toString());
        }

        if (this.passwordInput != null) {
            outState.putString("Password", this.passwordInput.getText().toString());
        }

    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Device2 device = AkConnectManager.getInstance().findDevice(DeviceType.TIDAL);
        if (device != null && device instanceof TidalDevice) {
            this.loginService = (TidalDevice)device;
        }

        String username;
        String password;
        // Saved state takes precedence over the device's stored username. On first creation the
        // password starts empty unless autoFill supplies one.
        if (savedInstanceState != null) {
            username = savedInstanceState.getString("Username", null);
            password = savedInstanceState.getString("Password", null);
        } else {
            username = (this.loginService != null ? this.loginService.getUsername() : null);
            password = null;
            if (this.autoFill) {
                if (username == null || username.isEmpty()) {
                    username = "sample_user";
                }

                if ("sample_user".equals(username)) {
                    password = "YOUR_PASSWORD";
                }
            }
        }

        this.usernameInput = (EditText)view.findViewById(R.id.tidal_login_username_input_view);
        this.usernameLine = view.findViewById(R.id.tidal_login_username_input_line);
        if (this.usernameInput != null) {
            if (username != null && !username.isEmpty()) {
                this.usernameInput.append(username);
            }

            this.usernameInput.setOnEditorActionListener(this);
            // The watcher is added after the text is appended, so only later edits reach it.
            this.usernameInput.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    // The underline follows whether this field has text. An empty field turns the
                    // button off without checking the other field.
                    if (s != null && s.length() > 0) {
                        if (TidalLoginDialog.this.usernameLine != null) {
                            TidalLoginDialog.this.usernameLine.setEnabled(true);
                        }

                        TidalLoginDialog.this.updateLoginButton();
                    } else {
                        if (TidalLoginDialog.this.usernameLine != null) {
                            TidalLoginDialog.this.usernameLine.setEnabled(false);
                        }

                        TidalLoginDialog.this.setLoginEnabled(false);
                    }

                }

                @Override
                public void afterTextChanged(Editable s) {
                }
            });
        }

        if (this.usernameLine != null) {
            // The watcher ignored the initial text, so the underline's starting state is set here.
            this.usernameLine.setEnabled(username != null && !username.isEmpty());
        }

        this.passwordInput = (EditText)view.findViewById(R.id.tidal_login_password_input_view);
        this.passwordLine = view.findViewById(R.id.tidal_login_password_input_line);
        if (this.passwordInput != null) {
            if (password != null && !password.isEmpty()) {
                this.passwordInput.append(password);
            } else if (savedInstanceState == null && username != null && !username.isEmpty()) {
                this.passwordInput.requestFocus();
            }

            this.passwordInput.setOnEditorActionListener(this);
            this.passwordInput.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    if (s != null && s.length() > 0) {
                        if (TidalLoginDialog.this.passwordLine != null) {
                            TidalLoginDialog.this.passwordLine.setEnabled(true);
                        }

                        TidalLoginDialog.this.updateLoginButton();
                    } else {
                        if (TidalLoginDialog.this.passwordLine != null) {
                            TidalLoginDialog.this.passwordLine.setEnabled(false);
                        }

                        TidalLoginDialog.this.setLoginEnabled(false);
                    }

                }

                @Override
                public void afterTextChanged(Editable s) {
                }
            });
        }

        if (this.passwordLine != null) {
            // As with the username, the initial password text never passed through the watcher.
            this.passwordLine.setEnabled(password != null && !password.isEmpty());
        }

        this.errorView = view.findViewById(R.id.tidal_login_error_view);
        this.errorMessage = (TextView)view.findViewById(R.id.tidal_login_error_message_view);
        this.errorDetail = (TextView)view.findViewById(R.id.tidal_login_error_detailed_message_view);
        // The error view starts hidden; showError fills it only after a failed login.
        this.showError((ApiError)null);
        this.loadingView = (ImageView)view.findViewById(R.id.loading_view);
        this.loginButton = (Button)view.findViewById(R.id.tidal_login_button);
        if (this.loginButton != null) {
            this.loginButton.setOnClickListener(this);
            // Sets the button from the restored text, since the watchers only track later edits.
            this.updateLoginButton();
        }

        TextView signUpView = (TextView)view.findViewById(R.id.tidal_login_sign_up_url);
        if (signUpView != null) {
            signUpView.setOnClickListener(this);
        }

        ImageButton closeButton = (ImageButton)view.findViewById(R.id.tidal_login_close_button);
        if (closeButton != null) {
            closeButton.setOnClickListener(this);
        }

    }
}

/*
 * Entry screen for logging in, requesting a password reset, registering, or trying a demo.
 * onCreate sets the layout and asks for phone-state and storage permissions; only once they are
 * granted does initViews bind the widgets and click listeners, prefilling saved credentials when
 * remember is set. login checks the email, signs the request with the device id, credentials and a
 * nonce, and on success stores the credentials, the remember choice and a logged-in flag before
 * opening MainActivity. demoLogin needs no input and also sets the logged-in flag on success. The
 * inline ProgressBar tracks login, while the modal spinner covers the demo and reset calls.
 */
package com.ixleto.thundervpn.ui;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.kaopiz.kprogresshud.KProgressHUD;
import com.ixleto.thundervpn.R;
import com.ixleto.thundervpn.api.ServerApi;
import com.ixleto.thundervpn.data.AppPrefs;
import com.ixleto.thundervpn.util.HashUtils;
import com.ixleto.thundervpn.util.Tokens;
import com.ixleto.thundervpn.util.ValidationUtil;
import com.ixleto.thundervpn.widgets.NoticeDialog;
import com.ixleto.thundervpn.widgets.TryCautionDialog;

import net.yslibrary.android.keyboardvisibilityevent.KeyboardVisibilityEvent;
import net.yslibrary.android.keyboardvisibilityevent.KeyboardVisibilityEventListener;

import permissions.dispatcher.NeedsPermission;
import permissions.dispatcher.RuntimePermissions;

@RuntimePermissions
public class LoginActivity extends AppCompatActivity implements View.OnClickListener {
    protected ImageView bannerImage;
    protected ImageView titleImage;
    protected EditText emailInput;
    protected EditText passwordInput;
    protected Button signUpButton;
    protected Button loginButton;
    protected Button tryItButton;
    protected ProgressBar progressBar;
    protected CheckBox rememberCheckBox;
    protected TextView rememberText;
    protected TextView forgotPasswordText;
    private KProgressHUD progressHud;

    public static void start(Context context) {
        Intent launchIntent = new Intent(context,LoginActivity.class);
        // CLEAR_TASK together with NEW_TASK empties the task before login opens, so back from here
        // does not return to screens of the previous session.
        launchIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        context.startActivity(launchIntent);
    }

    /**
     * Both dialog choices lead away: sign-up opens registration and finishes this screen, while
     * try runs demoLogin, which finishes it only on success.
     */
    private void tryDemo(){
        TryCautionDialog dialog = new TryCautionDialog(this);
        dialog.setListener(new TryCautionDialog.TryCautionListener() {
            @Override
            public void onSignUp() {
                //sign up
                RegisterActivity.start(LoginActivity.this);
                finish();
            }

            @Override
            public void onTry() {
                //try demo
                demoLogin();
            }
        });
        dialog.show();
    }

    /**
     * The signature and key token are built before the email check, but nothing is sent unless the
     * email is valid; the password is not checked here and may be empty.
     */
    private void login(){
        final String deviceId = Tokens.getDeviceId(this);
        final String email = emailInput.getText().toString();
        final String password = passwordInput.getText().toString();
        String nonce = HashUtils.Companion.randomString(20);
        // Signs the platform tag, device id, email, password and nonce, in that order, with the
        // secret string; the key token is sent alongside but is not part of the signature.
        String sign = Tokens.hashParts("android", deviceId, email, password, nonce, "YOUR_API_SECRET");
        String keyToken = Tokens.getKeyToken(this);

        if(!ValidationUtil.isValidEmail(email)){
            // Keeps the bar hidden when validation fails, since no request will run.
            progressBar.setVisibility(View.INVISIBLE);
            new NoticeDialog(this, R.string.warning, R.string.invalid_email).show();
            return;
        }

        progressBar.setVisibility(View.VISIBLE);
        ServerApi.login(this, deviceId, email, password, nonce, sign, keyToken, new ServerApi.ResponseListener() {
            @Override
            public void onSuccess(String message) {
                progressBar.setVisibility(View.INVISIBLE);
                // Credentials are saved on every successful login, even when remember is
                // unchecked; the remember flag only decides whether initViews prefills them next
                // time.
                AppPrefs.saveCredentials(email, password);
                AppPrefs.saveRememberMe(rememberCheckBox.isChecked());
                AppPrefs.saveLoggedIn(true);

                // finish() after starting MainActivity removes login from the back stack.
                MainActivity.Launcher.start(LoginActivity.this);
                finish();
            }

            @Override
            public void onError(String message) {
                progressBar.setVisibility(View.INVISIBLE);
                new NoticeDialog(LoginActivity.this, getString(R.string.warning), message).show();
            }
        });
    }
    private void demoLogin(){
        String deviceId = Tokens.getDeviceId(this);
        String token = Tokens.getToken(this);
        // Signs the platform tag, token and device id with the secret string; no nonce is used for
        // this request.
        String sign = Tokens.hashParts("android", token, deviceId, "YOUR_API_SECRET");
        progressHud.show();

        ServerApi.fetchProfiles(this, token, deviceId, sign, new ServerApi.ResponseListener() {
            @Override
            public void onSuccess(String message) {
                progressHud.dismiss();
                // Demo success sets only the logged-in flag; no credentials or remember choice are
                // stored.
                AppPrefs.saveLoggedIn(true);

                MainActivity.Launcher.start(LoginActivity.this);
                finish();
            }

            @Override
            public void onError(String message) {
                progressHud.dismiss();
                new NoticeDialog(LoginActivity.this, getString(R.string.warning), message).show();
            }
        });
    }

    /**
     * Reads the email from the login form, so the user types it there before tapping the reset
     * link.
     */
    private void requestPasswordReset() {
        String email = emailInput.getText().toString();
        // Only the platform tag and email are signed, with no nonce; the signature is built even
        // when the email then fails validation.
        String sign = Tokens.hashParts("android", email, "YOUR_API_SECRET");
        if(!ValidationUtil.isValidEmail(email)){
            new NoticeDialog(this, R.string.warning, R.string.invalid_email).show();
            return;
        }

        // The spinner is dismissed on either outcome, and no result message is shown by this code.
        progressHud.show();
        ServerApi.forgotPassword(this, email, sign, new ServerApi.ResultListener() {
            @Override
            public void onSuccess() {
                progressHud.dismiss();
            }

            @Override
            public void onFailed() {
                progressHud.dismiss();
            }
        });
    }

    @NeedsPermission({Manifest.permission.READ_PHONE_STATE, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE})
    protected void initViews(){
        bannerImage = findViewById(R.id.imageBanner);
        titleImage = findViewById(R.id.imageTitle);
        emailInput = findViewById(R.id.inputEmail);
        passwordInput = findViewById(R.id.inputPassword);
        loginButton = findViewById(R.id.buttonLogin);
        progressBar = findViewById(R.id.progressBar);
        rememberCheckBox = findViewById(R.id.checkboxRemember);
        rememberText = findViewById(R.id.textRemember);
        forgotPasswordText = findViewById(R.id.textForgotPassword);
        signUpButton = findViewById(R.id.buttonSignUp);
        tryItButton = findViewById(R.id.buttonTryIt);

        // Prefills both fields from AppPrefs only when the user chose remember at their last
        // successful login.
        if(AppPrefs.isRememberMe()){
            emailInput.setText(AppPrefs.getUsername());
            passwordInput.setText(AppPrefs.getPassword());
        }
        // The two-argument Html.fromHtml with a mode flag exists from API 24 (N); older releases
        // need the single-argument form.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N){
            forgotPasswordText.setText(Html.fromHtml(getString(R.string.forgot_password), Html.FROM_HTML_MODE_LEGACY));
        } else {
            forgotPasswordText.setText(Html.fromHtml(getString(R.string.forgot_password)));
        }

        loginButton.setOnClickListener(this);
        rememberText.setOnClickListener(this);
        forgotPasswordText.setOnClickListener(this);
        signUpButton.setOnClickListener(this);
        tryItButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.buttonLogin:
                login();
                break;
            case R.id.textRemember:
                // Tapping the label flips the checkbox, so the text works as part of the control.
                rememberCheckBox.setChecked(!rememberCheckBox.isChecked());
                break;
            case R.id.textForgotPassword:
                requestPasswordReset();
                break;
            case R.id.buttonSignUp:
                // Registration replaces this screen rather than stacking on it, because finish()
                // follows.
                RegisterActivity.start(this);
                finish();
                break;
            case R.id.buttonTryIt:
                tryDemo();
                break;
        }
    }

    @Override
    protected  void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        super.setContentView(R.layout.activity_login);

        // initViews runs from here when the permissions are already held, or later through
        // onRequestPermissionsResult once the user grants them.
        LoginPermissions.proceedWithPermissionCheck(this);
        KeyboardVisibilityEvent.setEventListener(this, new KeyboardVisibilityEventListener() {
            @Override
            public void onVisibilityChanged(boolean isOpen) {
                // bannerImage is bound in initViews, which waits for the permission answer.
                if (bannerImage != null) bannerImage.setVisibility(isOpen ? View.GONE : View.VISIBLE);
            }
        });

        // May be created after initViews has already run from the permission call; that still
        // works because the spinner is used only from click handlers, which fire later.
        progressHud = KProgressHUD.create(this)
                .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                .setCancellable(false)
                .setAnimationSpeed(2)
                .setDimAmount(.5f);
    }

    @Override
    protected void onPause() {
        super.onPause();

        InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        if (inputManager != null && inputManager.isActive() && getCurrentFocus() != null) {
            inputManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Forwards the user's answer so the permission helper can call initViews when everything
        // was granted.
        LoginPermissions.onRequestPermissionsResult(this, requestCode, grantResults);
    }
}

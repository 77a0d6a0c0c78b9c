/*
 * Sign-up screen with three paths. Sign-up validates the form, calls register, shows the server's
 * reply and, once that is confirmed, logs in through submitRegistration. Trial confirms through a
 * caution dialog, then calls fetchProfiles with the device id and token. Login switches to
 * LoginActivity. Both successful paths mark the user as logged in, start MainActivity and finish
 * this screen. Each request carries a signature from Tokens.hashParts over its own fields.
 */
package com.ixleto.thundervpn.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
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

/**
 * Clicks on the terms text and on all three buttons come through onClick.
 */
public class RegisterActivity extends AppCompatActivity implements View.OnClickListener {

    protected ImageView bannerImage;
    protected ImageView titleImage;
    protected EditText emailInput;
    protected EditText passwordInput;
    protected EditText passwordConfirmInput;
    protected CheckBox acceptCheckBox;
    protected TextView termsText;
    protected Button signUpButton;
    protected ProgressBar progressBar;
    protected Button loginButton;
    protected Button tryItButton;

    /**
     * Shown only during submitRegistration; the register and trial callbacks hide progressBar
     * instead.
     */
    private KProgressHUD progressHud;

    private void initViews() {
        bannerImage = findViewById(R.id.imageBanner);
        titleImage = findViewById(R.id.imageTitle);
        emailInput = findViewById(R.id.inputEmail);
        passwordInput = findViewById(R.id.inputPassword);
        passwordConfirmInput = findViewById(R.id.inputPassword2);
        acceptCheckBox = findViewById(R.id.checkboxAccept);
        termsText = findViewById(R.id.textTermsPolicy);
        signUpButton = findViewById(R.id.buttonSignUp);
        progressBar = findViewById(R.id.progressBar);
        loginButton = findViewById(R.id.buttonLogin);
        tryItButton = findViewById(R.id.buttonTryIt);

        // Keeps the sign-up button enabled only while the terms box is checked.
        acceptCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                signUpButton.setEnabled(isChecked);
            }
        });
        // The flagged Html.fromHtml overload exists from API 24 on; older versions use the
        // one-argument form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            termsText.setText(Html.fromHtml(getString(R.string.read_accept_terms_and_policy), Html.FROM_HTML_MODE_LEGACY));
        } else {
            termsText.setText(Html.fromHtml(getString(R.string.read_accept_terms_and_policy)));
        }
        signUpButton.setOnClickListener(this);
        loginButton.setOnClickListener(this);
        tryItButton.setOnClickListener(this);
        termsText.setOnClickListener(this);
    }

    /**
     * 界面启动器，创建intent，启动RegisterActivity
     * @param fromActivity 来源Activity
     */
    public static void start(Context fromActivity) {
        Intent intent = new Intent(fromActivity, RegisterActivity.class);
        // These flags start the screen in a fresh task with the earlier activities cleared, so
        // back from here does not return to them.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_CLEAR_TASK);
        fromActivity.startActivity(intent);
    }

    /**
     * 弹出试用操作提示对话框
     */
    private void showTryItDialog() {
        TryCautionDialog tryCautionDialog = new TryCautionDialog(this);
        // The sign-up choice does nothing, so the dialog leads only to the trial path.
        tryCautionDialog.setListener(new TryCautionDialog.TryCautionListener() {
            @Override
            public void onSignUp() {
                // do nothing
            }

            @Override
            public void onTry() {
                registerTrial();
            }
        });
        tryCautionDialog.show();
    }

    /**
     * 试用注册接口
     */
    private void registerTrial() {
        // Signs the token and device id and requests profiles. On success, it marks the user as
        // logged in, opens MainActivity and finishes; on error, it shows the server's message.
        String deviceId = Tokens.getDeviceId(this);
        String token = Tokens.getToken(this);
        String signBase = Tokens.hashParts("android", token, deviceId, "YOUR_SIGN_SALT");
        ServerApi.fetchProfiles(this, token, deviceId, signBase, new ServerApi.ResponseListener() {
            @Override
            public void onSuccess(String data) {
                progressBar.setVisibility(View.INVISIBLE);
                AppPrefs.saveLoggedIn(true);

                MainActivity.Launcher.start(RegisterActivity.this);

                finish();
            }

            @Override
            public void onError(String msg) {
                progressBar.setVisibility(View.INVISIBLE);
                new NoticeDialog(RegisterActivity.this, getString(R.string.warning), msg).show();
            }
        });
    }

    /**
     * 注册操作，先验证再注册
     */
    private void signUp() {
        // Repeats the check the checkbox listener makes on the button, so signUp does nothing
        // without acceptance.
        if (!acceptCheckBox.isChecked()) {
            return;
        }

        final String email = emailInput.getText().toString();
        final String password = passwordInput.getText().toString();

        // The signature covers the email and password entered.
        String tokenBase = Tokens.hashParts("android", email, password, "YOUR_SIGN_SALT");

        // Checks the email format first and then requires the two password fields to match as
        // exact strings, case included; each failure shows its own warning and stops.
        if (!ValidationUtil.isValidEmail(email)) {
            new NoticeDialog(this, R.string.warning, R.string.invalid_email).show();
            return;
        }

        if (!passwordInput.getText().toString().equals(passwordConfirmInput.getText().toString())) {
            new NoticeDialog(this, R.string.warning, R.string.dismatch_password).show();
            return;
        }

        progressBar.setVisibility(View.VISIBLE);
        ServerApi.register(this, email, password, tokenBase, new ServerApi.ResponseListener() {
            @Override
            public void onSuccess(String data) {
                // The server's success text is shown as a notice, and the login step runs only
                // when the user confirms it.
                progressBar.setVisibility(View.INVISIBLE);
                // service registration succeed.
                new NoticeDialog(RegisterActivity.this, getString(R.string.notice), data)
                        .setOnOkListener(new NoticeDialog.OnOkListener() {
                            @Override
                            public void onConfirm() {
                                submitRegistration();
                            }
                        })
                        .show();
            }

            @Override
            public void onError(String msg) {
                progressBar.setVisibility(View.INVISIBLE);
                new NoticeDialog(RegisterActivity.this, getString(R.string.warning), msg).show();
            }
        });
    }

    /**
     * 提交注册
     */
    private void submitRegistration() {
        // Reads the email and password from the inputs again and signs them with the device id and
        // a fresh 20-character nonce; the key token is passed to login separately.
        String deviceUuid = Tokens.getDeviceId(this);
        final String email = emailInput.getText().toString();
        final String password = passwordInput.getText().toString();
        String nonce = HashUtils.Companion.randomString(20);

        String tokenBase = Tokens.hashParts("android", deviceUuid, email, password, nonce, "YOUR_SIGN_SALT");

        String deviceToken = Tokens.getKeyToken(this);
        progressHud.show();
        ServerApi.login(this, deviceUuid, email, password, nonce, tokenBase, deviceToken, new ServerApi.ResponseListener() {
            @Override
            public void onSuccess(String data) {
                progressHud.dismiss();
                // Credentials and the logged-in flag are stored only after the login request
                // succeeds.
                AppPrefs.saveCredentials(email, password);
                AppPrefs.saveLoggedIn(true);

                // MainActivity opens and this screen finishes, so back does not return to sign-up.
                MainActivity.Launcher.start(RegisterActivity.this);

                finish();
            }

            @Override
            public void onError(String msg) {
                progressHud.dismiss();
                new NoticeDialog(RegisterActivity.this, getString(R.string.warning), msg).show();
            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.textTermsPolicy:
                // The terms page URL is the domain from AppPrefs followed by
                // /policy/terms_and_policy.html.
                String url = String.format("%s/policy/terms_and_policy.html", AppPrefs.getDomain());
                WebViewActivity.start(this, getString(R.string.terms_and_policy), url);
                break;
            case R.id.buttonSignUp:
                signUp();
                break;
            case R.id.buttonTryIt:
                showTryItDialog();
                break;
            case R.id.buttonLogin:
                // Opens login and finishes this screen, so the two screens replace each other
                // rather than stacking up.
                LoginActivity.start(this);
                finish();
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        super.setContentView(R.layout.activity_register);

        initViews();
        // Hides the banner while the soft keyboard is open, leaving room for the form, and shows
        // it again when the keyboard closes.
        KeyboardVisibilityEvent.setEventListener(
                this,
                new KeyboardVisibilityEventListener() {
                    @Override
                    public void onVisibilityChanged(boolean isOpen) {
                        bannerImage.setVisibility(isOpen ? View.GONE : View.VISIBLE);
                    }
                });

        // A non-cancellable spinner with a half-dim background, used only during
        // submitRegistration.
        progressHud = KProgressHUD.create(this)
                .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                .setCancellable(false)
                .setAnimationSpeed(2)
                .setDimAmount(0.5f);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Hides the soft keyboard from the focused view when the screen loses the foreground.
        InputMethodManager imm = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            if (imm.isActive() && getCurrentFocus() != null) {
                imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
            }
        }
    }
}

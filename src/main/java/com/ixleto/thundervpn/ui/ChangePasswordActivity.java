/*
 * Screen where the signed-in user changes their password. initViews binds the form and sends the
 * submit button to onClick, which calls submitChange. submitChange checks that all three fields
 * are filled and that the two new entries match, then signs the request with a fresh nonce and
 * sends it through ServerApi.changePassword. The server's reply text is shown in a NoticeDialog,
 * and on success, confirming that dialog leaves the screen. onPause hides the soft keyboard
 * whenever the screen loses the foreground.
 */
package com.ixleto.thundervpn.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.ixleto.thundervpn.R;
import com.ixleto.thundervpn.api.ServerApi;
import com.ixleto.thundervpn.data.AppPrefs;
import com.ixleto.thundervpn.util.HashUtils;
import com.ixleto.thundervpn.util.Tokens;
import com.ixleto.thundervpn.widgets.NoticeDialog;

public class ChangePasswordActivity extends AppCompatActivity implements View.OnClickListener {
    protected TextView titleView;
    protected Toolbar toolbar;
    protected EditText oldPasswordInput;
    protected EditText newPasswordInput;
    protected EditText confirmPasswordInput;
    protected Button submitButton;
    protected ProgressBar progressBar;

    /**
     * Starts the screen with no flags or extras, so it opens on top of the caller in the same
     * task.
     */
    public static void start(Context context) {
        context.startActivity(new Intent(context, ChangePasswordActivity.class));
    }

    private void initViews(){
        titleView = findViewById(R.id.textTitle);
        toolbar = findViewById(R.id.toolbar);
        oldPasswordInput = findViewById(R.id.inputOldPassword);
        newPasswordInput = findViewById(R.id.inputNewPassword);
        confirmPasswordInput = findViewById(R.id.inputNewPassword2);
        submitButton = findViewById(R.id.buttonOK);
        progressBar = findViewById(R.id.progressBar);

        // Installs the toolbar as the action bar; its back arrow finishes the activity without
        // submitting anything.
        setSupportActionBar(toolbar);
        toolbar.setNavigationIcon(R.drawable.ic_back);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // Only the submit button is routed to this class's onClick; the back arrow has its own
        // listener above.
        submitButton.setOnClickListener(this);
    }

    /**
     * Reads the three fields at click time without trimming, so a password made only of spaces
     * passes the empty check below.
     */
    private void submitChange(){
        String oldPassword = oldPasswordInput.getText().toString();
        String password = newPasswordInput.getText().toString();
        String password2 = confirmPasswordInput.getText().toString();

        // Any empty field stops here with one shared warning; the mismatch check below runs only
        // when all three fields hold text.
        if(TextUtils.isEmpty(oldPassword) || TextUtils.isEmpty(password) || TextUtils.isEmpty(password2)){
            new NoticeDialog(this, R.string.warning, R.string.invalid_password).show();
            return;
        }
        if(!password.equals(password2)){
            new NoticeDialog(this, R.string.warning, R.string.dismatch_password).show();
            return;
        }

        // Requires a user already stored in AppPrefs, because getName() is called directly on the
        // result.
        String username = AppPrefs.getUser().getName();
        // A new 20-character random nonce per request; the same value is both sent and included in
        // the signature.
        String nonce = HashUtils.Companion.randomString(20);
        // Signs the platform tag, username, old password, new password and nonce, in that order,
        // together with the secret string.
        String sign = Tokens.hashParts("android", username, oldPassword, password, nonce, "YOUR_API_SECRET");

        ServerApi.changePassword(this, username, oldPassword, password, nonce, sign, new ServerApi.ResponseListener() {
            @Override
            public void onSuccess(String message) {
                // On success the server's message is shown, and only confirming the dialog calls
                // onBackPressed, so the user reads the result before the screen closes.
                new NoticeDialog(ChangePasswordActivity.this, getString(R.string.notice), message)
                        .setOnOkListener(new NoticeDialog.OnOkListener() {
                            @Override
                            public void onConfirm() {
                                onBackPressed();
                            }
                        }).show();
            }

            @Override
            public void onError(String message) {
                // On error the form keeps its contents, so the user can correct a field and submit
                // again.
                new NoticeDialog(ChangePasswordActivity.this, getString(R.string.warning), message).show();
            }
        });
    }

    @Override
    public void onClick(View v) {
        // Dispatches by view id; ids other than the two listed are ignored.
        switch (v.getId()){
            case R.id.home:
                onBackPressed();
                break;
            case R.id.buttonOK:
                submitChange();
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before initViews, because every findViewById there reads from it.
        super.setContentView(R.layout.activity_change_password);
        initViews();
    }

    @Override
    protected void onPause() {
        super.onPause();

        // getCurrentFocus() is null when no view holds focus, so it is checked before its window
        // token is used to hide the keyboard.
        InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        if (inputManager != null && inputManager.isActive() && getCurrentFocus() != null) {
            inputManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
        }
    }
}

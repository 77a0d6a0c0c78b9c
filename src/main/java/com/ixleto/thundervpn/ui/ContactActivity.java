/*
 * Support-request form where the user enters a subject, a question and a contact email. The email
 * is prefilled from the stored user's name when that name is a valid address. submitContact
 * validates the three fields in order, stopping at the first failure with a warning dialog, then
 * signs the email with a fresh nonce and posts the ticket through ServerApi.submitTicket. A
 * spinner that cannot be cancelled covers the screen from submission until either callback fires.
 * onPause hides the soft keyboard.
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
import android.widget.TextView;

import com.kaopiz.kprogresshud.KProgressHUD;
import com.ixleto.thundervpn.R;
import com.ixleto.thundervpn.api.ServerApi;
import com.ixleto.thundervpn.network.response.ServerResponse;
import com.ixleto.thundervpn.data.AppPrefs;
import com.ixleto.thundervpn.util.HashUtils;
import com.ixleto.thundervpn.util.Tokens;
import com.ixleto.thundervpn.util.ValidationUtil;
import com.ixleto.thundervpn.widgets.NoticeDialog;

public class ContactActivity extends AppCompatActivity implements View.OnClickListener {
    protected TextView titleView;
    protected Toolbar toolbar;
    protected EditText subjectInput;
    protected EditText questionInput;
    protected EditText emailInput;
    protected Button submitButton;
    /**
     * Built in onCreate after initViews has run; submitContact shows it, which only happens after
     * a click, so it is set by then.
     */
    private KProgressHUD progressHud;

    public static void start(Context context) {
        context.startActivity(new Intent(context, ContactActivity.class));
    }

    private void initViews() {
        titleView = findViewById(R.id.textTitle);
        toolbar = findViewById(R.id.toolbar);
        subjectInput = findViewById(R.id.inputSubject);
        questionInput = findViewById(R.id.inputQuestion);
        emailInput = findViewById(R.id.inputEmail);
        submitButton = findViewById(R.id.buttonSubmit);

        setSupportActionBar(toolbar);
        toolbar.setNavigationIcon(R.drawable.ic_back);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // The stored user can be null, in which case the email stays empty and the field is left
        // blank.
        ServerResponse user = AppPrefs.getUser();
        String email = "";
        if(user!=null) email = user.getName();
        // Prefills only when the stored name parses as an email; a plain username leaves the field
        // for the user to fill.
        if(ValidationUtil.isValidEmail(email)) emailInput.setText(email);

        submitButton.setOnClickListener(this);
    }

    private void submitContact() {
        final String subject = subjectInput.getText().toString();
        String question = questionInput.getText().toString();
        final String email = emailInput.getText().toString();

        // Checks run subject, then question, then email; only the first failing field is reported,
        // even when several are bad.
        if(TextUtils.isEmpty(subject)){
            new NoticeDialog(this, R.string.warning, R.string.invalid_subject).show();
            return;
        }
        if(TextUtils.isEmpty(question)){
            new NoticeDialog(this, R.string.warning, R.string.invalid_question).show();
            return;
        }
        if(!ValidationUtil.isValidEmail(email)){
            new NoticeDialog(this, R.string.warning, R.string.invalid_email).show();
            return;
        }

        // Fresh 20-character random nonce for this submission; it is both sent and signed.
        String nonce = HashUtils.Companion.randomString(20);
        // Only the platform tag, email and nonce are signed with the secret string; subject and
        // question are sent outside the signature.
        String sign = Tokens.hashParts("android", email, nonce, "YOUR_API_SECRET");
        // Shown before the call and dismissed by both callbacks, so any outcome clears the
        // spinner; the form keeps what was typed.
        progressHud.show();
        ServerApi.submitTicket(this, email, subject, question, nonce, sign, new ServerApi.ResultListener() {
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

    @Override
    public void onClick(View v) {
        // Only the submit button is registered here; other ids fall through with no effect.
        switch (v.getId()){
            case R.id.home:
                onBackPressed();
                break;
            case R.id.buttonSubmit:
                submitContact();
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        super.setContentView(R.layout.activity_contact);
        initViews();

        // Indeterminate spinner over a half-dimmed screen; setCancellable(false) keeps the user
        // from dismissing it with back while the request is running.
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
}

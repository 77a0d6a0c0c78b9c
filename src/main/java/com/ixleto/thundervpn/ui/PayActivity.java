/*
 * Shows one membership product passed in through the start intent, lets the user apply or clear a
 * promotion code, then asks the server to create an order and hands the returned order string to
 * the Alipay SDK. onCreate reads the product before initViews, which depends on it. The coupon
 * fields are set by the success callback in applyCoupon, cleared by removeCoupon, and read by
 * createOrder to work out the amount charged. The Alipay call runs on a worker thread and posts
 * its raw result to paymentHandler on the main thread, which picks a dialog from the status.
 * isResumed, toggled in onResume and onPause, decides whether a newly created order goes on to
 * payment.
 */
package com.ixleto.thundervpn.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alipay.sdk.app.PayTask;
import com.kaopiz.kprogresshud.KProgressHUD;
import com.ixleto.thundervpn.R;
import com.ixleto.thundervpn.api.ServerApi;
import com.ixleto.thundervpn.pay.PayResult;
import com.ixleto.thundervpn.data.AppPrefs;
import com.ixleto.thundervpn.model.Product;
import com.ixleto.thundervpn.util.HashUtils;
import com.ixleto.thundervpn.util.LanguageUtil;
import com.ixleto.thundervpn.util.Logger;
import com.ixleto.thundervpn.util.Tokens;
import com.ixleto.thundervpn.widgets.CountdownDialog;
import com.ixleto.thundervpn.widgets.NoticeDialog;

import java.util.Locale;

/**
 * PayActivity正式支付界面
 */
public class PayActivity extends AppCompatActivity implements View.OnClickListener {

    protected Toolbar toolbar;
    protected TextView titleText;
    protected TextView membershipText;
    protected TextView priceText;
    protected TextView priceCurrencyText;
    protected TextView descriptionText;
    protected LinearLayout discountLayout;
    protected TextView discountAmountText;
    protected TextView discountCurrencyText;
    protected LinearLayout couponApplyLayout;
    protected EditText couponInput;
    protected Button couponApplyButton;

    protected LinearLayout couponCancelLayout;
    protected TextView couponCodeText;
    protected Button couponCancelButton;

    protected LinearLayout paymentGatewayLayout;
    protected TextView amountText;
    protected TextView amountCurrencyText;
    protected Button payButton;

    /**
     * Set true in onResume and false in onPause; the success callback in createOrder starts
     * payment only while this is true.
     */
    private boolean isResumed = false;
    private KProgressHUD progressHud;
    private Product product;
    /**
     * Type and value returned by checkPromotion and passed back into Product's rounding methods;
     * both are null until a coupon is applied and empty strings after removeCoupon.
     */
    private String discountType, discountValue;
    /**
     * Discount shown in the discount row, taken from roundedDiscountAmount and reset to 0 when the
     * coupon is removed.
     */
    private double discountAmount;

    /**
     * A Handler built without a Looper binds to the thread that creates it, which for this
     * activity field is the main thread, so handleMessage can touch views and show dialogs for
     * results posted from the payment worker thread.
     */
    @SuppressLint("HandlerLeak")
    private Handler paymentHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            // Only what == 1 is handled, which is the code payWithAlipay puts on its message.
            switch (msg.what) {
                case 1: {
                    // 支付回执
                    PayResult payResult = new PayResult((String) msg.obj);

                    Logger.debug("PayActivity", "handleMessage: " + payResult.toString());

                    String resultInfo = payResult.getResult(); // 同步返回需要验证的信息
                    String status = payResult.getResultStatus();
                    // 判断resultStatus 为9000则代表支付成功
                    if (TextUtils.equals(status, "9000")) {
                        // After a successful payment, a five-second countdown dialog is shown, and
                        // its confirm callback leaves through goToSplash.
                        new CountdownDialog(PayActivity.this, R.string.notice, R.string.pay_success)
                                .setSeconds(5)
                                .setOnCountdownListener(new CountdownDialog.OnCountdownListener() {
                                    @Override
                                    public void onConfirm() {
                                        goToSplash();
                                    }
                                })
                                .show();
                    } else {
                        // 判断resultStatus 为非“9000”则代表可能支付失败
                        // “8000”代表支付结果还在等待确认
                        if (TextUtils.equals(status, "8000")) {
                            // The pending and failure branches both show the SDK's memo text when
                            // it is non-empty and fall back to a fixed string resource when it is
                            // not.
                            if (TextUtils.isEmpty(payResult.getMemo())) {
                                new NoticeDialog(PayActivity.this, R.string.notice, R.string.pay_processing).show();
                            } else {
                                new NoticeDialog(PayActivity.this, getString(R.string.notice), payResult.getMemo()).show();
                            }
                        } else {
                            // 其他值判断为支付失败
                            if (TextUtils.isEmpty(payResult.getMemo())) {
                                new NoticeDialog(PayActivity.this, R.string.notice, R.string.pay_failed).show();
                            } else {
                                new NoticeDialog(PayActivity.this, getString(R.string.notice), payResult.getMemo()).show();
                            }
                        }
                    }
                    break;
                }
                default:
                    break;
            }
        };
    };

    /**
     * Binds the views, wires toolbar back navigation and fills the texts from product, so it must
     * run after onCreate has read the product from the intent.
     */
    private void initViews() {
        toolbar = findViewById(R.id.toolbar);
        titleText = findViewById(R.id.textTitle);
        membershipText = findViewById(R.id.textMembership);
        priceText = findViewById(R.id.textPrice);
        priceCurrencyText = findViewById(R.id.textPriceCurrency);
        descriptionText = findViewById(R.id.textDescription);
        discountLayout = findViewById(R.id.layoutDiscount);
        discountAmountText = findViewById(R.id.textDiscountAmount);
        discountCurrencyText = findViewById(R.id.textDiscountCurrency);
        couponApplyLayout = findViewById(R.id.layoutCouponApply);
        couponInput = findViewById(R.id.inputCouponCode);
        couponApplyButton = findViewById(R.id.buttonCouponApply);
        couponCancelLayout = findViewById(R.id.layoutCouponCancel);
        couponCodeText = findViewById(R.id.textCouponCode);
        couponCancelButton = findViewById(R.id.buttonCouponCancel);
        paymentGatewayLayout = findViewById(R.id.layoutPaymentGateway);
        amountText = findViewById(R.id.textAmount);
        amountCurrencyText = findViewById(R.id.textAmountCurrency);
        payButton = findViewById(R.id.buttonPay);

        setSupportActionBar(toolbar);
        toolbar.setNavigationIcon(R.drawable.ic_back);
        // The back arrow finishes this activity directly.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // One localized product name, Chinese or English according to LanguageUtil.isChinese, goes
        // into both the toolbar title and the membership row.
        if (LanguageUtil.isChinese()) {
            membershipText.setText(product.getProductNameCn());
            titleText.setText(product.getProductNameCn());
        } else {
            membershipText.setText(product.getProductNameEn());
            titleText.setText(product.getProductNameEn());
        }

        // Locale.US keeps a dot as the decimal separator whatever the device locale; for example,
        // a price of 30 shows as "30.00". Price and final amount both start at full price, with a
        // zero discount.
        priceText.setText(String.format(Locale.US, "%.2f", product.getPrice()));
        discountAmountText.setText("0.00");
        amountText.setText(String.format(Locale.US, "%.2f", product.getPrice()));

        if (LanguageUtil.isChinese()) {
            // The one-argument Html.fromHtml is used below API 24, where the overload that takes a
            // mode flag does not exist.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                descriptionText.setText(Html.fromHtml(product.getDescriptionCn()));
            } else {
                descriptionText.setText(Html.fromHtml(product.getDescriptionCn(), Html.FROM_HTML_MODE_LEGACY));
            }
        } else {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                descriptionText.setText(Html.fromHtml(product.getDescriptionEn()));
            } else {
                descriptionText.setText(Html.fromHtml(product.getDescriptionEn(), Html.FROM_HTML_MODE_LEGACY));
            }
        }

        priceCurrencyText.setText(product.getCurrency());
        discountCurrencyText.setText(product.getCurrency());
        amountCurrencyText.setText(product.getCurrency());

        // The cursor stays hidden until the field is tapped; the onClick case for inputCouponCode
        // turns it on.
        couponInput.setCursorVisible(false);
        couponInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Pressing Done on the keyboard drops focus and applies the coupon; returning
                // false leaves the event unconsumed, so the editor's default handling still runs.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    couponInput.clearFocus();
                    applyCoupon();
                }
                return false;
            }
        });

        // The field and all three buttons route to onClick, which dispatches by view id.
        couponInput.setOnClickListener(this);
        couponApplyButton.setOnClickListener(this);
        couponCancelButton.setOnClickListener(this);
        payButton.setOnClickListener(this);
    }

    /**
     * 启动PayActivity
     * @param fromActivity 来源Activity
     * @param product 会员产品
     */
    public static void start(Context fromActivity, Product product) {
        // The product goes in as a Serializable extra under the key "product", which onCreate
        // reads back with getSerializableExtra, so the two keys must match.
        Intent intent = new Intent(fromActivity, PayActivity.class);
        intent.putExtra("product", product);
        fromActivity.startActivity(intent);
    }

    /**
     * 结束PayActivity后再回到SplashActivity
     */
    private void goToSplash() {
        // Finishes this screen and then starts SplashActivity with this activity as the context.
        finish();
        SplashActivity.start(this);
    }

    /**
     * 验证优惠码
     */
    private void applyCoupon() {
        // The key token, product id and entered code are signed with Tokens.hashParts and sent to
        // checkPromotion; an empty code shows a warning, and no request is made.
        String keyToken = Tokens.getKeyToken(this);
        String productId = product.getProductId();
        String couponCode = couponInput.getText().toString();
        String signBase = Tokens.hashParts("android", keyToken, productId, couponCode, "YOUR_SIGN_SALT");
        if (TextUtils.isEmpty(couponCode)) {
            new NoticeDialog(this, R.string.warning, R.string.invalid_coupon_code).show();
            return;
        }
        // The HUD is not cancellable, so it stays up until the success or failure callback
        // dismisses it.
        progressHud.show();
        ServerApi.checkPromotion(this, keyToken, productId, couponCode, signBase, new ServerApi.PromotionListener() {
            @Override
            public void onSuccess(final String type, final String value) {
                progressHud.dismiss();
                discountType = type;
                discountValue = value;
                // The discount and the net price both come from Product's rounding methods, which
                // get the server's type and value.
                discountAmount = product.roundedDiscountAmount(type, value);
                discountAmountText.setText(String.format(Locale.US, "%.2f", discountAmount));
                amountText.setText(String.valueOf(product.roundedPriceAfterDiscount(type, value)));
                discountLayout.setVisibility(View.VISIBLE);
                // INVISIBLE rather than GONE keeps the apply row's space while the cancel row
                // shows the accepted code in its place.
                couponApplyLayout.setVisibility(View.INVISIBLE);
                couponCancelLayout.setVisibility(View.VISIBLE);
                couponCodeText.setText(couponCode);
            }

            @Override
            public void onFailed() {
                progressHud.dismiss();
            }
        });
    }

    /**
     * 取消使用优惠码
     */
    private void removeCoupon() {
        // Puts the screen back in its pre-coupon state. It clears the fields that createOrder
        // passes to roundedPriceAfterDiscount and restores the full-price display.
        discountType = "";
        discountValue = "";
        discountAmount = 0.0;
        // Clearing the input matters because createOrder reads the coupon code from this field,
        // not from couponCodeText.
        couponInput.setText("");
        discountAmountText.setText("0.00");
        amountText.setText(String.format(Locale.US, "%.2f", product.getPrice()));

        discountLayout.setVisibility(View.INVISIBLE);
        couponApplyLayout.setVisibility(View.VISIBLE);
        couponCancelLayout.setVisibility(View.INVISIBLE);
        couponCodeText.setText("");
    }

    /**
     * 从服务器请求创建订单
     */
    private void createOrder() {
        // Gathers the order fields, signs them and posts placeOrder. The signature covers the
        // language, user name, product id, amount, currency and nonce; the coupon code and
        // timestamp are sent alongside it.
        String language = LanguageUtil.getLanguage();
        String userId = AppPrefs.getUser().getName();
        String productId = product.getProductId();
        String couponCode = couponInput.getText().toString();
        // Uses the current coupon fields; before any coupon has been applied, both are still null.
        double amount = product.roundedPriceAfterDiscount(discountType, discountValue);
        String currency = product.getCurrency();
        long timestamp = System.currentTimeMillis();
        // A new 20-character random nonce for each order, sent in the request and included in the
        // signature.
        String nonce = HashUtils.Companion.randomString(20);

        // The same String.valueOf(amount) text goes into both the signature and the request, so
        // the two agree; for example, 25.5 becomes "25.5", not "25.50".
        String signBase = Tokens.hashParts("android", language, userId, productId, String.valueOf(amount), currency, nonce, "YOUR_SIGN_SALT");
        progressHud.show();
        ServerApi.placeOrder(this, language, userId, productId, couponCode, String.valueOf(amount), currency, String.valueOf(timestamp), nonce, signBase,
                new ServerApi.ResponseListener() {
                    @Override
                    public void onSuccess(String data) {
                        progressHud.dismiss();
                        // If the activity was paused when the response arrived, the order data is
                        // dropped, and no payment starts.
                        if (isResumed) {
                            payWithAlipay(data);
                        }
                    }

                    @Override
                    public void onError(String msg) {
                        // On error, only the HUD is dismissed; no message is shown.
                        progressHud.dismiss();
                    }
                });
    }

    /**
     * 使用支付宝支付
     */
    public void payWithAlipay(final String orderInfo) {
        // PayTask.pay blocks until the payment flow returns, so it runs on a new thread instead of
        // the main thread.
        Runnable payRunnable = new Runnable() {
            @Override
            public void run() {
                PayTask alipay = new PayTask(PayActivity.this);

                // 调用支付接口，获取支付结果
                String result = alipay.pay(orderInfo, true);

                // The result is wrapped as a what = 1 message so that paymentHandler processes it
                // on the main thread.
                Message msg = new Message();
                msg.what = 1;
                msg.obj = result;
                paymentHandler.sendMessage(msg);
            }
        };

        // 在新线程中发起支付
        Thread payThread = new Thread(payRunnable);
        payThread.start();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.inputCouponCode:
                couponInput.setCursorVisible(true);
                break;
            case R.id.buttonCouponApply:
                applyCoupon();
                break;
            case R.id.buttonCouponCancel:
                removeCoupon();
                break;
            case R.id.buttonPay:
                createOrder();
                break;
            case R.id.home:
                onBackPressed();
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        super.setContentView(R.layout.activity_pay);

        // Must be read before initViews, which dereferences product throughout.
        product = (Product) getIntent().getSerializableExtra("product");

        // One non-cancellable spinner with a half-dim background, shared by the coupon and order
        // requests.
        progressHud = KProgressHUD.create(this)
                .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                .setCancellable(false)
                .setAnimationSpeed(2)
                .setDimAmount(0.5f);

        initViews();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        item.getItemId();

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Cleared on pause so that a late order response does not start payment while the screen
        // is in the background.
        isResumed = false;
        // Hides the soft keyboard from whichever view has focus when the screen is left.
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            if (imm.isActive() && getCurrentFocus() != null) {
                imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        isResumed = true;
    }
}

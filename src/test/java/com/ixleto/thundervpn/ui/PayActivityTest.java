/*
 * Robolectric tests for the product list and the payment screen, covering membership badges and
 * prices, coupon codes, order placement and the paid countdown. openPay signs in, waits for the
 * three products to load and taps the first, then builds PayActivity from the intent that tap
 * started. The result of PayTask is set through its static resultStatus field. The tests check the
 * amounts shown and the order bodies the server recorded.
 */
package com.ixleto.thundervpn.ui;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.alipay.sdk.app.PayTask;
import com.ixleto.thundervpn.AppTestBase;
import com.ixleto.thundervpn.R;
import com.ixleto.thundervpn.api.ServerApi;
import com.ixleto.thundervpn.data.AppPrefs;
import com.ixleto.thundervpn.util.Tokens;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

public class PayActivityTest extends AppTestBase {

    @After
    public void unpaid() {
        // Resets to the status under which the payment screen reports payment not completed,
        // because the countdown test sets 9000 and the field is static.
        PayTask.resultStatus = "6001";
    }

    private RecyclerView openList() {
        Context app = RuntimeEnvironment.getApplication();
        Activity list = Robolectric.buildActivity(ProductListActivity.class, new Intent(app, ProductListActivity.class)).setup().get();
        RecyclerView rv = list.findViewById(R.id.recyclerView);
        // Products load asynchronously, so the list is ready only once all three rows are
        // attached.
        waitFor(() -> rv.getChildCount() == 3);
        return rv;
    }

    private Activity openPay() {
        signIn("pay@example.com", "secret1", null);
        openList().getChildAt(0).performClick();
        Intent next = nextStarted();
        assertEquals(PayActivity.class.getName(), started(next));
        return Robolectric.buildActivity(PayActivity.class, next).setup().get();
    }

    private void coupon(Activity pay, String code) {
        ((TextView) pay.findViewById(R.id.inputCouponCode)).setText(code);
        click(pay, R.id.buttonCouponApply);
    }

    @Test
    public void listShowsBadgesAndTrialUserIsAskedToSignUp() {
        Context app = RuntimeEnvironment.getApplication();
        AppPrefs.saveDomain(DOMAIN);
        String[] done = {null};
        // Fetching profiles without signing in leaves the app in the state where tapping a product
        // shows the sign-up notice instead of opening payment.
        ServerApi.fetchProfiles(app, Tokens.getKeyToken(app), "d", "s", new ServerApi.ResponseListener() {
            public void onSuccess(String m) { done[0] = m; }
            public void onError(String m) { done[0] = m; }
        });
        waitFor(() -> done[0] != null);
        RecyclerView rv = openList();
        String[] names = {"Silver Member", "Gold Member", "Platinum Member"};
        int[] badges = {R.drawable.ic_badge_silver, R.drawable.ic_badge_gold, R.drawable.ic_badge_platinum};
        for (int i = 0; i < 3; i++) {
            View row = rv.getChildAt(i);
            assertEquals(names[i], ((TextView) row.findViewById(R.id.textName)).getText().toString());
            assertEquals(badges[i], shadowOf(((ImageView) row.findViewById(R.id.imageBadge)).getDrawable()).getCreatedFromResId());
        }
        // The list shows the quarterly price as 88.0, with one decimal, unlike the two decimals on
        // the payment screen.
        assertEquals("88.0 CNY quarter", ((TextView) rv.getChildAt(1).findViewById(R.id.textPrice)).getText() + " "
                + ((TextView) rv.getChildAt(1).findViewById(R.id.textCurrency)).getText() + " "
                + ((TextView) rv.getChildAt(1).findViewById(R.id.textUnit)).getText());
        rv.getChildAt(1).performClick();
        assertEquals(app.getString(R.string.sign_up_first), dialogText(R.id.textContent));
        assertNull(nextStarted());
    }

    @Test
    public void cardUserSeesProductAndAppliesCoupons() {
        Activity pay = openPay();
        assertEquals("Silver Member", text(pay, R.id.textMembership));
        assertEquals("30.00 CNY", text(pay, R.id.textPrice) + " " + text(pay, R.id.textPriceCurrency));
        assertEquals("One month of fast routes", text(pay, R.id.textDescription));
        assertEquals("30.00", text(pay, R.id.textAmount));
        // An empty code is rejected on the device with no request; an unknown code gets the
        // server's message and leaves the amount at 30.00.
        coupon(pay, "");
        assertEquals(pay.getString(R.string.invalid_coupon_code), dialogText(R.id.textContent));
        coupon(pay, "BOGUS");
        waitFor(() -> "Invalid promotion code".equals(dialogText(R.id.textContent)));
        assertEquals("30.00", text(pay, R.id.textAmount));
        coupon(pay, "SAVE10");
        waitFor(() -> pay.findViewById(R.id.layoutCouponCancel).getVisibility() == View.VISIBLE);
        // SAVE10 takes 3.00 off 30.00. The discount is shown with two decimals and the total as
        // 27.0, with one.
        assertEquals("3.00 27.0 SAVE10", text(pay, R.id.textDiscountAmount) + " " + text(pay, R.id.textAmount) + " " + text(pay, R.id.textCouponCode));
        assertEquals(View.VISIBLE, pay.findViewById(R.id.layoutDiscount).getVisibility());
        click(pay, R.id.buttonCouponCancel);
        // Cancel restores a zero discount and the full amount. The discount row becomes INVISIBLE
        // rather than GONE, and the apply row shows again.
        assertEquals("0.00 30.00", text(pay, R.id.textDiscountAmount) + " " + text(pay, R.id.textAmount));
        assertEquals(View.VISIBLE, pay.findViewById(R.id.layoutCouponApply).getVisibility());
        assertEquals(View.INVISIBLE, pay.findViewById(R.id.layoutDiscount).getVisibility());
        coupon(pay, "MINUS5");
        // MINUS5 takes a flat 5.00 off 30.00, so the amount reads 25.0.
        waitFor(() -> "25.0".equals(text(pay, R.id.textAmount)));
        assertEquals("5.00", text(pay, R.id.textDiscountAmount));
    }

    @Test
    public void payPlacesOrderAndUnpaidAnswerShowsFailure() {
        Activity pay = openPay();
        coupon(pay, "MINUS5");
        waitFor(() -> "25.0".equals(text(pay, R.id.textAmount)));
        click(pay, R.id.buttonPay);
        waitFor(() -> "payment not completed".equals(dialogText(R.id.textContent)));
        assertEquals(1, server.orders().size());
        // The order body is form-encoded, so @ appears as %40, and the total is sent as 25.00 with
        // two decimals. The body is the assertion message, so a failure shows it.
        assertTrue(server.orders().get(0), server.orders().get(0).contains("user=pay%40example.com&product_id=1"));
        assertTrue(server.orders().get(0).contains("total_amount=25.00&currency=CNY&promotion_code=MINUS5"));
        assertFalse(pay.isFinishing());
    }

    @Test
    public void paidAnswerCountsDownThenRestartsAtSplash() {
        PayTask.resultStatus = "9000";
        Activity pay = openPay();
        click(pay, R.id.buttonPay);
        // After a paid result, the dialog counts down from 5 s with OK disabled. Four one-second
        // steps reach 1 s, and the fifth enables OK and hides the counter.
        waitFor(() -> "5 s".equals(dialogText(R.id.textCounter)));
        assertEquals(pay.getString(R.string.pay_success), dialogText(R.id.textContent));
        View ok = latestDialog().findViewById(R.id.buttonOK);
        assertFalse(ok.isEnabled());
        for (int i = 0; i < 4; i++) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("1 s", dialogText(R.id.textCounter));
        assertFalse(ok.isEnabled());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(ok.isEnabled());
        assertEquals(View.INVISIBLE, latestDialog().findViewById(R.id.textCounter).getVisibility());
        assertEquals(1, server.orders().size());
        ok.performClick();
        // OK on the paid dialog starts SplashActivity and finishes the payment screen.
        assertEquals(SplashActivity.class.getName(), started(nextStarted()));
        assertTrue(pay.isFinishing());
    }
}

/*
 * Checks app rules without going through the network: product discount arithmetic and rounding,
 * account levels derived from vip_level and name, default profile storage, ConnectButton and
 * StatusView state handling, PayResult parsing and date reformatting. Inputs are built with Gson
 * from small JSON strings, in the form replies take. Where several outcomes matter, the results
 * are joined into one string so that a single assert shows them all.
 */
package com.ixleto.thundervpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;

import com.github.shadowsocks.database.Profile;
import com.google.gson.Gson;
import com.ixleto.thundervpn.data.AppPrefs;
import com.ixleto.thundervpn.model.Product;
import com.ixleto.thundervpn.network.response.ServerResponse;
import com.ixleto.thundervpn.pay.PayResult;
import com.ixleto.thundervpn.util.DateFormats;
import com.ixleto.thundervpn.widgets.ConnectButton;
import com.ixleto.thundervpn.widgets.StatusView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class RulesTest extends AppTestBase {
    private final Context app = RuntimeEnvironment.getApplication();

    @Test
    public void productDiscountsRoundHalfUpToCents() {
        Product p = new Gson().fromJson("{\"price\":29.99}", Product.class);
        // 15% of 29.99 is 4.4985 before rounding, and the type matches regardless of case, as the
        // three spellings show.
        assertEquals(4.4985, p.discountAmount("Percentage", "15"), 1e-9);
        // Half-up rounding to cents turns 4.4985 into 4.50, leaving 29.99 - 4.50 = 25.49.
        assertEquals(4.5, p.roundedDiscountAmount("percentage", "15"), 0);
        assertEquals(25.49, p.roundedPriceAfterDiscount("PERCENTAGE", "15"), 0);
        // A fixed 0.125 rounds half up to 0.13, which leaves 29.86.
        assertEquals(0.13, p.roundedDiscountAmount("fixed amount", "0.125"), 0);
        assertEquals(29.86, p.roundedPriceAfterDiscount("Fixed Amount", "0.125"), 0);
        // An unknown type, a non-numeric value or a null value gives no discount, and the price
        // stays 29.99.
        assertEquals(0, p.discountAmount("Coupon", "5"), 0);
        assertEquals(0, p.discountAmount("Fixed Amount", "five"), 0);
        assertEquals(0, p.discountAmount("Percentage", null), 0);
        assertEquals(29.99, p.roundedPriceAfterDiscount("Percentage", "x"), 0);
    }

    private String level(String vipLevel, String name) {
        // Saves a user built from a minimal reply, then reports the level, adding "+card" when
        // isCardUser holds.
        AppPrefs.saveUser(new Gson().fromJson("{\"result\":\"success\",\"vip_level\":\"" + vipLevel + "\",\"name\":\"" + name + "\"}", ServerResponse.class));
        return AppPrefs.getAccountLevel() + (AppPrefs.isCardUser() ? "+card" : "");
    }

    @Test
    public void accountLevelsFollowVipLevelAndName() {
        // With no user saved, the level is anonymous and the user is not a card user.
        assertEquals(AppPrefs.AccountLevel.ANONYMOUS, AppPrefs.getAccountLevel());
        assertFalse(AppPrefs.isCardUser());
        // Levels 8, 6 and 4 give platinum, gold and silver; 1 and 3 give CARD with a name and
        // ANONYMOUS without one. In every case here, isCardUser is true exactly when a name is
        // given.
        assertEquals("PLATINUM", level("8", ""));
        assertEquals("GOLD+card", level("6", "a@b.c"));
        assertEquals("SILVER", level("4", ""));
        assertEquals("CARD+card", level("1", "a@b.c"));
        assertEquals("ANONYMOUS", level("1", ""));
        assertEquals("CARD+card", level("3", "a@b.c"));
        assertEquals("ANONYMOUS", level("", ""));
    }

    @Test
    public void defaultProfileIsSavedAndReadAsTheFirstPrefsCall() throws Exception {
        java.lang.reflect.Field prefs = AppPrefs.class.getDeclaredField("prefs");
        prefs.setAccessible(true);
        Profile profile = new Profile();
        profile.setIp("127.0.0.9");
        AppPrefs.saveDefaultProfile(profile);
        // Clearing the cached prefs field forces getDefaultProfile to be the call that loads the
        // prefs again, so the profile has to be read back from what was stored.
        prefs.set(null, null);
        assertEquals("127.0.0.9", AppPrefs.getDefaultProfile().getIp());
    }

    @Test
    public void connectButtonAndStatusViewFollowStates() {
        ConnectButton button = new ConnectButton(app);
        assertEquals(ConnectButton.ConnectionState.DISCONNECTED, button.getStatus());
        StringBuilder seen = new StringBuilder();
        // States 1 to 4 map in order to connecting, connected, disconnecting and disconnected, and
        // 0 also gives disconnected. An unknown 9 keeps CONNECTED, and the button ends enabled
        // only after 2 and 4.
        for (int state : new int[]{1, 2, 3, 4, 0, 2, 9})
            seen.append(state).append(':').append(applied(button, state)).append(' ');
        assertEquals("1:CONNECTING-false 2:CONNECTED-true 3:DISCONNECTING-false 4:DISCONNECTED-true 0:DISCONNECTED-false"
                + " 2:CONNECTED-true 9:CONNECTED-false ", seen.toString());

        StatusView status = new StatusView(app);
        status.setStatus("Available");
        assertEquals(StatusView.Availability.AVAILABLE, status.getStatus());
        assertEquals(Color.GREEN, ((ColorDrawable) status.getBackground()).getColor());
        // After "offline" and then null, the status is still AVAILABLE.
        status.setStatus("offline");
        status.setStatus((String) null);
        assertEquals(StatusView.Availability.AVAILABLE, status.getStatus());
        // BUSY shows yellow, while IDLE shares green with AVAILABLE.
        status.setStatus("BUSY");
        assertEquals(Color.YELLOW, ((ColorDrawable) status.getBackground()).getColor());
        status.setStatus("idle");
        assertEquals(StatusView.Availability.IDLE, status.getStatus());
        assertEquals(Color.GREEN, ((ColorDrawable) status.getBackground()).getColor());
    }

    private static String applied(ConnectButton button, int state) {
        button.applyState(state, false);
        return button.getStatus() + "-" + button.isEnabled();
    }

    @Test
    public void payResultAndDatesParse() {
        // The result part holds nested JSON braces and is still kept whole; the empty memo {}
        // gives "" rather than null.
        PayResult paid = new PayResult("resultStatus={9000};memo={};result={{\"alipay_trade_app_pay_response\":"
                + "{\"code\":\"10000\",\"out_trade_no\":\"1001\"},\"sign\":\"c2ln\",\"sign_type\":\"RSA2\"}}");
        assertEquals("9000", paid.getResultStatus());
        assertEquals("", paid.getMemo());
        assertEquals("{\"alipay_trade_app_pay_response\":{\"code\":\"10000\",\"out_trade_no\":\"1001\"},\"sign\":\"c2ln\",\"sign_type\":\"RSA2\"}",
                paid.getResult());
        PayResult cancelled = new PayResult("resultStatus={6001};memo={用户中途取消};result={}");
        assertEquals("6001", cancelled.getResultStatus());
        assertEquals("用户中途取消", cancelled.getMemo());
        assertEquals("", cancelled.getResult());
        // An empty raw answer leaves the status null.
        assertNull(new PayResult("").getResultStatus());

        // A dashed year-month-day date becomes slash-separated, and the dotted date passes through
        // unchanged.
        assertEquals("2030/01/31", DateFormats.reformatDate("2030-01-31"));
        assertEquals("31.01.2030", DateFormats.reformatDate("31.01.2030"));
    }
}

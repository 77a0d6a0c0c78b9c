/*
 * Wraps the backend's HTTP endpoints as static methods. Each one builds a Retrofit service for the
 * stored domain, enqueues one asynchronous call and reports the outcome through a small listener
 * interface. Most replies arrive as Base64 text and pass through decode to become a JSON string.
 * Gson then maps that string to a response class, and LanguageUtil picks the Chinese or English
 * message from it. Login and fetchProfiles replace the shadowsocks profile table with the returned
 * route list. Logout clears stored credentials, flags and profiles before telling the server.
 * Several methods show dialogs or toasts themselves, so they need a UI Context.
 */
package com.ixleto.thundervpn.api;

import android.app.Activity;
import android.content.Context;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.util.Base64;

import com.github.shadowsocks.App;
import com.github.shadowsocks.database.Profile;
import com.github.shadowsocks.database.ProfileManager;
import com.google.gson.Gson;
import com.google.gson.JsonParser;
import com.ixleto.thundervpn.R;
import com.ixleto.thundervpn.data.AppPrefs;
import com.ixleto.thundervpn.util.LanguageUtil;
import com.ixleto.thundervpn.util.Logger;
import com.ixleto.thundervpn.util.Toasts;
import com.ixleto.thundervpn.model.Message;
import com.ixleto.thundervpn.model.Product;
import com.ixleto.thundervpn.model.RouteInfo;
import com.ixleto.thundervpn.network.response.AnnouncementsResponse;
import com.ixleto.thundervpn.network.response.BaseResponse;
import com.ixleto.thundervpn.network.response.CnEnMessage;
import com.ixleto.thundervpn.network.response.CnEnMessageResponse;
import com.ixleto.thundervpn.network.response.CnEnNoticeResponse;
import com.ixleto.thundervpn.network.response.CnEnReplyResponse;
import com.ixleto.thundervpn.network.response.DeviceResponse;
import com.ixleto.thundervpn.network.response.OnlineStatusResponse;
import com.ixleto.thundervpn.network.response.ProductListResponse;
import com.ixleto.thundervpn.network.response.ServerListResponse;
import com.ixleto.thundervpn.network.response.ServerResponse;
import com.ixleto.thundervpn.network.response.VersionCheckResponse;
import com.ixleto.thundervpn.widgets.NoticeDialog;

import java.sql.SQLException;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Server API - Handles all network requests to backend server
 */
public class ServerApi {

    /**
     * A general two-way result. onSuccess receives reply text, a raw body or the fixed word
     * "Success", depending on the method. onError receives a server message, a resource string,
     * the literal "Empty response" or a Throwable's localized message.
     */
    public interface ResponseListener {
        void onSuccess(String message);
        void onError(String message);
    }
    /**
     * Receives the list only after a successful reply. No method here calls it when loading fails,
     * so a caller must not wait on it for a failure signal.
     */
    public interface AnnouncementListener {
        void onAnnouncementsLoaded(ArrayList<Message> announcements);
    }

    /**
     * onReachable receives the domain that answered the probe. onUnreachable covers every other
     * outcome.
     */
    public interface ReachabilityListener{
        void onReachable(String domain);
        void onUnreachable();
    }

    /**
     * onSuccess carries the discount type and value taken from a successful reply.
     */
    public interface PromotionListener{
        void onSuccess(String discountType, String discountValue);
        void onFailed();
    }

    /**
     * Carries no data. The methods that use it show the outcome to the user themselves before
     * calling it.
     */
    public interface ResultListener{
        void onSuccess();
        void onFailed();
    }

    /**
     * Called only with the product list from a reply whose success flag is true.
     */
    public interface ProductListListener{
        void onProductsLoaded(ArrayList<Product> products);
    }

    /**
     * onUnavailable means no version info is available. onVersionReceived carries the released
     * version, its download url and whether the update is mandatory.
     */
    public interface VersionListener{
        void onUnavailable();
        void onVersionReceived(String version, String url, boolean force);
    }

    /**
     * The server sends Base64-encoded JSON. The bytes are turned into a String with the platform
     * default charset, which is UTF-8 on Android. A body that is not Base64 of a JSON object, such
     * as a portal's HTML page, reads as null, so the caller takes its empty-response path.
     */
    private static String decode(String body) {
        try {
            String json = new String(Base64.decode(body, Base64.DEFAULT));
            // JsonParser throws on malformed text, and the catch turns that into null. Well-formed
            // JSON that is an array or a primitive is also rejected. For example, a body that
            // decodes to [1,2] parses fine but still returns null, because only an object passes.
            return JsonParser.parseString(json).isJsonObject() ? json : null;
        } catch (RuntimeException e) {
            return null;
        }
    }

    public static void loadGfwList(ResponseListener responseListener) {
        // The domain is read from AppPrefs on every call, so a changed domain takes effect with
        // the next request and needs no restart.
        ApiClient.createService(AppPrefs.getDomain())
                .getGfwList()
                .enqueue(new Callback<String>() {
                    @Override
                    public void onResponse(Call<String> call, Response<String> response) {
                        // This reply is not passed through decode. The raw text goes straight to
                        // onSuccess, whatever form the server sent it in. Retrofit gives a null
                        // body for a non-2xx reply, and TextUtils.isEmpty treats that the same as
                        // an empty string.
                        String responseStr = response.body();
                        if (TextUtils.isEmpty(responseStr)) {
                            Logger.warn("API", "onResponse: empty");
                            if (responseListener != null) {
                                responseListener.onError("Empty response");
                            }
                            return;
                        }
                        if (responseListener != null) {
                            responseListener.onSuccess(responseStr);
                        }
                    }

                    @Override
                    public void onFailure(Call<String> call, Throwable t) {
                        if (responseListener != null) {
                            // getLocalizedMessage may be null for a Throwable built without a
                            // message, so onError can receive null here.
                            responseListener.onError(t.getLocalizedMessage());
                        }
                    }
                });
    }

    /**
     * Load the announcements
     * @param announcementListener {@link AnnouncementListener}
     */
    public static void loadAnnouncements(AnnouncementListener announcementListener) {
        // The call is typed to AnnouncementsResponse, so the converter set up in ApiClient parses
        // the body directly and decode is not used.
        ApiClient.createService(AppPrefs.getDomain())
                .getAnnouncements()
                .enqueue(new Callback<AnnouncementsResponse>() {
                    @Override
                    public void onResponse(Call<AnnouncementsResponse> call, Response<AnnouncementsResponse> response) {
                        AnnouncementsResponse res = response.body();
                        // A null body or a reply whose success flag is false produces no callback
                        // at all. Nor does a network failure, below, which is only logged.
                        if(res != null && res.isSuccess()){
                            ArrayList<Message> announcements = res.getAnnouncements();
                            if (announcementListener != null) announcementListener.onAnnouncementsLoaded(announcements);
                        }
                    }

                    @Override
                    public void onFailure(Call<AnnouncementsResponse> call, Throwable t) {
                        Logger.error("API", "onFailure: ", t);
                    }
                });
    }

    /**
     * Check availability of domain
     * @param domain {@link String}
     * @param reachabilityListener {@link ReachabilityListener}
     */
    public static void checkReachability(String domain, ReachabilityListener reachabilityListener) {
        // A 15 second timeout bounds each probe. A timeout arrives through onFailure and is
        // reported as onUnreachable.
        ApiClient.createServiceWithTimeout(domain, 15)
                .fetchPing()
                .enqueue(new Callback<String>() {
                    @Override
                    public void onResponse(@NonNull Call<String> call, @NonNull Response<String> response) {
                        // This probe decodes Base64 inline instead of through decode. It hands the
                        // probed domain back unchanged, so a caller that probes several domains
                        // can tell which one answered.
                        String responseStr = response.body();
                        if (TextUtils.isEmpty(responseStr)) {
                            Logger.warn("API", "onResponse: empty");
                            if (reachabilityListener != null) reachabilityListener.onUnreachable();
                            return;
                        }
                        try {
                            // Only a body that Base64-decodes to a JSON object with a "result" key
                            // counts as reachable. Bad Base64 throws IllegalArgumentException,
                            // which the outer catch takes. Like a JSON error, it falls through to
                            // onUnreachable below.
                            responseStr = new String(Base64.decode(responseStr, Base64.DEFAULT));
                            JSONObject jsonObject = null;
                            try {
                                jsonObject = new JSONObject(responseStr);
                                // Only the key's presence is checked, not its value. A body that
                                // decodes to {"result":false} still counts as reachable.
                                if(jsonObject.has("result"))
                                {
                                    if (reachabilityListener != null) reachabilityListener.onReachable(domain);
                                    return;
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }

                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        // Every decoded body that is not accepted ends here, so each probe ends in
                        // exactly one of onReachable or onUnreachable.
                        if (reachabilityListener != null) reachabilityListener.onUnreachable();
                    }

                    @Override
                    public void onFailure(@NonNull Call<String> call, @NonNull Throwable t) {
                        Logger.warn("API", "onFailure: " + t.getMessage());
                        // Network errors, refused connections and the 15 second timeout all land
                        // here and are reported the same way.
                        if (reachabilityListener != null) reachabilityListener.onUnreachable();
                    }
                });
    }

    /**
     * Registers an account and reports the server's localized reply text, which is the same text
     * on success or failure.
     */
    public static void register(Context context, String username,
                                      String password, String sign,
                                      final ResponseListener responseListener) {
        // The platform tag "android" is fixed. The sign value is computed by the caller and passed
        // through untouched.
        ApiClient.createService(AppPrefs.getDomain())
                .register("android", username, password, sign)
                .enqueue(new Callback<String>() {
                    @Override
                    public void onResponse(Call<String> call, Response<String> response) {
                        // An empty body, a non-Base64 body and one that is not a JSON object all
                        // reach the no_server_response error here.
                        String responseStr = decode(response.body());
                        if (TextUtils.isEmpty(responseStr)) {
                            Logger.warn("API", "onResponse: empty");
                            if (responseListener != null) responseListener.onError(context.getString(R.string.no_server_response));
                            return;
                        }
                        // decode has already confirmed a JSON object, so Gson returns a non-null
                        // object, and missing fields stay null.
                        CnEnReplyResponse registerResponse = (new Gson()).fromJson(responseStr, CnEnReplyResponse.class);
                        String result = "";
                        // The language-specific field is tried first, with the plain message field
                        // as fallback. For example, on an English device with messageEn empty and
                        // message "ok", result is "ok".
                        if(LanguageUtil.isChinese()){
                            // Simplified Chinese
                            result = registerResponse.getMessageCn();
                            if(TextUtils.isEmpty(result)) result = registerResponse.getMessage();
                        }else {
                            // English
                            result = registerResponse.getMessageEn();
                            if(TextUtils.isEmpty(result)) result = registerResponse.getMessage();
                        }
                        if (registerResponse.isSuccess()) {
                            if (responseListener != null) responseListener.onSuccess(result);
                        } else {
                            if (responseListener != null) responseListener.onError(result);
                        }
                    }

                    @Override
                    public void onFailure(Call<String> call, Throwable t) {
                        Logger.error("API", "onFailure: ", t);
                        if (responseListener != null) responseListener.onError(t.getLocalizedMessage());
                    }
                });
    }

    /**
     * Heartbeat check; logs out when the server reports the session offline.
     * @param context {@link Context}
     * @param token {@link String}
     * @param sign {@link String}
     */
    public static void heartbeat(Context context, String token, String nonceStr, String sign) {
        // Takes no listener. An empty body, a reply with success false and a network failure
        // change nothing beyond an optional log line. Only a successful reply that reports the
        // session offline has any effect.
        ApiClient.createService(AppPrefs.getDomain())
                .heartbeat("android", token, nonceStr, sign)
                .enqueue(new Callback<String>() {
                    @Override
                    public void onResponse(Call<String> call, Response<String> response) {
                        String responseStr = decode(response.body());
                        if (TextUtils.isEmpty(responseStr)) {
                            Logger.warn("API", "onResponse: empty");
                            return;
                        }
                        OnlineStatusResponse statusResponse = (new Gson()).fromJson(responseStr, OnlineStatusResponse.class);
                        if (statusResponse.isSuccess()) {
                            // Both conditions are needed. A reply whose success flag is false is
                            // ignored even if it also reports offline.
                            if(!statusResponse.isOnline()){
                                // stop vpn
                                String result = "";
                                // The field order here differs from register. A Chinese device
                                // tries the plain message field first and then messageEn, while
                                // other devices try messageEn first and then message.
                                if(LanguageUtil.isChinese()){
                                    // Simplified Chinese
                                    result = statusResponse.getMessage();
                                    if(TextUtils.isEmpty(result)) result = statusResponse.getMessageEn();
                                }else {
                                    // English
                                    result = statusResponse.getMessageEn();
                                    if(TextUtils.isEmpty(result)) result = statusResponse.getMessage();
                                }
                                // The toast appears before logout runs. logout then stops the
                                // service and clears local state at once, without waiting for its
                                // own request to finish.
                                Toasts.showSuccessToast(context, result);
                                // logout
                                logout(token, nonceStr, sign);
                            }
                        }
                    }

                    @Override
                    public void onFailure(Call<String> call, Throwable t) {
                        Logger.error("API", "onFailure: ", t);
                    }
                });
    }

    /**
     * Check a promotion code for a product.
     * @param context {@link Context}
     * @param token {@link String}
     * @param sign {@link String}
     */
    public static void checkPromotion(Context context, String token, String productId, String promotionCode, String sign, PromotionListener promotionListener) {
        // Every failure path shows a NoticeDialog itself and then calls onFailed, so the caller
        // only has to react to the two listener methods.
        ApiClient.createService(AppPrefs.getDomain())
                .checkPromotion("android", token, productId, promotionCode, sign)
                .enqueue(new Callback<String>() {
                    @Override
                    public void onResponse(Call<String> call, Response<String> response) {
                        String responseStr = decode(response.body());
                        if (TextUtils.isEmpty(responseStr)) {
                            Logger.warn("API", "onResponse: empty");
                            new NoticeDialog(context, R.string.warning, R.string.no_server_response).show();
                            if (promotionListener != null) promotionListener.onFailed();
                            return;
                        }
                        // The reply is mapped to DeviceResponse, whose discount getters supply the
                        // two values passed to onSuccess.
                        DeviceResponse promotionResponse = (new Gson()).fromJson(responseStr, DeviceResponse.class);
                        if(promotionResponse.isSuccess()){
                            if (promotionListener != null) promotionListener.onSuccess(promotionResponse.getDiscountType(), promotionResponse.getDiscountValue());
                        }else{
                            String content = "";
                            // No fallback field is tried. A Chinese device gets messageCn and any
                            // other device gets messageEn, exactly as returned.
                            if(LanguageUtil.isChinese()){
                                // Simplified Chinese
                                content = promotionResponse.getMessageCn();
                                new NoticeDialog(context, context.getString(R.string.warning), content).show();
                            }else {
                                // English
                                content = promotionResponse.getMessageEn();
                                new NoticeDialog(context, context.getString(R.string.warning), content).show();
                            }
                            if (promotionListener != null) promotionListener.onFailed();
                        }
                    }

                    @Override
                    public void onFailure(Call<String> call, Throwable t) {
                        // On a network failure the dialog shows the Throwable's localized message,
                        // and onFailed follows.
                        new NoticeDialog(context, context.getString(R.string.warning), t.getLocalizedMessage()).show();
                        if (promotionListener != null) promotionListener.onFailed();
                    }
                });
    }

    /**
     * Logout user.
     * @param token {@link String}
     * @param sign {@link String}
     */
    public static void logout(String token, String nonceStr, String sign) {
        // All local teardown runs first and synchronously. The device ends up logged out even if
        // the request below fails or never answers.
        App.app.stopService();
        // The stored credentials are blanked here. The request below sends only the token, nonce
        // and sign passed in.
        AppPrefs.saveCredentials("", "");
        // These three flags are reset together with the credentials. Code that reads them
        // afterwards sees a logged-out, disconnected state with intelligent routing off.
        AppPrefs.saveLoggedIn(false);
        AppPrefs.saveVpnConnected(false);
        AppPrefs.saveIntelligentRoute(false);

        try {
            // Removes every stored profile, so no route from the old session stays selectable. A
            // database error is only printed, and the rest of the logout continues.
            ProfileManager.INSTANCE.delAllProfiles();
        } catch (SQLException e) {
            e.printStackTrace();
        }

        ApiClient.createService(AppPrefs.getDomain())
                .logout("android", token, nonceStr, sign)
                .enqueue(new Callback<String>() {
                    @Override
                    public void onResponse(Call<String> call, Response<String> response) {
                        // The server's reply matters only for a debug log line. Nothing in the app
                        // state depends on whether this request succeeds.
                        String responseStr = decode(response.body());
                        if (TextUtils.isEmpty(responseStr)) {
                            Logger.warn("API", "onResponse: empty");
                            return;
                        }
                        CnEnNoticeResponse noticeResponse = (new Gson()).fromJson(responseStr, CnEnNoticeResponse.class);
                        String message ="";
                        // Localized with a fallback to the plain message field, the same pattern
                        // as register, and used only for logging.
                        if(LanguageUtil.isChinese()){
                            // Simplified Chinese
                            message = noticeResponse.getMessageCn();
                            if(TextUtils.isEmpty(message)) message = noticeResponse.getMessage();
                        }else {
                            // English
                            message = noticeResponse.getMessageEn();
                            if(TextUtils.isEmpty(message)) message = noticeResponse.getMessage();
                        }
                        Logger.debug("API", "onResponse: " + message);
                    }

                    @Override
                    public void onFailure(Call<String> call, Throwable t) {
                        Logger.error("API", "onFailure: ", t);
                    }
                });
    }

    /**
     * Ask for a password reset and show the reply in a notice dialog
     * @param username {@link String}
     * @param sign {@link String}
     */
    public static void forgotPassword(Activity activity, String username, String sign, final ResultListener resultListener) {
        // Takes an Activity because every outcome opens a NoticeDialog before the listener is
        // called.
        ApiClient.createService(AppPrefs.getDomain())
                .forgotPassword("android", username, sign)
                .enqueue(new Callback<String>() {
                    @Override
                    public void onResponse(Call<String> call, Response<String> response) {
                        String responseStr = decode(response.body());
                        if (TextUtils.isEmpty(responseStr)) {
                            Logger.warn("API", "onResponse: empty");
                            new NoticeDialog(activity, R.string.warning, R.string.no_server_response).show();
                            if (resultListener != null) resultListener.onFailed();
                            return;
                        }
                        CnEnNoticeResponse noticeResponse = (new Gson()).fromJson(responseStr, CnEnNoticeResponse.class);
                        String message ="";
                        // No fallback is applied here. The dialog shows messageCn or messageEn as
                        // returned, even when the chosen one is empty.
                        if(LanguageUtil.isChinese()){
                            // Simplified Chinese
                            message = noticeResponse.getMessageCn();
                        }else {
                            // English
                            message = noticeResponse.getMessageEn();
                        }
                        new NoticeDialog(activity, activity.getString(R.string.warning), message).show();
                        // onSuccess only means that a reply was received and parsed. The reply's
                        // own success flag is never read, so a rejected request also ends here
                        // after its message is shown.
                        if (resultListener != null) resultListener.onSuccess();
                    }

                    @Override
                    public void onFailure(Call<String> call, Throwable t) {
                        Logger.error("API", "onFailure: ", t);
                        // A network failure shows the same no_server_response dialog as an empty
                        // body, and both then call onFailed.
                        new NoticeDialog(activity, R.string.warning, R.string.no_server_response).show();
                        if (resultListener != null) resultListener.onFailed();
                    }
                });
    }

    /**
     * Fetch the released version info.
     * @param version {@link String}
     * @param sign {@link String}
     */
    public static void checkVersion(String version, String nonceStr, String sign, VersionListener versionListener) {
        // A 15 second timeout applies. A timeout ends in onFailure and so in onUnavailable.
        ApiClient.createServiceWithTimeout(AppPrefs.getDomain(), 15)
                .checkVersion("android", version, nonceStr, sign)
                .enqueue(new Callback<String>() {
                    @Override
                    public void onResponse(Call<String> call, Response<String> response) {
                        // An undecodable body ends in onUnavailable, the same as a failed reply or
                        // a network error.
                        String responseStr = decode(response.body());
                        if (TextUtils.isEmpty(responseStr)) {
                            Logger.warn("API", "onResponse: empty");
                            if (versionListener != null) versionListener.onUnavailable();
                            return;
                        }
                        VersionCheckResponse versionResponse = (new Gson()).fromJson(responseStr, VersionCheckResponse.class);
                        // Anything but a successful reply ends in onUnavailable, so the caller
                        // always gets exactly one callback.
                        if (versionResponse.isSuccess()) {
                            // The three values come straight from the response object. isMandatory
                            // becomes the force flag, and the version string is not compared with
                            // the one sent.
                            if (versionListener != null) versionListener.onVersionReceived(versionResponse.getReleasedVersionNo(),
                                    versionResponse.getDownloadUrl(),
                                    versionResponse.isMandatory());
                        }else{
                            if (versionListener != null) versionListener.onUnavailable();
                        }
                    }

                    @Override
                    public void onFailure(Call<String> call, Throwable t) {
                        Logger.error("API", "onFailure: ", t);
                        if (versionListener != null) versionListener.onUnavailable();
                    }
                });
    }

    /**
     * Load the product list for the token
     * @param token {@link String}
     * @param sign {@link String}
     */
    public static void loadProducts(Context context, String token, String sign, ProductListListener productListListener) {
        // The listener only hears about success, and all problems go to the user as dialogs. A
        // caller showing a spinner therefore has no callback that tells it loading failed.
        ApiClient.createService(AppPrefs.getDomain())
                .getProductList("android", token, sign)
                .enqueue(new Callback<String>() {
                    @Override
                    public void onResponse(Call<String> call, Response<String> response) {
                        String responseStr = decode(response.body());
                        // Problems are only shown as dialogs. productListListener is called only
                        // for a successful list, so callers get no callback on an empty body, an
                        // error reply or a network failure.
                        if (TextUtils.isEmpty(responseStr)) {
                            Logger.warn("API", "onResponse: empty");
                            new NoticeDialog(context, context.getString(R.string.warning), context.getString(R.string.no_server_response)).show();
                            return;
                        }
                        // decode has already confirmed a JSON object, so productListResponse is
                        // non-null at this point.
                        ProductListResponse productListResponse = (new Gson()).fromJson(responseStr, ProductListResponse.class);
                        if(productListResponse.isSuccess()){
                            if(productListListener != null) productListListener.onProductsLoaded(productListResponse.getProductList());
                        }else {
                            // The error dialog uses the plain message field, with no choice of
                            // language.
                            new NoticeDialog(context, context.getString(R.string.warning), productListResponse.getMessage()).show();
                        }
                    }

                    @Override
                    public void onFailure(Call<String> call, Throwable t) {
                        // The dialog text is the Throwable's localized message, which may be null
                        // for some exceptions.
                        new NoticeDialog(context, context.getString(R.string.warning), t.getLocalizedMessage()).show();
                    }
                });
    }

    /**
     * Fetch profiles set .
     * @param context {@link Context}
     * @param username {@link String}
     * @param sign {@link String}
     * @param responseListener {@link ResponseListener}
     */
    public static void fetchProfiles(Context context, String username, String isp, String sign,
                                    ResponseListener responseListener) {
        // Sends the reportLowSpeed request with the username and isp. Its reply is treated as a
        // server list that replaces every stored profile, in the same way as login.
        ApiClient.createService(AppPrefs.getDomain())
                .reportLowSpeed("android", username, isp, sign)
                .enqueue(new Callback<String>() {
                    @Override
                    public void onResponse(Call<String> call, Response<String> response) {
                        String responseStr = decode(response.body());
                        if (TextUtils.isEmpty(responseStr)) {
                            Logger.warn("API", "onResponse: empty");
                            if (responseListener != null) responseListener.onError(context.getString(R.string.no_server_response));
                            return;
                        }
                        ServerListResponse res = (new Gson()).fromJson(responseStr, ServerListResponse.class);
                        // Picks the error text in three steps: the field for the device language,
                        // then the other field, then the generic error_api resource. For example,
                        // a Chinese device with both fields empty gets error_api.
                        if (!res.isSuccess()) {
                            String content = "";
                            if(LanguageUtil.isChinese()){
                                // Simplified Chinese
                                content = res.getMessage();
                                if(TextUtils.isEmpty(content)){
                                    content = res.getMessageEn();
                                }
                            }else {
                                // English
                                content = res.getMessageEn();
                                if(TextUtils.isEmpty(content)){
                                    content = res.getMessage();
                                }
                            }
                            if (TextUtils.isEmpty(content))
                                content = context.getString(R.string.error_api);

                            if (responseListener != null)
                                responseListener.onError(content);
                        } else {

                            // The user data from the reply is stored before the routes are
                            // checked. It stays saved even when the method then reports
                            // no_route_available.
                            AppPrefs.saveUser(res);

                            try {
                                // Old profiles are deleted before the new list is read. If no
                                // route passes the filter below, the table is left empty.
                                ProfileManager.INSTANCE.delAllProfiles();
                            } catch (SQLException e) {
                                e.printStackTrace();
                            }
                            // cnt is both the number of accepted routes so far and the id given to
                            // the next profile. Ids therefore start at 0 and have no gaps.
                            int cnt = 0;
                            for (RouteInfo ip : res.getIps()) {
                                // A route is kept only if its ip, name and info are all non-empty.
                                // For example, routes A, B with no name, then C produce profile A
                                // with id 0 and profile C with id 1, and B is skipped silently.
                                if (!TextUtils.isEmpty(ip.getIp()) &&
                                        !TextUtils.isEmpty(ip.getName()) &&
                                        !TextUtils.isEmpty(ip.getInfo())) {
                                    Profile profile = new Profile();
                                    profile.setId(cnt);
                                    profile.setName(ip.getName() );
                                    profile.setHost(ip.getIp());
                                    // Port, password and cipher method come from the top-level
                                    // reply, not from the route, so every profile built from one
                                    // reply shares them. The port text must parse as a decimal
                                    // int, or Integer.parseInt throws.
                                    profile.setRemotePort(Integer.parseInt(res.getPort()));
                                    profile.setPassword(res.getPassword());
                                    profile.setMethod(res.getMethod());
                                    profile.setRoute("all");
                                    profile.setRemoteDns("8.8.8.8");
                                    profile.setProxyApps(false);
                                    profile.setBypass(false);
                                    profile.setUdpdns(false);
                                    profile.setIpv6(true);
                                    profile.setIndividual("");
                                    profile.setTx(0);
                                    profile.setRx(0);
                                    profile.setUserOrder(0);
                                    profile.setPlugin(null);
                                    // These route details are copied as-is for display and
                                    // selection. Unlike login, statusEn is not set on this path.
                                    profile.setNode(ip.getNode());
                                    profile.setIp(ip.getIp());
                                    profile.setDomain(ip.getDomain());
                                    profile.setStatus(ip.getStatus());
                                    profile.setOnline(ip.getOnline());
                                    profile.setInfo(ip.getInfo());
                                    try {
                                        // A failed insert is only printed, and cnt still advances.
                                        // cnt therefore counts the routes that passed the filter,
                                        // not the rows actually stored.
                                        ProfileManager.INSTANCE.createProfile(profile);
                                    } catch (SQLException e) {
                                        e.printStackTrace();
                                    }
                                    cnt++;
                                }
                            }

                            // Zero accepted routes is reported as an error even though the reply
                            // itself was successful.
                            if (cnt == 0) {
                                if (responseListener != null) responseListener.onError(context.getString(R.string.no_route_available));
                                return;
                            }

                            // onSuccess gets only the fixed text "Success". The new profiles
                            // themselves exist only in ProfileManager.
                            if (responseListener != null) responseListener.onSuccess("Success");
                        }
                    }

                    @Override
                    public void onFailure(Call<String> call, Throwable t) {
                        Logger.error("API", "onFailure: ", t);
                        if (responseListener != null) responseListener.onError(context.getString(R.string.no_server_response));
                    }
                });
    }
    
    /**
     * Log in and fetch the server configuration list.
     * @param context {@link Context}
     * @param username {@link String}
     * @param token {@link String}
     * @param responseListener {@link ResponseListener}
     */
    public static void login(Context context, String isp, String username, String password,
                                   String nonceStr, String sign, String token,
                                   ResponseListener responseListener) {
        // Sends isp, username, password, nonce, sign and token. On success it stores the user and
        // rebuilds the profile table with the same route filter and defaults as fetchProfiles.
        ApiClient.createService(AppPrefs.getDomain())
                .login("android", isp, username, password, nonceStr, sign, token)
                .enqueue(new Callback<String>() {
                    @Override
                    public void onResponse(Call<String> call, Response<String> response) {
                        String responseStr = decode(response.body());
                        if (TextUtils.isEmpty(responseStr)) {
                            Logger.warn("API", "onResponse: empty");
                            if (responseListener != null) responseListener.onError(context.getString(R.string.no_server_response));
                            return;
                        }
                        ServerResponse res = (new Gson()).fromJson(responseStr, ServerResponse.class);
                        if (!res.isSuccess()) {
                            String content = "";
                            if(LanguageUtil.isChinese()){
                                // Simplified Chinese
                                content = res.getMessage();
                                if(TextUtils.isEmpty(content)){
                                    content = res.getMessageEn();
                                }
                            }else {
                                // English
                                content = res.getMessageEn();
                                if(TextUtils.isEmpty(content)){
                                    content = res.getMessage();
                                }
                            }
                            if (TextUtils.isEmpty(content))
                                content = context.getResources().getString(R.string.error_api);

                            if (responseListener != null)
                                responseListener.onError(content);
                        } else {

                            // The user data is saved before the route check, so it persists even
                            // when login then reports no_route_available.
                            AppPrefs.saveUser(res);

                            // This check runs before the deletion. A successful reply with a null
                            // or empty route list therefore leaves the previous profiles in place,
                            // while fetchProfiles deletes them first.
                            if(res.getIps() == null || res.getIps().isEmpty()){
                                if (responseListener != null) responseListener.onError(context.getString(R.string.no_route_available));
                                return;
                            }

                            try {
                                // From here on the old profiles are gone, even if every route is
                                // then rejected by the filter.
                                ProfileManager.INSTANCE.delAllProfiles();
                            } catch (SQLException e) {
                                e.printStackTrace();
                            }
                            int cnt = 0;
                            for (RouteInfo ip : res.getIps()) {
                                if (!TextUtils.isEmpty(ip.getIp()) &&
                                        !TextUtils.isEmpty(ip.getName()) &&
                                        !TextUtils.isEmpty(ip.getInfo())) {
                                    Profile profile = new Profile();
                                    // Ids restart at 0 on each login. They are valid because the
                                    // table was just emptied.
                                    profile.setId(cnt);
                                    profile.setName(ip.getName() );
                                    profile.setHost(ip.getIp());
                                    // Port, password and method are shared by all profiles from
                                    // this reply, and the port must be decimal text.
                                    profile.setRemotePort(Integer.parseInt(res.getPort()));
                                    profile.setPassword(res.getPassword());
                                    profile.setMethod(res.getMethod());
                                    profile.setRoute("all");
                                    profile.setRemoteDns("8.8.8.8");
                                    profile.setProxyApps(false);
                                    profile.setBypass(false);
                                    profile.setUdpdns(false);
                                    profile.setIpv6(true);
                                    profile.setIndividual("");
                                    profile.setTx(0);
                                    profile.setRx(0);
                                    profile.setUserOrder(0);
                                    profile.setPlugin(null);
                                    profile.setNode(ip.getNode());
                                    profile.setIp(ip.getIp());
                                    profile.setDomain(ip.getDomain());
                                    profile.setStatus(ip.getStatus());
                                    // statusEn is copied as well as status, so both language
                                    // versions of the route status are stored.
                                    profile.setStatusEn(ip.getStatusEn());
                                    profile.setOnline(ip.getOnline());
                                    profile.setInfo(ip.getInfo());
                                    try {
                                        ProfileManager.INSTANCE.createProfile(profile);
                                    } catch (SQLException e) {
                                        e.printStackTrace();
                                    }
                                    cnt++;
                                }
                            }

                            // Reached when routes existed but none had a non-empty ip, name and
                            // info.
                            if (cnt == 0) {
                                if (responseListener != null) responseListener.onError(context.getString(R.string.no_route_available));
                                return;
                            }

                            if (responseListener != null) responseListener.onSuccess("Success");
                        }
                    }

                    @Override
                    public void onFailure(Call<String> call, Throwable t) {
                        Logger.error("API", "onFailure: ", t);
                        if (responseListener != null) responseListener.onError(context.getString(R.string.no_server_response));
                    }
                });
    }

    /**
     * Place an order via API
     * @param context {@link Context}
     * @param language Device language
     * @param username Account name
     * @param productId Product SKU
     * @param promotionCode Coupon code
     * @param totalFee Amount
     * @param currency Currency
     * @param orderTime Order time
     * @param responseListener {@link ResponseListener}
     */
    public static void placeOrder(Context context, String language, String username, String productId,
                                  String promotionCode, String totalFee, String currency,
                                  String orderTime, String nonceStr, String sign,
                                  ResponseListener responseListener) {
        // All order fields are sent as plain strings exactly as given. Amount and time are not
        // formatted or checked here.
        ApiClient.createService(AppPrefs.getDomain())
                .placeOrder("android", language,
                        username,
                        productId,
                        promotionCode,
                        totalFee,
                        currency,
                        orderTime,
                        nonceStr,
                        sign
                )
                .enqueue(new Callback<String>() {
                    @Override
                    public void onResponse(Call<String> call, Response<String> response) {
                        // This body is not passed through decode. Gson reads it as plain JSON, and
                        // the same raw text is what onSuccess receives.
                        String responseStr = response.body();
                        if (TextUtils.isEmpty(responseStr)) {
                            Logger.warn("API", "onResponse: empty");
                            if (responseListener != null) responseListener.onError(context.getString(R.string.no_server_response));
                            return;
                        }
                        try {
                            // Only a parsed reply with success false stops the flow, with a dialog
                            // and onError. If Gson throws on the body, the exception is just
                            // logged and the raw body still goes to onSuccess.
                            BaseResponse baseResponse = (new Gson()).fromJson(responseStr, BaseResponse.class);
                            if(!baseResponse.isSuccess()){
                                new NoticeDialog(context, context.getString(R.string.warning), baseResponse.getMessage()).show();
                                if (responseListener != null) responseListener.onError(baseResponse.getMessage());
                                return;
                            }
                        } catch (Exception e) {
                            Logger.debug("API", "onResponse: success to place order");
                        }
                        if (responseListener != null) responseListener.onSuccess(responseStr);
                    }

                    @Override
                    public void onFailure(Call<String> call, Throwable t) {
                        // A network failure shows the message in a dialog and also passes the same
                        // text to onError.
                        new NoticeDialog(context, context.getString(R.string.warning), t.getLocalizedMessage()).show();
                        if (responseListener != null) responseListener.onError(t.getLocalizedMessage());
                    }
                });
    }

    /**
     * Sends a submitTicket request with a title and content. A localized toast confirms success;
     * failure shows a dialog or a warning toast, then calls onFailed.
     */
    public static void submitTicket(Context context, String username, String subject, String message,
                               String nonceStr, String sign,
                               ResultListener resultListener) {
        // subject and message are sent as given, together with the username, nonce and sign.
        ApiClient.createService(AppPrefs.getDomain())
                .submitTicket("android", username,
                        subject,
                        message,
                        nonceStr,
                        sign)
                .enqueue(new Callback<String>() {
                    @Override
                    public void onResponse(Call<String> call, Response<String> response) {
                        String responseStr = decode(response.body());
                        if (TextUtils.isEmpty(responseStr)) {
                            Logger.warn("API", "onResponse: empty");
                            Toasts.showWarningToast(context, context.getString(R.string.no_server_response));
                            if (resultListener != null) resultListener.onFailed();
                            return;
                        }
                        // Parsed as CnEnMessage. On success the toast tries the device language
                        // first and then the other field. For example, an English device with an
                        // empty messageEn shows messageCn.
                        CnEnMessage ticketResponse = (new Gson()).fromJson(responseStr, CnEnMessage.class);
                        // On failure the dialog uses the plain message field rather than a
                        // localized one, and onFailed follows it.
                        if(ticketResponse.isSuccess()){
                            String reply = "";
                            if(LanguageUtil.isChinese()){
                                // Simplified Chinese
                                reply = ticketResponse.getMessageCn();
                                if(TextUtils.isEmpty(reply)){
                                    reply = ticketResponse.getMessageEn();
                                }
                            }else {
                                // English
                                reply = ticketResponse.getMessageEn();
                                if(TextUtils.isEmpty(reply)){
                                    reply = ticketResponse.getMessageCn();
                                }
                            }
                            Toasts.showSuccessToast(context, reply);
                            if (resultListener != null) resultListener.onSuccess();
                        }else {
                            // failed
                            new NoticeDialog(context, context.getString(R.string.warning), ticketResponse.getMessage()).show();
                            if (resultListener != null) resultListener.onFailed();
                        }
                    }

                    @Override
                    public void onFailure(Call<String> call, Throwable t) {
                        // A network failure shows the no-response warning, then onFailed is
                        // reported.
                        Toasts.showWarningToast(context, context.getString(R.string.no_server_response));
                        if (resultListener != null) resultListener.onFailed();
                    }
                });
    }

    /**
     * Change password.
     * @param context {@link Context}
     * @param username {@link String}
     * @param password {@link String} current password
     * @param newPassword {@link String} new password
     * @param sign {@link String}
     * @param responseListener {@link ResponseListener}
     */
    public static void changePassword(Context context, String username, String password, String newPassword,
                                  String nonceStr, String sign, ResponseListener responseListener) {
        // Sends the current and new passwords with nonce and sign. The outcome goes only to the
        // listener, with no dialog or toast here.
        ApiClient.createService(AppPrefs.getDomain())
                .changePassword("android", username, password, newPassword, nonceStr, sign)
                .enqueue(new Callback<String>() {
                    @Override
                    public void onResponse(Call<String> call, Response<String> response) {
                        String responseStr = decode(response.body());
                        if (TextUtils.isEmpty(responseStr)) {
                            Logger.warn("API", "onResponse: empty");
                            if (responseListener != null) responseListener.onError(context.getString(R.string.no_server_response));
                            return;
                        }
                        CnEnMessageResponse passwordResponse = (new Gson()).fromJson(responseStr, CnEnMessageResponse.class);
                        String result = "";
                        // Localized with a fallback to the plain message field, the same pattern
                        // as register. For example, a Chinese device with messageCn empty reports
                        // message.
                        if(LanguageUtil.isChinese()){
                            // Simplified Chinese
                            result = passwordResponse.getMessageCn();
                            if(TextUtils.isEmpty(result)){
                                result = passwordResponse.getMessage();
                            }
                        }else {
                            // English
                            result = passwordResponse.getMessageEn();
                            if(TextUtils.isEmpty(result)){
                                result = passwordResponse.getMessage();
                            }
                        }
                        // Without a listener the reply is parsed and then dropped, so nothing in
                        // the app reacts to it.
                        if(responseListener != null){
                            if(passwordResponse.isSuccess()){
                                responseListener.onSuccess(result);
                            }else {
                                responseListener.onError(result);
                            }
                        }
                    }

                    @Override
                    public void onFailure(Call<String> call, Throwable t) {
                        Logger.error("API", "onFailure: ", t);
                        // Transport failures pass the Throwable's localized message, which may be
                        // null, rather than the no_server_response string used for an empty body.
                        if (responseListener != null) responseListener.onError(t.getLocalizedMessage());
                    }
                });
    }
}

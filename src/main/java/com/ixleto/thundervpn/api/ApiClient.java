/*
 * Builds Retrofit clients for one HTTP API and exposes its endpoints through the ApiService
 * interface. createService goes through a single Retrofit that is created on first use and then
 * shared, with fixed 60-second timeouts. createServiceWithTimeout builds a new Retrofit and OkHttp
 * client on every call, using the caller's timeout. Both register the scalars converter before
 * Gson, so endpoints typed Call<String> return the raw response body and the others are parsed
 * from JSON. Callers then execute or enqueue the returned Call objects themselves.
 */
package com.ixleto.thundervpn.api;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.logging.HttpLoggingInterceptor;

import retrofit2.Call;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.converter.scalars.ScalarsConverterFactory;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.POST;

import com.ixleto.thundervpn.network.response.AnnouncementsResponse;

public class ApiClient {
    /**
     * Set by the first buildRetrofit call and reused from then on; nothing sets it back to null.
     */
    private static Retrofit retrofit = null;


    /**
     * Only the url from the very first call takes effect; later calls get a service bound to that
     * same base url, whatever url they pass.
     */
    public static ApiService createService(String url){

        return buildRetrofit(url).create(ApiService.class);
    }

    /**
     * Use this when an endpoint needs a base url or timeout other than the shared one; each call
     * pays for a new client with its own connection pool.
     */
    public static ApiService createServiceWithTimeout(String url,long timeout){

        return buildRetrofitWithTimeout(url,timeout).create(ApiService.class);
    }


    // Shared instance; the interceptor is configured but not attached to the client.
    private static Retrofit buildRetrofit(String url){
        if (retrofit == null) {
            HttpLoggingInterceptor logging = new HttpLoggingInterceptor();
            logging.setLevel(HttpLoggingInterceptor.Level.NONE);

            // Connect, read and write each get 60 seconds, so a stalled call can wait that long in
            // each phase before it fails with a timeout.
            OkHttpClient okClient = new OkHttpClient.Builder()
                    .connectTimeout(60, TimeUnit.SECONDS)
                    .readTimeout(60, TimeUnit.SECONDS)
                    .writeTimeout(60, TimeUnit.SECONDS)
                    .build();

            // Retrofit requires the base url to end with a slash; relative endpoint paths such as
            // wxapi/login.php are resolved against it, so a base ending in /api/ yields
            // .../api/wxapi/login.php.
            retrofit = new Retrofit.Builder()
                    .baseUrl(url)
                    .client(okClient)
                    .addConverterFactory(ScalarsConverterFactory.create())
                    .addConverterFactory(GsonConverterFactory.create())
                    .build();


        }
         return retrofit;
    }


    // Builds a fresh instance each call; the shared one is left untouched.
    private static Retrofit buildRetrofitWithTimeout(String url,long timeout){
        HttpLoggingInterceptor logging = new HttpLoggingInterceptor();
        // With level NONE the attached interceptor passes requests through without logging; raise
        // the level here to see the traffic.
        logging.setLevel(HttpLoggingInterceptor.Level.NONE);

        // The timeout is in seconds and applies to each phase separately: passing 15 gives a
        // 15-second connect, read and write limit.
        OkHttpClient okClient = new OkHttpClient.Builder()
                .addInterceptor(logging)
                .connectTimeout(timeout, TimeUnit.SECONDS)
                .readTimeout(timeout, TimeUnit.SECONDS)
                .writeTimeout(timeout, TimeUnit.SECONDS)
                .build();

        // The converter order matches buildRetrofit, so both kinds of service parse responses the
        // same way.
        return new Retrofit.Builder()
                .baseUrl(url)
                .client(okClient)
                .addConverterFactory(ScalarsConverterFactory.create())
                .addConverterFactory(GsonConverterFactory.create())
                .build();
    }

    /**
     * Each method returns a Call that has not run yet. Every endpoint except getAnnouncements
     * comes back as a plain string, leaving any JSON for the caller to parse, while
     * getAnnouncements is parsed into AnnouncementsResponse by Gson.
     */
    public interface ApiService {
        /**
         * Fields go out as form parameters under the quoted keys.
         */
        @FormUrlEncoded
        @POST("wxapi/login.php")
        Call<String> login(
                @Field("client_type") String client_type,
                @Field("isp") String isp,
                @Field("username") String username,
                @Field("password") String password,
                @Field("nonce_str") String nonceStr,
                @Field("sign") String sign,
                @Field("token") String token

        );

        /**
         * The only endpoint with a typed response; a body that is not valid JSON fails conversion,
         * and the error goes to the caller instead of a result.
         */
        @GET("wxapi/announcements.php")
        Call<AnnouncementsResponse> getAnnouncements();


        @FormUrlEncoded
        @POST("wxapi/forgotPassword.php")
        Call<String> forgotPassword(
                @Field("client_type") String client_type,
                @Field("username") String username,
                @Field("sign") String sign
        );

        @FormUrlEncoded
        @POST("wxapi/checkVersionNo.php")
        Call<String> checkVersion(
                @Field("client_type") String client_type,
                @Field("appVersionNo") String version,
                @Field("nonce_str") String nonceStr,
                @Field("sign") String sign
        );

        @FormUrlEncoded
        @POST("wxapi/register.php")
        Call<String> register(
                @Field("client_type") String client_type,
                @Field("username") String username,
                @Field("password") String password,
                @Field("sign") String sign
        );

        @FormUrlEncoded
        @POST("wxapi/logout.php")
        Call<String> logout(
                @Field("client_type") String client_type,
                @Field("token") String token,
                @Field("nonce_str") String nonceStr,
                @Field("sign") String sign
        );

        @FormUrlEncoded
        @POST("wxapi/heartbeat.php")
        Call<String> heartbeat(
                @Field("client_type") String client_type,
                @Field("token") String token,
                @Field("nonce_str") String nonceStr,
                @Field("sign") String sign
        );

        @FormUrlEncoded
        @POST("wxapi/changePassword.php")
        Call<String> changePassword(
                @Field("client_type") String client_type,
                @Field("username") String username,
                @Field("password") String password,
                @Field("new_password") String newPassword,
                @Field("nonce_str") String nonceStr,
                @Field("sign") String sign
        );

        @FormUrlEncoded
        @POST("wxapi/getProductList.php")
        Call<String> getProductList(
                @Field("client_type") String client_type,
                @Field("token") String token,
                @Field("sign") String sign
        );

        @FormUrlEncoded
        @POST("wxapi/checkPromotion.php")
        Call<String> checkPromotion(
                @Field("client_type") String client_type,
                @Field("token") String token,
                @Field("productID") String productID,
                @Field("promotionCode") String promotionCode,
                @Field("sign") String sign
        );

        /**
         * The only path under the android folder; the product id and promotion code go out as pid
         * and promotioncode, not as the productID and promotionCode keys that checkPromotion uses.
         */
        @FormUrlEncoded
        @POST("wxapi/android/placeOrder.php")
        Call<String> placeOrder(
                @Field("client_type") String client_type,
                @Field("language") String language,
                @Field("username") String username,
                @Field("pid") String productID,
                @Field("promotioncode") String promotionCode,
                @Field("total_fee") String total_fee,
                @Field("currency") String currency,
                @Field("ordertime") String ordertime,
                @Field("nonce_str") String nonceStr,
                @Field("sign") String sign
        );

        @FormUrlEncoded
        @POST("wxapi/clientTicket.php")
        Call<String> submitTicket(
                @Field("client_type") String client_type,
                @Field("username") String username,
                @Field("subject") String subject,
                @Field("message") String message,
                @Field("nonce_str") String nonceStr,
                @Field("sign") String sign
        );

        @FormUrlEncoded
        @POST("wxapi/lowSpeedRes.php")
        Call<String> reportLowSpeed(
                @Field("client_type") String client_type,
                @Field("username") String username,
                @Field("isp") String ispID,
                @Field("sign") String sign
        );

        /**
         * Fetched as plain text through the scalars converter, with no form fields and no sign
         * value.
         */
        @GET("wxapi/gfwlist.acl")
        Call<String> getGfwList();

        @GET("wxapi/xt.php")
        Call<String> fetchPing();
    }
}

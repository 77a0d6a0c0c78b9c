package com.ixleto.thundervpn.api;

import com.github.shadowsocks.App;
import com.ixleto.thundervpn.R;

import retrofit2.Call;
import retrofit2.Retrofit;
import retrofit2.converter.scalars.ScalarsConverterFactory;
import retrofit2.http.GET;

/**
 * Services for the domain list, each on its own base URL from the string resources. A fresh
 * Retrofit is built per call, since ApiClient.createService keeps the first base URL it is given.
 */
public class ApiServiceFactory {

    public interface DomainService {
        @GET("domains")
        Call<String> getDomains();
    }

    public static DomainService primary() {
        return create(R.string.domain_list_primary_url);
    }

    public static DomainService backup() {
        return create(R.string.domain_list_backup_url);
    }

    private static DomainService create(int urlRes) {
        return new Retrofit.Builder()
                .baseUrl(App.app.getString(urlRes))
                .addConverterFactory(ScalarsConverterFactory.create())
                .build()
                .create(DomainService.class);
    }
}

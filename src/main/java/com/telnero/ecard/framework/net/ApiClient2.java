/*
 * Keeps one enum-backed Retrofit instance, built once in the constructor, that all API interfaces
 * share. Its OkHttp client runs an interceptor on every request: it reads the current access token
 * and, when one exists, adds it as an "accesstoken" header. Responses go through a lenient Jackson
 * mapper, and RxJava2 adapters let service methods return Rx types. Callers use INSTANCE and the
 * getters to obtain typed service proxies over this shared client.
 */
package com.telnero.ecard.framework.net;

import android.text.TextUtils;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.MapperFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.telnero.ecard.framework.api.TokenServiceManager;
import com.telnero.ecard.framework.net.api.FunctionCardApi;
import com.telnero.ecard.framework.net.api.UserConfigApi;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import retrofit2.converter.jackson.JacksonConverterFactory;

/**
 * Api Client Class
 */
public enum ApiClient2 {
    INSTANCE;

    /**
     * Assigned only in the constructor, so the getters below can use it without a null check once
     * INSTANCE exists.
     */
    Retrofit retrofit = null; //retrofit只负责接口的构造

    /*读取Access Token*/
    private String loadAccessToken() {
        //获得当前用户的access token
        // The same token every other request sends (TokenServiceManager's "token" preferences);
        // null before the first login.
        return TokenServiceManager.fetchAccessToken(false);
    }

    /**
     * Asks the shared Retrofit for a UserConfigApi implementation, so it uses the same client,
     * header interceptor and converter as every other service.
     */
    public UserConfigApi getAccountApi() {
        return retrofit.create(UserConfigApi.class);
    }

    public FunctionCardApi getCardApi() {
        return retrofit.create(FunctionCardApi.class);
    }

    /**
     * 配置okhttp
     */
    public OkHttpClient createHttpClient() {
        //配置http client
        return new OkHttpClient.Builder()
                //配置拦截器，在请求头上加上accesstoken
                .addInterceptor(new Interceptor() {
                    @Override
                    public Response intercept(Chain chain) throws IOException {
                        // A plain copy of the incoming request, sent unchanged when there is no
                        // token.
                        Request original = chain.request().newBuilder().build();
                        // The token is read on each request rather than once at build time, so a
                        // token saved after startup is used without rebuilding the client.
                        String accessToken = loadAccessToken();
                        Request request;
                        // TextUtils.isEmpty treats null and "" alike, so requests made before
                        // login carry no accesstoken header.
                        if (!TextUtils.isEmpty(accessToken)) {
                            request = chain.request()
                                .newBuilder()
                                .addHeader("accesstoken", accessToken) //配置access token
                                .build();
                        } else {
                            request = original;
                        }
                        return chain.proceed(request);
                    }
                })
                .build();
    }



    ApiClient2() {
        ObjectMapper mapper = new ObjectMapper();
        // A single JSON object where a list is expected is read as a one-element list, unknown
        // fields are skipped instead of failing, and property names match regardless of case.
        mapper.configure(DeserializationFeature.ACCEPT_SINGLE_VALUE_AS_ARRAY, true);
        mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        mapper.configure(MapperFeature.ACCEPT_CASE_INSENSITIVE_PROPERTIES, true);
        // A "/" is appended because Retrofit resolves relative endpoint paths against a base URL
        // that ends in a slash.
        retrofit = new Retrofit.Builder()
                .baseUrl(ApiEndpoints.baseUrl + "/")
                .client(createHttpClient())
                .addConverterFactory(JacksonConverterFactory.create(mapper))
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .build();
    }
}

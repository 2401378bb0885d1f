/*
 * Retrofit interface for the OAuth2 access_token call: every map entry is sent as a query
 * parameter, and the parsed WXAccessToken comes back as an RxJava Observable.
 */
package com.dalvorio.sdk.http.service;

import com.dalvorio.sdk.javabean.account.WXAccessToken;

import java.util.Map;

import retrofit2.http.GET;
import retrofit2.http.QueryMap;

import rx.Observable;

public interface ThirdRequestService {
    @GET("sns/oauth2/access_token")
    Observable<WXAccessToken> getAccessToken(@QueryMap Map<String, String> map);
}

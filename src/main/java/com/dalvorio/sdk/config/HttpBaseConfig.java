/*
 * Holds base host URLs for the app service and the WeChat API.
 */
package com.dalvorio.sdk.config;

public class HttpBaseConfig {
    public static final String HOST = "http://www.books-service.example";
    public static final String WX_ACCESS_TOKEN_HOST = "https://api.weixin.qq.com";
}

package com.dalvorio.sdk.javabean.account;

/**
 * The answer of WeChat's OAuth token call (ThirdRequestService.getAccessToken).
 */
public class WXAccessToken {
}

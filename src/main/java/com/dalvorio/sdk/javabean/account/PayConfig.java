package com.dalvorio.sdk.javabean.account;

/**
 * The base of the payment configurations (WXPayConfig).
 */
public class PayConfig {
}

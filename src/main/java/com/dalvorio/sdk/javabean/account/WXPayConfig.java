package com.dalvorio.sdk.javabean.account;

/**
 * Declares no members of its own, so it behaves exactly as PayConfig.
 */
public class WXPayConfig extends PayConfig {
}

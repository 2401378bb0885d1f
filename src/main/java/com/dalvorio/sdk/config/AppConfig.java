/*
 * Holds a compile-time DEBUG switch, fixed to false.
 */
package com.dalvorio.sdk.config;

public class AppConfig {
    public static final boolean DEBUG = false;
}

/*
 * Offers a static open() hook whose body does nothing.
 */
package com.dalvorio.opds;

public class OpenNetworkStrictMode {
    public static void open() {
    }
}

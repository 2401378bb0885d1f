/*
 * Static helpers that pass text to A.log, one wrapping it in equals-sign banners.
 */
package com.dalvorio.sdk.tools;

import com.dalvorio.books.A;

public class LogTools {
    public static final String TAG_ACCOUNT = "account";

    public static void showLog(String TAG, String tmp) {
        A.log(  "======" + tmp + "======");
    }

    public static void showLogH(String tmp) {
        A.log(tmp);
    }
}

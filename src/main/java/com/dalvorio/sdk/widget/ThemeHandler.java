/*
 * Holds a static list of theme-change observers and calls each one's onThemeChange when
 * changeTheme or setTheme runs; the two methods notify identically.
 */
package com.dalvorio.sdk.widget;

import android.content.Context;

import java.util.ArrayList;

public class ThemeHandler {
    public static final int THEME_DAY = 0;
    public static final int THEME_NIGHT = 1;

    /**
     * Duplicates are allowed: a listener added twice is notified twice, and removeListener drops
     * one copy.
     */
    private static ArrayList<ThemeChangeListener> listeners = new ArrayList<>(5);

    static public void init(Context context) {
    }

    /**
     * 切换主题
     */
    static public void changeTheme() {
        // Callbacks must not add or remove listeners, since this loop iterates the live list.
        for (ThemeChangeListener listener : listeners)
            listener.onThemeChange();
    }

    /**
     * 加载主题
     */
    static public void setTheme() {
        for (ThemeChangeListener listener : listeners)
            listener.onThemeChange();
    }

    /**
     * 添加换肤观察者
     */
    static public void addListener(ThemeChangeListener listener) {
        listeners.add(listener);
    }

    /**
     * 移除换肤观察者
     */
    static public void removeListener(ThemeChangeListener listener) {
        listeners.remove(listener);
    }


    public interface ThemeChangeListener {
        void onThemeChange();
    }
}

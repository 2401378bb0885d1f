/*
 * Follows the same lifecycle order as BaseAccountActivity: it picks the theme from
 * A.mainNightTheme and subscribes to ThemeHandler before initView, initParam and initData,
 * forwards theme changes to changeTheme, and unsubscribes in onDestroy. It also colours the status
 * bar to match the theme and drops startActivity calls that come too soon after the previous one.
 */
package com.dalvorio.sdk;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.dalvorio.books.A;
import com.dalvorio.moonreaderpj.R;
import com.dalvorio.sdk.widget.ThemeHandler;

public abstract class BaseActivity extends AppCompatActivity implements ThemeHandler.ThemeChangeListener {
    /**
     * Time of the last start that went through; because it begins at 0, the first call always
     * passes.
     */
    private long lastClick = 0;

    protected abstract void changeTheme();

    protected abstract void initData();

    protected abstract void initParam();

    protected abstract void initView();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initTheme();
        initView();
        initParam();
        initData();
    }

    // Ignores activity starts within one second of the previous one
    @Override
    public void startActivity(Intent intent) {
        // Example: a last start at 5000 ms and a new call at 5600 ms give 600, so the intent is
        // dropped silently and lastClick stays unchanged.
        if (Math.abs(System.currentTimeMillis() - this.lastClick) >= 1000) {
            this.lastClick = System.currentTimeMillis();
            super.startActivity(intent);
        }
    }

    private void initTheme() {
        ThemeHandler.addListener(this);
        if (!A.mainNightTheme) {
            setTheme(R.style.AppThemeDay);
        } else {
            setTheme(R.style.AppThemeNight);
        }
        // setStatusBarColor exists only from API 21; night uses dark grey and day uses blue.
        if (Build.VERSION.SDK_INT >= 21) {
            getWindow().addFlags(Integer.MIN_VALUE);
            getWindow().setStatusBarColor(getResources().getColor(A.mainNightTheme ? android.support.v7.appcompat.R.color.material_grey_850 : R.color.material_blue_800));
        }
    }

    @Override
    public void onThemeChange() {
        changeTheme();
    }

    @Override
    protected void onDestroy() {
        ThemeHandler.removeListener(this);
        super.onDestroy();
    }
}

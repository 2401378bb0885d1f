/*
 * Template for account screens. onCreate applies the day or night theme from A.mainNightTheme,
 * subscribes to ThemeHandler, then runs the subclass hooks initView, initParam and initData in
 * that order. A theme change is forwarded to changeTheme, and onDestroy unsubscribes again.
 */
package com.dalvorio.sdk;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.dalvorio.books.A;
import com.dalvorio.moonreaderpj.R;
import com.dalvorio.sdk.widget.ThemeHandler;

public abstract class BaseAccountActivity extends AppCompatActivity implements ThemeHandler.ThemeChangeListener {
    protected abstract void changeTheme();

    protected abstract void initData();

    protected abstract void initParam();

    protected abstract void initView();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The theme is set before initView so that any layout the subclass inflates there uses it.
        initTheme();
        initView();
        initParam();
        initData();
    }

    private void initTheme() {
        ThemeHandler.addListener(this);
        if (!A.mainNightTheme) {
            setTheme(R.style.AppThemeDay);
        } else {
            setTheme(R.style.AppThemeNight);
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

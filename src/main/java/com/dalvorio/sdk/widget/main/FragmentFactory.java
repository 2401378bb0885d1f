package com.dalvorio.sdk.widget.main;

import android.app.Activity;
import android.app.Fragment;

import com.dalvorio.sdk.widget.main.fragment.BaseFragment;

import java.util.HashMap;

/**
 * Makes the pages of the store tab (one per radio button of main_cn) once and keeps them, keyed
 * by the button's id as text, which is also the tag ActivityMain adds each page under.
 */
public class FragmentFactory {
	/**
	 * Keyed by the radio button's id as text, the same tag the page is added under, so the two can
	 * be matched.
	 */
	private final HashMap<String, BaseFragment> fragments = new HashMap<String, BaseFragment>();

	/** activity: the main screen the pages are shown in. */
	public FragmentFactory(Activity activity) {
	}

	/** The page of the checked radio button; made on the first call, then the same one. */
	public Fragment getInstanceByIndex(int checkedRadioId) {
		String tag = String.valueOf(checkedRadioId);
		BaseFragment f = fragments.get(tag);
		// Made only on the first request for an id; later calls return the same page and keep its
		// state.
		if (f == null) {
			f = new BaseFragment();
			fragments.put(tag, f);
		}
		return f;
	}

	/** Every page made so far, by tag. */
	public HashMap<String, BaseFragment> getFragments() {
		return fragments;
	}

	/** Re-colours every page for the current day or night theme. */
	public void changeTheme() {
		// Pages whose view is destroyed are skipped inside BaseFragment.changeTheme, because their
		// root is null.
		for (BaseFragment f : fragments.values())
			f.changeTheme();
	}
}

package com.dalvorio.sdk.widget.main.fragment;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.dalvorio.books.A;

/**
 * A page of the store tab of the main screen (ActivityMain.show_main_cn): a frame in the main
 * screen's day or night colours that the store pages fill.
 */
public class BaseFragment extends Fragment {
	protected View root;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		root = new FrameLayout(inflater.getContext());
		// Coloured as soon as it is made, so a page created after a theme switch still shows the
		// current colours.
		changeTheme();
		return root;
	}

	@Override
	public void onDestroyView() {
		// Cleared so that FragmentFactory.changeTheme, which reaches every page, does nothing for
		// a page that has no view.
		root = null;
		super.onDestroyView();
	}

	/** Re-colours the page after the main screen switched between day and night. */
	public void changeTheme() {
		if (root != null) root.setBackgroundColor(A.mainNightTheme ? 0xff606060 : 0xffF5F5F5);
	}
}

/*
 * Abstract base for fragments hosted in MainDrawerActivity: it caches the host after onCreate and
 * a class-name tag, and leaves onClick to subclasses.
 */
package com.evvetix.user.fragments;

import android.os.Bundle;
import android.view.View;

import com.evvetix.user.MainDrawerActivity;
import com.evvetix.user.utils.LogUtils;

public abstract class BaseFragment extends androidx.fragment.app.Fragment implements View.OnClickListener  {
	protected MainDrawerActivity activity;
	public String tag = getClass().getSimpleName();


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The cast throws if the host is another activity type; activity stays null before
		// onCreate.
		activity = (MainDrawerActivity) getActivity();
	}

	@Override
	public void onDestroy() {
		try {
			// Exceptions from the superclass teardown are logged and swallowed.
			super.onDestroy();
		}catch (Exception e){
			LogUtils.logException("Base Fragment",e);
		}
	}
}

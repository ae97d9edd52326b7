/*
 * Entry screen for signing in. When a cached user is present it forwards to DestinationsActivity
 * and finishes; on a fresh start it also puts LoginFragment in login_container. Fragments call
 * onFragmentInteraction to move forward, and each step adds a back-stack entry that onBackPressed
 * pops.
 */
package com.welravik.travelapp.views.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;

import com.appsee.Appsee;
import com.crashlytics.android.Crashlytics;
import com.welravik.travelapp.R;
import com.welravik.travelapp.controllers.CashManager;
import com.welravik.travelapp.controllers.interfaces.OnFragmentInteractionListener;
import com.welravik.travelapp.views.fragments.LoginFragment;

import io.fabric.sdk.android.Fabric;

public class LoginActivity extends AppCompatActivity implements OnFragmentInteractionListener {
	/**
	 * Holds this class's fully qualified name.
	 */
	public static final String SHARED_TEXT = LoginActivity.class.getName();
	private Fragment mFragment;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        // Crash reporting and session recording start before the layout is set or any redirect
        // happens.
        Fabric.with(this, new Crashlytics());
        Appsee.start("YOUR_APPSEE_API_KEY");
		setContentView(R.layout.activity_login);
		if (CashManager.getInstance().getUserInfo()!= null){
			startActivity(new Intent(LoginActivity.this, DestinationsActivity.class));
			finish();
		}
        // Skipped on recreation, because this class keeps the default state saving, which restores
        // the fragments and back stack itself.
        if (savedInstanceState == null) {
			mFragment = new LoginFragment();
			FragmentTransaction mTransaction = getSupportFragmentManager().beginTransaction();
			mTransaction.add(R.id.login_container, mFragment).addToBackStack(mFragment.getClass().getName());
			mTransaction.commit();
		}
		hideVirtualKeyBoard();
	}

	public void hideVirtualKeyBoard() {
		InputMethodManager imm = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(getWindow().getDecorView().getRootView().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
	}

	public void finishActivity() {
		finish();
	}

	@Override
	public void onFragmentInteraction(Fragment fragment, boolean addToBackStack) {
		hideVirtualKeyBoard();
		getSupportFragmentManager().beginTransaction().replace(R.id.login_container, fragment).addToBackStack(fragment.getClass().getName()).commit();
	}

	@Override
	public void onBackPressed() {
		// With one entry and LoginFragment on top, Back closes the activity; with one entry and
		// any other fragment, the press is not handled; with more entries, only the top fragment
		// is popped.
		if (getSupportFragmentManager().getBackStackEntryCount() == 1) {
			Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.login_container);
			if (fragment instanceof LoginFragment) {
				getSupportFragmentManager().popBackStack();
				finish();
			}
		} else
			getSupportFragmentManager().popBackStack();

	}
}

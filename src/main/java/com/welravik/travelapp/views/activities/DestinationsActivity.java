/*
 * Hosts the destinations screens in the main_fragment container and records the display size in
 * MyController on creation. It fills the container with a CountryFragment when the city_name and
 * city_id extras are present, or with a MainFragment otherwise. The first fragment is added to the
 * back stack, so one entry means the user is on the starting screen. onBackPressed turns that case
 * either into a fresh destinations screen or into closing the activity.
 */
package com.welravik.travelapp.views.activities;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Point;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.Display;

import com.welravik.travelapp.R;
import com.welravik.travelapp.controllers.interfaces.OnFragmentInteractionListener;
import com.welravik.travelapp.controllers.modelsControllers.UserController;
import com.welravik.travelapp.controllers.viewControllers.MyController;
import com.welravik.travelapp.views.customviews.BottomBar;
import com.welravik.travelapp.views.fragments.CountryFragment;
import com.welravik.travelapp.views.fragments.MainFragment;

public class DestinationsActivity extends BaseActivity  implements OnFragmentInteractionListener {

	private Fragment mFragment;
    private String mCityName;
    private String mCityId;
    private String mCityGps;
    private String mCityImage;
    /**
     * Static handle that BaseActivity.loginAgain uses to finish this screen. It is set whenever
     * the container is filled, after a recreation too, and cleared when that instance is destroyed.
     */
    public static Activity myDestinationActivity=null;

    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main_fragment);
        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        // Static fields, so every later reader sees the display size as of the latest creation of
        // this screen.
        MyController.ScreenWidth=size.x;
        MyController.ScreenHeight=size.y;
		bottomBar=(BottomBar)findViewById(R.id.baseActivity_bottomBar);
		showBottomBar(true);
		hideVirtualKeyBoard();
		// BaseActivity saves no state, so the container is filled whenever it is empty, after a
		// recreation too.
		if (getSupportFragmentManager().findFragmentById(R.id.main_fragment) == null) {
            myDestinationActivity=this;
            // Both extras must be present; city_gps and city_image are optional and may pass null
            // on to the fragment.
            if(getIntent().getStringExtra("city_name") != null && getIntent().getStringExtra("city_id") != null) {
                mCityName = getIntent().getStringExtra("city_name");
                mCityId = getIntent().getStringExtra("city_id");
                mCityGps = getIntent().getStringExtra("city_gps");
                mCityImage = getIntent().getStringExtra("city_image");
                if (mCityName != null && mCityId != null)
                    mFragment = CountryFragment.newInstance(mCityName, mCityId, mCityGps, mCityImage);
            }

            else
                mFragment = MainFragment.newInstance();

			FragmentTransaction mTransaction = getSupportFragmentManager().beginTransaction();
			mTransaction.add(R.id.main_fragment, mFragment).addToBackStack(mFragment.getClass().getName());
			mTransaction.commit();
		}
        UserController.init(DestinationsActivity.this);
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Compared with this so that an older instance destroyed after a newer one was created
		// does not wipe the newer handle. This happens when onBackPressed starts a fresh screen
		// and then finishes.
		if (myDestinationActivity == this)
			myDestinationActivity = null;
	}

	@Override
	protected int getViewID() {
		return BottomBar.view_destination;
	}


	@Override
	public void onFragmentInteraction(Fragment fragment, boolean addToBackStack) {
		hideVirtualKeyBoard();
         // Each swap replaces the container's content and adds a back-stack entry named after the
         // fragment class, so Back returns to the previous fragment.
         getSupportFragmentManager().
                 beginTransaction().
                 replace(R.id.main_fragment, fragment).
                 addToBackStack(fragment.getClass().getName()).
                 commit();
    }
    @Override
    public void onBackPressed() {
        // Replaces BaseActivity's rule without calling it. Example: a screen opened on a city
        // shows a CountryFragment with one entry; Back starts a new DestinationsActivity without
        // extras, which opens MainFragment, and finishes this one. On any other fragment with one
        // entry, Back closes the activity.
        if (getSupportFragmentManager().getBackStackEntryCount()==1){
            Fragment fragment = getSupportFragmentManager().
                    findFragmentById(R.id.main_fragment);
            if (fragment instanceof CountryFragment){
               startActivity(new Intent(
                       DestinationsActivity.this,
                       DestinationsActivity.class));
                finish();
            }else{
                getSupportFragmentManager().popBackStack();
                finish();
            }
        }else{
            // With two or more entries, only the top fragment is popped and the activity stays
            // open.
            getSupportFragmentManager().popBackStack();

        }
    }
}

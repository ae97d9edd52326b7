/*
 * onCreate inflates the shared layout, binds the header, bottom bar and progress bar to inherited
 * fields, then places the subclass's root fragment; after that, every fragment passed to
 * onFragmentInteraction is added the same way. Subclasses supply only the root fragment and their
 * bottom bar id through getViewID.
 */
package com.welravik.travelapp.views.activities;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.widget.ProgressBar;

import com.welravik.travelapp.R;
import com.welravik.travelapp.controllers.interfaces.OnFragmentInteractionListener;
import com.welravik.travelapp.views.customviews.BottomBar;
import com.welravik.travelapp.views.customviews.HeaderBar;

/**
 * A bottom bar tab in layout activity_base. The root fragment is the first Content_Fragment entry,
 * so back on it closes the screen; every screen a fragment opens goes on the back stack.
 */
public abstract class BaseTabActivity extends BaseActivity implements OnFragmentInteractionListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_base);
        // These lookups must follow setContentView; before it, findViewById returns null.
        headerBar = (HeaderBar) findViewById(R.id.baseActivity_headerBar);
        bottomBar = (BottomBar) findViewById(R.id.baseActivity_bottomBar);
        progressBar = (ProgressBar) findViewById(R.id.baseActivity_progressBar);
        // BaseActivity saves no state, so the container is filled whenever it is empty.
        if (getSupportFragmentManager().findFragmentById(R.id.baseActivity_container) == null)
            addContentFragment(newRootFragment(), true);
    }

    /**
     * The tab's first screen.
     */
    protected abstract Fragment newRootFragment();

    @Override
    public void onFragmentInteraction(Fragment fragment, boolean stopLoading) {
        // stopLoading does not affect this class: every fragment is added with true, like the
        // root.
        addContentFragment(fragment, true);
    }
}

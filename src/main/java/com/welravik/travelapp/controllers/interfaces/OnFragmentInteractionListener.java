/*
 * Callback for a fragment to report to its host, with a flag about stopping loading.
 */
package com.welravik.travelapp.controllers.interfaces;

import android.support.v4.app.Fragment;

public interface OnFragmentInteractionListener {
    void onFragmentInteraction(Fragment fragment, boolean stopLoading);
}

/*
 * Base for the app's fragments, built on RxFragment so subclasses can bind their subscriptions to
 * the fragment lifecycle. Its helpers forward title, keyboard, loading and fragment requests to
 * the host activity. Most of them go through getBaseActivity, which returns null when the host is
 * not a BaseActivity, and in that case those calls do nothing.
 */
package com.welravik.travelapp.views.fragments;

import android.support.v4.app.Fragment;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;

import com.welravik.travelapp.views.activities.BaseActivity;
import com.trello.rxlifecycle.components.support.RxFragment;

public class BaseFragment extends RxFragment {
    /**
     * getClass() returns the runtime subclass, so each fragment gets its own tag, such as
     * "ChatFragment".
     */
    public final String TAG = getClass().getSimpleName();

    public void setTitle(int stringResID) {
        getActivity().setTitle(getString(stringResID));

    }

    /**
     * color goes straight into ForegroundColorSpan, which expects a colour value, so callers
     * pass a resolved colour, not a resource id.
     */
    public void setTitle(int stringResID , int color) {
// Initialize a new SpannableString instance
        SpannableString ss = new SpannableString(getString(stringResID));;

// Apply ForegroundColorSpan to the whole spannable text
        ss.setSpan(
                new ForegroundColorSpan(color),
                0,
                ss.length(),
                0
        );

        // The span runs from 0 to the full length, so the whole title takes the colour.
        getActivity().setTitle(ss);

    }

    public void setTitle(Spanned ss) {
        getActivity().setTitle(ss);
    }

    public void showVirtualKeyboard() {
        if (getBaseActivity() != null)
            getBaseActivity().showVirtualKeyBoard();
    }

    public void hideVirtualKeyboard() {
        if (getBaseActivity() != null)
            getBaseActivity().hideVirtualKeyBoard();
    }

    /**
     * Does nothing while the fragment has no activity; otherwise it casts the host to
     * BaseActivity.
     */
    public void addFragment(Fragment fragment, boolean hasAnimation) {
        if (getActivity() != null) {
            ((BaseActivity) getActivity()).addContentFragment(fragment, hasAnimation);
        }
    }

    protected BaseActivity getBaseActivity() throws NullPointerException{
        return getActivity() instanceof  BaseActivity ? ((BaseActivity)getActivity()) : null;
    }

    protected void showLoading(boolean show){
        if(getBaseActivity() != null)
            getBaseActivity().showLoading(show);
    }

    /**
     * Subclasses call super first, so the header's bottom line is turned back on before they make
     * their own header changes.
     */
    @Override
    public void onResume(){
        super.onResume();
        getBaseActivity().setHeaderBottomLineVisibility(true);

    }
}

/*
 * Validates the form, posts email and password through MyController.callApi, and on a success
 * status stores the result in CashManager, opens DestinationsActivity and finishes the host. Any
 * other status shows the server's reason as a toast. The host must implement
 * OnFragmentInteractionListener, checked in onAttach; the forgot link hands a
 * ForgetPasswordFragment to it. The swipe layout goes along with each request.
 */
package com.welravik.travelapp.views.fragments;

import android.content.Context;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.welravik.travelapp.R;
import com.welravik.travelapp.controllers.CashManager;
import com.welravik.travelapp.controllers.interfaces.OnFragmentInteractionListener;
import com.welravik.travelapp.controllers.interfaces.OnResponseListener;
import com.welravik.travelapp.controllers.viewControllers.MyController;
import com.welravik.travelapp.models.login_registeration.LoginResponse;
import com.welravik.travelapp.views.activities.DestinationsActivity;
import com.welravik.travelapp.views.activities.LoginActivity;

import java.util.HashMap;

/**
 * Email and password log in. The stored result is what CashManager.getUserInfo reads back.
 */
public class LoginFragment extends Fragment {
    /**
     * Set in onAttach and cleared in onDetach; only the forgot-password link uses it.
     */
    private OnFragmentInteractionListener mListener;
    private SwipeRefreshLayout mSwipeLayout;
    private EditText email_ed, password_ed;
    private Button login_bt;

    /**
     * Empty public constructor, which the fragment framework needs to recreate this fragment from
     * saved state.
     */
    public LoginFragment() {
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_login, container, false);
        initUI(view);
        return view;
    }

    private void initUI(View view) {
        //swipe layout that shows the loading indicator
        mSwipeLayout = (SwipeRefreshLayout) view.findViewById(R.id.login_swipe);
        mSwipeLayout.setColorSchemeResources(android.R.color.holo_blue_bright, android.R.color.holo_green_light, android.R.color.holo_orange_light, android.R.color.holo_red_light);
        // A manual pull-down ends the spinner again at once, so the user cannot start a refresh by
        // hand; the same layout is handed to callApi in login().
        mSwipeLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                mSwipeLayout.setRefreshing(false);
            }
        });

        email_ed = (EditText) view.findViewById(R.id.login_email_ed);
        password_ed = (EditText) view.findViewById(R.id.login_password_ed);
        login_bt = (Button) view.findViewById(R.id.login_bt);
        login_bt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Invalid input only marks fields red; no request is sent then.
                if (isValidInput()) {
                    login();
                }
            }
        });

        TextView forgot_tv = (TextView) view.findViewById(R.id.login_forgot_tv);
        forgot_tv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mListener.onFragmentInteraction(new ForgetPasswordFragment(), true);
            }
        });
    }

    private void login() {
        // Values are sent exactly as typed, without trimming.
        HashMap<String, String> mParams = new HashMap<>();
        mParams.put("email", email_ed.getText().toString());
        mParams.put("password", password_ed.getText().toString());
        // callApi parses the reply into LoginResponse, the class given here, before onResponse
        // receives it.
        MyController.getInstance(getActivity()).callApi("https://api.example/travel/public/index.php/login", mParams, LoginResponse.class, new OnResponseListener() {
            @Override
            public void onResponse(Object object) {
                // The reply can arrive after the screen is gone.
                if (object != null && getActivity() != null) {
                    LoginResponse response = (LoginResponse) object;
                    // Only the exact status "success" logs in; any other status string leads to
                    // the toast below.
                    if (response.getResponseMsg().getStatus().equals("success")) {
                        // Stored under LoginActivity.SHARED_TEXT, the same key JobTestBase.logIn
                        // writes to when it signs a user in.
                        CashManager.getInstance().saveObject(response.getResponseMsg().getResult(), LoginActivity.SHARED_TEXT);
                        startActivity(new Intent(getActivity(), DestinationsActivity.class));
                        // Finishing the host takes the login screen off the back stack, so back
                        // from DestinationsActivity does not return here.
                        getActivity().finish();
                    } else {
                        Toast.makeText(getActivity(), response.getResponseMsg().getStatusReason(), Toast.LENGTH_LONG).show();
                    }
                }
            }
        }, mSwipeLayout);
    }

    private boolean isValidInput() {
        // Both fields are checked even when the first fails, so every bad field turns red at once.
        boolean isValid = true;
        // An email passes when it is non-empty and contains an @, e.g. "a@b" passes and "ab"
        // fails.
        if (TextUtils.isEmpty(email_ed.getText().toString()) || !isEmailValid(email_ed.getText().toString())) {
            email_ed.getBackground().setColorFilter(getResources().getColor(R.color.colorRed), PorterDuff.Mode.SRC_IN);
            isValid = false;
        }
        if (TextUtils.isEmpty(password_ed.getText().toString())) {
            password_ed.getBackground().setColorFilter(getResources().getColor(R.color.colorRed), PorterDuff.Mode.SRC_IN);
            isValid = false;
        }
        return isValid;
    }

    private boolean isEmailValid(String email) {
        // contains looks anywhere in the string, so the @ may stand at any position.
        return email.contains("@");
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Fails at attach time, so a host without the listener is reported before the form can be
        // used.
        if (context instanceof OnFragmentInteractionListener) {
            mListener = (OnFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Released so the fragment no longer refers to the activity it was attached to.
        mListener = null;
    }
}

/*
 * Collects an email address, checks it loosely, and posts it to a password-reset endpoint through
 * MyController.callApi. The swipe layout is passed along with the call. A "success" status moves
 * on to PasswordVerificationFragment through the host's OnFragmentInteractionListener; any other
 * status shows the server's statusReason in a toast. The listener is captured in onAttach and
 * cleared in onDetach, so the host activity must implement it. A click and a touch-mode focus on
 * the send button both run the same validate-then-send path.
 */
package com.welravik.travelapp.views.fragments;

import android.content.Context;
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
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.welravik.travelapp.R;
import com.welravik.travelapp.controllers.interfaces.OnFragmentInteractionListener;
import com.welravik.travelapp.controllers.interfaces.OnResponseListener;
import com.welravik.travelapp.controllers.viewControllers.MyController;
import com.welravik.travelapp.models.login_registeration.ForgetResponse;

import java.util.HashMap;

public class ForgetPasswordFragment extends Fragment {
    private OnFragmentInteractionListener mListener;
    private SwipeRefreshLayout mSwipeLayout;
    private EditText email_ed;
    private Button send_bt;

    public ForgetPasswordFragment() {
    }


    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_forgetpassword, container, false);
        initUI(view);
        return view;
    }

    private void initUI(View view) {
        LinearLayout toolbarLayout = (LinearLayout) view.findViewById(R.id.toolbar_back_layout);
        toolbarLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Pops the activity's back stack, returning to whichever fragment was shown before
                // this one.
                getActivity().getSupportFragmentManager().popBackStack();
            }
        });

        TextView txt_title = (TextView) view.findViewById(R.id.toolbar_title);
        txt_title.setTextColor(getActivity().getResources().getColor(R.color.buttonBackground));
        txt_title.setText(R.string.forgotPasswrod_title);
        // Only a tap that focuses it goes back, as with the send button below.
        toolbarLayout.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                if (b && view.isInTouchMode())
                    getActivity().getSupportFragmentManager().popBackStack();

            }
        });

        //SwipeRefresh

        mSwipeLayout = (SwipeRefreshLayout) view.findViewById(R.id.forget_swipe);
        mSwipeLayout.setColorSchemeResources(android.R.color.holo_blue_bright, android.R.color.holo_green_light, android.R.color.holo_orange_light, android.R.color.holo_red_light);
        mSwipeLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Pulling to refresh has nothing to reload on this screen, so the indicator is
                // stopped at once; the layout is still handed to callApi in sendEmail.
                mSwipeLayout.setRefreshing(false);
            }
        });

        email_ed = (EditText) view.findViewById(R.id.forget_email_ed);
        send_bt = (Button) view.findViewById(R.id.forget_send_bt);
        send_bt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Invalid input is never sent; by this point isValidInput has already tinted the
                // field red.
                if (isValidInput()) {
                    sendEmail();
                }

            }
        });
        // Only a tap that focuses the button sends, not a focus moved by keyboard or D-pad (their
        // click sends) nor a focus lost.
        send_bt.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                if (b && view.isInTouchMode() && isValidInput()) {
                    sendEmail();
                }
            }
        });
    }

    private void sendEmail() {
        HashMap<String, String> mParams = new HashMap<>();
        // The raw text is sent untrimmed, so " a@b " goes out with its spaces.
        mParams.put("email", email_ed.getText().toString());
        MyController.getInstance(getActivity()).callApi("https://api.example/public/index.php/reset_password", mParams, ForgetResponse.class, new OnResponseListener() {
            @Override
            public void onResponse(Object object) {
                // The callback can arrive after the fragment has been detached, when getActivity()
                // is null and mListener has been cleared; the response is then dropped rather than
                // touching a missing host.
                if (object != null && getActivity() != null) {
                    ForgetResponse response = (ForgetResponse) object;

                    // Exact, case-sensitive match: a status of "Success" takes the toast branch.
                    if (response.getResponseMsg().getStatus().equals("success")) {
                        mListener.onFragmentInteraction(new PasswordVerificationFragment(), true);
                    } else {
                        Toast.makeText(getActivity(), response.getResponseMsg().getStatusReason(), Toast.LENGTH_LONG).show();
                    }
                }
            }
        }, mSwipeLayout);
    }

    private boolean isValidInput() {
        boolean isValid = true;

        // Empty text fails first; any other text passes if it contains "@", so "a@" is accepted
        // and "ab" is rejected.
        if (TextUtils.isEmpty(email_ed.getText().toString()) || !isEmailValid(email_ed.getText().toString())) {
            // Tints the field's background red; nothing in this class resets the tint once the
            // input is corrected.
            email_ed.getBackground().setColorFilter(getResources().getColor(R.color.colorRed), PorterDuff.Mode.SRC_IN);
            isValid = false;

        }

        return isValid;
    }

    private boolean isEmailValid(String email) {
        return email.contains("@");
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host is required to implement the listener; any other host makes attaching fail at
        // once with a RuntimeException.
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
        mListener = null;
    }


}

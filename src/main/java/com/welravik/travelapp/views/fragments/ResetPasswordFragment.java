/*
 * Lets the logged-in user change the password. The header's left text acts as the save button, and
 * onClick checks the three fields before calling updatePassword with the new password first and
 * the old one second. Success pops the screen, and a failure shows a message or sends the user to
 * log in again.
 */
package com.welravik.travelapp.views.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.welravik.travelapp.R;
import com.welravik.travelapp.controllers.modelsControllers.UserController;
import com.welravik.travelapp.controllers.utilities.Logger;

import java.net.SocketException;

import rx.Subscriber;

public class ResetPasswordFragment extends BaseFragment implements View.OnClickListener {


    private EditText edit_oldPassword;
    private EditText edit_new;
    private EditText edit_confirm;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        View mainView = inflater.inflate(R.layout.confirm_password, container, false);
        edit_oldPassword = (EditText) mainView.findViewById(R.id.confirmPassword_edit_current);
        edit_new = (EditText) mainView.findViewById(R.id.confirmPassword_edit_new);
        edit_confirm = (EditText) mainView.findViewById(R.id.confirmPassword_edit_confirm);

        return mainView;


    }

    @Override
    public void onResume() {
        super.onResume();
        getBaseActivity().showHeaderView(true);
        // Registers this fragment as the listener for the header's save text, so onClick only ever
        // handles that tap.
        getBaseActivity().setHeaderLeftText(R.string.save,this );
        getBaseActivity().setHeaderTitle(getString(R.string.prompt_password));
    }


    @Override
    public void onClick(View view) {

        if (validate()) {

            showLoading(true);
            final String oldPassword = edit_oldPassword.getText().toString();
            String newPass = edit_new.getText().toString();
            // The argument order is the new password first, then the current one.
            UserController.getLoggedInUser().updatePassword(newPass, oldPassword).subscribe(new Subscriber<Void>() {
                @Override
                public void onCompleted() {
                    showLoading(false);

                    // On success the screen is popped back, unless the user has left it already.
                    if (getBaseActivity() != null)
                        getBaseActivity().onBackPressed();
                }

                @Override
                public void onError(Throwable e) {
                    showLoading(false);

                    // Each branch checks that the activity is still present, since the reply can
                    // arrive after the user has left the screen.
                    if (e instanceof SocketException && getBaseActivity() != null) {
                        getBaseActivity().showMessage(R.string.noInternet);
                    } else {

                        if("Token verification failed".equalsIgnoreCase(e.getLocalizedMessage()) && getBaseActivity() != null ){
                            getBaseActivity().loginAgain();
                        }else {
                            if (getBaseActivity() != null)
                                getBaseActivity().showMessage(e.getLocalizedMessage());
                        }
                    }
                    Logger.e(e);

                }

                @Override
                public void onNext(Void aVoid) {

                }
            });

        } else {
            getBaseActivity().showMessage(R.string.checkInfo);
        }

    }


    /**
     * All three fields must be non-empty, and the new and confirm fields must match exactly. For
     * example "abc" and "ABC" fail, because equals is case-sensitive.
     */
    private boolean validate() {
        if (edit_oldPassword.getText() == null || edit_oldPassword.getText().toString().equalsIgnoreCase("")) {
            return false;
        }
        if (edit_new.getText() == null || edit_new.getText().toString().equalsIgnoreCase("")) {
            return false;
        }

        if (edit_confirm.getText() == null || edit_confirm.getText().toString().equalsIgnoreCase("")) {
            return false;
        }
        if (!edit_new.getText().toString().equals(edit_confirm.getText().toString())) {
            return false;
        }

        return true;
    }
}

/*
 * Shared base for the app's screens: it initializes the user controller on creation and swaps
 * fragments into a common container. It also wraps the optional header, bottom and progress bars,
 * keyboard handling, alert dialogs and the camera permission request. Subclasses assign bottomBar,
 * headerBar and progressBar from their own layouts and supply getViewID, which onResume hands to
 * the bottom bar. The visibility helpers check the bars for null but the header setters do not, so
 * headerBar must be assigned before those are called.
 */
package com.welravik.travelapp.views.activities;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.util.Base64;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.welravik.travelapp.R;
import com.welravik.travelapp.controllers.adapters.DialogList;
import com.welravik.travelapp.controllers.modelsControllers.UserController;
import com.welravik.travelapp.controllers.utilities.Logger;
import com.welravik.travelapp.views.customviews.BottomBar;
import com.welravik.travelapp.views.customviews.HeaderBar;
import com.trello.rxlifecycle.components.support.RxAppCompatActivity;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;

public abstract class BaseActivity extends RxAppCompatActivity {

    /**
     * Back-stack name given to every entry that addContentFragment adds; clearBackStack pops by
     * this same name.
     */
    public static final String Content_Fragment = "Content_Fragment";
    public static final int PERMISSION_LOCATIONS = 1;
    public static final int CAMERA_CODE = 0;
    /**
     * Static, so all subclasses share it; it holds the simple class name of whichever activity ran
     * onCreate most recently.
     */
    public static String TAG;
    protected BottomBar bottomBar;
    protected ProgressBar progressBar;
    protected HeaderBar headerBar;
    /**
     * Set only when checkCameraPermission issues a request, and kept afterwards, so later results
     * for any request code reach the same listener.
     */
    private OnRequestPermissionListener permissionListener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TAG = getClass().getSimpleName();
        UserController.init(BaseActivity.this);
    }

    /**
     * Empty and without a super call, so nothing is written into outState here or by the framework
     * classes above, and fragment state is not carried over to a recreated activity.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Skipped when the subclass never assigned bottomBar; otherwise the bar receives this
        // screen's id on every resume, not only the first.
        if (bottomBar != null)
            bottomBar.setView(getViewID());
    }

    protected abstract int getViewID();

    public void hideVirtualKeyBoard() {
        InputMethodManager imm = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
        // Hides through the decor view's window token, so it works whichever view has focus; the
        // mode set next keeps the keyboard hidden when the window regains focus.
        imm.hideSoftInputFromWindow(getWindow().getDecorView().getRootView().getWindowToken(),
                InputMethodManager.HIDE_NOT_ALWAYS);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
    }

    public void showVirtualKeyBoard() {
        // Works only through the window's soft-input mode, unlike hideVirtualKeyBoard, which also
        // calls the input method manager directly.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
    }

    public void addContentFragment(Fragment fragment, boolean addToBackStack) {
        hideVirtualKeyBoard();
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        // Replace removes whatever fragment the container holds; the subclass layout must contain
        // baseActivity_container.
        fragmentTransaction.replace(R.id.baseActivity_container, fragment);
        if (addToBackStack)
            fragmentTransaction.addToBackStack(Content_Fragment);
        fragmentTransaction.commit();
    }

    @Override
    public void onBackPressed() {
        FragmentManager fm = getSupportFragmentManager();
        // With one entry left, popping it would leave an empty container, so the activity finishes
        // instead; with two or more, the platform pops the top entry.
        if (fm.getBackStackEntryCount() > 1) {
            super.onBackPressed();
        } else {
            finish();
        }
    }

    public void clearBackStack() {
        FragmentManager fm = getSupportFragmentManager();
        // Popping by name with the inclusive flag removes the topmost Content_Fragment entry,
        // everything above it, and the adjacent entries with that name. A stack filled only by
        // addContentFragment therefore ends up empty.
        if (fm.getBackStackEntryCount() > 0)
            fm.popBackStack(Content_Fragment, FragmentManager.POP_BACK_STACK_INCLUSIVE);
    }

    public void openUrlInBrowser(String url) {
        if (!url.startsWith("http://") && !url.startsWith("https://"))
            url = "http://" + url;
        Uri uriUrl = Uri.parse(url);
        Intent launchBrowser = new Intent(Intent.ACTION_VIEW, uriUrl);
        startActivity(launchBrowser);
    }

    public void showLoading(boolean value) {
        // Does nothing until a subclass assigns progressBar; GONE rather than INVISIBLE, so the
        // hidden bar frees its layout space.
        if (progressBar != null)
            if (value)
                progressBar.setVisibility(View.VISIBLE);
            else
                progressBar.setVisibility(View.GONE);

    }

    public void showMessage(int resID) {
        showMessage(getString(resID));
    }

    public void showMessage(String messageText) {
        // Every message goes through the non-cancelable alert below, so the user must press OK to
        // close it.
        showAlertDialog(messageText);

    }

    // *************************************header handle
    // methods*************************************************

    public void showHeaderView(boolean value) {
        if (headerBar != null)
            if (value)
                headerBar.setVisibility(View.VISIBLE);
            else
                headerBar.setVisibility(View.GONE);
    }

    public void setHeaderTitle(String title) {
        headerBar.setTitle(title);
    }

    public void setHeaderTitle(int resID) {
        headerBar.setTitle(resID);
    }

    public void setHeaderLeftImage(String url, boolean verified) {
        headerBar.setLeftImageURL(url, verified);
    }

    public void setHeaderLeftImage(int resID, View.OnClickListener onClickListener) {
        headerBar.setLeftImageResource(resID, onClickListener);
    }

    public void setLeftHeaderVisibility(boolean value) {
        headerBar.setLeftHeaderVisibility(value);
    }

    public void setHeaderLeftText(String text, View.OnClickListener onClickListener) {
        headerBar.setLeftViewText(text, onClickListener);
    }

    public void setHeaderLeftText(int resID, View.OnClickListener onClickListener) {
        headerBar.setLeftViewText(getString(resID), onClickListener);
    }

    public void setHeaderBottomLineVisibility(boolean value) {
        headerBar.setBottomLineVisibility(value);
    }

    public HeaderBar getHeaderBar() {
        return headerBar;
    }

    public DialogList showShareDialog(AdapterView.OnItemClickListener onItemClickListener) {
        // Options are added in the order camera, browse, location, so indexes 0, 1 and 2 of the
        // list passed to DialogList hold them in that order.
        List<String> list = new ArrayList<String>();
        list.add(getString(R.string.shareOptions_camera));
        list.add(getString(R.string.shareOptions_browse));
        list.add(getString(R.string.shareOptions_location));
        DialogList shareDialog = new DialogList(this);
        shareDialog.setList(list);
        shareDialog.setOnItemClickListener(onItemClickListener);
        shareDialog.setPositiveButton(getString(R.string.cancel), null);
        shareDialog.setListItemColor(Color.BLACK);
        shareDialog.show();
        return shareDialog;
    }

    public void showBottomBar(boolean value) {
        if (bottomBar != null)
            if (value)
                bottomBar.setVisibility(View.VISIBLE);
            else
                bottomBar.setVisibility(View.GONE);
    }

    public void showAlertDialog(String msg) {
        AlertDialog.Builder builder = new AlertDialog.Builder(BaseActivity.this);
        View dialogView = getLayoutInflater().inflate(R.layout.custom_alert, null);
        builder.setView(dialogView);
        // Back presses and outside taps do not dismiss it; only the OK button does.
        builder.setCancelable(false);
        Button okBt = (Button) dialogView.findViewById(R.id.alert_ok_bt);
        TextView msgTv = (TextView) dialogView.findViewById(R.id.alert_ok_tv);
        msgTv.setText(msg);
        final AlertDialog dialog = builder.create();
        okBt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    public void loginAgain() {
        AlertDialog.Builder builder = new AlertDialog.Builder(BaseActivity.this);
        View dialogView = getLayoutInflater().inflate(R.layout.custom_alert, null);
        builder.setView(dialogView);
        builder.setCancelable(false);
        Button okBt = (Button) dialogView.findViewById(R.id.alert_ok_bt);
        TextView msgTv = (TextView) dialogView.findViewById(R.id.alert_ok_tv);
        msgTv.setText(R.string.loginAgain);
        final AlertDialog dialog = builder.create();
        okBt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Subscribing is what starts the sign-out; no result or error handlers are
                // attached.
                UserController.signOut().subscribe();
                Intent intent = new Intent(BaseActivity.this, LoginActivity.class);
                // CLEAR_TOP with NEW_TASK closes the activities above an existing login screen in
                // the task instead of stacking a second one.
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                // The destinations screen is finished through its static handle so it does not
                // stay behind the login screen.
                if (DestinationsActivity.myDestinationActivity != null)
                    DestinationsActivity.myDestinationActivity.finish();

                startActivity(intent);
                dialog.dismiss();
                finish();
            }
        });

        dialog.show();
    }

    /**
     * Hashes each signing certificate of the app package with SHA and logs each result. It returns
     * "KeyHash:" plus the Base64 digest of the last certificate, or an empty string when the
     * package or algorithm lookup fails.
     */
    private String getShaKey() {
        String strRet = "";

        try {
            PackageInfo info = getPackageManager().getPackageInfo(
                    "com.welravik.travelapp",
                    PackageManager.GET_SIGNATURES);

            for (Signature signature : info.signatures) {
                MessageDigest md = MessageDigest.getInstance("SHA");
                md.update(signature.toByteArray());

                // Base64.DEFAULT appends a line break, so the returned text ends with a newline.
                strRet = "KeyHash:" + Base64.encodeToString(md.digest(), Base64.DEFAULT);
                Logger.e(">>>>>>>>>>>>", strRet);
            }
        } catch (PackageManager.NameNotFoundException | NoSuchAlgorithmException e) {
            Logger.e(e);
        }

        return strRet;
    }

    public boolean checkCameraPermission(OnRequestPermissionListener permissionListener) {
        // Returns true when the camera is already granted. Otherwise it issues the request, stores
        // the listener and returns false, and the answer arrives later in
        // onRequestPermissionsResult with CAMERA_CODE.
        boolean flag = true;
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.CAMERA)
                != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.CAMERA},
                    CAMERA_CODE);
            flag = false;
            this.permissionListener = permissionListener;
        }
        return flag;

    }

    public interface OnRequestPermissionListener {
        void requestPermissionResult(int permission, boolean granted);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only the first result is read; an empty array, as from an interrupted request, counts as
        // denied.
        boolean granted = false;
        if (grantResults.length > 0)
            granted = grantResults[0] == PackageManager.PERMISSION_GRANTED;
        // The listener receives the request code, not a permission name, and is called for every
        // request code this activity handles.
        if (permissionListener != null)
            permissionListener.requestPermissionResult(requestCode, granted);
    }
}

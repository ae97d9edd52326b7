/*
 * Contact screen where five icons and a logo open the agency's mail, site and social pages, and a
 * back arrow leaves. Mail goes to an external app through a SENDTO intent. The site, Instagram and
 * Snapchat open in an in-app WebViewFragment through addFragment. Twitter uses an external VIEW
 * intent when its app is installed and falls back to the web view otherwise.
 */
package com.welravik.travelapp.views.fragments;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.welravik.travelapp.R;
import com.welravik.travelapp.views.activities.BaseActivity;

public class ContactUsFragment extends BaseFragment implements View.OnClickListener{

    //*********** Views ***********//
    private View view;
    private ImageView mail_img, website_img, instagram_img, twitter_img, snapchat_img;

    private final String api_getMyImg = "https://api.appmaker.example/travel/public/index.php/get_my_image";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.contact_us, container, false);

        // Set up main views
        mail_img = (ImageView) view.findViewById(R.id.mail_img);
        website_img = (ImageView) view.findViewById(R.id.website_img);
        instagram_img = (ImageView) view.findViewById(R.id.instagram_img);
        twitter_img = (ImageView) view.findViewById(R.id.twitter_img);
        snapchat_img = (ImageView) view.findViewById(R.id.snapchat_img);

        mail_img.setOnClickListener(this);
        website_img.setOnClickListener(this);
        instagram_img.setOnClickListener(this);
        twitter_img.setOnClickListener(this);
        snapchat_img.setOnClickListener(this);

        // Set on click listeners
        LinearLayout logo = (LinearLayout) view.findViewById(R.id.logo);
        logo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The logo opens its site in whatever external app handles VIEW for the URL.
                Uri uri = Uri.parse("http://www.appmaker.example");
                Intent i = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(i);
            }
        });

        // Set on click listeners
        ImageView back = (ImageView) view.findViewById(R.id.back);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getBaseActivity().onBackPressed();
            }
        });

        return view;
    }

    /**
     * Returns null for any other host, in which case the back arrow's onBackPressed call throws
     * NullPointerException.
     */
    @Override
    protected BaseActivity getBaseActivity() throws NullPointerException {
        if (getActivity() instanceof BaseActivity)
            return (BaseActivity) getActivity();
        else
            return null;
    }

    @Override
    public void onClick(View v) {
        // Matches by view id, so each icon needs a distinct id in the layout.
        if (mail_img.getId() == v.getId()) {
            // SENDTO with a mailto: URI targets mail apps; the subject and body are prefilled with
            // fixed text.
            Intent email = new Intent(Intent.ACTION_SENDTO);
            email.setType("text/plain");
            email.putExtra(Intent.EXTRA_SUBJECT, "Subject of email");
            email.putExtra(Intent.EXTRA_TEXT, "Body of email");
            email.setData(Uri.parse("mailto:info@sampleagency.example"));
            email.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(email);
        } else if (website_img.getId() == v.getId()) {
            addFragment(WebViewFragment.newInstance("http://www.sampleagency.example/"),
                    true);
        } else if (instagram_img.getId() == v.getId()) {
            addFragment(WebViewFragment.newInstance("https://www.instagram.com/sampleagency/")
                    , true);
        } else if (twitter_img.getId() == v.getId()) {
            Intent i = null;
            try {
                // getPackageInfo throws when the app is not installed, which routes to the web
                // view; i then stays null, so no intent is started.
                getActivity().getPackageManager().getPackageInfo("com.twitter.android", 0);
                // The intent carries only the profile URL, so the system resolves it to whatever
                // handles that link.
                i = new Intent(Intent.ACTION_VIEW, Uri.parse("https://twitter.com/sampleagency"));
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            } catch (Exception e) {
                addFragment(WebViewFragment.newInstance("https://twitter.com/sampleagency"), true);
            }
            if (i != null) {
                startActivity(i);
            }
        } else if (snapchat_img.getId() == v.getId()) {
            addFragment(WebViewFragment.newInstance("https://www.snapchat.com/add/sampleagency"),true);
        }
    }
}

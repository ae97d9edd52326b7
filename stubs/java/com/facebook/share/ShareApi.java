/*
 * A stand-in for Facebook's ShareApi, for this project's build and tests. Posting straight to
 * Facebook needs its servers and a signed-in account, which this build has not: the callback hears
 * an error. (The stand-in ShareDialog can always show, so the app takes that way.)
 */
package com.facebook.share;

import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.share.model.SharePhotoContent;

public class ShareApi {

    public static void share(SharePhotoContent content, FacebookCallback<Sharer.Result> callback) {
        if (callback != null) {
            callback.onError(new FacebookException("Posting to Facebook is not available"));
        }
    }
}

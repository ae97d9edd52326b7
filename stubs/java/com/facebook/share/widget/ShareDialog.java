/*
 * A stand-in for Facebook's ShareDialog, for this project's build and tests: there is no Facebook
 * app to hand the content to, so the photo and its caption go to the system's share chooser
 * (ACTION_SEND), where a Facebook app, when installed, can take them.
 */
package com.facebook.share.widget;

import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;

import com.facebook.share.model.SharePhoto;
import com.facebook.share.model.SharePhotoContent;

public class ShareDialog {

    private final Fragment fragment;

    public ShareDialog(Fragment fragment) {
        this.fragment = fragment;
    }

    /** The system chooser can always show. */
    public static boolean canShow(Class<?> contentType) {
        return true;
    }

    public void show(SharePhotoContent content) {
        Intent send = new Intent(Intent.ACTION_SEND);
        send.setType("text/plain");
        if (!content.getPhotos().isEmpty()) {
            // Only the first photo is handed on; the real dialog shares every photo of the
            // content.
            SharePhoto photo = content.getPhotos().get(0);
            if (photo.getCaption() != null) {
                send.putExtra(Intent.EXTRA_TEXT, photo.getCaption());
            }
            if (photo.getBitmap() != null) {
                // The bitmap is handed on as a gallery image that other apps can read.
                String uri = MediaStore.Images.Media.insertImage(fragment.getActivity().getContentResolver(),
                        photo.getBitmap(), "share_" + System.currentTimeMillis(), photo.getCaption());
                if (uri != null) {
                    send.setType("image/*");
                    send.putExtra(Intent.EXTRA_STREAM, Uri.parse(uri));
                }
            }
        }
        fragment.startActivity(Intent.createChooser(send, null));
    }
}

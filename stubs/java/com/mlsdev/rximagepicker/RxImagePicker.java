/*
 * A stand-in for the RxImagePicker library, for this project's build and tests: starts the camera
 * or the gallery through HiddenActivity and emits the Uri of the image that comes back.
 */
package com.mlsdev.rximagepicker;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import rx.Observable;
import rx.subjects.PublishSubject;

public class RxImagePicker {

    /** The request waiting for HiddenActivity's result; one at a time. */
    private static PublishSubject<Uri> pending;

    private final Context context;

    private RxImagePicker(Context context) {
        this.context = context;
    }

    public static RxImagePicker with(Context context) {
        return new RxImagePicker(context);
    }

    /** Emits the picked image's Uri on the main thread and completes; a cancelled pick just completes. */
    public Observable<Uri> requestImage(Sources source) {
        pending = PublishSubject.create();
        Intent intent = new Intent(context, HiddenActivity.class);
        intent.putExtra(HiddenActivity.EXTRA_SOURCE, source.name());
        if (!(context instanceof android.app.Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
        return pending;
    }

    static void onResult(Uri uri, Throwable error) {
        PublishSubject<Uri> subject = pending;
        pending = null;
        if (subject == null) {
            return;
        }
        if (error != null) {
            subject.onError(error);
            return;
        }
        if (uri != null) {
            subject.onNext(uri);
        }
        subject.onCompleted();
    }
}

/*
 * A stand-in for the RxImagePicker library's converters, for this project's build and tests.
 */
package com.mlsdev.rximagepicker;

import android.content.Context;
import android.net.Uri;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import rx.Observable;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

/**
 * Offers only uriToFile; the library's RxImageConverters also has uriToBitmap, which this stub
 * lacks.
 */
public class RxImageConverters {

    /** Copies the content behind the uri into file on a worker thread; emits file on the main thread. */
    public static Observable<File> uriToFile(final Context context, final Uri uri, final File file) {
        final Context appContext = context.getApplicationContext();
        return Observable.create(new Observable.OnSubscribe<File>() {
            @Override
            public void call(Subscriber<? super File> subscriber) {
                try {
                    InputStream in = appContext.getContentResolver().openInputStream(uri);
                    if (in == null) {
                        throw new IOException("Cannot read " + uri);
                    }
                    try {
                        File parent = file.getParentFile();
                        if (parent != null) {
                            parent.mkdirs();
                        }
                        OutputStream out = new FileOutputStream(file);
                        try {
                            byte[] buffer = new byte[8192];
                            int read;
                            while ((read = in.read(buffer)) != -1) {
                                out.write(buffer, 0, read);
                            }
                        } finally {
                            out.close();
                        }
                    } finally {
                        in.close();
                    }
                    subscriber.onNext(file);
                    subscriber.onCompleted();
                } catch (IOException e) {
                    subscriber.onError(e);
                }
            }
        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread());
    }
}

/*
 * A stand-in for Twitter's TweetComposer, for this project's build and tests: the text and the
 * image go to the system's share chooser (ACTION_SEND), where a Twitter app, when installed, can
 * take them.
 */
package com.twitter.sdk.android.tweetcomposer;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

public class TweetComposer {

    public static class Builder {
        private final Context context;
        private String text;
        private Uri image;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder text(String text) {
            this.text = text;
            return this;
        }

        public Builder image(Uri image) {
            this.image = image;
            return this;
        }

        /**
         * The library's show() opens the Twitter app, or a web composer when the app is missing;
         * this one always opens a chooser.
         */
        public void show() {
            Intent send = new Intent(Intent.ACTION_SEND);
            send.setType(image != null ? "image/*" : "text/plain");
            if (text != null) {
                send.putExtra(Intent.EXTRA_TEXT, text);
            }
            if (image != null) {
                send.putExtra(Intent.EXTRA_STREAM, image);
            }
            Intent chooser = Intent.createChooser(send, null);
            if (!(context instanceof android.app.Activity)) {
                chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
            context.startActivity(chooser);
        }
    }
}

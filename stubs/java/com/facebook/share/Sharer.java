/*
 * A stand-in for Facebook's Sharer, for this project's build and tests.
 */
package com.facebook.share;

public interface Sharer {

    class Result {
        private final String postId;

        Result(String postId) {
            this.postId = postId;
        }

        public String getPostId() {
            return postId;
        }
    }
}

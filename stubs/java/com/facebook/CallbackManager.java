/*
 * A stand-in for Facebook's CallbackManager, for this project's build and tests.
 */
package com.facebook;

import android.content.Intent;

public interface CallbackManager {
    boolean onActivityResult(int requestCode, int resultCode, Intent data);
}

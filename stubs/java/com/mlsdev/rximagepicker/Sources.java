/*
 * A stand-in for the RxImagePicker library's image sources, for this project's build and tests.
 */
package com.mlsdev.rximagepicker;

public enum Sources {
    CAMERA, GALLERY
}

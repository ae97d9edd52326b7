/*
 * Callback that hands the text entered in a dialog back to its listener.
 */
package com.welravik.travelapp.controllers.interfaces;

public interface EditNameDialogListener {
    void onFinishEditDialog(String inputText);
}

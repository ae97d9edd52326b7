/*
 * Builds an AlertDialog around a plain ListView when show is called, from whatever the setters
 * last stored: the list, the item listener, an optional text colour and an optional positive
 * button. Setters called after show do not change a dialog that is already open. dismiss closes
 * the last dialog that show made, and does nothing before the first show.
 */
package com.welravik.travelapp.controllers.adapters;

import android.app.Activity;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * A dialog listing strings. Item clicks go to the listener with the item's position in the list;
 * the dialog stays open until the caller dismisses it. The positive button closes it.
 */
public class DialogList {

    private final Activity activity;
    /**
     * Starts empty so show works without setList; setList keeps the caller's own list object, not
     * a copy.
     */
    private List<String> list = new ArrayList<>();
    private AdapterView.OnItemClickListener onItemClickListener;
    private String positiveText;
    private DialogInterface.OnClickListener positiveListener;
    /**
     * An Integer so that null can mean the theme's default text colour is kept.
     */
    private Integer listItemColor;
    private AlertDialog dialog;

    public DialogList(Activity activity) {
        this.activity = activity;
    }

    public void setList(List<String> list) {
        this.list = list;
    }

    public void setOnItemClickListener(AdapterView.OnItemClickListener onItemClickListener) {
        this.onItemClickListener = onItemClickListener;
    }

    /** A null listener only closes the dialog. */
    public void setPositiveButton(String text, DialogInterface.OnClickListener listener) {
        positiveText = text;
        positiveListener = listener;
    }

    public void setListItemColor(int color) {
        listItemColor = color;
    }

    public void show() {
        ListView listView = new ListView(activity);
        listView.setAdapter(new ArrayAdapter<String>(activity, android.R.layout.simple_list_item_1, list) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                TextView view = (TextView) super.getView(position, convertView, parent);
                // Set on every getView, so every row, new or recycled, gets the colour.
                if (listItemColor != null) {
                    view.setTextColor(listItemColor);
                }
                return view;
            }
        });
        listView.setOnItemClickListener(onItemClickListener);
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setView(listView);
        // Without positive text no button is added, and the listener stored with it is never
        // attached.
        if (positiveText != null) {
            builder.setPositiveButton(positiveText, positiveListener);
        }
        // Kept so dismiss can close it; a second show replaces this reference, and the earlier
        // dialog can then no longer be closed through dismiss.
        dialog = builder.create();
        dialog.show();
    }

    public void dismiss() {
        if (dialog != null) {
            dialog.dismiss();
        }
    }
}

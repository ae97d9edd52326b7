/*
 * Click callback for a horizontal item view, passing both the clicked view and the controller
 * behind it.
 */
package com.welravik.travelapp.controllers.interfaces;

import com.welravik.travelapp.controllers.modelsControllers.BaseController;
import com.welravik.travelapp.views.customviews.HorizontalItemView;

public interface onHorizontalItemClickListener {
    void onItemClickListener(HorizontalItemView itemView, BaseController item);
}

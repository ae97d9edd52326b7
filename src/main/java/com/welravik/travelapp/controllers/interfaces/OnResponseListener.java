/*
 * Single-method callback that receives an untyped response, which the receiver must cast.
 */
package com.welravik.travelapp.controllers.interfaces;

public interface OnResponseListener
{
    public void onResponse(Object o);
}

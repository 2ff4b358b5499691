/*
 * Connects an AdapterDevice row holder's name and connecting-status text views by resource id,
 * using optional lookups that match the holder's @Nullable fields, so a missing id is not a
 * required-view failure. unbind clears both fields.
 */
package com.dalrario.DalraRio;

import android.view.View;
import android.widget.TextView;

import butterknife.ButterKnife;

public class AdapterDevice$ItemHolderDevice$$ViewBinder<T extends AdapterDevice.ItemHolderDevice> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findOptionalView(source, R.id.textview_device_name, null);
    target.textViewDeviceName = finder.castView(view, R.id.textview_device_name, "field 'textViewDeviceName'");
    view = finder.findOptionalView(source, R.id.textview_connecting_status, null);
    target.textViewConnectingStatus = finder.castView(view, R.id.textview_connecting_status, "field 'textViewConnectingStatus'");
  }

  @Override public void unbind(T target) {
    target.textViewDeviceName = null;
    target.textViewConnectingStatus = null;
  }
}

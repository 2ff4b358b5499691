/*
 * Connects the three text views that ActivitySettings shows to its fields, looking each one up by
 * resource id. bind uses findRequiredView, so if a layout lacks any of these ids the failure
 * happens when binding. unbind sets the same three fields back to null so the activity no longer
 * holds the views.
 */
package com.dalrario.DalraRio;

import android.view.View;
import android.widget.TextView;

import butterknife.ButterKnife;

public class ActivitySettings$$ViewBinder<T extends ActivitySettings> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.textview_device_name, "field 'textViewDeviceName'");
    target.textViewDeviceName = finder.castView(view, R.id.textview_device_name, "field 'textViewDeviceName'");
    view = finder.findRequiredView(source, R.id.textview_bulb_timer, "field 'textViewBulbTimer'");
    target.textViewBulbTimer = finder.castView(view, R.id.textview_bulb_timer, "field 'textViewBulbTimer'");
    view = finder.findRequiredView(source, R.id.textview_filter_timer, "field 'textViewFilterTimer'");
    target.textViewFilterTimer = finder.castView(view, R.id.textview_filter_timer, "field 'textViewFilterTimer'");
  }

  @Override public void unbind(T target) {
    target.textViewDeviceName = null;
    target.textViewBulbTimer = null;
    target.textViewFilterTimer = null;
  }
}

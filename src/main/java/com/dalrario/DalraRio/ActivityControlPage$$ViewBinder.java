/*
 * Connects the annotated view fields of ActivityControlPage to views in its layout and releases
 * them again. bind looks up each id from source through the ButterKnife Finder and casts the
 * result to the field type. unbind clears the same fields so the activity no longer holds its
 * views.
 */
package com.dalrario.DalraRio;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.ButterKnife;

/**
 * Typed on T so the same binder serves ActivityControlPage and any subclass of it.
 */
public class ActivityControlPage$$ViewBinder<T extends ActivityControlPage> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.imageview_power_onoff, "field 'imageViewPowerOnOff'");
    target.imageViewPowerOnOff = finder.castView(view, R.id.imageview_power_onoff, "field 'imageViewPowerOnOff'");
    view = finder.findRequiredView(source, R.id.imageview_fan_onoff, "field 'imageViewFanOnOff'");
    target.imageViewFanOnOff = finder.castView(view, R.id.imageview_fan_onoff, "field 'imageViewFanOnOff'");
    view = finder.findRequiredView(source, R.id.imageview_bulb_onoff, "field 'imageViewBulbOnOff'");
    target.imageViewBulbOnOff = finder.castView(view, R.id.imageview_bulb_onoff, "field 'imageViewBulbOnOff'");
    view = finder.findRequiredView(source, R.id.imageview_filter_onoff, "field 'imageViewFilterOnOff'");
    target.imageViewFilterOnOff = finder.castView(view, R.id.imageview_filter_onoff, "field 'imageViewFilterOnOff'");
    view = finder.findRequiredView(source, R.id.imageview_fan_speed_1, "field 'imageViewFanSpeed1'");
    target.imageViewFanSpeed1 = finder.castView(view, R.id.imageview_fan_speed_1, "field 'imageViewFanSpeed1'");
    view = finder.findRequiredView(source, R.id.imageview_fan_speed_2, "field 'imageViewFanSpeed2'");
    target.imageViewFanSpeed2 = finder.castView(view, R.id.imageview_fan_speed_2, "field 'imageViewFanSpeed2'");
    view = finder.findRequiredView(source, R.id.imageview_fan_speed_3, "field 'imageViewFanSpeed3'");
    target.imageViewFanSpeed3 = finder.castView(view, R.id.imageview_fan_speed_3, "field 'imageViewFanSpeed3'");
    view = finder.findRequiredView(source, R.id.imageview_fan_speed_4, "field 'imageViewFanSpeed4'");
    target.imageViewFanSpeed4 = finder.castView(view, R.id.imageview_fan_speed_4, "field 'imageViewFanSpeed4'");
    view = finder.findRequiredView(source, R.id.imageview_autoaway_icon, "field 'imageViewAutoawayIcon'");
    target.imageViewAutoawayIcon = finder.castView(view, R.id.imageview_autoaway_icon, "field 'imageViewAutoawayIcon'");
    view = finder.findRequiredView(source, R.id.imageview_sleep_icon, "field 'imageViewSleepIcon'");
    target.imageViewSleepIcon = finder.castView(view, R.id.imageview_sleep_icon, "field 'imageViewSleepIcon'");
    view = finder.findOptionalView(source, R.id.textview_unitname, null);
    target.textViewUnitName = finder.castView(view, R.id.textview_unitname, "field 'textViewUnitName'");
    view = finder.findOptionalView(source, R.id.textview_clean_filters, null);
    target.textViewCleanFilters = finder.castView(view, R.id.textview_clean_filters, "field 'textViewCleanFilters'");
  }

  /**
   * Sets every bound field to null, mirroring bind field for field; a field added to bind has to
   * be cleared here too.
   */
  @Override public void unbind(T target) {
    target.imageViewPowerOnOff = null;
    target.imageViewFanOnOff = null;
    target.imageViewBulbOnOff = null;
    target.imageViewFilterOnOff = null;
    target.imageViewFanSpeed1 = null;
    target.imageViewFanSpeed2 = null;
    target.imageViewFanSpeed3 = null;
    target.imageViewFanSpeed4 = null;
    target.imageViewAutoawayIcon = null;
    target.imageViewSleepIcon = null;
    target.textViewUnitName = null;
    target.textViewCleanFilters = null;
  }
}

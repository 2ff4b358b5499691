/*
 * Connects the views of the performance screen's layout to the matching fields of an
 * ActivityPerformance. bind looks up each required view by id and casts it to the field's type,
 * and unbind clears those same fields again.
 */
package com.dalrario.DalraRio;

import android.view.View;
import android.widget.TextView;

import butterknife.ButterKnife;

public class ActivityPerformance$$ViewBinder<T extends ActivityPerformance> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    // findRequiredView throws, naming the field in its description, when the id is absent from the
    // layout, so a missing view fails at bind time instead of as a later null.
    view = finder.findRequiredView(source, R.id.textview_tab_1, "field 'textViewTab1'");
    target.textViewTab1 = finder.castView(view, R.id.textview_tab_1, "field 'textViewTab1'");
    view = finder.findRequiredView(source, R.id.textview_tab_2, "field 'textViewTab2'");
    target.textViewTab2 = finder.castView(view, R.id.textview_tab_2, "field 'textViewTab2'");
    view = finder.findRequiredView(source, R.id.textview_bulb_timer, "field 'textViewBulbTimer'");
    target.textViewBulbTimer = finder.castView(view, R.id.textview_bulb_timer, "field 'textViewBulbTimer'");
    view = finder.findRequiredView(source, R.id.textview_clean_filters, "field 'textViewCleanFilters'");
    target.textViewCleanFilters = finder.castView(view, R.id.textview_clean_filters, "field 'textViewCleanFilters'");
    view = finder.findRequiredView(source, R.id.viewGraph, "field 'graphView'");
    target.graphView = finder.castView(view, R.id.viewGraph, "field 'graphView'");
  }

  @Override public void unbind(T target) {
    // Nulling each field releases the views, so the activity holds no references to them after
    // unbinding.
    target.textViewTab1 = null;
    target.textViewTab2 = null;
    target.textViewBulbTimer = null;
    target.textViewCleanFilters = null;
    target.graphView = null;
  }
}

/*
 * Binds listViewMain of an ActivitySelectFan to the layout's listview_main by id, failing if that
 * view is absent, and clears the field again on unbind.
 */
package com.dalrario.DalraRio;

import android.view.View;
import android.widget.ListView;

import butterknife.ButterKnife;

public class ActivitySelectFan$$ViewBinder<T extends ActivitySelectFan> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.listview_main, "field 'listViewMain'");
    target.listViewMain = finder.castView(view, R.id.listview_main, "field 'listViewMain'");
  }

  @Override public void unbind(T target) {
    target.listViewMain = null;
  }
}

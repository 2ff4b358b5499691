/*
 * Connects the seven view fields of ActivityInfo to views looked up by id in a source and releases
 * them again. bind finds each required view through the Finder, casts it to its field's type and
 * assigns it. unbind sets those same fields back to null.
 */
package com.dalrario.DalraRio;

import android.view.View;

import butterknife.ButterKnife;

public class ActivityInfo$$ViewBinder<T extends ActivityInfo> implements ButterKnife.ViewBinder<T> {
	/**
	 * Every lookup is required: the quoted field description names the field in the error
	 * ButterKnife raises when the id is missing from the layout, so each id here must exist in the
	 * bound layout.
	 */
	@Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
		View view;
		view = finder.findRequiredView(source, R.id.textview_app_version, "field 'textViewAppVersion'");
		target.textViewAppVersion = finder.castView(view, R.id.textview_app_version, "field 'textViewAppVersion'");
		view = finder.findRequiredView(source, R.id.textview_serial_number, "field 'textViewSerialNumber'");
		target.textViewSerialNumber = finder.castView(view, R.id.textview_serial_number, "field 'textViewSerialNumber'");
		view = finder.findRequiredView(source, R.id.textview_firmware_revision, "field 'textViewFirmwareRevision'");
		target.textViewFirmwareRevision = finder.castView(view, R.id.textview_firmware_revision, "field 'textViewFirmwareRevision'");
		view = finder.findRequiredView(source, R.id.tvCheckNewFirm, "field 'tvCheckNewFirm'");
		target.tvCheckNewFirm = finder.castView(view, R.id.tvCheckNewFirm, "field 'tvCheckNewFirm'");
		view = finder.findRequiredView(source, R.id.tvProgress, "field 'tvProgress'");
		target.tvProgress = finder.castView(view, R.id.tvProgress, "field 'tvProgress'");
		view = finder.findRequiredView(source, R.id.llUpdate, "field 'llUpdate'");
		target.llUpdate = finder.castView(view, R.id.llUpdate, "field 'llUpdate'");
		view = finder.findRequiredView(source, R.id.progressDownload, "field 'progressDownload'");
		target.progressDownload = finder.castView(view, R.id.progressDownload, "field 'progressDownload'");
	}

	/**
	 * Clears exactly the fields bind assigned, so the activity no longer holds references to its
	 * views.
	 */
	@Override public void unbind(T target) {
		target.textViewAppVersion = null;
		target.textViewSerialNumber = null;
		target.textViewFirmwareRevision = null;
		target.tvCheckNewFirm = null;
		target.tvProgress = null;
		target.llUpdate = null;
		target.progressDownload = null;
	}
}

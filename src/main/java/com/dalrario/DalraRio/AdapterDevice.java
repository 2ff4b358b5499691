/*
 * Feeds the fan selection list: one row for each FanDeviceInfo, or a single placeholder row when
 * the list is null or empty. setDevices only stores the reference, so callers must refresh the
 * list themselves. getView inflates adapter_device only when there is no view to reuse, and keeps
 * an ItemHolderDevice in the view's tag. Device rows are filled by configureWithDevice, while the
 * placeholder row keeps its inflated content.
 */
package com.dalrario.DalraRio;

import android.content.Context;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;

import java.util.ArrayList;

public class AdapterDevice extends BaseAdapter {
    private static final int ViewTypeNoDevice = 0;
    private static final int ViewTypeDevice = 1;

    private Context context = null;
    private ArrayList<ActivitySelectFan.FanDeviceInfo> devices;

    public AdapterDevice (Context context) {
        this.context = context;
    }

    public void setDevices(ArrayList<ActivitySelectFan.FanDeviceInfo> devices) {
        this.devices = devices;
    }

    @Override
    public int getCount() {
        // A count of 1 when empty keeps the placeholder row visible.
        return (devices == null || devices.size() == 0) ? 1 : devices.size();
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        // The type depends only on whether the list is empty, never on position, so all rows share
        // one type at any moment.
        return (devices == null || devices.size() == 0) ? ViewTypeNoDevice : ViewTypeDevice;
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView;
        ItemHolderDevice holder;
        int type = getItemViewType(position);

        if (v == null) {
            // Both types inflate the same layout, so the tag always holds an ItemHolderDevice.
            v = LayoutInflater.from(context).inflate(R.layout.adapter_device, null);

            holder = new ItemHolderDevice();
            holder.initWithView(v);

            v.setTag(holder);
        } else {
            holder = (ItemHolderDevice)v.getTag();
        }

        switch (type) {
            case ViewTypeDevice:
                holder.configureWithDevice(devices.get(position));
                break;
            case ViewTypeNoDevice:
                break;
        }
        return v;
    }

    class ItemHolderDevice {
        @Nullable
        @Bind(R.id.textview_device_name)
        TextView textViewDeviceName;
        @Nullable
        @Bind(R.id.textview_connecting_status)
        TextView textViewConnectingStatus;

        private void initWithView(View v) {
            ButterKnife.bind(this, v);
        }

        private void configureWithDevice(ActivitySelectFan.FanDeviceInfo info) {
            // The status is hidden first so that a reused row that showed a connecting device does
            // not keep showing it.
            textViewConnectingStatus.setVisibility(View.GONE);

            if (info.unitName != null) {
                textViewDeviceName.setText(info.unitName);
            } else {
                textViewDeviceName.setText("Reading Unitname...");
            }

            if (info.connecting) {
                textViewConnectingStatus.setVisibility(View.VISIBLE);
            }
        }

    }
}

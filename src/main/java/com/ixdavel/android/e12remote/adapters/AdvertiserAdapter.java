/*
 * Shows scanned BLE advertisers as list rows, each with a radio button, and keeps at most one of
 * them selected. Rows come from a snapshot of the map's values taken at construction, so later
 * changes to the map do not appear in the list. Checking a row clears the flag on every other
 * model, redraws the list, and then reports the chosen device address to the scan listener.
 */
package com.ixdavel.android.e12remote.adapters;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.TextView;

import com.ixdavel.android.e12remote.R;
import com.ixdavel.android.e12remote.interfaces.ScanLisner;
import com.ixdavel.android.e12remote.models.AdvertiserModel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class AdvertiserAdapter extends BaseAdapter {
    Activity context;
    List<AdvertiserModel> advetiseDataList;
    ScanLisner scanListner;

    public AdvertiserAdapter(Activity context, HashMap<String, AdvertiserModel> advetiseDataList, ScanLisner scanLisner) {
        this.context = context;
        // Copies the map's values into a list so rows can be indexed by position. Their order is
        // whatever the HashMap iterates, which it does not fix.
        this.advetiseDataList = new ArrayList<AdvertiserModel>(advetiseDataList.values());
        this.scanListner = scanLisner;
        // Debug output only: each device is printed to stdout and to the log.
        for (AdvertiserModel s : this.advetiseDataList) {
            System.out.println(s.getDevice());
            Log.e("fgfgfgfg", ":"+s.getDevice());
        }
    }

    @Override
    public int getCount() {
        return advetiseDataList.size();
    }

    @Override
    public Object getItem(int position) {
        return advetiseDataList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // view starts as null, so the branch below always runs and a new row is inflated on every
        // call. convertView is never used.
        View view = null;

        if (view == null) {
            LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = inflater.inflate(R.layout.advertiser_row, parent, false);
            final AdvertiserModel itm = advetiseDataList.get(position);

            final RadioButton advertiserRadio = (RadioButton) view.findViewById(R.id.advertiserRadio);
            final TextView advertiserName = (TextView) view.findViewById(R.id.advertiserName);
            final TextView uuidName = (TextView) view.findViewById(R.id.uuidName);
            final TextView deviceAddress = (TextView) view.findViewById(R.id.deviceAddress);

            // A null name gets fixed placeholder text instead of leaving the label empty.
            if(itm.getName() == null){
                advertiserName.setText("Device Name Too Long");
            }else{
                advertiserName.setText(itm.getName());
            }

            uuidName.setText(itm.getAdveriserUuid());
            deviceAddress.setText(itm.getDeviceAddress());
            // The checked state comes from the model, so it survives the redraw after
            // notifyDataSetChanged. It is set before the listener is attached, so this call does
            // not trigger the handler.
            advertiserRadio.setChecked(itm.isDeviceSelect());

            advertiserRadio.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                    // Only a change to checked acts. Unchecking is ignored.
                    if (isChecked) {
                        itm.setDeviceSelect(true);

                        // Clears every other model's flag. For example, checking position 2 in a
                        // list of 4 leaves only item 2 selected.
                        for (int i = 0; i < advetiseDataList.size(); i++) {
                            AdvertiserModel itm1 = advetiseDataList.get(i);

                            if (position != i) {
                                itm1.setDeviceSelect(false);
                            }
                        }
                        // Redraws all rows so the other radio buttons show as unchecked.
                        notifyDataSetChanged();
                        // Passes the selected row's address to the listener on every new
                        // selection.
                        scanListner.onScanFinshed(advetiseDataList.get(position).getDeviceAddress());
                    }
                }
            });
        }
        return view;
    }

}

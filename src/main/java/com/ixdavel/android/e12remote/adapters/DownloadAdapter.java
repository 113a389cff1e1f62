/*
 * Lists presentation files, showing each row's name and its download progress, from the caller's
 * list of models. The list is held by reference, so the caller can update the models and call
 * notifyDataSetChanged to refresh the rows. The model's downloading and downloaded flags decide
 * whether the progress bar and percent text are shown.
 */
package com.ixdavel.android.e12remote.adapters;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.ixdavel.android.e12remote.R;
import com.ixdavel.android.e12remote.presentationController.PresentationBLEModel;

import java.util.List;

public class DownloadAdapter extends BaseAdapter {

    private List<PresentationBLEModel> presentationBLEModelArrayList;
    private Activity context;

    public DownloadAdapter(Activity context, List<PresentationBLEModel> presentationBLEModelArrayList) {
        this.context = context;
        this.presentationBLEModelArrayList = presentationBLEModelArrayList;
    }

    @Override
    public int getCount() {
        return presentationBLEModelArrayList.size();
    }

    @Override
    public Object getItem(int position) {
        return presentationBLEModelArrayList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        // view starts as null, so a fresh row is inflated on every call and convertView is never
        // reused.
        View view = null;
        if (view == null) {

            LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = inflater.inflate(R.layout.download_file_row, parent, false);

            PresentationBLEModel bleModel = presentationBLEModelArrayList.get(position);

            TextView tvDownloadFileRowFileName = (TextView) view.findViewById(R.id.tvDownloadFileRowFileName);
            ProgressBar pbDownloadFileRow = (ProgressBar) view.findViewById(R.id.pbDownloadFileRow);
            TextView tvDownloadFileRowPercent = (TextView) view.findViewById(R.id.tvDownloadFileRowPercent);

            // When not downloading, both the bar and the percent are hidden. When downloading, the
            // percent is shown and the bar keeps its layout visibility.
            if (!bleModel.isDownloading()) {
                pbDownloadFileRow.setVisibility(View.GONE);
                tvDownloadFileRowPercent.setVisibility(View.GONE);
            } else {
                tvDownloadFileRowPercent.setVisibility(View.VISIBLE);
            }

            tvDownloadFileRowFileName.setText(presentationBLEModelArrayList.get(position).getDocName());

            // The percent is shown as a bare number, so 45 becomes "45" with no sign. The same
            // value goes to the bar unchanged and is read against the bar's max.
            tvDownloadFileRowPercent.setText(String.valueOf(presentationBLEModelArrayList.get(position).getDownloadPercent()));

            pbDownloadFileRow.setProgress(presentationBLEModelArrayList.get(position).getDownloadPercent());

            // A downloaded model overrides the hiding above. The bar and the percent both become
            // visible even when downloading is false, so a finished row keeps showing its final
            // percent.
            if(bleModel.isDownloaded()){

                tvDownloadFileRowPercent.setVisibility(View.VISIBLE);
                pbDownloadFileRow.setVisibility(View.VISIBLE);
                pbDownloadFileRow.setProgress(presentationBLEModelArrayList.get(position).getDownloadPercent());

                tvDownloadFileRowPercent.setVisibility(View.VISIBLE);
                tvDownloadFileRowPercent.setText(String.valueOf(presentationBLEModelArrayList.get(position).getDownloadPercent()));
            }


        }
        return view;
    }
}

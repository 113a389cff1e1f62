/*
 * Shows a scrolling list of brands, one row each, with the brand's description, a labelled brand
 * code and an image decoded from a file under external storage. RecyclerView calls
 * onCreateViewHolder to inflate a row and MyViewHolder to look up its views once, then
 * onBindViewHolder to fill that row for a position from the shared brandList. Tapping a row's
 * showDocs icon passes the row's position to the callback given to the constructor, so the
 * receiver must index the same list to find the brand.
 */
package com.ixdavel.android.e12remote.presentationController.presentationNavigationBar;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixdavel.android.e12remote.R;
import com.ixdavel.android.e12remote.interfaces.OnNavigationRecyclerItemClick;

import java.io.File;
import java.util.List;

public class PresentationNavigationAdaptor extends RecyclerView.Adapter<PresentationNavigationAdaptor.MyViewHolder> {

    /**
     * Held by reference, not copied; getItemCount reads its size on each call, so changes to the
     * list appear only after the adapter is notified.
     */
    private List<PresentationNavigationBrandListModel> brandList;
    private OnNavigationRecyclerItemClick onNavigationRecyclerItemClick;

    public class MyViewHolder extends RecyclerView.ViewHolder {
        public ImageView brandImage,showDocs;
        public TextView brandName, brandCode;

        /**
         * Looks up the row's views once, so onBindViewHolder does no findViewById calls when rows
         * are reused.
         */
        public MyViewHolder(View view) {
            super(view);
            brandImage = (ImageView) view.findViewById(R.id.brandImage);
            brandName = (TextView) view.findViewById(R.id.brandName);
            brandCode = (TextView) view.findViewById(R.id.brandCode);
            showDocs = (ImageView) view.findViewById(R.id.showDocs);
        }
    }


    public PresentationNavigationAdaptor(List<PresentationNavigationBrandListModel> presentationModels,OnNavigationRecyclerItemClick onNavigationRecyclerItemClick) {
        this.brandList = presentationModels;
        this.onNavigationRecyclerItemClick=onNavigationRecyclerItemClick;
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.presentation_player_navigation_bar_row, parent, false);

        return new MyViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(final MyViewHolder holder, final int position) {

        holder.brandName.setText(brandList.get(position).getDESCRIPTION());
        holder.brandCode.setText("Brand Code : "+brandList.get(position).getBRAND_CODE());
        // IMG_URL is appended straight to the storage root with no separator, so it has to start
        // with "/": "/img/a.png" gives "<root>/img/a.png".
        File path = new File(Environment.getExternalStorageDirectory() + brandList.get(position).getIMG_URL());
        // decodeFile returns null when the file is missing or cannot be decoded, and the row then
        // shows no image.
        Bitmap mBitmap = BitmapFactory.decodeFile(path.getAbsolutePath());
        holder.brandImage.setImageBitmap(mBitmap);

        holder.showDocs.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reports the position captured when this row was bound.
                onNavigationRecyclerItemClick.onNavigationItemClickListner(position);

            }
        });


    }

    @Override
    public int getItemCount() {
        return brandList.size();
    }
}

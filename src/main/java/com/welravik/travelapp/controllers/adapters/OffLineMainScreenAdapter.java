/*
 * Lists cities for offline use, drawing each row's picture from a local file instead of the
 * network. Only the city whose id matches CurrentSavedId shows the done icon. Only that row opens
 * CountryFragment, built from image details read back through DataBaseHandler, while every other
 * row shows a toast. Rows have no download control, and setFilter swaps the list.
 */
package com.welravik.travelapp.controllers.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.natasa.progressviews.CircleProgressBar;
import com.welravik.travelapp.R;
import com.welravik.travelapp.controllers.database.DataBaseHandler;
import com.welravik.travelapp.controllers.interfaces.OnFragmentInteractionListener;
import com.welravik.travelapp.models.destination.AllCitiesResponse;
import com.welravik.travelapp.models.destination.OfflineResponse;
import com.welravik.travelapp.views.fragments.CountryFragment;

import java.util.ArrayList;
import java.util.List;

import rx.Subscriber;

public class OffLineMainScreenAdapter extends RecyclerView.Adapter<OffLineMainScreenAdapter.ViewHolder> {

    private List<AllCitiesResponse.Result> mOfflineData;
    private Context mContext;
    private OnFragmentInteractionListener mListener;
    private int rowId;
    /**
     * Id of the city stored offline, or null; matched case-insensitively against row ids.
     */
    private String CurrentSavedId = null;


    public OffLineMainScreenAdapter(Context ctx, int res, List<AllCitiesResponse.Result> data, OnFragmentInteractionListener listener
            , String id) {
        rowId = res;
        mContext = ctx;
        mListener = listener;
        mOfflineData = data;
        CurrentSavedId = id;
    }

    @Override
    public OffLineMainScreenAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // create a new view
        View v = LayoutInflater.from(parent.getContext())
                .inflate(rowId, parent, false);
        ViewHolder vh = new ViewHolder(v);
        return vh;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {

        // A null entry skips binding, so the recycled holder keeps its previous content.
        final AllCitiesResponse.Result result = mOfflineData.get(position);


        if (result != null) {
            setValues(holder, result, position);
        }
    }


    private void setValues(final ViewHolder holder, final AllCitiesResponse.Result result, final int position) {

        holder.countryName.setText(result.getCityName());
        // getCityImagePath must be non-null, as toString is called on it; decodeFile returns null
        // when the file is missing or can't be decoded.
        Bitmap bitmap = BitmapFactory.decodeFile(result.getCityImagePath().toString());
        holder.backgroundImg.setBackground(new BitmapDrawable(mContext.getResources(), bitmap));

        // A missing image count shows as 0.
        if (result.getTotalNoImage() != null)
            holder.rate.setText(result.getTotalNoImage());
        else
            holder.rate.setText("0");


        // The done icon is made visible only here, for the saved city's row. The holder starts
        // with it hidden, and it is hidden again for every other row, as a holder may have shown
        // the saved city before.
        if (CurrentSavedId != null && CurrentSavedId.equalsIgnoreCase(result.getId())) {
            holder.downloadImg.setVisibility(View.VISIBLE);
            holder.downloadImg.setBackgroundDrawable(mContext.getResources().getDrawable(R.mipmap.done_download));
        } else
            holder.downloadImg.setVisibility(View.GONE);


        // Only the saved city opens, from the database; every other row gets the no-images toast.
        holder.mView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (CurrentSavedId != null && CurrentSavedId.equalsIgnoreCase(result.getId()))
                    getSavedData(result.getCityName());
                else
                    Toast.makeText(mContext, "لا توجد صور", Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Reads the stored image details and opens CountryFragment with them and the city name; a null
     * list or an error opens nothing.
     */
    private void getSavedData(final String cityName) {
        DataBaseHandler handle = DataBaseHandler.getInstance(mContext);
        handle.getReadableDB();
        handle.GetCountryDetails().subscribe(new Subscriber<List<OfflineResponse.ImageDetail>>() {
            @Override
            public void onCompleted() {

            }

            @Override
            public void onError(Throwable e) {

            }

            @Override
            public void onNext(List<OfflineResponse.ImageDetail> imageDetails) {
                if (imageDetails != null) {
                    mListener.onFragmentInteraction(CountryFragment.newInstance(imageDetails, cityName), true);
                }
            }
        });
    }


    @Override
    public int getItemCount() {
        return mOfflineData.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        public TextView countryName;
        public TextView rate;
        public ImageView backgroundImg;
        private ImageView downloadImg;
        public ViewGroup mView;
        private ProgressBar mProgress;
        private CircleProgressBar downloadProgress;


        public ViewHolder(View v) {
            super(v);
            countryName = (TextView) v.findViewById(R.id.country_tv);
            rate = (TextView) v.findViewById(R.id.rate_tv);
            backgroundImg = (ImageView) v.findViewById(R.id.country_img);
            downloadImg = (ImageView) v.findViewById(R.id.download_img);
            downloadImg.setVisibility(View.GONE);
            mProgress = (ProgressBar) v.findViewById(R.id.countries_row_progress);
            // The spinner stays hidden, as pictures here are decoded from files during binding.
            mProgress.setVisibility(View.GONE);
            // country_layout must be a RelativeLayout, as the lookup is cast to one.
            mView = (RelativeLayout) v.findViewById(R.id.country_layout);
        }
    }

    /**
     * Copies the given list into a new one, so later changes to the caller's list don't reach the
     * rows, then rebinds all rows.
     */
    public void setFilter(List<AllCitiesResponse.Result> countryModels) {
        mOfflineData = new ArrayList<>();
        mOfflineData.addAll(countryModels);
        notifyDataSetChanged();
    }

}

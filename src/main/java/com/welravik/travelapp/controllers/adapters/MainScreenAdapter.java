/*
 * Lists cities in a RecyclerView, loading each row's picture over the network and letting the user
 * keep one city's images offline. Tapping a row's download icon posts a request through
 * MyController and writes the response with DataBaseHandler. Once the write completes, the adapter
 * reads back the saved city id and rebinds every row. CurrentSavedId, isDownloading, mSubscribe
 * and the current row's icon and progress views are shared by all rows' listeners. So starting a
 * new download first clears the stored images, resets the old row and unsubscribes the old
 * subscriber. Tapping a row opens CountryFragment from the list data, while tapping the icon
 * offline opens the saved city from stored images instead.
 */
package com.welravik.travelapp.controllers.adapters;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.os.Handler;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.cache.plus.ImageLoader;
import com.android.volley.error.VolleyError;
import com.welravik.travelapp.R;
import com.welravik.travelapp.controllers.AppManager;
import com.welravik.travelapp.controllers.CashManager;
import com.welravik.travelapp.controllers.database.DataBaseHandler;
import com.welravik.travelapp.controllers.interfaces.OnFragmentInteractionListener;
import com.welravik.travelapp.controllers.interfaces.OnResponseListener;
import com.welravik.travelapp.controllers.viewControllers.MyController;
import com.welravik.travelapp.models.destination.AllCitiesResponse;
import com.welravik.travelapp.models.destination.OfflineResponse;
import com.welravik.travelapp.views.fragments.CountryFragment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import rx.Subscriber;

public class MainScreenAdapter extends RecyclerView.Adapter<MainScreenAdapter.ViewHolder> {

    /**
     * Cities shown, one per row; setFilter replaces the whole list.
     */
    private List<AllCitiesResponse.Result> mData;
    private List<Bitmap> ImagesArray = new ArrayList<>();
    private boolean isFirst = true;
    private Context mContext;
    private OnFragmentInteractionListener mListener;
    /**
     * Layout resource inflated for every row.
     */
    private int rowId;
    /**
     * Id of the city whose images are stored offline, or null when none; it is compared
     * case-insensitively with each row's id and is set from the database after a download's write
     * completes.
     */
    private String CurrentSavedId = null;
    /**
     * Subscriber for the latest download's database write; once it is unsubscribed, that
     * download's response is dropped in downloadCountry and its row is never marked done.
     */
    private Subscriber<Void> mSubscribe = null;
    /**
     * True from the start of a download until its write completes; while set, a row click asks for
     * confirmation and an icon click replaces the running download.
     */
    private boolean isDownloading = false;
    /**
     * Progress bar and icon of the row being downloaded or last saved, kept so that row can be
     * reset to the download icon when another city takes its place.
     */
    private ProgressBar mCurrentProgress = null;
    private ImageView mCurrentDownloadImg = null;


    public MainScreenAdapter(Context ctx, int res, List<AllCitiesResponse.Result> data, OnFragmentInteractionListener listener
            , String cityId) {
        rowId = res;
        mContext = ctx;
        mListener = listener;
        mData = data;
        CurrentSavedId = cityId;
    }

    @Override
    public MainScreenAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // create a new view
        View v = LayoutInflater.from(parent.getContext())
                .inflate(rowId, parent, false);
        ViewHolder vh = new ViewHolder(v);
        return vh;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {

        // A null entry skips binding, so the recycled holder keeps whatever it showed before.
        final AllCitiesResponse.Result result = mData.get(position);
        if (result != null) {
            setValues(holder, result, position);
        }
    }


    /**
     * Fills a row and attaches both click listeners; the listeners capture result and holder, so
     * they act on the city bound at that time.
     */
    private void setValues(final ViewHolder holder, final AllCitiesResponse.Result result, final int position) {

        holder.countryName.setText(result.getCityName());
        // The loader may call back before a bitmap is ready, with none; the row spinner then stays
        // up until a later call brings a bitmap or an error hides it.
        AppManager.getImageLoader().get(result.getCityImage().toString(),
                new ImageLoader.ImageListener() {
                    @Override
                    public void onResponse(ImageLoader.ImageContainer response, boolean isImmediate) {
                        if (response.getBitmap() != null) {


                            holder.backgroundImg.setBackground(response.getBitmap());
                            ImagesArray.add(response.getBitmap().getBitmap());
                            holder.mProgress.setVisibility(View.GONE);
                        }

                    }

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        holder.mProgress.setVisibility(View.GONE);
                    }
                }, 1280, 150);
        // A missing image count shows as 0.
        if (result.getTotalNoImage() != null)
            holder.rate.setText(result.getTotalNoImage());
        else
            holder.rate.setText("0");


        // Binds the saved city's row as done and keeps its views, so a later download of another
        // city can reset them. Every other row gets the download icon, as its holder may have
        // shown the saved city before.
        if (CurrentSavedId != null && CurrentSavedId.equalsIgnoreCase(result.getId())) {
            mCurrentDownloadImg = holder.downloadImg;
            mCurrentProgress = holder.downloadProgress;
            holder.downloadImg.setBackgroundDrawable(mContext.getResources().getDrawable(R.mipmap.done_download));
        } else
            holder.downloadImg.setBackgroundDrawable(mContext.getResources().getDrawable(R.mipmap.download));

        // Online with a positive image count there are four cases. With nothing running and
        // nothing saved, the download starts. With nothing running and another city saved, the
        // store is cleared, the saved row reset and this city downloaded. With nothing running and
        // this city saved, nothing happens. With a download running, the store is cleared, the
        // running row reset, all rows rebound, the running download unsubscribed and this one
        // started.
        holder.downloadImg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (MyController.isOnline()) {
                    if (result.getTotalNoImage() != null)
                        if (Integer.parseInt(result.getTotalNoImage()) > 0) {
                            if (!isDownloading) {
                                if (CurrentSavedId == null) {
                                    isDownloading = true;
                                    mCurrentDownloadImg = holder.downloadImg;
                                    mCurrentProgress = holder.downloadProgress;
                                    downloadCountry(result.getId(), holder.downloadImg, holder.downloadProgress);
                                } else {
                                    if (!CurrentSavedId.equalsIgnoreCase(result.getId())) {
                                        isDownloading = true;
                                        // Only one city is kept, so the old city's table rows and
                                        // image files are removed before the new download starts.
                                        deleteImages();
                                        if (mCurrentProgress != null && mCurrentDownloadImg != null) {
                                            mCurrentProgress.setVisibility(View.GONE);
                                            mCurrentDownloadImg.setVisibility(View.VISIBLE);
                                            mCurrentDownloadImg.setBackgroundDrawable(mContext.getResources().getDrawable(R.mipmap.download));

                                        }
                                        mCurrentDownloadImg = holder.downloadImg;
                                        mCurrentProgress = holder.downloadProgress;
                                        downloadCountry(result.getId(), holder.downloadImg, holder.downloadProgress);
                                    }
                                }
                            }
                            else {
                                // isDownloading stays true here, as the new download takes the
                                // running one's place; it is cleared only when a write completes.
                                deleteImages();
                                if (mCurrentProgress != null && mCurrentDownloadImg != null) {
                                    mCurrentProgress.setVisibility(View.GONE);
                                    mCurrentDownloadImg.setVisibility(View.VISIBLE);
                                    mCurrentDownloadImg.setBackgroundDrawable(mContext.getResources().getDrawable(R.mipmap.download));

                                }
                                mCurrentDownloadImg = holder.downloadImg;
                                mCurrentProgress = holder.downloadProgress;
                                notifyDataSetChanged();
                                if (mSubscribe != null)
                                    mSubscribe.unsubscribe();
                                downloadCountry(result.getId(), holder.downloadImg, holder.downloadProgress);
                            }

                        } else {
                            Toast.makeText(mContext, "لا توجد صور", Toast.LENGTH_SHORT).show();
                        }
                } else {
                    // Offline, the icon opens the saved city from the database; any other city
                    // gets the no-images toast.
                    if (CurrentSavedId != null && CurrentSavedId.equalsIgnoreCase(result.getId()))
                        getSavedData(result.getCityName());
                    else
                        Toast.makeText(mContext, "لا توجد صور", Toast.LENGTH_SHORT).show();

                }
            }
        });


        holder.mView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {


                // With a download running, leaving for the city screen needs confirmation first.
                // A city with no image count has no images to show.
                if (result.getTotalNoImage() != null && Integer.parseInt(result.getTotalNoImage()) > 0) {


                    if (!isDownloading)
                        mListener.onFragmentInteraction(CountryFragment.newInstance(result.getCityName(), result.getId(), result.getGps(), result.getCityImage()), true);
                    else {

                        // Yes opens the city and dismisses the dialog; No only dismisses it and
                        // leaves the download running.
                        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
                        String msg = mContext.getResources().getString(R.string.confirm);

                        builder.setMessage(msg);

                        builder.setPositiveButton(mContext.getResources().getString(R.string.yes),
                                new DialogInterface.OnClickListener()
                                {
                                    public void onClick(DialogInterface dialog, int which)
                                    {

                                        mListener.onFragmentInteraction(CountryFragment.newInstance(result.getCityName(), result.getId(), result.getGps(), result.getCityImage()), true);
                                        dialog.dismiss();
                                    }
                                });

                        builder.setNegativeButton(mContext.getResources().getString(R.string.no), new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                dialog.dismiss();
                            }
                        });

                        AlertDialog alert = builder.create();
                        alert.show();
                    }
                }else
                    Toast.makeText(mContext, "لا توجد صور", Toast.LENGTH_SHORT).show();
            }
        });
    }


    /**
     * Clears the images table and deletes the city images directory; CurrentSavedId keeps its
     * value until the next completed download sets it.
     */
    private void deleteImages() {
        DataBaseHandler handle = DataBaseHandler.getInstance(mContext);
        handle.getWritableDB();
        handle.deleteImagesTable();
        MyController.deleteDirectory(AppManager.getCityImagesDir());

    }

    /**
     * Reads the stored image details and, when a non-null list arrives, opens CountryFragment
     * built from it with the given city name; an error opens nothing.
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

    /**
     * Swaps the row's icon for its progress bar and posts city_id, user_id and token. The response
     * is written to the database, and setUpSubscribe finishes the row once the write completes.
     * The subscriber is set up with the request, so a later download unsubscribes it and this
     * response, when it comes, is dropped.
     */
    private void downloadCountry(String id, final ImageView downloadImg, final ProgressBar downloadProgress) {

        downloadProgress.setVisibility(View.VISIBLE);
        downloadImg.setVisibility(View.GONE);
        downloadProgress.setMax(100);
        // One-element array so the anonymous listener can assign the response.
        final OfflineResponse[] mResponse = new OfflineResponse[1];
        HashMap<String, String> mParams = new HashMap<>();
        // CashManager must hold user info here; user_id and token are sent with city_id as request
        // parameters.
        String user_id = CashManager.getInstance().getUserInfo().getUserId();
        String token = CashManager.getInstance().getUserInfo().getToken();
        mParams.put("city_id", id);
        mParams.put("user_id", user_id);
        mParams.put("token", token);
        // The bar runs on a timer, not with the request, taking about 20 seconds to reach 100
        // whatever the request does.
        ShowProgress(downloadProgress);
        // Created before the request, so a newer download that unsubscribes it is caught by the
        // isUnsubscribed check in onResponse.
        final Subscriber<Void> subscriber = setUpSubscribe(downloadImg, downloadProgress);

        // The context must be an AppCompatActivity, or this cast throws ClassCastException.
        MyController.getInstance((AppCompatActivity) mContext).callOfflineApi("https://backend.example/travel/public/index.php/offline_api", mParams, OfflineResponse.class, new OnResponseListener() {
            @Override
            public void onResponse(Object object) {
                // With a null response, or a newer download started, nothing is saved.
                if (object != null && !subscriber.isUnsubscribed()) {
                    mResponse[0] = (OfflineResponse) object;
                    final DataBaseHandler handle = DataBaseHandler.getInstance(mContext);
                    handle.getWritableDB();
                    handle.SaveCountryDetails(mResponse[0]).subscribe(subscriber);
                }


            }
        });

    }

    /**
     * Unsubscribes the previous download's subscriber and stores a new one for this row. On
     * completion the new one marks the row done, hides its bar and clears isDownloading. It then
     * reads the saved city id and rebinds every row, so only that city shows the done icon.
     */
    private Subscriber<Void> setUpSubscribe(final ImageView downloadImg, final ProgressBar downloadProgress) {
        if (mSubscribe != null) {
            mSubscribe.unsubscribe();
        }
        mSubscribe = new Subscriber<Void>() {
            @Override
            public void onCompleted() {

                downloadImg.setBackgroundDrawable(mContext.getResources().getDrawable(R.mipmap.done_download));
                downloadImg.setVisibility(View.VISIBLE);
                downloadProgress.setVisibility(View.GONE);
                isDownloading = false;

                DataBaseHandler handle = DataBaseHandler.getInstance(mContext);
                handle.getReadableDB();
                handle.getCityId().subscribe(new Subscriber<String>() {
                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onError(Throwable e) {
                        e.printStackTrace();

                    }

                    @Override
                    public void onNext(String s) {
                        CurrentSavedId = s;
                        notifyDataSetChanged();
                    }
                });

            }

            @Override
            public void onError(Throwable e) {

            }

            @Override
            public void onNext(Void aVoid) {

            }
        };

        return mSubscribe;
    }


    @Override
    public int getItemCount() {
        return mData.size();
    }

    /**
     * Holds one row's views; the row layout must contain every id looked up here.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {
        public TextView countryName;
        public TextView rate;
        public ImageView backgroundImg;
        private ImageView downloadImg;
        public ViewGroup mView;
        private ProgressBar mProgress;

        private ProgressBar downloadProgress;


        public ViewHolder(View v) {
            super(v);
            countryName = (TextView) v.findViewById(R.id.country_tv);
            rate = (TextView) v.findViewById(R.id.rate_tv);
            backgroundImg = (ImageView) v.findViewById(R.id.country_img);
            downloadImg = (ImageView) v.findViewById(R.id.download_img);
            mProgress = (ProgressBar) v.findViewById(R.id.countries_row_progress);
            // Tints the picture spinner by multiplying a fixed color over its indeterminate
            // drawable.
            mProgress.getIndeterminateDrawable().setColorFilter(0xff303344, android.graphics.PorterDuff.Mode.MULTIPLY);
            downloadProgress = (ProgressBar) v.findViewById(R.id.row_progress);
            // country_layout must be a RelativeLayout, as the lookup is cast to one.
            mView = (RelativeLayout) v.findViewById(R.id.country_layout);
        }
    }

    /**
     * Copies the given list into a new one, so later changes to the caller's list don't reach the
     * rows, then rebinds all rows.
     */
    public void setFilter(List<AllCitiesResponse.Result> countryModels) {
        mData = new ArrayList<>();
        mData.addAll(countryModels);
        notifyDataSetChanged();
    }


    /**
     * Simulated download percentage, shared between the counting thread and the updates it posts.
     */
    private int status;
    /**
     * Bound to the looper of the thread that creates the adapter; the posted setProgress calls run
     * there.
     */
    Handler handler = new Handler();

    /**
     * Resets status to 0, then starts a thread that adds 1 every 200 ms. So the 100 steps take
     * about 20 seconds. Each value is posted through handler to the bar.
     */
    public void ShowProgress(final ProgressBar progress) {
        status = 0;
        new Thread(new Runnable() {
            public void run() {
                while (status < 100) {
                    status += 1;
                    // Advance the simulated progress every 200 ms
                    try {
                        Thread.sleep(200);
                    } catch (InterruptedException e) {
                        e.printStackTrace();

                    }
                    handler.post(new Runnable() {
                        public void run() {
                            progress.setProgress(status);


                            if (status == 100) {
                            }
                        }
                    });
                }
            }
        }).start();
    }


}

/*
 * Previews freshly captured photos in a ViewPager, one page per file, each drawn dimmed under a
 * gray multiply filter. Photos flagged "true" in the parallel isFrontCamera list are handed to a
 * SaveFrontImages task. The task mirrors and rotates the bitmap, overwrites the file as PNG and
 * swaps the new bitmap into the page. isFrontCamera needs one entry per file at the same index.
 * numberFront and isDone are shared between instantiateItem and the tasks, so a front photo that
 * has been saved once is not processed again when its page is rebuilt.
 */
package com.welravik.travelapp.controllers.adapters;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.PorterDuff;
import android.os.AsyncTask;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

public class PostAdapter extends PagerAdapter {

    /**
     * Photo files in page order. Each index lines up with isFrontCamera.
     */
    public List<File> imageArray;
    Activity activity;
    List<String> isFrontCamera ;
    /**
     * The screen size in pixels sets the crop rectangle used by SaveFrontImages.
     */
    int screenWidth,screenHeight,numberFront = 0;
    RelativeLayout.LayoutParams LayoutParams,imageLayout ,ProgressLayoutParams;
    List<String> isDone = new ArrayList<>();

    public PostAdapter(Activity act, List<File> imgArray , List<String> isFront) {

        imageArray = imgArray;
        activity = act ;
        isFrontCamera = isFront ;
        // numberFront counts front-camera photos. Once isDone reaches that count, no more
        // mirroring tasks start when pages are rebuilt. isDone holds the paths already saved, so
        // a rebuilt page never mirrors its photo a second time.
        for (int i = 0 ; i < isFrontCamera.size();i++){
            if (isFrontCamera.get(i).equalsIgnoreCase("true")){
                numberFront++;
            }
        }
        DisplayMetrics displaymetrics = activity.getResources().getDisplayMetrics();
        screenWidth = displaymetrics.widthPixels;
        screenHeight = displaymetrics.heightPixels;

        LayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT);

        ProgressLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        ProgressLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);

        imageLayout = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT);
        imageLayout.addRule(RelativeLayout.CENTER_IN_PARENT);
    }

    @Override
    public int getCount() {
        return imageArray.size();
    }

    @Override
    public Object instantiateItem(View collection, int position) {

        RelativeLayout mLayout = new RelativeLayout(activity);
        mLayout.setLayoutParams(LayoutParams);

        // Progress bar
        final ProgressBar progressBar = new ProgressBar(activity);
        progressBar.setIndeterminate(true);
        progressBar.getIndeterminateDrawable().setColorFilter(0xFF303344, PorterDuff.Mode.MULTIPLY);
        progressBar.setVisibility(View.GONE);

        // Image View
        ImageView view = new ImageView(activity);
        view.setLayoutParams(imageLayout);
        view.setScaleType(ImageView.ScaleType.FIT_XY);
        // The photo is decoded at full size. The same bitmap becomes the source for the mirroring
        // task.
        Bitmap myBitmap = BitmapFactory.decodeFile(imageArray.get(position).getAbsolutePath());
        view.setImageBitmap(myBitmap);
        // Multiply by gray 123 scales each channel by 123/255. For example, a channel value of 200
        // becomes about 96, which darkens the preview.
        view.setColorFilter(Color.rgb(123, 123, 123), PorterDuff.Mode.MULTIPLY);
        // Front camera shots are mirrored and re-saved once in the background
        if(isFrontCamera.get(position).equalsIgnoreCase("true") && isDone.size() < numberFront
                && !isDone.contains(imageArray.get(position).getAbsolutePath())){
            progressBar.setVisibility(View.VISIBLE);
            new SaveFrontImages(myBitmap,imageArray.get(position),view,progressBar).execute();

        }
        mLayout.addView(view);

        progressBar.setLayoutParams(ProgressLayoutParams);
        mLayout.addView(progressBar);

        ((ViewPager) collection).addView(mLayout, 0);
        // The returned layout is the key object that isViewFromObject compares against and
        // destroyItem removes.
        return mLayout;
    }

    @Override
    public void destroyItem(View collection, int position, Object view) {
        ((ViewPager) collection).removeView((View) view);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == ((View) object);
    }

    @Override
    public Parcelable saveState() {
        return null;
    }

    public class SaveFrontImages extends AsyncTask<Void, Void, Bitmap> {
        Bitmap mData;
        String filePath;
        File imageFile ;
        ImageView image ;
        ProgressBar progressBar ;
        boolean failed;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

        }

        /**
         * imageFile and filePath name the same file. The path is kept so the file can be recreated
         * after deletion.
         */
        public SaveFrontImages(Bitmap data ,File image,ImageView view,ProgressBar progress) {
            this.mData = data;
            this.imageFile = image;
            this.filePath = image.getAbsolutePath();
            this.image = view;
            this.progressBar = progress;
        }

        @Override
        protected Bitmap doInBackground(Void... params) {
            // Applied in this order, mirrorY negates x and the 90-degree rotation follows. A point
            // (x, y) goes to (-x, y), then to (-y, -x). createBitmap shifts the result back into
            // positive space.
            Matrix matrix = new Matrix();
            Matrix matrixMirrorY = new Matrix();
            float[] mirrorY = { -1, 0, 0, 0, 1, 0, 0, 0, 1};
            matrixMirrorY.setValues(mirrorY);
            matrix.postConcat(matrixMirrorY);
            matrix.postRotate(90);
            // Only a bitmap at least screenHeight wide is processed. The source crop is
            // screenHeight by screenWidth from the top left, and the rotation swaps it to
            // screenWidth by screenHeight. For example, on a 1080x1920 screen a 1920x1080 region
            // becomes a 1080x1920 image. A narrower bitmap returns null without setting failed.
            if (mData != null && screenHeight <= mData.getWidth()) {
                Bitmap MirrorImg =
                        Bitmap.createBitmap(mData, 0, 0, screenHeight, screenWidth, matrix, true);

                try {
                    // The old file is removed, and the mirrored image is written under the same
                    // path.
                    if(imageFile.exists()){
                        imageFile.delete();
                    }
                    File file = new File(filePath);  FileOutputStream out = null;
                    out = new FileOutputStream(file);
                    // PNG is lossless, so the quality value 100 has no effect. The file holds PNG
                    // data whatever its extension.
                    MirrorImg.compress(Bitmap.CompressFormat.PNG, 100, out);
                    out.flush();
                    out.close();
                    // isDone grows only after a successful write. If the write fails, the path
                    // is not added, and a rebuilt page can start the task again.
                    isDone.add(filePath);
                    return MirrorImg;
                }catch (Exception e){
                    e.printStackTrace();
                    failed = true;
                }

            }
            return  null;
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            super.onPostExecute(bitmap);
            // A null result, from a skipped or failed save, keeps the photo shown, and a failed
            // save says so. The spinner is hidden in every case.
            if (bitmap != null)
                image.setImageBitmap(bitmap);
            else if (failed)
                Toast.makeText(activity, "Sorry there was an error saving the photo", Toast.LENGTH_SHORT).show();
            image.setColorFilter(Color.rgb(123, 123, 123), PorterDuff.Mode.MULTIPLY);
            progressBar.setVisibility(View.GONE);
        }

    }
}

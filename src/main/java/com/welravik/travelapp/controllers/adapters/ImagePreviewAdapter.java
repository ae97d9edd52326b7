/*
 * Builds the ViewPager pages for one image-list entry, one page per media URL that MyController
 * extracts from the entry's file field. instantiateItem gives each page a black RelativeLayout
 * with a centred spinner. If the URL's extension maps to a PNG or JPEG MIME type, the page loads a
 * StretchyImageView through the app's shared Volley image loader. Any other URL is handled as
 * video by downloadFiles, which plays a copy from external storage or downloads it first on an
 * AsyncTask. One isLoaded flag, shared by all pages, decides whether a tap opens a RatingFragment
 * through the listener; no pager state is saved.
 */
package com.welravik.travelapp.controllers.adapters;

import android.app.Activity;
import android.app.ProgressDialog;
import android.graphics.PorterDuff;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Toast;
import android.widget.VideoView;

import com.android.volley.cache.plus.ImageLoader;
import com.android.volley.error.VolleyError;
import com.welravik.travelapp.R;
import com.welravik.travelapp.controllers.AppManager;
import com.welravik.travelapp.controllers.customclasses.StretchyImageView;
import com.welravik.travelapp.controllers.interfaces.OnFragmentInteractionListener;
import com.welravik.travelapp.controllers.utilities.Logger;
import com.welravik.travelapp.controllers.viewControllers.MyController;
import com.welravik.travelapp.models.destination.CityPhotosResponse;
import com.welravik.travelapp.views.fragments.RatingFragment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;

public class ImagePreviewAdapter extends PagerAdapter {

    Activity activity;
    /**
     * Full-size params built once in the constructor and reused for every page container.
     */
    RelativeLayout.LayoutParams LayoutParams;
    /**
     * Wrap-content params centred in the parent, reused for every page's spinner.
     */
    RelativeLayout.LayoutParams ProgressLayoutParams;
    /**
     * Match-parent, centred params reused for every image page's StretchyImageView.
     */
    RelativeLayout.LayoutParams imageLayout;
    /**
     * One entry per page, in order; its length is the page count, so it must be set before the
     * pager calls getCount.
     */
    private String[] urls;
    /**
     * Holds one value for the whole adapter, not one per page: the latest image response or video
     * start on any page sets it, and both tap handlers read it.
     */
    private boolean isLoaded=false;
    private OnFragmentInteractionListener mListener;
    private CityPhotosResponse.ImageList imagesList;

    public ImagePreviewAdapter(Activity act, CityPhotosResponse.ImageList imageList, OnFragmentInteractionListener listener) {
        this.imagesList = imageList;
        this.activity = act;
        this.mListener = listener;
        this.urls = MyController.getImagesFromFile(imagesList.getFile());
        LayoutParams = new RelativeLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        ProgressLayoutParams = new RelativeLayout.LayoutParams(
                LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        ProgressLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        imageLayout=new RelativeLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        imageLayout.addRule(RelativeLayout.CENTER_IN_PARENT);
    }

    @Override
    public int getCount() {
        return urls.length;
    }

    /**
     * Builds one page and adds it at child index 0 of the pager; the returned layout is also the
     * key object that isViewFromObject compares and destroyItem removes.
     */
    @Override
    public Object instantiateItem(View collection, int position) {
        final RelativeLayout mLayout = new RelativeLayout(activity);
        mLayout.setLayoutParams(LayoutParams);
        mLayout.setBackgroundColor(activity.getResources().getColor(R.color.colorPrimaryBlack));
        // The spinner stays visible until content arrives; the image branch hides it when a bitmap
        // comes back, and the video branch hides it inside downloadFiles.
        final ProgressBar progressBar = new ProgressBar(activity);
        progressBar.
        setIndeterminate(true);
        progressBar.getIndeterminateDrawable().
                setColorFilter(0xFF303344, PorterDuff.Mode.MULTIPLY);
        // getMimeType yields null for a missing or unknown extension, and null matches none of the
        // image types, so such a URL falls through to the video branch; a URL ending in .mp4 goes
        // there too.
        String mimeType = getMimeType(urls[position]);
        // The match ignores case, and "image/jpg" is accepted next to the standard JPEG type.
        if ("image/png".equalsIgnoreCase(mimeType) || "image/jpeg".equalsIgnoreCase(mimeType) || "image/jpg".equalsIgnoreCase(mimeType)) {
            final StretchyImageView view = new StretchyImageView(activity);
            view.setLayoutParams(imageLayout);
            // A relative path gets the fixed media base from getCorrectUrl before it is requested.
            final String url=getCorrectUrl(urls[position]);
            AppManager.getImageLoader().get(url, new ImageLoader.ImageListener() {
                @Override
                public void onResponse(ImageLoader.ImageContainer response, boolean isImmediate) {
                    // A response without a bitmap leaves the spinner showing and clears isLoaded;
                    // only a real bitmap hides the spinner and marks the page loaded.
                    if (response.getBitmap() != null) {
                        view.setImageBitmap(response.getBitmap().getBitmap());
                        progressBar.setVisibility(View.GONE);
                        isLoaded=true;
                    } else {
                        isLoaded=false;
                    }
                }

                @Override
                public void onErrorResponse(VolleyError error) {
                    isLoaded=false;
                    Logger.e("imageError", error.getMessage());
                }
            });

            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Opens the rating screen only when the entry has an id and isLoaded is set;
                    // it passes the raw entry from urls, not the prefixed URL that was loaded.
                    if (imagesList.getImageId()!=null&&isLoaded) {
                        mListener.onFragmentInteraction(RatingFragment.newInstance(urls[position], imagesList.getImageId(), "image", imagesList.getGps()),true);
                    }
                }
            });
            mLayout.addView(view);
        } else {

            // Video page: a full-size centred VideoView and a play/pause button pinned near the
            // bottom, hidden until playback starts.
            RelativeLayout.LayoutParams ImageLayoutParams = new RelativeLayout.LayoutParams(
                    LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
            RelativeLayout.LayoutParams playLayoutParams = new RelativeLayout.LayoutParams(
                    LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            final VideoView videoView = new VideoView(activity);
            ImageLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
            videoView.setLayoutParams(ImageLayoutParams);
             final ImageView play = new ImageView(activity);
            playLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
            playLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
            playLayoutParams.setMargins(0,0,0,70);
            play.setLayoutParams(playLayoutParams);
            play.setImageResource(R.drawable.play_video);
            play.setVisibility(View.GONE);
            File file = null;
            try {
                // downloadFiles returns the local path at once, even while a download is still
                // running in the background, so the file may not exist yet; an exception here
                // leaves file null.
                file = downloadFiles(urls[position], true, videoView, mLayout,progressBar,play);
            } catch (Exception e) {
                e.printStackTrace();
            }
            final File finalFile = file;

            mLayout.addView(play);

            play.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Toggles on the current playback state and swaps the icon to show the next
                    // action.
                    if (videoView.isPlaying()) {
                        videoView.pause();
                        play.setImageResource(R.drawable.play_video);
                    } else {
                        videoView.start();
                        play.setImageResource(R.drawable.pause_video);
                    }
                }
            });
            videoView.setOnTouchListener(new View.OnTouchListener(){
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // Returning false lets the touch go on to other handlers; the rating screen
                    // gets the local file path and the media type "video".
                    if (imagesList.getImageId()!=null&&isLoaded) {

                        mListener.onFragmentInteraction(RatingFragment.newInstance(finalFile.getAbsolutePath(), imagesList.getImageId(), "video", imagesList.getGps()),true);
                    }
                    return false;
                }
            });

        }

        // The spinner is added last, after the image view or play button, so it is the topmost
        // child of the layout.
        progressBar.setLayoutParams(ProgressLayoutParams);
        mLayout.addView(progressBar);
        ((ViewPager) collection).addView(mLayout, 0);
        return mLayout;
    }

    /**
     * Any URL without the substring "http" counts as relative and gets the fixed media base
     * prefixed, so "uploads/a.jpg" becomes the base followed by "uploads/a.jpg", while an "https"
     * URL passes through unchanged.
     */
    private String getCorrectUrl(String url){
       if(!url.contains("http")){
           return "http://travel-media.example/travel/public/"+url;
       }
        return url;
    }
    /**
     * Removes the layout that instantiateItem returned for this position.
     */
    @Override
    public void destroyItem(View arg0, int arg1, Object arg2) {
        ((ViewPager) arg0).removeView((View) arg2);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // A page's key object is its own view, so this is an identity check.
        return view == ((View) object);
    }

    @Override
    public Parcelable saveState() {
        // Returning null means the pager restores nothing; pages are rebuilt from urls.
        return null;
    }




    // Plays the video from external storage, downloading it there first if it is not cached yet.
    public File downloadFiles(final String url, boolean req, final VideoView video, final RelativeLayout layout, final ProgressBar progress,final ImageView control){

        final String[] fileStream = {null};
        // A one-element array lets the listeners and the task below replace the file that this
        // method returns.
        final File[] finalFile = new File[1];
        try {
             // The local name is the text after the last slash, so "a/b/clip.mp4" is stored as
             // "clip.mp4" in the root of external storage; two URLs that end in the same name
             // share one file.
             final String name=url.substring(url.lastIndexOf('/') + 1);
            final SimpleDateFormat dateFormatter = new SimpleDateFormat(
                    "yyyyMMdd_HHmmss");
            final Date now = new Date();
             final File dir = new File(
                    Environment.getExternalStorageDirectory()+ File.separator);
            dir.mkdirs();
            finalFile[0] =new File(dir, name);
            // Cached copy: it plays at once, the page is marked loaded, the pause icon shows and
            // the spinner is hidden.
            if(finalFile[0].exists()){
                video.setVideoURI(Uri.parse(finalFile[0].getAbsolutePath()));
                video.requestFocus();
                video.start();
                layout.addView(video);
                isLoaded=true;

            video.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mediaPlayer) {
                    mediaPlayer.setLooping(true);
                }
            });

                control.setVisibility(View.VISIBLE);
                control.setImageResource(R.drawable.pause_video);

                // On a playback error the cached copy is deleted and the view detached, then
                // downloadFiles runs again; the file no longer exists, so that call takes the
                // download branch. Returning true marks the error as handled.
                video.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                    @Override
                    public boolean onError(MediaPlayer mediaPlayer, int i, int i1) {

                        finalFile[0].delete();
                        control.setVisibility(View.GONE);
                        layout.removeView(video);
                        downloadFiles(url,true,video,layout,progress,control);

                        return true;
                    }
                });

                progress.setVisibility(View.GONE);

            }else if(!finalFile[0].exists())
            {
                // doInBackground runs off the UI thread; onPreExecute, onProgressUpdate and
                // onPostExecute run on it, so the dialog and views are only touched there.
                new AsyncTask<String, String, String>() {
                    private ProgressDialog pDialog;

                    @Override
                    protected void onPreExecute() {
                        super.onPreExecute();
                        progress.setVisibility(View.GONE);
                        pDialog = new ProgressDialog(
                                activity);
                        pDialog.setMessage("Downloading file. Please wait...");
                        pDialog.setIndeterminate(false);
                        pDialog.setMax(100);
                        pDialog
                                .setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                        // Can't be cancelled, so the dialog stays until onPostExecute dismisses
                        // it.
                        pDialog.setCancelable(false);
                        pDialog.show();
                    }

                    @Override
                    protected String doInBackground(String... aurl) {
                        byte[] data = new byte[1024];
                        try {
                            URL fileUrl = new URL(url);
                            HttpURLConnection c = (HttpURLConnection) fileUrl
                                    .openConnection();
                            c.setRequestMethod("GET");
                            c.setDoOutput(false);
                            c.connect();
                            // Progress is bytes written times 100 divided by this length; for a
                            // 2,000-byte file, after 1,024 bytes that is 102,400 / 2,000 = 51.
                            int lenghtOfFile = c.getContentLength();

                            // Output stream to write file
                            FileOutputStream f = new FileOutputStream(
                                    new File(dir, name));
                            InputStream in = c.getInputStream();

                            long total = 0;
                            int len1 = 0;
                            // read returns -1 at the end of the stream, and the loop stops on any
                            // count not above zero.
                            while ((len1 = in.read(data)) > 0) {
                                // writing data to file
                                f.write(data, 0, len1);
                                total += len1;
                                // publishing the progress....
                                // After this onProgressUpdate will be called
                                publishProgress(""
                                        + (int) ((total * 100) / lenghtOfFile));
                            }
                            f.close();
                            return null;
                        } catch (IOException e) {
                            Log.d("Error....", e.toString());
                            // Deletes the partial file so a later call does not mistake it for a
                            // cached copy.
                            new File(dir, name).delete();
                            // The message string tells onPostExecute that the download failed;
                            // null means success.
                            return e.toString();
                        }
                    }

                    protected void onPostExecute(String error) {
                        super.onPostExecute(error);
                        // A failed download hands on its error: its partial file is gone and
                        // nothing is played.
                        if (error != null) {
                            pDialog.dismiss();
                            Toast.makeText(activity, "Sorry there was an error loading the video", Toast.LENGTH_SHORT).show();
                            return;
                        }
                        // After a successful download, the same playback setup as the cached
                        // branch is applied to the new file.
                        finalFile[0] =new File(dir, name.trim());
                        video.setVideoURI(Uri.parse(finalFile[0].getAbsolutePath()));
                        video.requestFocus();
                        video.start();
                        layout.addView(video);
                        isLoaded=true;

                        video.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                            @Override
                            public void onPrepared(MediaPlayer mediaPlayer) {
                                mediaPlayer.setLooping(true);
                            }
                        });

                        control.setVisibility(View.VISIBLE);
                        control.setImageResource(R.drawable.pause_video);
                        progress.setVisibility(View.GONE);

                        if (pDialog != null)
                            pDialog.dismiss();

                    }

                    protected void onProgressUpdate(String... progress) {
                        // Each update is the integer percentage string published from
                        // doInBackground.
                        pDialog.setProgress(Integer.parseInt(progress[0]));
                    }
                }.execute();
            }
        } catch (Exception e) {

        }
        // Returns the expected local path at once; when a download was started, the file is
        // complete only after onPostExecute has run.
        return finalFile[0];
    }

    /**
     * Takes the extension from the URL and looks it up in Android's MimeTypeMap; the result is
     * null when the extension is empty or unknown.
     */
    public static String getMimeType(String url) {
        String type = null;
        String extension = MimeTypeMap.getFileExtensionFromUrl(url);
        if (extension != null) {
            type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        }
        return type;
    }
}

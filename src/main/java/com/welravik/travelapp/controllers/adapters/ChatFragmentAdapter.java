/*
 * Shows a country's posts in a RecyclerView, with a header row at position 0 for adding a post and
 * opening the filter panel whenever the controller's id is not -1. Post rows take their data from
 * PostController objects. When rows near the end are bound, the adapter asks the controller for
 * more posts and shows the swipe-refresh spinner while they load. postList holds what is shown and
 * filterList keeps the full list. filter() builds a new shown list off the UI thread, and onNext
 * runs it again after each page so the active filter covers new posts. Clicks open fragments
 * through BaseActivity.
 */
package com.welravik.travelapp.controllers.adapters;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.text.format.DateUtils;
import android.util.DisplayMetrics;
import android.util.Patterns;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.welravik.travelapp.R;
import com.welravik.travelapp.controllers.modelsControllers.CountryController;
import com.welravik.travelapp.controllers.modelsControllers.PostController;
import com.welravik.travelapp.views.activities.BaseActivity;
import com.welravik.travelapp.views.customviews.UserImageView;
import com.welravik.travelapp.views.fragments.ChatFragment;
import com.welravik.travelapp.views.fragments.NewChatFragment;
import com.welravik.travelapp.views.fragments.ProfileViewFragment;
import com.welravik.travelapp.views.fragments.QuestionFragment;

import java.net.SocketException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import rx.Subscriber;

public class ChatFragmentAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Row type ids returned by getItemViewType: the header only at position 0 when a header
     * exists, and a post row at every other position.
     */
    private final int viewType_header = 0;
    private final int viewType_default = 1;
    protected final Context context;
    protected final CountryController countryController;
    protected final SwipeRefreshLayout swipeRefreshLayout;
    /**
     * Posts currently shown; it starts as the controller's own list and is replaced by a new list
     * each time filter runs.
     */
    private List<PostController> postList = new ArrayList<PostController>();
    /**
     * The full list as returned by the controller; filter always reads from this, never from
     * postList.
     */
    private List<PostController> filterList = new ArrayList<PostController>();
    /**
     * Last type passed to filter, -1 until one is chosen; onNext reuses it when a new page of
     * posts arrives.
     */
    private int filterType = -1;

    public ChatFragmentAdapter(Context context, final CountryController countryController, SwipeRefreshLayout swipeRefreshLayout) {
        this.countryController =countryController;
        postList = this.countryController.getPostControllers();
        this.swipeRefreshLayout = swipeRefreshLayout;
        // Both fields start as the same object, which is how onNext tells that no filter has been
        // applied yet.
        filterList = postList;
        this.context = context;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder holder;
        if (viewType == viewType_header) {
            // The header layout is inflated with no parent, so ViewHolderHeader sets its layout
            // params itself.
            final LayoutInflater inflater =(LayoutInflater) context.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
            //inflate your layout and pass it to view holder
            View itemLayoutView = inflater.inflate(R.layout.btn_add_post, null );
            holder = new ViewHolderHeader(itemLayoutView);
        } else if (viewType == viewType_default) {
            View itemLayoutView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.chat_item, null);
            holder = new ViewHolder(itemLayoutView);
        } else {
            // Only the two ids returned by getItemViewType are expected here.
            throw new RuntimeException("View was not set, please set it");
        }

        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        // With a header, the adapter position is one ahead of the list index, so position 1 binds
        // postList.get(0). An id of -1 means no header, and positions match indices.
        final int itemPos;
        if(countryController.getId()==-1){
            itemPos = position;
        }else{
            itemPos = position-1;
        }
        // The header needs no binding; its listeners are set once in its constructor.
        if (getItemViewType(position) == viewType_default) {
            ViewHolder myHolder = (ViewHolder) viewHolder;
            myHolder.setPost(postList.get(itemPos));
        }
        // Paging starts when a row near the end is bound. The check uses the shown postList, so
        // it also works with a type filter. For example, with 20 posts, binding position 18 or
        // later asks for more.
        if ((position > postList.size() - 3)) {
            // canGetMore gates the request; the spinner stays on until onCompleted or onError
            // turns it off.
            if (countryController.canGetMore()) {
                swipeRefreshLayout.setRefreshing(true);
                countryController.loadPosts(false).subscribe(new Subscriber<List<PostController>>() {
                    @Override
                    public void onCompleted() {
                        swipeRefreshLayout.setRefreshing(false);

                    }

                    @Override
                    public void onError(Throwable e) {
                        // Only a socket failure shows a message, and only when the context is a
                        // BaseActivity; the spinner is turned off for every error.
                        if(e instanceof SocketException){
                            if(context instanceof BaseActivity){
                                ((BaseActivity) context).showMessage(R.string.noInternet);
                            }
                        }
                        swipeRefreshLayout.setRefreshing(false);
                    }

                    @Override
                    public void onNext(List<PostController> postControllers) {
                        // Redraws every row. After a filter postList is a copy, so the filter
                        // runs again and the new posts reach it too.
                        if (postList != filterList)
                            filter(filterType);
                        else
                            notifyDataSetChanged();
                    }
                });
            }
        }
    }

    @Override
    public int getItemViewType(int position) {
        // Position 0 is the header only when the controller id is not -1; otherwise every position
        // is a post.
        return position == 0 && countryController.getId()!=-1 ? viewType_header : viewType_default;
    }

    @Override
    public int getItemCount() {
        // One extra row is counted for the header. With a null list only the header is counted: 1
        // with a header, 0 without.
        if (postList != null) {
            if (countryController.getId() == -1) {
                return postList.size();
            } else {
                return postList.size() + 1;
            }
        } else {
            if (countryController.getId() == -1) {
                return 0;
            } else {
                return 1;
            }
        }
    }

    /**
     * Header row with the add-post and filter buttons; the constructor casts the context to
     * BaseActivity, so it must be one.
     */
    protected class ViewHolderHeader extends RecyclerView.ViewHolder {

        public LinearLayout filter;
        public LinearLayout add_post;

        public ViewHolderHeader(View itemLayoutView) {
            super(itemLayoutView);
            filter = (LinearLayout) itemLayoutView.findViewById(R.id.filter);
            add_post = (LinearLayout) itemLayoutView.findViewById(R.id.add_post);

            int screenWidth;
            DisplayMetrics metrics = new DisplayMetrics();
            ((BaseActivity) context).getWindowManager().getDefaultDisplay().getMetrics(metrics);
            screenWidth = metrics.widthPixels;
            // The header is 90% of the screen width. On a 1080-pixel screen that is 972 pixels,
            // centred vertically with zero margins.
            long headerWidth = (screenWidth * 90) / 100;
            int margin = (int) ((screenWidth - headerWidth) / 2);
            LinearLayout.LayoutParams lp1 = new LinearLayout.LayoutParams((int) headerWidth, LinearLayout.LayoutParams.WRAP_CONTENT);
            lp1.gravity = Gravity.CENTER_VERTICAL;
            lp1.setMargins(0, 0, 0, 0);
            itemLayoutView.setLayoutParams(lp1);

            // Opens a new-post screen for this adapter's country on top of the current content.
            add_post.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    NewChatFragment newChatFragment = new NewChatFragment();
                    newChatFragment.setCountryController(countryController );
                    ((BaseActivity) context).addContentFragment(newChatFragment, true);
                }
            });
            filter.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Toggles the filter panel held statically in ChatFragment. A hidden panel
                    // slides in from the bottom, and a shown one slides out to the bottom.
                    if (ChatFragment.filter_lay.getVisibility() == View.GONE) {
                        Animation shakeAnim = AnimationUtils.loadAnimation(context, R.anim.enter_from_bottom);
                        ChatFragment.filter_lay.startAnimation(shakeAnim);
                        ChatFragment.filter_lay.setVisibility(View.VISIBLE);
                    } else {
                        Animation shakeAnim = AnimationUtils.loadAnimation(context, R.anim.exit_to_bottom);
                        ChatFragment.filter_lay.startAnimation(shakeAnim);
                        ChatFragment.filter_lay.setVisibility(View.GONE);
                    }
                }
            });
        }
    }

    public String decode(String title) {
        String text = "";
        try {
            // Each \\uXXXX escape becomes its character and the text around it is kept; text with
            // no escape, or a piece not starting with four hex digits, gives an empty result and
            // the raw text is shown.
            String[] parts = title.split("\\\\u");
            for (int i = 1; i < parts.length; i++) {
                int hexVal = Integer.parseInt(parts[i].substring(0, 4), 16);
                text = text + (char) hexVal + parts[i].substring(4);
            }
            if (parts.length > 1)
                text = parts[0] + text;
        } catch (Exception ex) {
            // Any failure, including a null title, returns an empty string, so setPost shows the
            // raw text instead.
            ex.printStackTrace();
            return "";
        }
        return text;
    }

    /**
     * Post row. The holder is reused for different posts, so setPost resets every view and
     * listener on each bind.
     */
    protected class ViewHolder extends RecyclerView.ViewHolder {
        public TextView txt_title;
        public TextView txt_description;
        public TextView txt_date;
        public TextView txt_counter;
        public TextView txt_answered;
        public UserImageView userImageView;
        /**
         * The post bound last; the click listeners read it through ViewHolder.this, so they act on
         * the current post.
         */
        private PostController post;

        private View mainView;

        public ViewHolder(View itemLayoutView) {
            super(itemLayoutView);
            txt_title = (TextView) itemLayoutView.findViewById(R.id.chatItem_txt_title);
            txt_description = (TextView) itemLayoutView.findViewById(R.id.chatItem_txt_description);
            txt_date = (TextView) itemLayoutView.findViewById(R.id.chatItem_txt_date);
            txt_counter = (TextView) itemLayoutView.findViewById(R.id.chatItem_txt_counter);
            txt_answered = (TextView) itemLayoutView.findViewById(R.id.chatItem_txt_answered);
            userImageView = (UserImageView) itemLayoutView.findViewById(R.id.chatItem_img_userImg);
            mainView = itemLayoutView;

        }

        public void setPost(PostController post) {
            this.post = post;
            userImageView.setInfo(post.getUserImage(), post.isUserVerified());

            // An empty result means there were no escapes or decoding failed, so the raw text is
            // shown.
            String title = decode(post.getTitle());
            if (title.equalsIgnoreCase(""))
                txt_title.setText(post.getTitle());
            else
                txt_title.setText(title);
            String description = decode(post.getDescription());
            if (description.equalsIgnoreCase(""))
                txt_description.setText(post.getDescription());
            else
                txt_description.setText(description);
            txt_date.setText(adjustTimeToArabic());
            txt_counter.setText("" + post.getTotalComment());

            // Opens the question screen for the bound post; nothing happens unless the context is
            // a BaseActivity.
            mainView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (context instanceof BaseActivity) {
                        QuestionFragment questionFragment = new QuestionFragment();
                        questionFragment.setPostController(ViewHolder.this.post);
                        ((BaseActivity) context).addContentFragment(questionFragment, true);
                    }
                }
            });

            // Opens the author's profile, passing the user id in the arguments under "userid".
            userImageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (context instanceof BaseActivity) {
                        ProfileViewFragment profileViewFragment = new ProfileViewFragment();
                        Bundle data = new Bundle();
                        data.putString("userid", ViewHolder.this.post.getUserId());
                        profileViewFragment.setArguments(data);
                        ((BaseActivity) context).addContentFragment(profileViewFragment, true);
                    }
                }
            });
            // A solved post shows the answered label in place of the comment counter. Both views
            // are set on each bind because the holder is reused.
            if (post.isSolved()) {
                txt_answered.setVisibility(View.VISIBLE);
                txt_counter.setVisibility(View.GONE);
            } else {
                txt_answered.setVisibility(View.GONE);
                txt_counter.setVisibility(View.VISIBLE);
            }
        }

        /**
         * For a post from today, gives the minutes or hours since it was posted followed by the
         * localized unit string. For any other day, gives the part of the raw timestamp before its
         * first space.
         */
        private String adjustTimeToArabic() {
            String time = null;
            try {
                String inputPattern = "yyyy-MM-dd HH:mm:ss";

                SimpleDateFormat inputFormat = new SimpleDateFormat(inputPattern, Locale.US);

                Date date = null;
                try {
                    // If parsing fails, date stays null; setTime then throws and the outer catch
                    // returns the raw timestamp.
                    date = inputFormat.parse(post.getTimestamp());
                } catch (ParseException e) {
                    e.printStackTrace();
                }
                // Get time from date
                Calendar mDate = Calendar.getInstance();
                mDate.setTime(date);
                if (DateUtils.isToday(mDate.getTimeInMillis())) {
                    long difference = System.currentTimeMillis() - mDate.getTimeInMillis();
                    long seconds = TimeUnit.MILLISECONDS.toSeconds(difference);
                    long minutes = TimeUnit.MILLISECONDS.toMinutes(difference);
                    long hours = TimeUnit.MILLISECONDS.toHours(difference);

                    // Example: a post from 90 minutes ago gives minutes 90 and hours 1, so the
                    // hours branch yields "1" plus the hours string. A post under one minute old
                    // has minutes 0 and so shows 0 hours.
                    if (minutes < 60 && minutes > 0)
                        time = minutes + context.getString(R.string.arabicMinutes);
                    else if (hours < 24)
                        time = hours + context.getString(R.string.arabicHours);
                } else {
                    // Keeps the text before the first space, which is the date part of the
                    // expected pattern. A timestamp with no space makes substring throw, so the
                    // raw text is shown.
                    int index = post.getTimestamp().indexOf(" ");
                    time = post.getTimestamp().substring(0, index);
                }
            } catch (Exception ex) {
                time = post.getTimestamp();
            }
            return time;
        }

    }


    /**
     * Filters on a background thread, then swaps postList on the UI thread. A negative type id
     * keeps every post. The type is kept for the pages loaded later. The context must be an
     * Activity for the cast to succeed.
     */
    public void filter(final int typeId) {
        // Stored before the thread starts, so a page that arrives meanwhile is filtered with the
        // new type.
        filterType = typeId;
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                final List<PostController> filterResults = new ArrayList<PostController>();
                if (typeId < 0) {
                    // A negative id still copies into a new list, so postList stops being the same
                    // object as filterList.
                    filterResults.addAll(filterList);
                } else {
                    for (PostController item : filterList) {
                        if (item.getPostType().getTypeId() == typeId) {
                            filterResults.add(item);
                        }
                    }
                }
                ((Activity)context).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Only the UI thread replaces postList, which onBindViewHolder and
                        // getItemCount read.
                        postList = filterResults;
                        notifyDataSetChanged();
                    }
                });
            }
        });
        t.start();


    }

    /**
     * True only when the whole string matches Android's WEB_URL pattern, not when just a part of
     * it matches.
     */
    public boolean validUrl(String url) {
        Pattern p = Patterns.WEB_URL;
        Matcher m = p.matcher(url);
        return m.matches();
    }
}

package com.welravik.travelapp.controllers.adapters;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.util.Patterns;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.welravik.travelapp.R;
import com.welravik.travelapp.controllers.customclasses.OnSwipeTouchListener;
import com.welravik.travelapp.controllers.modelsControllers.CommentController;
import com.welravik.travelapp.controllers.modelsControllers.PostController;
import com.welravik.travelapp.controllers.utilities.Logger;
import com.welravik.travelapp.models.destination.CityPhotosResponse;
import com.welravik.travelapp.views.activities.BaseActivity;
import com.welravik.travelapp.views.customviews.CircularImageLoader;
import com.welravik.travelapp.views.customviews.ImageLoader;
import com.welravik.travelapp.views.customviews.VoteView;
import com.welravik.travelapp.views.fragments.ImagePreviewFragment;
import com.welravik.travelapp.views.fragments.ProfileViewFragment;
import com.welravik.travelapp.views.fragments.QuestionFragment;
import com.welravik.travelapp.views.fragments.RxMapFragment;

import rx.Subscriber;
import rx.Subscription;
import rx.functions.Action1;

public class QuestionAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Shared by the header and every comment row; its comment list decides the item count and
     * which comment each row binds.
     */
    protected final PostController postController;
    private final BaseActivity context;
    /**
     * getItemViewType returns only these two values, and onCreateViewHolder picks the layout and
     * holder class from them.
     */
    public final static int viewType_header = 0;
    public final static int viewType_default = 1;
    /**
     * Milliseconds, as passed to Handler.postDelayed: a finished vote rebinds the whole list 3000
     * ms later.
     */
    private final int REBIND_DELAY = 3000;
    /**
     * Null until setQuestionFragment is called; the header constructor calls hideCommentView on it
     * directly.
     */
    private QuestionFragment questionFragment;

    public QuestionAdapter(BaseActivity context, PostController postController) {
        this.postController = postController;
        this.context = context;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
        // The header holder does all its binding in its constructor, because onBindViewHolder
        // skips position 0; the header therefore shows the post as it was when the holder was
        // created.
        RecyclerView.ViewHolder viewHolder;
        View itemLayoutView;
        if (viewType == viewType_header) {
            itemLayoutView = ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.question_header_item, null);
            viewHolder = new ViewHolderHeader(itemLayoutView);
        } else if (viewType == viewType_default) {
            itemLayoutView = ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.question_default_item, null);
            viewHolder = new ViewHolderDefault(itemLayoutView);
        } else {
            // Reached only if getItemViewType starts returning a value other than the two
            // constants.
            throw new RuntimeException("View was not set, please set it");
        }
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder viewHolder, final int position) {
        // The header takes position 0, so the comment index is one less: position 1 binds comment
        // 0, position 3 binds comment 2.
        if (getItemViewType(position) == viewType_default) {
            ((ViewHolderDefault) viewHolder).setCommentController(postController.getCommentList().get(position - 1), position);
        }
    }

    @Override
    public int getItemViewType(int position) {
        return position == 0 ? viewType_header : viewType_default;
    }

    @Override
    public int getItemCount() {
        // Comments plus one header row: 4 comments give 5 rows, and a null list still gives 1 so
        // the header alone is shown.
        return postController.getCommentList() != null ? postController.getCommentList().size() + 1 : 1;
    }

    /**
     * Holds the post header; unlike the comment rows it is filled once when created and never
     * rebound.
     */
    protected class ViewHolderHeader extends RecyclerView.ViewHolder {
        public TextView txt_title;
        public TextView txt_description;
        private TextView txt_confirmAnswer;
        private ImageView img_answered;

        public ViewHolderHeader(View itemLayoutView) {
            super(itemLayoutView);
            txt_title = (TextView) itemLayoutView.findViewById(R.id.questionHeader_txt_title);
            txt_description = (TextView) itemLayoutView.findViewById(R.id.questionHeader_txt_description);
            txt_confirmAnswer = (TextView) itemLayoutView.findViewById(R.id.questionHeader_btn_ConfirmAnswer);
            String newtxt = decode(postController.getTitle());
            if (newtxt.equalsIgnoreCase("")) {
                txt_title.setText(postController.getTitle());
            } else {
                txt_title.setText(newtxt);
            }

            txt_title.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (validUrl(postController.getTitle())) {
                        if (postController.getTitle().startsWith("http://") || postController.getTitle().startsWith("https://")) {
                            Uri uri = Uri.parse(postController.getTitle());
                            Intent i = new Intent(Intent.ACTION_VIEW, uri);
                            context.startActivity(i);


                        } else {
                            Uri uri = Uri.parse("http://" + postController.getTitle());
                            Intent i = new Intent(Intent.ACTION_VIEW, uri);
                            context.startActivity(i);

                        }

                    }
                }
            });

            txt_description.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (validUrl(postController.getDescription())) {
                        if (postController.getDescription().startsWith("http://") || postController.getDescription().startsWith("https://")) {
                            Uri uri = Uri.parse(postController.getDescription());
                            Intent i = new Intent(Intent.ACTION_VIEW, uri);
                            context.startActivity(i);


                        } else {
                            Uri uri = Uri.parse("http://" + postController.getDescription());
                            Intent i = new Intent(Intent.ACTION_VIEW, uri);
                            context.startActivity(i);

                        }

                    }
                }
            });
            String newtxt2 = decode(postController.getDescription());
            if (newtxt2.equalsIgnoreCase("")) {
                txt_description.setText(postController.getDescription());
            } else {
                txt_description.setText(newtxt2);
            }
            img_answered = (ImageView) itemLayoutView.findViewById(R.id.questionHeader_img_answered);

            // A solved post shows the answered mark instead of the confirm button and asks the
            // fragment to hide its comment input.
            if (postController.isSolved()) {
                txt_confirmAnswer.setVisibility(View.GONE);
                img_answered.setVisibility(View.VISIBLE);
                questionFragment.hideCommentView(true);
            } else {
                // Only a user allowed to answer sees the confirm button; the confirmation dialog
                // reuses the sign-out alert layout with its message text replaced.
                if (postController.canAnswerPost()) {
                    txt_confirmAnswer.setVisibility(View.VISIBLE);
                    txt_confirmAnswer.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {

                            AlertDialog.Builder builder = new AlertDialog.Builder(context);
                            View dialogView = context.getLayoutInflater().inflate(R.layout.signout_alert, null);
                            builder.setView(dialogView);
                            // The dialog can be closed only through its two buttons, not by back
                            // or an outside tap.
                            builder.setCancelable(false);
                            final AlertDialog dialog = builder.create();
                            TextView signout_tv = (TextView) dialogView.findViewById(R.id.signout_tv);
                            signout_tv.setText("Are You sure you want to post the answer?");
                            Button noBt = (Button) dialogView.findViewById(R.id.noBt);
                            noBt.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    dialog.dismiss();
                                }
                            });


                            Button okBt = (Button) dialogView.findViewById(R.id.yesBt);
                            okBt.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    dialog.dismiss();
                                    // The subscription is not kept; on completion the header
                                    // switches to the solved look, while on error the failure is
                                    // only logged and the button stays.
                                    postController.reportAnswer().subscribe(new Subscriber<Void>() {

                                        @Override
                                        public void onCompleted() {
                                            if (questionFragment != null) {
                                                questionFragment.hideCommentView(true);
                                                txt_confirmAnswer.setVisibility(View.GONE);
                                                img_answered.setVisibility(View.VISIBLE);
                                            }
                                        }

                                        @Override
                                        public void onError(Throwable exception) {
                                            Logger.e(exception);
                                        }

                                        @Override
                                        public void onNext(Void contents) {
                                        }
                                    });
                                }
                            });

                            dialog.show();

                        }
                    });
                } else {
                    txt_confirmAnswer.setVisibility(View.GONE);
                }
                // An unsolved post hides the answered mark and lets the fragment show its comment
                // input, whether or not the confirm button is offered.
                img_answered.setVisibility(View.GONE);
                questionFragment.hideCommentView(false);
            }
        }
    }

    /**
     * RecyclerView reuses one holder for many comments, so setCommentController sets each view's
     * state and listeners again on every bind.
     */
    protected class ViewHolderDefault extends RecyclerView.ViewHolder {
        /**
         * The comment bound last; the vote helpers rate through this field and the delete listener
         * deletes it.
         */
        protected CommentController commentController;
        private TextView txt_title;
        private CircularImageLoader img_user;
        private ImageView img_verified;
        private RelativeLayout rLayout_userView;
        private ImageLoader img_comment;
        private LinearLayout deleteView;
        private LinearLayout containerLayout;
        private VoteView voteView;
        /**
         * Kept so the next bind can end the counter updates of the comment this holder showed
         * before.
         */
        private Subscription rateCounterSubscription;

        public ViewHolderDefault(View itemLayoutView) {
            super(itemLayoutView);
            txt_title = (TextView) itemLayoutView.findViewById(R.id.questionDefault_txt_title);
            img_user = (CircularImageLoader) itemLayoutView.findViewById(R.id.questionDefault_img_userImg);
            img_verified = (ImageView) itemLayoutView.findViewById(R.id.questionDefault_img_verified);
            rLayout_userView = (RelativeLayout) itemLayoutView.findViewById(R.id.questionDefault_lLayout_userImage);
            img_comment = (ImageLoader) itemLayoutView.findViewById(R.id.questionDefault_img_commentImage);
            deleteView = (LinearLayout) itemLayoutView.findViewById(R.id.questionDefault_lLayout_trash);
            containerLayout = (LinearLayout) itemLayoutView.findViewById(R.id.questionDefault_lLayout_container);
            voteView = (VoteView) itemLayoutView.findViewById(R.id.questionDefault_voteView);
        }

        /**
         * Binds one comment row; position is the adapter position (header included).
         */
        public void setCommentController(final CommentController commentController, final int position) {
            this.commentController = commentController;
            // Only comments the user may delete get the swipe gesture that reveals the trash view.
            if (commentController.canDelete())
                setSwipeListener(itemView);


            String newtxt = decode(commentController.getTitle());
            if (newtxt.equalsIgnoreCase("")) {
                txt_title.setText(commentController.getTitle());
            } else {
                txt_title.setText(newtxt);
            }
            img_user.setURL(commentController.getUserImageURL());
            // Opens the author's profile fragment, passing the comment's user id in the arguments
            // bundle under the "userid" key.
            img_user.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ProfileViewFragment profileViewFragment = new ProfileViewFragment();
                    Bundle data = new Bundle();//Use bundle to pass data
                    data.putString("userid", commentController.getUserID());//put string, int, etc in bundle with a key value
                    profileViewFragment.setArguments(data);
                    context.addContentFragment(profileViewFragment, true);
                }
            });
            if (commentController.isUserVerified())
                img_verified.setVisibility(View.VISIBLE);
            else
                img_verified.setVisibility(View.GONE);
            // White text is set again on each bind; a finished vote switches the color through
            // setTextClr.
            voteView.setWhiteTextClr();
            // Shows the current count at once; the subscription below replaces it whenever the
            // controller reports a new one.
            voteView.setCounter(commentController.getRateCount());
            // Keeps the counter in sync with later rate count changes from the controller; the
            // comment this holder showed before no longer updates it.
            if (rateCounterSubscription != null)
                rateCounterSubscription.unsubscribe();
            rateCounterSubscription = commentController.rateCounterObservable().subscribe(new Action1<String>() {
                @Override
                public void call(String rateCount) {
                    voteView.setCounter(rateCount);
                }
            });
            // A comment already rated by the user shows both vote arrows disabled; any other
            // comment gets them back enabled, whatever the holder showed before.
            if (commentController.ratingStatus()) {
                voteView.setImage(R.drawable.ic_vote_up_disable, R.drawable.ic_vote_down_disable);

            } else {
                voteView.setImage(R.drawable.ic_vote_up, R.drawable.ic_vote_down);
                voteView.enableVoteUp(true);
                voteView.enableVoteDown(true);
            }
            // Gaining focus on the arrow triggers the vote just like a click, losing it does not;
            // ratingStatus blocks a second vote.
            voteView.setOnVoteUpFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    if (hasFocus && !commentController.ratingStatus())
                        setVoteUpClick(commentController);
                }
            });

            voteView.setOnVoteUpClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (!commentController.ratingStatus())
                        setVoteUpClick(commentController);

                }
            });

            // Vote-down is wired only while the count is above zero, so a comment at 0 cannot be
            // voted down from this row; there the button is disabled, as the listeners a holder
            // kept from the comment it showed before would vote for that one.
            if (commentController.getRateCountValue() > 0) {
                voteView.setOnVoteDownFocusChangeListener(new View.OnFocusChangeListener() {
                    @Override
                    public void onFocusChange(View v, boolean hasFocus) {
                        if (hasFocus && !commentController.ratingStatus())
                            setVoteDownClick(commentController);
                    }
                });

                voteView.setOnVoteDownClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (!commentController.ratingStatus())
                            setVoteDownClick(commentController);

                    }
                });
            } else {
                voteView.enableVoteDown(false);
            }

            txt_title.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (validUrl(commentController.getTitle())) {
                        if (commentController.getTitle().startsWith("http://") || commentController.getTitle().startsWith("https://")) {
                            Uri uri = Uri.parse(commentController.getTitle());
                            Intent i = new Intent(Intent.ACTION_VIEW, uri);
                            context.startActivity(i);


                        } else {
                            Uri uri = Uri.parse("http://" + commentController.getTitle());
                            Intent i = new Intent(Intent.ACTION_VIEW, uri);
                            context.startActivity(i);

                        }

                    }
                }
            });

            // A null or empty image URL hides the image view, so a reused holder never keeps the
            // picture of an earlier comment.
            if (commentController.getCommentImageURL() != null && commentController.getCommentImageURL().length() > 0) {
                // set images if exist, if not keep it hidden
                img_comment.setVisibility(View.VISIBLE);
                img_comment.setURL(commentController.getCommentImageURL());
                // Media type "img", in any letter case, opens the image preview; any other type is
                // treated as a location and opens the map at the comment's GPS point, or shows a
                // toast when there is none.
                if (commentController.getMediaType().equalsIgnoreCase("img")) {
                    img_comment.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            showImage(commentController);
                        }
                    });
                } else {

                    img_comment.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {

                            if (commentController.getGPS() != null) {
                                RxMapFragment rxMapFragment = new RxMapFragment();
                                rxMapFragment.setLatLng(commentController.getGPS());
                                context.addContentFragment(rxMapFragment, true);
                            } else {
                                Toast.makeText(context, "Sorry there was an error loading the gps data", Toast.LENGTH_SHORT).show();

                            }

                        }
                    });


                }


            } else {
                img_comment.setVisibility(View.GONE);
            }

            // Delete is wired again on each bind, so the listener acts on the comment bound last.
            setDeleteAction(position);
        }

        /**
         * Shows the spinner and sends a down vote, then disables both arrows right away so no
         * second vote is sent while the request runs. On completion it shows a success message,
         * marks the comment as rated, and 3000 ms later rebinds every row, which then reads
         * ratingStatus as true and shows the disabled icons. On error only the spinner is hidden;
         * the arrows stay disabled until the next bind, which enables them again because the
         * rating status was never set.
         */
        private void setVoteDownClick(final CommentController commentcontrol) {
            voteView.showLoading(true);
            commentController.rate(false).subscribe(new Subscriber<Void>() {
                @Override
                public void onCompleted() {
                    voteView.showLoading(false);
                    context.showMessage(R.string.operationSuccess);
                    commentcontrol.setRatingStatus(true);
                    voteView.setTextClr();

                    // The Handler is tied to the looper of the thread that runs onCompleted, and
                    // the rebind it posts touches every visible row.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {

                            notifyDataSetChanged();

                        }
                    }, REBIND_DELAY);

                }

                @Override
                public void onError(Throwable e) {
                    voteView.showLoading(false);
                }

                @Override
                public void onNext(Void aVoid) {
                }

            });
            // Disabling here, right after subscribing, blocks taps from the moment the request
            // starts rather than when it ends.
            voteView.enableVoteDown(false);
            voteView.enableVoteUp(false);
        }


        /**
         * Same flow as setVoteDownClick with an up vote, except that no success message is shown.
         */
        private void setVoteUpClick(final CommentController commentcontrol) {
            voteView.showLoading(true);
            commentController.rate(true).subscribe(new Subscriber<Void>() {
                @Override
                public void onCompleted() {
                    voteView.showLoading(false);
                    commentcontrol.setRatingStatus(true);
                    voteView.setTextClr();
                    // The delayed full rebind makes every row read ratingStatus again, so the
                    // voted comment shows the disabled arrow icons.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {

                            notifyDataSetChanged();

                        }
                    }, REBIND_DELAY);

                }

                @Override

                public void onError(Throwable e) {
                    voteView.showLoading(false);
                }

                @Override
                public void onNext(Void aVoid) {
                }

            });
            voteView.enableVoteDown(false);
            voteView.enableVoteUp(false);
        }


        /**
         * The row is removed at its current adapter position (header included), as earlier
         * removals may have moved it since it was bound.
         */
        private void setDeleteAction(final int position) {
            deleteView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    context.showLoading(true);
                    // The loading indicator is cleared in both the completed and the error
                    // callbacks. Each tap takes a subscriber of its own, as one that has ended
                    // hears nothing more.
                    postController.deleteComment(commentController).subscribe(new Subscriber<Void>() {
                        @Override
                        public void onCompleted() {

                            context.showLoading(false);
                            notifyItemRemoved(getAdapterPosition());
                        }

                        @Override
                        public void onError(final Throwable e) {
                            context.showLoading(false);
                            context.showMessage(e.getLocalizedMessage());
                        }

                        @Override
                        public void onNext(final Void nothing) {
                        }
                    });
                }
            });
        }

        /**
         * A right swipe swaps the author picture for the trash view, a left swipe swaps it back,
         * and vertical swipes change nothing.
         */
        private void setSwipeListener(View view) {
            view.setOnTouchListener(new OnSwipeTouchListener(context) {

                @Override
                public void onSwipeRight() {
                    showDeleteAction(true);
                }

                @Override
                public void onSwipeLeft() {
                    showDeleteAction(false);
                }

                @Override
                public void onSwipeTop() {
                    // do nothing
                }

                @Override
                public void onSwipeBottom() {
                    // do nothing
                }
            });
        }

        /**
         * The trash view and the author picture are toggled together, so exactly one of them is
         * visible.
         */
        private void showDeleteAction(boolean show) {
            if (show) {
                deleteView.setVisibility(View.VISIBLE);
                rLayout_userView.setVisibility(View.GONE);
            } else {
                deleteView.setVisibility(View.GONE);
                rLayout_userView.setVisibility(View.VISIBLE);
            }
        }

        /**
         * Converts dp to pixels with the display density; for example 16 dp at density 2.0 gives
         * 32 px, and the cast drops any fraction.
         */
        private int convertDPToPixels(int dp) {
            Resources r = context.getResources();
            return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, r.getDisplayMetrics());
        }
    }

    /**
     * Must be called before the list first lays out its header, because the header constructor
     * calls hideCommentView on this fragment.
     */
    public void setQuestionFragment(QuestionFragment questionFragment) {
        this.questionFragment = questionFragment;
    }

    /**
     * Wraps the comment's image URL in an image list entry with only its file set and opens the
     * preview fragment on top of the current content.
     */
    public void showImage(CommentController commentController) {
        CityPhotosResponse.ImageList imageList = new CityPhotosResponse.ImageList();
        imageList.setFile(commentController.getCommentImageURL());
        context.addContentFragment(ImagePreviewFragment.newInstance(imageList), true);
    }

    public String decode(String string) {

        String text = "";
        try {
            // Each \\uXXXX escape becomes its character and the text around it is kept; text
            // with no escape gives an empty result.
            String arr[] = string.split("\\\\u");
            for (int k = 1; k < arr.length; k++) {
                // A piece not starting with four hex digits throws, and the empty result makes
                // the caller show the raw text; a null input also ends here.
                int i = Integer.parseInt(arr[k].substring(0, 4), 16);
                text = text + (char) i + arr[k].substring(4);
            }
            if (arr.length > 1)
                text = arr[0] + text;
        } catch (Exception e) {
            e.printStackTrace();
            text = "";
        }
        return text;
    }

    public boolean validUrl(String url) {
        // matches() needs the whole string to be a web URL, so a sentence with a link among other
        // words gives false and nothing opens.
        return Patterns.WEB_URL.matcher(url).matches();
    }


}

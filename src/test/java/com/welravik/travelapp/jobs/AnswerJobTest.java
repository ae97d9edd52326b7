/*
 * Drives the question screen end to end through ChatActivity. Each test logs in, opens a question
 * by tapping its post, and then works on the answer list or the upload controls. It reads the
 * result back either from the views or by reopening the question, so the answers are reloaded.
 * Picked photos come back through the picker's HiddenActivity, map points through the map
 * fragment's select button, and confirmations through the latest dialog. Replies and UI updates
 * arrive later, so every action is followed by settle() or a waitFor poll on a view condition
 * before anything is asserted. Rows are matched by their visible title text, so only rows
 * currently laid out can be found.
 */
package com.welravik.travelapp.jobs;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.mlsdev.rximagepicker.HiddenActivity;
import com.welravik.travelapp.JobTestBase;
import com.welravik.travelapp.R;
import com.welravik.travelapp.controllers.modelsControllers.CommentController;
import com.welravik.travelapp.controllers.modelsControllers.PostController;
import com.welravik.travelapp.models.Comment;
import com.welravik.travelapp.models.login_registeration.LoginResponse;
import com.welravik.travelapp.views.activities.ChatActivity;
import com.welravik.travelapp.views.fragments.ImagePreviewFragment;
import com.welravik.travelapp.views.fragments.QuestionFragment;
import com.welravik.travelapp.views.fragments.RxMapFragment;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Answering a question, marking it solved, voting on, deleting and opening answers. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h1400dp")
public class AnswerJobTest extends JobTestBase {

    /**
     * Title of the question every test opens. The next three are titles of its existing answers:
     * OTHERS and OTHERS_IMAGE are by another user, and MINE_GPS is by the logged-in traveller, as
     * the swipe-to-delete test relies on.
     */
    private static final String PETRA = "Best time to visit Petra?";
    private static final String OTHERS = "Spring, March to May.";
    private static final String OTHERS_IMAGE = "The view from the Monastery.";
    private static final String MINE_GPS = "Thanks! Here is the entrance.";

    /**
     * Replaced on every openQuestion call. All view lookups and fragment checks below read from
     * whichever activity was opened last.
     */
    private ChatActivity activity;

    @Before
    public void logInTraveller() {
        // Runs before each test. Tests that need a different user call logIn again with other
        // credentials, and that second login then applies to the question they open.
        logIn();
    }

    @Test
    public void answerWithPhotoIsSentAndListed() throws Exception {
        openQuestion(PETRA);
        TextView send = view(activity, R.id.questionFragment_txt_send);
        type("My photo of the gate");

        // The upload button opens a list dialog, and option 1 is the gallery. The started intent
        // goes to HiddenActivity, which in turn starts the real picker for a result.
        view(activity, R.id.questionFragment_btn_upload).performClick();
        pickOption(1);
        Intent hiddenIntent = shadowOf(activity).getNextStartedActivity();
        HiddenActivity hidden = Robolectric.buildActivity(HiddenActivity.class, hiddenIntent).setup().get();
        // A real 40×30 JPEG is written to the cache directory so that the returned file URI points
        // to readable image data.
        File jpg = new File(activity.getCacheDir(), "gate.jpg");
        Bitmap bitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.RED);
        try (FileOutputStream out = new FileOutputStream(jpg)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        shadowOf(hidden).receiveResult(shadowOf(hidden).getNextStartedActivityForResult().intent,
                Activity.RESULT_OK, new Intent().setData(Uri.fromFile(jpg)));
        // Settling before the send lets the picked image be attached first, so the answer goes out
        // with media.
        settle();
        send.performClick();
        waitForRow("My photo of the gate");
        // After a successful send, the input box is cleared.
        assertEquals("", ((EditText) view(activity, R.id.questionFragment_edit_comment)).getText().toString());

        // The three existing answers sit at indices 0 to 2, so index 3 is the one just sent,
        // reloaded from the server.
        CommentController sent = reopen(PETRA).get(3);
        assertEquals("My photo of the gate", sent.getTitle());
        assertEquals("img", sent.getMediaType());
        assertTrue(sent.getCommentImageURL().startsWith("http://travel-media.example/"));
    }

    @Test
    public void answerWithLocationSendsThePointAndTheMapPicture() {
        openQuestion(PETRA);
        view(activity, R.id.questionFragment_btn_upload).performClick();
        pickOption(2);
        settle();
        assertTrue(current() instanceof RxMapFragment);
        View mapView = view(activity, R.id.mapView);
        tap(mapView, mapView.getWidth() * 0.7f, mapView.getHeight() * 0.3f);
        // The marker's position is saved so it can later be compared with the GPS the server
        // stored for the answer.
        LatLng picked = markers(map()).get(0).getPosition();
        view(activity, R.id.rxMap_select_bt).performClick();
        // Returning from the map rebuilds the question, so the test waits until the answer list
        // has an adapter again before checking the thumbnail.
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return current() instanceof QuestionFragment && list() != null && list().getAdapter() != null;
            }
        });
        ImageView thumb = view(activity, R.id.questionFragment_img_mapThumb);
        assertEquals(View.VISIBLE, thumb.getVisibility());
        assertNotNull(thumb.getDrawable());
        // With media attached, the upload button's icon turns into the delete icon.
        assertEquals(R.drawable.ic_delete_white, shadowOf(((ImageView) view(activity, R.id.questionFragment_btn_upload)).getDrawable()).getCreatedFromResId());
        type("The gate is here");
        view(activity, R.id.questionFragment_txt_send).performClick();
        waitForRow("The gate is here");

        CommentController sent = reopen(PETRA).get(3);
        assertEquals("gps", sent.getMediaType());
        // Latitude and longitude must match the tapped point to within 1e-9, so the point must not
        // be rounded on the way to the server.
        assertEquals(picked.latitude, sent.getGPS().latitude, 1e-9);
        assertEquals(picked.longitude, sent.getGPS().longitude, 1e-9);
        assertTrue(sent.getCommentImageURL().startsWith("http://travel-media.example/"));
    }

    @Test
    public void sendStaysDisabledWhileTheAnswerIsEmpty() {
        openQuestion(PETRA);
        TextView send = view(activity, R.id.questionFragment_txt_send);
        // Send starts unclickable. A real touch is used here, because performClick would fire even
        // on an unclickable view.
        assertFalse(send.isClickable());
        tap(send, 5, 5);
        settle();
        // The adapter still has its starting four items, so the blocked tap added nothing.
        assertEquals(4, list().getAdapter().getItemCount());
        type("x");
        assertTrue(send.isClickable());
        // Clearing the text makes send unclickable again, so the button follows the text in both
        // directions.
        type("");
        assertFalse(send.isClickable());
    }

    @Test
    public void ownerMarksTheQuestionSolved() {
        openQuestion(PETRA);
        View confirm = view(activity, R.id.questionHeader_btn_ConfirmAnswer);
        assertEquals(View.VISIBLE, confirm.getVisibility());
        // Marking the question solved goes through a yes/no dialog. Only after the yes button does
        // the answered mark appear.
        confirm.performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.yesBt).performClick();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return view(activity, R.id.questionHeader_img_answered).getVisibility() == View.VISIBLE;
            }
        });
        // Once solved, the confirm button and the bottom bar for writing answers both hide, so no
        // further answers can be added.
        assertEquals(View.GONE, confirm.getVisibility());
        assertEquals(View.GONE, view(activity, R.id.questionFragment_lLayout_bottom).getVisibility());
        assertFalse(dialog.isShowing());

        // After reloading from the server, the solved state is still shown, which proves it was
        // stored and not only drawn.
        reopen(PETRA);
        assertEquals(View.VISIBLE, view(activity, R.id.questionHeader_img_answered).getVisibility());
        assertEquals(View.GONE, view(activity, R.id.questionFragment_lLayout_bottom).getVisibility());
    }

    @Test
    public void aQuestionItsTypesAndAnswersNeverTravelInTheClear() {
        // Runs every request that carries a user id and token: loading the question, adding an
        // answer and marking it solved.
        openQuestion(PETRA);
        type("Go early.");
        view(activity, R.id.questionFragment_txt_send).performClick();
        waitForRow("Go early.");
        view(activity, R.id.questionHeader_btn_ConfirmAnswer).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.yesBt).performClick();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return view(activity, R.id.questionHeader_img_answered).getVisibility() == View.VISIBLE;
            }
        });
        // get_type, get_post, add_post_comment and add_solved carry the user id and token.
        for (String path : server.cleartextPaths())
            assertFalse(path, path.contains("/index.php/"));
    }

    @Test
    public void aNonOwnerNeverSeesTheConfirm() {
        // This question belongs to another user, so the confirm button stays hidden while the
        // answer box remains available.
        openQuestion("How to get from Amman to Aqaba?");
        assertEquals(View.GONE, view(activity, R.id.questionHeader_btn_ConfirmAnswer).getVisibility());
        assertEquals(View.VISIBLE, view(activity, R.id.questionFragment_lLayout_bottom).getVisibility());
    }

    @Test
    public void voteUpShowsTheNewCountOnce() {
        openQuestion(PETRA);
        // The author's picture is saved before voting, so it can be compared after the delayed
        // rebind.
        String avatar = comments().get(1).getUserImageURL();
        row(OTHERS_IMAGE).findViewById(R.id.voteView_btn_voteUp_layout).performClick();
        waitForCount(OTHERS_IMAGE, "1");
        // After one vote up, the arrow's layout is disabled, so the same user cannot vote twice.
        assertFalse(row(OTHERS_IMAGE).findViewById(R.id.voteView_btn_voteUp_layout).isEnabled());

        // The list is rebound 3 s later; the answer keeps its author's picture.
        ShadowLooper.idleMainLooper(4, TimeUnit.SECONDS);
        assertEquals(avatar, comments().get(1).getUserImageURL());
        assertEquals(R.drawable.ic_vote_up_disable, icon(OTHERS_IMAGE, R.id.voteView_btn_voteUp));
        // A second tap after the rebind must not change anything: the server's count stays at 1.
        row(OTHERS_IMAGE).findViewById(R.id.voteView_btn_voteUp_layout).performClick();
        settle();
        assertEquals("1", reopen(PETRA).get(1).getRateCount());
    }

    @Test
    public void aVoteThatFailsLeavesTheAnswerLocked() {
        openQuestion(PETRA);
        // The connection drops while the vote is sent.
        System.setProperty("https.proxyPort", "1");
        row(OTHERS_IMAGE).findViewById(R.id.voteView_btn_voteUp_layout).performClick();
        // The counter falls back to 0 once the progress bar hides, so a failed vote is not
        // counted.
        waitForCount(OTHERS_IMAGE, "0");
        server.useAsProxy();

        // Drawn again, the answer keeps both arrows locked and a second tap sends nothing.
        list().getAdapter().notifyDataSetChanged();
        settle();
        assertEquals(R.drawable.ic_vote_up_disable, icon(OTHERS_IMAGE, R.id.voteView_btn_voteUp));
        row(OTHERS_IMAGE).findViewById(R.id.voteView_btn_voteUp_layout).performClick();
        settle();
        // The reload shows the server still at 0, so neither the failed vote nor the locked second
        // tap reached it.
        assertEquals("0", reopen(PETRA).get(1).getRateCount());
    }

    @Test
    public void voteDownOnlyAboveZeroAndThenLocked() {
        // Logs in as user 2, so the test votes as someone other than the session logged in before
        // each test.
        logIn("other@example.com", "secret456", "2");
        openQuestion(PETRA);
        // At 0 the down arrow does nothing.
        row(OTHERS_IMAGE).findViewById(R.id.voteView_btn_voteDown_layout).performClick();
        settle();
        assertEquals("0", count(OTHERS_IMAGE));
        assertEquals("0", reopen(PETRA).get(1).getRateCount());

        // OTHERS starts at 1, so voting it down is allowed and brings it to 0.
        row(OTHERS).findViewById(R.id.voteView_btn_voteDown_layout).performClick();
        waitForCount(OTHERS, "0");
        // The 4 seconds cover the delayed rebind, after which the down arrow must still show its
        // disabled icon.
        ShadowLooper.idleMainLooper(4, TimeUnit.SECONDS);
        assertEquals(R.drawable.ic_vote_down_disable, icon(OTHERS, R.id.voteView_btn_voteDown));
    }

    @Test
    public void swipeRightOnOwnAnswerDeletesIt() {
        openQuestion(PETRA);
        // Swiping right on someone else's answer must not reveal the trash button.
        swipeRight(row(OTHERS));
        assertEquals(View.GONE, row(OTHERS).findViewById(R.id.questionDefault_lLayout_trash).getVisibility());

        swipeRight(row(MINE_GPS));
        View trash = row(MINE_GPS).findViewById(R.id.questionDefault_lLayout_trash);
        assertEquals(View.VISIBLE, trash.getVisibility());
        trash.performClick();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return row(MINE_GPS) == null;
            }
        });
        // Three answers minus the deleted one leaves two when the question is reloaded.
        assertEquals(2, reopen(PETRA).size());
    }

    @Test
    public void deletingTwoAnswersInARowRemovesTheRightRows() {
        openQuestion(PETRA);
        type("First extra");
        view(activity, R.id.questionFragment_txt_send).performClick();
        waitForRow("First extra");
        type("Second extra");
        view(activity, R.id.questionFragment_txt_send).performClick();
        waitForRow("Second extra");
        // The list grows from 4 to 6 items with the two new answers, and these two deletes bring
        // it back to 4. Checking that "Second extra" is still there shows that the second delete
        // removed the correct row after positions had shifted.
        delete(MINE_GPS);
        delete("First extra");
        assertNotNull(row("Second extra"));
        assertEquals(4, list().getAdapter().getItemCount());
    }

    @Test
    public void tapAnAnswerImageOpensThePreviewOrTheMap() {
        openQuestion(PETRA);
        // An answer with an image opens ImagePreviewFragment. Its pager holds exactly one page,
        // the tapped image.
        row(OTHERS_IMAGE).findViewById(R.id.questionDefault_img_commentImage).performClick();
        settle();
        assertTrue(current() instanceof ImagePreviewFragment);
        assertEquals(1, ((ViewPager) view(activity, R.id.preview_viewpager)).getAdapter().getCount());

        // Going back rebuilds the question, so the test waits for the GPS answer's row before
        // tapping it.
        activity.onBackPressed();
        waitForRow(MINE_GPS);
        row(MINE_GPS).findViewById(R.id.questionDefault_img_commentImage).performClick();
        settle();
        assertTrue(current() instanceof RxMapFragment);
        // The map opens with a marker at the point stored for the GPS answer, checked against
        // fixed coordinates to within 1e-9.
        LatLng point = markers(map()).get(0).getPosition();
        assertEquals(30.3285, point.latitude, 1e-9);
        assertEquals(35.4444, point.longitude, 1e-9);
    }

    @Test
    public void anAnswerMapWithoutGpsShowsAToast() throws Exception {
        openQuestion(PETRA);
        ((Comment) comments().get(2).getModel()).setMediaGPS("");
        row(MINE_GPS).findViewById(R.id.questionDefault_img_commentImage).performClick();
        settle();
        // Without GPS, the tap shows a toast and does not open the map.
        assertTrue(current() instanceof QuestionFragment);
        assertEquals("Sorry there was an error loading the gps data", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void tappingTheFullscreenPhotoOfAnAttachedImageClosesIt() throws Exception {
        openQuestion(PETRA);
        File jpg = new File(activity.getCacheDir(), "gate.jpg");
        try (FileOutputStream out = new FileOutputStream(jpg)) {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        view(activity, R.id.questionFragment_btn_upload).performClick();
        pickOption(1);
        // Unlike the first test, the JPEG here is left at its default pixels. Its content does not
        // matter, only that the file decodes.
        answerPicker(new Intent().setData(Uri.fromFile(jpg)));
        // Tapping the attached thumbnail opens a full-screen dialog. Its last content child is the
        // photo, and tapping the photo closes the dialog.
        view(activity, R.id.questionFragment_img_mapThumb).performClick();
        Dialog full = ShadowDialog.getLatestDialog();
        ViewGroup content = full.findViewById(android.R.id.content);
        content.getChildAt(content.getChildCount() - 1).performClick();
        settle();
        assertFalse(full.isShowing());
        assertTrue(current() instanceof QuestionFragment);
    }

    @Test
    public void aCameraPhotoThatCannotBeCopiedIsReported() {
        openQuestion(PETRA);
        // The camera permission is granted up front so that option 0 goes straight to the camera
        // without a permission prompt.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        view(activity, R.id.questionFragment_btn_upload).performClick();
        pickOption(0);
        // The camera reports OK without having written its photo.
        answerPicker(null);
        // The failure is reported with the app's alert dialog, and the question screen stays open.
        assertNotNull(ShadowDialog.getLatestDialog().findViewById(R.id.alert_ok_tv));
        assertTrue(current() instanceof QuestionFragment);
    }

    @Test
    public void aMapPictureTheMediaStoreRefusesIsReported() throws Exception {
        openQuestion(PETRA);
        // The shared pictures folder cannot be written, so the map picture cannot be kept.
        File pictures = new File(Environment.getExternalStorageDirectory(), Environment.DIRECTORY_PICTURES);
        assertTrue(pictures.createNewFile());
        view(activity, R.id.questionFragment_btn_upload).performClick();
        pickOption(2);
        settle();
        View mapView = view(activity, R.id.mapView);
        tap(mapView, mapView.getWidth() * 0.7f, mapView.getHeight() * 0.3f);
        view(activity, R.id.rxMap_select_bt).performClick();
        settle();
        // The map closes back to the question even though saving failed, and the alert dialog
        // reports the failure.
        assertTrue(current() instanceof QuestionFragment);
        assertNotNull(ShadowDialog.getLatestDialog().findViewById(R.id.alert_ok_tv));
    }

    @Test
    public void aSecureLinkAnswerOpensAsWritten() {
        openQuestion(PETRA);
        type("https://example.com/petra");
        view(activity, R.id.questionFragment_txt_send).performClick();
        waitForRow("https://example.com/petra");
        // Tapping the title of a link answer starts a view intent whose URI is exactly the typed
        // text.
        row("https://example.com/petra").findViewById(R.id.questionDefault_txt_title).performClick();
        assertEquals("https://example.com/petra", shadowOf(activity).getNextStartedActivity().getData().toString());
    }

    @Test
    public void aPlainAnswerWithAHexLikeFirstWordShowsAsWritten() {
        openQuestion(PETRA);
        type("Cube houses by the gate");
        view(activity, R.id.questionFragment_txt_send).performClick();
        // Passes only if a row whose title equals the typed text appears, so the displayed answer
        // must match what was written exactly.
        waitForRow("Cube houses by the gate");
    }

    @Test
    public void rowsRecycledToOtherAnswersShowTheirOwnVotes() {
        openQuestion(PETRA);
        RecyclerView list = list();
        // The three view holders currently showing OTHERS, OTHERS_IMAGE and MINE_GPS are rebound
        // to other positions, as scrolling would do. The checks that follow are made against each
        // holder's new answer.
        RecyclerView.ViewHolder rated = list.getChildViewHolder(row(OTHERS));
        RecyclerView.ViewHolder image = list.getChildViewHolder(row(OTHERS_IMAGE));
        RecyclerView.ViewHolder gps = list.getChildViewHolder(row(MINE_GPS));
        // scrolling hands each row to another answer
        list.getAdapter().bindViewHolder(rated, 3);
        list.getAdapter().bindViewHolder(gps, 2);
        list.getAdapter().bindViewHolder(image, 1);
        settle();
        // The holder that now shows MINE_GPS must show enabled arrows, even though it last showed
        // an answer this user had already voted on.
        assertEquals(R.drawable.ic_vote_up, icon(MINE_GPS, R.id.voteView_btn_voteUp));
        assertEquals(R.drawable.ic_vote_down, icon(MINE_GPS, R.id.voteView_btn_voteDown));

        row(MINE_GPS).findViewById(R.id.voteView_btn_voteUp_layout).performClick();
        waitForCount(MINE_GPS, "1");
        // A vote on MINE_GPS must change only its own counter. The other two keep 0 and 1.
        assertEquals("0", count(OTHERS_IMAGE));
        assertEquals("1", count(OTHERS));
    }

    @Test
    public void aRowRecycledToAnAnswerAtZeroCannotVoteItDown() {
        logIn("other@example.com", "secret456", "2");
        openQuestion(PETRA);
        RecyclerView list = list();
        // The two holders swap answers, so the one that showed the answer at 1 now shows the
        // answer at 0.
        RecyclerView.ViewHolder atOne = list.getChildViewHolder(row(OTHERS));
        RecyclerView.ViewHolder atZero = list.getChildViewHolder(row(OTHERS_IMAGE));
        list.getAdapter().bindViewHolder(atOne, 2);
        list.getAdapter().bindViewHolder(atZero, 1);
        settle();
        // A real touch is used, so that a layout left enabled from the earlier binding would show
        // up as a vote.
        tap(row(OTHERS_IMAGE).findViewById(R.id.voteView_btn_voteDown_layout), 5, 5);
        assertEquals("0", count(OTHERS_IMAGE));
        assertEquals("0", reopen(PETRA).get(1).getRateCount());
    }

    @Test
    public void focusLeavingAVoteArrowSendsNoSecondVote() {
        openQuestion(PETRA);
        // The log is cleared first, so the count below includes only replies from this test.
        ShadowLog.clear();
        // a keyboard or D-pad moves the focus onto the arrow
        assertTrue(row(OTHERS_IMAGE).findViewById(R.id.voteView_btn_voteUp_layout).requestFocusFromTouch());
        waitForCount(OTHERS_IMAGE, "1");
        settle();
        // the arrow is disabled, so the focus leaves it: one vote, one reply logged
        assertEquals(1, ShadowLog.getLogsForTag("CommentController").size());
    }

    @Test
    public void aFailedDeleteCanBeTriedAgain() throws Exception {
        // The returned login result provides the token for the direct request below.
        LoginResponse.Result me = logIn();
        openQuestion(PETRA);
        // the answer goes from another device first, so each tap here fails
        new OkHttpClient().newCall(new Request.Builder()
                .url("https://api.example/travel/public/index.php/delete_post_comment")
                .post(new FormBody.Builder().add("user_id", "1").add("token", me.getToken()).add("comment_id", "3").build())
                .build()).execute().close();
        View progress = view(activity, R.id.baseActivity_progressBar);
        // Two rounds prove that after one failure the trash button can be swiped and tapped again.
        // Each round waits for the error dialog, checks that the progress bar is hidden, and
        // dismisses the dialog with its OK button.
        for (int tap = 0; tap < 2; tap++) {
            swipeRight(row(MINE_GPS));
            row(MINE_GPS).findViewById(R.id.questionDefault_lLayout_trash).performClick();
            waitFor(new Callable<Boolean>() {
                public Boolean call() {
                    return ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing();
                }
            });
            assertEquals(View.GONE, progress.getVisibility());
            ShadowDialog.getLatestDialog().findViewById(R.id.alert_ok_bt).performClick();
            settle();
        }
    }

    // ------------------------------------------------------------------ helpers

    /** Tab 1 → ChatActivity → the question's row, scrolling to later pages as a user would. */
    private void openQuestion(String title) {
        // A fresh ChatActivity is built every time. The post list counts as loaded once it has
        // more than one item.
        activity = Robolectric.buildActivity(ChatActivity.class).setup().get();
        final RecyclerView posts = view(activity, R.id.chatFragment_RecyclerView);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return posts.getAdapter() != null && posts.getAdapter().getItemCount() > 1;
            }
        });
        clickPost(posts, title);
    }

    private void clickPost(final RecyclerView posts, String title) {
        // Makes up to five passes over the rows currently laid out. If no row matches, the list
        // scrolls to its last item and tries again. If the title is never found, the test fails
        // with the title in the message.
        for (int round = 0; round < 5; round++) {
            for (int i = 0; i < posts.getChildCount(); i++) {
                TextView text = posts.getChildAt(i).findViewById(R.id.chatItem_txt_title);
                if (text != null && title.contentEquals(text.getText())) {
                    posts.getChildAt(i).performClick();
                    // Opening a post replaces the fragment, so the test waits until the question
                    // list and its adapter exist before returning.
                    waitFor(new Callable<Boolean>() {
                        public Boolean call() {
                            return list() != null && list().getAdapter() != null;
                        }
                    });
                    settle();
                    return;
                }
            }
            posts.scrollToPosition(posts.getAdapter().getItemCount() - 1);
            settle();
        }
        throw new AssertionError("no post " + title);
    }

    /** Back to the list and into the question again: its answers as the server now sends them. */
    private List<CommentController> reopen(String title) {
        // Back from the question returns to the post list. Reopening the post makes the question
        // load its answers from the server again, so the test sees what the server stored rather
        // than what the screen changed.
        activity.onBackPressed();
        settle();
        final RecyclerView posts = view(activity, R.id.chatFragment_RecyclerView);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return posts.getAdapter() != null && posts.getAdapter().getItemCount() > 1;
            }
        });
        clickPost(posts, title);
        return comments();
    }

    private RecyclerView list() {
        return view(activity, R.id.questionFragment_RecyclerView);
    }

    private Object current() {
        return activity.getSupportFragmentManager().findFragmentById(R.id.baseActivity_container);
    }

    /** The answers the open QuestionFragment holds. */
    private List<CommentController> comments() {
        try {
            // Reads QuestionFragment's private postController field by reflection. A missing field
            // is turned into a test failure.
            Field field = QuestionFragment.class.getDeclaredField("postController");
            field.setAccessible(true);
            return ((PostController) field.get(current())).getCommentList();
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Searches only the rows that are attached, so it returns null for an answer that was deleted
     * or scrolled off screen.
     */
    private View row(String text) {
        RecyclerView list = list();
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView title = list.getChildAt(i).findViewById(R.id.questionDefault_txt_title);
            if (title != null && text.contentEquals(title.getText()))
                return list.getChildAt(i);
        }
        return null;
    }

    private void waitForRow(final String text) {
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return row(text) != null;
            }
        });
    }

    private String count(String text) {
        return ((TextView) row(text).findViewById(R.id.voteView_txt_counter)).getText().toString();
    }

    private void waitForCount(final String text, final String count) {
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // Waits for the counter text and also for the vote's progress bar to hide, so the
                // assertion happens only after the reply has been handled.
                return count.equals(count(text)) && row(text).findViewById(R.id.voteView_progressBar).getVisibility() == View.GONE;
            }
        });
    }

    private int icon(String text, int id) {
        // Returns the resource id the arrow's drawable was created from, so enabled and disabled
        // icons can be told apart.
        return shadowOf(((ImageView) row(text).findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    private void type(String text) {
        ((EditText) view(activity, R.id.questionFragment_edit_comment)).setText(text);
    }

    /** The picker that the upload button's list started, answered with OK and data. */
    private void answerPicker(Intent data) {
        // The upload list started HiddenActivity, and HiddenActivity started the real picker. The
        // test answers the picker with RESULT_OK and the given data, which may be null.
        HiddenActivity hidden = Robolectric.buildActivity(HiddenActivity.class, shadowOf(activity).getNextStartedActivity()).setup().get();
        shadowOf(hidden).receiveResult(shadowOf(hidden).getNextStartedActivityForResult().intent, Activity.RESULT_OK, data);
        settle();
    }

    /** Picks an entry of the upload button's list: 0 camera, 1 gallery, 2 location. */
    private void pickOption(int which) {
        // The options list is not referenced by id. It is found by walking the latest dialog's
        // view tree.
        ListView options = findList(ShadowDialog.getLatestDialog().getWindow().getDecorView());
        options.performItemClick(options.getChildAt(which), which, which);
    }

    private static ListView findList(View view) {
        // A depth-first search that returns the first ListView found.
        if (view instanceof ListView)
            return (ListView) view;
        if (view instanceof android.view.ViewGroup)
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                ListView found = findList(((android.view.ViewGroup) view).getChildAt(i));
                if (found != null)
                    return found;
            }
        return null;
    }

    private void delete(final String text) {
        // Swiping reveals the trash button. The wait then continues until the row with this title
        // is gone from the list.
        swipeRight(row(text));
        row(text).findViewById(R.id.questionDefault_lLayout_trash).performClick();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return row(text) == null;
            }
        });
        settle();
    }

    private static void tap(View view, float x, float y) {
        // Unlike performClick, a touch is ignored by views that are not clickable, which the
        // disabled-button tests rely on.
        touch(view, x, y);
        settle();
    }

    /** A fling to the right along the row's bottom padding, where no child takes the touch. */
    private static void swipeRight(View row) {
        long t = SystemClock.uptimeMillis();
        // The touch runs 4 px above the row's bottom edge, from x 10 through 150 to 300, within 40
        // ms.
        float y = row.getHeight() - 4;
        row.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, y, 0));
        row.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, 150, y, 0));
        row.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, 300, y, 0));
        settle();
    }

    private GoogleMap map() {
        // A one-element array lets the callback hand the map back. settle() runs the callback, and
        // the result is null if it has not fired by then.
        final GoogleMap[] map = new GoogleMap[1];
        ((MapView) view(activity, R.id.mapView)).getMapAsync(new OnMapReadyCallback() {
            public void onMapReady(GoogleMap googleMap) {
                map[0] = googleMap;
            }
        });
        settle();
        return map[0];
    }

    @SuppressWarnings("unchecked")
    private static List<Marker> markers(GoogleMap map) {
        try {
            // Reads GoogleMap's private markers list by reflection, so the test can check a
            // marker's position.
            Field field = GoogleMap.class.getDeclaredField("markers");
            field.setAccessible(true);
            return (List<Marker>) field.get(map);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}

/*
 * Drives ChatActivity through Robolectric against the test backend: country tabs and paged post
 * lists, the type filter, writing a question, reading one with its answers, and replies that stop
 * before their body. Most tests begin with openChat or writeQuestion, which log in, build the
 * activity and wait for posts. Later checks go through waitForItems, row, titles, tab and
 * pickType. Most of these first force a fixed 1080 by 4000 layout, so the RecyclerView has bound
 * the rows being read. breakOffReplies and crashesOf work together to check that a cut-off reply
 * reaches no uncaught-exception handler.
 */
package com.welravik.travelapp.jobs;

import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.welravik.travelapp.JobTestBase;
import com.welravik.travelapp.R;
import com.welravik.travelapp.views.activities.ChatActivity;
import com.welravik.travelapp.views.fragments.NewChatFragment;
import com.welravik.travelapp.views.fragments.QuestionFragment;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;


import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** Questions by country, filtering them by type, asking one, reading one. */
public class ChatJobTest extends JobTestBase {

    /**
     * The screen under test. Every helper reads its views from it, so openChat, or a test's own
     * buildActivity call, must assign it before any helper runs.
     */
    private ChatActivity activity;

    @Test
    public void questionsByCountryShowTabsRowsAndPages() {
        openChat();
        ViewGroup tabs = view(activity, R.id.chatFragment_lLayout_countries);
        // Six country tabs are expected in this container; the All item is a separate view, which
        // the next assertion reads by its own id.
        assertEquals(6, tabs.getChildCount());
        assertTrue(tab("Jordan").isSelected());
        assertEquals("All", title(view(activity, R.id.chatFragment_HorizontalItem_itemAll), R.id.horizontalItem_TextView_title));
        // Index 0 of titles() is the first post, because the header row at adapter position 0 has
        // no chatItem_txt_title and is skipped.
        assertEquals("Snorkelling spots in Aqaba?", titles().get(0));

        // Jordan has 12 posts: reaching the end of the first page of 10 loads the rest.
        list().scrollToPosition(list().getAdapter().getItemCount() - 1);
        // Worked count: the first page gives 11 items (the header plus 10 posts), and scrolling to
        // the last of them brings the second page, for 1 + 12 = 13.
        waitForItems(13);
        assertTrue(titles().contains("Best time to visit Petra?"));

        tab("France").performClick();
        // Three items means the header plus France's two posts, so Jordan's rows must be replaced,
        // not kept alongside.
        waitForItems(3);
        assertEquals(Arrays.asList("Day trips from Paris by train?", "Which museum pass to buy in Paris?"), titles());
    }

    @Test
    public void aCountryWithoutQuestionsShowsAnEmptyList() {
        openChat();
        tab("Saudi Arabia").performClick();
        // Only the header row (filter, add post) remains, not the previous country's posts.
        waitForItems(1);
    }

    @Test
    public void aCountryThatFailedToLoadLoadsWhenTappedAgain() {
        openChat();
        // The connection drops while France's questions are asked for, then comes back.
        System.setProperty("https.proxyPort", "1");
        // With the https proxy port set to 1, this tap's request is expected to fail.
        tab("France").performClick();
        // Waiting for the spinner to stop means the failed request has finished before the
        // connection is restored.
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return !((SwipeRefreshLayout) view(activity, R.id.chatFragment_swipeRefresh)).isRefreshing();
            }
        });
        // After server.useAsProxy(), the second tap on the tab that is already selected must still
        // load France, so a tab whose load failed cannot count as already shown.
        server.useAsProxy();
        tab("France").performClick();
        waitForItems(3);
        assertEquals(Arrays.asList("Day trips from Paris by train?", "Which museum pass to buy in Paris?"), titles());
    }

    @Test
    public void filterByTypeKeepsThatTypeOnly() {
        openChat();
        list().scrollToPosition(list().getAdapter().getItemCount() - 1);
        waitForItems(13);
        // The filter button sits in the header row at position 0; both pages of Jordan are loaded
        // first.
        row(0).findViewById(R.id.filter).performClick();
        assertEquals(View.VISIBLE, view(activity, R.id.filter_lay).getVisibility());

        pickType(R.id.type_list, "Nature");
        view(activity, R.id.confirm).performClick();
        // Five items are the header plus the four Nature posts listed below.
        waitForItems(5);
        assertEquals(Arrays.asList("Snorkelling spots in Aqaba?", "Good coffee shops downtown?",
                "Which day is the Friday market open?", "Is Wadi Rum safe at night?"), titles());
        // Confirm both applies the type and closes the panel, which is shown by filter_lay
        // becoming GONE.
        assertEquals(View.GONE, view(activity, R.id.filter_lay).getVisibility());

        pickType(R.id.type_list, "All");
        view(activity, R.id.confirm).performClick();
        // Choosing All brings the count back to 13, so the filter hid posts without dropping them.
        waitForItems(13);
    }

    @Test
    public void askAQuestionShowsItFirstAndOpensIt() {
        writeQuestion("Budget hostels in Lyon?", "Looking for cheap beds.");
        settle();
        // The type field shows the category picked in the categories list, so the choice made its
        // way back to the form.
        assertEquals("Culture", ((TextView) view(activity, R.id.newChat_txt_type)).getText().toString());
        // The header bar's left text acts as the send action on this form; in
        // anEmptyQuestionIsNotSent the same tap with empty fields leaves the form open.
        view(activity, R.id.headerbar_txt_leftView).performClick();

        // Back on the list, which France's posts fill again from the server.
        waitForItems(4);
        // The four items waited for are the header, France's two posts and the new question, and
        // France stays the selected tab.
        assertTrue(tab("France").isSelected());
        assertEquals("Budget hostels in Lyon?", titles().get(0));

        // A first word with a "u" that is no escape opens with the plain title.
        row(1).performClick();
        // Row 1 is the new question, the first row under the header; settle lets the fragment
        // change run before the title is read.
        settle();
        assertEquals("Budget hostels in Lyon?", ((TextView) view(activity, R.id.headerbar_text_title)).getText().toString());
    }

    @Test
    public void anEmptyQuestionIsNotSent() {
        openChat();
        tab("France").performClick();
        waitForItems(3);
        // Opens the new-question form from the header row, then taps send with the title and
        // description left empty.
        row(0).findViewById(R.id.add_post).performClick();
        settle();
        view(activity, R.id.headerbar_txt_leftView).performClick();
        settle();
        // The form is still the fragment shown, so nothing was sent.
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.baseActivity_container) instanceof NewChatFragment);

        activity.onBackPressed();
        // Going back shows France's three items again, with no post added.
        waitForItems(3);
    }

    @Test
    public void readAQuestionWithItsAnswers() {
        openChat();
        view(activity, R.id.chatFragment_HorizontalItem_itemAll).performClick();
        // The All item lists every post: 15 matches the header plus Jordan's 12 posts and France's
        // 2.
        waitForItems(15);
        row(titles().indexOf("Which museum pass to buy in Paris?")).performClick();
        settle();
        final RecyclerView question = view(activity, R.id.questionFragment_RecyclerView);
        // The question's list fills asynchronously; its 2 items are the question header and its
        // one answer.
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return question.getAdapter() != null && question.getAdapter().getItemCount() == 2;
            }
        });
        // Lays the question list out so that getChildAt below returns bound rows.
        layout();
        assertEquals("Which museum pass to buy in Paris?", ((TextView) view(activity, R.id.headerbar_text_title)).getText().toString());
        assertEquals("Planning a short trip. Which museum pass to buy in Paris?",
                title(question.getChildAt(0), R.id.questionHeader_txt_description));
        assertEquals("The two-day pass pays off.", title(question.getChildAt(1), R.id.questionDefault_txt_title));

        // Back on the list, the tab it was read from is selected again.
        activity.onBackPressed();
        // The All list is back at its full 15 items, and the All item is selected rather than a
        // country tab.
        waitForItems(15);
        assertTrue(view(activity, R.id.chatFragment_HorizontalItem_itemAll).isSelected());
    }

    @Test
    public void aTitleWithAPlainWordWithAUAndEscapesShowsDecodedInTheListAndTheQuestion() {
        // The Java source puts a literal backslash-u sequence in the typed title, and the first
        // word also contains a plain u. The list and the question header are expected to show the
        // decoded characters.
        writeQuestion("Cuba or \\u0645\\u0635\\u0631 in winter?", "Which is warmer?");
        view(activity, R.id.headerbar_txt_leftView).performClick();
        waitForItems(4);
        // Row 1 is the new question, directly under the header row.
        assertEquals("Cuba or \u0645\u0635\u0631 in winter?", ((TextView) row(1).findViewById(R.id.chatItem_txt_title)).getText().toString());
        row(1).performClick();
        settle();
        assertEquals("Cuba or \u0645\u0635\u0631 in winter?", ((TextView) view(activity, R.id.headerbar_text_title)).getText().toString());
    }

    @Test
    public void aQuestionWhoseRepliesBreakOffStaysOpen() throws Exception {
        openChat();
        // From here on, every request goes to the local socket, which sends headers and then no
        // body.
        breakOffReplies();
        // An empty list means no failed reply got as far as the main thread's uncaught-exception
        // handler.
        assertEquals(Collections.emptyList(), crashesOf(new Runnable() {
            public void run() {
                row(1).performClick();
                settle();
                ((EditText) view(activity, R.id.questionFragment_edit_comment)).setText("Anyone?");
                view(activity, R.id.questionFragment_txt_send).performClick();
                settle();
            }
        }));
        // The question screen is still shown and its send button is enabled after the failed
        // comment.
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.baseActivity_container) instanceof QuestionFragment);
        assertTrue(view(activity, R.id.questionFragment_txt_send).isEnabled());
    }

    @Test
    public void aTypeFilterKeepsPagingAndShowsThatTypeFromTheNextPage() {
        // Builds the activity directly instead of calling openChat, because openChat's wait would
        // call layout().
        logIn();
        activity = Robolectric.buildActivity(ChatActivity.class).setup().get();
        // the screen's own layout binds the first rows only: Jordan's first page of 10 stays
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // Eleven items are the header plus Jordan's first page of 10. This check never
                // calls layout() and leaves row binding to the activity's own layout.
                return list() != null && list().getAdapter() != null && list().getAdapter().getItemCount() == 11
                        && list().getChildCount() > 0;
            }
        });
        // Uses getChildAt instead of row(), because row() calls layout() first.
        list().getChildAt(0).findViewById(R.id.filter).performClick();
        final RecyclerView types = view(activity, R.id.type_list);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return types.getChildCount() > 0;
            }
        });
        // Scans the bound type rows directly, since pickType would also call layout() first.
        for (int i = 0; i < types.getChildCount(); i++)
            if (((TextView) types.getChildAt(i)).getText().toString().equals("Food"))
                types.getChildAt(i).performClick();
        view(activity, R.id.confirm).performClick();
        // three Food posts on the first page, the fourth on the next
        waitForItems(5);
        // The filter is set while only page one is loaded, yet the count reaches five (the header
        // plus four Food posts). So paging goes on under the filter and keeps only Food from the
        // next page.
        assertEquals(Arrays.asList("Taxi or Uber in Amman?", "Hiking trails in Dana reserve?",
                "How to get from Amman to Aqaba?", "Best time to visit Petra?"), titles());
    }

    // ------------------------------------------------------------------------------------------

    private void openChat() {
        logIn();
        activity = Robolectric.buildActivity(ChatActivity.class).setup().get();
        // A count of -1 returns once the list holds more than the lone header row, whatever the
        // page size.
        waitForItems(-1);
    }

    private RecyclerView list() {
        return view(activity, R.id.chatFragment_RecyclerView);
    }

    /** Waits until the post list has that many items (header included), or any when -1. */
    private void waitForItems(final int count) {
        // Polls until the list and its adapter exist and the count condition holds. It lays out on
        // every poll, so the rows stay bound while pages arrive.
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                RecyclerView list = list();
                if (list == null || list.getAdapter() == null)
                    return false;
                layout();
                int items = list.getAdapter().getItemCount();
                // A negative count accepts any total above 1, the header alone; any other count
                // must match exactly, for example 13 after Jordan's second page.
                return count < 0 ? items > 1 : items == count;
            }
        });
        // Settles and lays out once more, so the rows for the count that was reached are bound
        // before callers read them.
        settle();
        layout();
    }

    private void layout() {
        // Measures and lays out the whole window at exactly 1080 by 4000 pixels, so many rows bind
        // at once. Rows left outside this pass are unbound, and findViewByPosition returns null
        // for them.
        View decor = activity.getWindow().getDecorView();
        decor.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        decor.layout(0, 0, 1080, 4000);
    }

    /** France's "add post" row opened, a title and a description written and the type Culture picked. */
    private void writeQuestion(String title, String description) {
        openChat();
        tab("France").performClick();
        waitForItems(3);
        row(0).findViewById(R.id.add_post).performClick();
        // Settle lets the new-question fragment appear before its fields are looked up.
        settle();
        ((EditText) view(activity, R.id.newChat_edit_title)).setText(title);
        ((EditText) view(activity, R.id.newChat_edit_description)).setText(description);
        // Tapping the type field opens the categories list. pickType waits until that list's
        // adapter exists, because it reads bound children only.
        view(activity, R.id.newChat_txt_type).performClick();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                RecyclerView types = view(activity, R.id.categoriesFragment_recycler);
                return types != null && types.getAdapter() != null;
            }
        });
        pickType(R.id.categoriesFragment_recycler, "Culture");
    }

    private View row(int position) {
        // Lays out first; otherwise findViewByPosition can return null for a row that is not yet
        // bound.
        layout();
        return list().getLayoutManager().findViewByPosition(position);
    }

    /** The titles of the post rows shown, in order. */
    private List<String> titles() {
        layout();
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list().getAdapter().getItemCount(); i++) {
            View row = list().getLayoutManager().findViewByPosition(i);
            // Skips rows that are unbound and rows without a title view, such as the header, so
            // the list holds post titles only.
            if (row != null && row.findViewById(R.id.chatItem_txt_title) != null)
                titles.add(title(row, R.id.chatItem_txt_title));
        }
        return titles;
    }

    private View tab(String name) {
        ViewGroup tabs = view(activity, R.id.chatFragment_lLayout_countries);
        for (int i = 0; i < tabs.getChildCount(); i++)
            if (title(tabs.getChildAt(i), R.id.horizontalItem_TextView_title).equals(name))
                return tabs.getChildAt(i);
        // Fails the test outright when no tab carries that title.
        throw new AssertionError("no tab " + name);
    }

    private void pickType(int listId, String name) {
        layout();
        RecyclerView types = view(activity, listId);
        // Only bound children are scanned, so the wanted type has to fall inside the laid-out
        // area. The click is followed by settle so that its effect is applied before returning.
        for (int i = 0; i < types.getChildCount(); i++)
            if (((TextView) types.getChildAt(i)).getText().toString().equals(name)) {
                types.getChildAt(i).performClick();
                settle();
                return;
            }
        throw new AssertionError("no type " + name);
    }

    private static String title(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    @Test
    public void withNoCountryOnlyTheAllTabShowsAndOpensTheQuestions() throws Exception {
        // The seed with its countries replaced by an empty array, passed to withSeed for the steps
        // below.
        JsonObject seed = seed();
        seed.add("countries", new JsonArray());
        withSeed(seed, new Runnable() {
            public void run() {
                logIn();
                activity = Robolectric.buildActivity(ChatActivity.class).setup().get();
                waitFor(new Callable<Boolean>() {
                    public Boolean call() {
                        return "All".equals(title(view(activity, R.id.chatFragment_HorizontalItem_itemAll), R.id.horizontalItem_TextView_title));
                    }
                });
                settle();
                // No dialog appears even with no countries; the country container is empty and the
                // All item alone opens the questions.
                assertNull(ShadowDialog.getLatestDialog());
                assertEquals(0, ((ViewGroup) view(activity, R.id.chatFragment_lLayout_countries)).getChildCount());
                view(activity, R.id.chatFragment_HorizontalItem_itemAll).performClick();
                waitForItems(-1);
            }
        });
    }

    /** What the steps let reach the main thread's uncaught-exception handler: on a device, a crash. */
    static List<Throwable> crashesOf(Runnable steps) {
        final List<Throwable> crashes = new ArrayList<>();
        // Swaps in a handler that collects exceptions on the current thread and restores the
        // previous one in finally, even when a step throws. An exception thrown straight out of
        // the steps propagates and is not collected.
        Thread main = Thread.currentThread();
        Thread.UncaughtExceptionHandler before = main.getUncaughtExceptionHandler();
        main.setUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            public void uncaughtException(Thread thread, Throwable e) {
                crashes.add(e);
            }
        });
        try {
            steps.run();
        } finally {
            main.setUncaughtExceptionHandler(before);
        }
        return crashes;
    }

    /**
     * From here on a request gets a reply that breaks off before its body: an error with no message.
     * https is answered inside TLS with the backend replacement's key.
     */
    static void breakOffReplies() throws Exception {
        // The keystore path comes from the stubserver.keystore property. Its password comes from
        // stubserver.keystorePassword, with a built-in default when that is unset, and the store
        // is loaded as PKCS12.
        char[] password = System.getProperty("stubserver.keystorePassword", "changeit").toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream file = new FileInputStream(System.getProperty("stubserver.keystore"))) {
            keys.load(file, password);
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
        keyManagers.init(keys, password);
        // Server-side TLS that presents the keystore's key; only key managers are set, because
        // this side only needs to present its certificate.
        final SSLContext tls = SSLContext.getInstance("TLS", "SunJSSE");
        tls.init(keyManagers.getKeyManagers(), null, null);
        // Port 0 picks a free port, with a backlog of 50, bound to the loopback address only.
        final ServerSocket socket = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        // Handles one connection at a time in an endless loop on a daemon thread, so the thread
        // never keeps the JVM running.
        Thread thread = new Thread(new Runnable() {
            public void run() {
                while (true)
                    try (Socket s = socket.accept()) {
                        Socket inner = s;
                        // A CONNECT request (https through the proxy) gets the tunnel reply. The
                        // same socket is then wrapped in server-mode TLS with autoClose on, and
                        // the real request is read inside the tunnel.
                        if (readRequest(s)) {
                            s.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes());
                            inner = tls.getSocketFactory().createSocket(s, null, s.getPort(), true);
                            ((SSLSocket) inner).setUseClientMode(false);
                            readRequest(inner);
                        }
                        // The reply announces a chunked body and closes before sending any chunk,
                        // so the client sees a reply that stops before its body.
                        inner.getOutputStream().write("HTTP/1.1 200 OK\r\nTransfer-Encoding: chunked\r\n\r\n".getBytes());
                        inner.close();
                    } catch (IOException e) {
                        // An I/O error is printed, and the loop moves on to the next connection.
                        e.printStackTrace();
                    }
            }
        });
        thread.setDaemon(true);
        thread.start();
        // Both proxy ports point at this socket, so plain and https requests reach it from now on.
        System.setProperty("http.proxyPort", String.valueOf(socket.getLocalPort()));
        System.setProperty("https.proxyPort", String.valueOf(socket.getLocalPort()));
    }

    /** Reads a request's head and body; whether it was a CONNECT. */
    @SuppressWarnings("deprecation")
    private static boolean readRequest(Socket s) throws IOException {
        DataInputStream in = new DataInputStream(s.getInputStream());
        // DataInputStream.readLine reads up to the line end, and returns null once the stream has
        // ended.
        String first = in.readLine();
        int length = 0;
        // Header lines are read until the blank line or the end of the stream. Content-Length is
        // matched case-insensitively, and 15 is the length of its name with the colon.
        for (String line = in.readLine(); line != null && !line.isEmpty(); line = in.readLine())
            if (line.toLowerCase().startsWith("content-length:"))
                length = Integer.parseInt(line.substring(15).trim());
        // Consumes the body, so the reply is not written while the request is only half read; with
        // no Content-Length, nothing is read.
        in.readFully(new byte[length]);
        // A null first line, from a peer that closed at once, counts as not a CONNECT.
        return first != null && first.startsWith("CONNECT");
    }
}

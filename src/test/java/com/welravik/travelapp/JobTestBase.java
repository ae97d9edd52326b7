/*
 * Each test starts from what a fresh process would have: resetServer starts the server on first
 * use, points it back at its seed and clears the statics that would carry a signed-in user or a
 * screen's choice over from the last test. The helpers build and swap seeds, store a signed-in
 * user the way LoginFragment does, tap views, and drive the main looper until asynchronous work
 * has posted its results. Tests that change the seed should do so inside withSeed.
 */
package com.welravik.travelapp;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.welravik.travelapp.controllers.CashManager;
import com.welravik.travelapp.controllers.modelsControllers.UserController;
import com.welravik.travelapp.models.login_registeration.LoginResponse;
import com.welravik.travelapp.views.activities.LoginActivity;
import com.welravik.travelapp.views.fragments.ChatFragment;
import com.welravik.travelapp.views.fragments.PhotoCommentFragment;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.concurrent.Callable;

import stubserver.TravelServer;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Runs the app under Robolectric against the backend replacement (stubs/server), started once and
 * reset to its seed before each test.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class JobTestBase {

    protected static final String EMAIL = "traveller@example.com";
    protected static final String PASSWORD = "secret123";
    /**
     * Static, so the test classes run in one sandbox share a single server.
     */
    protected static TravelServer server;

    @Before
    public void resetServer() {
        // Each Robolectric sandbox (one per graphics mode) holds a server of its own.
        if (server == null)
            server = TravelServer.start(0);
        server.useAsProxy().reset();
        // Statics that a fresh process starts without: the signed-in traveller, ChatFragment's last
        // tab, PhotoCommentFragment's picked point and chosen type.
        ChatFragment.selectedCountry = null;
        PhotoCommentFragment.Gps = null;
        try {
            // Private statics are reached by reflection; a renamed field fails here with an
            // AssertionError rather than being silently skipped.
            clearStatic(UserController.class, "loggedInUser");
            clearStatic(PhotoCommentFragment.class, "typeId");
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    private static void clearStatic(Class<?> cls, String name) throws ReflectiveOperationException {
        Field field = cls.getDeclaredField(name);
        field.setAccessible(true);
        // Passing null as the receiver writes a static field; the value null clears it.
        field.set(null, null);
    }

    /** The backend replacement's seed, stubs/server/seed.json, to change for one test. */
    protected static JsonObject seed() throws IOException {
        // Read fresh from a path relative to the working directory on each call, so a test may
        // change the returned object without affecting others.
        return new JsonParser().parse(new String(Files.readAllBytes(Paths.get("stubs/server/seed.json")),
                StandardCharsets.UTF_8)).getAsJsonObject();
    }

    /** Reloads the backend replacement from the given seed, runs the steps, then names the usual seed again. */
    protected static void withSeed(JsonObject seed, Runnable steps) throws IOException {
        File file = File.createTempFile("seed", ".json");
        Files.write(file.toPath(), seed.toString().getBytes(StandardCharsets.UTF_8));
        // setProperty returns the earlier value, kept so the finally block can restore it.
        String before = System.setProperty("stubserver.seed", file.getPath());
        try {
            // The server is not reset after steps; the restored property takes effect at the next
            // test's resetServer.
            server.reset();
            steps.run();
        } finally {
            if (before == null)
                System.clearProperty("stubserver.seed");
            else
                System.setProperty("stubserver.seed", before);
        }
    }

    /** A tap: a press and a release at (x, y) of the view. */
    protected static void touch(View view, float x, float y) {
        long t = SystemClock.uptimeMillis();
        // Both events share down time t, and the release comes 50 ms later, well short of the
        // system's long-press timeout, so views see a tap.
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    /** Stores the seed traveller as LoginFragment stores a user after logging in. */
    protected LoginResponse.Result logIn() {
        return logIn(EMAIL, PASSWORD, "1");
    }

    protected LoginResponse.Result logIn(String email, String password, String userId) {
        // assertNotNull ends the test here when server.login gives no token.
        String token = server.login(email, password);
        assertNotNull(token);
        // Gson fills the Result from these three keys as it would from a login reply; any other
        // fields stay at their defaults.
        LoginResponse.Result user = new Gson().fromJson(
                "{\"user_id\":\"" + userId + "\",\"token\":\"" + token + "\",\"email\":\"" + email + "\"}",
                LoginResponse.Result.class);
        CashManager.getInstance().saveObject(user, LoginActivity.SHARED_TEXT);
        return user;
    }

    /**
     * Runs the main looper and its clock, letting background work and what the app posts with a
     * delay reach it, until the condition holds (10 s at most).
     */
    protected static void waitFor(Callable<Boolean> condition) {
        // Wall-clock deadline: each pass advances the looper's clock by 50 ms and sleeps 20 ms of
        // real time for background threads, so a post delayed 2 s runs after about 40 passes, long
        // before 10 s of real time runs out.
        long end = System.currentTimeMillis() + 10000;
        try {
            while (System.currentTimeMillis() < end) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
                if (condition.call())
                    return;
                Thread.sleep(20);
            }
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        fail("timed out waiting");
    }

    /** Lets pending work settle: background calls, their replies and what they post. */
    protected static void settle() {
        // Fifteen rounds of idling and 20 ms sleeps give other threads about 300 ms of real time;
        // unlike waitFor it never advances the looper's clock, so delayed posts stay pending.
        for (int i = 0; i < 15; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    @SuppressWarnings("unchecked")
    protected static <T extends View> T view(Activity activity, int id) {
        // The cast is unchecked; a wrong type fails with ClassCastException where the caller
        // assigns the result.
        return (T) activity.findViewById(id);
    }
}

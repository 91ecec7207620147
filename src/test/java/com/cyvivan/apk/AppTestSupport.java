package com.cyvivan.apk;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import butterknife.internal.DebouncingOnClickListener;

import com.cyvivan.apk.db.DataSyncManager;
import com.kw.rxbus.RxBus;
import com.umeng.socialize.utils.ContextUtil;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import event.MessageEvent;
import io.reactivex.Scheduler;
import io.reactivex.android.plugins.RxAndroidPlugins;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.subjects.PublishSubject;
import stubserver.StubServer;

/**
 * Shared helpers for Robolectric tests: the server stand-in (one per JVM), a fresh signed-in user,
 * the reset of the app's singletons between tests, and waiting for RxJava/Retrofit callbacks.
 * TestCyviVanApplication calls server() and reset() for every test that runs with the app's
 * Application, so the server is up before DataSyncManager and RetrofitClient read cyvivan.baseUrl.
 */
public final class AppTestSupport {

    private static final long TIMEOUT_MS = 15000;
    private static StubServer server;
    private static Map<Field, Object> initialStatics;
    private static volatile int generation;
    /** Main-thread Rx work scheduled or run so far: a running sync shows progress by it. */
    private static final AtomicInteger mainThreadWork = new AtomicInteger();

    private AppTestSupport() {
    }

    /** The server stand-in, started on a free 127.0.0.1 port on first use, with cyvivan.baseUrl set to it. */
    public static synchronized StubServer server() {
        if (server == null) {
            try {
                server = StubServer.start(0);
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
            System.setProperty("cyvivan.baseUrl", server.baseUrl());
        }
        if (!server.baseUrl().equals(DataSyncManager.BASE_URL)) {
            throw new IllegalStateException("DataSyncManager was loaded before AppTestSupport.server(): " + DataSyncManager.BASE_URL);
        }
        return server;
    }

    /** reset(context) with the current test's Application. */
    public static void reset() {
        reset(RuntimeEnvironment.getApplication());
    }

    /**
     * Lets a running sync end: when a test ends, while its app is still up (its late main-thread steps would
     * otherwise run in the next test's start-up, before that app exists), and again when the next app starts.
     * A step queued on a main looper that Robolectric has since cleared never comes: such a sync never ends, so
     * the wait also ends once no main-thread work came for 3 s.
     */
    public static void letRunningSyncEnd() {
        DataSyncManager dsm = DataSyncManager.getInstance();
        long end = System.currentTimeMillis() + TIMEOUT_MS;
        int work = -1;
        long quietSince = 0;
        while (dsm.isInitialized() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (work != mainThreadWork.get()) {
                work = mainThreadWork.get();
                quietSince = System.currentTimeMillis();
            } else if (System.currentTimeMillis() - quietSince > 3000) {
                break;
            }
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /**
     * Gives DataSyncManager the state of a fresh process (fields as its constructor leaves them, statics as loaded),
     * closes the last test's user database, drops bus subscribers and the share SDK's context, re-enables
     * ButterKnife's clicks, hands DataSyncManager context, and marks the app as started through its launcher
     * (launchCounter = 1), as every screen expects.
     */
    public static void reset(Context context) {
        try {
            DataSyncManager dsm = DataSyncManager.getInstance();
            // A sync the last test left running finishes against its own state, not this test's.
            letRunningSyncEnd();
            generation++;
            if (generation == 1) {
                RxAndroidPlugins.setMainThreadSchedulerHandler(AppTestSupport::currentTestOnly);
            }
            if (initialStatics == null) {
                initialStatics = new HashMap<>();
                for (Field f : DataSyncManager.class.getDeclaredFields()) {
                    if (Modifier.isStatic(f.getModifiers()) && !Modifier.isFinal(f.getModifiers())) {
                        f.setAccessible(true);
                        initialStatics.put(f, f.get(null));
                    }
                }
            }
            if (dsm.daoSession != null) {
                dsm.daoSession.getDatabase().close();
            }
            Constructor<DataSyncManager> constructor = DataSyncManager.class.getDeclaredConstructor();
            constructor.setAccessible(true);
            DataSyncManager fresh = constructor.newInstance();
            for (Field f : DataSyncManager.class.getDeclaredFields()) {
                if (!Modifier.isStatic(f.getModifiers())) {
                    f.setAccessible(true);
                    f.set(dsm, f.get(fresh));
                }
            }
            for (Map.Entry<Field, Object> e : initialStatics.entrySet()) {
                e.getKey().set(null, e.getValue());
            }
            dsm.context = context;
            setField(RxBus.class, RxBus.getDefault(), "bus", PublishSubject.create().toSerialized());
            setField(ContextUtil.class, null, "context", null);
            // ButterKnife drops every click until the re-enable it posts on the main looper has run; a click
            // the last test made just before it ended (its queue cleared) would drop all later clicks.
            setField(DebouncingOnClickListener.class, null, "enabled", true);
            // AppCompat keeps every activity's delegate of the JVM, and the day/night mode the Application
            // sets would recreate the last tests' activities: start from a fresh process's state.
            Field delegates = AppCompatDelegate.class.getDeclaredField("sActivityDelegates");
            delegates.setAccessible(true);
            ((Collection<?>) delegates.get(null)).clear();
            setField(AppCompatDelegate.class, null, "sDefaultNightMode", AppCompatDelegate.MODE_NIGHT_UNSPECIFIED);
            CyviVanApplication.launchCounter = 1;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Main-thread work that a test's Rx chains schedule runs only in that test: a late answer of the last test is dropped. */
    private static Scheduler currentTestOnly(Scheduler main) {
        return new Scheduler() {
            @Override
            public Worker createWorker() {
                Worker worker = main.createWorker();
                int owner = generation;
                return new Worker() {
                    @Override
                    public Disposable schedule(Runnable run, long delay, TimeUnit unit) {
                        mainThreadWork.incrementAndGet();
                        return worker.schedule(() -> {
                            mainThreadWork.incrementAndGet();
                            if (owner == generation) {
                                run.run();
                            }
                        }, delay, unit);
                    }

                    @Override
                    public void dispose() {
                        worker.dispose();
                    }

                    @Override
                    public boolean isDisposed() {
                        return worker.isDisposed();
                    }
                };
            }
        };
    }

    private static void setField(Class<?> type, Object target, String name, Object value) throws ReflectiveOperationException {
        Field f = type.getDeclaredField(name);
        f.setAccessible(true);
        f.set(target, value);
    }

    /**
     * Starts the app as the home screen does, through the manifest's launch intent; returns the launcher activity.
     * A fresh install goes on to the guide, whose animations never end: pause frames first
     * (ShadowChoreographer.setPaused(true)) and let time pass with frames().
     */
    public static Activity launchApp() {
        Context app = RuntimeEnvironment.getApplication();
        return start(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
    }

    /** Creates, starts, resumes and shows the activity that intent names, as the system would; returns it. */
    public static Activity start(Intent intent) {
        try {
            Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            Activity activity = Robolectric.buildActivity(type, intent).setup().get();
            shadowOf(Looper.getMainLooper()).idle();
            return activity;
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** start() of the next activity the app asked to start; fails when it asked for none. */
    public static Activity startNext() {
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        if (next == null) {
            throw new AssertionError("no activity was started");
        }
        return start(next);
    }

    /**
     * From a fresh install: launches the app, scrolls the guide to its last page, taps its start button and closes
     * the guide, with frames paused meanwhile; the bookshelf's intent is then the next started activity.
     */
    public static void passGuide() {
        launchApp();
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        ShadowChoreographer.setPaused(true);
        ActivityController<Activity_guide_v2> guide = Robolectric.buildActivity(Activity_guide_v2.class, intent).setup();
        frames(100);
        guide.get().<HorizontalScrollView>findViewById(R.id.guide_v2_scroll).scrollTo(Integer.MAX_VALUE / 2, 0);
        Button start = guide.get().findViewById(R.id.guide_v2_start);
        if (!start.isEnabled()) {
            throw new AssertionError("the guide's start button is not enabled on its last page");
        }
        start.performClick();
        guide.pause().stop().destroy();
        ShadowChoreographer.setPaused(false);
    }

    /** Registers a new user, opens the verification link mailed to them and logs in as Activity_login does; returns the email. */
    public static String loginNewUser() {
        String email = "u" + UUID.randomUUID().toString().substring(0, 8) + "@example.com";
        loginNewUser("writer", email, "secret1");
        return email;
    }

    /** Registers name/email/password, verifies the email through the mailed link and logs in, so the user's database is open. */
    public static void loginNewUser(String name, String email, String password) {
        StubServer s = server();
        DataSyncManager dsm = DataSyncManager.getInstance();
        if (dsm.context == null) {
            dsm.context = RuntimeEnvironment.getApplication();
        }
        MessageEvent registered = awaitEvent(() -> dsm.registerByEmail(name, email, password),
                R.string.notify_emailRegisterDone, R.string.notify_regsiterErr);
        if (registered.getCode() != R.string.notify_emailRegisterDone) {
            throw new AssertionError("register failed: " + registered.getData());
        }
        List<String> mails = s.mailsTo(email);
        Matcher link = Pattern.compile("https?://\\S+").matcher(mails.get(mails.size() - 1));
        if (!link.find()) {
            throw new AssertionError("no link in the verification mail");
        }
        openUrl(link.group());
        MessageEvent loggedIn = awaitEvent(() -> dsm.login(email, password),
                R.string.notify_loginDone, R.string.notify_loginErr, R.string.notify_emailNeedVerify);
        if (loggedIn.getCode() != R.string.notify_loginDone) {
            throw new AssertionError("login failed: " + loggedIn.getData());
        }
        // The first login then fetches a book uuid, creates the sample book and syncs it; a test
        // starts after that, so no sync of its own finds that one still running.
        waitFor(() -> !dsm.getBooksInOrder().isEmpty() && !dsm.isSyncing());
    }

    /** GETs url (a page of the server stand-in, as a browser opening a mailed link) and returns the HTTP status. */
    public static int openUrl(String url) {
        try {
            HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
            int status = c.getResponseCode();
            try (InputStream in = status < 400 ? c.getInputStream() : c.getErrorStream()) {
                if (in != null) {
                    while (in.read() >= 0) {
                    }
                }
            }
            c.disconnect();
            return status;
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Runs action and waits (running the main looper) for the first bus event with one of codes, which it returns. */
    public static MessageEvent awaitEvent(Runnable action, int... codes) {
        List<MessageEvent> seen = new ArrayList<>();
        Disposable d = RxBus.getDefault().subscribe(MessageEvent.class, Schedulers.trampoline(), e -> {
            for (int code : codes) {
                if (e.getCode() == code) {
                    synchronized (seen) {
                        seen.add(e);
                    }
                }
            }
        }, e -> { });
        try {
            action.run();
            waitFor(() -> {
                synchronized (seen) {
                    return !seen.isEmpty();
                }
            });
            synchronized (seen) {
                return seen.get(0);
            }
        } finally {
            d.dispose();
        }
    }

    /** Lets ms of time pass on the main looper frame by frame (16 ms steps), for screens that animate without end. */
    public static void frames(long ms) {
        for (long t = 0; t < ms; t += 16) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
        }
    }

    /**
     * frames(ms) with the activity's window drawn after each frame, as the screen would draw it: views that move
     * in computeScroll (a ViewPager turned with setCurrentItem, a Scroller) only move and come to rest while drawn.
     */
    public static void drawnFrames(Activity activity, long ms) {
        View window = activity.getWindow().getDecorView();
        Canvas canvas = new Canvas(Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888));
        for (long t = 0; t < ms; t += 16) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            window.draw(canvas);
        }
    }

    /** The shown TextView under root whose text is text, or null. */
    public static TextView findText(View root, String text) {
        if (root instanceof TextView && ((TextView) root).getText().toString().equals(text) && root.isShown()) {
            return (TextView) root;
        }
        if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) {
                TextView found = findText(group.getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The TextView under view whose text is text, shown or not; null when there is none. */
    public static View find(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    public static PopupWindow latestPopup() {
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
    }

    /** The last added fragment of the type in the activity (a dialog the screen has shown); fails when there is none. */
    public static <T extends Fragment> T shownDialog(FragmentActivity activity, Class<T> type) {
        shadowOf(Looper.getMainLooper()).idle();
        T found = null;
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f) && f.isAdded()) {
                found = type.cast(f);
            }
        }
        assertNotNull("no " + type.getSimpleName() + " shown", found);
        return found;
    }

    /** Taps the anchor of a popup menu, then the item with that text. */
    public static void chooseMenu(View anchor, String item) {
        assertTrue(anchor.performClick());
        shadowOf(Looper.getMainLooper()).idle();
        PopupWindow menu = latestPopup();
        assertTrue(menu.isShowing());
        shownText(menu.getContentView(), item).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps the commit button of the confirmation popup that is showing. */
    public static void confirmPopup() {
        PopupWindow popup = latestPopup();
        assertTrue(popup.isShowing());
        popup.getContentView().findViewById(R.id.pop_commit_commit).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The shown TextView under root whose text is text; fails when there is none. */
    public static TextView shownText(View root, String text) {
        TextView v = findText(root, text);
        assertNotNull("not shown: " + text, v);
        return v;
    }

    /** Runs the main looper (where io-thread results are delivered) until condition holds; fails after 15 s. */
    public static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + TIMEOUT_MS;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting");
            }
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
    }
}

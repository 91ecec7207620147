package com.cyvivan.apk.activity.auth;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.cyvivan.apk.AppTestSupport;
import com.cyvivan.apk.R;
import com.cyvivan.apk.db.DataSyncManager;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.List;
import java.util.UUID;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import event.MessageEvent;

/** Steps the account tests share: a user's actions outside the screen under test. */
final class AccountSteps {

    static final String PASSWORD = "secret1";

    private AccountSteps() {
    }

    static String newEmail() {
        return "u" + UUID.randomUUID().toString().substring(0, 8) + "@example.com";
    }

    /** Registers an account through DataSyncManager; it then waits for its verification link. */
    static void register(String name, String email) {
        MessageEvent done = AppTestSupport.awaitEvent(() -> DataSyncManager.getInstance().registerByEmail(name, email, PASSWORD),
                R.string.notify_emailRegisterDone, R.string.notify_regsiterErr);
        if (done.getCode() != R.string.notify_emailRegisterDone) {
            throw new AssertionError("register failed: " + done.getData());
        }
    }

    /** The first link of the newest mail the server stand-in sent to email. */
    static String lastMailLink(String email) {
        List<String> mails = AppTestSupport.server().mailsTo(email);
        if (mails.isEmpty()) {
            throw new AssertionError("no mail to " + email);
        }
        Matcher link = Pattern.compile("https?://\\S+").matcher(mails.get(mails.size() - 1));
        if (!link.find()) {
            throw new AssertionError("no link in the mail");
        }
        return link.group();
    }

    /** Opens the verification link of the newest mail, as the user does in a browser. */
    static void verify(String email) {
        AppTestSupport.openUrl(lastMailLink(email));
    }

    /** Clicks as a user does, then lets the main looper run what the click posted. */
    static void click(View view) {
        view.performClick();
        idle();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets the main looper run what was posted with a delay of up to millis. */
    static void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /**
     * Runs the main looper, moving its clock on by 100 ms a round (the screens close 300 ms after
     * a result), until condition holds; fails after 15 s.
     */
    static void waitUntil(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            idleFor(100);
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

    static Intent nextStarted() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /**
     * Logs the account in on another device, straight against the server stand-in as that device's
     * app would; returns that device's token.
     */
    static String loginOnAnotherDevice(String email, String deviceName) {
        JsonObject reply = post("api/login_3", "email=" + enc(email) + "&password=" + enc(PASSWORD)
                + "&privateStr=signed&phone_type=" + enc(deviceName), null);
        return reply.getAsJsonObject("data").get("token").getAsString();
    }

    /** The reply code of the server stand-in to a call made with token (1 = accepted, 3 = logged out). */
    static int callWithToken(String path, String token) {
        return post(path, "anything=1", token).get("code").getAsInt();
    }

    private static JsonObject post(String path, String form, String token) {
        try {
            HttpURLConnection c = (HttpURLConnection) new URL(AppTestSupport.server().baseUrl() + path).openConnection();
            c.setRequestMethod("POST");
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            if (token != null) {
                c.setRequestProperty("Authorization", "Bearer " + token);
            }
            try (OutputStream out = c.getOutputStream()) {
                out.write(form.getBytes(StandardCharsets.UTF_8));
            }
            int status = c.getResponseCode();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            try (InputStream in = status < 400 ? c.getInputStream() : c.getErrorStream()) {
                byte[] buffer = new byte[4096];
                int n;
                while ((n = in.read(buffer)) > 0) {
                    body.write(buffer, 0, n);
                }
            }
            return JsonParser.parseString(body.toString(StandardCharsets.UTF_8)).getAsJsonObject();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String enc(String s) {
        return URLEncoder.encode(s, StandardCharsets.UTF_8);
    }
}

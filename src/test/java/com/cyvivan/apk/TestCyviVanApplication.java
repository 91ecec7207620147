package com.cyvivan.apk;

import com.bumptech.glide.Glide;

import org.robolectric.TestLifecycleApplication;

import java.lang.reflect.Method;

import stubkeystore.AndroidKeyStoreProvider;

/**
 * The Application Robolectric creates in tests in place of CyviVanApplication (it picks a class named
 * Test + the manifest's application class): starts the server stand-in before DataSyncManager loads, installs
 * the device keystore stand-in and gives each test the app's singletons in a fresh state.
 */
public class TestCyviVanApplication extends CyviVanApplication implements TestLifecycleApplication {

    static {
        AppTestSupport.server();
    }

    @Override
    public void onCreate() {
        AppTestSupport.reset(this);
        AndroidKeyStoreProvider.install();
        super.onCreate();
    }

    @Override
    public void beforeTest(Method method) {
    }

    @Override
    public void prepareTest(Object test) {
    }

    @Override
    public void afterTest(Method method) {
        AppTestSupport.letRunningSyncEnd();
        // The app loads covers and avatars with the application context, so a load can finish after its
        // test and lay out an old window while the next test's environment is built: Glide stops here.
        Glide.tearDown();
    }
}

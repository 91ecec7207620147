package com.cyvivan.apk;

/**
 * The Application Robolectric creates in tests in place of CyviVanApplication (it picks a class named
 * Test + the manifest's application class): starts the server stand-in before DataSyncManager loads and gives
 * each test the app's singletons in a fresh state.
 */
public class TestCyviVanApplication extends CyviVanApplication {

    static {
        AppTestSupport.server();
    }

    @Override
    public void onCreate() {
        AppTestSupport.reset(this);
        super.onCreate();
    }
}

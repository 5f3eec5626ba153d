package com.zenrilio.smartapp;

import android.app.Activity;
import android.os.Bundle;

import io.flutter.app.FlutterApplication;

public class ZenriLioApplication extends FlutterApplication {
    /**
     * Assigned in onCreate, so this is null before the application object is created.
     */
    private static ZenriLioApplication instance;
    private String endpoint = "";
    /**
     * True from any activity's resume to its pause. With several activities, the latest resume or
     * pause event decides.
     */
    private static boolean _isInForeground = false;


    public static ZenriLioApplication getInstance() {
        return instance;
    }
    public static boolean isInForeground() { return _isInForeground; }

    public String getEndpoint() {

        // An empty string means not yet set. The endpoint is filled on the first call and reused
        // afterwards. The system property zenrilio.endpoint points it at another web service.
        if (endpoint.equals("")) {

           endpoint =  System.getProperty("zenrilio.endpoint", "https://www.service.example/app/Service.svc/");

        }
        return endpoint;
    }

    @Override
    public void onCreate() {
        // Assigned before super.onCreate so code run during that call already sees it.
        instance = this;
        super.onCreate();
        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            }

            @Override
            public void onActivityStarted(Activity activity) {

            }

            @Override
            public void onActivityResumed(Activity activity) {
                _isInForeground = true;
            }

            @Override
            public void onActivityPaused(Activity activity) {
                _isInForeground = false;
            }

            @Override
            public void onActivityStopped(Activity activity) {
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

            }

            @Override
            public void onActivityDestroyed(Activity activity) {

            }
        });
    }

    /**
     * The VoIP server. The system property zenrilio.host points it at another one.
     */
    public String getHost() {
        return System.getProperty("zenrilio.host", "203.0.113.10");
    }


}

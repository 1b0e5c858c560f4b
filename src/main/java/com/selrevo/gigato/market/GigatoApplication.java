/*
 * Starts process-wide services and publishes them through static fields that activities read
 * directly, such as sv, serverCall, eventBus and gson. onCreate builds the stored-values object
 * first because the version check, the ad-id task and the login checks use it. It then starts
 * push, the ad-id lookup, token registration, Retrofit, the event bus, analytics and the database.
 * It also locks every activity to portrait and opens an analytics session on each resume, ending
 * it on each pause. Finally, depending on stored state, it may start a background fetch of the
 * user id or a login.
 */
package com.selrevo.gigato.market;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;

import com.apsalar.sdk.Apsalar;
import com.gigato.market.R;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.selrevo.gigato.GigatoService.GigatoService;
import com.selrevo.gigato.datamonitor.datausage.Diagnostics;
import com.selrevo.gigato.datamonitor.helper.ORMHelper;
import com.selrevo.gigato.network.DefaultNetworkValues;
import com.selrevo.gigato.network.RetroFitNetworkCalls;
import com.selrevo.gigato.persist.StoredValues;
import com.selrevo.gigato.services.GcmRegistrationIntentService;
import com.selrevo.gigato.util.GoogAnal;
import com.selrevo.gigato.util.Utils;
import com.urbanairship.UAirship;

import org.greenrobot.eventbus.EventBus;

import com.urbanairship.push.notifications.DefaultNotificationFactory;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.Retrofit;

public class GigatoApplication extends Application {

    // Application essentials
    public static final String GIGATO_PACKAGE_NAME = "com.gigato.market";
    public static final int VERSION_CODE = 22300;
    public static final String VERSION_NAME = "2.23";
    public static final String selrevoSimilityId = "YOUR_SIMILITY_ID";
    public static String gigatoSha1Signature;
    /**
     * Holds the Application itself, so it outlives every activity.
     */
    public static Context context;
    public static boolean isMainActivityActive = false;
    public static Gson gson;
    public static EventBus eventBus;
    public static Retrofit retrofit;
    public static StoredValues sv;
    /**
     * 1024 * 1024 = 1048576 bytes.
     */
    public static final long BYTES_IN_MB = 1024 * 1024;
    /**
     * Null until onCreate creates the diagnostics file; the null check there limits that to once
     * per process.
     */
    private static Diagnostics gigatoDiagnosticsHelper;

    public static RetroFitNetworkCalls.ServerCall serverCall;

    @Override
    public void onCreate() {
        super.onCreate();
        context = this;
        sv = new StoredValues(this);
        // Records the running version code whenever the stored one differs, for example after an
        // upgrade.
        if(sv.getLastAppVersion() != VERSION_CODE)
            sv.setLastAppVersion(VERSION_CODE);

        // The callback runs when the push SDK is ready, possibly after onCreate returns, so
        // notification styling and tags are applied there instead of inline.
        UAirship.takeOff(this, new UAirship.OnReadyCallback() {

            @Override
            public void onAirshipReady(UAirship airship) {
                configureAirship(airship);

                Utils.initUrbanAirshipTags(GigatoApplication.this);
            }
        });

        // Set before ORMHelper.open so the database layer sees the FATAL level when it starts.
        System.setProperty("com.j256.ormlite.logger.level", "FATAL");

        // Get android Google ad id
        new GoogleAdIdTask().execute();

        // Registration starts only when no push token is cached.
        if (GcmRegistrationIntentService.getToken() == null) {
            Intent intent = new Intent(this, GcmRegistrationIntentService.class);
            startService(intent);
        }

        // Instantiate RetroFit related objects. The system property "gigato.server" points the
        // app at another server root.
        DefaultNetworkValues.serverRoot = System.getProperty("gigato.server", "https://server.example/apk/");
        retrofit = new Retrofit.Builder()
                .baseUrl(DefaultNetworkValues.serverRoot)
                .addConverterFactory(GsonConverterFactory.create())
                .client(RetroFitNetworkCalls.getOkHttpClient(this))
                .build();
        // Activities such as the feedback screen use this static interface directly;
        // Application.onCreate runs before any activity, so it exists before their first request.
        serverCall = retrofit.create(RetroFitNetworkCalls.ServerCall.class);

        gson = new GsonBuilder().create();
        // With both flags off, an event that no subscriber handles is dropped without a log line
        // or a follow-up event.
        eventBus = EventBus.builder()
                .logNoSubscriberMessages(false)
                .sendNoSubscriberEvent(false)
                .build();
        GoogAnal.init(this);
        GoogAnal.setDimension(this,GoogAnal.DIMENSION_ANDROID_ID, Utils.getAndroidId(this));
        gigatoSha1Signature = Utils.getSHA1Signature(this, getPackageName());

        ORMHelper.open(this);
        if (sv.getSignUpCompleted() && sv.getPhoneNumber() != null && sv.getUserId() == null) {
            // Signed up without a stored user id, fetch it
            GigatoService.startActionFetchUserId(this);
        }

        registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
                // Each activity is locked to portrait as soon as it is created.
                activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            }
            public void onActivityStarted(Activity activity) {}

            @Override
            public void onActivityResumed(Activity activity) {
                // A session starts on every resume and ends on every pause, so it covers only the
                // time an activity is in the foreground.
                Apsalar.startSession(activity, "example-account", "YOUR_APSALAR_API_KEY");
            }

            @Override
            public void onActivityPaused(Activity activity) {
                Apsalar.endSession();
                Apsalar.unregisterApsalarReceiver();
            }

            @Override
            public void onActivityStopped(Activity activity) {}

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {}

            @Override
            public void onActivityDestroyed(Activity activity) {}
        });

        if (gigatoDiagnosticsHelper == null) {
            gigatoDiagnosticsHelper = new Diagnostics();
            gigatoDiagnosticsHelper.createDiagnosticsFile(getBaseContext());
        }

        // A login flagged in stored values is resumed only if a phone number is also stored.
        if (sv.getLoggingBackIn() && sv.getPhoneNumber() != null) {
            GigatoService.startActionLogIn(context);
        }
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
        // Closes the database opened in onCreate.
        ORMHelper.close();
    }

    private void configureAirship(UAirship airship) {
        DefaultNotificationFactory options = new DefaultNotificationFactory(this);
        options.setColor(ContextCompat.getColor(this, R.color.gigato_electric_orange));
        options.setLargeIcon(R.drawable.ic_launcher);
        // LOLLIPOP is API 21, so API 22 and above get the transparent small icon and API 21 and
        // below keep the launcher icon.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP){
            options.setSmallIconId(R.drawable.ic_transparent_launcher);
        } else{
            options.setSmallIconId(R.drawable.ic_launcher);
        }

        airship.getPushManager().setNotificationFactory(options);
        airship.getPushManager().setUserNotificationsEnabled(true);
    }

    /**
     * Fetches the advertising id off the main thread because the Play services call blocks; the id
     * is stored only when non-null, and any exception leaves the stored value unchanged.
     */
    private class GoogleAdIdTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... params) {
            try {
                AdvertisingIdClient.Info adInfo = AdvertisingIdClient.getAdvertisingIdInfo(context);
                String adId = adInfo.getId();
                if (adId != null) {
                    sv.setGoogleAdId(adId);
                }
            } catch (Exception ex) {
                // ignore. No problem if adId is not retrieved
            }
            return null;
        }
    }
}

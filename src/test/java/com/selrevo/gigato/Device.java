package com.selrevo.gigato;

import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.Spinner;

import com.gigato.market.R;

import com.selrevo.gigato.market.GigatoApplication;
import com.selrevo.gigato.market.MainActivity;
import com.selrevo.gigato.market.SignUpActivity;
import com.selrevo.gigato.market.WelcomeActivity;
import com.selrevo.gigato.services.GigatoGcmListenerService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Method;

import gigato.server.OutboxMessage;
import gigato.server.ReplacementServer;
import okhttp3.OkHttpClient;

/**
 * Plays the phone around the app in tests: runs the services the app starts, waits for its
 * network calls, and hands it what the replacement server sends (SMS, pushes) and the alarms it
 * set, the way Android would.
 */
public class Device {

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    public static ReplacementServer server() {
        return TestGigatoApplication.server;
    }

    /**
     * Runs main-thread work, started services and network calls until the app is idle.
     */
    public static void settle() {
        OkHttpClient client = (OkHttpClient) GigatoApplication.retrofit.callFactory();
        long deadline = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent service = shadowOf(app()).getNextStartedService();
            if (service != null) {
                runService(service);
            } else if (client.dispatcher().runningCallsCount() > 0) {
                sleep(5);
            } else if (shadowOf(Looper.getMainLooper()).isIdle()) {
                // A call that ended after idle() above may have posted its callback just now.
                return;
            }
        }
        throw new AssertionError("the app did not settle");
    }

    /**
     * Runs one started service as Android would: an IntentService handles the intent, another
     * service gets onStartCommand.
     */
    static void runService(Intent intent) {
        try {
            Class<?> cls = Class.forName(intent.getComponent().getClassName());
            @SuppressWarnings("unchecked")
            Service service = Robolectric.buildService((Class<Service>) cls, intent).create().get();
            if (service instanceof IntentService) {
                Method handle = cls.getDeclaredMethod("onHandleIntent", Intent.class);
                handle.setAccessible(true);
                handle.invoke(service, intent);
            } else {
                service.onStartCommand(intent, 0, 1);
            }
            service.onDestroy();
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Fires the alarms the app has set for this action, as if their time had come. Alarms they
     * set again wait for the next call.
     */
    public static void fireAlarms(String action) {
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app().getSystemService(android.content.Context.ALARM_SERVICE));
        for (ShadowAlarmManager.ScheduledAlarm alarm : new java.util.ArrayList<>(alarms.getScheduledAlarms())) {
            if (action.equals(shadowOf(alarm.operation).getSavedIntent().getAction())) {
                alarms.fireAlarm(alarm);
            }
        }
        settle();
    }

    /**
     * Opens the screen the app started last, as Android would, and lets it settle.
     */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> T openStartedActivity() {
        Intent intent = shadowOf(app()).getNextStartedActivity();
        if (intent == null) throw new AssertionError("no activity was started");
        try {
            Class<T> cls = (Class<T>) Class.forName(intent.getComponent().getClassName());
            T activity = Robolectric.buildActivity(cls, intent).setup().get();
            settle();
            return activity;
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** The text of the TextView with this id in the screen or view. */
    public static String text(Activity screen, int id) {
        return text(screen.getWindow().getDecorView(), id);
    }

    public static String text(android.view.View root, int id) {
        return ((android.widget.TextView) root.findViewById(id)).getText().toString();
    }

    public static <T extends Activity> T open(Class<T> cls) {
        T activity = Robolectric.buildActivity(cls).setup().get();
        settle();
        return activity;
    }

    /**
     * Hands the app what the replacement server sent to this phone: each SMS as the phone network
     * broadcasts it, each push as GCM starts the listener service with the message's extras.
     */
    public static void deliverOutbox() {
        for (OutboxMessage message : server().takeOutbox()) {
            if (message.kind.equals("sms")) {
                Intent sms = new Intent("android.provider.Telephony.SMS_RECEIVED");
                sms.putExtra("pdus", new byte[][]{smsDeliverPdu("5550100", message.text)});
                sms.putExtra("format", "3gpp");
                app().sendBroadcast(sms);
            } else {
                Intent push = new Intent(app(), GigatoGcmListenerService.class);
                push.putExtra("from", "gcm");
                for (java.util.Map.Entry<String, String> entry : message.data.entrySet()) {
                    push.putExtra(entry.getKey(), entry.getValue());
                }
                app().startService(push);
            }
            settle();
        }
    }

    /**
     * A GSM SMS-DELIVER PDU (3GPP TS 23.040) with no service centre, a numeric sender and the text
     * in the 7-bit default alphabet (plain ASCII letters, digits and spaces keep their codes).
     */
    static byte[] smsDeliverPdu(String sender, String text) {
        ByteArrayOutputStream pdu = new ByteArrayOutputStream();
        pdu.write(0x00);                    // no service centre address
        pdu.write(0x04);                    // SMS-DELIVER, no more messages
        pdu.write(sender.length());
        pdu.write(0x81);                    // unknown numbering, ISDN plan
        String digits = sender.length() % 2 == 0 ? sender : sender + "F";
        for (int i = 0; i < digits.length(); i += 2) {
            pdu.write(Character.digit(digits.charAt(i + 1), 16) << 4 | Character.digit(digits.charAt(i), 16));
        }
        pdu.write(0x00);                    // protocol identifier
        pdu.write(0x00);                    // 7-bit default alphabet
        pdu.write(new byte[]{0x62, 0x21, (byte) 0x81, 0x32, 0x00, 0x00, 0x00}, 0, 7); // timestamp
        pdu.write(text.length());
        int bits = 0;
        int carry = 0;
        for (char c : text.toCharArray()) {
            carry |= (c & 0x7F) << bits;
            bits += 7;
            while (bits >= 8) {
                pdu.write(carry & 0xFF);
                carry >>= 8;
                bits -= 8;
            }
        }
        if (bits > 0) pdu.write(carry);
        return pdu.toByteArray();
    }

    /**
     * Signs a new user up through the app's own screens, from the phone number to the main
     * screen, with the verification SMS delivered by the phone network.
     */
    public static MainActivity signUp(String phoneNumber, String operator, String circle) {
        shadowOf(AccountManager.get(app())).addAccount(new Account("user" + phoneNumber + "@example.com", "com.google"));

        WelcomeActivity welcome = open(WelcomeActivity.class);
        ((EditText) welcome.findViewById(R.id.phone_number)).setText(phoneNumber);
        welcome.findViewById(R.id.enter_phone_continue_button).performClick();
        settle();

        SignUpActivity signUp = openStartedActivity();
        ((Spinner) signUp.findViewById(R.id.emailSpinner)).setSelection(1);
        select((Spinner) signUp.findViewById(R.id.operatorSpinner), operator);
        select((Spinner) signUp.findViewById(R.id.circleSpinner), circle);
        signUp.attemptSignUp(signUp.findViewById(R.id.button_sign_up));
        settle();

        openStartedActivity();
        deliverOutbox();
        return openStartedActivity();
    }

    public static void select(Spinner spinner, String text) {
        for (int i = 0; i < spinner.getCount(); i++) {
            if (text.equals(spinner.getItemAtPosition(i))) {
                spinner.setSelection(i);
                settle();
                return;
            }
        }
        throw new AssertionError(text + " is not offered");
    }

    private static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Taps the main screen's drawer row with this title, as the user does, and opens the screen
     * it starts.
     */
    public static <T extends Activity> T openFromDrawer(MainActivity main, String title) {
        android.widget.ListView drawer = (android.widget.ListView) main.findViewById(R.id.drawer_list);
        for (int i = 0; i < drawer.getCount(); i++) {
            android.view.View row = drawer.getAdapter().getView(i, null, drawer);
            if (title.equals(((android.widget.TextView) row.findViewById(R.id.title)).getText().toString())) {
                drawer.performItemClick(row, i, drawer.getItemIdAtPosition(i));
                settle();
                return openStartedActivity();
            }
        }
        throw new AssertionError(title + " is not in the drawer");
    }

    /**
     * Hands the app one push with these extras, as GCM starts the listener service, and lets it
     * settle.
     */
    public static void push(java.util.Map<String, String> data) {
        Intent push = new Intent(app(), GigatoGcmListenerService.class);
        push.putExtra("from", "gcm");
        for (java.util.Map.Entry<String, String> entry : data.entrySet()) {
            push.putExtra(entry.getKey(), entry.getValue());
        }
        app().startService(push);
        settle();
    }

    /**
     * Installs an app with this uid and signing certificate, then broadcasts PACKAGE_ADDED for it
     * as Android does.
     */
    public static void installApp(String packageName, int uid, byte[] certificate) {
        android.content.pm.PackageInfo info = new android.content.pm.PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new android.content.pm.ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.uid = uid;
        info.signatures = new android.content.pm.Signature[]{new android.content.pm.Signature(certificate)};
        shadowOf(app().getPackageManager()).installPackage(info);
        broadcastToManifest(new Intent(Intent.ACTION_PACKAGE_ADDED, android.net.Uri.fromParts("package", packageName, null)));
    }

    /**
     * Calls to the endpoint (such as "getuserstate") fail as without a network, until the
     * returned server calls are put back in GigatoApplication.serverCall; other calls go through.
     */
    public static com.selrevo.gigato.network.RetroFitNetworkCalls.ServerCall failCalls(String endpoint) {
        com.selrevo.gigato.network.RetroFitNetworkCalls.ServerCall serverCall = GigatoApplication.serverCall;
        OkHttpClient client = ((OkHttpClient) GigatoApplication.retrofit.callFactory()).newBuilder().addInterceptor(chain -> {
            if (chain.request().url().encodedPath().contains("/" + endpoint)) throw new java.io.IOException("no network");
            return chain.proceed(chain.request());
        }).build();
        GigatoApplication.serverCall = GigatoApplication.retrofit.newBuilder().client(client).build()
                .create(com.selrevo.gigato.network.RetroFitNetworkCalls.ServerCall.class);
        return serverCall;
    }

    /**
     * Removes an installed app, then broadcasts PACKAGE_REMOVED for it as Android does.
     */
    public static void removeApp(String packageName) {
        shadowOf(app().getPackageManager()).removePackage(packageName);
        broadcastToManifest(new Intent(Intent.ACTION_PACKAGE_REMOVED, android.net.Uri.fromParts("package", packageName, null)));
    }

    /**
     * Hands a system broadcast to the receivers the manifest declares for it, as Android would,
     * and lets the app settle. Robolectric registers manifest receivers by their actions alone, so
     * a broadcast with data (such as package:...) would reach none of them through sendBroadcast.
     */
    public static void broadcastToManifest(Intent intent) {
        for (android.content.pm.ResolveInfo receiver : app().getPackageManager().queryBroadcastReceivers(intent, 0)) {
            try {
                ((android.content.BroadcastReceiver) Class.forName(receiver.activityInfo.name)
                        .getDeclaredConstructor().newInstance()).onReceive(app(), intent);
            } catch (ReflectiveOperationException e) {
                throw new AssertionError(e);
            }
        }
        settle();
    }

    /**
     * The row of a promotion in one tab of the main screen (EarnTab for My Apps, NewAppsTab for New
     * Apps), or null when the tab shows none for it.
     */
    public static android.view.View promotionRow(MainActivity main, Class<? extends android.view.View> tab, String packageName) {
        android.view.ViewGroup pager = (android.view.ViewGroup) main.findViewById(R.id.pager);
        for (int i = 0; i < pager.getChildCount(); i++) {
            if (tab.isInstance(pager.getChildAt(i))) {
                return pager.getChildAt(i).findViewById(R.id.promotion_list).findViewWithTag(packageName);
            }
        }
        throw new AssertionError(tab.getSimpleName() + " is not a page");
    }

    /**
     * Taps the shown view of this screen whose text is this (a link or button the layout wires
     * with android:onClick), as the user does, and lets the app settle.
     */
    public static void tapText(Activity activity, String text) {
        java.util.ArrayList<android.view.View> found = new java.util.ArrayList<>();
        activity.getWindow().getDecorView().findViewsWithText(found, text, android.view.View.FIND_VIEWS_WITH_TEXT);
        for (android.view.View view : found) {
            if (view.isShown() && text.equals(((android.widget.TextView) view).getText().toString())) {
                view.performClick();
                settle();
                return;
            }
        }
        throw new AssertionError(text + " is not shown");
    }

    /**
     * Redeems the codes one after another on the Redeem screen opened from the drawer, as the
     * user does, with the main screen paused meanwhile, then goes back to the main screen.
     */
    public static void redeemCodes(MainActivity main, String... codes) {
        android.app.Activity redeem = openFromDrawer(main, "Redeem");
        androidx.test.platform.app.InstrumentationRegistry.getInstrumentation().callActivityOnPause(main);
        for (String code : codes) {
            ((EditText) redeem.findViewById(R.id.redeem_code)).setText(code);
            redeem.findViewById(R.id.redeem_button).performClick();
            settle();
        }
        redeem.finish();
        androidx.test.platform.app.InstrumentationRegistry.getInstrumentation().callActivityOnResume(main);
        settle();
    }

    /**
     * Lets this much time pass for the app and the replacement server alike. The app reads
     * Robolectric's clock only in a test whose @Config instrumentedPackages takes in
     * "com.selrevo.gigato"; that clock starts near 1970, so the first call sets it to the wall clock.
     */
    public static void passTime(java.time.Duration duration) {
        long wall = java.time.Clock.systemUTC().millis();
        if (org.robolectric.shadows.ShadowSystem.currentTimeMillis() < java.time.Duration.ofDays(365).toMillis()) {
            android.os.SystemClock.setCurrentTimeMillis(wall);
        }
        org.robolectric.shadows.ShadowSystemClock.advanceBy(duration);
        server().setClock(java.time.Clock.offset(java.time.Clock.systemDefaultZone(),
                java.time.Duration.ofMillis(org.robolectric.shadows.ShadowSystem.currentTimeMillis() - wall)));
    }
}

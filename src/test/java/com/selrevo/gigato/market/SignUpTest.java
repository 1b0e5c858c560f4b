/*
 * Drives the sign-up flow screen by screen under Robolectric against the fake server reached
 * through Device. Welcome takes a phone number and starts SignUpActivity with the server's
 * operators, circles and referral details. SignUp checks the email, operator and circle choices
 * and starts AutoVerifyActivity once the server has sent its SMS. AutoVerify falls through to
 * ManualVerifyActivity, where the right code completes sign-up. Helpers build each screen's
 * starting Intent by running the screens before it, so a test can start at any step. Started
 * activities are read from the shadow application's queue, and assertButtonBack checks that a
 * refusal leaves that queue empty.
 */
package com.selrevo.gigato.market;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;

import com.gigato.market.R;
import com.selrevo.gigato.Device;
import com.selrevo.gigato.ShadowUidTrafficStats;
import com.selrevo.gigato.datamonitor.model.DBPromotion;
import com.selrevo.gigato.model.OperatorsAndCircles;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@RunWith(RobolectricTestRunner.class)
public class SignUpTest {

    private static final String PHONE = "9876543210";

    @Test
    public void phoneNumberToMainScreenThroughTheVerificationSms() {
        // Device.signUp runs the whole flow for this number, operator and circle and returns the
        // main screen it ends on.
        MainActivity main = Device.signUp(PHONE, "Alpha Mobile", "Delhi");

        assertTrue(GigatoApplication.sv.getSignUpCompleted());
        assertTrue(GigatoApplication.sv.getDataWalletUpgradeCompleted());
        assertEquals(PHONE, GigatoApplication.sv.getPhoneNumber());
        assertEquals("user" + PHONE + "@example.com", GigatoApplication.sv.getEncryptedString("Preferred Email", null));
        assertEquals("Alpha Mobile", GigatoApplication.sv.getOperatorName());
        assertEquals("Delhi", GigatoApplication.sv.getCircleName());
        // 100 is the pack size stored for Alpha Mobile in Delhi, while the Gamma Cellular and
        // Kerala sign-up in typedCodeCompletesSignUpAfterAWrongOneIsRefused stores 150, so the
        // value differs with the chosen operator and circle.
        assertEquals(100, GigatoApplication.sv.getDataPackSize());
        // the prefilled referral code was sent and redeemed
        assertEquals("Congratulations! The referral code added 20 MB to your wallet.", main.getIntent().getStringExtra("srccdt"));
        // GET_PROMOTIONS ran
        assertEquals(3, DBPromotion.queryAll().size());
    }

    @Test
    public void welcomeRefusesAnEmptyOrShortNumberAndSendsNothing() {
        // An empty number sets the required error on the field itself rather than showing a toast.
        WelcomeActivity welcome = welcome("");
        EditText phone = (EditText) welcome.findViewById(R.id.phone_number);
        assertEquals(welcome.getString(R.string.error_phone_number_required), String.valueOf(phone.getError()));

        // Six digits are refused on the phone before sending, and assertButtonBack then confirms
        // that no screen was started.
        enter(welcome, "123456");
        assertEquals(welcome.getString(R.string.error_phone_number_invalid), String.valueOf(phone.getError()));
        assertButtonBack(welcome, R.id.enter_phone_continue_button);
    }

    @Test
    public void welcomeOpensSignUpWithTheServersChoices() {
        // "pn", "ra", "sc" and "oc" are the extra keys Welcome puts on the SignUp intent; the
        // values asserted here are the fake server's pre-sign-up reply for this number.
        welcome(PHONE);
        Intent signUp = shadowOf(Device.app()).getNextStartedActivity();

        assertEquals(SignUpActivity.class.getName(), signUp.getComponent().getClassName());
        assertEquals(PHONE, signUp.getStringExtra("pn"));
        assertTrue(signUp.getBooleanExtra("ra", false));
        assertEquals("WELCOMEFRIEND", signUp.getStringExtra("sc"));
        OperatorsAndCircles oc = (OperatorsAndCircles) signUp.getSerializableExtra("oc");
        // Operator and circle names map to integer codes: Gamma Cellular is 3 and Kerala is 4, the
        // same pair assertOpensManualVerify expects as Operator Code and Circle Code after
        // choosing them.
        assertEquals(Integer.valueOf(3), oc.operators.get("Gamma Cellular"));
        assertEquals(Integer.valueOf(4), oc.circles.get("Kerala"));
        // operatorCircleMapping is keyed by operator code and lists circle codes, two for Gamma
        // Cellular here, matching the two circles its spinner shows in
        // pickingAnOperatorRebuildsTheCircles.
        assertEquals(Arrays.asList(2, 4), oc.operatorCircleMapping.get(3));
    }

    @Test
    public void welcomeSendsACopyTheServerTakesForNotGenuineToVersionMismatch() {
        // Only the signature known to the fake server changes; the reply to the phone number must
        // then open VersionMismatchActivity and finish Welcome.
        Device.server().setAppSignature("00112233445566778899AABBCCDDEEFF00112233");
        WelcomeActivity welcome = welcome(PHONE);

        assertEquals(VersionMismatchActivity.class.getName(),
                shadowOf(Device.app()).getNextStartedActivity().getComponent().getClassName());
        assertTrue(welcome.isFinishing());
    }

    @Test
    public void welcomeShowsEachFailureAndBringsTheButtonBack() throws Exception {
        // 400: the server takes ten digits only
        WelcomeActivity welcome = welcome("12345678");
        assertEquals("Please enter a valid mobile number", ShadowToast.getTextOfLatestToast());
        assertButtonBack(welcome, R.id.enter_phone_continue_button);

        // another status: an installed version older than the server accepts
        PackageInfo installed = Device.app().getPackageManager().getPackageInfo(Device.app().getPackageName(), 0);
        // One less than VERSION_CODE; installing this PackageInfo makes the package manager report
        // the lower version on the next request.
        installed.versionCode = GigatoApplication.VERSION_CODE - 1;
        shadowOf(Device.app().getPackageManager()).installPackage(installed);
        // The same Welcome screen is reused for all three failures, so each step also checks that
        // the earlier failure left it ready for another try.
        enter(welcome, PHONE);
        assertEquals("This version of the app is no longer supported. Please update it.", ShadowToast.getTextOfLatestToast());
        assertButtonBack(welcome, R.id.enter_phone_continue_button);

        // no connection
        Device.server().stop();
        enter(welcome, PHONE);
        assertEquals("No Internet Connectivity, please try again.", ShadowToast.getTextOfLatestToast());
        assertButtonBack(welcome, R.id.enter_phone_continue_button);
    }

    @Test
    public void signUpRefusesAMissingChoiceWithItsToastAndSendsNothing() {
        SignUpActivity signUp = signUpScreen(signUpIntent());

        // Missing choices are refused in order, email first, then operator, then circle, with one
        // toast per attempt naming the first missing choice.
        signUp.attemptSignUp(signUp.findViewById(R.id.button_sign_up));
        assertEquals(signUp.getString(R.string.email_text), ShadowToast.getTextOfLatestToast());

        ((Spinner) signUp.findViewById(R.id.emailSpinner)).setSelection(1);
        // Device.settle runs pending work so the selection takes effect before the next attempt.
        Device.settle();
        signUp.attemptSignUp(signUp.findViewById(R.id.button_sign_up));
        assertEquals(signUp.getString(R.string.field_text_operator), ShadowToast.getTextOfLatestToast());

        Device.select((Spinner) signUp.findViewById(R.id.operatorSpinner), "Alpha Mobile");
        signUp.attemptSignUp(signUp.findViewById(R.id.button_sign_up));
        assertEquals(signUp.getString(R.string.field_text_circle), ShadowToast.getTextOfLatestToast());

        // The fake server's outbox, where typedCodeCompletesSignUpAfterAWrongOneIsRefused finds
        // the verification SMS, stays empty because none of the three attempts sent a request.
        assertTrue(Device.server().takeOutbox().isEmpty());
        assertButtonBack(signUp, R.id.button_sign_up);
    }

    @Test
    public void pickingAnOperatorRebuildsTheCircles() {
        SignUpActivity signUp = signUpScreen(signUpIntent());
        Spinner operators = (Spinner) signUp.findViewById(R.id.operatorSpinner);
        Spinner circles = (Spinner) signUp.findViewById(R.id.circleSpinner);
        // Index 0 of each spinner is null; without an operator the circle spinner holds only the
        // Select Operator prompt and cannot be clicked.
        assertEquals(Arrays.asList(null, "Alpha Mobile", "Beta Telecom", "Gamma Cellular"), items(operators));
        assertEquals(Arrays.asList(null, "Select Operator"), items(circles));
        assertFalse(circles.isClickable());

        Device.select(operators, "Gamma Cellular");
        // Gamma Cellular's circles replace the prompt, and the spinner becomes clickable.
        assertEquals(Arrays.asList(null, "Kerala", "Mumbai"), items(circles));
        assertTrue(circles.isClickable());

        // a circle chosen for one operator does not stay for the next
        Device.select(circles, "Mumbai");
        Device.select(operators, "Beta Telecom");
        // Beta Telecom lists Delhi, Karnataka and Kerala; Mumbai is not among them and the earlier
        // pick is cleared, so the attempt below is refused for the circle.
        assertEquals(Arrays.asList(null, "Delhi", "Karnataka", "Kerala"), items(circles));
        ((Spinner) signUp.findViewById(R.id.emailSpinner)).setSelection(1);
        Device.settle();
        signUp.attemptSignUp(signUp.findViewById(R.id.button_sign_up));
        assertEquals(signUp.getString(R.string.field_text_circle), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void referralBlockFollowsThePreSignUpReply() {
        Intent intent = signUpIntent();
        // This intent carries "sc" set to WELCOMEFRIEND and "ra" set to true from the server's
        // reply, so the filled-in code block shows.
        SignUpActivity prefilled = signUpScreen(intent);
        assertVisibility(prefilled, View.VISIBLE, R.id.login_referral_code_active);
        assertVisibility(prefilled, View.GONE, R.id.referral_code_blank);
        assertEquals("WELCOMEFRIEND", ((EditText) prefilled.findViewById(R.id.login_referral_code_filled_in)).getText().toString());

        // The same Intent is changed and reused; without "sc" the blank field shows for the user
        // to type a code.
        intent.removeExtra("sc");
        SignUpActivity blank = signUpScreen(intent);
        assertVisibility(blank, View.VISIBLE, R.id.referral_code_blank);
        assertVisibility(blank, View.GONE, R.id.login_referral_code_active);
        // what is typed there is sent, and the server's refusal is shown
        ((EditText) blank.findViewById(R.id.login_referral_code_edittext)).setText("NOSUCHCODE");
        // choose sends the typed code with the sign-up; the fake server refuses it, and the screen
        // stays with its button back.
        choose(blank, "Beta Telecom", "Kerala");
        assertEquals("This referral code does not exist", ShadowToast.getTextOfLatestToast());
        assertButtonBack(blank, R.id.button_sign_up);

        // With "ra" set false, and "sc" still removed, neither referral block shows.
        intent.putExtra("ra", false);
        SignUpActivity inactive = signUpScreen(intent);
        assertVisibility(inactive, View.GONE, R.id.referral_code_blank);
        assertVisibility(inactive, View.GONE, R.id.login_referral_code_active);
    }

    @Test
    @Config(shadows = ShadowUidTrafficStats.class)
    public void the43WarningShowsOnlyWithoutPerUidCounters() {
        Intent intent = signUpIntent();
        // ShadowUidTrafficStats keeps a static supported flag, so it is set before each screen is
        // built; both screens share one Intent.
        ShadowUidTrafficStats.setSupported(false);
        SignUpActivity without = signUpScreen(intent);
        assertVisibility(without, View.VISIBLE, R.id.unsupported_43bug_warning_title);
        assertVisibility(without, View.VISIBLE, R.id.unsupported_43bug_warning_body);

        ShadowUidTrafficStats.setSupported(true);
        SignUpActivity with = signUpScreen(intent);
        assertVisibility(with, View.GONE, R.id.unsupported_43bug_warning_title);
        assertVisibility(with, View.GONE, R.id.unsupported_43bug_warning_body);
    }

    @Test
    public void autoVerifyTimerOrButtonOpensManualVerify() {
        // Each AutoVerify screen below is built from this same intent, so all three start in the
        // same state.
        Intent autoVerify = autoVerifyIntent();

        AutoVerifyActivity timedOut = Robolectric.buildActivity(AutoVerifyActivity.class, autoVerify).setup().get();
        // Advancing the main looper's clock by two minutes lets the timer run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(2));
        assertOpensManualVerify(timedOut);

        AutoVerifyActivity clicked = Robolectric.buildActivity(AutoVerifyActivity.class, autoVerify).setup().get();
        clicked.findViewById(R.id.manualVerify).performClick();
        assertOpensManualVerify(clicked);

        // Turned, the screen is made again: one timer runs, and it opens manual verify once.
        AutoVerifyActivity turned = Robolectric.buildActivity(AutoVerifyActivity.class, autoVerify).setup().recreate().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(2));
        assertOpensManualVerify(turned);
        assertNull(shadowOf(Device.app()).getNextStartedActivity());
    }

    @Test
    public void typedCodeCompletesSignUpAfterAWrongOneIsRefused() {
        Intent autoVerify = autoVerifyIntent();
        // The first message in the outbox is the verification SMS; the group captures its first
        // run of six digits, for example 482913 from "Your code is 482913".
        Matcher sms = Pattern.compile("(\\d{6})").matcher(Device.server().takeOutbox().get(0).text);
        assertTrue(sms.find());
        AutoVerifyActivity waiting = Robolectric.buildActivity(AutoVerifyActivity.class, autoVerify).setup().get();
        waiting.findViewById(R.id.manualVerify).performClick();
        ManualVerifyActivity manual = Device.openStartedActivity();
        EditText code = (EditText) manual.findViewById(R.id.verification_code);

        typeCode(manual, "");
        assertEquals(manual.getString(R.string.error_verification_code_required), String.valueOf(code.getError()));

        // Prefixing 1 gives a seven-digit wrong code, 1482913 in that example, which the server
        // refuses without completing sign-up.
        typeCode(manual, "1" + sms.group(1));
        assertEquals(manual.getString(R.string.verification_failed), ShadowToast.getTextOfLatestToast());
        assertButtonBack(manual, R.id.verify_button);
        assertFalse(GigatoApplication.sv.getSignUpCompleted());

        // The right code completes sign-up with the operator and circle chosen in
        // autoVerifyIntent.
        typeCode(manual, sms.group(1));
        assertEquals(MainActivity.class.getName(), shadowOf(Device.app()).getNextStartedActivity().getComponent().getClassName());
        assertTrue(GigatoApplication.sv.getSignUpCompleted());
        assertEquals("Gamma Cellular", GigatoApplication.sv.getOperatorName());
        assertEquals("Kerala", GigatoApplication.sv.getCircleName());
        assertEquals(150, GigatoApplication.sv.getDataPackSize());
    }

    /**
     * Opens WelcomeActivity, types the number and presses continue, leaving any started activity
     * queued on the shadow application.
     */
    private static WelcomeActivity welcome(String phoneNumber) {
        WelcomeActivity welcome = Device.open(WelcomeActivity.class);
        enter(welcome, phoneNumber);
        return welcome;
    }

    private static void enter(WelcomeActivity welcome, String phoneNumber) {
        ((EditText) welcome.findViewById(R.id.phone_number)).setText(phoneNumber);
        welcome.findViewById(R.id.enter_phone_continue_button).performClick();
        // Settling lets the request to the fake server and its reply be handled before the caller
        // asserts.
        Device.settle();
    }

    /** What Welcome starts SignUpActivity with, for a phone with one Google account. */
    private static Intent signUpIntent() {
        // Added before Welcome runs, so SignUpActivity, started later from the returned intent,
        // finds it in the AccountManager.
        shadowOf(AccountManager.get(Device.app())).addAccount(new Account("user" + PHONE + "@example.com", "com.google"));
        welcome(PHONE);
        // The next started activity is SignUpActivity, as welcomeOpensSignUpWithTheServersChoices
        // checks.
        return shadowOf(Device.app()).getNextStartedActivity();
    }

    private static SignUpActivity signUpScreen(Intent intent) {
        // setup runs create, start and resume, and settle then lets the screen's start-up work
        // finish.
        SignUpActivity signUp = Robolectric.buildActivity(SignUpActivity.class, intent).setup().get();
        Device.settle();
        return signUp;
    }

    private static void choose(SignUpActivity signUp, String operator, String circle) {
        ((Spinner) signUp.findViewById(R.id.emailSpinner)).setSelection(1);
        // Operator is picked before circle because picking an operator rebuilds the circle list
        // and clears any earlier circle.
        Device.select((Spinner) signUp.findViewById(R.id.operatorSpinner), operator);
        Device.select((Spinner) signUp.findViewById(R.id.circleSpinner), circle);
        signUp.attemptSignUp(signUp.findViewById(R.id.button_sign_up));
        // Settling after attemptSignUp lets the sign-up request and its reply finish, so refusals
        // and started screens are visible to the caller.
        Device.settle();
    }

    /** What SignUp starts AutoVerifyActivity with; the server has sent its SMS. */
    private static Intent autoVerifyIntent() {
        // Gamma Cellular in Kerala, codes 3 and 4, which assertOpensManualVerify checks.
        choose(signUpScreen(signUpIntent()), "Gamma Cellular", "Kerala");
        Intent autoVerify = shadowOf(Device.app()).getNextStartedActivity();
        assertEquals(AutoVerifyActivity.class.getName(), autoVerify.getComponent().getClassName());
        return autoVerify;
    }

    private static void assertOpensManualVerify(AutoVerifyActivity autoVerify) {
        Intent manual = shadowOf(Device.app()).getNextStartedActivity();
        assertEquals(ManualVerifyActivity.class.getName(), manual.getComponent().getClassName());
        // 0 is the default when an extra is absent, so a missing code fails here rather than
        // passing.
        assertEquals(3, manual.getIntExtra("Operator Code", 0));
        assertEquals(4, manual.getIntExtra("Circle Code", 0));
        // Manual verify replaces the auto-verify screen rather than stacking on top of it.
        assertTrue(autoVerify.isFinishing());
    }

    private static void typeCode(ManualVerifyActivity manual, String code) {
        ((EditText) manual.findViewById(R.id.verification_code)).setText(code);
        manual.findViewById(R.id.verify_button).performClick();
        Device.settle();
    }

    /** After a refusal the button is back, nothing is in progress and no screen was opened. */
    private static void assertButtonBack(Activity activity, int button) {
        assertVisibility(activity, View.VISIBLE, button);
        // Reading the next started activity also removes it from the queue, so each read sees only
        // screens started since the previous one.
        assertNull(shadowOf(Device.app()).getNextStartedActivity());
    }

    private static void assertVisibility(Activity activity, int visibility, int id) {
        assertEquals(visibility, activity.findViewById(id).getVisibility());
    }

    /**
     * Lists every position including 0, which the expected lists above show as null.
     */
    private static List<Object> items(Spinner spinner) {
        List<Object> items = new ArrayList<>();
        for (int i = 0; i < spinner.getCount(); i++) {
            items.add(spinner.getItemAtPosition(i));
        }
        return items;
    }
}

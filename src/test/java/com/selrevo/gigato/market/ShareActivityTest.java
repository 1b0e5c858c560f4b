/*
 * Tests for the share buttons. The first test installs a fake WhatsApp and checks that the Share
 * screen shows the referral code. It then checks that each button sends the configured message
 * with the referral link: WhatsApp and the chooser put a blank line between message and link, SMS
 * puts a space, and Facebook puts them in URL parameters. The second test turns referrals off in
 * the stored user config and checks that the Redeem screen's Twitter button shares the message
 * with the store link. tap clicks a view and returns the intent it started.
 */
package com.selrevo.gigato.market;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.widget.TextView;

import com.gigato.market.R;
import com.google.gson.JsonObject;
import com.selrevo.gigato.Device;
import com.selrevo.gigato.network.model.UserConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ShareActivityTest {

    @Test
    public void shareButtonsSendTheMessageWithTheReferralLink() {
        MainActivity main = Device.signUp("9876508002", "Alpha Mobile", "Delhi");
        // A minimal WhatsApp package with an icon, installed so the Share screen can offer a
        // WhatsApp button.
        PackageInfo whatsapp = new PackageInfo();
        whatsapp.packageName = "com.whatsapp";
        whatsapp.applicationInfo = new ApplicationInfo();
        whatsapp.applicationInfo.packageName = "com.whatsapp";
        shadowOf(Device.app().getPackageManager()).installPackage(whatsapp);
        shadowOf(Device.app().getPackageManager()).setApplicationIcon("com.whatsapp", new ColorDrawable());
        ShareActivity share = Device.openFromDrawer(main, "Share");

        UserConfig config = GigatoApplication.sv.getUserConfig();
        String message = config.prepopulatedMessageForSharing;
        // The link is built from the config's referral code under the invite path the app uses.
        String link = "https://share.example/invite/" + config.shareReferralCode;
        assertEquals(config.shareReferralCode, ((TextView) share.findViewById(R.id.referral_code)).getText().toString());
        assertEquals(config.sharePageDisplayText, ((TextView) share.findViewById(R.id.share_page_display_text)).getText().toString());

        Intent whatsappShare = tap(share, R.id.share_whatsapp);
        assertEquals("com.whatsapp", whatsappShare.getPackage());
        // WhatsApp gets the message, a blank line, then the link; SMS gets them joined by a single
        // space.
        assertEquals(message + "\n\n" + link, whatsappShare.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals(message + " " + link, tap(share, R.id.share_sms).getStringExtra(Intent.EXTRA_TEXT));
        // The Facebook button opens a URL with the message in caption and the link in link.
        Uri facebook = tap(share, R.id.share_facebook_referrals_on).getData();
        assertEquals(message, facebook.getQueryParameter("caption"));
        assertEquals(link, facebook.getQueryParameter("link"));
        Intent chooser = tap(share, R.id.share_other_referrals_on);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals(message + "\n\n" + link,
                ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT));

        Device.tapText(share, share.getString(R.string.referral_faq_link));
        assertEquals(share.getString(R.string.referral_code_detail_url), WebViewActivityTest.openedPage());
    }

    @Test
    public void withReferralsOffTheRowOffersTwitterWithTheStoreLink() {
        MainActivity main = Device.signUp("9876508012", "Alpha Mobile", "Delhi");
        // The config is turned into JSON and back so only referralCodeActive changes and every
        // other field keeps its value.
        JsonObject config = GigatoApplication.gson.toJsonTree(GigatoApplication.sv.getUserConfig()).getAsJsonObject();
        config.addProperty("referralCodeActive", false);
        GigatoApplication.sv.updateUserConfig(GigatoApplication.gson.fromJson(config, UserConfig.class));
        RedeemActivity redeem = Device.openFromDrawer(main, "Redeem");

        Uri tweet = tap(redeem, R.id.share_twitter).getData();
        assertEquals(GigatoApplication.sv.getUserConfig().prepopulatedMessageForSharing, tweet.getQueryParameter("text"));
        // With referrals off, the tweet carries the store's page for the app instead of a referral
        // link.
        assertEquals("https://play.google.com/store/apps/details?id=com.gigato.market", tweet.getQueryParameter("url"));
    }

    /**
     * Clicks the view and returns the next intent started, or null when the click starts nothing.
     */
    private static Intent tap(Activity activity, int id) {
        activity.findViewById(id).performClick();
        return shadowOf(Device.app()).getNextStartedActivity();
    }
}

/*
 * Shows the user's referral code and the share buttons, and holds share logic that RedeemActivity
 * reuses on its own screen. populateShare picks one of two button layouts depending on whether
 * referrals are active. With referrals on, it offers the com.whatsapp package when that app is
 * installed, plus SMS, Facebook and a chooser; with referrals off, it offers Twitter, Facebook and
 * a chooser. Every share sends the text from getShareMessageText and the link from
 * getShareMessageLink, both read from the user config when the button is tapped, not when it was
 * set up.
 */
package com.selrevo.gigato.market;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Telephony;
import android.view.View;
import android.widget.TextView;

import com.gigato.market.R;
import com.selrevo.gigato.network.model.UserConfig;
import com.selrevo.gigato.util.Utils;

import android.support.v7.app.AppCompatActivity;

public class ShareActivity extends AppCompatActivity {
    private static final String FACEBOOK_APP_ID = "YOUR_FACEBOOK_APP_ID";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_share);

        // The config is read once here for the texts; the share handlers read it again when
        // tapped.
        UserConfig userConfig = GigatoApplication.sv.getUserConfig();

        ((TextView) findViewById(R.id.referral_code)).setText(userConfig.shareReferralCode);
        ((TextView) findViewById(R.id.share_page_display_text)).setText(userConfig.sharePageDisplayText);

        populateShare(this, userConfig.isReferralCodeActive && userConfig.shareReferralCode != null);
    }

    /**
     * Works on any activity whose layout holds every id used below; each branch must assign
     * otherShare and facebookShare, because the code after the if/else uses both.
     */
    public static void populateShare(final Activity activity, boolean referralActive) {
        TextView facebookShare;

        TextView otherShare;
        if (referralActive) {
            // Whether this package is installed decides if the first referral row, which holds its
            // button and a Facebook button, is shown.
            boolean whatsappInstalled = Utils.isSponsorAppInstalled(activity, "com.whatsapp");
            otherShare = (TextView) activity.findViewById(R.id.share_other_referrals_on);
            activity.findViewById(R.id.referrals_on_line1).setVisibility(whatsappInstalled ? View.VISIBLE : View.GONE);
            activity.findViewById(R.id.referrals_on_line2).setVisibility(View.VISIBLE);
            activity.findViewById(R.id.referrals_off).setVisibility(View.GONE);
            // Starts as the spare slot on the second row and stays the Facebook button only when
            // the first row is hidden.
            facebookShare = (TextView) activity.findViewById(R.id.share_referrals_on_line2_extra);
            View extraSpaceLine2 = activity.findViewById(R.id.redeem_referrals_on_line2_extra_space);
            final TextView whatsappShare;
            // When the app is installed, the first row carries the Facebook button, so the spare
            // slot and its spacer are hidden and facebookShare switches to the first-row view.
            if (whatsappInstalled) {
                whatsappShare = (TextView) activity.findViewById(R.id.share_whatsapp);
                facebookShare.setVisibility(View.GONE);
                extraSpaceLine2.setVisibility(View.GONE);
                facebookShare = (TextView) activity.findViewById(R.id.share_facebook_referrals_on);
            } else {
                // When it isn't installed, the first row is gone, so the spare second-row slot
                // becomes the Facebook button with its label and top icon.
                whatsappShare = null;
                facebookShare.setVisibility(View.VISIBLE);
                extraSpaceLine2.setVisibility(View.VISIBLE);
                facebookShare.setText("Facebook");
                facebookShare.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_facebook, 0, 0);
            }

            if (whatsappShare != null) {
                Drawable whatsappLogo = null;
                // getApplicationIcon throws when the package can't be found; if it throws or gives
                // no icon, the button is hidden rather than shown without an icon.
                try {
                    whatsappLogo = activity.getPackageManager().getApplicationIcon("com.whatsapp");
                } catch (Exception err) {
                    whatsappLogo = null;
                }
                if (whatsappLogo != null) {
                    whatsappShare.setCompoundDrawablesWithIntrinsicBounds(null, whatsappLogo, null, null);
                    whatsappShare.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent sendIntent = new Intent();
                            sendIntent.setAction(Intent.ACTION_SEND);
                            // Text and link are separated by a blank line, and setPackage sends
                            // the share straight to that app with no chooser.
                            sendIntent.putExtra(Intent.EXTRA_TEXT, getShareMessageText() + "\n\n" + getShareMessageLink());
                            sendIntent.setType("text/plain");
                            sendIntent.setPackage("com.whatsapp"); // You can set this to override which app to send to
                            activity.startActivity(sendIntent);
                        }
                    });
                } else {
                    whatsappShare.setVisibility(View.GONE);
                }
            }

            activity.findViewById(R.id.share_sms).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The SMS message joins text and link with a single space instead of a blank
                    // line.
                    String shareMessage = getShareMessageText() + " " + getShareMessageLink();
                    Intent smsIntent;
                    // From KitKat the default SMS app can be queried, so the plain-text send is
                    // aimed at it; if none is set, setPackage is skipped and the system picks a
                    // handler. Older versions open an sms: URI with the sms_body extra instead.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                        smsIntent = new Intent(Intent.ACTION_SEND);
                        smsIntent.setType("text/plain");
                        smsIntent.putExtra(Intent.EXTRA_TEXT, shareMessage);
                        String defaultSmsPkg = Telephony.Sms.getDefaultSmsPackage(activity);
                        if (defaultSmsPkg != null) {
                            smsIntent.setPackage(defaultSmsPkg);
                        }
                    } else {
                        smsIntent = new Intent(Intent.ACTION_VIEW);
                        smsIntent.setData(Uri.parse("sms:"));
                        smsIntent.putExtra("sms_body", shareMessage);
                    }
                    activity.startActivity(smsIntent);
                }
            });
        } else {
            // With referrals off, the off row supplies the buttons and both referral-on rows are
            // hidden.
            otherShare = (TextView) activity.findViewById(R.id.share_other_referrals_off);
            facebookShare = (TextView) activity.findViewById(R.id.share_facebook_referrals_off);

            activity.findViewById(R.id.referrals_on_line1).setVisibility(View.GONE);
            activity.findViewById(R.id.referrals_on_line2).setVisibility(View.GONE);
            activity.findViewById(R.id.referrals_off).setVisibility(View.VISIBLE);
            activity.findViewById(R.id.share_twitter).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The message text is URL-encoded into the text parameter, and the link is
                    // appended after url= as it stands.
                    Uri uri = Uri.parse("https://twitter.com/intent/tweet?text=" + Uri.encode(getShareMessageText()) + "&url="
                            + getShareMessageLink());
                    Intent twitterIntent = new Intent(Intent.ACTION_VIEW, uri);
                    activity.startActivity(twitterIntent);
                }
            });
        }

        facebookShare.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Caption and link are each URL-encoded; the app id, name and picture parameters
                // are fixed in the string.
                Uri uri = Uri.parse("https://www.facebook.com/dialog/feed?app_id=" + FACEBOOK_APP_ID + "&name=Datawave&caption="
                        + Uri.encode(getShareMessageText()) + "&picture=" +
                        "https://lh3.googleusercontent.com/AFFCfts0SNFmCn3uhmCP1HH_QAlsZV2LxViGJIxNZcr9xF6VubE9dPX6czcvxxT_HA=w300" +
                        "&link=" + Uri.encode(getShareMessageLink()));
                Intent facebookIntent = new Intent(Intent.ACTION_VIEW, uri);
                activity.startActivity(facebookIntent);
            }
        });

        otherShare.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A generic text share through a system chooser, so the user can pick any app that
                // accepts text/plain.
                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.putExtra(Intent.EXTRA_TEXT, getShareMessageText() + "\n\n" + getShareMessageLink());
                sendIntent.putExtra(Intent.EXTRA_TITLE, "Datawave");
                sendIntent.setType("text/plain");
                activity.startActivity(Intent.createChooser(sendIntent, "Share Datawave"));
            }
        });
    }

    /**
     * The config is read on every call, so a tap uses whatever the current config holds.
     */
    public static String getShareMessageText() {
        return GigatoApplication.sv.getUserConfig().prepopulatedMessageForSharing;
    }

    /**
     * With referrals active and a code present, the link is shareUrlPrefix followed by the code,
     * so a prefix "p/" and code "AB12" give "p/AB12"; otherwise it is the fixed store listing for
     * com.gigato.market.
     */
    public static String getShareMessageLink() {
        UserConfig userConfig = GigatoApplication.sv.getUserConfig();

        return userConfig.isReferralCodeActive && userConfig.shareReferralCode != null
                ? userConfig.shareUrlPrefix + userConfig.shareReferralCode
                : "https://play.google.com/store/apps/details?id=com.gigato.market";
    }

    /**
     * Takes a View so it matches the signature of a layout onClick handler; opens the referral
     * help page in WebViewActivity.
     */
    public void goToReferralFaq(View view) {
        WebViewActivity.start(this, getString(R.string.title_activity_help),
                getString(R.string.referral_code_detail_url));
    }
}

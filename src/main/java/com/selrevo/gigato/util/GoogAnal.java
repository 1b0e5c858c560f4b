package com.selrevo.gigato.util;

import android.app.Application;
import android.content.Context;

import com.gigato.market.R;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Static helpers around one shared tracker, built from R.xml.app_tracker on first use and kept for
 * the life of the process.
 */
public class GoogAnal {

	/**
	 * Callers pass these values as the category argument. Changing a value separates new events
	 * from those already sent under the old text.
	 */
	static final public String DISMISSED_EVENT_CATEGORY = " Data Wallet : Dismissed Notification";
	static final public String TAPPED_EVENT_CATEGORY = "Data Wallet : Tapped Notification";
	static final public String EVENT_CATEGORY_LEAVING_APP = "Data Wallet : Leaving Gigato Marketplace";
	static final public String EVENT_CATEGORY_INSIDE_PROMOTION_HELPER = "GigatoService : PromotionHelper";
	static final public String EVENT_CATEGORY_INSIDE_ORMHELPER = "Data Wallet : Inside OrmHelper";
	static final public String EVENT_CATEGORY_INSTALL_APP = "Gigato Marketplace : App Install";
	static final public String EVENT_CATEGORY_DATAWALLET_STATUS_CODE = "Data Wallet Status Code";
	static final public String EVENT_CATEGORY_INSIDE_APP_MAIN_ACTIVITY = "Gigato Marketplace : Main Activity";
	static final public String EVENT_CATEGORY_INSIDE_APP_WALLET_FRAGMENT = "Gigato Marketplace : Wallet Tab";
	static final public String EVENT_CATEGORY_INSIDE_APP_UPGRADE_ACTIVITY = "Gigato Marketplace : Upgrade Activity";
	static final public String EVENT_CATEGORY_INSIDE_APP_VERIFY_ACTIVITY = "Gigato Marketplace : Verify Activity";
	static final public String EVENT_CATEGORY_INSIDE_APP_PACKAGES = "Gigato Marketplace : Package Actions";
	static final public String EVENT_CATEGORY_INSIDE_APP_PROFILE_ACTIVITY = "Gigato Marketplace : Profile Activity";
	static final public String EVENT_CATEGORY_INSIDE_DATAUSAGE = "DataUsage";
	static final public String EVENT_CATEGORY_CORRUPT_DB = "Gigato Marketplace : DB Inconsistency";
	static final public String EVENT_CATEGORY_NETWORK_CALL = "Gigato Marketplace : Network Call";
	static final public String EVENT_CATEGORY_PROMO_UNIT_STATUS_CODE = "Promotion Unit Status Code";
	static final public String EVENT_CATEGORY_REDEEM_STATUS_CODE = "Redeem Status Code";
	static final public String EVENT_CATEGORY_ENJOYING_GIGATO = "Enjoying Gigato";
	static final public String EVENT_CATEGORY_APK_WATCH = "Gigato In-App Watch";
	static final public String EVENT_CATEGORY_INSIDE_DBPROMOUNIT = "DBPromoUnit";
	
	final static public String EVENT_ACTION_LAUNCH_PARTNER_APP = "Launch Partner App";
	final static public String EVENT_ACTION_PROMOTION_TAB = "Promotion Tab Data Track";
	final static public String EVENT_ACTION_ON_SCREEN = "Action on Screen";
	final static public String EVENT_ACTION_RATE_OUR_APP = "Rating Gigato Marketplace";
	final static public String EVENT_ACTION_TRACK_REFERRER = "From Referrer";
	final static public String EVENT_ACTION_APKWATCH_NW_ERROR_DATAPACK_SIZE = "Error reading DataPack Size from NW";
	final static public String EVENT_ACTION_APKWATCH_UPGRADE_ERROR_DATAPACK_SIZE = "Error reading DataPack Size from Upgrade";
	final static public String EVENT_ACTION_APKWATCH_FTUE_ERROR_DATAPACK_SIZE = "Error reading DataPack Size from ftue";
	final static public String EVENT_ACTION_APKWATCH_DB_ERROR_DATAPACK_SIZE = "Error reading DataPack Size from DB";
	final static public String EVENT_ACTION_APKWATCH_DATAPACK_SIZE_AT_RECHARGE = "Error: DataPack Size 0 at Recharge";
	final static public String EVENT_ACTION_APKWATCH_LOST_PROGRESS_DETECTED = "Error : Lost Progress Detected";
	final static public String EVENT_ACTION_APKWATCH_SINGLE_PROMO_READ_FAIL = "Error : No Promo Found in DB";
	final static public String EVENT_ACTION_APKWATCH_NULL_PROMOUNITID_FOUND = "Error: Null PromoUnitId Found";
	final static public String EVENT_ACTION_APKWATCH_INVALID_PROMOUNITID_FOUND = "Error: Invalid PromoUnitId Found";
	final static public String EVENT_ACTION_APKWATCH_NULL_PROMO_FOUND = "Error: Null Promo Found";
	final static public String EVENT_ACTION_APKWATCH_DB_ERROR_ENCRYPT_FLAG = "Error reading Encrypt Flag from DB";
	final static public String EVENT_ACTION_APKWATCH_DB_ERROR_ADDING_COLUMN = "Error: Adding Column dbEncryptFlag";
	final static public String EVENT_ACTION_APKWATCH_NULL_ON_CONNECTIVITY_CHANGE_RECEIVER = "Error: Null in Connectivity Change Receiver. Click for list of key(s) causing it.";
	final static public String EVENT_ACTION_APKWATCH_EARN_RATIO_MISMATCH = "Earn Ratio Mismatch";
		
	final static public String EVENT_LABEL_POSITIVE = "Positive";
	final static public String EVENT_LABEL_NEGATIVE = "Negative";
	final static public String EVENT_LABEL_NULL_REFERRER = "Unknown Referrer (null)";
	static final public int DIMENSION_ANDROID_ID = 1;
	final static public int METRIC_AVAILABLE_PROMOS = 1;
	private static Tracker GigatoAppTracker = null;

    /**
     * Only the first call's context is used. Later calls return the cached tracker whatever
     * context they pass.
     */
    private static Tracker getTracker(Context context) {
        if (GigatoAppTracker == null) {
			GigatoAppTracker = GoogleAnalytics.getInstance(context).newTracker(R.xml.app_tracker);
        }

		return GigatoAppTracker;
    }

	/**
	 * Takes an Application rather than any Context. If nothing has been tracked yet, the first
	 * call here creates the tracker.
	 */
	public static void init(Application context) {
		getTracker(context).enableExceptionReporting(true);
		GoogleAnalytics.getInstance(context).enableAutoActivityReports(context);
		getTracker(context).enableAutoActivityTracking(true);
	}

	/***
	 * Tracks an event.
	 * 
	 * @param context
	 *            The Application Context
	 * @param category
	 *            Event category
	 * @param action
	 *            Action which needs to be tracked
	 * @param label
	 *            Label distinguishing the action
	 * @param value
	 *            Event value
	 */
	public static void TrackEvent(Context context, String category,String action, String label, long value) {
		// The notification action service passes 1 as the value for each tap or dismissal.
		getTracker(context).send(
				new HitBuilders.EventBuilder().setCategory(category)
                        .setAction(action)
                        .setLabel(label)
                        .setValue(value)
                        .build());
	}

	/***
	 * Tracks an exception as an event whose label is the stack trace.
	 *
	 * @param context The Application Context
	 * @param category Event category
	 * @param action Action which needs to be tracked
	 * @param e Exception object
	 * @param value Event value
     */
	public static void trackException(Context context, String category, String action, Exception e, long value) {
		// The label is the whole printed stack trace, including any cause chain, so it can run
		// long.
		final StringWriter sw = new StringWriter();
		final PrintWriter pw = new PrintWriter(sw);
		// No flush is needed before toString, because PrintWriter over a Writer passes each write
		// straight through.
		e.printStackTrace(pw);
		getTracker(context).send(
				new HitBuilders.EventBuilder().setCategory(category)
						.setAction(action)
						.setLabel(sw.toString())
						.setValue(value)
						.build());
	}

	/***
	 * Tracks a screen view.
	 * 
	 * @param context The Application Context
	 * @param name Screen name in report 
	 */
	public static void TrackScreen(Context context, String name) {
		Tracker tracker = getTracker(context);
		// Set screen name & send it over
		tracker.setScreenName(name);
		tracker.send(new HitBuilders.AppViewBuilder().build());
	}
	
	/***
	 * Tracks a timing.
     *
	 * @param context
	 *            The Application Context
	 * @param category
	 *            Timing category
	 * @param name
	 *            Timing name
	 * @param label
	 *            Timing label
	 * @param intervalInMilliseconds
	 *            The measured time
	 */
	public static void trackTiming(Context context, String category, String name,
			String label, long intervalInMilliseconds) {
		getTracker(context).send(new HitBuilders.TimingBuilder().setCategory(category)
                .setVariable(name)
                .setLabel(label)
                .setValue(intervalInMilliseconds)
                .build());
	}

    /***
     * Sets a custom dimension.
     *
     * @param context The Application Context
     * @param indx Index of the dimension you want to set
     * @param value Value of the dimension you want to set
     */
    public static void setDimension(Context context, int indx, String value){
        getTracker(context).send(new HitBuilders.ScreenViewBuilder().setCustomDimension(indx, value).build());
    }

    /***
     * Sets a custom metric.
     *
     * @param context The Application Context
     * @param indx Index of the metric you want to set
     * @param value Value of the metric you want to set
     */
    public static void setMetric(Context context, int indx, float value){
        // Differs from setDimension only in the float value type, which picks the other overload
        // of the same builder call.
        getTracker(context).send(new HitBuilders.ScreenViewBuilder().setCustomMetric(indx, value).build());
    }
}

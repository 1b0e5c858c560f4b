/*
 * Handles the intents that notification taps and dismissals deliver, on the IntentService worker
 * thread. Each intent carries two integer extras, a tap code and a dismiss code, each an
 * IntentAction ordinal. The tap code is handled first, then the dismiss code, and -1 for either is
 * logged as an error. Tap handling records an analytics event and, in most cases, opens an
 * activity. Dismiss handling records an event and in most cases updates the shared notification
 * state in GigatoApplication.sv.
 */
package com.selrevo.gigato.util;

import android.app.IntentService;
import android.content.Intent;

import com.selrevo.gigato.market.GigatoApplication;
import com.selrevo.gigato.market.InformationActivity;
import com.selrevo.gigato.market.MainActivity;
import com.selrevo.gigato.services.GigatoGcmListenerService;

public class GigatoNotificationActionService extends IntentService { 
	
	/**
	 * These extra keys are shared with GigatoNotificationController, which writes them into each
	 * PendingIntent, so both sides must use the same strings.
	 */
	public static final String TAP_INTENT_KEY = "Notification Tapped";
	public static final String DISMISSED_INTENT_KEY = "Notification Dismissed";
	
	public static final String EXTRA_TEXT_STRING_KEY = "Notification Extra Text String";

	/**
	 * Analytics action labels sent with the tapped and dismissed event categories.
	 */
	public static final String TAPPED_EVENT_ACTION_LAUNCH_APP = "Launch Gigato Marketplace";
	
	public static final String DISMISSED_EVENT_ACTION_NO_ACTION = "No Action";

	public GigatoNotificationActionService() {
		super("Gigato.GigatoNotificationActionService");
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		setupFields();
	}
	
	private void setupFields() {

	}

	@Override
	protected void onHandleIntent(Intent intent) {
		
		// -1 is the default when the extra is absent; enum ordinals start at 0, so it cannot clash
		// with a real action.
		int tappedCode = intent.getIntExtra(TAP_INTENT_KEY, -1);
		Logger.fverbose("Notification Tapped: %s", tappedCode);
		if (tappedCode == -1) {
			Logger.error("GigatoNotificationActionService is being called without a value for TAPPED");
		} else {
			// The controller stores IntentAction.ordinal(), so reordering the enum while a
			// notification is showing would change which case runs here.
			GigatoGcmListenerService.IntentAction launchAction = GigatoGcmListenerService.IntentAction.fromInt(tappedCode);
			switch (launchAction) {
			case ON_GOING:
				Logger.verbose("Tapped Notification : ON GOING");
				GoogAnal.TrackEvent(this, GoogAnal.TAPPED_EVENT_CATEGORY,
						TAPPED_EVENT_ACTION_LAUNCH_APP, launchAction.toString(),
						1);
				
				Utils.launchMainActivity(this);
				break;
			case NEW_PROMOTIONS:
				Logger.verbose("Tapped Notification : NEW PROMOTIONS");
				GoogAnal.TrackEvent(this, GoogAnal.TAPPED_EVENT_CATEGORY,
						TAPPED_EVENT_ACTION_LAUNCH_APP, launchAction.toString(),
						1);
				
				// Resetting the tier to 1 lets pushProgressNotification, which requires a tier of
				// at most 1, post again.
				GigatoApplication.sv.setNotificationTierPresent(GigatoNotificationController.NOTIFICATION_TIER_1);
				Utils.launchMainActivity(this);
				break;			
			case RECHARGE_SUCCESS:
				Logger.verbose("Tapped Notification : RECHARGE SUCCESS");
				GoogAnal.TrackEvent(this, GoogAnal.TAPPED_EVENT_CATEGORY,
						TAPPED_EVENT_ACTION_LAUNCH_APP, launchAction.toString(),
						1);
				
				Utils.launchMainActivity(this);
				break;
			case RECHARGE_FAILURE:
				Logger.verbose("Tapped Notification : RECHARGE FAILURE");
				GoogAnal.TrackEvent(this, GoogAnal.TAPPED_EVENT_CATEGORY,
						TAPPED_EVENT_ACTION_LAUNCH_APP, launchAction.toString(),
						1);
				Utils.launchMainActivity(this);
				break;
			case LAUNCH_MAIN:
				Logger.verbose("Tapped Notification : LAUNCH MAIN");
				GoogAnal.TrackEvent(this, GoogAnal.TAPPED_EVENT_CATEGORY,
						TAPPED_EVENT_ACTION_LAUNCH_APP, launchAction.toString(),
						1);
				Utils.launchMainActivity(this);
				break;
			case INFORMATION:
				Logger.verbose("Tapped Notification : Information");
				// The controller turns null extra text into "", so an empty body still opens
				// InformationActivity. Only an intent without the extra skips both the event and
				// the launch.
				String body = intent.getStringExtra(EXTRA_TEXT_STRING_KEY);
				GigatoApplication.sv.setNotificationTierPresent(GigatoNotificationController.NOTIFICATION_TIER_1);
				if (body != null) {
					GoogAnal.TrackEvent(this, GoogAnal.TAPPED_EVENT_CATEGORY,
							TAPPED_EVENT_ACTION_LAUNCH_APP, launchAction.toString(),
							1);
					Intent myIntent = new Intent(this, InformationActivity.class);
					myIntent.putExtra(InformationActivity.INFORMATION_BODY_STRING, body);
					// FLAG_ACTIVITY_NEW_TASK is needed because the activity is started from a
					// service context rather than an activity.
					myIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					startActivity(myIntent);
				}
				break;
			// NO_ACTION is the placeholder the controller puts in the slot of the event that did
			// not happen, so it is only logged.
			case NO_ACTION:
				Logger.verbose("Tapped Notification : NO ACTION");
				break;
			case LAUNCH_DAILY_BONUS:
				Logger.verbose("Tapped Notification : LAUNCH EFTUE");
				GoogAnal.TrackEvent(this, GoogAnal.TAPPED_EVENT_CATEGORY,
						TAPPED_EVENT_ACTION_LAUNCH_APP, launchAction.toString(),
						1);
				// Unlike the other tap cases, this starts MainActivity directly instead of going
				// through Utils.launchMainActivity.
				Intent launchEftueIntent = new Intent(this, MainActivity.class);
				launchEftueIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(launchEftueIntent);
				break;
			default:
				Logger.error("GigatoNotificationActionService is being called with a weird value");
				break;
			
			}


		}
		
		// This is read from the same intent as the tap code. A tap intent holds NO_ACTION here,
		// and a dismiss intent holds NO_ACTION in the tap slot.
		int dismissedCode = intent.getIntExtra(DISMISSED_INTENT_KEY, -1);
		Logger.fverbose("Notification Dismissed: %s", dismissedCode);
		if (dismissedCode == -1) {
			Logger.error("GigatoNotificationActionService is being called without a value for DISMISSED");
		} else {
			GigatoGcmListenerService.IntentAction dismissAction = GigatoGcmListenerService.IntentAction.fromInt(dismissedCode);
			switch (dismissAction) {
			case ON_GOING:
				Logger.verbose("Dismissed Notification : ON GOING");
				// With this flag false, pushProgressNotification posts nothing until the flag is
				// set true again.
				GigatoApplication.sv.setShowOnGoingNotification(false);
				GoogAnal.TrackEvent(this, GoogAnal.DISMISSED_EVENT_CATEGORY,
						DISMISSED_EVENT_ACTION_NO_ACTION, dismissAction.toString(),
						1);
				break;
				
			case NEW_PROMOTIONS:
				Logger.verbose("Dismissed Notification : NEW PROMOTIONS");
				// Dropping the tier back to 1 lets lower-tier notifications post again. Without
				// it, the stored tier would stay at the dismissed notification's level.
				GigatoApplication.sv.setNotificationTierPresent(GigatoNotificationController.NOTIFICATION_TIER_1);
				GoogAnal.TrackEvent(this, GoogAnal.DISMISSED_EVENT_CATEGORY,
						DISMISSED_EVENT_ACTION_NO_ACTION, dismissAction.toString(),
						1);
				break;			
			case RECHARGE_SUCCESS:
				Logger.verbose("Dismissed Notification : RECHARGE SUCCESS");
				GigatoApplication.sv.setNotificationTierPresent(GigatoNotificationController.NOTIFICATION_TIER_1);
				GoogAnal.TrackEvent(this, GoogAnal.DISMISSED_EVENT_CATEGORY,
						DISMISSED_EVENT_ACTION_NO_ACTION, dismissAction.toString(),
						1);
				break;
			case RECHARGE_FAILURE:
				Logger.verbose("Dismissed Notification : RECHARGE FAILURE");
				GigatoApplication.sv.setNotificationTierPresent(GigatoNotificationController.NOTIFICATION_TIER_1);
				GoogAnal.TrackEvent(this, GoogAnal.DISMISSED_EVENT_CATEGORY,
						DISMISSED_EVENT_ACTION_NO_ACTION, dismissAction.toString(),
						1);
				break;
			case INFORMATION:
				Logger.verbose("Dismissed Notification : INFORMATION");
				GigatoApplication.sv.setNotificationTierPresent(GigatoNotificationController.NOTIFICATION_TIER_1);
				GoogAnal.TrackEvent(this, GoogAnal.DISMISSED_EVENT_CATEGORY,
						DISMISSED_EVENT_ACTION_NO_ACTION, dismissAction.toString(),
						1);
				break;
			case NO_ACTION:
				Logger.verbose("Dismissed Notification : NO ACTION");
				break;
			// Daily bonus dismissal only records the event; the stored tier is left alone, since
			// pushDailyBonusNotification never sets it.
			case LAUNCH_DAILY_BONUS:
				Logger.verbose("Dismissed Notification : LAUNCH EFTUE");
				GoogAnal.TrackEvent(this,GoogAnal.DISMISSED_EVENT_CATEGORY,
						DISMISSED_EVENT_ACTION_NO_ACTION, dismissAction.toString(),
						1);
				break;
			default:
				Logger.error("GigatoNotificationActionService is being called with a weird value");
				break;
			
			}

		}

	}

}

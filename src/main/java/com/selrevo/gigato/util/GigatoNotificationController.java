/*
 * Builds and posts the app's system notifications, gating most of them on a priority tier stored
 * in GigatoApplication.sv. buildNotification wires each notification's tap and delete actions to
 * PendingIntents that start GigatoNotificationActionService with IntentAction ordinals. The push
 * methods then add auto-cancel or sound, record the tier they claim and post under a fixed id. A
 * tiered push proceeds only when the stored tier is at or below its own level. So a tier 3 generic
 * notification blocks tier 2 promotions and tier 1 progress until the action service resets the
 * tier to 1. The lost-progress and daily-bonus pushes skip the tier check.
 */
package com.selrevo.gigato.util;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.os.Build;

import com.gigato.market.R;
import com.selrevo.gigato.market.GigatoApplication;
import com.selrevo.gigato.services.GigatoGcmListenerService;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GigatoNotificationController {

	/**
	 * Generic, promotions and ongoing notifications share id 1001, so posting any of them replaces
	 * whichever of the three is showing.
	 */
	public static final int GENERIC_NOTIFICATION_ID = 1001;
	public static final int NEW_PROMOTIONS_NOTIFICATION_ID = 1001;
	public static final int ON_GOING_NOTIFICATION_ID = 1001;
	public static final int ADMIN_NOTIFICATION_ID = 1002;
	public static final int EFTUE_NOTIFICATION_ID = 1003;
	
	/**
	 * These are PendingIntent request codes. With FLAG_CANCEL_CURRENT, a new PendingIntent with
	 * the same code and target cancels the earlier one, so notifications sharing a code act on the
	 * newest extras.
	 */
	public static final int RECHARGE_TAP_PENDING_INTENT_CODE = 2003;
	public static final int RECHARGE_DISMISS_PENDING_INTENT_CODE = 2004;
	public static final int GENERIC_TAP_PENDING_INTENT_CODE =2005;
	public static final int GENERIC_DISMISS_PENDING_INTENT_CODE =2006;
	public static final int ON_GOING_TAP_PENDING_INTENT_CODE = 2001;
	public static final int ON_GOING_DISMISS_PENDING_INTENT_CODE = 2002;
	public static final int DAILY_BONUS_TAP_PENDING_INTENT_CODE = 2007;
	public static final int DAILY_BONUS_DISMISS_PENDING_INTENT_CODE = 2008;
	public static final int ADMIN_TAP_PENDING_INTENT_CODE = 2009;
	public static final int ADMIN_DISMISS_PENDING_INTENT_CODE = 2010;
	
	/**
	 * Priority levels stored as the present tier; a higher number holds off pushes of a lower
	 * number.
	 */
	public static final int NOTIFICATION_TIER_1 = 1;
	public static final int NOTIFICATION_TIER_2 = 2;
	public static final int NOTIFICATION_TIER_3 = 3;
	/**
	 * The static block replaces this initial map with an unmodifiable one, so a later put on it
	 * throws UnsupportedOperationException.
	 */
	private static Map<String, List<String>> actionToNotificationTextMap = new HashMap<String, List<String>>();
	
	static {
		Map<String, List<String>> map = new HashMap<String, List<String>>();
		map.put("rechargeSuccess", Arrays.asList("Congratulations!", "Your free data was delivered successfully."));		
		map.put("rechargeFailure", Arrays.asList("Uh oh!", "Free data delivery was unsuccessful."));
		actionToNotificationTextMap = Collections.unmodifiableMap(map);
	}
	
	public static void pushProgressNotification(Context context) {
		String message = context.getString(R.string.progress_notification_title);
		// Progress is shown only when the user has not switched it off and no tier 2 or 3
		// notification is recorded as present.
		if (GigatoApplication.sv.getShowOnGoingNotification() && GigatoApplication.sv.getNotificationTierPresent() <= NOTIFICATION_TIER_1) {
			if (GigatoApplication.sv.getDataWalletBalance() != -1 && GigatoApplication.sv.getDataPackSize() > 0) {
				GigatoGcmListenerService.IntentAction actionKey = GigatoGcmListenerService.IntentAction.ON_GOING;
				// The body shows what is left until the next pack. Pack size 100 and balance 250
				// give 100 - 250 % 100 = 50. A balance of -1 means unknown, as does a pack size
				// of -1 or 0, and the notification is skipped.
				Notification.Builder notificationBuilder = buildNotification(context,
						message,
						context.getString(R.string.progress_notification_body, 
								GigatoApplication.sv.getDataPackSize() -  (GigatoApplication.sv.getDataWalletBalance() % GigatoApplication.sv.getDataPackSize())),
							    actionKey, actionKey, ON_GOING_TAP_PENDING_INTENT_CODE, ON_GOING_DISMISS_PENDING_INTENT_CODE, null);
	
				
				NotificationManager notificationManager =
					    (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
	
				// Claims tier 1 before posting under id 1001, which replaces any promotion or
				// generic notification still showing there.
				GigatoApplication.sv.setNotificationTierPresent(NOTIFICATION_TIER_1);
				notificationManager.notify(ON_GOING_NOTIFICATION_ID, notificationBuilder.build());
			} else {
				// Reached when the balance is -1 or the pack size is not positive.
				Logger.error("[GigatoNotificationController] Error in progress notification. Not triggering notification!");
			}
		}
	}
	
	public static void pushNewPromotionsNotification(Context context) {
		String message = context.getString(R.string.new_promotions_notification_title);
		if (GigatoApplication.sv.getNotificationTierPresent() <= NOTIFICATION_TIER_2) {
			GigatoGcmListenerService.IntentAction actionKey = GigatoGcmListenerService.IntentAction.NEW_PROMOTIONS;
			// This reuses the ongoing notification's request codes and id. So it replaces a
			// showing progress notification and cancels that notification's PendingIntents.
			Notification.Builder notificationBuilder = buildNotification(context,
				message,
				context.getString(R.string.new_promotions_notification_body),
					actionKey, actionKey, ON_GOING_TAP_PENDING_INTENT_CODE, ON_GOING_DISMISS_PENDING_INTENT_CODE, null);
			
			// Auto-cancel removes it on tap; the progress notification does not set this and stays
			// after a tap.
			notificationBuilder.setAutoCancel(true);
	               
			NotificationManager notificationManager =
			        (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
			
			GigatoApplication.sv.setNotificationTierPresent(NOTIFICATION_TIER_2);
			notificationManager.notify(NEW_PROMOTIONS_NOTIFICATION_ID, notificationBuilder.build());
		}
	}

	private static Notification.Builder buildNotification(Context context,
			String message, String body, GigatoGcmListenerService.IntentAction tapCode, GigatoGcmListenerService.IntentAction dismissCode,
			int tapCodePendingIntent,int dismissCodePendingIntent, String extraText) {
		
		// Stays null when tapCode is null, and null is then returned; of the push methods, only
		// pushGenericNotification checks for it.
		Notification.Builder notificationBuilder = null;
		
		// Each intent carries both extras: the real code for its own event and NO_ACTION for the
		// other. The action service's second switch then reaches its NO_ACTION case instead of
		// logging a missing value.
		GigatoGcmListenerService.IntentAction tappedPlaceHolderCode = GigatoGcmListenerService.IntentAction.NO_ACTION;
		GigatoGcmListenerService.IntentAction dismissedPlaceHolderCode = GigatoGcmListenerService.IntentAction.NO_ACTION;
		
		if (tapCode != null) {
			// Null extra text becomes "", so the service's INFORMATION case receives a non-null
			// body.
			if (extraText == null) {
				extraText = "";
			}
			Intent tapIntent = new Intent(context, GigatoNotificationActionService.class);
			tapIntent.putExtra(GigatoNotificationActionService.TAP_INTENT_KEY,tapCode.ordinal());
			tapIntent.putExtra(GigatoNotificationActionService.DISMISSED_INTENT_KEY, dismissedPlaceHolderCode.ordinal());
			tapIntent.putExtra(GigatoNotificationActionService.EXTRA_TEXT_STRING_KEY, extraText);
			// FLAG_CANCEL_CURRENT drops any earlier PendingIntent with this request code, so the
			// new extras are delivered rather than stale ones.
			PendingIntent pendingIntentTapped = PendingIntent.getService(context, tapCodePendingIntent, tapIntent, PendingIntent.FLAG_CANCEL_CURRENT);
			
			Intent dismissIntent = new Intent(context, GigatoNotificationActionService.class);
			dismissIntent.putExtra(GigatoNotificationActionService.DISMISSED_INTENT_KEY,dismissCode.ordinal());
			dismissIntent.putExtra(GigatoNotificationActionService.TAP_INTENT_KEY, tappedPlaceHolderCode.ordinal());
			PendingIntent pendingIntentDismissed = PendingIntent.getService(context, dismissCodePendingIntent, dismissIntent, PendingIntent.FLAG_CANCEL_CURRENT);
	
			notificationBuilder =  
					new Notification.Builder(context)
		               .setSmallIcon(R.drawable.ic_notification)
		               .setContentTitle(message)
		               .setContentText(body)
		               .setStyle(new Notification.BigTextStyle()
		    		   .bigText(body))
		               .setContentIntent(pendingIntentTapped)
		               .setDeleteIntent(pendingIntentDismissed);
			// setColor exists only from API 21, so older devices get no accent colour.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				int color = context.getResources().getColor(R.color.gigato_orange_dark);
				notificationBuilder.setColor(color);
			}
		}
		return notificationBuilder;
	}
	
	public static void pushGenericNotification(Context context, String title, String body, GigatoGcmListenerService.IntentAction tapCode,GigatoGcmListenerService.IntentAction dismissCode, String extraText) {
		// Tier 3 is the highest level, so this passes for stored tiers 1 to 3 and then claims tier
		// 3.
		if (GigatoApplication.sv.getNotificationTierPresent() <= NOTIFICATION_TIER_3) {
			Notification.Builder notificationBuilder = buildNotification(context,title,body,tapCode,dismissCode,GENERIC_TAP_PENDING_INTENT_CODE,GENERIC_DISMISS_PENDING_INTENT_CODE,extraText);
			if (notificationBuilder != null) {
				notificationBuilder.setAutoCancel(true);
						
				NotificationManager notificationManager =(NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
				// Only generic and daily bonus notifications play the default notification sound.
				notificationBuilder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
				GigatoApplication.sv.setNotificationTierPresent(NOTIFICATION_TIER_3);
				notificationManager.notify(GENERIC_NOTIFICATION_ID, notificationBuilder.build());
			}
		}
	}
	
	public static void pushLostProgressNotificationSU(Context context, int preValue, int postValue) {
		GigatoGcmListenerService.IntentAction actionKey = GigatoGcmListenerService.IntentAction.NO_ACTION;
		Notification.Builder notificationBuilder = buildNotification(context,
		"[Debug] LOST Progress !!!",
		"Previous: " + preValue + " Current: " + postValue,
			actionKey, actionKey, ADMIN_TAP_PENDING_INTENT_CODE, ADMIN_DISMISS_PENDING_INTENT_CODE, null);
		
		NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		// The notification is built on every call but posted only when SU.isSU(context) returns
		// true.
		if (SU.isSU(context)) {
			notificationManager.notify(ADMIN_NOTIFICATION_ID, notificationBuilder.build());
		}
	}

	/**
	 * This posts under its own id 1003, with no tier check or tier update, so it can show
	 * alongside the tiered notification under id 1001.
	 */
	public static void pushDailyBonusNotification(Context context,GigatoGcmListenerService.EftueParams eftueParams) {
		GigatoGcmListenerService.IntentAction actionKey = GigatoGcmListenerService.IntentAction.LAUNCH_DAILY_BONUS;
		Notification.Builder notificationBuilder = buildNotification(
															context,
															eftueParams.notificationTitle,
															eftueParams.notificationBody,
															actionKey,
															actionKey,
															DAILY_BONUS_TAP_PENDING_INTENT_CODE,
															DAILY_BONUS_DISMISS_PENDING_INTENT_CODE,
															null);
		notificationBuilder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
		notificationBuilder.setAutoCancel(true);
				
		NotificationManager notificationManager =(NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		notificationManager.notify(EFTUE_NOTIFICATION_ID, notificationBuilder.build());
	}

}

/*
 * Event telling listeners which promotion tabs to refresh, through two flags. The constructor is
 * private, so only the three constants exist: MY_APPS sets the first flag, NEW_APPS the second,
 * and BOTH sets both.
 */
package com.selrevo.gigato.events;

public class PromotionListUpdateEvent {
	public static final PromotionListUpdateEvent	MY_APPS		= new PromotionListUpdateEvent(true,
																		false);
	public static final PromotionListUpdateEvent	NEW_APPS	= new PromotionListUpdateEvent(false,
																		true);
	public static final PromotionListUpdateEvent	BOTH		= new PromotionListUpdateEvent(true,
																		true);

	public boolean									updateMyAppsTab;
	public boolean									updateNewAppsTab;

	private PromotionListUpdateEvent(boolean updateMyAppsTab, boolean updateNewAppsTab) {
		this.updateMyAppsTab = updateMyAppsTab;
		this.updateNewAppsTab = updateNewAppsTab;
	}
}

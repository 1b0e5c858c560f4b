/*
 * Event pairing a Result outcome code with a GetDailyBonusStatus response, both stored exactly as
 * given to the constructor.
 */
package com.selrevo.gigato.events;

import com.selrevo.gigato.network.model.GetDailyBonusStatus;

public class DailyBonusStatusUpdateEvent {
	public Result					result;
	public GetDailyBonusStatus.Response	status;

	public DailyBonusStatusUpdateEvent(Result result, GetDailyBonusStatus.Response status) {
		this.result = result;
		this.status = status;
	}
}

/*
 * Event holding one boolean that reports whether a recharge request succeeded.
 */
package com.selrevo.gigato.events;

public class RechargeRequestDoneEvent {
	public boolean	success;

	public RechargeRequestDoneEvent(boolean success) {
		this.success = success;
	}
}

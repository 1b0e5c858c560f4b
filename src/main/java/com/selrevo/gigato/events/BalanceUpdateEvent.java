/*
 * Event carrying a balance before and after a change, as two ints.
 */
package com.selrevo.gigato.events;

public class BalanceUpdateEvent {
	public int	oldBalance;
	public int	newBalance;

	public BalanceUpdateEvent(int oldBalance, int newBalance) {
		this.oldBalance = oldBalance;
		this.newBalance = newBalance;
	}
}

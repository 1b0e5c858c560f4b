/*
 * Event carrying the new value of the boolean usage-bytes-ok flag.
 */
package com.selrevo.gigato.events;

public class UsageBytesOkChangedEvent {
	public boolean	usageBytesOk;

	public UsageBytesOkChangedEvent(boolean usageBytesOk) {
		this.usageBytesOk = usageBytesOk;
	}
}

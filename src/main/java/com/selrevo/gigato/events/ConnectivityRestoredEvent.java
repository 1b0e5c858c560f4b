/*
 * Dataless event with one shared static instance that posters can reuse.
 */
package com.selrevo.gigato.events;

public class ConnectivityRestoredEvent {

	public static ConnectivityRestoredEvent	instance	= new ConnectivityRestoredEvent();

}

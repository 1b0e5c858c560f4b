/*
 * Dataless event with one shared static instance that posters can reuse.
 */
package com.selrevo.gigato.events;

public class UserConfigUpdateEvent {

	public static UserConfigUpdateEvent	instance	= new UserConfigUpdateEvent();

}

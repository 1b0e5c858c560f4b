/*
 * Field-less event class; receiving it is the whole message.
 */
package com.selrevo.gigato.events;

public class LoggedOutEvent {

}

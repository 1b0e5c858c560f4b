/*
 * Empty marker event; only its type carries meaning, since it has no fields.
 */
package com.selrevo.gigato.events;

public class AppDataClearedEvent {

}

/*
 * Dataless event with a single shared static instance that posters can reuse.
 */
package com.selrevo.gigato.events;

public class PromotionDataChangeEvent {

	public static PromotionDataChangeEvent	instance	= new PromotionDataChangeEvent();

}

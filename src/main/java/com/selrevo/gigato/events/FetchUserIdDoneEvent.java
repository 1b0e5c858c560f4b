/*
 * Event giving the Result of a user-id fetch along with the id string.
 */
package com.selrevo.gigato.events;

public class FetchUserIdDoneEvent {
	public Result	result;
	public String	userId;

	public FetchUserIdDoneEvent(Result result, String userId) {
		this.result = result;
		this.userId = userId;
	}
}

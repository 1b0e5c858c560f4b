/*
 * Three outcome codes used by events: success, server error or network error.
 */
package com.selrevo.gigato.events;

public enum Result {
    SUCCESS, SERVER_ERROR, NETWORK_ERROR
}

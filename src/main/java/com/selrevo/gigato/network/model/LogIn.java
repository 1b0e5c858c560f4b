/*
 * Request body for login, carrying a phone number and a login UUID; the endpoint returns no body.
 */
package com.selrevo.gigato.network.model;

public class LogIn {
    public static class Request {
        public final String phoneNumber;
        public final String loginUuid;
        public Request(String phoneNumber, String loginUuid) {
            this.phoneNumber = phoneNumber;
            this.loginUuid = loginUuid;
        }
    }
}

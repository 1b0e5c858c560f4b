/*
 * Reports data usage with a request that carries the user id, app version, a sign-up flag, a list
 * of string-to-string maps and device identifiers.
 */
package com.selrevo.gigato.network.model;

import java.util.List;
import java.util.Map;

public class ReportDataUsage {
    public static class Request {
        public final String userId;
        public final Integer appVersion;
        public final boolean signUp;
        public final List<Map<String, String>> reportData;
        public final String androidId;
        public final String imei;

        public Request(String userId, Integer appVersion, boolean signUp, List<Map<String, String>> reportData, String androidId, String imei) {
            this.userId = userId;
            this.appVersion = appVersion;
            this.signUp = signUp;
            this.reportData = reportData;
            this.androidId = androidId;
            this.imei = imei;
        }
    }

    /**
     * This is a non-static inner class, so creating one needs an enclosing ReportDataUsage
     * instance. Its constructor stores the string form of another response and throws
     * NullPointerException if given null.
     */
    public class Response {
        public final String rduResponse;

        public Response(ReportDataUsage.Response response) {
            this.rduResponse = response.toString();
        }
    }
}

/*
 * Static network settings: bundled certificate asset name, accepted response codes, JSON content
 * type and a server root set at runtime.
 */
package com.selrevo.gigato.network;

public class DefaultNetworkValues {
    public static final String HTTPS_PUBLIC_KEY_FILE = "server-public-cert.crt";
    public static String serverRoot;
    public static final int[] standardvalidResponseCodes = {200};
    public static final String HTTP_CONTENT_TYPE_JSON = "application/json";
}

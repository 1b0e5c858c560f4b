/*
 * Bundles identifying data for one request. The user id, Android id, IMEI, app version and app
 * signature are read from GigatoApplication and Utils when the ID is constructed. The caller
 * supplies the request id.
 */
package com.selrevo.gigato.model;

import android.content.Context;

import com.selrevo.gigato.market.GigatoApplication;
import com.selrevo.gigato.util.Utils;

public class ID {
    public final String userId;
    public final String androidId;
    public final String imei;
    public final String requestId;
    public final String appToken;
    public final Integer appVersion;

    public
    ID(Context context, String requestId) {
        this.userId = GigatoApplication.sv.getUserId();
        this.androidId = Utils.getAndroidId(context);
        this.imei = Utils.getImei(context);
        this.appVersion = Utils.getGigatoVersionCode();
        this.requestId = requestId;
        this.appToken = GigatoApplication.gigatoSha1Signature;
    }
}

/*
 * Request and response bodies for fetching promotions. The request sends the user id, device
 * identifiers and promotion package names split into installed and not-installed lists. The
 * response returns Promotion objects.
 */
package com.selrevo.gigato.network.model;

import com.selrevo.gigato.model.Promotion;

import java.util.List;

public class GetAllPromotions {

    public static class Request {
        public final String userId;
        public final List<String> installedPromotionPackageNames;
        public final List<String> notInstalledPromotionPackageNames;
        public final String androidId;
        public final String imei;

        public Request(String userId, List<String> installedPromotionPackageNames, List<String> notInstalledPromotionPackageNames, String androidId, String imei) {
            this.userId = userId;
            this.installedPromotionPackageNames = installedPromotionPackageNames;
            this.notInstalledPromotionPackageNames = notInstalledPromotionPackageNames;
            this.androidId = androidId;
            this.imei = imei;
        }
    }

    @SuppressWarnings("UnusedDeclaration")
	public static class Response {
        public final List<Promotion> allPromotionUnits;

        public Response(List<Promotion> allPromotionUnits) {
            this.allPromotionUnits = allPromotionUnits;
        }

        /**
         * At least one Promotion is needed, so an empty list is invalid; the Promotion objects
         * themselves are not checked.
         */
        public boolean isValid() {
            return allPromotionUnits != null && allPromotionUnits.size() > 0;
        }
    }
}

/*
 * Response wrapper for the list of all promotion package names; the Request has no fields.
 */
package com.selrevo.gigato.network.model;

import java.util.List;

public class GetAllPromotionPackagenames {

    @SuppressWarnings("UnusedDeclaration")
	public class Request {}

    @SuppressWarnings("UnusedDeclaration")
	public class Response {
        public final List<String> allPromoPackageNames;

        public Response(List<String> allPromoPackageNames) {
            this.allPromoPackageNames = allPromoPackageNames;
        }

        /**
         * This is stricter than a null check: an empty list of size 0 is also invalid.
         */
        public boolean isValid() {
            return allPromoPackageNames != null && allPromoPackageNames.size() > 0;
        }
    }
}

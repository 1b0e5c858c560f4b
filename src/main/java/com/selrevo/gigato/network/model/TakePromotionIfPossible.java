/*
 * Pairs a promotion request, naming the user, package and device identifiers, with a reply
 * describing one promotion unit that is usable only when isValid sees its id.
 */
package com.selrevo.gigato.network.model;

public class TakePromotionIfPossible {

    public static class Response {
        public final String promoUnitId;
        public final Integer useMb;
        public final Integer earnMb;
        public final String packageName;
        public final Integer minsBetweenPromos;

        /**
         * The constructor takes minsBetweenPromos before packageName, the reverse of the field
         * order, so positional callers must follow this list.
         */
        public Response(String promoUnitId, Integer useMb, Integer earnMb, Integer minsBetweenPromos,
                        String packageName) {
            this.promoUnitId = promoUnitId;
            this.useMb = useMb;
            this.earnMb = earnMb;
            this.packageName = packageName;
            this.minsBetweenPromos = minsBetweenPromos;
        }

        /**
         * Only promoUnitId is checked; the Integer fields may still be null in a valid reply.
         */
        public boolean isValid() {
            return promoUnitId != null;
        }
    }

    public static class Request {
        public final String userId;
        public final String packageName;
        public final String androidId;
        public final String imei;

        public Request(String userId, String packageName, String androidId, String imei) {
            this.userId = userId;
            this.packageName = packageName;
            this.androidId = androidId;
            this.imei = imei;
        }
    }
}

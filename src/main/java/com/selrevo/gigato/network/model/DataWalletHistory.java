/*
 * Response body for the wallet history lookup: a list of entries, each holding an entry type,
 * balance, timestamp, pack size and counts of promotions and gift codes. Response.isValid
 * delegates to HistoryEntry.isValid for each entry, and the Request type has no fields.
 */
package com.selrevo.gigato.network.model;

import java.util.List;

public class DataWalletHistory {

    @SuppressWarnings("UnusedDeclaration")
	public static class Request {}

    @SuppressWarnings("UnusedDeclaration")
	public static class Response {
        public final List<HistoryEntry> dataWalletHistory;

        public Response(List<HistoryEntry> dataWalletHistory) {
            this.dataWalletHistory = dataWalletHistory;
        }

        /**
         * An empty list counts as valid and a missing one as invalid. One invalid entry makes the
         * whole response invalid, and the loop stops at the first one.
         */
        public boolean isValid() {
            if (this.dataWalletHistory == null) return false;
            boolean areAllElementsValid = true;
            for (HistoryEntry entry : this.dataWalletHistory) {
                if (!entry.isValid()) {
                    areAllElementsValid = false;
                    break;
                }
            }
            return areAllElementsValid;
        }
    }

    /**
     * One history record. Its boxed Integer fields can be absent and are checked by isValid;
     * timeStamp is a primitive long, so it always has a value and is left out of the check.
     */
    public static class HistoryEntry {
        public final Integer typeOfHistoryEntry;
        public final Integer currentBalance;
        public final long timeStamp;
        public final Integer dataPackSize;
        public final Integer numberOfPromotions;
        public final Integer numberOfGiftCodes;

        public HistoryEntry(Integer typeOfHistoryEntry, Integer currentBalance, long timeStamp, Integer dataPackSize, Integer numberOfPromotions, Integer numberOfGiftCodes) {
            this.typeOfHistoryEntry = typeOfHistoryEntry;
            this.currentBalance = currentBalance;
            this.timeStamp = timeStamp;
            this.dataPackSize = dataPackSize;
            this.numberOfPromotions = numberOfPromotions;
            this.numberOfGiftCodes = numberOfGiftCodes;
        }

        /**
         * Every boxed field must be present; for example, an entry missing only numberOfGiftCodes
         * returns false and so fails the whole Response.
         */
        public boolean isValid() {
            return
                typeOfHistoryEntry != null &&
                currentBalance != null &&
                dataPackSize != null &&
                numberOfPromotions != null &&
                numberOfGiftCodes != null;
        }
    }
}

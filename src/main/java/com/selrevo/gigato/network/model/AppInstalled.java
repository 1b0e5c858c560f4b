/*
 * Request and response bodies for reporting installed package names together with an ID, and for
 * receiving per-package install rewards and a wallet balance.
 */
package com.selrevo.gigato.network.model;

import com.selrevo.gigato.model.ID;

import java.util.List;

public class AppInstalled {

    public static class Request {
        public final ID identitas;
        public final List<String> packageNamesList;
        public Request(ID identitas, List<String> packageNamesList) {
            this.identitas = identitas;
            this.packageNamesList = packageNamesList;
        }
    }

    @SuppressWarnings("UnusedDeclaration")
    public static class Response {
        public final List<InstallPromotionReward> installPromotionRewardsList;
        public final Integer dataWalletBalance;

        public Response(List<InstallPromotionReward> installPromotionRewards, Integer dataWalletBalance) {
            this.installPromotionRewardsList = installPromotionRewards;
            this.dataWalletBalance = dataWalletBalance;
        }

        /**
         * Checks only that the list and the balance exist. An empty list passes and the individual
         * rewards are not checked, so each InstallPromotionReward needs its own isValid call.
         */
        public boolean isValid() {
            return this.installPromotionRewardsList != null &&
                    this.dataWalletBalance != null;
        }
    }

    /**
     * One reward entry: a package name, its reward value and a redemption timestamp, all three
     * required by isValid.
     */
    public class InstallPromotionReward {
        public final String packageName;
        public final Integer rewardValue;
        public final Long redeemedTimestamp;

        public InstallPromotionReward(String packageName, Integer rewardValue, Long redeemedTimestamp) {
            this.packageName = packageName;
            this.rewardValue = rewardValue;
            this.redeemedTimestamp = redeemedTimestamp;
        }

        public boolean isValid() {
            return this.packageName != null && this.rewardValue != null && this.redeemedTimestamp != null;
        }
    }
}

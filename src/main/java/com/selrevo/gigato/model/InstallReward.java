/*
 * Pairs a reward value with a timestamp; both fields are public and mutable.
 */
package com.selrevo.gigato.model;

public class InstallReward {

    public int rewardValue;
    public long rewardTimestamp;

    public InstallReward(int rewardValue, long rewardTimestamp) {
        this.rewardValue = rewardValue;
        this.rewardTimestamp = rewardTimestamp;
    }
}

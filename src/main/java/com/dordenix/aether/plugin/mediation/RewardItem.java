/*
 * Holds a reward type name and quantity with no setters, built by ProviderSchema.getRewards and
 * passed in lists to reward listeners.
 */
package com.dordenix.aether.plugin.mediation;

public class RewardItem {
    private String rewardType;
    private int rewardQty;

    public RewardItem(String type, int qty) {
        rewardType = type;
        rewardQty = qty;
    }

    public String getRewardType() {
        return rewardType;
    }

    public int getRewardQty() {
        return rewardQty;
    }
}

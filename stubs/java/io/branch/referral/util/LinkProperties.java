// Stand-in for the Branch deep-link SDK: where a shared link goes (channel) and what it is for (feature).
package io.branch.referral.util;

public class LinkProperties {
    private String channel = "";
    private String feature = "";

    public LinkProperties setChannel(String channel) {
        this.channel = channel;
        return this;
    }

    public LinkProperties setFeature(String feature) {
        this.feature = feature;
        return this;
    }

    public String getChannel() {
        return channel;
    }

    public String getFeature() {
        return feature;
    }
}

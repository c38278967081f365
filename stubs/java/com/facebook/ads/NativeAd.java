// Stand-in for the Facebook Audience Network SDK (an ad service): only the ad icon type, no ads.
package com.facebook.ads;

public class NativeAd {
    /**
     * Empty here; the SDK's image also carries a URL and size.
     */
    public static class Image {
    }
}

// Stand-in for the MoPub native-ads SDK (an ad service): an ad renderer that is never asked to render.
package com.mopub.nativeads;

public class MoPubStaticNativeAdRenderer {
    /**
     * The binder is ignored here; the SDK's renderer keeps it to lay out ads.
     */
    public MoPubStaticNativeAdRenderer(ViewBinder viewBinder) {
    }
}

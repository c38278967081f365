// Stand-in for the MoPub native-ads SDK (an ad service): ad request parameters, none of them set.
package com.mopub.nativeads;

public class RequestParameters {
    public static class Builder {
        public RequestParameters build() {
            return new RequestParameters();
        }
    }
}

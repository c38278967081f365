// Stand-in for the MoPub native-ads SDK (an ad service): the ad layout's view ids; no ad is ever laid out.
package com.mopub.nativeads;

public class ViewBinder {
    public static class Builder {
        /**
         * Ids given here are dropped, unlike the SDK.
         */
        public Builder(int layoutId) {
        }

        public Builder iconImageId(int id) {
            return this;
        }

        public Builder titleId(int id) {
            return this;
        }

        public Builder textId(int id) {
            return this;
        }

        public Builder callToActionId(int id) {
            return this;
        }

        public Builder addExtra(String key, int id) {
            return this;
        }

        public ViewBinder build() {
            return new ViewBinder();
        }
    }
}

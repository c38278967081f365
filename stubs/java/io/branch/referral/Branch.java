// Stand-in for the Branch deep-link SDK (a link service whose server can't be had): links are made on the device.
package io.branch.referral;

import android.content.Context;

public class Branch {
    private static Branch instance;

    public interface BranchLinkCreateListener {
        void onLinkCreate(String url, BranchError error);
    }

    public static Branch getAutoInstance(Context context) {
        if (instance == null) {
            instance = new Branch();
        }
        return instance;
    }
}

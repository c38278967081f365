// Stand-in for the Branch deep-link SDK (a link service whose server can't be had): the shared content, whose link is made on the device.
package io.branch.indexing;

import android.content.Context;
import android.net.Uri;

import io.branch.referral.Branch;
import io.branch.referral.util.LinkProperties;

import java.util.LinkedHashMap;
import java.util.Map;

public class BranchUniversalObject {
    /** Links point at a reserved name that no server answers. */
    private static final String LINK_ROOT = "https://share.invalid/";

    public enum ContentIndexMode {
        PUBLIC,
        PRIVATE
    }

    private String title = "";
    private String imageUrl = "";
    private ContentIndexMode indexMode = ContentIndexMode.PUBLIC;
    private final Map<String, String> metadata = new LinkedHashMap<String, String>();

    public BranchUniversalObject setTitle(String title) {
        this.title = title;
        return this;
    }

    public BranchUniversalObject setContentImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
        return this;
    }

    public BranchUniversalObject setContentIndexingMode(ContentIndexMode indexMode) {
        this.indexMode = indexMode;
        return this;
    }

    public BranchUniversalObject addContentMetadata(String key, String value) {
        metadata.put(key, value);
        return this;
    }

    /**
     * Makes the link from the channel, the feature and the metadata (or the title when there is
     * none), each URL-encoded into one path segment, and calls back at once on the caller's thread.
     */
    public void generateShortUrl(Context context, LinkProperties linkProperties, Branch.BranchLinkCreateListener callback) {
        StringBuilder data = new StringBuilder();
        for (Map.Entry<String, String> entry : metadata.entrySet()) {
            if (data.length() > 0) {
                data.append('&');
            }
            data.append(entry.getKey()).append('=').append(entry.getValue() == null ? "" : entry.getValue());
        }
        if (data.length() == 0) {
            data.append(title);
        }
        String url = LINK_ROOT + Uri.encode(linkProperties.getChannel()) + "/" + Uri.encode(linkProperties.getFeature()) + "/" + Uri.encode(data.toString());
        if (callback != null) {
            callback.onLinkCreate(url, null);
        }
    }
}

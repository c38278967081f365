/*
 * A plain in-memory holder for the parts of a native ad: title, icon, social-context line, button
 * title and body text. It does not extend SugarRecord, so it is never stored in the database. All
 * five values are set once through the constructor and can be changed later through the setters.
 */
package com.belbefen.music.playrv2.Entities;

import com.facebook.ads.NativeAd;

public class FacebookNativeAd {
    private String titleForAd;
    /**
     * The icon is kept as the ad SDK's own NativeAd.Image object, not as a string like the other
     * fields.
     */
    private NativeAd.Image iconForAd;
    private String socialContextForAd;
    private String titleForAdButton;
    private String textForAdBody;

    /**
     * Each argument goes through its setter. The button title is set last, but the order has no
     * effect because the setters only assign.
     */
    public FacebookNativeAd (String titleForAd, NativeAd.Image iconForAd, String socialContextForAd, String titleForAdButton, String textForAdBody) {
        this.setTitleForAd(titleForAd);
        this.setIconForAd(iconForAd);
        this.setSocialContextForAd(socialContextForAd);
        this.setTextForAdBody(textForAdBody);
        this.setTitleForAdButton(titleForAdButton);
    }

    public NativeAd.Image getIconForAd() {
        return iconForAd;
    }

    public String getSocialContextForAd() {
        return socialContextForAd;
    }

    public String getTextForAdBody() {
        return textForAdBody;
    }

    public String getTitleForAd() {
        return titleForAd;
    }

    public String getTitleForAdButton() {
        return titleForAdButton;
    }

    public void setIconForAd(NativeAd.Image iconForAd) {
        this.iconForAd = iconForAd;
    }

    public void setSocialContextForAd(String socialContextForAd) {
        this.socialContextForAd = socialContextForAd;
    }

    public void setTextForAdBody(String textForAdBody) {
        this.textForAdBody = textForAdBody;
    }

    public void setTitleForAd(String titleForAd) {
        this.titleForAd = titleForAd;
    }

    public void setTitleForAdButton(String titleForAdButton) {
        this.titleForAdButton = titleForAdButton;
    }
}

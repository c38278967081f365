/*
 * A Sugar ORM record for one account: its uid, account type and last-modification string, plus a
 * separate set of account-settings strings (avatar URL, email, full name, last-modified, token,
 * unique user id and uid). Every field is a plain get/set pair. Saving and loading come from the
 * inherited SugarRecord methods, so each non-static field ends up as a table column.
 */
package com.belbefen.music.playrv2.Entities;

import com.orm.SugarRecord;
import com.belbefen.music.playrv2.Common.Enums;

public class ApiAccount extends SugarRecord {
    private Enums.AccountType accountType;
    private String lastModification, uid;

    /**
     * Each settings value is its own field, so Sugar stores each one in its own column rather than
     * as one nested object.
     */
    private String accountSettingsAvatarUrl, accountSettingsEmail, accountSettingsFullname, accountSettingsLastModified, accountSettingsToken, accountSettingsUniqueUserId, accountSettingsUid;


    /**
     * Sugar builds loaded rows through this no-argument constructor. It sets only uid,
     * accountSettingsUid and accountSettingsLastModified to empty strings; every other field,
     * accountType included, stays null until a setter or a loaded row fills it.
     */
    public ApiAccount() {
        accountSettingsUid = "";
        accountSettingsLastModified = "";
        uid = "";
    }

    /**
     * Unlike the no-argument constructor, this one leaves every account-settings field null,
     * including accountSettingsUid and accountSettingsLastModified.
     */
    public ApiAccount(String uid, String lastModification, Enums.AccountType type) {
        this.uid = uid;
        this.lastModification = lastModification;
        this.accountType = type;
    }

    public String getAccountSettingsAvatarUrl() {
        return accountSettingsAvatarUrl;
    }

    public String getAccountSettingsEmail() {
        return accountSettingsEmail;
    }

    public String getAccountSettingsFullname() {
        return accountSettingsFullname;
    }

    public String getAccountSettingsLastModified() {
        return accountSettingsLastModified;
    }

    public String getAccountSettingsToken() {
        return accountSettingsToken;
    }

    public String getAccountSettingsUid() {
        return accountSettingsUid;
    }

    public String getAccountSettingsUniqueUserId() {
        return accountSettingsUniqueUserId;
    }

    public Enums.AccountType getAccountType() {
        return accountType;
    }

    public String getLastModification() {
        return lastModification;
    }

    public String getUid() {
        return uid;
    }

    public void setAccountSettingsAvatarUrl(String accountSettingsAvatarUrl) {
        this.accountSettingsAvatarUrl = accountSettingsAvatarUrl;
    }

    public void setAccountSettingsEmail(String accountSettingsEmail) {
        this.accountSettingsEmail = accountSettingsEmail;
    }

    public void setAccountSettingsFullname(String accountSettingsFullname) {
        this.accountSettingsFullname = accountSettingsFullname;
    }

    public void setAccountSettingsLastModified(String accountSettingsLastModified) {
        this.accountSettingsLastModified = accountSettingsLastModified;
    }

    public void setAccountSettingsToken(String accountSettingsToken) {
        this.accountSettingsToken = accountSettingsToken;
    }

    public void setAccountSettingsUid(String accountSettingsUid) {
        this.accountSettingsUid = accountSettingsUid;
    }

    public void setAccountSettingsUniqueUserId(String accountSettingsUniqueUserId) {
        this.accountSettingsUniqueUserId = accountSettingsUniqueUserId;
    }

    public void setAccountType(Enums.AccountType accountType) {
        this.accountType = accountType;
    }

    public void setLastModification(String lastModification) {
        this.lastModification = lastModification;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }
}

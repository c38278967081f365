/*
 * A Sugar ORM record that pairs a device uid with a last-modification string, with plain getters
 * and setters and persistence inherited from SugarRecord.
 */
package com.belbefen.music.playrv2.Entities;

import com.orm.SugarRecord;

public class ApiDevice extends SugarRecord {
    private String lastModification, uid;

    /**
     * Starts uid as an empty string and leaves lastModification null; Sugar uses this constructor
     * when it builds loaded rows.
     */
    public ApiDevice() {
        uid = "";
    }

    public ApiDevice(String uid, String lastModification) {
        this.uid = uid;
        this.lastModification = lastModification;
    }

    public String getLastModification() {
        return lastModification;
    }

    public String getUid() {
        return uid;
    }

    public void setLastModification(String lastModification) {
        this.lastModification = lastModification;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }
}

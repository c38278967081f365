/*
 * Keeps the signed-in user's account data, including tokens, email, name, avatar, password and
 * account type, as one Gson JSON string. The string lives under "UserAccountData" in the private
 * "MyPreferences" SharedPreferences file. get reads and parses it into a new instance each time,
 * and save writes an instance back. Changes to an instance therefore show up elsewhere only after
 * save and a later get.
 */
package com.belbefen.music.playrv2.Entities;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.belbefen.music.playrv2.Common.Enums;

public class LocalAccountData {
    private String token, localToken, refreshToken, email, name, avatar, password;
    private Enums.AccountType type;

    /**
     * Sets every field to null explicitly, which is also what a fresh object holds. get falls back
     * to this empty state.
     */
    public LocalAccountData() {
        type = null;
        token = null;
        localToken = null;
        refreshToken = null;
        email = null;
        password = null;
        name = null;
        avatar = null;
    }

    /**
     * Sets only the token and type; every other field stays null.
     */
    public LocalAccountData(String token, Enums.AccountType type) {
        setToken(token);
        setType(type);
    }

    public String getAvatar() {
        return avatar;
    }

    public String getEmail() {
        return email;
    }

    public String getLocalToken() {
        return localToken;
    }

    public String getName() {
        return name;
    }

    public String getPassword() {
        return password;
    }

    public String getRefreshToken() {
        return refreshToken;
    }

    public String getToken() {
        return token;
    }

    public Enums.AccountType getType() {
        return type;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public void setLocalToken(String localToken) {
        this.localToken = localToken;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public void setRefreshToken(String refreshToken) {
        this.refreshToken = refreshToken;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public void setType(Enums.AccountType type) {
        this.type = type;
    }

    /**
     * Always returns an object, never null. A null context, a missing or empty stored string, or
     * JSON that Gson turns into null each give an empty instance.
     */
    public static LocalAccountData get(Context context) {
        LocalAccountData data;

        if (context == null) {
            data = new LocalAccountData();
        } else {
            // Goes through the application context, so any caller's context reaches the same
            // preferences file.
            SharedPreferences sharedPreferences = context.getApplicationContext().getSharedPreferences("MyPreferences", Context.MODE_PRIVATE);

            String jsonData = sharedPreferences.getString("UserAccountData", null);
            if (jsonData == null || jsonData.isEmpty()) {
                data = new LocalAccountData();
            } else {
                Gson gson = new GsonBuilder().create();

                data = gson.fromJson(jsonData, LocalAccountData.class);
                if (data == null) {
                    data = new LocalAccountData();
                }
            }
        }

        return data;
    }

    /**
     * With a null context nothing is written. By default, Gson leaves null fields out of the JSON,
     * and get restores them as null.
     */
    public static void save(Context context, LocalAccountData account) {
        if (context != null) {
            Gson gson = new GsonBuilder().create();
            String jsonData = gson.toJson(account);

            SharedPreferences sharedPreferences = context.getApplicationContext().getSharedPreferences("MyPreferences", Context.MODE_PRIVATE);

            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putString("UserAccountData", jsonData);
            // commit writes the preferences synchronously and returns a success flag, which is not
            // checked here.
            editor.commit();
        }
    }
}

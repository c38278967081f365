// Stand-in for the Facebook sign-in SDK: nobody is ever signed in through it, so there is no active session.
package com.facebook;

public class Session {
    public static Session getActiveSession() {
        return null;
    }

    /**
     * Does nothing here, unlike the SDK, where it ends the session.
     */
    public void close() {
    }
}

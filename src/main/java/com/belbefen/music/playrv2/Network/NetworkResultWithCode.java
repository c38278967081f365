package com.belbefen.music.playrv2.Network;

/**
 * An HTTP status code with the reply body; the code is -1 when no reply came.
 */
public class NetworkResultWithCode {
    private int code;
    private String message;

    /**
     * The code is stored as given; no range is checked, so -1 passes through.
     */
    public NetworkResultWithCode(int code, String message) {
        this.code = code;
        this.message = message;
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }
}

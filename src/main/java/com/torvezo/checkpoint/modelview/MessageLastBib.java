package com.torvezo.checkpoint.modelview;

/**
 * One line of the main screen's "last bibs in" list.
 */
public class MessageLastBib {
    String message;

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}

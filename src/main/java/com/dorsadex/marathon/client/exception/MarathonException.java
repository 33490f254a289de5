/*
 * Checked exception carrying an HTTP status beside the message; MarathonClient's error decoder
 * creates it.
 */
package com.dorsadex.marathon.client.exception;

/**
 * Error answer of the Marathon REST API: the HTTP status and the response body.
 */
public class MarathonException extends Exception {
    private final int status;

    public MarathonException(int status, String message) {
        super(message);
        this.status = status;
    }

    public int getStatus() {
        return status;
    }

    /**
     * Example: MarathonException{status=404, message=body text}; a null body prints message=null.
     */
    @Override
    public String toString() {
        return "MarathonException{status=" + status + ", message=" + getMessage() + "}";
    }
}

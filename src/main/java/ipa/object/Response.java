/*
 * Base response; LoginActivity toasts its message after a failed login.
 */
package ipa.object;

/**
 * What every answer of the API carries; message says why a request failed.
 */
public class Response {

    private String message;

    public String getMessage() {
        return message;
    }
}

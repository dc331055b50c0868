package com.bradalix.nativetools.graphics;

/**
 * Thrown when a caller asks for something the library does not hold, such as an unknown preset.
 */
public class UserException extends Exception {
    public UserException(String message, Throwable cause) {
        super(message, cause);
    }
}

/*
 * A checked exception that JsonMapper throws to wrap Jackson's parse and write failures.
 */
package com.ralvalor.platform.util.json;

/**
 * JSON转换失败时抛出的异常
 */
public class JSONException extends Exception {

    private static final long serialVersionUID = 1L;

    public JSONException(String message, Throwable cause) {
        super(message, cause);
    }

}

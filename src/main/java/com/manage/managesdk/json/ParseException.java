package com.manage.managesdk.json;

/**
 * A server answer or external arguments that are not valid JSON.
 */
public class ParseException extends Exception {
    public ParseException(Throwable cause) {
        super(cause);
    }
}

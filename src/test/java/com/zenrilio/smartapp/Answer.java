/*
 * Records a channel handler's reply for the test to read afterwards: success stores the value and
 * sets answered, error keeps "code: message" without setting answered, and notImplemented only
 * sets its own flag.
 */
package com.zenrilio.smartapp;

import io.flutter.plugin.common.MethodChannel;

/** Dart's end of one method call: what the native side answered. */
public class Answer implements MethodChannel.Result {
    public Object value;
    public String error;
    public boolean notImplemented;
    public boolean answered;

    @Override
    public void success(Object result) {
        value = result;
        answered = true;
    }

    @Override
    public void error(String errorCode, String errorMessage, Object errorDetails) {
        error = errorCode + ": " + errorMessage;
    }

    @Override
    public void notImplemented() {
        notImplemented = true;
    }
}

/*
 * Pairs an operation code with its message bytes; the array is stored and returned as given,
 * without copying.
 */
package com.zenrilio.smartapp.voip;

public class MessageReturnType {
    private int _operation;
    private byte[] _message;

    public int getOperation() {
        return _operation;
    }

    public void setOperation(int operation) {
        _operation = operation;
    }

    public byte[] getMessage() {
        return _message;
    }

    public void setMessage(byte[] message) {
        _message = message;
    }

    public MessageReturnType(int operation, byte[] message) {
        _operation = operation;
        _message = message;
    }
}

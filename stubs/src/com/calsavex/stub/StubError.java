/*
 * Stand-in of the app's server (written for this project's tests and start): a refused call.
 */
package com.calsavex.stub;

/** Thrown by a handler: answered with HTTP 200 and {"code":code,"msg":msg,"data":null}. */
public class StubError extends RuntimeException {
    public final int code;

    public StubError(int code, String msg) {
        super(msg);
        this.code = code;
    }
}

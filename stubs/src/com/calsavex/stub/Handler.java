/*
 * Stand-in of the app's server (written for this project's tests and start): one route's code.
 */
package com.calsavex.stub;

/**
 * Answers one call. The returned object becomes the envelope's {@code data} (Gson-serialised; a
 * JsonElement is sent as is, null as null); throw {@link StubError} for a non-200 code.
 */
public interface Handler {
    Object handle(Call c);
}

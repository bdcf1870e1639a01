/*
 * Stand-in of the app's server (written for this project's tests and start): login and the
 * caller's profile (/auth/*, /user/info).
 */
package com.calsavex.stub;

final class AuthApi {
    static void install(StubServer s) {
    }
}

/*
 * Stand-in of the app's server (written for this project's tests and start): the content routes
 * (/content/*) and /publish/create.
 */
package com.calsavex.stub;

final class ContentPublishApi {
    static void install(StubServer s) {
    }
}

/*
 * Stand-in of the app's server (written for this project's tests and start): the site routes (/site/*)
 * and the video routes (/video*).
 */
package com.calsavex.stub;

final class SiteVideoApi {
    static void install(StubServer s) {
    }
}

/*
 * Stand-in of the app's server (written for this project's tests and start): the account routes
 * (/account/{id}/sync-stats, /account/refresh-all, /account/onboard-status) and the GEO data
 * routes (/geo/*).
 */
package com.calsavex.stub;

final class AccountDataApi {
    static void install(StubServer s) {
    }
}

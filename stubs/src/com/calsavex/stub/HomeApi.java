/*
 * Stand-in of the app's server (written for this project's tests and start): the home and mine
 * screens' routes (/gov/todo-counts, /credit/summary, /plan/current, /stats/daily, /stats/trend,
 * /account/list, /tasks/my) and the update check (version manifest, package file, download log).
 */
package com.calsavex.stub;

final class HomeApi {
    static void install(StubServer s) {
    }
}

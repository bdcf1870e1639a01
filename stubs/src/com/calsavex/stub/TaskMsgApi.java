/*
 * Stand-in of the app's server (written for this project's tests and start): the publish-task
 * routes (/publish/tasks, /publish/retry/{id}) and the notice routes (/notify/*).
 */
package com.calsavex.stub;

final class TaskMsgApi {
    static void install(StubServer s) {
    }
}

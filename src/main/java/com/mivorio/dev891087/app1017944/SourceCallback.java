/*
 * A single-method callback that StreamInfoTask's onPostExecute calls with each result.
 */
package com.mivorio.dev891087.app1017944;

/** Receives the embedded tags read by AssetInfoTask or StreamInfoTask, on the main thread. */
interface SourceCallback {
    void onSourceResult(SourceResult result);
}

/*
 * Implemented by the host to learn whether SDK initialization succeeded or failed.
 */
package com.prilefen.voiceroom

interface SDKBridgeInitializationCallbacks {
    fun OnInitialized();
    fun OnInitializedFailed(errorCode: Int, message: String)
    fun OnNativeError(message: String)
}

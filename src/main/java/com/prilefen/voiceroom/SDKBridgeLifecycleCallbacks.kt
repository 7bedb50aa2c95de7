/*
 * Implemented by the host to hear when the SDK closes, with a cleanup flag.
 */
package com.prilefen.voiceroom

interface SDKBridgeLifecycleCallbacks {
    fun CloseCallback(cleanUp: Boolean);
}

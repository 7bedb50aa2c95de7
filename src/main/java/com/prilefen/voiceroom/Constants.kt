package com.prilefen.voiceroom

object Constants {
    const val VERSION = "2.0"

    /**
     * Both thresholds are exclusive: debug needs 90 or higher, release needs 6 or higher.
     */
    fun CanSendMicStateData(version: Int, isDebug: Boolean): Boolean {
        // Debug builds need a higher minimum version than release builds
        return if (isDebug) version > 89
        else version > 5
    }
}

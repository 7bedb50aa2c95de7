/*
 * Declares requesting voice permission for a mic id and checking whether it is granted.
 */
package com.prilefen.voiceroom.jsnativedbridge

interface IPermissionBridge {
    fun RequestVoicePermission(micId: String)
    fun HasGivenVoicePermission(): Boolean
}

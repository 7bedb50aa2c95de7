/*
 * Carries the settings for one channel join, plus the callbacks that receive speaking state
 * changes.
 */
package com.prilefen.voiceroom.voicechatmodule

class ChannelProfile {
    var channelName : String? = null
    var audioEnabled = true
    var token : String? = null
    var channelCallbacks : IChannelCallbacks? = null
    var vid = 0
}

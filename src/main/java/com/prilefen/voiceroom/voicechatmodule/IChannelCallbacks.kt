package com.prilefen.voiceroom.voicechatmodule

/**
 * Receives the speaking state of a player in the joined channel: -1 muted, 0 silent, 1..4 level.
 */
interface IChannelCallbacks {
    fun OnPlayerActivity(pid: Int, newSpeakingState: Int)
}

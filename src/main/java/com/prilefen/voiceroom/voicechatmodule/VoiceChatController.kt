/*
 * Holds at most one voice chat module and forwards calls to it. Initialize replaces any existing
 * module, destroying its engine synchronously first, and always builds an AgoraVoiceChatModule.
 * Reset destroys the module and drops it. JoinChannel builds the ChannelProfile from plain
 * arguments before passing it on.
 */
package com.prilefen.voiceroom.voicechatmodule

import android.content.Context

class VoiceChatController {

    init {
        // instance always points at the most recently constructed controller.
        instance = this
    }

    companion object{
        private var instance: VoiceChatController? = null

    }
    private var voiceChatModule: IVoiceChatModule? =  null

    fun IsInitialized(): Boolean = voiceChatModule != null

    fun Initialize(provider: VoiceChatProviderType, voiceAppId: String, context : Context) {
        if (voiceChatModule != null) {
            // The synchronous destroy ensures the old engine is gone before the new module's
            // constructor runs.
            Reset(false)
        }
        voiceChatModule = AgoraVoiceChatModule(voiceAppId, context)
    }

    fun JoinChannel(vid: Int, channelId: String, token: String, channelCallbacks: IChannelCallbacks) {
        var channelProfile = ChannelProfile()
        channelProfile.channelName = channelId
        channelProfile.audioEnabled = true
        channelProfile.token  = token
        channelProfile.channelCallbacks = channelCallbacks
        channelProfile.vid = vid
        // Throws NullPointerException if Initialize was not called first, or Reset since; so do the
        // other !! calls below.
        voiceChatModule!!.JoinChannel(channelProfile)
    }

    fun ChangeClientRole(role: Int) {
        voiceChatModule!!.ChangeClientRole(role)
    }

    fun LeaveChannel() {
        // Without a module, this only prints.
        voiceChatModule?.LeaveChannel()
        println("Leaving voice chat channel...")
    }

    fun Mute(pid: Int) {
        voiceChatModule!!.Mute(pid)
        println("Muting participant with PID=$pid")
    }

    fun Unmute(pid: Int) {
        voiceChatModule!!.Unmute(pid)
        println("Unmuting participant with PID=$pid")
    }
    fun MuteAllRemoteStream(state: Boolean) {
        voiceChatModule!!.MuteAllRemoteStream(state)
    }

    fun Reset(async: Boolean) {
        // With async true this returns before the engine is destroyed; the next
        // AgoraVoiceChatModule constructor waits for that destroy to finish.
        voiceChatModule?.DestroyEngine(async)
        voiceChatModule = null
        println("Resetting VoiceChatController --- ")
    }
}

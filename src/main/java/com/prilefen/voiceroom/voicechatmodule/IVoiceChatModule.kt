/*
 * Contract for a voice chat provider covering engine lifecycle, joining and leaving, roles and
 * muting; it extends IChannelCallbacks, so a module receives player activity itself and passes it
 * on.
 */
package com.prilefen.voiceroom.voicechatmodule

interface IVoiceChatModule : IChannelCallbacks {
    fun IsInitialized(): Boolean
    fun JoinChannel(channelProfile: ChannelProfile)
    fun ChangeClientRole(role: Int)
    fun LeaveChannel()
    fun DestroyEngine(async: Boolean)
    fun Mute(pid: Int)
    fun Unmute(pid: Int)
    fun MuteAllRemoteStream(state: Boolean)
    fun GetProviderType(): VoiceChatProviderType
}

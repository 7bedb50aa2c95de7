package com.prilefen.voiceroom.jsnativedbridge

interface IVoiceChatBridge {
    /**
     * vid is an Int, while channel id, token and state stay strings.
     */
    fun JoinChannel(vid: Int, channelId: String, token: String, state: String)
    fun LeaveChannel()
    fun StartService()
    fun StopService()
    fun MuteAllRemoteStream(state: Boolean)
    fun ChangeClientRole(role: Int)
    fun Reset()
    fun Mute(pid: Int)
    fun Unmute(pid: Int)
}

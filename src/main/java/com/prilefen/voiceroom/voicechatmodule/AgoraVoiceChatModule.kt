/*
 * Wraps the Agora RtcEngine as an IVoiceChatModule and also acts as its event handler, turning
 * engine callbacks into per-player speaking states. The constructor creates and tunes the engine.
 * JoinChannel stores the ChannelProfile and joins as audience. Volume and mute events then pass
 * through checkSpeakingStateChanges, which keeps speakingStateMap and reports only changes through
 * OnPlayerActivity to the profile's callbacks, while Mute and Unmute set states directly.
 * DestroyEngine leaves the channel and destroys the engine, possibly on a background thread that
 * the next instance's constructor waits for.
 */
package com.prilefen.voiceroom.voicechatmodule

import android.content.Context
import android.util.Log

import io.agora.rtc2.ChannelMediaOptions
import io.agora.rtc2.Constants
import io.agora.rtc2.IRtcEngineEventHandler
import io.agora.rtc2.RtcEngine
import io.agora.rtc2.RtcEngineConfig

class AgoraVoiceChatModule(appId: String, context: Context):IRtcEngineEventHandler(),IVoiceChatModule {

    /**
     * vid of the local player, set by JoinChannel; volume reports with uid 0 map to it, and
     * Mute/Unmute compare against it to pick the local or a remote stream.
     */
    private var playerId : Int = 0
    /**
     * Null before JoinChannel and after LeaveChannel; while null, OnPlayerActivity reaches no
     * callbacks.
     */
    private var channelProfile : ChannelProfile? = null
    private var agoraEngine: RtcEngine
    /**
     * Last known state per vid: -1 muted, 0 silent, 1 to 4 loudness level; entries are replaced
     * but never removed.
     */
    private val speakingStateMap: MutableMap<Int,PlayerAudioStateV2> = LinkedHashMap()
    /**
     * Volumes at or below this value count as silence in calculateVolumeLevel.
     */
    private val minVoiceThreshold = 10

    companion object {
        /** The last engine destroy started in the background. */
        @Volatile private var pendingDestroy: Thread? = null
    }

    init {
        try {
            // A destroy still running in the background would take the new engine with it.
            pendingDestroy?.join()
            val config = RtcEngineConfig()
            config.mContext = context
            config.mAppId = appId
            // Routes every engine callback to the overrides in this class.
            config.mEventHandler = this
            agoraEngine = RtcEngine.create(config)

            // Audio settings are applied once here, before any channel is joined.
            agoraEngine.setAudioProfile(4)
            agoraEngine.setAudioScenario(3)
            agoraEngine.adjustPlaybackSignalVolume(255)
            agoraEngine.adjustRecordingSignalVolume(100)
        } catch (e: Exception) {
            // Any failure, including an interrupted wait on pendingDestroy, surfaces as a
            // RuntimeException carrying only the message.
            throw RuntimeException("Unable to create agora engine ${e.message}")
        }
    }

    override fun onUserJoined(uid: Int, elapsed: Int) {
        println("VC# user joined " + uid);
    }

    override fun onError(err: Int) {
        println("VC# onError code " + err);
        super.onError(err);

    }

    override fun onRejoinChannelSuccess(channel: String?, uid: Int, elapsed: Int) {
        super.onRejoinChannelSuccess(channel, uid, elapsed);
        println("VC# player re-joined " + channel + " " + uid);
    }

    override fun onJoinChannelSuccess(channel: String, uid: Int, elapsed: Int) {
       println("VC# player joined " + channel + " " + uid);
    }

    override fun onConnectionLost() {
        // Only the engine leaves here; channelProfile stays set, so speaking changes still reach
        // the callbacks until LeaveChannel is called.
        agoraEngine.leaveChannel();
        println("VC# connection lost leave channel");
    }

    override fun onUserMuteAudio(vid: Int, muted: Boolean) {
        println("VC# remote player " + vid + " mute status changed to " + muted);
        // Muted maps to -1 and unmuted to 0 (silent), so a later volume report above the threshold
        // raises it to a level.
        val newSpeakingState = if (muted) -1 else 0;
        checkSpeakingStateChanges(vid,newSpeakingState);
        super.onUserMuteAudio(vid, muted);
    }

    override fun onAudioVolumeIndication(
        speakers: Array<out IRtcEngineEventHandler.AudioVolumeInfo?>?,
        totalVolume: Int
    ) {
        // Both the array and its entries may be null; null entries are skipped.
        speakers?.forEach {audioVolumeInfo ->
            audioVolumeInfo?.let {
                // uid 0 stands for the local player
                val vid = if(audioVolumeInfo.uid == 0) playerId else audioVolumeInfo.uid
                val volume = audioVolumeInfo.volume.toDouble();
                val vLevel = calculateVolumeLevel(volume);
                println("VC# following player speaks " + vid + " " + volume + "  " + vLevel);
                checkSpeakingStateChanges(vid,vLevel);
            }
        }
    }

    // Maps a 0..255 volume to a level 0..4; anything up to the threshold counts as silence
    private fun calculateVolumeLevel(volume: Double): Int {
        if (volume <= minVoiceThreshold) return 0

        // Splits 11..255 into four bands of 61.25 each: volume 11 gives ceil(1 / 61.25) = 1,
        // volume 100 gives ceil(90 / 61.25) = 2, and volume 255 gives exactly 4.
        val interval = (255 - minVoiceThreshold) / 4.0
        val level = Math.ceil((volume - minVoiceThreshold) / interval).toInt()
        // Caps the level at 4 for inputs above 255.
        return Math.min(level, 4)
    }

    /**
     * Fires OnPlayerActivity only when the state differs from the stored one, so repeated reports
     * at the same level produce no callback.
     */
    private fun checkSpeakingStateChanges(vid: Int, newSpeakingState: Int) {
        var playerState = speakingStateMap[vid]
        // A vid seen for the first time starts at 0, so a first report of silence fires nothing,
        // while a first -1 or level does.
        if(playerState == null) {
            playerState = PlayerAudioStateV2(vid,0)
            speakingStateMap[vid] = playerState
        }

        if(newSpeakingState != playerState.speakingState) {
            playerState.speakingState = newSpeakingState
            OnPlayerActivity(vid,newSpeakingState)
            speakingStateMap[vid] = playerState
        }

    }

    override fun IsInitialized(): Boolean {
        return agoraEngine != null
    }

    override fun JoinChannel(channelProfile: ChannelProfile) {
        // Set before joining so speaking changes arriving during the join already reach
        // channelCallbacks.
        this.channelProfile = channelProfile
        val options = ChannelMediaOptions()
        options.autoSubscribeAudio = channelProfile.audioEnabled
        // Starts as audience; only ChangeClientRole(1) switches to broadcaster.
        options.clientRoleType = Constants.CLIENT_ROLE_AUDIENCE
        options.channelProfile = Constants.CHANNEL_PROFILE_LIVE_BROADCASTING
        options.token = channelProfile.token

        // Turns on the onAudioVolumeIndication reports that drive the speaking levels.
        agoraEngine.enableAudioVolumeIndication(800 ,3,true)

        Log.d("Voiceroom" , "Join channel : " + channelProfile.vid)

        // Set before joinChannel so volume reports with uid 0 resolve to this vid.
        playerId = channelProfile.vid
        agoraEngine.joinChannel(channelProfile.token,channelProfile.channelName,channelProfile.vid,options)
    }

    override fun ChangeClientRole(role: Int) {
        // Only 1 selects broadcaster; every other value, including 0 and negatives, selects
        // audience.
        if (role == 1) {
            agoraEngine.setClientRole(Constants.CLIENT_ROLE_BROADCASTER);
            println("VC# Role changed to broadcaster");
        } else {
            agoraEngine.setClientRole(Constants.CLIENT_ROLE_AUDIENCE);
            println("VC# Role changed to audience");
        }
    }

    override fun LeaveChannel() {
        agoraEngine.leaveChannel()
        channelProfile = null
    }

    override fun DestroyEngine(async: Boolean) {
        println("VC# Destroying engine")
        // Leaving first also clears channelProfile, so no further activity is forwarded.
        LeaveChannel()
        // When async, the engine is destroyed on a new thread and this returns before that
        // finishes; the next module waits for it.
        if(async) {
            // Replaces any earlier pendingDestroy without waiting for it.
            pendingDestroy = Thread {
                RtcEngine.destroy()
            }.also { it.start() }
        }
        else
            RtcEngine.destroy()
    }

    override fun Mute(pid: Int) {
        // Unlike engine events, this always reports -1 and overwrites the stored state, even when
        // the player was already muted.
        if (pid == playerId) {
            agoraEngine.muteLocalAudioStream(true);
        } else {
            agoraEngine.muteRemoteAudioStream(pid, true);
        }
        println("VC# Mute $pid")
        OnPlayerActivity(pid,-1)
        speakingStateMap[pid] = PlayerAudioStateV2(pid,-1)
    }

    override fun Unmute(pid: Int) {
        // For the local player, audio capture is switched off and on before the stream is unmuted.
        if (pid == playerId) {
            disableAndEnableAudioCapture()
            agoraEngine.muteLocalAudioStream(false);
        } else {
            agoraEngine.muteRemoteAudioStream(pid, false);
        }
        println("VC# UnMute $pid")
        OnPlayerActivity(pid,0)
        // The stored state becomes 0, so the next volume report above the threshold fires a level
        // change.
        speakingStateMap[pid] = PlayerAudioStateV2(pid,0)
    }

    private fun disableAndEnableAudioCapture() {
        agoraEngine.enableLocalAudio(false);
        agoraEngine.enableLocalAudio(true);
    }

    override fun MuteAllRemoteStream(state: Boolean) {
        // Only toggles receiving of all remote streams; speakingStateMap and the callbacks are
        // left untouched.
        agoraEngine.muteAllRemoteAudioStreams(state);
    }

    override fun GetProviderType(): VoiceChatProviderType  = VoiceChatProviderType.Agora

    // Forwards speaking state changes to the channel callbacks
    override fun OnPlayerActivity(pid: Int, newSpeakingState: Int) {
        println("VC# speaking state changes for " + pid + "  " +newSpeakingState);
        // Events are dropped while no channel profile is set.
        channelProfile?.let {
            it.channelCallbacks?.OnPlayerActivity(pid, newSpeakingState);
        }
    }
}

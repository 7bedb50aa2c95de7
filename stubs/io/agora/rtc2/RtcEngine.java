/*
 * Stand-in for the voice service's engine, which is native code that talks to the vendor's
 * servers and can't run here. It keeps what it is asked (channel joined, role, muted streams,
 * capture on or off), reports a join to its event handler, and holds one engine at a time, as the
 * real one does. No audio is captured or played, so the audio settings are accepted and dropped.
 */
package io.agora.rtc2;

import java.util.HashSet;
import java.util.Set;

public class RtcEngine {
    /** The engine made by the last create, until destroy. */
    public static RtcEngine engine;

    public final RtcEngineConfig config;
    public String channel;
    public String token;
    public int uid;
    public int clientRole;
    public boolean localAudioMuted;
    public boolean localAudioEnabled = true;
    public boolean allRemoteAudioMuted;
    public final Set<Integer> mutedRemoteUids = new HashSet<>();

    private RtcEngine(RtcEngineConfig config) {
        this.config = config;
    }

    public static synchronized RtcEngine create(RtcEngineConfig config) throws Exception {
        if (config.mAppId == null || config.mAppId.isEmpty()) {
            throw new IllegalArgumentException("invalid app id");
        }
        engine = new RtcEngine(config);
        return engine;
    }

    public static synchronized void destroy() {
        engine = null;
    }

    public int setAudioProfile(int profile) {
        return 0;
    }

    public int setAudioScenario(int scenario) {
        return 0;
    }

    public int adjustPlaybackSignalVolume(int volume) {
        return 0;
    }

    public int adjustRecordingSignalVolume(int volume) {
        return 0;
    }

    public int enableAudioVolumeIndication(int interval, int smooth, boolean reportVad) {
        return 0;
    }

    public int joinChannel(String token, String channelId, int uid, ChannelMediaOptions options) {
        this.token = token;
        this.channel = channelId;
        this.uid = uid;
        if (options.clientRoleType != null) {
            clientRole = options.clientRoleType;
        }
        if (config.mEventHandler != null) {
            config.mEventHandler.onJoinChannelSuccess(channelId, uid, 0);
        }
        return 0;
    }

    public int leaveChannel() {
        channel = null;
        token = null;
        return 0;
    }

    public int setClientRole(int role) {
        clientRole = role;
        return 0;
    }

    public int muteLocalAudioStream(boolean muted) {
        localAudioMuted = muted;
        return 0;
    }

    public int muteRemoteAudioStream(int uid, boolean muted) {
        if (muted) {
            mutedRemoteUids.add(uid);
        } else {
            mutedRemoteUids.remove(uid);
        }
        return 0;
    }

    public int muteAllRemoteAudioStreams(boolean muted) {
        allRemoteAudioMuted = muted;
        return 0;
    }

    public int enableLocalAudio(boolean enabled) {
        localAudioEnabled = enabled;
        return 0;
    }
}

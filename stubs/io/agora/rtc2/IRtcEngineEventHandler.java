/*
 * Stand-in for the voice service's SDK: the events that the engine reports; each does nothing
 * unless overridden.
 */
package io.agora.rtc2;

public abstract class IRtcEngineEventHandler {
    public static class AudioVolumeInfo {
        public int uid;
        public int volume;
    }

    public void onUserJoined(int uid, int elapsed) {}

    public void onError(int err) {}

    public void onRejoinChannelSuccess(String channel, int uid, int elapsed) {}

    public void onJoinChannelSuccess(String channel, int uid, int elapsed) {}

    public void onConnectionLost() {}

    public void onUserMuteAudio(int uid, boolean muted) {}

    public void onAudioVolumeIndication(AudioVolumeInfo[] speakers, int totalVolume) {}
}

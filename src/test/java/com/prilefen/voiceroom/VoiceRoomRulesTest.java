/*
 * Checks three rules without a web view: the page version from which mic state data may be sent,
 * how volume reports become per-player speaking levels that are reported only on change, and the
 * order in which FunctionQueue runs its functions. The voice module is driven directly through its
 * event handler methods, and its reports are collected as vid:state strings from the channel
 * callbacks.
 */
package com.prilefen.voiceroom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.prilefen.voiceroom.jsnativedbridge.FunctionQueue;
import com.prilefen.voiceroom.voicechatmodule.AgoraVoiceChatModule;
import com.prilefen.voiceroom.voicechatmodule.ChannelProfile;

import io.agora.rtc2.IRtcEngineEventHandler.AudioVolumeInfo;

import java.util.ArrayList;
import java.util.List;

import kotlin.Unit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class VoiceRoomRulesTest {

    @Test
    public void micStateDataNeedsVersion90InDebugAnd6InRelease() {
        // The threshold is 90 when the second argument is true and 6 when it is false; each pair
        // checks both sides of one threshold.
        assertFalse(Constants.INSTANCE.CanSendMicStateData(89, true));
        assertTrue(Constants.INSTANCE.CanSendMicStateData(90, true));
        assertFalse(Constants.INSTANCE.CanSendMicStateData(5, false));
        assertTrue(Constants.INSTANCE.CanSendMicStateData(6, false));
    }

    private static AudioVolumeInfo speaker(int uid, int volume) {
        AudioVolumeInfo info = new AudioVolumeInfo();
        info.uid = uid;
        info.volume = volume;
        return info;
    }

    @Test
    public void volumesMapToLevelsAndOnlyChangesAreReported() {
        AgoraVoiceChatModule module = new AgoraVoiceChatModule("voice-app", RuntimeEnvironment.getApplication());
        List<String> reported = new ArrayList<>();
        ChannelProfile profile = new ChannelProfile();
        profile.setVid(7);
        profile.setChannelName("room");
        profile.setChannelCallbacks((pid, state) -> reported.add(pid + ":" + state));
        module.JoinChannel(profile);

        // Up to 10 is silence, which a new player already has; then four equal steps up to 255.
        module.onAudioVolumeIndication(new AudioVolumeInfo[] {speaker(3, 10), speaker(0, 11), null}, 0);
        module.onAudioVolumeIndication(new AudioVolumeInfo[] {speaker(3, 72), speaker(0, 12)}, 0);
        module.onAudioVolumeIndication(new AudioVolumeInfo[] {speaker(3, 72), speaker(0, 300)}, 0);
        // Trace: 3 at 10 is silence and unchanged, so nothing is reported. Uid 0, the local
        // player, is reported as vid 7, and 11 gives level 1. The null entry is skipped. Then 72
        // gives 3 level 2, while 0 at 12 stays at 1. Finally 300 is counted as level 4.
        assertEquals(List.of("7:1", "3:2", "7:4"), reported);

        reported.clear();
        module.onUserMuteAudio(3, true);
        module.onUserMuteAudio(3, false);
        module.onAudioVolumeIndication(new AudioVolumeInfo[] {speaker(3, 0)}, 0);
        module.Mute(7);
        module.onAudioVolumeIndication(new AudioVolumeInfo[] {speaker(0, 250)}, 0);
        // A muted player reports -1, and 3 then reports 0. Muting the local player reports 7:-1,
        // and a later 250 from it still reports 4.
        assertEquals(List.of("3:-1", "3:0", "7:-1", "7:4"), reported);

        module.LeaveChannel();
        module.Unmute(7);
        // After LeaveChannel, Unmute reports nothing.
        assertEquals(4, reported.size());
    }

    @Test
    public void queuedFunctionsRunInOrderIncludingThoseQueuedWhileRunning() {
        FunctionQueue queue = new FunctionQueue();
        List<Integer> ran = new ArrayList<>();
        queue.enqueueFunction(() -> {
            ran.add(1);
            queue.enqueueFunction(() -> { ran.add(3); return Unit.INSTANCE; });
            return Unit.INSTANCE;
        });
        queue.enqueueFunction(() -> { ran.add(2); return Unit.INSTANCE; });
        queue.executeAll();
        queue.executeAll();
        // Whether 3 runs in the first pass or the second, the list is 1, 2, 3 only if order is
        // kept and no function runs twice.
        assertEquals(List.of(1, 2, 3), ran);
    }
}

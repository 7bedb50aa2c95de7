/*
 * Pairs a player's vid with a speaking state: -1 muted, 0 silent, 1 to 4 loudness.
 */
package com.prilefen.voiceroom.voicechatmodule

data class PlayerAudioStateV2(val vid: Int, var speakingState: Int)

/*
 * Pairs a player's vid with a yes/no speaking flag.
 */
package com.prilefen.voiceroom.voicechatmodule

data class PlayerAudioState(val vid: Int, var isSpeaking: Boolean)

/*
 * Carries a channel identifier and its token together as one immutable value.
 */
package com.prilefen.voiceroom.eventmanager

data class VoiceChatJoinChannelEvent(val ChannelId: String, val token: String)

/*
 * Lists the voice chat provider kinds; it has one constant.
 */
package com.prilefen.voiceroom.voicechatmodule

enum class VoiceChatProviderType {
    Agora
}

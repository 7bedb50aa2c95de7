/*
 * Wraps a single mic identifier string as an immutable value with value equality.
 */
package com.prilefen.voiceroom.jsnativedbridge

data class MicData(val micId: String)

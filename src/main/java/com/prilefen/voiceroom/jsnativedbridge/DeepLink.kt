/*
 * Wraps a single link string as an immutable value with structural equality.
 */
package com.prilefen.voiceroom.jsnativedbridge

data class DeepLink(val link: String)

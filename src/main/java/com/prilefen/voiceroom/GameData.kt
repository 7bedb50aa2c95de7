/*
 * Bundles a game's identifiers, tokens, locale and URLs into one value object; only lang, isDebug
 * and launchTimeStamp can change after construction.
 */
package com.prilefen.voiceroom

data class GameData(
    val gameName: String,
    val pid: String,
    val appAuthToken: String,
    val gameId: String,
    val os: String,
    val voiceAppId: String,
    var lang: String,
    val gameVersion: String,
    val libraryVersion: String,
    val country: String,
    val baseDeepLinkURL: String,
    val baseCloudFrontURL: String,
    val vcrURLVersion: String,
    var isDebug: Boolean = false,
    var launchTimeStamp: Long = 0L
)

/*
 * Pairs a package id with a state string as one immutable value.
 */
package com.prilefen.voiceroom.jsnativedbridge

data class PurchaseSuccessData(val pkg_id: String, val state: String)

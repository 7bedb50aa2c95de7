/*
 * Holds a package id, return code and error message, all as strings.
 */
package com.prilefen.voiceroom.jsnativedbridge

data class PurchaseFailedData(val pkg_id: String, val returnCode: String, val errorMessage: String)

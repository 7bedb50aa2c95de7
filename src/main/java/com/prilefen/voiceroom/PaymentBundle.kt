/*
 * Pairs a package id and its prices with the GrantItems it grants.
 */
package com.prilefen.voiceroom

data class PaymentBundle(
    val pkg_id: String,
    val price: List<Float>,
    val localizedPrice: String,
    val grantItems: GrantItems
)

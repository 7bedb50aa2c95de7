/*
 * Holds the list of payment bundles decoded from the payment config JSON.
 */
package com.prilefen.voiceroom

data class PaymentBundleWrapper(
    val packs: List<PaymentBundle>
)

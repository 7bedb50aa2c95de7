/*
 * Implemented by the host store to buy the package that ProcessPayment requests.
 */
package com.prilefen.voiceroom

interface SDKBridgePaymentCallbacks {
    fun PurchaseBundle(pkg_id: String)
}

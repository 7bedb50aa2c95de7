/*
 * Connects the host app's store to the web content for purchases. SetPaymentConfig decodes the
 * bundle list from JSON and hands it to JsNativeBridge. A PROCESS_PAYMENT event then leads
 * ProcessPayment to leave the web view and ask the host, through its SDKBridgePaymentCallbacks, to
 * buy a package. The host later reports the outcome through PurchaseSuccessful or PurchaseFailed,
 * which forward it to JsNativeBridge.
 */
package com.prilefen.voiceroom

import com.google.gson.Gson
import com.prilefen.voiceroom.eventmanager.EventManager
import com.prilefen.voiceroom.eventmanager.EventTypes
import com.prilefen.voiceroom.jsnativedbridge.JsNativeBridge

class PaymentController (private var utilityController: UtilityController) {

    private lateinit var paymentBundleWrapper: PaymentBundleWrapper
    private var paymentCallbacks: SDKBridgePaymentCallbacks? = null
    private var decoder = Gson()
    companion object{
        private var instance: PaymentController? = null
    }
    /**
     * Every new controller replaces the stored instance and adds its own listener for
     * PROCESS_PAYMENT events.
     */
    init {
        instance = this
        EventManager.Instance.RegisterListener(EventTypes.PROCESS_PAYMENT, this::ProcessPayment)
    }

    fun SetPaymenyCallbacks(paymentCallbacks: SDKBridgePaymentCallbacks){
        this.paymentCallbacks = paymentCallbacks
    }

    fun SetPaymentConfig(paymentConfig: String, isUpdate: Boolean) {
        paymentBundleWrapper = decoder.fromJson(paymentConfig, PaymentBundleWrapper::class.java)
        paymentBundleWrapper.packs.forEach { paymentBundle ->
            val message = "Kiran : Package ID: ${paymentBundle.pkg_id}, Price: ${paymentBundle.price}, localPrice: ${paymentBundle.localizedPrice} Grant: ${paymentBundle.grantItems}"
            println(message)
        }
        JsNativeBridge.Instance.RegisterPaymentBundles(paymentBundleWrapper)
    }

    /**
     * eventData must be a String package id, or the cast throws; when no payment callbacks are
     * set, the web view still closes but no purchase is requested.
     */
    fun ProcessPayment(eventData: Any?): Boolean{
        val pacakageid = eventData as String
        utilityController.GoBackToGameWOAnim(null)
        this.paymentCallbacks?.PurchaseBundle(pacakageid)
        return true
    }

    fun PurchaseSuccessful(pkg_id: String){
        JsNativeBridge.Instance.PurchaseSuccessful(pkg_id)

    }

    fun PurchaseFailed(pkg_id: String, returnCode: String, errorMessage: String){
        JsNativeBridge.Instance.PurchaseFailed(pkg_id, returnCode, errorMessage)
    }

}

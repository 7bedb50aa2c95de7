/*
 * Wraps the single integer count, vcr, that a PaymentBundle grants.
 */
package com.prilefen.voiceroom

data class GrantItems(val vcr: Int)

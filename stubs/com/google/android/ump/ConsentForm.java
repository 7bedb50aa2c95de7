/*
 * Stand-in for the consent service's SDK (not served here): how a shown form reports its dismissal.
 */
package com.google.android.ump;

public interface ConsentForm {
    interface OnConsentFormDismissedListener {
        void onConsentFormDismissed(FormError formError);
    }
}

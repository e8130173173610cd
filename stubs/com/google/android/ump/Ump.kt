// Stand-in for the User Messaging Platform (not served by any registry here): consent can't be
// requested, so ads may never be requested.
package com.google.android.ump

import android.app.Activity
import android.content.Context

class FormError(val errorCode: Int, val message: String)

class ConsentRequestParameters private constructor() {
    class Builder { fun build() = ConsentRequestParameters() }
}

interface ConsentInformation {
    fun interface OnConsentInfoUpdateSuccessListener { fun onConsentInfoUpdateSuccess() }
    fun interface OnConsentInfoUpdateFailureListener { fun onConsentInfoUpdateFailure(error: FormError) }

    fun requestConsentInfoUpdate(
        act: Activity, p: ConsentRequestParameters,
        ok: OnConsentInfoUpdateSuccessListener, fail: OnConsentInfoUpdateFailureListener,
    )
    fun canRequestAds(): Boolean
}

class ConsentForm private constructor() {
    fun interface OnConsentFormDismissedListener { fun onConsentFormDismissed(error: FormError?) }
}

object UserMessagingPlatform {
    /**
     * Updates always fail and ads are never allowed, whereas the real platform fetches consent
     * status, calls the success listener, and shows or skips a form.
     */
    private val info = object : ConsentInformation {
        override fun requestConsentInfoUpdate(
            act: Activity, p: ConsentRequestParameters,
            ok: ConsentInformation.OnConsentInfoUpdateSuccessListener,
            fail: ConsentInformation.OnConsentInfoUpdateFailureListener,
        ) = fail.onConsentInfoUpdateFailure(FormError(2, "Consent can't be requested here"))
        override fun canRequestAds() = false
    }

    @JvmStatic fun getConsentInformation(ctx: Context): ConsentInformation = info

    @JvmStatic fun loadAndShowConsentFormIfRequired(act: Activity, l: ConsentForm.OnConsentFormDismissedListener) =
        l.onConsentFormDismissed(FormError(2, "Consent can't be requested here"))
}

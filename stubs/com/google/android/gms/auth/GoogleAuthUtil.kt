// Stand-in for GoogleAuthUtil (play-services-auth, not served by any registry here): hands out
// the stand-in account's token, which the replacement Drive server accepts.
package com.google.android.gms.auth

import android.accounts.Account
import android.content.Context

object GoogleAuthUtil {
    @JvmStatic fun getToken(ctx: Context, account: Account, scope: String): String = "standin-token"
}

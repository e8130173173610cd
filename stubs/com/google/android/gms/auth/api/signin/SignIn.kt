// Stand-in for Google Sign-In (play-services-auth, not served by any registry here): one
// stand-in account is always signed in, so Drive backup runs against the replacement server.
package com.google.android.gms.auth.api.signin

import android.accounts.Account
import android.content.Context
import android.content.Intent
import com.google.android.gms.common.api.Scope

class GoogleSignInOptions private constructor(val scopes: List<Scope>) {
    class Builder(from: GoogleSignInOptions) {
        private val scopes = from.scopes.toMutableList()
        fun requestScopes(scope: Scope, vararg more: Scope) = apply { scopes += scope; scopes += more }
        fun build() = GoogleSignInOptions(scopes)
    }
    companion object {
        @JvmField val DEFAULT_SIGN_IN = GoogleSignInOptions(emptyList())
    }
}

class GoogleSignInAccount(val account: Account?)

class GoogleSignInClient(private val ctx: Context) {
    val signInIntent: Intent get() = Intent("com.google.android.gms.auth.SIGN_IN").setPackage(ctx.packageName)
}

object GoogleSignIn {
    @JvmStatic fun getClient(ctx: Context, opts: GoogleSignInOptions) = GoogleSignInClient(ctx)
    @JvmStatic fun getLastSignedInAccount(ctx: Context): GoogleSignInAccount? =
        GoogleSignInAccount(Account("standin@example.invalid", "com.google"))
}

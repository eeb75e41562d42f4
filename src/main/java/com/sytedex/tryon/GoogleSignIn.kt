package com.sytedex.tryon

import androidx.credentials.CredentialManager
import androidx.credentials.CredentialManagerCallback
import androidx.credentials.GetCredentialRequest
import androidx.credentials.GetCredentialResponse
import androidx.credentials.exceptions.GetCredentialCancellationException
import androidx.credentials.exceptions.GetCredentialException
import com.google.android.libraries.identity.googleid.GetGoogleIdOption
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential
import org.json.JSONObject

/** Google sign-in through Android's Credential Manager, for the page's server client id. */
class GoogleSignIn(private val activity: MainActivity) :
    CredentialManagerCallback<GetCredentialResponse, GetCredentialException> {

    fun start(serverClientId: String) {
        val option = GetGoogleIdOption.Builder()
            // Any account, not only those that signed in before.
            .setFilterByAuthorizedAccounts(false)
            .setServerClientId(serverClientId)
            .build()
        CredentialManager.create(activity).getCredentialAsync(
            activity, GetCredentialRequest.Builder().addCredentialOption(option).build(), null, activity.mainExecutor, this,
        )
    }

    override fun onResult(result: GetCredentialResponse) {
        val credential = result.credential
        // Another credential, or a malformed token, is an error like any other.
        val idToken = runCatching {
            check(credential.type == GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL) { credential.type }
            GoogleIdTokenCredential.createFrom(credential.data).idToken
        }.getOrElse { return error(it) }
        activity.runJs("window.WebOpsTryOnApp && WebOpsTryOnApp.onGoogleSignIn(${JSONObject.quote(idToken)})")
    }

    override fun onError(e: GetCredentialException) {
        if (e is GetCredentialCancellationException) fail("cancelled") else error(e)
    }

    private fun error(throwable: Throwable) {
        Diag.error(activity, "googleSignIn", throwable)
        fail("error")
    }

    /** The window guard, as in PlayBilling. */
    private fun fail(reason: String) {
        activity.runJs("window.WebOpsTryOnApp && WebOpsTryOnApp.onGoogleSignInFailed(${JSONObject.quote(reason)})")
    }
}

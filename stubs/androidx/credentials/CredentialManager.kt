// Stand-in for androidx.credentials' CredentialManager, the system sign-in service (it can't be
// had here): passkeys live in memory on this "device"; each request shows the services' credential
// screen (HiddenActivity), is answered from its JSON on the caller's executor, failing the way the
// request leads it to, and then closes the screen. A request whose screen closed first gets no answer.
package androidx.credentials

import android.content.Context
import android.os.CancellationSignal
import android.util.Base64
import androidx.credentials.exceptions.CreateCredentialException
import androidx.credentials.exceptions.CreateCredentialProviderConfigurationException
import androidx.credentials.exceptions.CreateCredentialUnknownException
import androidx.credentials.exceptions.CreateCredentialUnsupportedException
import androidx.credentials.exceptions.GetCredentialException
import androidx.credentials.exceptions.GetCredentialProviderConfigurationException
import androidx.credentials.exceptions.GetCredentialUnknownException
import androidx.credentials.exceptions.NoCredentialException
import androidx.credentials.exceptions.publickeycredential.CreatePublicKeyCredentialDomException
import androidx.credentials.playservices.HiddenActivity
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import org.json.JSONException
import org.json.JSONObject
import java.security.MessageDigest
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executor

interface CredentialManagerCallback<R, E : Throwable> {
    fun onResult(result: R)
    fun onError(e: E)
}

class CredentialManager private constructor() {
    companion object {
        /**
         * Unlike the library, whose create returns an implementation that works with the given
         * context, this stub ignores the context, and every instance shares the companion's
         * in-memory passkey store.
         */
        fun create(context: Context) = CredentialManager()

        /** Stored passkeys: credential id to (rpId, userId). */
        private val passkeys = ConcurrentHashMap<String, Pair<String, String>>()

        /** Failures with no cause a request can give (a user cancel, a provider fault): set only by a test. */
        @Volatile private var nextCreateError: CreateCredentialException? = null
        @Volatile private var nextGetError: GetCredentialException? = null
    }

    fun createCredentialAsync(
        context: Context, request: CreateCredentialRequest, cancellationSignal: CancellationSignal?, executor: Executor,
        callback: CredentialManagerCallback<CreateCredentialResponse, CreateCredentialException>,
    ) = onScreen(context, cancellationSignal, executor) {
        val response = try { create(context, request) } catch (e: CreateCredentialException) { return@onScreen callback.onError(e) }
        callback.onResult(response)
    }

    fun getCredentialAsync(
        context: Context, request: GetCredentialRequest, cancellationSignal: CancellationSignal?, executor: Executor,
        callback: CredentialManagerCallback<GetCredentialResponse, GetCredentialException>,
    ) = onScreen(context, cancellationSignal, executor) {
        val response = try { get(context, request) } catch (e: GetCredentialException) { return@onScreen callback.onError(e) }
        callback.onResult(response)
    }

    /** Shows the credential screen, answers on the executor unless cancelled or the screen closed, then closes it. */
    private fun onScreen(context: Context, cancellationSignal: CancellationSignal?, executor: Executor, answer: () -> Unit) {
        val screen = HiddenActivity.show(context)
        executor.execute {
            if (cancellationSignal?.isCanceled != true && HiddenActivity.claim(screen)) answer()
            HiddenActivity.close(screen)
        }
    }

    private fun servicesPresent(context: Context) =
        GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context) == ConnectionResult.SUCCESS

    private fun create(context: Context, request: CreateCredentialRequest): CreateCredentialResponse {
        nextCreateError?.let { nextCreateError = null; throw it }
        if (!servicesPresent(context)) throw CreateCredentialProviderConfigurationException("Google Play services missing")
        // The library also accepts password and other create requests; this stub rejects every
        // request that is not a passkey request.
        if (request !is CreatePublicKeyCredentialRequest) throw CreateCredentialUnsupportedException("only passkeys are kept")
        try {
            val json = JSONObject(request.requestJson)
            val rpId = json.getJSONObject("rp").getString("id")
            val userId = json.getJSONObject("user").getString("id")
            val excluded = json.optJSONArray("excludeCredentials")
            for (i in 0 until (excluded?.length() ?: 0)) {
                if (passkeys.containsKey(excluded!!.getJSONObject(i).getString("id"))) {
                    throw CreatePublicKeyCredentialDomException("One of the excluded credentials exists on the local device")
                }
            }
            val id = b64(MessageDigest.getInstance("SHA-256").digest("$rpId\n$userId".toByteArray()).copyOf(16))
            passkeys[id] = Pair(rpId, userId)
            return CreatePublicKeyCredentialResponse(answer(id, "webauthn.create", json.getString("challenge"), null))
        } catch (e: JSONException) {
            throw CreateCredentialUnknownException(e.toString())
        }
    }

    private fun get(context: Context, request: GetCredentialRequest): GetCredentialResponse {
        nextGetError?.let { nextGetError = null; throw it }
        if (!servicesPresent(context)) throw GetCredentialProviderConfigurationException("Google Play services missing")
        try {
            for (option in request.credentialOptions) {
                val json = JSONObject(option.requestJson)
                val rpId = json.getString("rpId")
                val allowed = json.optJSONArray("allowCredentials")
                val ids = (0 until (allowed?.length() ?: 0)).map { allowed!!.getJSONObject(it).getString("id") }
                val found = passkeys.entries.firstOrNull { it.value.first == rpId && (ids.isEmpty() || it.key in ids) } ?: continue
                return GetCredentialResponse(PublicKeyCredential(
                    answer(found.key, "webauthn.get", json.getString("challenge"), found.value.second)))
            }
        } catch (e: JSONException) {
            throw GetCredentialUnknownException(e.toString())
        }
        throw NoCredentialException("no passkey on this device matches the request")
    }

    /**
     * Unlike a real WebAuthn response, this JSON has no attestation object, authenticator data or
     * signature, and its client data holds only the type and the challenge, with no origin.
     */
    private fun answer(id: String, type: String, challenge: String, userHandle: String?): String {
        val clientData = JSONObject().put("type", type).put("challenge", challenge).toString()
        val response = JSONObject().put("clientDataJSON", b64(clientData.toByteArray()))
        if (userHandle != null) response.put("userHandle", userHandle)
        return JSONObject().put("id", id).put("rawId", id).put("type", "public-key").put("response", response).toString()
    }

    private fun b64(bytes: ByteArray) = Base64.encodeToString(bytes, Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP)
}

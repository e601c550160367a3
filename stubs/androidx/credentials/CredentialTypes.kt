// Stand-in for androidx.credentials' request and response types (androidx.credentials isn't
// served here): the parts PassKeyManager and CredentialBundles use.
package androidx.credentials

import android.os.Bundle
import credential.JsonValidator
import game.sdk.R
import org.json.JSONException
import org.json.JSONObject

abstract class CreateCredentialRequest(val displayInfo: DisplayInfo) {
    abstract fun toBundle(): Bundle

    /** Who the credential is for, as the system's credential screen shows it. */
    class DisplayInfo(val userId: String, val userDisplayName: String?) {
        fun toBundle(): Bundle = Bundle().apply {
            putString("androidx.credentials.BUNDLE_KEY_USER_ID", userId)
            putString("androidx.credentials.BUNDLE_KEY_USER_DISPLAY_NAME", userDisplayName)
        }
    }
}

/** A WebAuthn creation request; the JSON must be an object holding a user with an id. */
class CreatePublicKeyCredentialRequest(val requestJson: String) : CreateCredentialRequest(displayInfoOf(requestJson)) {
    override fun toBundle(): Bundle = Bundle().apply { putString("androidx.credentials.BUNDLE_KEY_REQUEST_JSON", requestJson) }

    private companion object {
        fun displayInfoOf(json: String): DisplayInfo {
            require(JsonValidator.isValidJson(json)) { "requestJson must be a JSON object" }
            try {
                val user = JSONObject(json).getJSONObject("user")
                return DisplayInfo(user.getString("id"), user.optString("displayName", null))
            } catch (e: JSONException) {
                throw IllegalArgumentException("requestJson must hold user.id", e)
            }
        }
    }
}

/** A WebAuthn sign-in request; the JSON must be an object. */
class GetPublicKeyCredentialOption(val requestJson: String) {
    init {
        require(JsonValidator.isValidJson(requestJson)) { "requestJson must be a JSON object" }
    }
}

class GetCredentialRequest(
    val credentialOptions: List<GetPublicKeyCredentialOption>,
    val preferImmediatelyAvailableCredentials: Boolean,
) {
    class Builder {
        private val options = ArrayList<GetPublicKeyCredentialOption>()
        private var preferImmediate = false

        fun addCredentialOption(option: GetPublicKeyCredentialOption) = apply { options.add(option) }

        fun setPreferImmediatelyAvailableCredentials(prefer: Boolean) = apply { preferImmediate = prefer }

        fun build() = GetCredentialRequest(options.toList(), preferImmediate)
    }
}

abstract class CreateCredentialResponse

class CreatePublicKeyCredentialResponse(val responseJson: String) : CreateCredentialResponse()

abstract class Credential

class PublicKeyCredential(val responseJson: String) : Credential()

class GetCredentialResponse(val credential: Credential)

/** The credential-type icons shown on the credential screen: the app's two drawables. */
object CredentialIcons {
    @JvmField val PUBLIC_KEY_ICON = R.drawable.credential_passkey
    @JvmField val PASSWORD_ICON = R.drawable.credential_password
}

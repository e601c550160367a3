package credential

import androidx.credentials.CredentialIcons
import androidx.credentials.CreateCredentialRequest
import androidx.credentials.CreatePublicKeyCredentialRequest
import android.content.Context
import android.graphics.drawable.Icon
import android.os.Bundle

public abstract class CredentialBundles {
    public companion object {
        /**
         * Creates a credential [Bundle] object from a [CreateCredentialRequest],
         * adding its display info and the icon for its credential type.
         */
        public fun createRequestBundle(
            request: CreateCredentialRequest,
            context: Context
        ): Bundle {
            val bundle = request.toBundle()
            val displayInfoBundle = request.displayInfo.toBundle()
            // Only CreatePublicKeyCredentialRequest gets the public-key icon; every other request type gets the
            // password icon.
            val requestIcon: Icon = if (request is CreatePublicKeyCredentialRequest) {
                Icon.createWithResource(context, CredentialIcons.PUBLIC_KEY_ICON)
            } else {
                Icon.createWithResource(context, CredentialIcons.PASSWORD_ICON)
            }
            displayInfoBundle.putParcelable(
                "androidx.credentials.BUNDLE_KEY_CREDENTIAL_TYPE_ICON",
                requestIcon
            )
            // The icon goes inside the display-info bundle, which is nested under its own key in
            // the request bundle.
            bundle.putBundle("androidx.credentials.BUNDLE_KEY_REQUEST_DISPLAY_INFO", displayInfoBundle)
            return bundle
        }
    }
}

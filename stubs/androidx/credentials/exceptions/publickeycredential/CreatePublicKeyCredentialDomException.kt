// Stand-in for androidx.credentials' public-key DOM exception (androidx.credentials isn't served here).
package androidx.credentials.exceptions.publickeycredential

import androidx.credentials.exceptions.CreateCredentialException

class CreatePublicKeyCredentialDomException @JvmOverloads constructor(message: String? = null) : CreateCredentialException(message)

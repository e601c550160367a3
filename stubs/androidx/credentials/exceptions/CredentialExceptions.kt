// Stand-in for androidx.credentials' create and get exceptions (androidx.credentials isn't served
// here). No kind extends another, as PassKeyManager's instanceof chains expect.
package androidx.credentials.exceptions

abstract class CreateCredentialException protected constructor(message: String?) : Exception(message)

abstract class GetCredentialException protected constructor(message: String?) : Exception(message)

class CreateCredentialCancellationException @JvmOverloads constructor(message: String? = null) : CreateCredentialException(message)
/**
 * The library's custom exception needs a type string ahead of the message; here every kind takes
 * only an optional message.
 */
class CreateCredentialCustomException @JvmOverloads constructor(message: String? = null) : CreateCredentialException(message)
class CreateCredentialInterruptedException @JvmOverloads constructor(message: String? = null) : CreateCredentialException(message)
class CreateCredentialProviderConfigurationException @JvmOverloads constructor(message: String? = null) : CreateCredentialException(message)
class CreateCredentialUnknownException @JvmOverloads constructor(message: String? = null) : CreateCredentialException(message)
class CreateCredentialUnsupportedException @JvmOverloads constructor(message: String? = null) : CreateCredentialException(message)

class GetCredentialCancellationException @JvmOverloads constructor(message: String? = null) : GetCredentialException(message)
class GetCredentialCustomException @JvmOverloads constructor(message: String? = null) : GetCredentialException(message)
class GetCredentialInterruptedException @JvmOverloads constructor(message: String? = null) : GetCredentialException(message)
class GetCredentialProviderConfigurationException @JvmOverloads constructor(message: String? = null) : GetCredentialException(message)
class GetCredentialUnknownException @JvmOverloads constructor(message: String? = null) : GetCredentialException(message)
class GetCredentialUnsupportedException @JvmOverloads constructor(message: String? = null) : GetCredentialException(message)
class NoCredentialException @JvmOverloads constructor(message: String? = null) : GetCredentialException(message)

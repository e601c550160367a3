/*
 * Checks that CredentialBundles.createRequestBundle nests a request's display info under the
 * display-info key, carrying the user id and display name from a passkey request's JSON and a type
 * icon picked by request kind, and that JsonValidator accepts only JSON objects.
 */
package credential;

import static org.junit.Assert.*;

import android.graphics.drawable.Icon;
import android.os.Bundle;

import androidx.credentials.CreatePublicKeyCredentialRequest;
import androidx.credentials.CredentialIcons;
import androidx.credentials.CreateCredentialRequest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CredentialBundlesTest {
    private static Bundle displayInfo(CreateCredentialRequest request) {
        return CredentialBundles.Companion.createRequestBundle(request, RuntimeEnvironment.getApplication())
                .getBundle("androidx.credentials.BUNDLE_KEY_REQUEST_DISPLAY_INFO");
    }

    private static int iconOf(Bundle info) {
        return info.getParcelable("androidx.credentials.BUNDLE_KEY_CREDENTIAL_TYPE_ICON", Icon.class).getResId();
    }

    @Test
    public void requestBundleCarriesDisplayInfoAndTypeIcon() {
        Bundle passkey = displayInfo(new CreatePublicKeyCredentialRequest("{\"user\":{\"id\":\"u1\",\"displayName\":\"Ann\"}}"));
        assertEquals("u1", passkey.getString("androidx.credentials.BUNDLE_KEY_USER_ID"));
        assertEquals("Ann", passkey.getString("androidx.credentials.BUNDLE_KEY_USER_DISPLAY_NAME"));
        assertEquals(CredentialIcons.PUBLIC_KEY_ICON, iconOf(passkey));

        // A request that is not a passkey request, with an empty bundle and no display name; the
        // test expects the password icon for any such request.
        CreateCredentialRequest other = new CreateCredentialRequest(new CreateCredentialRequest.DisplayInfo("u2", null)) {
            @Override
            public Bundle toBundle() {
                return new Bundle();
            }
        };
        assertEquals(CredentialIcons.PASSWORD_ICON, iconOf(displayInfo(other)));
    }

    @Test
    public void onlyJsonObjectsAreValid() {
        assertTrue(JsonValidator.Companion.isValidJson("{}"));
        // An array, empty input and bare text all count as invalid, so only an object passes.
        assertFalse(JsonValidator.Companion.isValidJson("[]"));
        assertFalse(JsonValidator.Companion.isValidJson(""));
        assertFalse(JsonValidator.Companion.isValidJson("x"));
    }
}

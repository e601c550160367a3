package androidx.credentials.playservices;

/** Test double named like the services' credential screen, which PassKeyManager watches for. */
public class HiddenActivity extends android.app.Activity {
}

/*
 * Drives PassKeyManager against a CredentialManager whose stored passkeys and next errors are set
 * through reflection. Each request is queued on the static create or login executor, and its
 * result reaches IT.observer as callback id, result and sequence id. Results are kept in a
 * thread-safe list because they are delivered from executor threads. The helpers submit an empty
 * task and wait on it so the request queued before it has finished before asserting. setUp clears
 * the static flags and ids and installs the services package that availability depends on.
 */
package com.fenvitix;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.util.Base64;

import androidx.credentials.exceptions.*;
import androidx.credentials.playservices.HiddenActivity;

import com.fenvitix.api.INTLSDK;
import com.fenvitix.api.passkey.INTLPassKeyResult;
import com.fenvitix.core.passkey.PassKeyManager;
import com.fenvitix.tools.IT;

import androidx.credentials.CredentialManager;

import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;

import org.joor.Reflect;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class PassKeyManagerTest {
    /**
     * Left without its closing brace so tests can append either "}" or an excludeCredentials
     * field.
     */
    private static final String REG = "{\"rp\":{\"id\":\"game.example\"},\"user\":{\"id\":\"u1\",\"name\":\"ann\"},\"challenge\":\"c1\"";
    private static final String LOGIN = "{\"rpId\":\"game.example\",\"challenge\":\"c2\"}";
    private final List<Object[]> results = new CopyOnWriteArrayList<>();
    private Activity activity;
    private PassKeyManager pm;

    @Before
    public void setUp() {
        PassKeyManager.cancellationCreatePassKeySignal = null;
        PassKeyManager.cancellationLoginPassKeySignal = null;
        // Chained assignment resets all three static id strings to empty.
        PassKeyManager.CredentialIdForDelete = PassKeyManager.CreateSeqId = PassKeyManager.LoginSeqId = "";
        // Empties the stored passkeys so sign-in finds nothing until a test creates one.
        Reflect.onClass(CredentialManager.class).field("passkeys").call("clear");
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        INTLSDK.initialize(activity);
        IT.observer = (id, r, seq) -> results.add(new Object[]{id, r, seq});
        PackageInfo gms = new PackageInfo();
        gms.packageName = "com.google.android.gms";
        // Installing this package is what makes isPassKeyAvailable return true in these tests.
        shadowOf(activity.getPackageManager()).installPackage(gms);
        pm = new PassKeyManager();
    }

    private INTLPassKeyResult create(String json) throws Exception {
        pm.createPassKey(json, "s1", "q1");
        // Waiting on an empty task queued after the request lets the request's callback run first.
        PassKeyManager.createPassKeyExecutors.submit(() -> { }).get();
        return last(2505, "q1");
    }

    private INTLPassKeyResult login(String credentialId) throws Exception {
        pm.loginPassKey(LOGIN, "s2", credentialId, "q2");
        PassKeyManager.loginPassKeyExecutors.submit(() -> { }).get();
        return last(2506, "q2");
    }

    private INTLPassKeyResult last(int callbackId, String seq) {
        // Only the newest result is checked, and it must carry the expected callback id and
        // sequence.
        Object[] r = results.get(results.size() - 1);
        assertEquals(callbackId, r[0]);
        assertEquals(seq, r[2]);
        return (INTLPassKeyResult) r[1];
    }

    private static void assertResult(INTLPassKeyResult r, int method, int ret, int third) {
        assertEquals(method, r.method_id_);
        assertEquals(ret, r.ret_code_);
        assertEquals(third, r.third_code_);
    }

    private static String clientData(JSONObject response) throws Exception {
        // clientDataJSON is URL-safe Base64, decoded here to look at the challenge and type
        // inside.
        return new String(Base64.decode(response.getJSONObject("response").getString("clientDataJSON"), Base64.URL_SAFE));
    }

    @Test
    public void availabilityFollowsServicesPackage() {
        assertTrue(pm.isPassKeyAvailable());
        shadowOf(activity.getPackageManager()).removePackage("com.google.android.gms");
        assertFalse(pm.isPassKeyAvailable());
    }

    @Test
    public void createThenSignIn() throws Exception {
        INTLPassKeyResult created = create(REG + "}");
        assertResult(created, 2406, 0, 0);
        assertEquals("s1", created.session_id_);
        JSONObject c = new JSONObject(created.response_json_);
        assertTrue(clientData(c).contains("\"challenge\":\"c1\""));
        // The working flag is cleared once the create answer has been delivered.
        assertFalse(PassKeyManager.PassKeyManagerWorking);

        // An empty credential id means an ordinary sign-in, answered with method 2407.
        INTLPassKeyResult signedIn = login("");
        assertResult(signedIn, 2407, 0, 0);
        assertEquals("s2", signedIn.session_id_);
        JSONObject g = new JSONObject(signedIn.response_json_);
        // Signing in returns the credential just created, with the user handle "u1" taken from
        // REG.
        assertEquals(c.getString("id"), g.getString("id"));
        assertEquals("u1", g.getJSONObject("response").getString("userHandle"));
        assertTrue(clientData(g).contains("webauthn.get"));
    }

    @Test
    public void deleteFlowLimitsSignInToTheCredentialId() throws Exception {
        String id = new JSONObject(create(REG + "}").response_json_).getString("id");
        // A non-empty credential id switches the answer to method 2408 and limits sign-in to that
        // id. An unknown id fails with ret 3 and third code 10090.
        assertResult(login(id), 2408, 0, 0);
        assertResult(login("unknown"), 2408, 3, 10090);
    }

    @Test
    public void createErrorsAreMapped() throws Exception {
        String id = new JSONObject(create(REG + "}").response_json_).getString("id");
        // Excluding the id just created fails with 10088. JSON with no rp section fails with
        // 10089.
        assertResult(create(REG + ",\"excludeCredentials\":[{\"id\":\"" + id + "\"}]}"), 2406, 3, 10088);
        assertResult(create("{\"user\":{\"id\":\"u1\"}}"), 2406, 3, 10089);
        // A JSON array is rejected synchronously on the calling thread instead of through a
        // callback.
        assertThrows(IllegalArgumentException.class, () -> pm.createPassKey("[1]", "s1", "q1"));

        // Each row holds an exception for the fake manager to throw next, the expected ret code
        // and the expected third code.
        Object[][] injected = {
                {new CreateCredentialUnsupportedException(), 3, 10087},
                {new CreateCredentialInterruptedException("i"), 3, 10089},
                {new CreateCredentialCustomException("c"), 3, 10089},
                {new CreateCredentialCancellationException(), 2, 10089},
                {new androidx.credentials.exceptions.publickeycredential.CreatePublicKeyCredentialDomException("Cancelled by user"), 2, 10089}};
        for (Object[] c : injected) {
            Reflect.onClass(CredentialManager.class).set("nextCreateError", c[0]);
            INTLPassKeyResult r = create(REG + "}");
            assertResult(r, 2406, (int) c[1], (int) c[2]);
            // Cancellations (ret 2), including the DOM error "Cancelled by user", carry no
            // message. Every other error reports "ClassName_message".
            assertEquals((int) c[1] == 2 ? null : c[0].getClass().getName() + "_" + ((Exception) c[0]).getMessage(), r.third_msg_);
        }
        shadowOf(activity.getPackageManager()).removePackage("com.google.android.gms");
        // Without the services package, create fails with 10087, the same code as an unsupported
        // error.
        assertResult(create(REG + "}"), 2406, 3, 10087);
    }

    @Test
    public void signInErrorsAreMapped() throws Exception {
        // With no stored passkey, sign-in fails with 10090.
        assertResult(login(""), 2407, 3, 10090);
        Reflect.onClass(CredentialManager.class).set("nextGetError", new GetCredentialCancellationException());
        assertResult(login(""), 2407, 2, 10089);
        Reflect.onClass(CredentialManager.class).set("nextGetError", new GetCredentialUnsupportedException());
        assertResult(login(""), 2407, 3, 10087);
        Reflect.onClass(CredentialManager.class).set("nextGetError", new GetCredentialInterruptedException("i"));
        INTLPassKeyResult r = login("");
        assertResult(r, 2407, 3, 10089);
        assertEquals(GetCredentialInterruptedException.class.getName() + "_i", r.third_msg_);
        shadowOf(activity.getPackageManager()).removePackage("com.google.android.gms");
        assertResult(login(""), 2407, 3, 10087);
    }

    /** Holds the executor until the latch is counted down, so that a request stays in flight. */
    private static CountDownLatch hold(ExecutorService executor) {
        // Occupying the executor with a blocked task keeps the next request queued until the latch
        // opens.
        CountDownLatch latch = new CountDownLatch(1);
        executor.execute(() -> {
            try {
                latch.await();
            } catch (InterruptedException ignored) {
            }
        });
        return latch;
    }

    /** The credential screen the last request started, opened. */
    private ActivityController<HiddenActivity> screen() {
        Intent shown = shadowOf(activity).getNextStartedActivity();
        // Each request opens HiddenActivity, so its intent is rebuilt here into a running
        // activity.
        assertEquals(HiddenActivity.class.getName(), shown.getComponent().getClassName());
        return Robolectric.buildActivity(HiddenActivity.class, shown).setup();
    }

    /** Runs the request with its screen open; once answered, the screen has closed. */
    private void answeredOnScreen(ExecutorService executor, Callable<?> request) throws Exception {
        CountDownLatch held = hold(executor);
        request.call();
        ActivityController<HiddenActivity> shown = screen();
        // Released only after the screen is open, so the answer arrives while it is showing.
        held.countDown();
        executor.submit(() -> { }).get();
        // The screen finishes through work posted to the main looper, so the looper is idled
        // before checking.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shown.get().isFinishing());
        shown.destroy();
    }

    @Test
    public void cancelByClosedCredentialScreenAndBySignal() throws Exception {
        // Closed while the request is in flight: a cancel, and no answer after it.
        CountDownLatch create = hold(PassKeyManager.createPassKeyExecutors);
        pm.createPassKey(REG + "}", "s1", "q1");
        // Destroying the screen before the held request runs must produce a cancel result (ret 2).
        screen().destroy();
        create.countDown();
        PassKeyManager.createPassKeyExecutors.submit(() -> { }).get();
        assertResult(last(2505, "q1"), 2406, 2, 10089);
        CountDownLatch login = hold(PassKeyManager.loginPassKeyExecutors);
        pm.loginPassKey(LOGIN, "s2", "", "q2");
        screen().destroy();
        login.countDown();
        PassKeyManager.loginPassKeyExecutors.submit(() -> { }).get();
        assertResult(last(2506, "q2"), 2407, 2, 10089);
        assertFalse(PassKeyManager.PassKeyManagerWorking);
        // Both the event id and the working flag return to their idle values after a cancel.
        assertEquals(0, PassKeyManager.eventID);
        // Exactly two results: a cancelled request delivers no later answer.
        assertEquals(2, results.size());

        // Answered: the screen closes and nothing is cancelled.
        answeredOnScreen(PassKeyManager.createPassKeyExecutors, () -> { pm.createPassKey(REG + "}", "s1", "q1"); return null; });
        assertResult(last(2505, "q1"), 2406, 0, 0);
        answeredOnScreen(PassKeyManager.loginPassKeyExecutors, () -> { pm.loginPassKey(LOGIN, "s2", "", "q2"); return null; });
        assertResult(last(2506, "q2"), 2407, 0, 0);
        assertEquals(4, results.size());

        // Closed after the answer was handed on, before the flags were cleared: the answer alone.
        CountDownLatch answered = new CountDownLatch(1);
        CountDownLatch closed = new CountDownLatch(1);
        // Blocks inside the first delivery until the screen is closed, to put the close between
        // the answer and the clearing of the flags.
        IT.observer = (id, r, seq) -> {
            results.add(new Object[]{id, r, seq});
            if (answered.getCount() > 0) {
                answered.countDown();
                try {
                    closed.await();
                } catch (InterruptedException ignored) {
                }
            }
        };
        pm.createPassKey(REG + "}", "s1", "q1");
        // Waits until the answer has been handed to the observer before closing the screen.
        answered.await();
        screen().destroy();
        closed.countDown();
        PassKeyManager.createPassKeyExecutors.submit(() -> { }).get();
        // Still five results: closing the screen at that point added no cancel.
        assertEquals(5, results.size());
        assertResult(last(2505, "q1"), 2406, 0, 0);

        // The create signal is still set from the last request, and cancelling it now delivers a
        // cancel result for "q1".
        PassKeyManager.cancellationCreatePassKeySignal.cancel();
        assertResult(last(2505, "q1"), 2406, 2, 10089);
    }
}

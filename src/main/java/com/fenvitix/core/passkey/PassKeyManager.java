/*
 * Runs passkey creation and sign-in through Android Credential Manager and reports outcomes
 * through IT.onPluginRetCallback. createPassKey and loginPassKey save the caller's ids in static
 * fields, mark the operation in flight with eventID and PassKeyManagerWorking, and pass the
 * request with a per-kind cancellation signal and single-thread executor. Results arrive on that
 * executor and go to the success or failure handlers, which build an INTLPassKeyResult. Cancels go
 * to handleCreateCancel or handleSignInCancel, including the case where onActivityDestroyed sees
 * the credential screen close. All state is static, so every instance shares it, and
 * configPassKey, run by the constructor, must precede either operation.
 */
package com.fenvitix.core.passkey;

import androidx.credentials.CreateCredentialResponse;
import androidx.credentials.CreatePublicKeyCredentialRequest;
import androidx.credentials.CreatePublicKeyCredentialResponse;
import androidx.credentials.Credential;
import androidx.credentials.CredentialManager;
import androidx.credentials.CredentialManagerCallback;
import androidx.credentials.GetCredentialRequest;
import androidx.credentials.GetCredentialResponse;
import androidx.credentials.GetPublicKeyCredentialOption;
import androidx.credentials.PublicKeyCredential;

import android.app.Activity;
import android.app.Application;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.CancellationSignal;

import androidx.annotation.NonNull;
import androidx.credentials.exceptions.CreateCredentialCancellationException;
import androidx.credentials.exceptions.CreateCredentialCustomException;
import androidx.credentials.exceptions.CreateCredentialException;
import androidx.credentials.exceptions.CreateCredentialInterruptedException;
import androidx.credentials.exceptions.CreateCredentialProviderConfigurationException;
import androidx.credentials.exceptions.CreateCredentialUnknownException;
import androidx.credentials.exceptions.CreateCredentialUnsupportedException;
import androidx.credentials.exceptions.GetCredentialCancellationException;
import androidx.credentials.exceptions.GetCredentialCustomException;
import androidx.credentials.exceptions.GetCredentialException;
import androidx.credentials.exceptions.GetCredentialInterruptedException;
import androidx.credentials.exceptions.GetCredentialProviderConfigurationException;
import androidx.credentials.exceptions.GetCredentialUnknownException;
import androidx.credentials.exceptions.GetCredentialUnsupportedException;
import androidx.credentials.exceptions.NoCredentialException;
import androidx.credentials.exceptions.publickeycredential.CreatePublicKeyCredentialDomException;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.fenvitix.api.INTLResult;
import com.fenvitix.api.INTLSDK;
import com.fenvitix.api.passkey.INTLPassKeyResult;
import com.fenvitix.foundation.INTLLog;
import com.fenvitix.tools.IT;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Listens to Application lifecycle events so it can notice the credential screen being destroyed.
 * Every other callback only logs.
 */
public class PassKeyManager implements Application.ActivityLifecycleCallbacks {
    /**
     * Set just before each async call and cleared after its handler returns. It is volatile
     * because the executor threads write it and the lifecycle callback thread reads it.
     */
    public static volatile boolean PassKeyManagerWorking = false;         // login or create pass key is activity working
    public static volatile int eventID = 0;                            // 1 create pass key   2 login pass key
    /**
     * Ids from the latest createPassKey call. Every create result is sent with CreateSeqId, and
     * success also carries CreateSessionId. A second call before the first finishes overwrites
     * them.
     */
    public static String CreateSeqId = "";
    /**
     * Non-empty only when the latest loginPassKey call named a credential, and every sign-in
     * result then uses method id 2408 instead of 2407. It keeps its value until the next
     * loginPassKey call.
     */
    public static String CredentialIdForDelete = "";
    public static String CreateSessionId = "";
    /**
     * Ids from the latest loginPassKey call, used by sign-in results the same way the create ids
     * are used by create results.
     */
    public static String LoginSeqId = "";
    public static String LoginSessionId = "";
    /**
     * Created once from the application context and shared by every instance.
     */
    public static CredentialManager credentialManager;
    /**
     * Each signal is created once, and its cancel listener reports a cancel for its own operation
     * kind. The same signal object is passed to every call of that kind.
     */
    public static CancellationSignal cancellationLoginPassKeySignal;
    public static CancellationSignal cancellationCreatePassKeySignal;
    /**
     * Credential Manager delivers results on these single-thread executors. onActivityDestroyed
     * queues its check on the same one, so the two never run at once.
     */
    public static ExecutorService loginPassKeyExecutors;
    public static ExecutorService createPassKeyExecutors;
    /**
     * Substring looked for in a DOM exception message to treat a create failure as a user cancel.
     */
    public static final String CancelledByUser = "Cancelled by user";

    /**
     * Either of these substrings in a DOM exception message marks a create failure as an already
     * registered credential, reported with third_code_ 10088.
     */
    public static final String RegisterAnAuthenticatorContainsAlreadyRegisteredRelyingParty = "The user attempted to register an authenticator that contains one of the credentials already registered with the relying party";
    public static final String OneOfTheExcludedCredentialsExistOnTheLocalDevice = "One of the excluded credentials exists on the local device";
    /**
     * Matched with contains against Class.toString, which puts "class " before the name, so an
     * exact comparison would not match.
     */
    public static final String GoogleCredenticalClassName = "androidx.credentials.playservices.HiddenActivity";

    /**
     * Each construction runs configPassKey, which also registers this instance for lifecycle
     * callbacks.
     */
    public PassKeyManager() {
        INTLLog.i("PassKeyManager initialize start");
        configPassKey();
    }

    /**
     * Creates the shared manager, signals and executors lazily and reuses any already present,
     * then resets the in-flight flags. It dereferences INTLSDK.getActivity(), so an activity must
     * exist.
     */
    public void configPassKey() {
        // 配置凭证管理器和异步操作信号
        if (credentialManager == null ) {
            credentialManager = CredentialManager.Companion.create(INTLSDK.getActivity().getApplicationContext());
        }
        if (cancellationLoginPassKeySignal == null) {
            cancellationLoginPassKeySignal = new CancellationSignal();
            cancellationLoginPassKeySignal.setOnCancelListener(() -> {
                handleSignInCancel();
            });
        }
        if (cancellationCreatePassKeySignal == null) {
            cancellationCreatePassKeySignal = new CancellationSignal();
            cancellationCreatePassKeySignal.setOnCancelListener(() -> {
                handleCreateCancel();
            });
        }

        // 创建线程池
        if (createPassKeyExecutors == null) {
            createPassKeyExecutors = Executors.newSingleThreadExecutor();
        }
        if (loginPassKeyExecutors == null) {
            loginPassKeyExecutors = Executors.newSingleThreadExecutor();
        }

         // 在Android生命周期回调中处理取消
        eventID = 0;
        // Because the fields are static, this also clears an in-flight marker left by an earlier
        // instance.
        PassKeyManagerWorking = false;
        Application application = INTLSDK.getActivity().getApplication();
        // Without the Application this instance gets no lifecycle callbacks, so a closed
        // credential screen produces no cancel report from it.
        if (application != null){
            application.registerActivityLifecycleCallbacks(this);
        }
    }

    /**
     * Starts an async passkey registration from the server's request JSON regRsp. The ids and
     * flags are set before the call because the result and cancel paths read them as soon as the
     * request is handed over.
     */
    public void createPassKey(String regRsp, String sessionId, String seqId) throws PackageManager.NameNotFoundException {
        INTLLog.i("[PassKey] createPassKey reg_rsp = " + regRsp + ", session_id = " + sessionId + ", seq_id = " + seqId);
        CreateSeqId = seqId;
        CreateSessionId = sessionId;
        CreatePublicKeyCredentialRequest createPublicKeyCredentialRequest = new CreatePublicKeyCredentialRequest(regRsp);
        eventID = 1;
        PassKeyManagerWorking = true;
        credentialManager.createCredentialAsync(
                INTLSDK.getActivity(),
                createPublicKeyCredentialRequest,
                cancellationCreatePassKeySignal,
                createPassKeyExecutors,
                new CredentialManagerCallback<CreateCredentialResponse, CreateCredentialException>() {
                    @Override
                    public void onError(@NonNull CreateCredentialException e) {
                        handleCreateFailure(e);
                        // Flags are cleared only after the handler has reported, so a
                        // destroyed-activity check queued behind this callback sees the operation
                        // as finished.
                        eventID = 0;
                        PassKeyManagerWorking = false;
                    }

                    @Override
                    public void onResult(CreateCredentialResponse createCredentialResponse) {
                        handleCreateSuccess(createCredentialResponse);
                        eventID = 0;
                        PassKeyManagerWorking = false;
                    }
                }
                );
    }

    /**
     * Reports a user cancel of creation with ret_code_ 2 and third_code_ 10089, under callback id
     * 2505 with CreateSeqId. It is reached from the cancel signal, from handleCreateFailure and
     * from onActivityDestroyed.
     */
    public void handleCreateCancel() {
        INTLLog.i("[PassKey] handleCreateCancel");
        INTLResult result = new INTLPassKeyResult();
        result.method_id_ = 2406;
        result.ret_code_ = 2;
        result.third_code_ = 10089;
        IT.onPluginRetCallback(2505, result, CreateSeqId);
    }

    /**
     * Maps a create exception to a failure with ret_code_ 3, third_code_ 10089 by default and
     * third_msg_ from formatThirdMsg. Errors that count as cancels go to handleCreateCancel
     * instead, and no failure is sent for them.
     */
    public void handleCreateFailure(CreateCredentialException e) {
        INTLLog.i("[PassKey] handleCreateFail Unexpected exception type " + e.getClass().getName() + ", message = " + e.getMessage());
        INTLResult result = new INTLPassKeyResult();
        result.method_id_ = 2406;
        result.ret_code_ = 3;
        result.third_msg_ = formatThirdMsg(e);
        result.third_code_ = 10089;

        // DOM errors are classified by message text. For example, a message with the
        // excluded-credentials sentence gets 10088 and is reported. A message containing Cancelled
        // by user goes to handleCreateCancel, even if the 10088 check matched first.
        if (e instanceof  CreatePublicKeyCredentialDomException) {
            String message = e.getMessage();
            if (message != null && (message.contains(OneOfTheExcludedCredentialsExistOnTheLocalDevice)
                    || message.contains(RegisterAnAuthenticatorContainsAlreadyRegisteredRelyingParty))) {
                result.third_code_ = 10088;
            }
            if (message != null && message.contains(CancelledByUser)) {
                handleCreateCancel();
                return;
            }
        } else if (e instanceof CreateCredentialCancellationException) {
            handleCreateCancel();
            return;
        } else if (e instanceof CreateCredentialInterruptedException) {
        } else if (e instanceof CreateCredentialProviderConfigurationException) {
            // Provider configuration and unsupported errors share 10087, while interrupted,
            // unknown and custom errors keep 10089.
            result.third_code_ = 10087;
        } else if (e instanceof CreateCredentialUnknownException) {
        } else if (e instanceof CreateCredentialCustomException) {
        } else if (e instanceof CreateCredentialUnsupportedException) {
            result.third_code_ = 10087;
        }
        IT.onPluginRetCallback(2505, result, CreateSeqId);
    }

    /**
     * Joins the fully qualified class name, an underscore and the message. A null message appears
     * as the text null.
     */
    private String formatThirdMsg(Exception e) {
        return e.getClass().getName() + "_" + e.getMessage();
    }

    /**
     * Only a public-key response counts as success and carries the registration JSON and
     * CreateSessionId. Any other response type falls through to a failure built from a new
     * CreateCredentialUnknownException.
     */
    public void handleCreateSuccess(CreateCredentialResponse createCredentialResponse) {
        INTLLog.i("[PassKey] handleCreateSuccess");
        if (createCredentialResponse instanceof CreatePublicKeyCredentialResponse) {
            CreatePublicKeyCredentialResponse response = (CreatePublicKeyCredentialResponse) createCredentialResponse;
            String responseJson = response.getResponseJson();
            INTLLog.i("[PassKey] createPassKey CreatePublicKeyCredentialResponse responseJson = " + responseJson);
            INTLPassKeyResult result = new INTLPassKeyResult();
            result.method_id_ = 2406;
            result.ret_code_ = 0;
            result.third_code_ = 0;
            result.response_json_ = responseJson;
            result.session_id_ = CreateSessionId;
            IT.onPluginRetCallback(2505, result, CreateSeqId);
            return;
        } else {
            // This is an error. Shouldn't land here.
        }
        handleCreateFailure(new CreateCredentialUnknownException());
    }

    /**
     * Sign-in cancels use callback id 2506 with LoginSeqId. The method id is 2408 when the last
     * login named a credential and 2407 otherwise.
     */
    public void handleSignInCancel() {
        INTLLog.i("[PassKey] handleSignInCancel");
        INTLResult result = new INTLPassKeyResult();
        int methodId;
        if (CredentialIdForDelete.length() > 0) {
            methodId = 2408;

        } else {
            methodId = 2407;
        }
        result.method_id_ = methodId;
        result.ret_code_ = 2;
        result.third_code_ = 10089;
        IT.onPluginRetCallback(2506, result, LoginSeqId);
    }

    /**
     * Follows the handleCreateFailure scheme for sign-in, with the method id chosen as in
     * handleSignInCancel. Here only GetCredentialCancellationException becomes a cancel, and no
     * message text is checked.
     */
    public void handleSignInFailure(GetCredentialException e) {
        INTLLog.i("[PassKey] handleSignInFailure Unexpected exception type " + e.getClass().getName() + ", message = " + e.getMessage());
        INTLResult result = new INTLPassKeyResult();
        int methodId;
        if (CredentialIdForDelete.length() > 0) {
            methodId = 2408;

        } else {
            methodId = 2407;
        }

        result.method_id_ = methodId;
        result.ret_code_ = 3;

        result.third_msg_ = formatThirdMsg(e);

        result.third_code_ = 10089;
        if (e instanceof GetCredentialCancellationException) {
            handleSignInCancel();
            return;
        } else if (e instanceof GetCredentialInterruptedException) {
        } else if (e instanceof GetCredentialProviderConfigurationException) {
            result.third_code_ = 10087;
        } else if (e instanceof GetCredentialUnknownException) {
        } else if (e instanceof GetCredentialCustomException) {
        } else if (e instanceof GetCredentialUnsupportedException) {
            result.third_code_ = 10087;
        } else if (e instanceof NoCredentialException) {
            // A missing credential gets its own code 10090, distinct from the 10087 used for
            // configuration and unsupported errors.
            result.third_code_ = 10090;
        }

        IT.onPluginRetCallback(2506, result, LoginSeqId);
    }

    /**
     * Success requires a PublicKeyCredential, whose assertion JSON is reported together with
     * LoginSessionId. Any other credential type becomes a failure built from a new
     * GetCredentialUnknownException, so the caller still gets a result.
     */
    public void handleSignInSuccess(GetCredentialResponse getCredentialResponse) {
        INTLLog.i("[PassKey] handleSignInSuccess");
        Credential credential = getCredentialResponse.getCredential();
        if (credential instanceof PublicKeyCredential) {
            PublicKeyCredential cred = (PublicKeyCredential) credential;
            String responseJson = cred.getResponseJson();
            INTLLog.i("[PassKey] loginPassKey PublicKeyCredential responseJson = " + responseJson);
            INTLPassKeyResult result = new INTLPassKeyResult();
            int methodId;
            if (CredentialIdForDelete.length() > 0) {
                methodId = 2408;

            } else {
                methodId = 2407;
            }
            result.method_id_ = methodId;
            result.ret_code_ = 0;
            result.third_code_ = 0;
            result.response_json_ = responseJson;
            result.session_id_ = LoginSessionId;
            IT.onPluginRetCallback(2506, result, LoginSeqId);
            return;
        } else {
            // This is an error. Shouldn't land here.
        }
        handleSignInFailure(new GetCredentialUnknownException());
    }

    /**
     * True only on API 28 (Android P) or later with Google Play services reporting SUCCESS. For
     * example, API 30 with services missing gives false, and so does API 27 with services present.
     */
    public boolean isPassKeyAvailable() {
        boolean isSystemVersionSupports = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P;
        boolean isGooglePlayServicesAvailable = checkGooglePlayServicesAvailable() == ConnectionResult.SUCCESS;


        INTLLog.i("[PassKey] isSystemVersionSupports=" + isSystemVersionSupports +
                ", isGooglePlayServicesAvailable=" + isGooglePlayServicesAvailable);

        if (isSystemVersionSupports && isGooglePlayServicesAvailable) {
            return  true;
        }
        return false;
    }

     /**
     *login passkey
     * @throws PackageManager.NameNotFoundException
     */
    public void loginPassKey(String loginRsp, String sessionId, String credentialId, String seqId) throws PackageManager.NameNotFoundException {
        INTLLog.i("[PassKey] loginPassKey login_rsp = " + loginRsp + ", session_id = " + sessionId + ", credential_id = " + credentialId + ", seq_id = " + seqId);
        // The ids are stored before the request is built. CredentialIdForDelete then decides the
        // method id of each sign-in result for this call.
        LoginSeqId = seqId;
        CredentialIdForDelete = credentialId;
        LoginSessionId = sessionId;
        // With a credential id, allowCredentials in the request JSON is replaced by a single
        // public-key entry for that id with transports internal and hybrid. For example, a request
        // listing two allowed ids ends up listing just the given one, and the other fields stay
        // unchanged.
        if (credentialId.length() > 0) {
            try {
                JSONObject jsonObject = new JSONObject(loginRsp);
                JSONObject allowCredentialsObject = new JSONObject();
                allowCredentialsObject.put("id", credentialId);
                allowCredentialsObject.put("type", "public-key");
                JSONArray transportsArray = new JSONArray();
                transportsArray.put("internal");
                transportsArray.put("hybrid");
                allowCredentialsObject.put("transports", transportsArray);
                JSONArray resultArray = new JSONArray();
                resultArray.put(allowCredentialsObject);
                jsonObject.put("allowCredentials", resultArray);
                loginRsp = jsonObject.toString();
                INTLLog.i("[PassKey] loginPassKey after add credential_id login_rsp = " + loginRsp + ", session_id = " + sessionId + ", credential_id = " + credentialId );
            } catch (JSONException e) {
                e.printStackTrace();
                INTLLog.w("[PassKey] credential_id add into login_rsp fail message = " + e.getMessage());
            }
        }

        GetPublicKeyCredentialOption getPublicKeyCredentialOption =
                new GetPublicKeyCredentialOption(loginRsp);
        // Prefers credentials that are immediately available. With none, Credential Manager can
        // fail with NoCredentialException, which handleSignInFailure maps to 10090.
        GetCredentialRequest getCredRequest = new GetCredentialRequest.Builder()
                .addCredentialOption(getPublicKeyCredentialOption)
                .setPreferImmediatelyAvailableCredentials(true)
                .build();
        // eventID 2 makes onActivityDestroyed queue its check on the login executor and report
        // through handleSignInCancel.
        eventID = 2;
        PassKeyManagerWorking = true;
        credentialManager.getCredentialAsync(
                INTLSDK.getActivity(),
                getCredRequest,
                cancellationLoginPassKeySignal,
                loginPassKeyExecutors,
                new CredentialManagerCallback<GetCredentialResponse, GetCredentialException>() {
                    @Override
                    public void onError(@NonNull GetCredentialException e) {
                        handleSignInFailure(e);
                        eventID = 0;
                        PassKeyManagerWorking = false;
                    }

                    @Override
                    public void onResult(GetCredentialResponse result) {
                        handleSignInSuccess(result);
                        eventID = 0;
                        PassKeyManagerWorking = false;
                    }

                }
                );
    }

    /**
     * Returns the Play services status code. With no activity to take a context from, it returns a
     * non-SUCCESS default, so isPassKeyAvailable then gives false.
     */
    private int checkGooglePlayServicesAvailable() {
        int result = 9;
        if (INTLSDK.getActivity() != null) {
            result = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(INTLSDK.getActivity().getApplicationContext());
        } else {
            INTLLog.i("Google Play Services check skipped: Activity is null");
        }

        if (result != ConnectionResult.SUCCESS) {
            INTLLog.i("Google Play Services not available: " + result);
        }
        return result;
    }

    /**
     * Fires for every activity of the application, the credential screen included, and only logs
     * the class.
     */
    @Override
    public void onActivityCreated(@NonNull Activity activity, Bundle bundle) {
        INTLLog.i("PassKeyManager onActivityCreated activity = " + activity.getClass().toString());
    }

    @Override
    public void onActivityStarted(@NonNull Activity activity) {
        INTLLog.i("PassKeyManager onActivityStarted activity = " + activity.getClass().toString());
    }

    @Override
    public void onActivityResumed(@NonNull Activity activity) {
        INTLLog.i("PassKeyManager onActivityResumed activity = " + activity.getClass().toString());
    }

    @Override
    public void onActivityPaused(@NonNull Activity activity) {
        INTLLog.i("PassKeyManager onActivityPaused activity = " + activity.getClass().toString());
    }

    @Override
    public void onActivityStopped(@NonNull Activity activity) {
        INTLLog.i("PassKeyManager onActivityStopped activity = " + activity.getClass().toString());
    }

    @Override
    public void onActivitySaveInstanceState(@NonNull Activity activity, @NonNull Bundle bundle) {
        INTLLog.i("PassKeyManager onActivitySaveInstanceState activity = " + activity.getClass().toString());
    }

    @Override
    public void onActivityDestroyed(@NonNull Activity activity) {
        INTLLog.i("PassKeyManager onActivityDestroyed activity = " + activity.getClass().toString());
        // The credential activity can be destroyed without a result callback. While an operation
        // is in flight, this reports a cancel of the matching kind and clears the flags. The check
        // runs on the operation's executor, after any result the screen handed on before closing,
        // so that result is the only one.
        if (PassKeyManagerWorking && activity.getClass().toString().contains(GoogleCredenticalClassName)) {
            (eventID == 1 ? createPassKeyExecutors : loginPassKeyExecutors).execute(() -> {
                // Checked again on the executor, because a result callback queued earlier on this
                // thread may already have reported and cleared the flag.
                if (!PassKeyManagerWorking) {
                    return;
                }
                INTLLog.i("PassKeyManager onActivityDestroyed come here");
                // Any eventID other than 1 or 2 reports nothing but still clears both flags.
                if (eventID == 1) {   // create
                    handleCreateCancel();
                } else if (eventID == 2) {  // login
                    handleSignInCancel();
                }
                eventID = 0;
                PassKeyManagerWorking = false;
            });
        }
    }
}

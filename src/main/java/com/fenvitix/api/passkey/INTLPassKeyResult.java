package com.fenvitix.api.passkey;

import com.fenvitix.api.INTLResult;

/** A passkey result: the credential response JSON and the session it belongs to. */
public class INTLPassKeyResult extends INTLResult {
    public String response_json_;
    public String session_id_;
}

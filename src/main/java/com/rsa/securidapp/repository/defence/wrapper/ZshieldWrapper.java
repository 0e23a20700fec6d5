/*
 * Static callbacks that pass each detected threat (rooting, debugger, integrity violation) to the
 * shared ThreatCallbackHandler instance. The methods only forward the call and hold no state.
 */
package com.rsa.securidapp.repository.defence.wrapper;

import androidx.annotation.Keep;

import com.selrifen.annotation.FunctionGroup;
import com.selrifen.annotation.SecureCallback;

import security.ThreatCallbackHandler;

/**
 * Secure callback class
 *
 */
@FunctionGroup(name = "obfuscation")
@Keep
public class ZshieldWrapper {

    @FunctionGroup(name = "obfuscation")
    @SecureCallback
    @Keep
    public static void onRooting() {
        ThreatCallbackHandler.INSTANCE.onRootingDetected();
    }

    @FunctionGroup(name = "obfuscation")
    @SecureCallback
    @Keep
    public static void onDebugger() {
        // Takes no arguments, so the handler gets no detail about the detection.
        ThreatCallbackHandler.INSTANCE.onDebuggerDetected();
    }

    @FunctionGroup(name = "obfuscation")
    @SecureCallback
    @Keep
    public static void onIntegrity() {
        ThreatCallbackHandler.INSTANCE.onIntegrityViolated();
    }

}

package com.rsa.mfasecuridlib.authenticator.fido.request;

/**
 * A parsed CTAP 2.0 command: the CTAP status byte to answer with when parsing failed, and the
 * SDK's status code (0 when the request can be answered).
 */
public class CTAP20Request {
    private final byte ctapStatusCode;
    private final int status;

    public CTAP20Request(byte ctapStatusCode, int status) {
        this.ctapStatusCode = ctapStatusCode;
        this.status = status;
    }

    public byte getCtapStatusCode() {
        return ctapStatusCode;
    }

    public int getStatus() {
        return status;
    }
}

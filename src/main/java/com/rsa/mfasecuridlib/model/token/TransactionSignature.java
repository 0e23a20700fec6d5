package com.rsa.mfasecuridlib.model.token;

import com.rsa.mfasecuridlib.exception.DecryptFailException;
import com.rsa.mfasecuridlib.exception.EncryptFailException;
import com.rsa.mfasecuridlib.exception.InvalidParameterException;
import com.rsa.mfasecuridlib.exception.TransactionSigningException;
import com.rsa.mfasecuridlib.internal.CryptoProvider;
import com.rsa.mfasecuridlib.internal.Logger;
import com.rsa.mfasecuridlib.internal.SecureBytesWiper;
import com.rsa.mfasecuridlib.internal.SignatureFormatter;
import com.rsa.mfasecuridlib.internal.TransactionSigner;

/**
 * This class is not thread safe.
 *
 */
@SuppressWarnings("UnusedDeclaration")
public class TransactionSignature {

    /*
     * Transaction Data Pattern Constants
     */
    public static final String TDP_VERSION = "tdpVersion";
    public static final String TDP_SERIALNUMBER = "tdpSerialNumber";
    public static final String TDP_TRANSACTIONDATA = "tdpTransactionData";
    public static final String TDP_TRANSACTIONID = "tdpTransactionID";
    public static final String TDP_KEYTIME = "tdpKeytime";

    public static final int SHORT_SIGNATURE_LENGTH = 8;

    public CryptoProvider provider;
    public TransactionSigner signer;

    /**
     * Constructor is used to create TransactionSignature object.
     * @param data the transaction data to sign; if null, no signer is created.
     * @throws EncryptFailException if crypto operation fails.
     * @throws InvalidParameterException if some parameters are invalid.
     */
    public TransactionSignature(byte[] data) throws EncryptFailException, InvalidParameterException {
        // With null data, provider and signer stay null and nothing is loaded; both signature
        // getters call signer.
        if (data != null) {
            // One wiper instance serves as both the exposed provider and the signer's crypto
            // provider.
            SecureBytesWiper wiper = new SecureBytesWiper();
            provider = wiper;
            signer = new TransactionSigner(wiper);
            try {
                signer.load(data);
            } catch (DecryptFailException e) {
                Logger.error("com.rsa.mfasecuridlib.model.token.TransactionSignature", "DecryptFailException", e);
                // A load failure is rethrown as EncryptFailException, keeping the original message
                // and status.
                throw new EncryptFailException(e.getMessage(), e.getStatus());
            }
        }
    }

    /**
     * This method is used to get the short signature
     * @return  short signature
     * @throws TransactionSigningException if crypto operation fails.
     */
    public final String getShortSignature() throws TransactionSigningException {
        String retVal = null;
        try {
            // The signature is computed anew on every call; nothing is cached between calls.
            byte[] sigValue = signer.computeSignature();
            // SHORT_SIGNATURE_LENGTH, which is 8, is the length handed to the formatter.
            retVal = SignatureFormatter.toShortString(sigValue, SHORT_SIGNATURE_LENGTH);
        } catch (DecryptFailException e) {
            Logger.error("com.rsa.mfasecuridlib.model.token.TransactionSignature", "DecryptFailException", e);
            // Both failure types become TransactionSigningException carrying only the status. The
            // message is dropped here, unlike in getLongSignature.
            throw new TransactionSigningException(e.getStatus());
        } catch (InvalidParameterException ex) {
            Logger.error("com.rsa.mfasecuridlib.model.token.TransactionSignature", "InvalidParameterException", ex);
            throw new TransactionSigningException(ex.getStatus());
        }
        return retVal;
    }

    /**
     * This method is used to get the long signature
     * @return long signature
     * @throws TransactionSigningException if crypto operation fails.
     */
    public final byte[] getLongSignature() throws TransactionSigningException {
        byte[] retVal = null;
        try {
            // Returns the raw computed bytes without any formatting.
            retVal = signer.computeSignature();
        } catch (DecryptFailException e) {
            Logger.error("com.rsa.mfasecuridlib.model.token.TransactionSignature", "DecryptFailException", e);
            // Unlike the short form, this keeps both the message and the status.
            throw new TransactionSigningException(e.getMessage(), e.getStatus());
        }
        return retVal;
    }
}

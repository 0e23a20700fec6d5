/*
 * Turns raw authenticator traffic into FIDO results through two pairs of static steps.
 * parseRequest decodes a CTAP byte message or a passkey JSON string into a request object that
 * carries status codes, and generateResponse takes that object back, together with caller-supplied
 * response parameters, and builds the reply. Between the two calls the caller gathers consent and
 * user verification and reports them through the response parameters, so generateResponse must
 * receive the very request parseRequest returned. Both paths share AuthStorage records for relying
 * parties, FIDO users, credentials, authenticators and auth methods, plus Keystore keys whose
 * aliases are the hex form of a credential id. Parse and policy failures come back as status
 * values; master key setup and authenticator loading failures are rethrown as RuntimeException.
 */
package com.rsa.mfasecuridlib.authenticator.method;

import android.content.Context;
import android.util.Base64;

import co.nstant.in.cbor.CborBuilder;
import co.nstant.in.cbor.CborDecoder;
import co.nstant.in.cbor.CborEncoder;
import co.nstant.in.cbor.CborException;
import co.nstant.in.cbor.builder.ArrayBuilder;
import co.nstant.in.cbor.builder.MapBuilder;
import co.nstant.in.cbor.model.DataItem;
import co.nstant.in.cbor.model.MajorType;
import co.nstant.in.cbor.model.Map;
import co.nstant.in.cbor.model.UnsignedInteger;

import com.rsa.mfasecuridlib.authenticator.Authenticator;
import com.rsa.mfasecuridlib.authenticator.fido.FidoMetadata;
import com.rsa.mfasecuridlib.authenticator.fido.FidoRelyingPartyInfo;
import com.rsa.mfasecuridlib.authenticator.fido.FidoUserInfo;
import com.rsa.mfasecuridlib.authenticator.fido.request.CTAP20ClientPinRequest;
import com.rsa.mfasecuridlib.authenticator.fido.request.CTAP20GetAssertionRequest;
import com.rsa.mfasecuridlib.authenticator.fido.request.CTAP20GetInfoRequest;
import com.rsa.mfasecuridlib.authenticator.fido.request.CTAP20GetNextAssertionRequest;
import com.rsa.mfasecuridlib.authenticator.fido.request.CTAP20MakeCredentialRequest;
import com.rsa.mfasecuridlib.authenticator.fido.request.CTAP20ResetRequest;
import com.rsa.mfasecuridlib.authenticator.fido.request.CTAPClientPinSubCommand;
import com.rsa.mfasecuridlib.authenticator.fido.request.CTAP20Request;
import com.rsa.mfasecuridlib.authenticator.fido.request.PasskeyCommand;
import com.rsa.mfasecuridlib.authenticator.fido.request.PasskeyGetAssertionRequest;
import com.rsa.mfasecuridlib.authenticator.fido.request.PasskeyMakeCredentialRequest;
import com.rsa.mfasecuridlib.authenticator.fido.request.PasskeyRequest;
import com.rsa.mfasecuridlib.authenticator.fido.response.CTAPResponse;
import com.rsa.mfasecuridlib.authenticator.fido.response.CTAPResponseParameters;
import com.rsa.mfasecuridlib.authenticator.fido.response.PasskeyResponse;
import com.rsa.mfasecuridlib.authenticator.fido.response.PasskeyResponseParameters;
import com.rsa.mfasecuridlib.exception.DecryptFailException;
import com.rsa.mfasecuridlib.exception.EncryptFailException;
import com.rsa.mfasecuridlib.exception.MfaException;
import com.rsa.mfasecuridlib.internal.AssertionResponseBuilder;
import com.rsa.mfasecuridlib.internal.AttestationResponseBuilder;
import com.rsa.mfasecuridlib.internal.AttestationStatement;
import com.rsa.mfasecuridlib.internal.AttestedCredentialData;
import com.rsa.mfasecuridlib.internal.AuthMethodEntity;
import com.rsa.mfasecuridlib.internal.AuthStorage;
import com.rsa.mfasecuridlib.internal.AuthenticatorData;
import com.rsa.mfasecuridlib.internal.AuthenticatorEntity;
import com.rsa.mfasecuridlib.internal.AuthenticatorGetAssertionRequest;
import com.rsa.mfasecuridlib.internal.AuthenticatorSelection;
import com.rsa.mfasecuridlib.internal.Base64Url;
import com.rsa.mfasecuridlib.internal.CasUser;
import com.rsa.mfasecuridlib.internal.ClientPinData;
import com.rsa.mfasecuridlib.internal.ClientPinHandler;
import com.rsa.mfasecuridlib.internal.ClientPinParser;
import com.rsa.mfasecuridlib.internal.CreateCredentialJson;
import com.rsa.mfasecuridlib.internal.CredProtectFormatter;
import com.rsa.mfasecuridlib.internal.CredProtectPolicy;
import com.rsa.mfasecuridlib.internal.CredentialDescriptor;
import com.rsa.mfasecuridlib.internal.CredentialExtensions;
import com.rsa.mfasecuridlib.internal.CredentialParameterJson;
import com.rsa.mfasecuridlib.internal.CredentialPublicKey;
import com.rsa.mfasecuridlib.internal.CtapContext;
import com.rsa.mfasecuridlib.internal.CtapHandler;
import com.rsa.mfasecuridlib.internal.CtapRequestHandler;
import com.rsa.mfasecuridlib.internal.CurveNames;
import com.rsa.mfasecuridlib.internal.FidoAuthMethod;
import com.rsa.mfasecuridlib.internal.FidoAuthenticator;
import com.rsa.mfasecuridlib.internal.FidoCredential;
import com.rsa.mfasecuridlib.internal.FidoUser;
import com.rsa.mfasecuridlib.internal.FidoUtility;
import com.rsa.mfasecuridlib.internal.GetAssertionHandler;
import com.rsa.mfasecuridlib.internal.GetAssertionJson;
import com.rsa.mfasecuridlib.internal.GetAssertionParams;
import com.rsa.mfasecuridlib.internal.GetAssertionParser;
import com.rsa.mfasecuridlib.internal.Hex;
import com.rsa.mfasecuridlib.internal.KeyContext;
import com.rsa.mfasecuridlib.internal.KeyGenResult;
import com.rsa.mfasecuridlib.internal.KeyManager;
import com.rsa.mfasecuridlib.internal.KeyStoreHelper;
import com.rsa.mfasecuridlib.internal.KeyTypeNames;
import com.rsa.mfasecuridlib.internal.LogHelper;
import com.rsa.mfasecuridlib.internal.Logger;
import com.rsa.mfasecuridlib.internal.MakeCredentialCodec;
import com.rsa.mfasecuridlib.internal.MakeCredentialHandler;
import com.rsa.mfasecuridlib.internal.MakeCredentialParams;
import com.rsa.mfasecuridlib.internal.MakeCredentialRequest;
import com.rsa.mfasecuridlib.internal.MasterKey;
import com.rsa.mfasecuridlib.internal.MessageBuilder;
import com.rsa.mfasecuridlib.internal.NextAssertionHandler;
import com.rsa.mfasecuridlib.internal.OtpAuthMethod;
import com.rsa.mfasecuridlib.internal.OtpAuthProtection;
import com.rsa.mfasecuridlib.internal.PasskeyAttestation;
import com.rsa.mfasecuridlib.internal.PasskeyCreationHandler;
import com.rsa.mfasecuridlib.internal.PasskeyGetAssertionHandler;
import com.rsa.mfasecuridlib.internal.PasskeyMakeRequest;
import com.rsa.mfasecuridlib.internal.PasskeyTags;
import com.rsa.mfasecuridlib.internal.RelyingPartyEntity;
import com.rsa.mfasecuridlib.internal.RelyingPartyInfo;
import com.rsa.mfasecuridlib.internal.RequestFlags;
import com.rsa.mfasecuridlib.internal.ResetHandler;
import com.rsa.mfasecuridlib.internal.RpJsonInfo;
import com.rsa.mfasecuridlib.internal.SecureBytesWiper;
import com.rsa.mfasecuridlib.internal.SecureRandomHolder;
import com.rsa.mfasecuridlib.internal.UserInfo;
import com.rsa.mfasecuridlib.internal.UserJsonInfo;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.PublicKey;
import java.security.interfaces.ECPublicKey;
import java.security.interfaces.RSAPublicKey;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

import org.json.JSONObject;

/**
 * This class provides implementation of fido 2.0 standard
 */
public abstract class FidoKeyAuthMethod extends AuthMethod {

    /**
     * Fido Metadata object
     */
    public FidoMetadata metadata;

    /**
     * Creates FidoKeyAuthMethod object
     *
     * @param metadata Fido metadata
     */
    public FidoKeyAuthMethod(FidoMetadata metadata) {
        // The metadata is kept as given; getFidoMetadata returns this same reference.
        this.metadata = metadata;
    }

    /**
     * Method provides implementation of generation ctap response according to Fido 2.0 Spec
     *
     * @param ctapRequest  is a CTAP20Request
     * @param responseParams is response parameters object
     * @param context is an Application Context object
     * @return instance of CTAPResponse object
     */
    public static CTAPResponse generateResponse(CTAP20Request ctapRequest, CTAPResponseParameters responseParams,
                                                Context context){
        Logger.d("com.rsa.mfasecuridlib.authenticator.method.FidoKeyAuthMethod", "generateResponse", "start");

        // Each branch below assigns ctapResponse once, and the two log calls at the end
        // dereference it, so every new branch must also set it before falling through.
        CTAPResponse ctapResponse = null;
        // CtapContext supplies both the storage and the context given to every handler built in
        // this call, so all of them read and write the same AuthStorage.
        CtapContext ctapContextWrapper = new CtapContext(context);
        AuthStorage storage = ctapContextWrapper.storage;
        Context appContext = ctapContextWrapper.context;
        // Used only for get-assertion and client-PIN requests, which are delegated whole; make
        // credential, next assertion, get info and reset are handled inline below.
        CtapRequestHandler ctapRequestHandler = new CtapRequestHandler(storage, appContext);

        // A null request gets ctap status 1 and detail 5205; its one-byte payload repeats the ctap
        // status, as the other error responses built directly in this method do.
        if(ctapRequest == null){
            ctapResponse = new CTAPResponse((byte) 1, 5205, new byte[]{1});
        } else if ((ctapRequest.getStatus() == 0) &&
                (ctapRequest.getCtapStatusCode() == 0)) {
            // Only requests whose status and ctap status are both zero reach this dispatch, and
            // parseRequest produces such requests only when decoding and its checks succeeded;
            // anything else is echoed back by the final else branch.
            if(ctapRequest instanceof CTAP20MakeCredentialRequest){
                Logger.d("com.rsa.mfasecuridlib.internal.x5","generate make credentials");
                CTAP20MakeCredentialRequest ctap20MakeCredentialRequest = (CTAP20MakeCredentialRequest) ctapRequest;

                // A MasterKey is built fresh for each make-credential call from the Keystore
                // helper and storage. Its encrypt or decrypt failures are not turned into a
                // status: they are rethrown unchecked, so the caller sees an exception instead of
                // a CTAPResponse.
                SecureBytesWiper secureBytesWiper = new SecureBytesWiper();
                KeyStoreHelper keyStoreHelper = new KeyStoreHelper(secureBytesWiper);
                MasterKey masterKey = null;
                try {
                    masterKey = new MasterKey(appContext, keyStoreHelper, storage);
                } catch (EncryptFailException e) {
                    Logger.e("com.rsa.mfasecuridlib.internal.g1","Failed to generate master key", e);
                    throw new RuntimeException(e);
                } catch (DecryptFailException e) {
                    Logger.e("com.rsa.mfasecuridlib.internal.g1","Failed to decrypt master key", e);
                    throw new RuntimeException(e);
                }
                KeyContext keyContext = new KeyContext(masterKey);

                // MakeCredentialHandler supplies the key manager, utility and response factory
                // used for the rest of this branch; its makeCredentialResponse field holds
                // whichever rejection the checks below choose.
                MakeCredentialHandler makeCredentialHandler = new MakeCredentialHandler(storage, keyContext);
                Logger.d("com.rsa.mfasecuridlib.internal.f1", "generateResponse", "start");
                boolean isValidRequest;
                // The consent checks run in a fixed order: missing parameters or a missing AAGUID
                // come first, then cancel, then deny, then the request type. For example,
                // parameters with an AAGUID and both cancel and deny set give 127 with detail
                // 5230, and parameters without an AAGUID give 5222 whatever else they hold.
                if (responseParams != null && responseParams.getAAGUID() != null) {
                    if (responseParams.isCancelOperation()) {
                        makeCredentialHandler.makeCredentialResponse = makeCredentialHandler.createResponse((byte) 127, 5230);
                        isValidRequest = false;
                    } else if (responseParams.isDenyOperation()) {
                        makeCredentialHandler.makeCredentialResponse = makeCredentialHandler.createResponse((byte) 127, 5232);
                        isValidRequest = false;
                    } else if (ctap20MakeCredentialRequest instanceof MakeCredentialRequest) {
                        isValidRequest = true;
                    } else {
                        makeCredentialHandler.makeCredentialResponse = makeCredentialHandler.createResponse((byte) 127, 5223);
                        isValidRequest = false;
                    }
                } else {
                    makeCredentialHandler.makeCredentialResponse = makeCredentialHandler.createResponse((byte) 127, 5222);
                    isValidRequest = false;
                }

                if(!isValidRequest){
                    ctapResponse = makeCredentialHandler.makeCredentialResponse;
                }else {

                    // The statement is filled in stages: format and authenticator data once a key
                    // is chosen, then the signing step, then encoding by the codec.
                    AttestationStatement attestationStatement = new AttestationStatement();

                    MakeCredentialParams requestParams = ((MakeCredentialRequest) ctap20MakeCredentialRequest).params;

                    // flagUV is what the caller reports after checking the user, not what the
                    // platform asked for; it later sets the verification input of buildFlags.
                    boolean flagUV = responseParams.isUVProvided();
                    RequestFlags requestOptions = requestParams.options;
                    boolean uvRequested = requestOptions != null ? requestOptions.userVerification : false;

                    // Verification requested by the platform but not reported as done ends here
                    // with ctap status 39 and detail 5225. The reverse case, verification reported
                    // without being requested, is accepted and still passed on to the flags.
                    if (uvRequested && !flagUV) {
                        ctapResponse = makeCredentialHandler.createResponse((byte) 39, 5225);
                    }
                    else {
                        // The CAS check reads the user id bytes as UTF-8 text and looks up a CAS
                        // user for this rp, first with find and then with findFallback. A null id
                        // fails the check, an id with no CAS user passes, and an id with a CAS
                        // user passes only if an auth method exists for that user's
                        // authenticatorId under the argument 5.
                        byte[] userIdBytes = requestParams.user.id;
                        String rpId = requestParams.rp.id;
                        FidoUtility utility = makeCredentialHandler.utility;
                        boolean validUserForCAS;
                        if (userIdBytes != null) {
                            String userId = new String(userIdBytes, StandardCharsets.UTF_8);
                            Logger.d("com.rsa.mfasecuridlib.internal.v5", "validateUserForCAS", "userId: " + userId);
                            CasUser casUser = utility.storage.casStorage.database.casUserDao().find(userId, rpId);
                            if (casUser == null) {
                                casUser = utility.storage.casStorage.database.casUserDao().findFallback(userId, rpId);
                            }
                            if (casUser != null) {
                                if (utility.storage.authMethods.get(casUser.authenticatorId, 5) == null) {
                                    LogHelper.appendAndLog(MessageBuilder.of("authMethod not found for authenticatorId "),
                                            casUser.authenticatorId, "com.rsa.mfasecuridlib.internal.v5", "validateUserForCAS");
                                    validUserForCAS = false;
                                } else {
                                    Logger.d("com.rsa.mfasecuridlib.internal.v5", "validateUserForCAS", "user is valid for CAS");
                                    validUserForCAS = true;
                                }
                            } else {
                                Logger.d("com.rsa.mfasecuridlib.internal.v5", "validateUserForCAS",
                                        "CAS user not found for userId " + userId);
                                validUserForCAS = true;
                            }
                        } else {
                            Logger.d("com.rsa.mfasecuridlib.internal.v5", "validateUserForCAS", "userId is null");
                            validUserForCAS = false;
                        }

                        if (!validUserForCAS) {
                            // Any failed CAS check ends with ctap status 39 and detail 5231,
                            // before any key, record or attestation is produced.
                            ctapResponse = makeCredentialHandler.createResponse((byte) 39, 5231);
                        }
                        else {
                            // Everything from here to the catch, including key generation,
                            // signing, encoding and record writing, shares one handler: any
                            // exception thrown inside it becomes 127 with detail 5228.
                            try {
                                CredentialExtensions extensions = requestParams.extensions;
                                boolean hmacSecretPresent = false;
                                boolean hmacSecret = extensions.hmacSecret;
                                int credProtectPolicy = extensions.credProtect.policy;
                                Logger.d("com.rsa.mfasecuridlib.internal.f1","credProtect =" + CredProtectFormatter.format(credProtectPolicy));

                                // hmacSecretPresent is true when hmac-secret was requested or the
                                // credProtect policy differs from 1, and it decides whether an
                                // extensions map goes into the authenticator data. For example,
                                // hmacSecret false with policy 2 gives true, while hmacSecret
                                // false with policy 1 gives false.
                                if (!hmacSecret && credProtectPolicy == 1)
                                    hmacSecretPresent = false;
                                else
                                    hmacSecretPresent = true;

                                // The rp id is turned into bytes with getBytes, which uses the
                                // platform default charset, and hashed by the key manager; the
                                // hash is the first field of the authenticator data.
                                byte[] rpIdHash = makeCredentialHandler.keyManager.hash(requestParams.rp.id.getBytes());
                                // The assertion path calls the same helper with the reported
                                // presence and verification in its first two places; here presence
                                // is fixed to true, the third argument is true, and the last
                                // carries the extension indicator computed above.
                                byte flags = makeCredentialHandler.utility.buildFlags(true, flagUV, true, hmacSecretPresent);
                                AuthenticatorData authenticatorData = new AuthenticatorData();
                                authenticatorData.rpIdHash = rpIdHash;
                                // New credentials start with a signature counter of 0 in the
                                // returned data; the passkey assertion path adds one to the stored
                                // counter before each signature.
                                authenticatorData.counter = 0;
                                authenticatorData.flags = flags;

                                AttestedCredentialData attestedCredentialData = new AttestedCredentialData();
                                // The AAGUID comes from the caller's response parameters, already
                                // checked as non-null, not from the request.
                                attestedCredentialData.aaguid = responseParams.getAAGUID();

                                // The rp entity and FIDO user are derived from the parsed params,
                                // and their ids key the credential lookup below, so a second
                                // registration for the same rp and user finds the earlier
                                // credential and replaces it.
                                RelyingPartyEntity rpEntity = makeCredentialHandler.utility.createRelyingPartyEntity(requestParams);
                                FidoUser fidoUser = makeCredentialHandler.utility.createFidoUser(requestParams, rpEntity);
                                RequestFlags requestFlags = requestParams.options;
                                // residentKey is false when options are absent; it is passed on to
                                // createEntityRecords with the other record data.
                                boolean residentKey = requestFlags != null && requestFlags.residentKey;

                                // check if the FIDO Credential exists
                                FidoCredential fidoCredential = storage.fidoCredentials.get(rpEntity.id, fidoUser.id);

                                // if fido credential exists then its key is deleted once replaced
                                String oldCredentialId = null;
                                if (fidoCredential != null) {
                                    // A credential already stored for the same rp and user id has
                                    // its Keystore key removed only after the new one's records
                                    // are written. The stored id is Base64Url, while key aliases
                                    // are the hex form of the raw bytes, so a 16-byte id becomes
                                    // a 32-character alias.
                                    oldCredentialId = Hex.encode(Base64Url.decode(fidoCredential.credentialIdInAuth));
                                } else {
                                    Logger.d("com.rsa.mfasecuridlib.internal.f1", "credential doesn't exist ");
                                }

                                // A random UUID supplies the 16-byte credential id: its most
                                // significant long fills bytes 0 to 7 and its least significant
                                // long bytes 8 to 15, both big-endian as ByteBuffer writes by
                                // default. Hex.encode then gives the 32-character alias under
                                // which the Keystore key is generated, signed with and later
                                // deleted.
                                UUID uuid = UUID.randomUUID();
                                ByteBuffer bb = ByteBuffer.wrap(new byte[16]);
                                bb.putLong(uuid.getMostSignificantBits());
                                bb.putLong(uuid.getLeastSignificantBits());
                                byte[] credentialIdByte = bb.array();
                                String credentialId = Hex.encode(credentialIdByte);


                                // The raw 16 bytes, not the hex or Base64Url forms, go into the
                                // attested credential data, with the length set to 16 alongside.
                                attestedCredentialData.credentialId = credentialIdByte;
                                attestedCredentialData.credentialIdLength = credentialIdByte.length;


                                // keyGenerated records whether any generateKey call succeeded,
                                // independently of which candidate ends up in credentialPublicKey.
                                boolean keyGenerated = false;
                                // last key that failed to generate or has an unsupported public key type
                                CredentialPublicKey lastKey = null;
                                CredentialPublicKey credentialPublicKey = null;
                                // Candidates are tried in the order the platform listed them, and
                                // the first valid one whose key generates with an EC or RSA public
                                // key wins and stops the loop. For example, with an invalid first
                                // descriptor and a valid EC second one, the first is logged and
                                // skipped and the second's x and y fill the key. Every candidate
                                // is generated under the same alias credentialId, with the client
                                // data hash passed to generateKey too.
                                for (CredentialDescriptor credentialDescriptor : requestParams.credentialParameters) {
                                    CredentialPublicKey keyCandidate = new CredentialPublicKey(credentialDescriptor.keyParamType);
                                    // Validity is judged by CredentialPublicKey from the
                                    // descriptor's keyParamType alone; an invalid candidate leaves
                                    // both keyGenerated and lastKey unchanged.
                                    if (keyCandidate.isValid()) {

                                        if (makeCredentialHandler.keyManager.generateKey(credentialId, keyCandidate.keyType, keyCandidate.curve, requestParams.clientDataHash)) {
                                            // The public key is read back from the certificate
                                            // held under the alias, since generateKey returns only
                                            // a success flag.
                                            PublicKey publicKey = makeCredentialHandler.keyManager.getCertificate(credentialId).getPublicKey();
                                            Logger.d("com.rsa.mfasecuridlib.internal.f1", "public key generated ");
                                            if (publicKey instanceof ECPublicKey) {
                                                ECPublicKey ecPublicKey = (ECPublicKey) publicKey;
                                                // toByteArray gives the minimal two's-complement
                                                // form, so a coordinate whose top bit is set gains a
                                                // leading zero byte and one with leading zero bytes
                                                // comes out shorter; the bytes are stored as
                                                // returned.
                                                keyCandidate.x = ecPublicKey.getW().getAffineX().toByteArray();
                                                keyCandidate.y = ecPublicKey.getW().getAffineY().toByteArray();
                                                keyGenerated = true;
                                                credentialPublicKey = keyCandidate;
                                                break;
                                            } else if (publicKey instanceof RSAPublicKey) {
                                                RSAPublicKey rsaPublicKey = (RSAPublicKey) publicKey;
                                                // Modulus and exponent are stored in the same
                                                // BigInteger byte form as the EC coordinates.
                                                keyCandidate.modulus = rsaPublicKey.getModulus().toByteArray();
                                                keyCandidate.exponent = rsaPublicKey.getPublicExponent().toByteArray();
                                                keyGenerated = true;
                                                credentialPublicKey = keyCandidate;
                                                break;
                                            } else {
                                                // A generated key of another type counts as
                                                // generated but is kept only as lastKey, and the
                                                // loop goes on to the next candidate.
                                                keyGenerated = true;
                                                lastKey = keyCandidate;
                                            }
                                        } else {
                                            Logger.d("com.rsa.mfasecuridlib.internal.f1", "key generation failed " + KeyTypeNames.nameOf(keyCandidate.keyType) + "; " + CurveNames.nameOf(keyCandidate.curve));
                                            // A failed generation also becomes lastKey, so lastKey
                                            // holds whichever of these two cases happened most
                                            // recently.
                                            lastKey = keyCandidate;
                                        }
                                    } else {
                                        Logger.d("com.rsa.mfasecuridlib.internal.f1", "key is not valid");
                                    }
                                }
                                // When no candidate produced an EC or RSA key, the last attempted
                                // candidate is used as the credential key.
                                if (credentialPublicKey == null) {
                                    credentialPublicKey = lastKey;
                                }
                                // No successful generation at all, including when every candidate
                                // was invalid, gives ctap status 38 and detail 5226; the 5227 case
                                // is kept separate for a null chosen key.
                                if (!keyGenerated) {
                                    ctapResponse = new CTAPResponse((byte) 38, 5226, new byte[]{38});
                                } else if (credentialPublicKey == null) {
                                    Logger.d("com.rsa.mfasecuridlib.internal.f1", "credentialPublicKey is null");
                                    ctapResponse = new CTAPResponse((byte) 38, 5227, new byte[]{38});
                                } else {
                                    Logger.d("com.rsa.mfasecuridlib.internal.f1", "credentialPublicKey is generated");
                                    attestedCredentialData.credentialPublicKey = credentialPublicKey;
                                    authenticatorData.attestedCredentialData = attestedCredentialData;

                                    // The extensions map exists only when the indicator passed to
                                    // buildFlags is set, so flags and map agree. hmac-secret is
                                    // put with a null value when requested, and credProtect with a
                                    // one-byte array holding the converted policy; policy 1 adds
                                    // no credProtect entry.
                                    if (hmacSecretPresent) {
                                        Logger.d("com.rsa.mfasecuridlib.internal.f1", "hmacSecretPresent here");
                                        HashMap extension = new HashMap<>();
                                        authenticatorData.extensions = extension;
                                        if (hmacSecret) {
                                            extension.put("hmac-secret", null);
                                        }

                                        if (credProtectPolicy != 1) {
                                            byte[] policy = {(byte) CredProtectPolicy.toExtensionValue(credProtectPolicy)};
                                            authenticatorData.extensions.put("credProtect", policy);
                                        }
                                    }

                                    // Serialized only after the attested data and extensions are
                                    // attached, because these same bytes are placed on the
                                    // statement and passed to signing.
                                    byte[] authenticatorDataBytes = authenticatorData.toBytes();
                                    attestationStatement.format = "packed"; //fido format only supported "packed" at this time
                                    attestationStatement.authenticatorData = authenticatorDataBytes;

                                    // Without an attestation key the call ends with 127 and detail
                                    // 5233, after the credential key was already generated; no
                                    // records are written in that case.
                                    if (!makeCredentialHandler.utility.isAttestationKeyPresent()) {
                                        Logger.d("com.rsa.mfasecuridlib.internal.f1", "attestation key is not present");
                                        ctapResponse = new CTAPResponse((byte) 127, 5233, new byte[]{127});
                                    } else {
                                        // The signing step receives the statement, the request
                                        // params, the new key's alias and public key, and the
                                        // exact authenticator data bytes set on the statement
                                        // above, and runs before the statement is encoded.
                                        makeCredentialHandler.utility.signAttestation(attestationStatement, requestParams, credentialId, credentialPublicKey, authenticatorDataBytes);

                                        // The Base64Url form of the raw id is what the records
                                        // store, and it is the form the replacement step decodes
                                        // back to bytes for an existing credential.
                                        String credentialIdString = Base64Url.encode(credentialIdByte, false);
                                        String credRandomString;

                                        // credRandom is 16 bytes from the shared SecureRandom,
                                        // made only when hmac-secret was requested and stored
                                        // Base64Url-encoded with the credential; otherwise null is
                                        // stored.
                                        if (hmacSecret) {
                                            Logger.d("com.rsa.mfasecuridlib.internal.f1","generate credRandom");
                                            byte[] credRandom = new byte[16];
                                            SecureRandomHolder.getInstance().random.nextBytes(credRandom);
                                            credRandomString = Base64Url.encode(credRandom, false);
                                        } else {
                                            credRandomString = null;
                                        }

                                        // MakeCredentialCodec serializes the whole attestation
                                        // statement; parseRequest uses the same codec type to read
                                        // the incoming request.
                                        MakeCredentialCodec codec = new MakeCredentialCodec();
                                        byte[] responseEncoded = codec.encode(attestationStatement);
                                        // The reply is a zero status byte followed by the CBOR
                                        // attestation, so an encoding of 200 bytes gives a
                                        // 201-byte response.
                                        byte[] postResponse = new byte[responseEncoded.length + 1]; //error status added to first byte
                                        postResponse[0] = 0x00;
                                        System.arraycopy(responseEncoded, 0, postResponse, 1, responseEncoded.length);
                                        Logger.d("com.rsa.mfasecuridlib.internal.f1","success response length =" + postResponse.length);

                                        // Records are written only after the response bytes are
                                        // fully built, so an exception while encoding leaves no
                                        // new entity records behind. The existing credential, if
                                        // any, is passed along with its replacement data, and its
                                        // old key is deleted after that.
                                        makeCredentialHandler.utility.createEntityRecords(0, rpEntity, fidoUser,
                                                fidoCredential, residentKey, credentialPublicKey,
                                                credentialIdString, credRandomString, CredProtectPolicy.toExtensionValue(credProtectPolicy));
                                        // The alias deleted here is the hex form computed before
                                        // the new id existed, while the new key lives under its
                                        // own freshly generated alias.
                                        if (oldCredentialId != null) {
                                            makeCredentialHandler.keyManager.deleteKey(oldCredentialId);
                                        }
                                        ctapResponse = new CTAPResponse((byte) 0, 0, postResponse);
                                    }
                                }
                            }catch (Exception e){
                                Logger.e("com.rsa.mfasecuridlib.internal.f1","generateResponse", e);
                                ctapResponse = makeCredentialHandler.createResponse((byte) 127, 5228);
                            }
                        }
                    }
                }
            }
            else if(ctapRequest instanceof CTAP20GetAssertionRequest){
                Logger.d("com.rsa.mfasecuridlib.internal.x5","generate get assertion");
                CTAP20GetAssertionRequest getAssertionRequest = (CTAP20GetAssertionRequest)ctapRequest;
                // Get-assertion requests are answered entirely by CtapRequestHandler from the
                // request and the caller's response parameters.
                ctapResponse = ctapRequestHandler.generateGetAssertionResponse(getAssertionRequest, responseParams);
            }
            else if(ctapRequest instanceof CTAP20GetNextAssertionRequest){
                Logger.d("com.rsa.mfasecuridlib.internal.x5","generate next assertion");
                CTAP20GetNextAssertionRequest nextAssertionRequest = (CTAP20GetNextAssertionRequest)ctapRequest;
                // The handler is built from storage but the request's contents are not read; each
                // next-assertion request gets ctap status 48 with detail 0.
                CtapHandler nextAssertionHandler = new NextAssertionHandler(storage);
                Logger.d(NextAssertionHandler.TAG, "generateResponse", "start");
                ctapResponse = nextAssertionHandler.createResponse((byte) 48, 0);
            }
            else if(ctapRequest instanceof CTAP20GetInfoRequest){
                Logger.d("com.rsa.mfasecuridlib.internal.x5","generate get info");
                CTAP20GetInfoRequest getInfoRequest = (CTAP20GetInfoRequest) ctapRequest;
                new KeyManager();

                // The reply is a CBOR map with integer keys: 1 lists the versions, 2 the
                // extensions, 3 the AAGUID when present, 4 an options map, 5 the maximum message
                // size when positive, and 6 the algorithm list. Keys 1, 2 and 6 are written only
                // for non-empty lists, and all three lists are filled with fixed values here.
                List<String> versions = new ArrayList<String>();
                List<String> extensionList = new ArrayList<String>();
                List<Integer> algsList = new ArrayList<Integer>();

                // responseParams is read without a null check here, so it must be supplied for get
                // info even though parseRequest accepts the command with no payload.
                byte[] aaGuid = responseParams.getAAGUID();
                versions.add("FIDO_2_0");
                int maxMsgSize = responseParams.getMaxMessageSize();

                //extensions
                extensionList.add("credProtect");
                extensionList.add("hmac-secret");
                algsList.add(1);

                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                // Add the data to a map.
                try {
                    MapBuilder<CborBuilder> builder = new CborBuilder()
                            .addMap();

                    if(versions.size() > 0){
                        ArrayBuilder<MapBuilder<CborBuilder>> versionArray = builder.putArray(1L);
                        for(String version:versions){
                            versionArray.add(version);
                        }
                        versionArray.end();
                    }

                    if(extensionList.size()>0){
                        ArrayBuilder<MapBuilder<CborBuilder>> extensionArray = builder.putArray(2L);
                        for(String extension: extensionList){
                            extensionArray.add(extension);
                        }
                        extensionArray.end();
                    }

                    if(aaGuid != null)
                        builder.put(3L, aaGuid);

                    // Options map key 4 declares resident keys, user presence and user
                    // verification as supported and plat as false, all as CBOR booleans.
                    MapBuilder<MapBuilder<CborBuilder>> optionsMap = builder.putMap(4L);

                    optionsMap.put("rk", true); // support resident key
                    optionsMap.put("up", true); // user presence
                    optionsMap.put("uv", true); // support PIN/Biometric

                    optionsMap.put("plat", false);

                    optionsMap.end();

                    // A size of zero or less leaves key 5 out of the map.
                    if(maxMsgSize > 0)
                        builder.put(5L, maxMsgSize);

                    if(algsList.size() > 0){
                        ArrayBuilder<MapBuilder<CborBuilder>> algsArray = builder.putArray(6L);
                        for(Integer algs: algsList){
                            algsArray.add(algs.intValue());
                        }

                        algsArray.end();
                    }


                    // end closes the outer map and build yields the top-level items that are
                    // encoded into baos.
                    List<DataItem> dataItems = builder.end().build();

                    new CborEncoder(baos).encode(dataItems);

                    // The builder produces one top-level map, so this loop logs a single item.
                    for (DataItem dataItem : dataItems) {
                        Logger.d("com.rsa.mfasecuridlib.internal.d7", "getinfo main item = " + dataItem.toString());
                    }
                } catch (CborException e) {
                    Logger.e("com.rsa.mfasecuridlib.internal.d7", "encodeResponseToCBOR", e);
                }

                byte[] responseData = baos.toByteArray();
                // Framed like the make-credential reply: a zero status byte, then the CBOR map.
                byte[] postResponse = new byte[responseData.length + 1]; //error status added to first byte
                postResponse[0] = 0x00;
                System.arraycopy(responseData, 0, postResponse, 1, responseData.length);

                ctapResponse = new CTAPResponse((byte) 0, 0, postResponse);
            }
            else if(ctapRequest instanceof CTAP20ResetRequest){
                Logger.d("com.rsa.mfasecuridlib.internal.x5","generate reset");
                CTAP20ResetRequest ctap20ResetRequest = (CTAP20ResetRequest)ctapRequest;
                ResetHandler resetHandler = new ResetHandler(storage);
                boolean isResponseRequestValid;
                // Reset needs the caller to report UC. Missing parameters give 5260 and UC not
                // reported gives 5262, both with ctap status 127, and nothing is removed in either
                // case.
                if (responseParams == null) {
                    Logger.i("com.rsa.mfasecuridlib.internal.h1", "validateResponseParams", "Invalid parameters");
                    resetHandler.response = resetHandler.createResponse((byte) 127, 5260);
                    isResponseRequestValid = false;
                } else if (responseParams.isUCProvided()) {
                    isResponseRequestValid = true;
                } else {
                    Logger.i("com.rsa.mfasecuridlib.internal.h1", "validateResponseParams", "UC not provided");
                    resetHandler.response = resetHandler.createResponse((byte) 127, 5262);
                    isResponseRequestValid = false;
                }
                if(!isResponseRequestValid){
                    ctapResponse = resetHandler.response;
                }else {
                    Logger.i("com.rsa.mfasecuridlib.internal.h1", "generateResponse", "remove data from database");
                    // Removal runs in order: data owned by the reset handler, then all FIDO users,
                    // credentials and relying parties, then authenticators of type 3 with their
                    // auth methods. Each such auth method is deleted before the authenticator that
                    // owns it.
                    resetHandler.removeData();
                    Logger.d("com.rsa.mfasecuridlib.internal.h1", "generateResponse", "clean database");
                    storage.fidoUsers.clear();
                    storage.fidoCredentials.clear();
                    storage.relyingParties.clear();
                    for (AuthenticatorEntity authenticatorEntity : storage.authenticators.database.authenticatorDao().getByType(3)) {
                        for (AuthMethodEntity authMethodEntity : resetHandler.storage.authMethods.getByAuthenticatorId(authenticatorEntity.id)) {
                            LogHelper.appendAndLog(MessageBuilder.of("delete auth method "), authMethodEntity.id,
                                    "com.rsa.mfasecuridlib.internal.h1", "generateResponse");
                            resetHandler.storage.authMethods.delete(new AuthMethodEntity[]{authMethodEntity});
                        }
                        LogHelper.appendAndLog(MessageBuilder.of("delete authenticator "), authenticatorEntity.id,
                                "com.rsa.mfasecuridlib.internal.h1", "generateResponse");
                        resetHandler.storage.authenticators.delete(new AuthenticatorEntity[]{authenticatorEntity});
                    }
                    // Auth methods of type 5 survive the reset; only their status is set to 0 and
                    // written back one at a time.
                    for (AuthMethodEntity authMethodEntity : resetHandler.storage.authMethods.database.authMethodDao().getByType(5)) {
                        LogHelper.appendAndLog(MessageBuilder.of("update auth method "), authMethodEntity.id,
                                "com.rsa.mfasecuridlib.internal.h1", "generateResponse");
                        authMethodEntity.status = 0;
                        resetHandler.storage.authMethods.update(new AuthMethodEntity[]{authMethodEntity});
                    }
                    // The success response is stored on the handler and also returned.
                    ctapResponse = resetHandler.response = resetHandler.createResponse((byte) 0, 0);
                }
            }
            else if(ctapRequest instanceof CTAP20ClientPinRequest){
                Logger.d("com.rsa.mfasecuridlib.internal.x5","generate client pin");
                CTAP20ClientPinRequest clientPinRequest = (CTAP20ClientPinRequest)ctapRequest;
                // Client PIN requests go wholly to CtapRequestHandler; parseRequest has already
                // mapped the subcommand.
                ctapResponse = ctapRequestHandler.generateClientPinResponse(clientPinRequest, responseParams);
            }
            else {
                Logger.d("com.rsa.mfasecuridlib.internal.x5","generate response not found");
                // A zero-status request of any other class, including a plain CTAP20Request, gets
                // ctap status 1 and detail 5204.
                ctapResponse = new CTAPResponse((byte) 1, 5204, new byte[]{1});
            }
        }
        else{
            Logger.d("com.rsa.mfasecuridlib.internal.x5","generate error status");
            // A request that already carries an error is echoed: its ctap status becomes the
            // response's ctap status and one-byte payload, and its detail status is kept. For
            // example, a parse result of 18 with 5220 yields a response of 18 with 5220 and
            // payload {18}.
            ctapResponse = new CTAPResponse((byte)ctapRequest.getCtapStatusCode(),
                    ctapRequest.getStatus(), new byte[]{(byte)ctapRequest.getCtapStatusCode()});
        }

        Logger.d("com.rsa.mfasecuridlib.authenticator.method.FidoKeyAuthMethod","generateResponse",
                MessageBuilder.of("status = ").append(ctapResponse.getStatus()).toString());
        Logger.d("com.rsa.mfasecuridlib.authenticator.method.FidoKeyAuthMethod","generateResponse",
                "ctap = " + (int) ctapResponse.getCtapStatusCode());
        return ctapResponse;
    }

    /**
     * Method parses incoming requests
     *
     * @param incomingData is an array of bytes, holds data to parse
     * @param context is an Application Context object
     * @return instance of CTAP20Request object
     */
    public static CTAP20Request parseRequest(byte[] incomingData, Context context){
        Logger.d("com.rsa.mfasecuridlib.authenticator.method.FidoKeyAuthMethod", "parseRequest", "start");
        CTAP20Request ctapRequest = null;
        CtapContext ctapContextWrapper = new CtapContext(context);
        // A null or empty message gives ctap status 1 and detail 5200.
        if(incomingData != null && incomingData.length != 0) {
            // A leading zero byte is treated as U2F and gets 1 with 5202 only when more bytes
            // follow; a lone zero byte falls through to the switch and its default case. For
            // example, {0x00, 0x01} yields 5202 and {0x00} yields 5203.
            if (incomingData[0] == 0 && incomingData.length > 1) { // U2F device
                Logger.d("com.rsa.mfasecuridlib.internal.x5","process packets as U2F command");
                ctapRequest = new CTAP20Request((byte) 1, 5202);
            }else {
                AuthStorage storage = ctapContextWrapper.storage;
                Context appContext = ctapContextWrapper.context;
                // The first byte selects the command: 1 make credential, 2 get assertion, 4 get
                // info, 6 client PIN, 7 reset, 8 next assertion, and any other value gives 1 with
                // 5203. Commands 1, 2 and 6 need CBOR after the command byte and give 3 with 5201
                // without it.
                switch (incomingData[0]) {
                    case 1:
                        Logger.d("com.rsa.mfasecuridlib.internal.x5", "CTAPCommand.MAKE_CREDENTIAL");
                        if (incomingData.length > 1) {
                            byte[] incomingDataTmp = new byte[incomingData.length - 1];
                            System.arraycopy(incomingData, 1, incomingDataTmp, 0, incomingDataTmp.length); // drop command byte for CBOR processing
                            // The master key is set up here only to build the handler used for the
                            // exclude-list check and to hold the resulting request; its failures
                            // are rethrown unchecked, as in generateResponse.
                            SecureBytesWiper secureBytesWiper = new SecureBytesWiper();
                            KeyStoreHelper keyStoreHelper = new KeyStoreHelper(secureBytesWiper);
                            MasterKey masterKey = null;
                            try {
                                masterKey = new MasterKey(appContext, keyStoreHelper, storage);
                            } catch (EncryptFailException e) {
                                Logger.e("com.rsa.mfasecuridlib.internal.g1", "Failed to generate master key", e);
                                throw new RuntimeException(e);
                            } catch (DecryptFailException e) {
                                Logger.e("com.rsa.mfasecuridlib.internal.g1", "Failed to decrypt master key", e);
                                throw new RuntimeException(e);
                            }
                            KeyContext keyContext = new KeyContext(masterKey);
                            MakeCredentialHandler makeCredentialHandler = new MakeCredentialHandler(storage, keyContext);
                            Logger.d("com.rsa.mfasecuridlib.internal.f1", "parse", "start");
                            MakeCredentialCodec codec = new MakeCredentialCodec();
                            MakeCredentialParams params = new MakeCredentialParams();
                            ByteArrayInputStream stream = new ByteArrayInputStream(incomingDataTmp);
                            try {
                                // Only the first top-level CBOR item is read, and only when it is
                                // a map; an item of another type leaves params empty, which then
                                // fails the required-field check with 18.
                                Iterator<DataItem> iterator = new CborDecoder(stream).decode().iterator();
                                if (iterator.hasNext()) {
                                    DataItem item = iterator.next();
                                    Logger.d("com.rsa.mfasecuridlib.internal.o9", "main item = " + item.toString());
                                    if (item.getMajorType() == MajorType.MAP) {
                                        Map map = (Map) item;
                                        for (DataItem key : map.getKeys()) {
                                            // Keys that are not unsigned integers are skipped, as
                                            // are integer keys outside 1 to 9, so unknown fields
                                            // do not fail the parse; any parse error is read back
                                            // from params afterwards.
                                            if (key.getMajorType() == MajorType.UNSIGNED_INTEGER) {
                                                DataItem value = map.get(key);
                                                switch (((UnsignedInteger) key).getValue().intValue()) {
                                                    case 1:
                                                        codec.parseClientDataHash(params, value);
                                                        break;
                                                    case 2:
                                                        codec.parseRp(params, value);
                                                        break;
                                                    case 3:
                                                        codec.parseUser(params, value);
                                                        break;
                                                    case 4:
                                                        codec.parseCredentialParameters(params, value);
                                                        break;
                                                    case 5:
                                                        codec.parseExcludeList(params, value);
                                                        break;
                                                    case 6:
                                                        codec.parseExtensions(params, value);
                                                        break;
                                                    case 7:
                                                        codec.parseOptions(params, value);
                                                        break;
                                                    case 8:
                                                        codec.parsePinAuth(params, value);
                                                        break;
                                                    case 9:
                                                        codec.parsePinProtocol(params, value);
                                                        break;
                                                    default:
                                                        break;
                                                }
                                            }
                                        }
                                    }
                                }
                            } catch (CborException e) {
                                // Decoder and codec exceptions are only logged; the outcome is
                                // then decided from whatever params holds at that point.
                                Logger.e("com.rsa.mfasecuridlib.internal.o9", "decodeCBORToRequest", e);
                            } catch (Exception e) {
                                Logger.e("com.rsa.mfasecuridlib.internal.o9", "decodeCBORToRequest generic exception", e);
                            }

                            byte parseError;
                            // A recorded parse error takes precedence. Otherwise client data hash,
                            // rp with an id, user and a non-empty credential parameter list are
                            // all required, and any missing one gives 18; for example, a map with
                            // keys 1, 2 and 3 but no key 4 gives 18.
                            if (params.hasParseError()) {
                                parseError = params.getParseError();
                            } else {
                                RelyingPartyInfo rp;
                                List<CredentialDescriptor> credentialParameters;
                                if (!params.hasParseError() && params.clientDataHash != null && (rp = params.rp) != null
                                        && params.user != null && rp.id != null
                                        && (credentialParameters = params.credentialParameters) != null
                                        && credentialParameters.size() > 0) {
                                    parseError = 0;
                                } else {
                                    parseError = 18;
                                }
                            }

                            boolean isValidRequest = true;
                            // Checks run in order: a parse or missing-field error with detail
                            // 5220, then an excluded credential with ctap 25 and 5221, then any
                            // pinAuth with ctap 51 and 5229, since PIN use is refused here. Each
                            // failure yields a plain CTAP20MakeCredentialRequest without params.
                            if (parseError != 0) {
                                Logger.d("com.rsa.mfasecuridlib.internal.f1", "CTAP Parsing Error: " + (int) parseError);
                                makeCredentialHandler.makeCredentialRequest = new CTAP20MakeCredentialRequest(parseError, 5220, false, null);
                                isValidRequest = false;
                            } else if (makeCredentialHandler.utility.isCredentialExcluded(params.excludeList)) {
                                Logger.d("com.rsa.mfasecuridlib.internal.f1",
                                        "isCredentialAlreadyExists list doesn't allow to process it");
                                makeCredentialHandler.makeCredentialRequest = new CTAP20MakeCredentialRequest((byte) 25, 5221, false, null);
                                isValidRequest = false;
                            } else if (params.pinAuth != null) {
                                Logger.d("com.rsa.mfasecuridlib.internal.f1", "pin is not supported");
                                makeCredentialHandler.makeCredentialRequest = new CTAP20MakeCredentialRequest((byte) 51, 5229, false, null);
                                isValidRequest = false;
                            }

                            if(!isValidRequest){
                                ctapRequest = makeCredentialHandler.makeCredentialRequest;
                            }else {
                                RequestFlags options = params.options;
                                // uvRequested is false when options are absent; generateResponse
                                // reads the same value again from params.
                                boolean uvRequested = options != null ? options.userVerification : false;
                                RelyingPartyInfo rp = params.rp;
                                // The metadata exposes rp and user details to the caller, with its
                                // third argument fixed at 0; the full params object travels
                                // alongside for generateResponse.
                                FidoRelyingPartyInfo rpInfo = new FidoRelyingPartyInfo(rp.id, rp.name, rp.icon);
                                UserInfo user = params.user;
                                FidoUserInfo userInfo = new FidoUserInfo(user.id, user.name, user.displayName, user.icon);
                                FidoMetadata metadata = new FidoMetadata(rpInfo, userInfo, 0L);
                                // This subtype with status 0 is what generateResponse requires
                                // before it builds a credential.
                                MakeCredentialRequest makeCredentialRequest = new MakeCredentialRequest((byte) 0, 0, uvRequested, metadata, params);
                                makeCredentialHandler.makeCredentialRequest = makeCredentialRequest;
                                ctapRequest = makeCredentialRequest;
                            }
                        } else {
                            ctapRequest = new CTAP20Request((byte) 3, 5201);
                        }
                        break;
                    case 2:
                        Logger.d("com.rsa.mfasecuridlib.internal.x5", "CTAPCommand.GET_ASSERTION");
                        if (incomingData.length > 1) {
                            byte[] incomingDataTmp = new byte[incomingData.length - 1];
                            System.arraycopy(incomingData, 1, incomingDataTmp, 0, incomingDataTmp.length); // drop command byte for CBOR processing
                            GetAssertionHandler getAssertionHandler = new GetAssertionHandler(storage, appContext);
                            Logger.d("com.rsa.mfasecuridlib.internal.d1", "parse", "start");
                            ArrayList<Authenticator> authenticatorList = new ArrayList<>();
                            GetAssertionParser parser = new GetAssertionParser();
                            GetAssertionParams params = new GetAssertionParams();
                            ByteArrayInputStream stream = new ByteArrayInputStream(incomingDataTmp);
                            try {
                                // Decoded with the same scheme as make credential, only the first
                                // map item with unsigned integer keys, here 1 to 7, dispatched to
                                // the assertion parser.
                                Iterator<DataItem> iterator = new CborDecoder(stream).decode().iterator();
                                if (iterator.hasNext()) {
                                    DataItem item = iterator.next();
                                    Logger.d("com.rsa.mfasecuridlib.internal.u6", "main item = " + item.toString());
                                    if (item.getMajorType() == MajorType.MAP) {
                                        Map map = (Map) item;
                                        for (DataItem key : map.getKeys()) {
                                            if (key.getMajorType() == MajorType.UNSIGNED_INTEGER) {
                                                DataItem value = map.get(key);
                                                switch (((UnsignedInteger) key).getValue().intValue()) {
                                                    case 1:
                                                        parser.parseRpId(params, value);
                                                        break;
                                                    case 2:
                                                        parser.parseClientDataHash(params, value);
                                                        break;
                                                    case 3:
                                                        parser.parseAllowList(params, value);
                                                        break;
                                                    case 4:
                                                        parser.parseExtensions(params, value);
                                                        break;
                                                    case 5:
                                                        parser.parseOptions(params, value);
                                                        break;
                                                    case 6:
                                                        parser.parsePinAuth(params, value);
                                                        break;
                                                    case 7:
                                                        parser.parsePinProtocol(params, value);
                                                        break;
                                                    default:
                                                        break;
                                                }
                                            }
                                        }
                                    }
                                }
                            } catch (CborException e) {
                                Logger.e("com.rsa.mfasecuridlib.internal.u6", "decodewithCbor", e);
                            } catch (Exception e) {
                                Logger.e("com.rsa.mfasecuridlib.internal.u6", "decodewithCbor generic exception", e);
                            }

                            byte parseError;
                            // A recorded parse error takes precedence; otherwise client data hash
                            // and rp id are both required, and a missing one gives 18, reported
                            // with detail 5240 below.
                            if (params.hasParseError()) {
                                parseError = params.getParseError();
                            } else if (!(!params.hasParseError() && params.clientDataHash != null && params.rpId != null)) {
                                parseError = 18;
                            } else {
                                parseError = 0;
                            }

                            if (parseError != 0) {
                                Logger.d("com.rsa.mfasecuridlib.internal.d1", "CTAP Parsing Error: " + (int) parseError);
                                ctapRequest = new CTAP20GetAssertionRequest(parseError, 5240, false, false, authenticatorList);
                            } else {
                                RequestFlags options = params.options;
                                // Presence and verification requests both default to false when
                                // options are absent.
                                boolean upRequested = options != null ? options.userPresence : false;
                                boolean uvRequested = options != null ? options.userVerification : false;
                                Logger.d("com.rsa.mfasecuridlib.internal.d1",
                                        "hmacSecretPresent = " + (params.extensions.size() > 0));
                                Logger.d("com.rsa.mfasecuridlib.internal.d1", "requestFlagUP = " + upRequested);
                                Logger.d("com.rsa.mfasecuridlib.internal.d1", "requestFlagUV = " + uvRequested);
                                // pinAuth is refused with ctap 51 and 5241 before any storage
                                // lookup.
                                if (params.pinAuth != null) {
                                    Logger.i("com.rsa.mfasecuridlib.internal.d1", "pin is not supported");
                                    ctapRequest = new CTAP20GetAssertionRequest((byte) 51, 5241, false, false, authenticatorList);
                                } else {
                                    // The rp must already be stored by an earlier registration; an
                                    // unknown rp id gives ctap 46 and 5242.
                                    RelyingPartyEntity rpEntity = getAssertionHandler.storage.relyingParties.getByRpId(params.rpId);
                                    if (rpEntity == null) {
                                        Logger.i("com.rsa.mfasecuridlib.internal.d1", "rpEntity doesn't exists for ");
                                        ctapRequest = new CTAP20GetAssertionRequest((byte) 46, 5242, false, false, authenticatorList);
                                    } else {
                                        // getFidoUsers narrows the rp's users by the allow list,
                                        // and an empty result gives ctap 46 and 5243.
                                        List<FidoUser> fidoUsers = getAssertionHandler.utility.getFidoUsers(rpEntity, params.allowList);
                                        if (fidoUsers.size() != 0) {
                                            ArrayList<AuthenticatorEntity> authenticatorEntityList = new ArrayList<>();
                                            boolean credentialAllowed = false;
                                            // For each user, the stored credential for this rp and
                                            // user is looked up; its authenticator entity, when
                                            // present, joins the list to load, and a user without
                                            // a credential is only logged.
                                            for (FidoUser fidoUser : fidoUsers) {
                                                FidoCredential fidoCredential = getAssertionHandler.storage.fidoCredentials.get(rpEntity.id, fidoUser.id);
                                                if (fidoCredential != null) {
                                                    AuthenticatorEntity authenticatorEntity = getAssertionHandler.storage.authenticators.getById(fidoCredential.authenticatorId);
                                                    if (authenticatorEntity != null) {
                                                        Logger.d("com.rsa.mfasecuridlib.internal.d1",
                                                                MessageBuilder.of("authenticatorEntity exists id ")
                                                                        .append(authenticatorEntity.id).toString());
                                                        authenticatorEntityList.add(authenticatorEntity);
                                                    } else {
                                                        Logger.d("com.rsa.mfasecuridlib.internal.d1",
                                                                MessageBuilder.of("authenticatorEntity doesn't exists for credential ")
                                                                        .append(fidoCredential.authenticatorId).toString());
                                                    }
                                                    // credentialAllowed becomes true once any credential
                                                    // passes isCredentialAllowed, given the UV request
                                                    // and whether an allow list was sent; once true,
                                                    // later credentials are not tested.
                                                    if (!credentialAllowed && getAssertionHandler.isCredentialAllowed(fidoCredential,
                                                            uvRequested, params.allowList.size() > 0)) {
                                                        credentialAllowed = true;
                                                    }
                                                } else {
                                                    Logger.d("com.rsa.mfasecuridlib.internal.d1",
                                                            MessageBuilder.of("fidoCredential doesn't exists for ")
                                                                    .append(fidoUser.displayName).toString());
                                                }
                                            }
                                            // flagUV is true when UV was requested or any
                                            // credential was allowed. For example, with UV not
                                            // requested and no credential allowed it is false;
                                            // with UV requested it is true whatever the
                                            // credentials are.
                                            boolean flagUV = true;
                                            if (!uvRequested && !credentialAllowed) {
                                                flagUV = false;
                                            }
                                            Logger.d("com.rsa.mfasecuridlib.internal.d1", "requestFlagUV = " + flagUV);
                                            List<Authenticator> authenticators;
                                            try {
                                                // Loading turns the entity rows into Authenticator
                                                // objects; a loading failure is rethrown unchecked
                                                // instead of becoming a status.
                                                authenticators = getAssertionHandler.authenticatorLoader.load(authenticatorEntityList);
                                                Logger.d("com.rsa.mfasecuridlib.internal.d1",
                                                        "authenticatorList size" + authenticators.size());
                                            } catch (MfaException e) {
                                                Logger.e("com.rsa.mfasecuridlib.internal.d1", "getAuthenticator", e);
                                                throw new RuntimeException(e);
                                            }
                                            // The successful request carries flagUV, presence, the
                                            // loaded authenticators and the parsed params for
                                            // CtapRequestHandler; authenticatorEntityList can be
                                            // empty when no credential had a stored authenticator.
                                            ctapRequest = new AuthenticatorGetAssertionRequest((byte) 0, 0, flagUV, upRequested, authenticators, params);
                                        } else {
                                            Logger.i("com.rsa.mfasecuridlib.internal.d1", "user doesn't exists");
                                            ctapRequest = new CTAP20GetAssertionRequest((byte) 46, 5243, false, false, authenticatorList);
                                        }
                                    }
                                }
                            }
                        } else {
                            ctapRequest = new CTAP20Request((byte) 3, 5201);
                        }
                        break;
                    case 4:
                        Logger.d("com.rsa.mfasecuridlib.internal.x5", "CTAPCommand.GET_INFO");
                        KeyManager keyManager = new KeyManager();
                        // Get info carries no payload to parse; any bytes after the command byte
                        // are ignored.
                        CTAP20GetInfoRequest ctap20GetInfoRequest = new CTAP20GetInfoRequest((byte) 0, 0);
                        ctapRequest = ctap20GetInfoRequest;
                        break;
                    case 6:
                        Logger.d("com.rsa.mfasecuridlib.internal.x5", "CTAPCommand.CLIENT_PIN");

                        if (incomingData.length > 1) {
                            byte[] incomingDataTmp = new byte[incomingData.length - 1];
                            System.arraycopy(incomingData, 1, incomingDataTmp, 0, incomingDataTmp.length); // drop command byte for CBOR processing
                            ClientPinHandler clientPinHandler = new ClientPinHandler(storage);
                            Logger.d("com.rsa.mfasecuridlib.internal.b1", "parse", "clientPin");
                            ClientPinParser parser = new ClientPinParser();
                            ClientPinData pinData = new ClientPinData();
                            ByteArrayInputStream stream = new ByteArrayInputStream(incomingDataTmp);
                            try {
                                // Decoded with the same scheme as the other commands, with
                                // unsigned integer keys 1 to 6 dispatched to the PIN parser.
                                Iterator<DataItem> iterator = new CborDecoder(stream).decode().iterator();
                                if (iterator.hasNext()) {
                                    DataItem item = iterator.next();
                                    Logger.d("com.rsa.mfasecuridlib.internal.q1", "main item = " + item.toString());
                                    if (item.getMajorType() == MajorType.MAP) {
                                        Map map = (Map) item;
                                        for (DataItem key : map.getKeys()) {
                                            if (key.getMajorType() == MajorType.UNSIGNED_INTEGER) {
                                                DataItem value = map.get(key);
                                                switch (((UnsignedInteger) key).getValue().intValue()) {
                                                    case 1:
                                                        parser.parsePinProtocol(pinData, value);
                                                        break;
                                                    case 2:
                                                        parser.parseSubCommand(pinData, value);
                                                        break;
                                                    case 3:
                                                        parser.parseKeyAgreement(pinData, value);
                                                        break;
                                                    case 4:
                                                        parser.parsePinAuth(pinData, value);
                                                        break;
                                                    case 5:
                                                        parser.parseNewPinEnc(pinData, value);
                                                        break;
                                                    case 6:
                                                        parser.parsePinHashEnc(pinData, value);
                                                        break;
                                                    default:
                                                        break;
                                                }
                                            }
                                        }
                                    }
                                }
                            } catch (CborException e) {
                                Logger.e("com.rsa.mfasecuridlib.internal.q1", "decodewithCbor", e);
                            } catch (Exception e) {
                                Logger.e("com.rsa.mfasecuridlib.internal.q1", "decodewithCbor generic exception", e);
                            }

                            // Protocol and subcommand must both be positive; a zero or absent
                            // value gives 18 with detail 5270.
                            if (!(pinData.pinProtocol > 0 && pinData.subCommand > 0)) {
                                clientPinHandler.clientPinRequest = new CTAP20ClientPinRequest((byte) 18, 5270, null);
                                Logger.d("com.rsa.mfasecuridlib.internal.b1", "isValidRequest",
                                        "client pin request is not valid");
                                ctapRequest = clientPinHandler.clientPinRequest;
                            } else {
                                LogHelper.appendAndLog(MessageBuilder.of("client pin  is valid and subcommand "), pinData.subCommand,
                                        "com.rsa.mfasecuridlib.internal.b1", "parse");
                                int subCommand = pinData.subCommand;
                                CTAPClientPinSubCommand pinSubCommand;
                                // Subcommands 1 to 5 map to enum values; a positive value outside
                                // that range, such as 6, gives ctap 1 and detail 5271.
                                if (subCommand == 1) {
                                    pinSubCommand = CTAPClientPinSubCommand.GetRetries;
                                } else if (subCommand == 2) {
                                    pinSubCommand = CTAPClientPinSubCommand.GetKeyAgreement;
                                } else if (subCommand == 3) {
                                    pinSubCommand = CTAPClientPinSubCommand.SetPin;
                                } else if (subCommand == 4) {
                                    pinSubCommand = CTAPClientPinSubCommand.ChangePin;
                                } else if (subCommand == 5) {
                                    pinSubCommand = CTAPClientPinSubCommand.GetPinToken;
                                } else {
                                    pinSubCommand = null;
                                }
                                if (pinSubCommand == null) {
                                    CTAP20ClientPinRequest clientPinRequest = new CTAP20ClientPinRequest((byte) 1, 5271, null);
                                    clientPinHandler.clientPinRequest = clientPinRequest;
                                    ctapRequest = clientPinRequest;
                                } else {
                                    Logger.d("com.rsa.mfasecuridlib.internal.b1", "parse",
                                            "client pin subcommand " + pinSubCommand);
                                    // The successful request holds only the mapped subcommand.
                                    ctapRequest = new CTAP20ClientPinRequest((byte) 0, 0, pinSubCommand);
                                }
                            }
                        } else {
                            ctapRequest = new CTAP20Request((byte) 3, 5201);
                        }
                        break;
                    case 7:
                        Logger.d("com.rsa.mfasecuridlib.internal.x5", "CTAPCommand.AUTHENTICATOR_RESET");
                        ResetHandler resetHandler = new ResetHandler(storage);
                        // Reset is accepted from the command byte alone; confirmation is checked
                        // later in generateResponse through the UC flag.
                        ctapRequest = new CTAP20ResetRequest((byte) 0, true, 0);
                        break;
                    case 8:
                        Logger.d("com.rsa.mfasecuridlib.internal.x5", "CTAPCommand.GET_NEXT_ASSERTION");
                        NextAssertionHandler nextAssertionHandler = new NextAssertionHandler(storage);
                        Logger.d(NextAssertionHandler.TAG, "parse", "start");
                        // Next assertion is accepted from the command byte alone.
                        ctapRequest = new CTAP20GetNextAssertionRequest((byte) 0, 0);
                        break;
                    default:
                        ctapRequest = new CTAP20Request((byte) 1, 5203);
                }
            }
        }else{
            Logger.d("com.rsa.mfasecuridlib.internal.x5","no incomming data");
            ctapRequest = new CTAP20Request((byte) 1, 5200);
        }

        Logger.d("com.rsa.mfasecuridlib.authenticator.method.FidoKeyAuthMethod","parseRequest",
                MessageBuilder.of("status = ").append(ctapRequest.getStatus()).toString());
        Logger.d("com.rsa.mfasecuridlib.authenticator.method.FidoKeyAuthMethod","parseRequest",
                "ctap = " + (int) ctapRequest.getCtapStatusCode());
        return ctapRequest;
    }

    /**
     * Method parses incoming requests
     *
     * @param incomingData is a JSON request to parse
     * @param command is an PasskeyCommand enum, defines type
     * @param context is an Application Context object
     * @return instance of PasskeyRequest object
     */
    public static PasskeyRequest parseRequest(String incomingData, PasskeyCommand command, Context context){
        Logger.d("com.rsa.mfasecuridlib.authenticator.method.FidoKeyAuthMethod", "parseRequest", "start");

        PasskeyRequest passkeyRequest = null;

        // The passkey path takes storage from AuthStorage.getInstance instead of CtapContext and
        // reports only detail status codes, with no ctap status byte.
        AuthStorage storage = AuthStorage.getInstance(context);

        Object tag = PasskeyTags.TAG;

        // MakeCredential is the only command handled explicitly; every other command value,
        // including null, is treated as get assertion.
        if(command == PasskeyCommand.MakeCredential) {

            // Master key setup matches the CTAP path and serves the handler's exclude-list check;
            // its failures are rethrown unchecked.
            SecureBytesWiper secureBytesWiper = new SecureBytesWiper();
            KeyStoreHelper keyStoreHelper = new KeyStoreHelper(secureBytesWiper);
            MasterKey masterKey = null;
            try {
                masterKey = new MasterKey(context, keyStoreHelper, storage);
            } catch (EncryptFailException e) {
                Logger.e(tag, "Failed to generate master key", e);
                throw new RuntimeException(e);
            } catch (DecryptFailException e) {
                Logger.e(tag, "Failed to decrypt master key", e);
                throw new RuntimeException(e);
            }
            KeyContext keyContext = new KeyContext(masterKey);
            PasskeyCreationHandler passkeyCreationHandler = new PasskeyCreationHandler(storage, keyContext);
            CreateCredentialJson credentialJson = new CreateCredentialJson(incomingData);
            boolean isValidRequest;
            // Fields are checked in order and the first missing one decides the code: request
            // object 5234, rp 5235, user 5236, credential parameters 5237, challenge 5238. For
            // example, JSON missing both user and challenge gives 5236.
            if (credentialJson.requestObject == null) {
                passkeyCreationHandler.makeCredentialRequest = new PasskeyMakeCredentialRequest(5234, false, null);
                isValidRequest = false;
            } else if (credentialJson.rp == null) {
                passkeyCreationHandler.makeCredentialRequest = new PasskeyMakeCredentialRequest(5235, false, null);
                isValidRequest = false;
            } else if (credentialJson.user == null) {
                passkeyCreationHandler.makeCredentialRequest = new PasskeyMakeCredentialRequest(5236, false, null);
                isValidRequest = false;
            } else if (credentialJson.credentialParameters == null) {
                passkeyCreationHandler.makeCredentialRequest = new PasskeyMakeCredentialRequest(5237, false, null);
                isValidRequest = false;
            } else if (credentialJson.challenge == null) {
                passkeyCreationHandler.makeCredentialRequest = new PasskeyMakeCredentialRequest(5238, false, null);
                isValidRequest = false;
            } else if (!passkeyCreationHandler.utility.isCredentialExcluded(credentialJson.excludeCredentials)) {
                isValidRequest = true;
            } else {
                Logger.d("com.rsa.mfasecuridlib.internal.ab",
                        "isCredentialAlreadyExists list doesn't allow to process it");
                passkeyCreationHandler.makeCredentialRequest = new PasskeyMakeCredentialRequest(5221, false, null);
                isValidRequest = false;
            }

            if (!isValidRequest) {
                passkeyRequest = passkeyCreationHandler.makeCredentialRequest;
            } else {
                RpJsonInfo rpJson = credentialJson.rp;
                // Icons are passed as empty strings in both the metadata and the params.
                FidoRelyingPartyInfo rpInfo = new FidoRelyingPartyInfo(rpJson.id, rpJson.name, "");
                UserJsonInfo userJson = credentialJson.user;
                FidoUserInfo userInfo = new FidoUserInfo(userJson.id, userJson.name, userJson.displayName, "");
                FidoMetadata metadata = new FidoMetadata(rpInfo, userInfo, 0L);
                MakeCredentialParams makeCredentialParams = new MakeCredentialParams();
                // The challenge is kept in the clientDataHash field of the params, and the passkey
                // response builder later reads it from there.
                makeCredentialParams.clientDataHash = credentialJson.challenge;
                RpJsonInfo rp = credentialJson.rp;
                makeCredentialParams.rp = new RelyingPartyInfo(rp.id, rp.name, "");
                UserJsonInfo user = credentialJson.user;
                makeCredentialParams.user = new UserInfo(user.id, user.name, "", user.displayName);
                // authenticatorSelection supplies both the verification preference and the
                // resident-key choice.
                AuthenticatorSelection authenticatorSelection = credentialJson.authenticatorSelection;
                String userVerification = authenticatorSelection.userVerification;
                RequestFlags requestFlags = new RequestFlags();
                // Presence is always requested; verification is requested for "preferred" or
                // "required" and for no other value, such as "discouraged".
                requestFlags.userPresence = true;
                if (userVerification.equals("preferred") || userVerification.equals("required")) {
                    requestFlags.userVerification = true;
                }
                makeCredentialParams.excludeList = credentialJson.excludeCredentials;
                ArrayList<CredentialDescriptor> credentialParameters = new ArrayList<>();
                // Each JSON parameter becomes a descriptor of its type and its algorithm cast to
                // int.
                for (CredentialParameterJson parameter : credentialJson.credentialParameters) {
                    credentialParameters.add(new CredentialDescriptor(parameter.type, (int) parameter.alg));
                }
                makeCredentialParams.credentialParameters = credentialParameters;
                requestFlags.residentKey = authenticatorSelection.residentKey;
                makeCredentialParams.options = requestFlags;
                // The successful request is a PasskeyMakeRequest with status 0, the subtype
                // generateResponse requires.
                passkeyRequest = passkeyCreationHandler.makeCredentialRequest =
                        new PasskeyMakeRequest(0, requestFlags.userVerification, metadata, makeCredentialParams);
            }

        }
        else {
            PasskeyGetAssertionHandler passkeyGetAssertionHandler = new PasskeyGetAssertionHandler(storage, context);
            Logger.d("com.rsa.mfasecuridlib.internal.za", "parse", "start");
            Logger.d("com.rsa.mfasecuridlib.internal.za", "requestJson = " + incomingData);
            ArrayList<Authenticator> authenticatorList = new ArrayList<>();
            // The checks below treat a null field of the parsed JSON as missing.
            GetAssertionJson jsonObject = new GetAssertionJson(incomingData);

            // userVerification, rpId and challenge must all be present, otherwise 5255 with an
            // empty authenticator list.
            if (incomingData != null && jsonObject.userVerification != null && jsonObject.rpId != null && jsonObject.challenge != null) {
                String rpID = jsonObject.rpId;
                String userVerification = jsonObject.userVerification;
                // flagUV follows the same rule as creation, true only for "preferred" or
                // "required"; unlike the CTAP path no per-credential policy is consulted.
                boolean flagUV = false;
                if (userVerification.equals("preferred") || userVerification.equals("required"))
                    flagUV = true;

                RelyingPartyEntity rpEntity = storage.relyingParties.getByRpId(rpID);
                if (rpEntity != null) { // rp exists
                    // Users are narrowed by allowCredentials, and each user's stored credential
                    // for the rp adds its authenticator entity when one exists.
                    List<FidoUser> users = passkeyGetAssertionHandler.utility.getFidoUsers(rpEntity, jsonObject.allowCredentials);
                    if (users.size() != 0) {
                        ArrayList<AuthenticatorEntity> authenticatorEntityList = new ArrayList<AuthenticatorEntity>();
                        for (FidoUser user : users) {
                            FidoCredential fidoCredential = passkeyGetAssertionHandler.storage.fidoCredentials.get(rpEntity.id, user.id);
                            if (fidoCredential != null) { // credentials exists
                                AuthenticatorEntity authenticatorEntity = passkeyGetAssertionHandler.storage.authenticators.getById(fidoCredential.authenticatorId);
                                if (authenticatorEntity != null) // authenticator exists
                                {
                                    Logger.d("com.rsa.mfasecuridlib.internal.za",
                                            MessageBuilder.of("authenticatorEntity exists id ").append(authenticatorEntity.id).toString());
                                    authenticatorEntityList.add(authenticatorEntity);
                                } else {
                                    Logger.d("com.rsa.mfasecuridlib.internal.za",
                                            MessageBuilder.of("authenticatorEntity doesn't exists for credential ").append(fidoCredential.authenticatorId).toString());
                                }

                            } else {
                                Logger.d("com.rsa.mfasecuridlib.internal.za",
                                        MessageBuilder.of("fidoCredential doesn't exists for ").append(user.displayName).toString());
                            }
                        }

                        List<Authenticator> authenticators;
                        try {
                            // Loading failures are rethrown unchecked, as in the CTAP path.
                            authenticators = passkeyGetAssertionHandler.authenticatorLoader.load(authenticatorEntityList);
                            Logger.d("com.rsa.mfasecuridlib.internal.za", "authenticatorList size" + authenticators.size());
                        } catch (MfaException e) {
                            Logger.e("com.rsa.mfasecuridlib.internal.za", "getAuthenticator", e);
                            throw new RuntimeException(e);
                        }

                        // A successful request always asks for presence and keeps the raw JSON, so
                        // generateResponse can parse it again for the rp id and the response
                        // builder.
                        PasskeyGetAssertionRequest getAssertionRequest = new PasskeyGetAssertionRequest(0, flagUV, true, authenticators);
                        getAssertionRequest.setJsonRequest(incomingData);
                        passkeyRequest = getAssertionRequest;

                    } else {
                        Logger.i("com.rsa.mfasecuridlib.internal.za", "user doesn't exists");
                        // No user for the rp gives 5243 and an unknown rp gives 5242, the same
                        // details as the CTAP path, both with an empty list and neither flag set.
                        passkeyRequest = new PasskeyGetAssertionRequest(5243,
                                false, false, authenticatorList);
                    }
                } else {
                    Logger.i("com.rsa.mfasecuridlib.internal.za", "rpEntity doesn't exists for ");
                    passkeyRequest = new PasskeyGetAssertionRequest(5242,
                            false, false, authenticatorList);
                }
            } else {
                passkeyRequest = new PasskeyGetAssertionRequest(5255,
                        false, false, authenticatorList);
            }
        }

        return passkeyRequest;
    }


    /**
     * Method process the request and return the response for Passkey requests
     *
     * @param passkeyRequest is a PasskeyRequest to process
     * @param responseParams is response parameters object
     * @param context is an Application Context object
     * @return instance of PasskeyResponse object
     */
    public static PasskeyResponse generateResponse(PasskeyRequest passkeyRequest, PasskeyResponseParameters responseParams,
                                                   Context context) {
        Logger.d("com.rsa.mfasecuridlib.authenticator.method.FidoKeyAuthMethod", "generateResponse", "start");

        PasskeyResponse passkeyResponse = null;

        // Only the two passkey request kinds are handled; any other request, including null,
        // returns null from the end of this method.
        if (passkeyRequest instanceof PasskeyMakeCredentialRequest) {

            AuthStorage storage = AuthStorage.getInstance(context);

            Object tag = PasskeyTags.TAG;

            // Master key setup matches the CTAP path, and its failures are rethrown unchecked.
            SecureBytesWiper secureBytesWiper = new SecureBytesWiper();
            KeyStoreHelper keyStoreHelper = new KeyStoreHelper(secureBytesWiper);
            MasterKey masterKey = null;
            try {
                masterKey = new MasterKey(context, keyStoreHelper, storage);
            } catch (EncryptFailException e) {
                Logger.e(tag, "Failed to generate master key", e);
                throw new RuntimeException(e);
            } catch (DecryptFailException e) {
                Logger.e(tag, "Failed to decrypt master key", e);
                throw new RuntimeException(e);
            }
            KeyContext keyContext = new KeyContext(masterKey);
            PasskeyCreationHandler passkeyCreationHandler = new PasskeyCreationHandler(storage, keyContext);


            Logger.d("com.rsa.mfasecuridlib.internal.ab", "generateResponse", "start");
            boolean isValidRequest;
            // Unlike the CTAP path, the request's own status is not checked first; a request built
            // for a parse error is not a PasskeyMakeRequest and, unless parameters are missing or
            // cancel or deny is set, ends with 5223. Otherwise the order and detail codes match
            // the CTAP checks.
            if (passkeyRequest != null && responseParams != null && responseParams.getAAGUID() != null) {
                if (responseParams.isCancelOperation()) {
                    passkeyCreationHandler.makeCredentialResponse = new PasskeyResponse(5230);
                    isValidRequest = false;
                } else if (responseParams.isDenyOperation()) {
                    passkeyCreationHandler.makeCredentialResponse = new PasskeyResponse(5232);
                    isValidRequest = false;
                } else if (passkeyRequest instanceof PasskeyMakeRequest) {
                    isValidRequest = true;
                } else {
                    passkeyCreationHandler.makeCredentialResponse = new PasskeyResponse(5223);
                    isValidRequest = false;
                }
            } else {
                passkeyCreationHandler.makeCredentialResponse = new PasskeyResponse(5222);
                isValidRequest = false;
            }
            if (!isValidRequest) {
                passkeyResponse = passkeyCreationHandler.makeCredentialResponse;
            } else {

                // PasskeyAttestation takes the role the CTAP path gives AttestationStatement, and
                // is encoded into the JSON response.
                PasskeyAttestation attestationStatement = new PasskeyAttestation();

                PasskeyMakeRequest request = (PasskeyMakeRequest) passkeyRequest;
                MakeCredentialParams makeCredentialParams = request.params;

                // Verification requested but not reported ends with 5225; no CAS user check runs
                // on this path.
                boolean flagUV = responseParams.isUVProvided();
                RequestFlags requestOptions = makeCredentialParams.options;
                boolean uvRequested = requestOptions != null ? requestOptions.userVerification : false;

                if (uvRequested && !flagUV) {
                    passkeyResponse = new PasskeyResponse(5225);
                } else {
                    try {
                        byte[] rpIdHash = passkeyCreationHandler.keyManager.hash(makeCredentialParams.rp.id.getBytes());
                        // The last argument is false because passkey creation writes no
                        // hmac-secret or credProtect data.
                        byte flags = passkeyCreationHandler.utility.buildFlags(true, flagUV, true, false);
                        AuthenticatorData authenticatorData = new AuthenticatorData();
                        authenticatorData.rpIdHash = rpIdHash;
                        authenticatorData.counter = 0;
                        authenticatorData.flags = flags;

                        AttestedCredentialData attestedCredentialData = new AttestedCredentialData();
                        // As in the CTAP path, the AAGUID comes from the caller's parameters.
                        attestedCredentialData.aaguid = responseParams.getAAGUID();

                        RelyingPartyEntity rpEntity = passkeyCreationHandler.utility.createRelyingPartyEntity(makeCredentialParams);
                        FidoUser fidoUser = passkeyCreationHandler.utility.createFidoUser(makeCredentialParams, rpEntity);
                        RequestFlags requestFlags = makeCredentialParams.options;
                        boolean residentKey = requestFlags != null && requestFlags.residentKey;

                        // check if the FIDO Credential exists
                        FidoCredential fidoCredential = storage.fidoCredentials.get(rpEntity.id, fidoUser.id);

                        // if fido credential exists then its key is deleted once replaced
                        String oldCredentialId = null;
                        if (fidoCredential != null) {
                            // As in the CTAP path, the old key for the same rp and user is deleted
                            // by its hex alias only after the new one's records are written.
                            oldCredentialId = Hex.encode(Base64Url.decode(fidoCredential.credentialIdInAuth));
                        } else {
                            Logger.d("com.rsa.mfasecuridlib.internal.ab", "credential doesn't exist ");
                        }

                        // Same 16-byte UUID id and 32-character hex alias as the CTAP path.
                        UUID uuid = UUID.randomUUID();
                        ByteBuffer bb = ByteBuffer.wrap(new byte[16]);
                        bb.putLong(uuid.getMostSignificantBits());
                        bb.putLong(uuid.getLeastSignificantBits());
                        byte[] credentialIdByte = bb.array();
                        String credentialId = Hex.encode(credentialIdByte);

                        attestedCredentialData.credentialId = credentialIdByte;
                        attestedCredentialData.credentialIdLength = credentialIdByte.length;

                        // Key selection is delegated to createPublicKey under the same alias; its
                        // generated flag and key are checked in the CTAP order, giving 5226 and
                        // then 5227.
                        KeyGenResult keyGenResult = passkeyCreationHandler.utility.createPublicKey(makeCredentialParams, credentialId);
                        CredentialPublicKey credentialPublicKey = (CredentialPublicKey) keyGenResult.publicKey;

                        if (!(Boolean) keyGenResult.generated) {
                            passkeyResponse = new PasskeyResponse(5226);
                        } else if (credentialPublicKey == null) {
                            Logger.d("com.rsa.mfasecuridlib.internal.ab", "credentialPublicKey is null");
                            passkeyResponse = new PasskeyResponse(5227);
                        } else {
                            Logger.d("com.rsa.mfasecuridlib.internal.ab", "credentialPublicKey is generated");
                            attestedCredentialData.credentialPublicKey = credentialPublicKey;
                            authenticatorData.attestedCredentialData = attestedCredentialData;
                            byte[] authenticatorDataBytes = authenticatorData.toBytes();
                            attestationStatement.format = "packed"; //fido format only supported "packed" at this time
                            attestationStatement.authenticatorData = authenticatorDataBytes;

                            // A missing attestation key gives 5233 after the key was generated; no
                            // records are written.
                            if (!passkeyCreationHandler.utility.isAttestationKeyPresent()) {
                                Logger.d("com.rsa.mfasecuridlib.internal.ab", "attestation key is not present");
                                passkeyResponse = new PasskeyResponse(5233);
                            } else {
                                // The passkey signing step runs before the statement is encoded
                                // for the response builder.
                                passkeyCreationHandler.utility.signPasskeyAttestation(attestationStatement, makeCredentialParams, credentialId, credentialPublicKey, authenticatorDataBytes);

                                String credentialIdString = Base64Url.encode(credentialIdByte, false);

                                // The attestation response combines the challenge from params, the
                                // caller's origin, package name and client data hash, and the
                                // encoded statement.
                                AttestationResponseBuilder attestationResponse = new AttestationResponseBuilder(makeCredentialParams.clientDataHash,
                                        responseParams.getOrigin(), responseParams.getAndroidPackageName(),
                                        responseParams.getClientDataHash(), attestationStatement.encode());

                                byte[] credBytes = attestationStatement.encode();
                                String credBytesHex;
                                // Hex text of the encoded statement is built only for the log:
                                // each byte is masked to 0 to 255, its high nibble picks the first
                                // digit and its low nibble the second. For example, 0xA3 is 163,
                                // giving HEX_DIGITS[10] then HEX_DIGITS[3]; a null encoding logs
                                // an empty string.
                                if (credBytes == null) {
                                    credBytesHex = "";
                                } else {
                                    char[] hexChars = new char[credBytes.length * 2];
                                    for (int i = 0; i < credBytes.length; i++) {
                                        int value = credBytes[i] & 0xff;
                                        hexChars[i * 2] = PasskeyCreationHandler.HEX_DIGITS[value >>> 4];
                                        hexChars[i * 2 + 1] = PasskeyCreationHandler.HEX_DIGITS[value & 0xf];
                                    }
                                    credBytesHex = new String(hexChars);
                                }
                                Logger.i("com.rsa.mfasecuridlib.internal.ab", "Create Cred Response Bytes: " + credBytesHex);

                                Logger.i("com.rsa.mfasecuridlib.internal.ab", "Creating Credential with credential id: " + credentialIdString);

                                // Records get a null credRandom and 0 as the protection value, and
                                // are written after the attestation is built; the old key, if any,
                                // is deleted afterwards by its hex alias.
                                passkeyCreationHandler.utility.createEntityRecords(0, rpEntity, fidoUser,
                                        fidoCredential, residentKey, credentialPublicKey,
                                        credentialIdString, null, 0);
                                if (oldCredentialId != null) {
                                    passkeyCreationHandler.keyManager.deleteKey(oldCredentialId);
                                }

                                String creationResponse = "";
                                // URL-safe Base64 without padding or line wraps turns the 16 id
                                // bytes into 22 characters, used for both id and rawId.
                                String credentialId64 = Base64.encodeToString(credentialIdByte, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
                                try {
                                    JSONObject jsonObject = new JSONObject();
                                    jsonObject.put("id", credentialId64);
                                    jsonObject.put("rawId", credentialId64);
                                    jsonObject.put("type", "public-key");
                                    jsonObject.put("authenticatorAttachment", "platform");
                                    jsonObject.put("response", attestationResponse.toJson());
                                    jsonObject.put("clientExtensionResults", new JSONObject());
                                    creationResponse = jsonObject.toString();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }

                                Logger.d("com.rsa.mfasecuridlib.internal.ab", "Credential JSON: " + creationResponse);

                                // Success carries detail 0 and the JSON text.
                                passkeyResponse = new PasskeyResponse(0, creationResponse);
                            }
                        }

                    } catch (Exception e) {
                        Logger.e("com.rsa.mfasecuridlib.internal.ab", "generateResponse", e);
                        // Any exception in key creation, signing, encoding or record writing gives
                        // 5228.
                        passkeyResponse = new PasskeyResponse(5228);
                    }

                }

            }

        } else if (passkeyRequest instanceof PasskeyGetAssertionRequest) {
            Logger.d("com.rsa.mfasecuridlib.authenticator.method.FidoKeyAuthMethod","parseRequest","start");

            AuthStorage storage = AuthStorage.getInstance(context);

            Object tag = PasskeyTags.TAG;

            PasskeyGetAssertionHandler passkeyGetAssertionHandler = new PasskeyGetAssertionHandler(storage, context);
            Logger.d("com.rsa.mfasecuridlib.internal.za", "generateResponse", "start");
            PasskeyGetAssertionRequest passkeyGetAssertionRequest = (PasskeyGetAssertionRequest) passkeyRequest;
            boolean isResponseRequestValid;
            // Missing request, parameters or AAGUID gives 5244, cancel gives 5253, and deny gives
            // 5254. When more than one authenticator matched, the caller must supply a selected
            // authenticator or the result is 5245. An empty list gives 5246, as a missing credential
            // does. A null list or a list of one entry passes this check.
            if (passkeyGetAssertionRequest != null && responseParams != null && responseParams.getAAGUID() != null) {
                if (responseParams.isCancelOperation()) {
                    passkeyGetAssertionHandler.passkeyResponse = new PasskeyResponse(5253);
                    isResponseRequestValid = false;
                } else if (responseParams.isDenyOperation()) {
                    passkeyGetAssertionHandler.passkeyResponse = new PasskeyResponse(5254);
                    isResponseRequestValid = false;
                } else if (passkeyGetAssertionRequest.getAuthenticators() != null
                        && passkeyGetAssertionRequest.getAuthenticators().size() == 0) {
                    passkeyGetAssertionHandler.passkeyResponse = new PasskeyResponse(5246);
                    isResponseRequestValid = false;
                } else if (passkeyGetAssertionRequest.getAuthenticators() == null
                        || passkeyGetAssertionRequest.getAuthenticators().size() <= 1
                        || responseParams.getSelectedAuthenticator() != null) {
                    isResponseRequestValid = true;
                } else {
                    Logger.i("com.rsa.mfasecuridlib.internal.za", "no selected authenticator");
                    passkeyGetAssertionHandler.passkeyResponse = new PasskeyResponse(5245);
                    isResponseRequestValid = false;
                }
            } else {
                Logger.i("com.rsa.mfasecuridlib.internal.za", "bad params");
                passkeyGetAssertionHandler.passkeyResponse = new PasskeyResponse(5244);
                isResponseRequestValid = false;
            }

            if(isResponseRequestValid){

                String jsonRequest = passkeyGetAssertionRequest.getJsonRequest();

                // Presence and verification come from what the caller reports, not from the flags
                // computed at parse time.
                boolean flagUP = responseParams.isUPProvided();
                boolean flagUV = responseParams.isUVProvided();

                Logger.d("com.rsa.mfasecuridlib.internal.za", "flagUP =" + flagUP);
                Logger.d("com.rsa.mfasecuridlib.internal.za", "flagUV = " + flagUV);

                // Unlike creation, the third and fourth arguments are false here.
                byte flags = passkeyGetAssertionHandler.utility.buildFlags(flagUP, flagUV, false, false);
                Authenticator authenticator = null;

                // With several authenticators the caller's choice is used, which the validation
                // above guarantees is non-null; otherwise the first entry is used.
                if (passkeyGetAssertionRequest.getAuthenticators().size() > 1){
                    authenticator = responseParams.getSelectedAuthenticator();
                }
                else
                {
                    authenticator = (Authenticator) passkeyGetAssertionRequest.getAuthenticators().get(0);
                }
                // The FIDO key auth method must match the authenticator's kind: an
                // OtpAuthProtection needs an OtpAuthMethod and a FidoAuthenticator needs a
                // FidoAuthMethod, else 5247. An authenticator of neither kind skips this check.
                FidoKeyAuthMethod fidoKeyAuthMethod = authenticator.getAuthMethod(FidoKeyAuthMethod.class);

                boolean flagAuthType = true;
                if ((authenticator instanceof OtpAuthProtection) &&
                        (fidoKeyAuthMethod == null || fidoKeyAuthMethod instanceof OtpAuthMethod == false )) {
                    Logger.i("com.rsa.mfasecuridlib.internal.za", "wrong fidoKeyAuthMethod class");
                    passkeyGetAssertionHandler.passkeyResponse = new PasskeyResponse(5247);
                    flagAuthType = false;
                }
                else if ((authenticator instanceof FidoAuthenticator) &&
                        (fidoKeyAuthMethod == null || fidoKeyAuthMethod instanceof FidoAuthMethod == false )) {
                    Logger.i("com.rsa.mfasecuridlib.internal.za", "wrong fidoKeyAuthMethod class");
                    passkeyGetAssertionHandler.passkeyResponse = new PasskeyResponse(5247);
                    flagAuthType = false;
                }
                else {
                    // The authenticator's credential and its FIDO user must both exist; a missing
                    // credential gives 5246 and a missing user 5252.
                    FidoCredential fidoCredential = passkeyGetAssertionHandler.utility.getFidoCredential(authenticator);
                    if (fidoCredential == null) {
                        Logger.i("com.rsa.mfasecuridlib.internal.za", "fido credential doesn't exists ");
                        passkeyGetAssertionHandler.passkeyResponse = new PasskeyResponse(5246);
                        flagAuthType = false;
                    } else if (storage.fidoUsers.getById(fidoCredential.userDbId) == null) {
                        Logger.i("com.rsa.mfasecuridlib.internal.za", "fido user doesn't exists ");
                        passkeyGetAssertionHandler.passkeyResponse = new PasskeyResponse(5252);
                        flagAuthType = false;
                    }
                }

                if(flagAuthType == true) { // correct auth type
                    // Credential and user are fetched again after the checks above succeeded.
                    FidoCredential fidoCredential = passkeyGetAssertionHandler.utility.getFidoCredential(authenticator);
                    FidoUser fidoUser = storage.fidoUsers.getById(fidoCredential.userDbId);
                    // The counter is raised in memory first and persisted only after the JSON is
                    // built, so a stored counter of 4 yields 5 for this assertion; an exception
                    // before that update leaves the stored value at 4.
                    int counter = fidoCredential.counter + 1;
                    fidoCredential.counter = counter;
                    Logger.d("com.rsa.mfasecuridlib.internal.za", "counter = " + counter);

                    byte[] aaguidInByte = responseParams.getAAGUID();
                    // The raw id is decoded from the stored Base64Url form, and its hex form is
                    // the Keystore alias created at registration.
                    byte[] credentialIdByte = Base64Url.decode(fidoCredential.credentialIdInAuth);
                    // The saved JSON is parsed again for the rp id and passed whole to the
                    // response builder.
                    GetAssertionJson getAssertionParams = new GetAssertionJson(jsonRequest);
                    try {
                        byte[] rpIdHash = passkeyGetAssertionHandler.keyManager.hash(getAssertionParams.rpId.getBytes());

                        AuthenticatorData authenticatorData = new AuthenticatorData();
                        authenticatorData.rpIdHash = rpIdHash;
                        authenticatorData.counter = counter;
                        authenticatorData.flags = flags;

                        AttestedCredentialData attestedCredentialData = new AttestedCredentialData();
                        attestedCredentialData.aaguid = aaguidInByte;
                        attestedCredentialData.credentialId = credentialIdByte;
                        attestedCredentialData.credentialIdLength = credentialIdByte.length;

                        // The stored public key supplies the algorithm that sign uses below.
                        CredentialPublicKey credentialPublicKey = passkeyGetAssertionHandler.utility.getCredentialPublicKey(fidoCredential, credentialIdByte);
                        String credentialId = Hex.encode(credentialIdByte);
                        attestedCredentialData.credentialPublicKey = credentialPublicKey;
                        authenticatorData.attestedCredentialData = attestedCredentialData;

                        byte[] clientData = responseParams.getClientDataHash();
                        byte[] userInArray = Base64Url.decode(fidoUser.userIdBase64);
                        String origin = responseParams.getOrigin();
                        boolean flagUP2 = responseParams.isUPProvided();
                        boolean flagUV2 = responseParams.isUVProvided();
                        String androidPackageName = responseParams.getAndroidPackageName();

                        // The builder takes the parsed request, raw id, origin, reported presence
                        // and verification, two false flags, the user handle decoded from the
                        // stored Base64Url user id, the package name and the client data hash;
                        // getSignedData gives the bytes signed with the credential's Keystore key.
                        AssertionResponseBuilder assertionResponseBuilder = new AssertionResponseBuilder(getAssertionParams, credentialIdByte,
                                origin, flagUP2, flagUV2, false, false, userInArray, androidPackageName, clientData);

                        assertionResponseBuilder.signature = passkeyGetAssertionHandler.keyManager.sign(credentialId,
                                assertionResponseBuilder.getSignedData(), credentialPublicKey.algorithm);

                        String assertionResponse = "";
                        // Encoded like the creation response, so 16 id bytes become 22 characters
                        // in id and rawId.
                        String credentialId64 = Base64.encodeToString(credentialIdByte, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);

                        try {
                            JSONObject jsonObject = new JSONObject();
                            jsonObject.put("id", credentialId64);
                            jsonObject.put("rawId", credentialId64);
                            jsonObject.put("type", "public-key");
                            jsonObject.put("authenticatorAttachment", "platform");
                            jsonObject.put("response", assertionResponseBuilder.toJson());
                            jsonObject.put("clientExtensionResults" , new JSONObject());
                            assertionResponse = jsonObject.toString();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        Logger.d("com.rsa.mfasecuridlib.internal.za", "Credential JSON: " + assertionResponse);

                        // The counter is persisted only here, just before success is returned.
                        passkeyGetAssertionHandler.storage.fidoCredentials.update(fidoCredential); //update the counter

                        return new PasskeyResponse(0, assertionResponse);
                    }catch (Exception e){
                        Logger.e("com.rsa.mfasecuridlib.internal.za","generateResponse ", e);
                        // Any exception while building, signing or saving gives 5259.
                        return new PasskeyResponse(5259);
                    }
                }

            }

            // Reached when validation or the auth type checks failed; the handler holds the status
            // set by the failing check.
            return passkeyGetAssertionHandler.passkeyResponse;
        }

        // Holds the make-credential result, or null for a request of neither passkey kind.
        return passkeyResponse;
    }

    /**
     * Returns the metadata given to the constructor, or whatever was later assigned to the public
     * field.
     */
    public FidoMetadata getFidoMetadata() {
        return metadata;
    }

    /**
     * Each subclass reports whether its credential is registered; nothing in this class calls it.
     */
    public abstract boolean isCredentialRegistered();

}

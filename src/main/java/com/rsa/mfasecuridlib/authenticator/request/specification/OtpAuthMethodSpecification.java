package com.rsa.mfasecuridlib.authenticator.request.specification;

import com.rsa.mfasecuridlib.internal.CtkipMethodSpecification;
import com.rsa.mfasecuridlib.internal.StdidMethodSpecification;
import com.rsa.mfasecuridlib.internal.CtfMethodSpecification;

/**
 * This class represents configuration parameters needed by OTP authentication method for enrollment.
 * Configuration parameters required for enrollment can be specified using a factory method to create the OTP authentication method.
 * A factory method is provided for each OTP token provisioning format: CTF, CTKIP and STDID.
 */
public class OtpAuthMethodSpecification extends AuthMethodSpecification{
    /**
     * Constructs an OTP authentication method specification instance.
     * The factory methods createFromCtf(), createFromCtkip() and createFromStdid() initialize different sets of parameters.
     * @return The OTP authentication method specification.
     */
    public static OtpAuthMethodSpecification create() {
        // Returns a plain base specification with no format parameters. The createFrom factories
        // return format-specific subclasses instead.
        return new OtpAuthMethodSpecification();
    }
    /**
     * Constructs an OTP authentication method specification for CTF-based enrollment by using the supplied parameters.
     * @param ctfFile A string containing the contents of the CTF file.
     * @param password The password of the CTF file.
     * @return The OTP authentication method specification.
     */
    public static OtpAuthMethodSpecification createFromCtf(
            String ctfFile,
            String password) {
        // The static return type is the base class, so callers cannot tell from the type which
        // provisioning format was used.
        return new CtfMethodSpecification(ctfFile, password);
    }
    /**
     * Constructs an OTP authentication method specification for CTKIP-based enrollment by using the supplied parameters.
     * @param ctkipFile A string containing the contents of the CTKIP file.
     * @param password The password of the CTKIP file.
     * @param bUseEnvDetails Whether environment details are used.
     * @return The OTP authentication method specification.
     */
    public static OtpAuthMethodSpecification createFromCtkip(
            String ctkipFile,
            String password,
            boolean bUseEnvDetails) {
        // bUseEnvDetails is passed through unchanged together with the file content and password.
        return new CtkipMethodSpecification(ctkipFile, password, bUseEnvDetails);
    }

    /**
     * Constructs an OTP authentication method specification for STDID-based enrollment by using the supplied parameters.
     * @param seed The token seed.
     * @param stdidServerUrl The address of the STDID authentication service.
     * @return The OTP authentication method specification.
     */
    public static OtpAuthMethodSpecification createFromStdid(
            byte[] seed,
            String stdidServerUrl) {
        // The seed array is handed to the constructor as given.
        return new StdidMethodSpecification(seed, stdidServerUrl);
    }
    /**
     * Constructs an OTP authentication method specification for STDID-based enrollment by using the supplied parameters.
     * @param stdidFile STDID file string.
     * @param stdidServerUrl The address of the STDID authentication service.
     * @return The OTP authentication method specification.
     */
    public static OtpAuthMethodSpecification createFromStdid(
            String stdidFile,
            String stdidServerUrl) {
        // This overload differs from the one above only in the type of the first parameter. A
        // literal null there is ambiguous between String and byte[] and needs a cast.
        return new StdidMethodSpecification(stdidFile, stdidServerUrl);
    }

}

/*
 * Stand-in for the commercial JCE provider "JsafeJCE" (no registry reached here serves it): its
 * "CTRDRBG" SecureRandom hands on to the JDK's DRBG. Like the real one, the host app registers it
 * (Security.addProvider).
 */
package jsafe;

import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.security.ProviderException;
import java.security.SecureRandom;
import java.security.SecureRandomSpi;

public final class JsafeJCE extends Provider {

    public JsafeJCE() {
        super("JsafeJCE", 1.0, "Stand-in: CTRDRBG from the JDK's DRBG");
        put("SecureRandom.CTRDRBG", Drbg.class.getName());
    }

    public static final class Drbg extends SecureRandomSpi {
        private final SecureRandom drbg;

        public Drbg() {
            try {
                drbg = SecureRandom.getInstance("DRBG");
            } catch (NoSuchAlgorithmException e) {
                throw new ProviderException(e);
            }
        }

        @Override
        protected void engineSetSeed(byte[] seed) {
            drbg.setSeed(seed);
        }

        @Override
        protected void engineNextBytes(byte[] bytes) {
            drbg.nextBytes(bytes);
        }

        @Override
        protected byte[] engineGenerateSeed(int numBytes) {
            return drbg.generateSeed(numBytes);
        }
    }
}

package com.rsa.mfasecuridlib.internal;

import android.util.Xml;

import com.rsa.mfasecuridlib.authenticator.request.specification.OtpAuthMethodSpecification;
import com.rsa.mfasecuridlib.exception.MfaException;
import com.rsa.mfasecuridlib.exception.SdtidFileParseException;
import com.rsa.mfasecuridlib.exception.XmlParseException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.io.StringReader;
import java.math.BigInteger;
import java.util.Base64;

/**
 * A token given as an STDID file or as a bare seed, with the address of its authentication
 * service (kept for the server's use). The file is XML; its first {@code <token>} element has the
 * attributes serial, nickname, seed (Base64), interval (seconds), digits, algorithm (1 = HmacSHA1,
 * 2 = HmacSHA256, 3 = HmacSHA512), pinType (0 or 1), expires (epoch ms, 0 = never) and binding (a
 * device binding id); interval, digits, algorithm, pinType and expires default to the seed
 * import's 60, 8, 1, 0 and 0. A bare seed gets those defaults and a 12-digit serial taken from its
 * hash.
 */
public class StdidMethodSpecification extends OtpAuthMethodSpecification implements TokenSource {
    private final byte[] seed;
    private final String stdidFile;
    public final String stdidServerUrl;

    public StdidMethodSpecification(byte[] seed, String stdidServerUrl) {
        this.seed = seed;
        this.stdidFile = null;
        this.stdidServerUrl = stdidServerUrl;
    }

    public StdidMethodSpecification(String stdidFile, String stdidServerUrl) {
        this.seed = null;
        this.stdidFile = stdidFile;
        this.stdidServerUrl = stdidServerUrl;
    }

    @Override
    public TokenEntity readToken() throws MfaException {
        if (stdidFile == null) {
            byte[] copy = seed == null ? null : seed.clone();
            String serial = copy == null ? null
                    : String.format("%012d", new BigInteger(1, PinCrypto.sha256(copy)).mod(BigInteger.TEN.pow(12)));
            return TokenSource.newToken(serial, null, copy, 60, 8, 1, 0, 0, null);
        }
        try {
            XmlPullParser parser = Xml.newPullParser();
            parser.setInput(new StringReader(stdidFile));
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event == XmlPullParser.START_TAG && "token".equals(parser.getName())) {
                    String seedText = parser.getAttributeValue(null, "seed");
                    return TokenSource.newToken(parser.getAttributeValue(null, "serial"),
                            parser.getAttributeValue(null, "nickname"),
                            seedText == null ? null : Base64.getDecoder().decode(seedText),
                            (int) number(parser, "interval", 60), (int) number(parser, "digits", 8),
                            (int) number(parser, "algorithm", 1), (int) number(parser, "pinType", 0),
                            number(parser, "expires", 0), parser.getAttributeValue(null, "binding"));
                }
            }
        } catch (XmlPullParserException | IOException e) {
            throw new XmlParseException("file is not XML: " + e.getMessage(), 2310);
        } catch (IllegalArgumentException e) {
            throw new SdtidFileParseException("token attribute is not valid: " + e.getMessage(), 2309);
        }
        throw new SdtidFileParseException("file has no token", 2309);
    }

    private static long number(XmlPullParser parser, String name, long fallback) {
        String value = parser.getAttributeValue(null, name);
        return value == null ? fallback : Long.parseLong(value);
    }
}

/*
 * Parses and checks an otpauth TOTP URI once, in the constructor, and keeps the decoded secret,
 * the HMAC algorithm name, the digit count and the period. Any failed check throws
 * TokenUriInvalidException, so every Token that exists holds valid values. getCode computes the
 * RFC 6238 code for any instant, and getTimeLeft gives the rest of that period. toString returns
 * the URI unchanged, so a stored token can be parsed again.
 */
package hu.gov.norrarel.mgw.app.eesztmobiltoken.token;

import android.net.Uri;

import org.apache.commons.codec.binary.Base32;

import java.nio.ByteBuffer;
import java.security.GeneralSecurityException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * A TOTP token read from an otpauth URI, e.g.
 * otpauth://totp/ISSUER:LABEL?secret=BASE32&algorithm=SHA1&digits=6&period=60 (RFC 6238).
 */
public class Token {

    public static class TokenUriInvalidException extends Exception {
        public TokenUriInvalidException(String message) {
            super(message);
        }
    }

    private final String uri;
    /**
     * The path without its leading slash, e.g. "ISSUER:LABEL".
     */
    private final String id;
    private final byte[] secret;
    private final String algorithm;
    private final int digits;
    private final int period;
    private final String image;

    public Token(String uri) throws TokenUriInvalidException {
        // A null string reaches the Uri constructor as null, and that constructor rejects it.
        this(uri == null ? null : Uri.parse(uri));
    }

    public Token(Uri uri) throws TokenUriInvalidException {
        if (uri == null || !"otpauth".equals(uri.getScheme()) || !"totp".equals(uri.getAuthority())) {
            throw new TokenUriInvalidException("Nem TOTP otpauth URI: " + uri);
        }
        String path = uri.getPath();
        String secretText = uri.getQueryParameter("secret");
        // The path must hold at least one character after the slash. The secret is checked and
        // decoded upper-cased, so a lower-case Base32 secret is accepted.
        if (path == null || path.length() < 2 || secretText == null
                || secretText.isEmpty() || !new Base32().isInAlphabet(secretText.toUpperCase())) {
            throw new TokenUriInvalidException("Hiányzó név vagy hibás titok: " + uri);
        }
        this.uri = uri.toString();
        this.id = path.substring(1);
        this.secret = new Base32().decode(secretText.toUpperCase());
        String algorithmText = uri.getQueryParameter("algorithm");
        // A missing algorithm gives "HmacSHA1", and algorithm=sha256 gives "HmacSHA256".
        this.algorithm = "Hmac" + (algorithmText == null ? "SHA1" : algorithmText.toUpperCase());
        try {
            this.digits = Integer.parseInt(valueOr(uri.getQueryParameter("digits"), "6"));
            this.period = Integer.parseInt(valueOr(uri.getQueryParameter("period"), "30"));
            // Looking up the Mac here makes an unknown algorithm fail at parse time rather than
            // later in getCode.
            Mac.getInstance(algorithm);
        } catch (NumberFormatException | GeneralSecurityException e) {
            throw new TokenUriInvalidException("Hibás paraméter: " + uri);
        }
        // 6 to 8 digits keep 10^digits within an int. A positive period avoids division by zero in
        // getCode and getTimeLeft.
        if (digits < 6 || digits > 8 || period <= 0) {
            throw new TokenUriInvalidException("Hibás paraméter: " + uri);
        }
        this.image = uri.getQueryParameter("image");
    }

    private static String valueOr(String value, String fallback) {
        return value == null ? fallback : value;
    }

    /**
     * The TOTP code of the period that holds timeMillis, below 10^digits.
     */
    public int getCode(long timeMillis) {
        try {
            Mac mac = Mac.getInstance(algorithm);
            mac.init(new SecretKeySpec(secret, algorithm));
            // The counter is whole seconds divided by the period, as 8 big-endian bytes. For
            // example, timeMillis 125000 with period 60 gives counter 2.
            byte[] hash = mac.doFinal(ByteBuffer.allocate(8).putLong(timeMillis / 1000 / period).array());
            // Dynamic truncation: the low nibble of the last byte picks an offset from 0 to 15.
            // The four bytes read from it stay inside even a 20-byte SHA1 hash.
            int offset = hash[hash.length - 1] & 0xf;
            // Masking the top byte with 0x7f clears the sign bit, so binary is a non-negative
            // 31-bit number.
            int binary = (hash[offset] & 0x7f) << 24 | (hash[offset + 1] & 0xff) << 16
                    | (hash[offset + 2] & 0xff) << 8 | (hash[offset + 3] & 0xff);
            // For example, binary 1234567890 with 6 digits gives 567890.
            return binary % getModulus();
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * 10^digits, e.g. 1000000 for 6 digits. Callers also use it to wrap a shifted code.
     */
    public int getModulus() {
        int modulus = 1;
        for (int i = 0; i < digits; i++) {
            modulus *= 10;
        }
        return modulus;
    }

    /**
     * Milliseconds left of the period that holds timeMillis.
     */
    public long getTimeLeft(long timeMillis) {
        // The result lies in (0, period*1000]. For example, period 30 at timeMillis 65000 gives
        // 30000 - 5000 = 25000.
        return period * 1000L - timeMillis % (period * 1000L);
    }

    public String getID() {
        return id;
    }

    public int getDigits() {
        return digits;
    }

    public String getImage() {
        return image;
    }

    @Override
    public String toString() {
        return uri;
    }
}

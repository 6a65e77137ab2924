/*
 * Derives a seven-digit shift from a pin: pinToShift hashes the pin's four big-endian bytes with
 * SHA-256, and hashToShift picks four digest bytes and reduces them modulo ten million.
 */
package hu.gov.norrarel.mgw.app.eesztmobiltoken.token;

import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class HashUtil {

    private final static int digits = 7;

    /**
     * Kiszámítja a pin-hez tartozó eltolást
     * (SHA-256)
     *
     * @param pin  pin-kód
     */
    public static int pinToShift(int pin) {
        try {
            MessageDigest shaHash = MessageDigest.getInstance("SHA-256");
            return hashToShift(shaHash.digest(ByteBuffer.allocate(4).putInt(pin).array()));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException("Nincs ilyen hash algoritmus", e);
        }
    }

    /**
     * Hash-ből kinyeri az eltolást.
     */
    public static int hashToShift(byte[] shaHash) {

        // The loop multiplies by 10 seven times, so shiftBase is 10,000,000 and the result lies in
        // 0..9,999,999.
        int shiftBase = 1;
        for (int i=digits; i > 0; i--) {
            shiftBase *= 10;
        }
        // The low four bits of the last byte give an offset of 0 to 15, so reads reach index 18 at
        // most, inside the 32-byte digest.
        int shiftOffset = shaHash[shaHash.length -1] & 0xf;
        return (0
                | (shaHash[shiftOffset]&0x7f) << 24
                | (shaHash[shiftOffset+1]&0xff) << 16
                | (shaHash[shiftOffset+2]&0xff) << 8
                | (shaHash[shiftOffset+3]&0xff)) % shiftBase;
    }
}

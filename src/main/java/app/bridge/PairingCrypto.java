/*
 * Implements the pairing and message crypto of the bridge: a P-256 key pair, its public point as
 * hex, an ECDH secret from a peer's hex point, a 32-byte session key and a pair code from
 * HMAC-SHA256, and AES-GCM sealing of text. Each message travels as base64 of a 12-byte nonce
 * followed by the ciphertext and its 16-byte tag, encoded and decoded by hand with one shared
 * alphabet. deriveSharedSecret needs an EC key pair, because it reuses that pair's curve
 * parameters for the peer point.
 */
package app.bridge;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.interfaces.ECPublicKey;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.ECPoint;
import java.security.spec.ECPublicKeySpec;
import java.security.spec.InvalidKeySpecException;
import java.util.Arrays;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyAgreement;
import javax.crypto.Mac;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import errors.Errors;
import kotlin.collections.ArraysKt;
import kotlin.text.CharsKt;
import kotlin.text.Charsets;

// Párovací a dorozumívací kryptografie mostu:
// ECDH na P-256, odvození klíče HMAC-SHA256 a AES-GCM s vlastním base64.
public final class PairingCrypto {

    /**
     * Shared by generateKeyPair and by every encryptMessage call, which takes its nonces from it.
     */
    public static final SecureRandom random = new SecureRandom();

    /**
     * A character's index in this string is its 6-bit value, in both encoding and decoding.
     */
    private static final String BASE64_ALPHABET =
            "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";

    public static KeyPair generateKeyPair() throws InvalidAlgorithmParameterException, NoSuchAlgorithmException {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
        generator.initialize(new ECGenParameterSpec("secp256r1"), random);
        return generator.generateKeyPair();
    }

    // Nekomprimovaný tvar veřejného klíče P-256: "04" + X + Y, každá souřadnice 64 hex znaků.
    public static String encodePublicKey(ECPublicKey publicKey) {
        return "04"
            + toFixedHex64(publicKey.getW().getAffineX())
            + toFixedHex64(publicKey.getW().getAffineY());
    }

    /**
     * Left-pads the hex digits of a non-negative value to 64 characters, so a 62-digit X gets two
     * leading zeros; with more than 64 digits pad is negative and nothing is added.
     */
    public static String toFixedHex64(BigInteger value) {
        String clean = value.toString(16);

        StringBuilder sb = new StringBuilder();

        int pad = 64 - clean.length();

        for(int i = 1; i <= pad; i++) {
            sb.append('0');
        }
        sb.append(clean);

        return sb.toString();
    }

    // Odvození klíče relace (HKDF-SHA256, jediný výstupní blok).
    public static byte[] deriveSessionKey(String seedHex, String challenge, String nonce) {
        // The key material is the UTF-8 text of seedHex exactly as given; with challenge "ab" and
        // nonce "cd" the salt is the bytes of "ab:cd".
        byte[] secret = seedHex.getBytes(Charsets.UTF_8);
        // Order matters: swapping challenge and nonce gives a different key.
        byte[] salt = (challenge + ":" + nonce).getBytes(Charsets.UTF_8);
        byte[] info = "lorrivio-most session".getBytes(Charsets.UTF_8);

        // Extrakce: PRK = HMAC(salt, secret).
        byte[] prk = hmacSha256(salt, secret);

        // copyOf appends one zero byte, which is then set to 1, giving info followed by 0x01; one
        // HMAC block yields a 32-byte key.
        byte[] input = info;
        input = Arrays.copyOf(input, input.length + 1);
        input[input.length - 1] = 1; // Čítač prvního bloku.

        // Expanze: HMAC(PRK, info || 0x01).
        return hmacSha256(prk, input);
    }

    /**
     * Returns the 32-byte HMAC-SHA256 of data under key.
     */
    public static byte[] hmacSha256(byte[] key, byte[] data) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            // Prázdný klíč → 32 nul
            mac.init(new SecretKeySpec(key.length == 0 ? new byte[32] : key, "HmacSHA256"));

            return mac.doFinal(data);
        } catch (Throwable t) {
            // sneakyThrow never returns; throwing its result only lets this compile, and the
            // caller gets the original exception, checked or not, without wrapping.
            throw sneakyThrow(t);
        }
    }

    /**
     * The code is the HMAC of "pair:" plus the nonce under the session key, so two sides with the
     * same key and nonce get the same text.
     */
    public static String derivePairCode(byte[] sessionKey, String nonce) {
        byte[] msg = ("pair:" + nonce).getBytes(Charsets.UTF_8);

        byte[] digest = hmacSha256(sessionKey, msg);

        // Bajty HMAC převedené na text a spojené bez oddělovače.
        return ArraysKt.joinToString(digest, "", "", "", -1, "...", new DispatchFunction(3));
    }

    /**
     * Reverses encryptMessage: trims and base64-decodes the input, uses the first 12 bytes as the
     * GCM nonce and opens the rest; a wrong key or changed data fails in doFinal with a
     * BadPaddingException.
     */
    public static String decryptMessage(byte[] key, String sealedB64)
            throws InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {

        // Oříznutí bílých znaků (včetně mezer typu Unicode) na obou koncích.
        int start = 0;
        int end = sealedB64.length();
        // Only the ends are trimmed, so a space inside the text later fails the alphabet lookup.
        while (start < end && (Character.isWhitespace(sealedB64.charAt(start))
                || Character.isSpaceChar(sealedB64.charAt(start)))) {
            start++;
        }
        while (end > start && (Character.isWhitespace(sealedB64.charAt(end - 1))
                || Character.isSpaceChar(sealedB64.charAt(end - 1)))) {
            end--;
        }
        String trimmed = sealedB64.substring(start, end);

        // Only padded base64 is accepted; an empty string passes this check but then fails the
        // length check that follows the decoding.
        if (trimmed.length() % 4 != 0) {
            Errors.fail("Neplatné base64");
            return null;
        }

        ByteArrayOutputStream out = new ByteArrayOutputStream(trimmed.length() / 4 * 3);
        for (int pos = 0; pos < trimmed.length(); pos += 4) {
            int[] sextets = new int[4];
            for (int k = 0; k < 4; k++) {
                char ch = trimmed.charAt(pos + k);
                int value;
                // '=' marks a missing sextet as -1, and the writes below skip the bytes that
                // depend on it.
                if (ch == '=') {
                    value = -1;
                } else {
                    value = BASE64_ALPHABET.indexOf(ch, 0);
                    if (value < 0) {
                        Errors.fail("Neplatné base64");
                        return null;
                    }
                }
                sextets[k] = value;
            }
            // Each 4-character group yields up to 3 bytes, and every value written here stays
            // within 0 to 255.
            out.write(sextets[0] << 2 | sextets[1] >> 4);
            if (sextets[2] >= 0) {
                out.write(sextets[2] >> 2 | (sextets[1] & 0xf) << 4);
            }
            if (sextets[3] >= 0) {
                out.write((sextets[2] & 3) << 6 | sextets[3]);
            }
        }
        byte[] packed = out.toByteArray();

        // At least 28 bytes are needed: a 12-byte nonce and a 16-byte tag with empty plaintext.
        if (packed.length < 12 + 16) {
            Errors.fail("Krátká zpráva");
            return null;
        }

        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");

        cipher.init(
                Cipher.DECRYPT_MODE,
                new SecretKeySpec(key, "AES"),
                new GCMParameterSpec(128, packed, 0, 12)
        );

        byte[] plain = cipher.doFinal(packed, 12, packed.length - 12);
        return new String(plain, Charsets.UTF_8);
    }

    /**
     * Expects the peer point as 130 hex characters, "04" followed by X and Y, as encodePublicKey
     * writes it; a pair of characters that is not hex makes Integer.parseInt throw
     * NumberFormatException.
     */
    public static byte[] deriveSharedSecret(KeyPair pair, String peerPublicKey) throws InvalidKeyException, NoSuchAlgorithmException, InvalidKeySpecException {

        PrivateKey privateKey = pair.getPrivate();
        ECPublicKey publicKey = (ECPublicKey)pair.getPublic();

        if (peerPublicKey.length() % 2 != 0) {
            Errors.fail("Lichý počet znaků");
            return null;
        }
        byte[] encoded = new byte[peerPublicKey.length() / 2];

        for (int i = 0; i < encoded.length; i++) {
            CharsKt.checkRadix(16);
            encoded[i] = (byte)Integer.parseInt(peerPublicKey.substring(2 * i, 2 * i + 2), 16);
        }

        if (encoded.length != 65 || encoded[0] != 0x04) {
            Errors.fail("Neplatný klíč displeje");
            return null;
        }

        ArraysKt.copyOfRangeToIndexCheck(33, encoded.length);
        // Bytes 1 to 32 hold X and bytes 33 to 64 hold Y; signum 1 reads them as unsigned, so a
        // high leading byte does not make the value negative.
        BigInteger xCoord = new BigInteger(1, Arrays.copyOfRange(encoded, 1, 33));
        ArraysKt.copyOfRangeToIndexCheck(65, encoded.length);
        BigInteger yCoord = new BigInteger(1, Arrays.copyOfRange(encoded, 33, 65));

        KeyFactory keyFactory = KeyFactory.getInstance("EC");

        // The peer point takes the curve parameters of this side's own public key.
        PublicKey peerKey = keyFactory.generatePublic(new ECPublicKeySpec(
                new ECPoint(xCoord, yCoord),
                publicKey.getParams()
        ));

        KeyAgreement keyAgreement = KeyAgreement.getInstance("ECDH");
        keyAgreement.init(privateKey);
        keyAgreement.doPhase(peerKey, true);

        return keyAgreement.generateSecret();
    }

    /**
     * A new random 12-byte nonce on each call makes equal plaintexts encrypt to different output;
     * doFinal appends the 16-byte tag to the ciphertext.
     */
    public static String encryptMessage(byte[] key, String plaintext) throws InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {

        byte[] nonce = new byte[12];
        random.nextBytes(nonce);

        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(
                Cipher.ENCRYPT_MODE,
                new SecretKeySpec(key, "AES"),
                new GCMParameterSpec(128, nonce)
        );

        byte[] sealed = cipher.doFinal(plaintext.getBytes(Charsets.UTF_8));

        // Výstup: base64(nonce + šifrový text).
        int ol = nonce.length + sealed.length;

        byte[] packed = Arrays.copyOf(nonce, ol);

        System.arraycopy(sealed, 0, packed, nonce.length, sealed.length);

        // Output is 4 characters per started group of 3 bytes: 2 plaintext bytes give 12+2+16=30
        // bytes and 40 characters, while 3 give 31 bytes and 44 characters ending in "==".
        StringBuilder builder = new StringBuilder((packed.length + 2) / 3 * 4);
        for (int i = 0; i < packed.length; i += 3) {
            int first = packed[i] & 0xff;
            // Bytes past the end count as zero in the bit math, and their characters are replaced
            // with '='.
            int second = i + 1 < packed.length ? packed[i + 1] & 0xff : 0;
            int third = i + 2 < packed.length ? packed[i + 2] & 0xff : 0;
            builder.append(BASE64_ALPHABET.charAt(first >> 2));
            builder.append(BASE64_ALPHABET.charAt((first & 3) << 4 | second >> 4));
            builder.append(i + 1 < packed.length
                    ? BASE64_ALPHABET.charAt((second & 0xf) << 2 | third >> 6) : '=');
            builder.append(i + 2 < packed.length
                    ? BASE64_ALPHABET.charAt(third & 0x3f) : '=');
        }
        return builder.toString();
    }

    // Propustí i kontrolovanou výjimku beze změny.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}

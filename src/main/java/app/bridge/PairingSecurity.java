/*
 * Generates the per-connection challenge and the pairing secret, and derives the proof that
 * ClientSession compares during auth. The random values and the proof are all rendered as
 * lowercase hex strings.
 */
package app.bridge;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.UUID;

import kotlin.collections.ArraysKt;
import kotlin.text.Charsets;

public abstract class PairingSecurity {
    public static final UUID APP_UUID = UUID.fromString("7b1e4f20-9c3a-4d51-8f66-2a0c5d7e1b93");

    /** Náhodné UUID bez pomlček; používá se jako challenge připojení. */
    public static String newSessionId() {
        UUID uuid = UUID.randomUUID();
        String raw = uuid.toString();
        String rawUuid = raw;
        // Removing the dashes leaves the 32 hex digits of the random UUID.
        return rawUuid.replace("-", "");
    }

    public static String newPairSecret() {
        SecureRandom random = new SecureRandom();
        byte[] seed = new byte[32];
        // The 32 random bytes become a 64-character hex secret through the per-byte formatter.
        random.nextBytes(seed);
        return ArraysKt.joinToString(seed, "", "", "", -1, "...", new DispatchFunction(0));
    }

    public static String computeProof(String pairSecret, String sessionId) throws NoSuchAlgorithmException {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        // Example: secret ab and challenge cd are hashed as the UTF-8 text ab:cd, and the 32-byte
        // digest becomes 64 hex characters.
        String str = pairSecret + ":" + sessionId;
        byte[] bytes = str.getBytes(Charsets.UTF_8);
        byte[] hashed = digest.digest(bytes);
        return ArraysKt.joinToString(hashed, "", "", "", -1, "...", new DispatchFunction(1));
    }
}

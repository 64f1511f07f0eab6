package com.brivarex;

import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;

import javax.crypto.KeyAgreement;

import com.brivarex.plus.PlusCrypto;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;

import stub.backend.BackendServer;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

/** The drop's sealing as the backend stand-in does it: only the right install, token and pack open it, unchanged. */
class PlusCryptoTest {
    static final Base64.Encoder B64 = Base64.getEncoder();

    /**
     * Looks up a helper taking two byte arrays; invoking it with a null receiver works only
     * because the helpers are static.
     */
    static byte[] backend(String name, byte[] a, byte[] b) throws Exception {
        Method m = BackendServer.class.getDeclaredMethod(name, byte[].class, byte[].class);
        m.setAccessible(true);
        return (byte[]) m.invoke(null, a, b);
    }

    /** The lease's wrappedKey for the install's public key, token and pack: {wrappedKey, ephemeralPublicKey}. */
    static String[] wrap(byte[] key, String installPublic, String token, String pack) throws Exception {
        // Makes a fresh ephemeral key per wrap; its public half is returned so the install can
        // repeat the agreement from its side.
        KeyPair eph = KeyPairGenerator.getInstance("X25519").generateKeyPair();
        KeyAgreement ka = KeyAgreement.getInstance("X25519");
        ka.init(eph.getPrivate());
        ka.doPhase(KeyFactory.getInstance("X25519").generatePublic(
                new X509EncodedKeySpec(Base64.getDecoder().decode(installPublic))), true);
        // The derivation input binds both the token and the pack, so unwrapping with another token
        // or pack derives a different key, as the refusals below check.
        byte[] kek = backend("hkdf", ka.generateSecret(), ("brivarex-plus|" + token + "|" + pack).getBytes(StandardCharsets.UTF_8));
        return new String[] {B64.encodeToString(backend("seal", key, kek)), B64.encodeToString(eph.getPublic().getEncoded())};
    }

    static void refused(Executable open) {
        assertThrows(GeneralSecurityException.class, open);
    }

    @Test
    void onlyTheRightInstallTokenPackAndUnchangedBytesOpenADrop() throws Exception {
        // Each pair holds Base64 strings, with the private key at index 0 and the public key at
        // index 1, as wrap and unwrapContentKey use them.
        String[] install = PlusCrypto.generateKeyPair(), other = PlusCrypto.generateKeyPair();
        byte[] key = new byte[32];
        new java.security.SecureRandom().nextBytes(key);
        byte[] zip = Game.packZip("sealed");
        // Two layers: the pack is sealed under the content key, and wrap then seals the content
        // key under the derived key.
        byte[] blob = backend("seal", zip, key);
        String[] w = wrap(key, install[1], "tok", "pack");

        assertArrayEquals(key, PlusCrypto.unwrapContentKey(w[0], w[1], install[0], "tok", "pack"));
        assertArrayEquals(zip, PlusCrypto.gcmDecrypt(blob, key));

        refused(() -> PlusCrypto.unwrapContentKey(w[0], w[1], other[0], "tok", "pack"));
        refused(() -> PlusCrypto.unwrapContentKey(w[0], w[1], install[0], "other", "pack"));
        refused(() -> PlusCrypto.unwrapContentKey(w[0], w[1], install[0], "tok", "other"));
        byte[] wrapped = Base64.getDecoder().decode(w[0]);
        // Flipping one bit inside the wrapped key must break its authentication.
        wrapped[20] ^= 1;
        refused(() -> PlusCrypto.unwrapContentKey(B64.encodeToString(wrapped), w[1], install[0], "tok", "pack"));
        refused(() -> PlusCrypto.unwrapContentKey(null, w[1], install[0], "tok", "pack"));
        // A properly wrapped 16-byte key is refused too, so unwrapping checks the key length as
        // well as the seal.
        String[] shortKey = wrap(new byte[16], install[1], "tok", "pack");
        refused(() -> PlusCrypto.unwrapContentKey(shortKey[0], shortKey[1], install[0], "tok", "pack"));

        byte[] wrongKey = key.clone();
        wrongKey[0] ^= 1;
        refused(() -> PlusCrypto.gcmDecrypt(blob, wrongKey));
        // Flips one bit at each of three positions, among them the first and the last byte, and
        // every altered blob must be refused.
        for (int i : new int[] {0, 12, blob.length - 1}) {
            byte[] changed = blob.clone();
            changed[i] ^= 1;
            refused(() -> PlusCrypto.gcmDecrypt(changed, key));
        }
    }
}

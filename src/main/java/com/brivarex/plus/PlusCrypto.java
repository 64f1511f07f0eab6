package com.brivarex.plus;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.KeyAgreement;
import javax.crypto.Mac;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Keys: X25519, standard Base64 of X.509 (public) / PKCS#8 (private). GCM blob = 12-byte nonce || AES-256-GCM ciphertext || 16-byte tag, no AAD.
 * wrappedKey = Base64(GCM blob of the 32-byte content key under K), K = HKDF-SHA256(ikm = X25519 shared secret of ephemeral and install keys,
 * salt = 32 zero bytes, info = UTF-8 "brivarex-plus|" + installToken + "|" + packId, 32 bytes); ephemeralPublicKey = Base64 X.509; stream body = GCM blob of the zip under the content key.
 */
public final class PlusCrypto {

    private static final int NONCE_LEN = 12;
    private static final int TAG_BITS = 128;

    private PlusCrypto() {}

    /** New install key pair as {private, public} Base64 text. */
    public static String[] generateKeyPair() throws GeneralSecurityException {
        KeyPair kp = KeyPairGenerator.getInstance("X25519").generateKeyPair();
        Base64.Encoder b64 = Base64.getEncoder();
        // Index 0 is the private key and index 1 the public key.
        return new String[] { b64.encodeToString(kp.getPrivate().getEncoded()), b64.encodeToString(kp.getPublic().getEncoded()) };
    }

    /** Recover a drop's content key from the lease's wrappedKey + ephemeralPublicKey. Throws on any mismatch. */
    public static byte[] unwrapContentKey(String wrappedKey, String ephemeralPublicKey, String privateKey,
                                          String installToken, String packId) throws GeneralSecurityException {
        // Null inputs fail with the same exception type as bad keys, before any key parsing.
        if (wrappedKey == null || ephemeralPublicKey == null || privateKey == null || installToken == null || packId == null)
            throw new GeneralSecurityException("missing key material");
        KeyFactory kf = KeyFactory.getInstance("X25519");
        byte[] kek = null;
        try {
            PrivateKey priv = kf.generatePrivate(new PKCS8EncodedKeySpec(Base64.getDecoder().decode(privateKey)));
            PublicKey pub = kf.generatePublic(new X509EncodedKeySpec(Base64.getDecoder().decode(ephemeralPublicKey)));
            kek = deriveWrapKey(priv, pub, installToken, packId);
            // The HKDF info binds the install token and pack id, so a lease made for another
            // install or pack fails the GCM tag check here.
            byte[] key = gcmDecrypt(Base64.getDecoder().decode(wrappedKey), kek);
            // A decrypted key of the wrong size is wiped before the throw.
            if (key.length != 32) {
                zero(key);
                throw new GeneralSecurityException("bad content key length");
            }
            return key;
        } catch (IllegalArgumentException e) {
            throw new GeneralSecurityException("bad Base64 key material", e);
        } finally {
            // The wrap key is wiped on every path. The returned content key belongs to the caller
            // to wipe.
            zero(kek);
        }
    }

    /** K of the class comment; the same on both sides (install private + ephemeral public, or the reverse). */
    public static byte[] deriveWrapKey(PrivateKey priv, PublicKey pub, String installToken, String packId)
            throws GeneralSecurityException {
        KeyAgreement ka = KeyAgreement.getInstance("X25519");
        ka.init(priv);
        // X25519 has a single phase, so this is also the last phase.
        ka.doPhase(pub, true);
        byte[] shared = ka.generateSecret();
        byte[] prk = null;
        try {
            // HKDF (RFC 5869): extract with a zero salt, then one expand block (L = 32 = HashLen).
            Mac mac = Mac.getInstance("HmacSHA256");
            // A salt of 32 zero bytes equals HKDF's default when no salt is given.
            mac.init(new SecretKeySpec(new byte[32], "HmacSHA256"));
            prk = mac.doFinal(shared);
            mac.init(new SecretKeySpec(prk, "HmacSHA256"));
            mac.update(("brivarex-plus|" + installToken + "|" + packId).getBytes(StandardCharsets.UTF_8));
            // T(1) = HMAC(PRK, info || 0x01). One block already yields the 32 bytes needed.
            mac.update((byte) 1);
            return mac.doFinal();
        } finally {
            zero(shared);
            zero(prk);
        }
    }

    /** Open a GCM blob (nonce || ciphertext || tag) under a 256-bit key; a wrong key or changed byte throws. */
    public static byte[] gcmDecrypt(byte[] blob, byte[] key) throws GeneralSecurityException {
        if (key == null || key.length != 32) throw new GeneralSecurityException("need a 256-bit key");
        // The minimum is 12 + 16 = 28 bytes. That blob opens to an empty plaintext.
        if (blob == null || blob.length < NONCE_LEN + TAG_BITS / 8) throw new GeneralSecurityException("GCM blob too short");
        Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
        // The nonce is read in place from the first 12 bytes of the blob.
        c.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new GCMParameterSpec(TAG_BITS, blob, 0, NONCE_LEN));
        // The tag is the blob's last 16 bytes. doFinal verifies it and throws before returning any
        // plaintext.
        return c.doFinal(blob, NONCE_LEN, blob.length - NONCE_LEN);
    }

    /** Overwrite a buffer with zeros; null-safe. */
    public static void zero(byte[] b) {
        if (b != null) Arrays.fill(b, (byte) 0);
    }
}

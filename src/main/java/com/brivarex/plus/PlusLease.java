/*
 * Holds the state of one lease on a pack: identity fields are fixed at construction, while token,
 * expiry, renewability, key count, loaded resources and prompt flag are volatile so a change made
 * on one thread is seen by readers on another. The time methods read the wall clock on every call,
 * so their results change over time even when no field does.
 */
package com.brivarex.plus;

/**
 * Mutable runtime lease metadata for a decrypted BrivaRex+ pack.
 */
public final class PlusLease {
    public final String packId;
    public final String packName;
    public volatile String leaseToken;
    public volatile long expiresAtMs;
    public volatile boolean renewable;
    public final boolean trial;
    public volatile Integer remainingKeys;
    public final String fingerprint;

    public volatile PlusPackResources resources;
    public volatile boolean expiryPromptShown;
    public volatile long loadedAtMs;

    public PlusLease(String packId, String packName, String leaseToken, long expiresAtMs,
                     boolean renewable, boolean trial, Integer remainingKeys, String fingerprint) {
        this.packId = packId;
        this.packName = packName;
        this.leaseToken = leaseToken;
        this.expiresAtMs = expiresAtMs;
        this.renewable = renewable;
        this.trial = trial;
        this.remainingKeys = remainingKeys;
        this.fingerprint = fingerprint;
    }

    /**
     * Expiry counts as reached at the exact millisecond, so isExpired is true whenever remainingMs
     * returns zero.
     */
    public boolean isExpired() {
        return System.currentTimeMillis() >= expiresAtMs;
    }

    public long remainingMs() {
        return Math.max(0, expiresAtMs - System.currentTimeMillis());
    }

    /**
     * Formats whole remaining seconds as minutes and zero-padded seconds, with no hour rollover;
     * for example 3,700,000 ms gives 3700 s, so "61:40".
     */
    public String remainingClock() {
        long seconds = remainingMs() / 1000L;
        long m = seconds / 60L;
        long s = seconds % 60L;
        return String.format("%d:%02d", m, s);
    }
}

package com.brivarex;

import java.util.UUID;

/** Lets an object carry a player's UUID. */
public interface PacksPlusStateExtension {
    /**
     * The $-prefixed names avoid clashing with members of the implementing class.
     */
    UUID brivarex$getUUID();
    void brivarex$setUUID(UUID uuid);
}

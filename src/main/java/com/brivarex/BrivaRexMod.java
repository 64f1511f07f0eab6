/*
 * Common entry point that only logs a readiness message; all client behaviour is set up by the
 * client initializer.
 */
package com.brivarex;

import net.fabricmc.api.ModInitializer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Main mod entry point.
 */
public class BrivaRexMod implements ModInitializer {

    public static final String MOD_ID = "brivarex";
    public static final Logger LOGGER = LoggerFactory.getLogger(MOD_ID);

    @Override
    public void onInitialize() {
        LOGGER.info("BrivaRex mod initialized - ready to receive packs from modsite.example");
    }
}

/*
 * Static methods with empty bodies; the private constructor blocks instances.
 */
package com.norterio.anittaatencion;

/**
 * Stand-in for the ad library's manager: ads are not part of this build, so it shows none.
 */
final class AdManager {

    private AdManager() {
    }

    /** Would refresh the ad in the screen's ad layout. */
    static void update() {
    }

    /** Would load a new ad. */
    static void reload() {
    }
}

/*
 * A single play mode, STREAM; no other way of playing is defined.
 */
package com.norterio.anittaatencion;

/**
 * How tracks are played.
 */
enum PlayerType {
    STREAM
}

/*
 * Has a single constant, so every PlayerType value is STREAM.
 */
package com.dalnolix.marshmellonewsongs;

/**
 * How the player reaches a track.
 */
public enum PlayerType {
    STREAM
}

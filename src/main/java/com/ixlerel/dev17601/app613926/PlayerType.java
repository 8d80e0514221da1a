/*
 * With STREAM as the only constant, the ordinal carried in the extra is always 0.
 */
package com.ixlerel.dev17601.app613926;

/** How the player gets its audio; the ordinal is the PLAYER_TYPE extra of the service intents. */
public enum PlayerType {
    STREAM
}

/*
 * Has only the two constants and no behaviour of its own.
 */
package com.za2;

/**
 * How an episode is played by default: streamed from its URI, or downloaded first.
 */
public enum PlayMode {
    STREAM, DOWNLOAD
}

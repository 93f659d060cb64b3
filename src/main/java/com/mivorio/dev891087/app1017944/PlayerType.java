/*
 * A two-value choice with no behaviour of its own.
 */
package com.mivorio.dev891087.app1017944;

/**
 * How an episode is played: streamed, or downloaded first and played from the file.
 */
public enum PlayerType {
    STREAM,
    DOWNLOAD
}

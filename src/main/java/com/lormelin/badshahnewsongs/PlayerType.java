package com.lormelin.badshahnewsongs;

/**
 * How the audio screens play their tracks.
 */
public enum PlayerType {
    STREAM
}

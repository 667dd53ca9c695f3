package com.galvolix.kumpulanlaguminang;

/**
 * The kind of player the audio screens drive.
 */
public enum PlayerType {
    STREAM
}

package com.galvolix.kumpulanlaguminang;

// SKELETON: the track info helper fills it in.
public class ShoutcastInfo {
    private static final ShoutcastInfo EMPTY = new ShoutcastInfo();

    public int status;
    public int currentListeners;
    public int uniqueListeners;
    public int peakListeners;
    public int maxListeners;
    public int bitrate;

    public static ShoutcastInfo empty() { return EMPTY; }
    public String getGenre() { return ""; }
}

package com.galvolix.kumpulanlaguminang;

/**
 * The status of a SHOUTcast (v1) server, as its status page "7.html" tells it: the comma-separated
 * line "currentListeners,streamStatus,peakListeners,maxListeners,uniqueListeners,bitrate,songTitle".
 */
public class ShoutcastInfo {

    /**
     * Stands for "no status"; callers compare it by reference.
     */
    private static final ShoutcastInfo EMPTY = new ShoutcastInfo();

    /**
     * 1 while the server has a source (online), 0 otherwise.
     */
    public int status;
    public int currentListeners;
    public int uniqueListeners;
    public int peakListeners;
    public int maxListeners;
    /**
     * In kbps.
     */
    public int bitrate;

    private String genre = "";

    /**
     * The one instance that stands for no status.
     */
    public static ShoutcastInfo empty() {
        return EMPTY;
    }

    /**
     * Reads a status line; the song title that ends it may itself hold commas and is not kept.
     *
     * @param statusLine the text of the status page, without its tags
     * @param genre      the station's genre, or null when the server names none
     * @return the status, or null when the text is not a status line
     */
    static ShoutcastInfo parse(final String statusLine, final String genre) {
        final String[] fields = statusLine.split(",", 7);
        if (fields.length < 7) {
            return null;
        }
        final ShoutcastInfo info = new ShoutcastInfo();
        try {
            info.currentListeners = Integer.parseInt(fields[0].trim());
            info.status = Integer.parseInt(fields[1].trim());
            info.peakListeners = Integer.parseInt(fields[2].trim());
            info.maxListeners = Integer.parseInt(fields[3].trim());
            info.uniqueListeners = Integer.parseInt(fields[4].trim());
            info.bitrate = Integer.parseInt(fields[5].trim());
        } catch (NumberFormatException e) {
            return null;
        }
        if (genre != null) {
            info.genre = genre.trim();
        }
        return info;
    }

    /**
     * The station's genre; empty when the server names none.
     */
    public String getGenre() {
        return genre;
    }
}

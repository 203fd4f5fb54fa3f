/*
 * Holds the fields of one audio track, filled in one at a time through setters, and formats track
 * durations for display.
 */
package com.valdetor.ioslightui;

/**
 * One audio file from the media store, as MainActivity.getMusicList reads it.
 */
public class MusicData {
    private long musicID;
    private String musicName;
    private String musicArtist;
    private String musicAlbum;
    private long fileSize;
    private String filePath;
    private long musicDuration;

    /**
     * Formats milliseconds as "00:00" minutes and seconds, e.g. 90000 gives "01:30".
     */
    public static String showTime(long ms) {
        // Integer division drops leftover milliseconds, so 90999 also gives "01:30". Minutes are
        // not folded into hours, so 3725000 ms gives "62:05", and durations over 99 minutes print
        // three minute digits.
        long seconds = ms / 1000;
        return String.format("%02d:%02d", seconds / 60, seconds % 60);
    }

    public void setMusicID(long musicID) {
        this.musicID = musicID;
    }

    public String getMusicName() {
        return musicName;
    }

    public void setMusicName(String musicName) {
        this.musicName = musicName;
    }

    public String getMusicArtist() {
        return musicArtist;
    }

    public void setMusicArtist(String musicArtist) {
        this.musicArtist = musicArtist;
    }

    public void setMusicAlbum(String musicAlbum) {
        this.musicAlbum = musicAlbum;
    }

    public void setFileSize(long fileSize) {
        this.fileSize = fileSize;
    }

    public String getFilePath() {
        return filePath;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public long getMusicDuration() {
        return musicDuration;
    }

    public void setMusicDuration(long musicDuration) {
        this.musicDuration = musicDuration;
    }
}

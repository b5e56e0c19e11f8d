/*
 * Holds one song-history row: title, artist, small and large image URLs and a time, all read
 * directly from package-private fields.
 */
package com.melnetor.mfdf29a397;

public class Song {
    String title;
    String artist;
    String imageUrl;
    String bigImageUrl;
    String time;

    Song(String title, String artist, String imageUrl, String bigImageUrl,  String time) {
        this.title = title;
        this.artist = artist;
        this.time = time;
        this.imageUrl = imageUrl;
        this.bigImageUrl = bigImageUrl;
    }
}

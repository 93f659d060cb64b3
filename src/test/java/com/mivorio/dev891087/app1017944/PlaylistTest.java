/*
 * Checks how Playlist moves between tracks and how an AudioItem survives a Parcel, using a
 * three-track playlist that podcastA builds from the podcast's resource arrays. The first test
 * walks one playlist through every repeat mode, so each step starts from the index the step before
 * left, and reordering the steps changes what they check. The second test checks isExpandable
 * against those arrays and against resource id 0. It also sends one item through a Parcel and
 * back.
 */
package com.mivorio.dev891087.app1017944;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The Playlist rules that skip, rewind, the end of a track and the screens rest on. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

    /**
     * The Robolectric application, needed both to build the playlist and to resolve the array
     * resources.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Each call builds a new playlist, so no test shares a current index or repeat mode with
     * another; the id is set on the builder before build so the built playlist carries it.
     */
    private Playlist podcastA() {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(app);
        builder.id = "Podcast_1589190355_5a056f03d6/podcast_playlist_0";
        return builder.addTracks(app, R.array.Podcast_1589190355_5a056f03d6_track_files,
                R.array.Podcast_1589190355_5a056f03d6_track_titles,
                R.array.Podcast_1589190355_5a056f03d6_track_descriptions,
                R.array.Podcast_1589190355_5a056f03d6_track_types).build();
    }

    @Test
    public void nextAndPreviousFollowTheRepeatMode() {
        Playlist playlist = podcastA();
        assertEquals(3, playlist.size());
        // A new playlist has no current track: the index is -1 and the current item is null.
        assertEquals(-1, playlist.getCurrentIndex());
        assertNull(playlist.getCurrentItem());

        // OFF: from no track to the first; a skip at the last track stays there, its end stops.
        playlist.next(Playlist.Trigger.MANUAL);
        assertEquals(0, playlist.getCurrentIndex());
        playlist.setCurrentIndex(2);
        playlist.next(Playlist.Trigger.MANUAL);
        assertEquals(2, playlist.getCurrentIndex());
        // With repeat OFF, the end of the last track (AUTOMATIC) clears the index to -1, while the
        // MANUAL skip just before held it at 2.
        playlist.next(Playlist.Trigger.AUTOMATIC);
        assertEquals(-1, playlist.getCurrentIndex());

        // ONE_TRACK repeats at a track's end; a skip still moves on.
        playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        playlist.setCurrentIndex(1);
        playlist.next(Playlist.Trigger.AUTOMATIC);
        assertEquals(1, playlist.getCurrentIndex());
        playlist.next(Playlist.Trigger.MANUAL);
        assertEquals(2, playlist.getCurrentIndex());

        // ALL_TRACKS wraps both ways; OFF stays on the first track.
        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        // Starting from index 2, where the MANUAL skip above left it, the end of the last track
        // wraps to 0, and previous from 0 wraps back to 2.
        playlist.next(Playlist.Trigger.AUTOMATIC);
        assertEquals(0, playlist.getCurrentIndex());
        playlist.previous();
        assertEquals(2, playlist.getCurrentIndex());
        playlist.repeatMode = Playlist.RepeatMode.OFF;
        playlist.setCurrentIndex(0);
        playlist.previous();
        assertEquals(0, playlist.getCurrentIndex());

        // Valid indices here run from 0 to size-1, that is 0..2, so 3 and -2 are out of range, and
        // getItem(3) returns null instead of throwing.
        assertTrue(playlist.isValidIndex(2));
        assertFalse(playlist.isValidIndex(3));
        assertFalse(playlist.isValidIndex(-2));
        assertNull(playlist.getItem(3));
        // The leading space and the mixed-case scheme and host must still match the second track's
        // URI, at index 1.
        assertEquals(1, playlist.indexOfUri(" HTTP://Podcasts.Example.com/a/ep2.mp3"));
    }

    @Test
    public void tracksComeFromTheArraysAndTravelInParcels() {
        assertTrue(Playlist.isExpandable(app, R.array.Podcast_1589190355_5a056f03d6_track_types,
                R.array.Podcast_1589190355_5a056f03d6_track_files));
        // Resource id 0 names no array, so isExpandable returns false for it.
        assertFalse(Playlist.isExpandable(app, 0, 0));

        AudioItem item = podcastA().getItem(2);
        Parcel parcel = Parcel.obtain();
        parcel.writeParcelable(item, 0);
        // Rewinds the parcel to its start so that readParcelable reads back what writeParcelable
        // just wrote.
        parcel.setDataPosition(0);
        AudioItem copy = parcel.readParcelable(AudioItem.class.getClassLoader());
        parcel.recycle();
        // The copy must be equal to the item and also the same item by isSameItem; track 2 is
        // remote, is not a live stream, and needs the network.
        assertEquals(item, copy);
        assertTrue(AudioItem.isSameItem(item, copy));
        assertTrue(copy.isRemote() && !copy.isLiveStream() && copy.requiresNetwork());
    }
}

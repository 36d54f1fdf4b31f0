/*
 * Holds the latest playlist that PlaylistManager loaded or expanded, in one static field.
 */
package com.sellevel.lagufelix;

/**
 * The part of the audio service that the playlist manager calls: it keeps the playlist it was
 * last given. The player itself is not part of this code.
 */
public class AudioService
{

	/**
	 * volatile, since PlaylistManager writes it from its worker thread.
	 */
	static volatile Playlist playlist;

	static void onPlaylistLoaded(Playlist loaded)
	{
		playlist = loaded;
	}

	static void onPlaylistExpanded(Playlist expanded)
	{
		playlist = expanded;
	}

}

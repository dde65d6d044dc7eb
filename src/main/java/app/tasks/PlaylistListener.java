package app.tasks;

/**
 * Marks the screen that shows the channel lists. It registers itself in PlaylistLoader.listener,
 * and MainTask 8 reloads its lists after a playlist import.
 */
public interface PlaylistListener {
}

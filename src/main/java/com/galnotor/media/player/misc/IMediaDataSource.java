package com.galnotor.media.player.misc;

/**
 * Random-access media bytes handed to a player in place of a URL. Follows the
 * android.media.MediaDataSource contract: readAt returns the number of bytes read, or -1 at the
 * end of the stream; getSize returns -1 when the size is unknown.
 */
public interface IMediaDataSource {
    int readAt(long position, byte[] buffer, int offset, int size);

    long getSize();

    void close();
}

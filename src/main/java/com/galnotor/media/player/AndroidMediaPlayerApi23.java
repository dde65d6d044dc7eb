/*
 * Wraps the project's IMediaDataSource in a platform MediaDataSource so a MediaPlayer can read
 * from it. setDataSource returns the wrapper as a plain Object, which callers keep and later pass
 * to closeQuietly.
 */
package com.galnotor.media.player;

import android.media.MediaDataSource;
import android.media.MediaPlayer;

import com.galnotor.media.player.misc.IMediaDataSource;

/**
 * API 23+ helpers for {@link android.media.MediaDataSource}.
 */
public final class AndroidMediaPlayerApi23 {

    private AndroidMediaPlayerApi23() {
    }

    public static Object setDataSource(MediaPlayer mediaPlayer, IMediaDataSource dataSource) {
        MediaDataSourceProxy mediaDataSourceProxy = new MediaDataSourceProxy(dataSource);
        // MediaPlayer.setDataSource(MediaDataSource) needs API 23, which is why these helpers sit
        // in their own class.
        mediaPlayer.setDataSource(mediaDataSourceProxy);
        return mediaDataSourceProxy;
    }

    /**
     * Values that are not a MediaDataSource, including null, are ignored, and any exception from
     * close is swallowed.
     */
    public static void closeQuietly(Object mediaDataSourceProxy) {
        if (mediaDataSourceProxy instanceof MediaDataSource) {
            try {
                ((MediaDataSource) mediaDataSourceProxy).close();
            } catch (Throwable ignored) {
            }
        }
    }

    public static final class MediaDataSourceProxy extends MediaDataSource {
        private final IMediaDataSource mMediaDataSource;

        public MediaDataSourceProxy(IMediaDataSource mediaDataSource) {
            this.mMediaDataSource = mediaDataSource;
        }

        /**
         * Forwarded unchanged, so the wrapped source must itself follow MediaDataSource's return
         * conventions for reads and size.
         */
        @Override
        public int readAt(long position, byte[] buffer, int offset, int size) {
            return this.mMediaDataSource.readAt(position, buffer, offset, size);
        }

        @Override
        public long getSize() {
            return this.mMediaDataSource.getSize();
        }

        @Override
        public void close() {
            this.mMediaDataSource.close();
        }
    }
}

package com.mivorio.dev453956.app910069;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

/**
 * Reads the tags embedded in an audio file shipped in the app's assets (opened by the caller as
 * an AssetFileDescriptor, which this task closes) with MediaMetadataRetriever. Returns a TrackInfo
 * with the embedded title and the bitrate, or TrackInfo.empty() when the file names no title.
 */
public class AssetInfoTask extends BackgroundJob<AssetFileDescriptor> {

    public AssetInfoTask(JobCompleteListener listener) {
        super(listener);
    }

    @Override
    protected Object run(AssetFileDescriptor[] params) throws Exception {
        // Only the first descriptor is read. Offset and length pick the file out of the APK, so
        // the descriptor must still be open.
        AssetFileDescriptor descriptor = params[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
            return MetadataLoadTask.read(retriever);
        } finally {
            // Both are released even when reading throws, since the descriptor belongs to this
            // task once it is passed in.
            retriever.release();
            descriptor.close();
        }
    }
}

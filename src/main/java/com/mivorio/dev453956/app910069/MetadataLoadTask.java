package com.mivorio.dev453956.app910069;

import android.media.MediaMetadataRetriever;
import android.net.Uri;

import java.util.HashMap;

/**
 * Reads the tags embedded in an audio file, given by its uri (http/https url, file: uri or path),
 * with MediaMetadataRetriever. Returns a TrackInfo with the embedded title and the bitrate, or
 * TrackInfo.empty() when the file names no title.
 */
public class MetadataLoadTask extends BackgroundJob<String> {

    public MetadataLoadTask(JobCompleteListener listener) {
        super(listener);
    }

    @Override
    protected Object run(String[] params) throws Exception {
        String uri = params[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            String scheme = Uri.parse(uri).getScheme();
            if ("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme)) {
                // Network URLs go through the overload that takes headers; the empty map adds
                // none.
                retriever.setDataSource(uri, new HashMap<String, String>());
            } else if ("file".equalsIgnoreCase(scheme)) {
                retriever.setDataSource(Uri.parse(uri).getPath());
            } else {
                retriever.setDataSource(uri);
            }
            return read(retriever);
        } finally {
            // Frees the native retriever on every path, failures included.
            retriever.release();
        }
    }

    /** The title and bitrate (bits/s, shown in kbps) of the retriever's source. */
    static TrackInfo read(MediaMetadataRetriever retriever) {
        String title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
        // Without a title the bitrate is not read either.
        if (title == null || title.trim().length() == 0) {
            return TrackInfo.empty();
        }
        TrackInfo info = new TrackInfo(title.trim());
        String bitrate = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_BITRATE);
        if (bitrate != null) {
            try {
                // The key gives bits/s, so "128000" becomes 128 kbps.
                info.bitrate = Integer.parseInt(bitrate.trim()) / 1000;
            } catch (NumberFormatException e) {
                // no bitrate given
            }
        }
        return info;
    }
}

/*
 * A Glide module that asks Glide to decode images as 32-bit ARGB_8888 bitmaps and leaves component
 * registration unchanged.
 */
package com.mivorio.dev453956.app910069;

import android.content.Context;
import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.module.GlideModule;

public class GlideConfiguration implements GlideModule {

    @Override
    public void applyOptions(Context context, GlideBuilder builder) {
    	// ARGB_8888 uses four bytes per pixel, keeping the alpha channel and full colour depth.
    	builder.setDecodeFormat(DecodeFormat.PREFER_ARGB_8888);
    }

    @Override
    public void registerComponents(Context context, Glide glide) {
        // Glide's default components are kept.
    }
    
}

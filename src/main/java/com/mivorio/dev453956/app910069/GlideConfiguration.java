package com.mivorio.dev453956.app910069;

import com.bumptech.glide.d.a;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;

public class GlideConfiguration implements a {

    @Override
    public final void a(final GlideBuilder builder) {
    	// Decode images as 32-bit ARGB instead of the lower-quality default format.
    	builder.g = DecodeFormat.PREFER_ARGB_8888;
    }
    
}

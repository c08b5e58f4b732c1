package com.mivorio.dev453956.app910069;

/**
 * Attribute arrays the custom views read, pointing at the generated R.styleable arrays
 * (declared in res/values/attrs.xml).
 */
public final class ResourceIds {
    public static class Styleable {
        public static final int[] ScrimInsetsFrameLayout = R.styleable.ScrimInsetsFrameLayout;
        public static final int[] SlidingPanel = R.styleable.SlidingPanel;
        public static final int[] TintableImageView = R.styleable.TintableImageView;
    }
}

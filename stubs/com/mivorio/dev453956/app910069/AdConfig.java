package com.mivorio.dev453956.app910069;

/**
 * Plain stand-in for the ad service's configuration: no ad is shown anywhere.
 */
public final class AdConfig {
    private AdConfig() {
    }

    /** Where on a screen an ad would go. */
    public enum Placement {
        CONTENT
    }
}

package support;

/**
 * Stand-in for the ad SDK's request builder; it keeps the value it is built with.
 */
public final class AdRequestBuilder {
    public final int flags;

    public AdRequestBuilder(int flags) {
        this.flags = flags;
    }
}

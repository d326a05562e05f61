package adconfig;

/**
 * Stand-in for the ad SDK's extra request configuration options; none are used.
 */
public final class ConfigOptions {
}

package adconfig;

import java.util.List;

/**
 * Stand-in for the ad SDK's request configuration: the tags, the content rating and the test
 * devices that every ad request carries. -1 leaves a tag unspecified.
 */
public final class AdRequestConfig {
    public final int childDirectedTag;
    public final int underAgeTag;
    public final String maxContentRating;
    public final List<String> testDeviceIds;
    public final ConfigOptions options;

    public AdRequestConfig(int childDirectedTag, int underAgeTag, String maxContentRating, List<String> testDeviceIds,
                           ConfigOptions options) {
        this.childDirectedTag = childDirectedTag;
        this.underAgeTag = underAgeTag;
        this.maxContentRating = maxContentRating;
        this.testDeviceIds = testDeviceIds;
        this.options = options;
    }
}

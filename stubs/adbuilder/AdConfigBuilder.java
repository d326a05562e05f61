/*
 * Keeps request settings in public fields, storing a null rating as empty.
 */
package adbuilder;

import java.util.ArrayList;
import java.util.List;

import adconfig.ConfigOptions;

/**
 * Stand-in for the ad SDK's request configuration builder.
 */
public final class AdConfigBuilder {
    public int childDirectedTag = -1;
    public int underAgeTag = -1;
    public String maxContentRating = "";
    public final List<String> testDeviceIds = new ArrayList<>();
    public ConfigOptions options = new ConfigOptions();

    public void setMaxContentRating(String rating) {
        maxContentRating = rating == null ? "" : rating;
    }
}

package adsettings;

import java.util.ArrayList;

import adconfig.AdRequestConfig;
import adconfig.ConfigOptions;

/**
 * Stand-in for the ad SDK's global settings: the request configuration, replaced under lock.
 */
public final class AdSettings {
    private static final AdSettings INSTANCE = new AdSettings();

    public final Object lock = new Object();
    public AdRequestConfig requestConfig = new AdRequestConfig(-1, -1, "", new ArrayList<>(), new ConfigOptions());

    public static AdSettings getInstance() {
        return INSTANCE;
    }
}

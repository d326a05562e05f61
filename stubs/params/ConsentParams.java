package params;

/**
 * Stand-in for the consent SDK's request parameters.
 */
public final class ConsentParams {
    public boolean underAge;
    public String[] testDeviceHashes;
    public Object consentFormConfig;
}

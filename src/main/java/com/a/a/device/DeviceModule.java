package com.a.a.device;

/**
 * A named module attached to a device; onDestroy runs when it is removed.
 */
public interface DeviceModule {
    /**
     * 名称。
     * 
     * @param name
     */
    void setName(String name);

    /**
     * 名称。
     */
    String getName();

    /**
     * 被卸除。
     */
    public void onDestroy();

}

/*
 * Defines a drawable display's size and lifecycle, and the message codes for key, touch and
 * refresh events.
 */
package com.a.a.device;

/**
 * 代表了一个可绘制的虚拟显示。
 */
public interface VirtualDisplay {
    /**
     * 按键事件。
     */
    int MSG_DEVICE_KEY_EVENT = 44285;
    /**
     * 触屏事件。
     */
    int MSG_DEVICE_TOUCH_EVENT = 44286;

    int MSG_DEVICE_REQUEST_REFRESH = 44287;

    int getHeight();

    int getWidth();

    void onCreate();

    public void onDestroy();

}

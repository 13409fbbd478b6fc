/*
 * Declares the lifecycle and identity of a virtual device, plus a nested widget type that is both
 * drawn and given input events. Widgets read their settings from layout attributes together with a
 * device id and are then attached to their device.
 */
package com.a.a.device;

import android.util.AttributeSet;

import java.io.IOException;

import org.meteoroid.core.GraphicsManager;
import org.meteoroid.core.InputManager;

/**
 * 代表了一个虚拟设备。
 */
public interface VirtualDevice {
    static final String LOG_TAG = "VirtualDevice";
    int getOrientation();

    /**
     * 虚拟设备创建。
     */
    void onCreate();

    void onDestroy();

    void setDeviceId(String id);

    /**
     * Virtual device widget.
     */
    public interface VirtualDeviceWidget extends GraphicsManager.Renderable, InputManager.InputListener {
        void parseAttributes(AttributeSet attrs, String deviceId)
                throws IOException;

        void attach(VirtualDevice virtualDevice);

        boolean isVisible();

        void setVisible(boolean visible);

        /**
         * If the widget can be touched.
         */
        boolean isTouchable();
    }
}

/*
 * Parses a comma-separated list of key:value pairs once, in the constructor, into a map that
 * getValue then reads. Entries without a colon are logged and skipped, and an unknown key gives
 * null.
 */
package com.a.a.config;

import android.util.Log;

import java.util.HashMap;

/**
 * 代表了应用程序的配置参数类。
 */
public final class Configuration {
    private HashMap<String, String> values = new HashMap<String, String>();

    /**
     * @param initStr
     *            配置字符串，如：key1:value1,key2:value2。
     */
    public Configuration(final String initStr) {
        if (initStr != null && initStr.length() > 0) {
            final String[] dcfgs = initStr.split(",");
            for (int i = 0; i < dcfgs.length; i++) {
                final int sep = dcfgs[i].indexOf(":");
                // Only the first colon splits, and the key is trimmed but the value is not: "a:
                // 1,b:x:y" gives a→" 1" and b→"x:y". A repeated key keeps its last value.
                if (sep != -1) {
                    final String key = dcfgs[i].substring(0, sep).trim();
                    final String value = dcfgs[i].substring(sep + 1);
                    this.values.put(key, value);
                } else {
                    Log.w("Configuration", "Unkown args for configuration."
                            + dcfgs[i]);
                }
            }
        }
    }

    public final String getValue(final String key) {
        return this.values.get(key);
    }

}

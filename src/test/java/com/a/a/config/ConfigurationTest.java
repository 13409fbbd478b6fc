/*
 * Configuration splits its text into comma-separated entries, splits each at its first colon only,
 * trims spaces around keys, and drops entries without a colon.
 */
package com.a.a.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ConfigurationTest {
    @Test
    public void givesValuesByKeyAndSkipsEntriesWithoutColon() {
        Configuration configuration = new Configuration("a:1,b:x:y, c :3,bad");
        assertEquals("1", configuration.getValue("a"));
        assertEquals("x:y", configuration.getValue("b"));
        assertEquals("3", configuration.getValue("c"));
        assertNull(configuration.getValue("bad"));
    }
}

/*
 * Checks that PayPreferences fills in the customer-service message on first use. It also checks
 * that values committed to its billing, payment-record and setting stores are read back through a
 * second getInstance call.
 */
package com.alvanex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Context;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PayPreferencesTest {
    @Test
    public void storesTheCustomerServiceTextAndKeepsNamedStores() throws Exception {
        // first use: no instance left over from another test of this sandbox
        Field instance = PayPreferences.class.getDeclaredField("instance");
        instance.setAccessible(true);
        // Passing null as the target writes the static field, so the next getInstance must build a
        // new object and run its setup.
        instance.set(null, null);
        Context context = RuntimeEnvironment.getApplication();
        PayPreferences preferences = PayPreferences.getInstance(context);
        // With an empty default, the assertion fails only if setup stored no text under this key.
        String service = preferences.getCommonMsgs().getString(PayPreferences.TP_MSG_COSTOM_SERVICE, "");
        assertFalse(service.isEmpty());

        // commit() writes synchronously, so the reads through the second instance see these values
        // without waiting.
        preferences.getBillings().edit().putString("b1", "{}").commit();
        preferences.getPaymentRecords().edit().putInt("count", 2).commit();
        PayPreferences.getSetting(context).edit().putBoolean("test", true).commit();
        PayPreferences again = PayPreferences.getInstance(context);
        assertEquals("{}", again.getBillings().getString("b1", null));
        assertEquals(2, again.getPaymentRecords().getInt("count", 0));
        assertEquals(true, PayPreferences.getSetting(context).getBoolean("test", false));
    }
}

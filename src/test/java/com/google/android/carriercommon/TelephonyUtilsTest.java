/*
 * Checks TelephonyUtils.getCurrentOperator on a stub phone. Each listed SIM operator string maps
 * to its expected code, an unlisted or null operator gives -1, and a group id level 1 value can
 * map an otherwise unlisted operator to 1.
 */
package com.google.android.carriercommon;

import static org.junit.Assert.assertEquals;

import com.google.android.carriersetup.stubs.Phone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TelephonyUtilsTest {
    @Test
    public void simOperatorMapsToAnOperatorCode() {
        Phone phone = new Phone(1839, "311480000000001");
        // expected[i] pairs with operators[i]. The operator string is the assertion message, so a
        // failure names it.
        int[] expected = {3, 0, 0, 1, -1};
        String[] operators = {"310120", "313120", "310024", "311480", "310999"};
        for (int i = 0; i < operators.length; i++) {
            phone.telephony.setSimOperator(operators[i]);
            assertEquals(operators[i], expected[i],
                    TelephonyUtils.getCurrentOperator(phone.app, Phone.SUB_ID));
        }

        phone.telephony.setSimOperator("204004");
        assertEquals(-1, TelephonyUtils.getCurrentOperator(phone.app, Phone.SUB_ID));
        // The operator is still "204004", so the change to 1 comes from the group id alone.
        phone.telephony.setGroupIdLevel1("bae0000000000000");
        assertEquals(1, TelephonyUtils.getCurrentOperator(phone.app, Phone.SUB_ID));

        phone.telephony.setSimOperator(null);
        assertEquals(-1, TelephonyUtils.getCurrentOperator(phone.app, Phone.SUB_ID));
    }
}

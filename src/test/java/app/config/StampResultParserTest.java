/*
 * Compares StampResultParser's two load modes on the same stamp records: with the flag true a
 * repeated record is dropped, with it false every record is kept.
 */
package app.config;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StampResultParserTest {
    private static String stamp(int id, String created, String modified) {
        return "<resource><id>" + id + "</id><users_id>7</users_id><name>normal</name><value>1/5</value><created>2026-01-05 "
                + created + "</created><modified>2026-01-05 " + modified + "</modified></resource>";
    }

    @Test
    public void replaceModeDropsARepeatedStampFromTheFirstCallOn() throws Exception {
        StampResultParser result = new StampResultParser();
        // Records 1 and 2 share created and modified times; record 3 is an hour later.
        result.load("<root><result>ok</result>" + stamp(1, "10:00:00", "10:00:00") + stamp(2, "10:00:00", "10:00:00")
                + stamp(3, "11:00:00", "11:00:00") + "</root>", true);
        // the second is the first sent again: same time, unchanged
        assertEquals("[1, 3]", new java.util.TreeSet<>(result.getValuesById().keySet()).toString());
        // The users_id 7 comes back as a seven-digit string padded with zeros.
        assertEquals("0000007", result.getUsersIdById().get("3"));

        StampResultParser all = new StampResultParser();
        all.load("<root>" + stamp(1, "10:00:00", "10:00:00") + stamp(2, "10:00:00", "10:00:00") + "</root>", false);
        // Without replace mode both same-time records stay, giving two entries.
        assertEquals(2, all.getValuesById().size());
    }
}

/*
 * Checks CouponData.dedupeCoupons on a parsed list of four coupons built by the coupon helper,
 * reading back the surviving ids in list order.
 */
package app.config;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CouponDataTest {
    private static String coupon(int id, String category, String rank, String created) {
        return "<resource><id>" + id + "</id><category>" + category + "</category><stamp_rank>" + rank
                + "</stamp_rank><created>2026-01-0" + created + " 00:00:00</created></resource>";
    }

    @Test
    public void dedupeKeepsTheLatestStampCouponOfEachRank() throws Exception {
        CouponData data = new CouponData();
        data.parse("<root><coupons>" + coupon(1, "expiry", "regular", "1") + coupon(2, "expiry", "regular", "3")
                + coupon(3, "expiry", "bronze", "2") + coupon(4, "normal", "regular", "1") + "</coupons></root>");
        data.dedupeCoupons();
        StringBuilder ids = new StringBuilder();
        for (CouponData.Coupon c : data.getCoupons()) {
            ids.append(c.getId()).append(' ');
        }
        // Ids 1 and 2 share category expiry and rank regular, so only 2, created later, stays; 3
        // is alone in its rank, and 4 is in category normal, which is left as is.
        assertEquals("2 3 4 ", ids.toString());
    }
}

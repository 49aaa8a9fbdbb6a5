package app.config;

import java.util.ArrayList;

/**
 * The signed-up customer: the id the server gave at registration and the coupons held.
 */
public class UserData {
    public String customerId;
    public ArrayList<Object> couponList = new ArrayList<Object>();

    public String getCustomerId() {
        return customerId;
    }

    public ArrayList<Object> getCouponList() {
        return couponList;
    }

    public String getUserId() {
        return customerId;
    }
}

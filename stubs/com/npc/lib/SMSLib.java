// Plain stand-in for the carrier's SMS billing library com.npc.lib.SMSLib, which is not available.
// It sends nothing and always answers unpaid; only a test's own code may set `paid`.
package com.npc.lib;

import javax.microedition.midlet.MIDlet;

public class SMSLib {
    /** set only by tests */
    public static boolean paid = false;
    /** price in yuan per product id */
    private static final int[] prices = { 2, 2, 2, 2, 4, 4, 6, 6, 8, 10 };

    public void init(MIDlet midlet) {
    }

    public String prepay(int product, int payos) {
        return "仅需" + getPrice(product) + "元";
    }

    public int getPrice(int product) {
        return prices[product % prices.length];
    }

    public boolean pay() {
        return paid;
    }
}

/*
 * Wraps one shared SMSLib instance in static methods; init2 must run before the others because
 * smsLib starts null, prepare records the product index that getPrice later reads, and pay stores
 * its result for isPaid.
 */
package unnamed;

import com.npc.lib.SMSLib;

import javax.microedition.midlet.MIDlet;

public final class SmsPayer {
    private static boolean paid; // is paid
    private static SMSLib smsLib = null;
    private static int productIndex = 0; /*product index*/
    public static String orderInfo;

    public static void init2(MIDlet mid) {
        smsLib = new SMSLib();
        smsLib.init(mid);
    }

    public static boolean isPaid() {
        return paid;
    }

    public static void prepare(int productId, int payosId) {
        orderInfo = smsLib.prepay(productId, payosId);
        productIndex = productId;
    }

    public static boolean pay() {
        // The assignment keeps this result for later isPaid calls.
        return paid = smsLib.pay();
    }

    public static int getPrice() {
        return smsLib.getPrice(productIndex);
    }

    public static void setPaid(boolean flag) {
        paid = true;
    }
}

package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;

import com.npc.lib.SMSLib;

public class PaymentTest {
    private static String promptOf(String script) throws Exception {
        GameHarness.game().pushCommands(Collision.split(script, ';', ' '), false);
        // Ticks until a dialog opens, at most 50 times. Returns null if none opens.
        for (int i = 0; i < 50 && !GameHarness.dialogOpen(); i++) GameHarness.tick();
        return GameHarness.message();
    }

    @Test
    public void unpaidFeatureStaysLocked() throws Exception {
        GameHarness.newGame();
        String prompt = promptOf("paycall 4 0"); // the cloak
        assertTrue(prompt, prompt.indexOf("仅需" + SmsPayer.getPrice() + "元") >= 0);
        // SMSLib.paid is false here, so payment fails and the cloak stays locked.
        GameHarness.settle(0, 0);
        assertFalse(Settings.isEnabled((byte) 4, 0));
        assertEquals("开启功能失败!", promptOf("cost 4 0"));
        GameHarness.settle();
        assertFalse(Settings.isEnabled((byte) 4, 0));
    }

    @Test
    public void paidFeatureUnlocksAndVerifyGrows() throws Exception {
        GameHarness.newGame();
        int verify = GameHarness.game().verify;
        // The stub's pay() reports success only while this is set.
        SMSLib.paid = true;
        try {
            promptOf("paycall 4 0");
            GameHarness.settle(0, 0);
            assertTrue(Settings.isEnabled((byte) 4, 0));
            GameHarness.run("payment 1 0 0");
            // Verify grows by the price paid.
            assertEquals(verify + SmsPayer.getPrice(), Collision.readRecord("verify"));
        } finally {
            // Puts the payment flag and the stored cloak unlock back, so later tests in this JVM
            // start unpaid and locked.
            SMSLib.paid = false;
            SmsPayer.pay();
            Collision.writeRecord(0, "f4s0", true);
        }
    }
}

package unnamed;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import org.junit.Test;

public class RulesTest {
    @Test
    public void arraysRoundTripAndEmptyReadsAsNull() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        Collision.writeShorts(out, new short[] { 3, -7 });
        // Null and empty arrays both read back as null, not as an empty array.
        Collision.writeShorts(out, null);
        Collision.writeInts(out, new int[] { 70000 });
        Collision.writeInts(out, new int[0]);
        out.writeUTF("");
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(bytes.toByteArray()));
        assertArrayEquals(new short[] { 3, -7 }, Collision.readShortArray(in));
        assertNull(Collision.readShortArray(in));
        assertArrayEquals(new int[] { 70000 }, Collision.readIntArray(in));
        assertNull(Collision.readIntArray(in));
        assertNull(Collision.readObjectArray(in));
    }

    @Test
    public void splitCutsTwiceAndDropsEmptyPieces() {
        // The empty piece between ";;" and the one after the last ";" are dropped. Each remaining
        // piece is split again at spaces.
        Object[] parts = Collision.split("say 1 2;;end;", ';', ' ');
        assertEquals(2, parts.length);
        assertArrayEquals(new String[] { "say", "1", "2" }, (String[]) parts[0]);
        assertArrayEquals(new String[] { "end" }, (String[]) parts[1]);
    }

    @Test
    public void expressionsBindEqualsLoosestAndNegate() throws Exception {
        GameHarness.start();
        ExprParser p = new ExprParser(GameHarness.game());
        // "=" binds loosest. "0=1&0" is 0=(1&0), which is true, and "5<3=0" is (5<3)=0, which is
        // also true.
        String[] yes = { "0=1&0", "3>2&!(1=2)", "5<3=0", "!0", "(1|0)&1" };
        String[] no = { "!1", "2<1", "!(3>2)", "1&0" };
        for (int i = 0; i < yes.length; i++) {
            p.setExpression(yes[i]);
            assertTrue(yes[i], p.parse());
        }
        for (int i = 0; i < no.length; i++) {
            p.setExpression(no[i]);
            assertFalse(no[i], p.parse());
        }
    }

    @Test
    public void absentRecordReads9999() throws Exception {
        GameHarness.start();
        // An absent key reads as 9999.
        assertEquals(9999, Collision.readRecord("no such key"));
        assertTrue(Collision.writeRecord(12, "rules", true));
        // A second write replaces the first, so 13 is read back, not 12.
        assertTrue(Collision.writeRecord(13, "rules", true));
        assertEquals(13, Collision.readRecord("rules"));
    }

    @Test
    public void touchRegionPressesItsKeyOnlyInTouchMode() throws Exception {
        GameHarness.start();
        short[] regions = GameConfig.regions;
        // Each region is five values: x, y, width, height, key. The second spans x 180..240 and y
        // 280..320, so (200,300) hits CANCEL.
        GameConfig.regions = new short[] { 0, 280, 60, 40, GameHarness.OK, 180, 280, 60, 40, GameHarness.CANCEL };
        try {
            KeyInput.clearKeys();
            KeyInput.updateKey(200, 300, true);
            assertEquals(-1, KeyInput.firstKeyDown()); // touch off in device.bin
            GameConfig.touchRegionsEnabled = true;
            // The first region spans x 0..60, so x 100 misses both.
            KeyInput.updateKey(100, 300, true); // outside every region
            assertEquals(-1, KeyInput.firstKeyDown());
            KeyInput.updateKey(200, 300, true);
            assertTrue(KeyInput.isKeyDown(7)); // cancel
            KeyInput.updateKey(200, 300, false);
            assertFalse(KeyInput.isKeyDown(7));
        } finally {
            // Restores the statics, because every test shares them.
            GameConfig.touchRegionsEnabled = false;
            GameConfig.regions = regions;
            KeyInput.clearKeys();
        }
    }
}

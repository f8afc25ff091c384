package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;

public class SoundTest {
    @Test
    public void musicFollowsTitleMapCommandsAndVolume() throws Exception {
        GameHarness.toTitle();
        assertEquals("0.mid", Sound.currentTrack());
        GameHarness.run("trigger 0");
        assertEquals("4.mid", Sound.currentTrack());

        GameHarness.press(GameHarness.CANCEL);
        SelectionMenu m = GameHarness.menu("bagScreen", "menu");
        GameHarness.pick(m, 6, GameHarness.DOWN); // 音量
        // 关闭 is entry 0, reached with UP.
        GameHarness.pick(m, 0, GameHarness.UP); // 关闭
        assertEquals(0, GameCanvasHost.soundMode);
        assertEquals(0, GameHarness.volume());
        // Volume 0 stops the track.
        assertNull(Sound.currentTrack());
        GameHarness.pick(m, 6, GameHarness.DOWN);
        GameHarness.pick(m, 2, GameHarness.DOWN); // 较大
        assertEquals(2, GameCanvasHost.soundMode);
        // 较大, sound mode 2, sets volume 66.
        assertEquals(66, GameHarness.volume());
        // Turning sound back on resumes the map track.
        assertEquals("4.mid", Sound.currentTrack());
        GameHarness.press(GameHarness.CANCEL);

        GameHarness.run("ssound");
        assertNull(Sound.currentTrack());
        GameHarness.run("psound 2.mid 1;csound 40");
        assertEquals("2.mid", Sound.currentTrack());
        assertEquals(40, GameHarness.volume());
        // Restores volume 66, because Sound state is shared by later tests.
        GameHarness.run("csound 66");
    }
}

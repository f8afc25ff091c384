package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;

public class StartTest {
    @Test
    public void midletShowsLogosThenSoundPromptThenTitle() throws Exception {
        GameHarness.start();
        // Each distinct screen in order. SoundPrompt is GameScreen before its intro ends.
        assertEquals("LoadingScreen,SoundPrompt,GameScreen", GameHarness.boot);
        assertTrue(GameCanvasHost.started);
        // Confirming the sound prompt with OK leaves sound mode 2.
        assertEquals(2, GameCanvasHost.soundMode);
    }

    @Test
    public void titleMenuStartsNewGameAndSetsVolume() throws Exception {
        GameHarness.toTitle();
        SelectionMenu m = GameHarness.menu(GameHarness.titleView(), "menuState");
        GameHarness.pick(m, 2, GameHarness.RIGHT); // 声音设置
        // Stack field 0 at depth 1 is the open sub-menu, and 3 is the volume menu.
        assertEquals(3, m.getStackField(1, (byte) 0));
        GameHarness.pick(m, 0, GameHarness.UP); // 关闭
        assertEquals(0, GameCanvasHost.soundMode);
        assertEquals(0, GameHarness.volume());
        GameHarness.pick(m, 2, GameHarness.RIGHT); // 声音设置
        GameHarness.pick(m, 2, GameHarness.DOWN); // 较大
        assertEquals(2, GameCanvasHost.soundMode);
        // Choosing a volume returns to the top menu.
        assertEquals(0, m.depth);

        GameHarness.pick(m, 0, GameHarness.LEFT); // 开始游戏
        GameHarness.settle();
        ScriptRunner game = GameHarness.game();
        assertEquals(4, game.view);
        assertEquals(2, game.party.size());
        assertEquals(1, game.sceneScreen.levelId);
        // A new game starts with two fighters, level 1 and 50 money.
        assertEquals(50, game.money);
    }
}

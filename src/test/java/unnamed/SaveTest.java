package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;

public class SaveTest {
    private static void menuSlot(int action) throws Exception {
        // CANCEL on the map opens the game menu.
        GameHarness.press(GameHarness.CANCEL);
        SelectionMenu m = GameHarness.menu("bagScreen", "menu");
        GameHarness.pick(m, 7, GameHarness.DOWN); // 系统
        // Action 0 saves and 1 loads.
        GameHarness.pick(m, action, GameHarness.DOWN); // 存档 / 读档
        GameHarness.pick(m, 1, GameHarness.DOWN); // 存档二
        GameHarness.pick(m, 0, GameHarness.DOWN); // 确定
    }

    @Test
    public void savedGameLoadsBackTheSame() throws Exception {
        GameHarness.newGame();
        ScriptRunner game = GameHarness.game();
        // The saved state: 50 + 70 = 120 money, two of item 6, the player at tile (8,4).
        GameHarness.run("item 6 2;money 70;levelup 0 2 1 0;msprite 0 8 4 2");
        menuSlot(0);
        assertEquals("存档成功", GameHarness.message());
        // Waits out the message before closing the menu.
        GameHarness.ticks(30);
        GameHarness.press(GameHarness.CANCEL);
        assertEquals(4, game.view);

        // Changes made after the save that the load must undo.
        GameHarness.run("item 6 -2;item 9 1;money 500;dplayer 2;levelup 0 3 1 0;msprite 0 4 8 0");
        menuSlot(1);
        GameHarness.settle();
        assertEquals(4, game.view);
        assertEquals(2, game.party.size());
        assertEquals(2, ((Fighter) game.party.elementAt(1)).fighterId);
        assertEquals(3, ((Fighter) game.party.elementAt(0)).getStat(0, 0));
        assertEquals(2, ResourceCache.getItem(6).count);
        // The +500 made after the save is gone.
        assertEquals(120, game.money);
        assertEquals(1, game.sceneScreen.levelId);
        Actor player = game.sceneScreen.findSpriteById(0);
        assertEquals(8, player.tileCol);
        assertEquals(4, player.tileRow);
        assertEquals(0, ResourceCache.getItem(9).count); // got after the save
    }

    @Test
    public void emptySlotFromTitleIsInvalid() throws Exception {
        GameHarness.toTitle();
        // A save time of 0 marks this slot as never written.
        assertEquals(0L, Collision.getSaveTime(3));
        SelectionMenu m = GameHarness.menu(GameHarness.titleView(), "menuState");
        GameHarness.pick(m, 1, GameHarness.RIGHT); // 继续游戏
        GameHarness.pick(m, 2, GameHarness.DOWN); // 存档三
        assertEquals("无效存档", GameHarness.message());
        // An invalid slot keeps the game on the title view.
        assertEquals(0, GameHarness.game().view);
    }
}

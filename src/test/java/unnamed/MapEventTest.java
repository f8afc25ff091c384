package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;

public class MapEventTest {
    @Test
    public void playerWalksOneTileAndStopsAtWall() throws Exception {
        GameHarness.newGame();
        Actor player = GameHarness.game().sceneScreen.findSpriteById(0);
        assertEquals(3, player.tileCol);
        assertEquals(3, player.tileRow);
        GameHarness.hold(GameHarness.UP, 1);
        GameHarness.ticks(20);
        assertEquals(2, player.tileRow);
        // A tile is 16 px, so row 2 sits at y 32.
        assertEquals(32, player.pixelY);
        GameHarness.hold(GameHarness.UP, 60); // row 0 is the border wall
        GameHarness.ticks(20);
        assertEquals(3, player.tileCol);
        // Stops on row 1, at y 16, next to the wall.
        assertEquals(1, player.tileRow);
        assertEquals(16, player.pixelY);
    }

    @Test
    public void elderChoiceTakesItsBranch() throws Exception {
        GameHarness.newGame();
        ScriptRunner game = GameHarness.game();
        // Walks right until the elder's dialog opens, at most 100 steps.
        for (int i = 0; i < 100 && !GameHarness.dialogOpen(); i++) GameHarness.hold(GameHarness.RIGHT, 1); // bump into the elder at (6,3)
        assertTrue(GameHarness.dialogOpen());
        GameHarness.settle(0); // 好的
        assertEquals(0, game.choice);
        assertEquals(150, game.money);
        assertEquals(5, ResourceCache.getItem(1).count);
        assertTrue(ResourceCache.isToggled(3));
        assertEquals(1, game.mis.size());
        assertEquals(1, ((Mission) game.mis.elementAt(0)).id);

        // One RIGHT picks 乙, so only the choice=1 branch runs: 150 + 7 = 157.
        GameHarness.run("choose -1 0 选 甲|乙;if (choice=1);money 7;end;if (choice=0);money 1000;end", 1);
        assertEquals(1, game.choice);
        assertEquals(157, game.money);
    }

    @Test
    public void ifOnMoneyAndItemsAndTheItemCap() throws Exception {
        GameHarness.newGame(); // money 50, 草药 x2
        // The first condition holds (50>40 and 2>1). The second fails (50>50 and 2>2 are both
        // false), so money stays 50.
        GameHarness.run("if (money>40)&(item1>1);item 3 1;amission 7 寻宝;end;if (money>50)|(item1>2);item 3 5;money -30;end");
        ScriptRunner game = GameHarness.game();
        assertEquals(1, ResourceCache.getItem(3).count);
        assertEquals(50, game.money);
        assertEquals(7, ((Mission) game.mis.elementAt(0)).id);
        GameHarness.run("item 3 200;money -80");
        // 1 + 200 is capped at 99.
        assertEquals(99, ResourceCache.getItem(3).count);
        // 50 - 80 stops at 0.
        assertEquals(0, game.money);
    }
}

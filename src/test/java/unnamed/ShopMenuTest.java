package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;

public class ShopMenuTest {
    @Test
    public void buyRefuseAndSell() throws Exception {
        GameHarness.newGame(); // money 50, 草药 x2
        ScriptRunner game = GameHarness.game();
        // Walks down until the merchant's dialog opens, at most 100 steps.
        for (int i = 0; i < 100 && !GameHarness.dialogOpen(); i++) GameHarness.hold(GameHarness.DOWN, 1); // the merchant at (3,7)
        GameHarness.settle();
        // View 2 is the shop.
        assertEquals(2, game.view);
        SelectionMenu m = GameHarness.menu("merchantScreen", "menu");
        // The first pick selects the goods and the second buys: 50 - 10 = 40, and herbs go from 2
        // to 3.
        GameHarness.pick(m, 0, GameHarness.DOWN); // 草药, 10
        GameHarness.pick(m, 0, GameHarness.DOWN); // 购买
        assertEquals(40, game.money);
        assertEquals(3, ResourceCache.getItem(1).count);

        GameHarness.pick(m, 5, GameHarness.DOWN); // 青锋剑, 500
        // 500 is more than 40, so the purchase is refused and nothing changes.
        assertEquals("余额不足", GameHarness.message());
        GameHarness.ticks(30);
        assertEquals(40, game.money);
        assertFalse(ResourceCache.hasItem(11, 1));
        GameHarness.press(GameHarness.CANCEL);
        // CANCEL leaves the shop for map view 4.
        assertEquals(4, game.view);

        GameHarness.run("shop 1");
        // The sale gives 10 × 60 / 100 = 6, so 40 + 6 = 46.
        GameHarness.pick(m, 0, GameHarness.DOWN); // 草药, sold for 60%
        GameHarness.pick(m, 0, GameHarness.DOWN); // 卖出
        assertEquals(46, game.money);
        assertEquals(2, ResourceCache.getItem(1).count);
    }

    @Test
    public void equipUnderLevelIsRefusedAndSkillBookTeaches() throws Exception {
        GameHarness.newGame();
        ScriptRunner game = GameHarness.game();
        Fighter hero = (Fighter) game.party.elementAt(0);
        GameHarness.run("item 11 1;item 6 1;item 9 1");
        GameHarness.press(GameHarness.CANCEL);
        // View 1 is the game menu.
        assertEquals(1, game.view);
        SelectionMenu m = GameHarness.menu("bagScreen", "menu");
        GameHarness.pick(m, 3, GameHarness.DOWN); // 装备
        GameHarness.pick(m, 0, GameHarness.DOWN); // weapon slot
        MenuEntry sword = null;
        // Finds the sword by its label, starting from entry 1.
        for (int i = 1; i < m.menus[4].size() && sword == null; i++) {
            if (((MenuEntry) m.menus[4].elementAt(i)).text.equals("青锋剑")) {
                GameHarness.pick(m, i, GameHarness.DOWN);
                sword = (MenuEntry) m.menus[4].elementAt(i);
            }
        }
        assertNotNull(sword);
        assertEquals("未达到装备等级", GameHarness.message());
        // The refused sword leaves the weapon slot at 0.
        assertEquals(0, hero.equippedIds[0]);
        // Waits out the message before the next pick.
        GameHarness.ticks(30);
        for (int i = 1; i < m.menus[4].size(); i++) {
            if (((MenuEntry) m.menus[4].elementAt(i)).text.equals("铁剑")) GameHarness.pick(m, i, GameHarness.DOWN);
        }
        // The iron sword, item 6, is now equipped.
        assertEquals(6, hero.equippedIds[0]);
        GameHarness.press(GameHarness.CANCEL);
        assertEquals(0, m.depth);

        // The skill-book feature is read from this record. The test sets it directly and clears it
        // in finally.
        Collision.writeRecord(1, "f8s0", true); // skill books paid for
        try {
            GameHarness.pick(m, 2, GameHarness.DOWN); // 物品
            // RIGHT steps through item kinds until 剑谱 heads the list, at most 5 tries.
            for (int i = 0; i < 5 && m.menus[2].size() > 0 && !((MenuEntry) m.menus[2].elementAt(0)).text.equals("剑谱"); i++) {
                GameHarness.hold(GameHarness.RIGHT, 1); // next item kind
            }
            GameHarness.pick(m, 0, GameHarness.DOWN); // 剑谱
            GameHarness.pick(m, 0, GameHarness.DOWN); // 李逍遥
            GameHarness.pick(m, 0, GameHarness.DOWN); // 确定
            assertTrue(GameHarness.message().indexOf("领悟") >= 0);
            assertTrue(hero.indexOfSkill(10) >= 0); // 回春术
            // Learning from the book uses it up.
            assertEquals(0, ResourceCache.getItem(9).count);
        } finally {
            Collision.writeRecord(0, "f8s0", true);
        }
    }

    @Test
    public void elderRewardTeachesAHeartSutraAndAHealingSkillUsableFromTheMenu() throws Exception {
        GameHarness.newGame();
        ScriptRunner game = GameHarness.game();
        Fighter hero = (Fighter) game.party.elementAt(0), ling = (Fighter) game.party.elementAt(1);
        GameHarness.run("trigger 3;trigger 4"); // the task taken, the boss beaten
        for (int i = 0; i < 100 && !GameHarness.dialogOpen(); i++) GameHarness.hold(GameHarness.RIGHT, 1); // the elder at (6,3)
        GameHarness.settle();
        assertEquals(30, hero.getStat(6, 3)); // 攻击 20, 清心诀 +10
        GameHarness.press(GameHarness.CANCEL);
        SelectionMenu m = GameHarness.menu("bagScreen", "menu");
        GameHarness.pick(m, 5, GameHarness.DOWN); // 心经
        assertEquals("清心诀", ((MenuEntry) m.menus[11].elementAt(0)).text);
        GameHarness.press(GameHarness.CANCEL);

        // Drops the stat to 10 so the heal is visible.
        hero.setStat(3, 0, 10, true);
        GameHarness.pick(m, 4, GameHarness.DOWN); // 招式
        GameHarness.hold(GameHarness.RIGHT, 1); // 赵灵儿
        GameHarness.pick(m, 1, GameHarness.DOWN); // 回春术
        GameHarness.pick(m, 0, GameHarness.DOWN); // on 李逍遥
        // The heal adds 60% of 120, so 10 + 72 = 82.
        assertEquals(10 + 120 * 60 / 100, hero.getStat(3, 0));
        // The caster pays 8 from 80.
        assertEquals(80 - 8, ling.getStat(5, 0));
    }
}

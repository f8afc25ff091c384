package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;

public class BattleTest {
    @Test
    public void wonFightGivesExpAndMoneyAndReturnsToMap() throws Exception {
        GameHarness.newGame();
        ScriptRunner game = GameHarness.game();
        Fighter hero = (Fighter) game.party.elementAt(0);
        game.pushCommands(Collision.split("spro 0 6 999 1;fight 0 0 61 1 11", ';', ' '), false);
        GameHarness.tick();
        // View 3 is the battle, and its track starts on the first tick.
        assertEquals(3, game.view);
        assertEquals("1.mid", Sound.currentTrack());
        GameHarness.settle();
        assertEquals(4, game.view);
        // Result 1 marks the fight as won.
        assertEquals(1, game.result);
        // The starting 50 plus the wolf's 10.
        assertEquals(60, game.money); // 野狼 drops 10
        assertEquals(10, hero.getStat(1, 4)); // and gives 10 exp
        assertEquals("4.mid", Sound.currentTrack());
        assertFalse(ResourceCache.isCached(hero.resourcePath)); // the battle's sprites are released
    }

    @Test
    public void chanceStatusLandsWholeOrNotAtAll() throws Exception {
        GameHarness.newGame();
        Fighter hero = (Fighter) GameHarness.game().party.elementAt(0);
        Item hex = new Item(99, (byte) 20, "", "", (short) 0, new short[8], new short[] { 14, 1, 2, 3, 50 });
        // The attack lands at random, so the loop retries it. Each try must set all three status
        // values or leave them all at 0.
        int[] status = ((int[][]) GameHarness.field(hero, "statusEffects"))[14];
        for (int i = 0; i < 30; i++) {
            status[0] = status[1] = status[2] = 0;
            hero.applyAttack(hero, hex);
            assertTrue(status[0] + status[1] + status[2] == 0 || status[0] == 1 && status[1] == 2 && status[2] == 3);
        }
    }

    @Test
    public void lostMustWinFightEndsTheGame() throws Exception {
        GameHarness.newGame();
        ScriptRunner game = GameHarness.game();
        game.pushCommands(Collision.split("state 1 -2;fight 0 1 61 1 12", ';', ' '), false);
        boolean gameOver = false;
        // The loop runs until a new game object sits on the title's GameScreen. It gives up after
        // 3000 ticks.
        for (int i = 0; i < 3000 && (GameHarness.game() == game || GameHarness.game().view != 0
                || !(GameHarness.titleView() instanceof GameScreen)); i++) {
            GameHarness.tick();
            if (GameHarness.dialogOpen()) GameHarness.press(GameHarness.OK);
            else if (game.view == 3) GameHarness.hold(GameHarness.OK, 1);
            // The old game showing ResultScreen on view 0 is the game-over screen.
            if (game.view == 0 && GameHarness.game() == game && GameHarness.titleView() instanceof ResultScreen) gameOver = true;
        }
        assertTrue(gameOver);
        // Result 0 marks the fight as lost.
        assertEquals(0, game.result);
        assertNotSame(game, GameHarness.game());
        assertTrue(GameHarness.titleView() instanceof GameScreen);
    }
}

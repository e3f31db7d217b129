/*
 * Each test drives a running game through Play. It presses game key codes, repeated as often as
 * the second argument says (2 down, 8 right, 16 fire, and the number keys 49, 51, 55 and 57 for
 * battle commands), and polls game state until a condition holds. Most tests first run
 * fightLittleMonsters, which walks the leader into a monster and returns at the first hero turn.
 * The battle field is then read from the static Unit.grid and TileMap.tileWidth. The menu-hint,
 * defeat and path-finder tests set up their own state instead.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;

/** Grid battles against the monsters of map 0, and the rules they rest on. */
@RunWith(EmulatorRunner.class)
public class BattleTest {
    private Play play;

    /**
     * Stops the game after every test, passed or failed, so it does not keep running into the next
     * one.
     */
    @After
    public void stop() {
        if (play != null) {
            play.stop();
        }
    }

    /** A new game that walks into the two little monsters at (13,7). */
    private void fightLittleMonsters() {
        // The leader starts at (5,5): eight right presses reach (13,5), one down reaches (13,6),
        // and the next down steps into the monster at (13,7), which starts the battle.
        play = Play.newGame();
        play.press(8, 8);
        play.waitAt(13, 5);
        play.press(2);
        play.waitAt(13, 6);
        play.press(2);
        play.waitFor("the battle", new Play.Check() {
            public boolean met() {
                return play.game().battleMode;
            }
        });
        waitForTurnOrEnd();
    }

    private void waitForTurnOrEnd() {
        play.waitFor("a hero's turn", new Play.Check() {
            public boolean met() {
                // A hero's turn shows an IconCarousel on top; the end of the battle also ends the
                // wait, so callers return once the fight is over.
                return play.canvas.getTopWidget() instanceof IconCarousel || !play.game().battleMode;
            }
        });
        Play.pause(100);
    }

    private Unit[] enemies() {
        // Reads the game's field named enemies through Play.get.
        return (Unit[]) Play.get(play.game(), "enemies");
    }

    @Test
    public void walkingIntoAMonsterStartsAGridBattle() {
        fightLittleMonsters();
        GameMain game = play.game();
        assertTrue(game.battleMode);
        assertEquals(0, game.battleCounter);
        // The battle field uses 16-pixel tiles; back on the map they are 24, as the victory and
        // retreat tests check.
        assertEquals(16, TileMap.tileWidth);
        assertEquals(2, game.enemyCount);
        // Grid is indexed [row][col]: the first hero stands at column 1, row 2, and the second
        // enemy at column 9, row 4.
        assertSame(game.heroes[0], Unit.grid[2][1]);
        assertSame(enemies()[1], Unit.grid[4][9]);
        assertEquals("小妖", enemies()[0].name);
        assertNotNull(Template.get((byte) 2));
    }

    @Test
    public void heroesActInTheOrderOfTheirSpeed() {
        fightLittleMonsters();
        // Three heroes plus two monsters make five entries, sorted by speed from highest to
        // lowest.
        Unit[] order = play.game().turnOrder();
        assertEquals("殷姬", order[0].name);
        assertEquals("吕子望", order[1].name);
        assertEquals("黄天化", order[2].name);
        assertEquals(5, order.length);
        for (int i = 1; i < order.length; i++) {
            assertTrue(order[i - 1].speed() >= order[i].speed());
        }
    }

    @Test
    public void attackingUntilTheMonstersFallWinsExpMoneyDropsAndLevels() {
        fightLittleMonsters();
        GameMain game = play.game();
        // Each turn, fire opens the command menu and fires its first entry; the cap of 60 turns
        // stops the loop even if the battle never ends.
        for (int turn = 0; turn < 60 && game.battleMode; turn++) {
            play.pressUntilShown(16, OptionMenu.class);
            play.press(16);
            waitForTurnOrEnd();
        }
        play.waitFor("the rewards", new Play.Check() {
            public boolean met() {
                return play.canvas.getTopWidget() instanceof ListView;
            }
        });
        // Rewards: 240 money on top of the starting 5000, two of item 1 on top of its starting 5,
        // and two of item 91.
        assertEquals(5000 + 240, game.itemCounts[0]);
        assertEquals(5 + 2, game.itemCounts[1]);
        assertEquals(2, game.itemCounts[91]);
        for (int i = 0; i < 3; i++) {
            assertEquals(2, game.heroes[i].level);
            assertEquals(20, game.heroes[i].exp);
            assertEquals(20, game.heroes[i].power);
        }
        // After the win the leader's hp equals the maxHp of the new level.
        assertEquals(game.heroes[0].maxHp(), game.heroes[0].hp);
        play.press(16);
        play.waitAt(13, 6);
        // Back on the map, the defeated monster's cell (13,7) is empty and tiles are 24 pixels
        // again.
        assertEquals(null, Unit.grid[7][13]);
        assertEquals(24, TileMap.tileWidth);
    }

    @Test
    public void aSkillPlaysItsEffectAndCostsMp() {
        fightLittleMonsters();
        // heroes[2] is the fastest and acts first, so key 49 opens her skills.
        Unit yin = play.game().heroes[2];
        play.pressUntilShown(49, OptionMenu.class);
        play.press(16);
        play.waitShown(OptionMenu.class);
        play.press(16);
        waitForTurnOrEnd();
        // The skill costs 12 of her 56 mp.
        assertEquals(56 - 12, yin.mp);
        // The first monster's 60 hp drop by 16 + 28 - 3 = 41, leaving 19; the damage test below
        // checks the same attack, skill and defence terms.
        assertEquals(60 - (16 + 28 - 3), enemies()[0].hp);
        Sprite effect = Template.get((byte) 4).sprite;
        // The effect ends with currentFrame equal to frameCount, 3, which is past its last frame.
        assertEquals(3, effect.frameCount);
        assertEquals(3, effect.currentFrame);
    }

    @Test
    public void theSkillMenuHintsFollowADisabledRowAndItsIndexIsReturnedWhenAsked() {
        play = new Play(1);
        final OptionMenu menu = new OptionMenu(OptionMenu.refWidth, 3, null, new String[]{"甲", "乙", "丙"}, null,
                new byte[]{5, 6, 7}, play.canvas, null, null);
        menu.setKeys((byte) 0, (byte) 1);
        menu.setDisabled(new boolean[]{false, true, false});
        // -99 shows that runSelectWithHint has not returned. An array is used because the
        // anonymous widget can only capture final locals.
        final byte[] chosen = {-99};
        // the menu runs on the game's thread, from the key of a widget, as the battle runs it
        play.canvas.pushWidget(new Widget() {
            public void release() {
            }

            public void onPaint(Graphics g) {
            }

            public void onKey(int key) {
                if (key == 49) {
                    chosen[0] = OptionMenu.runSelectWithHint(false, menu, new String[]{"一", "二", "三"}, play.canvas, null);
                }
            }
        });
        Play.pause(200);
        // Key 49 starts the selection; two downs from row 0, with row 1 disabled, then fire must
        // return index 2.
        play.press(49);
        play.press(2, 2);
        play.press(16);
        Play.pause(300);
        assertEquals(2, chosen[0]);
    }

    @Test
    public void aPotionHealsAHeroInBattle() {
        fightLittleMonsters();
        // She is hurt to 40 so that the heal shows: she ends at 90, and item 1 goes from 5 to 4.
        play.game().heroes[2].hp = 40;
        play.pressUntilShown(51, OptionMenu.class);
        play.press(16);
        play.waitShown(OptionMenu.class);
        play.press(2, 2);
        play.press(16);
        waitForTurnOrEnd();
        assertEquals(90, play.game().heroes[2].hp);
        assertEquals(4, play.game().itemCounts[1]);
    }

    @Test
    public void defendingHalvesTheDamage() {
        fightLittleMonsters();
        Unit[] heroes = play.game().heroes;
        int[] full = {120, 100, 90};
        // Defends (key 57) every turn until some hero loses hp, for at most 30 turns; full holds
        // the three heroes' starting hp.
        for (int turn = 0; turn < 30 && heroes[0].hp == full[0] && heroes[1].hp == full[1] && heroes[2].hp == full[2]; turn++) {
            play.press(57);
            waitForTurnOrEnd();
        }
        int hitHeroes = 0;
        for (int i = 0; i < 3; i++) {
            int loss = full[i] - heroes[i].hp;
            // blow is the monster's plain hit on this hero. Being above 10 keeps it distinct from
            // its half. A defended hit costs (blow + 1) / 2, e.g. 15 becomes 8.
            int blow = GameMain.damage(enemies()[0], heroes[i], null);
            assertTrue(blow > 10);
            assertTrue(loss == 0 || loss == (blow + 1) / 2);
            if (loss > 0) {
                hitHeroes++;
            }
        }
        assertTrue(hitHeroes > 0);
    }

    @Test
    public void retreatingReturnsToTheMapAndTheMonsterStays() {
        fightLittleMonsters();
        // Key 55 retreats.
        play.press(55);
        play.waitFor("the map", new Play.Check() {
            public boolean met() {
                return !play.game().battleMode;
            }
        });
        play.waitAt(13, 6);
        assertTrue(Unit.grid[7][13] instanceof UnitDef);
        assertEquals(24, TileMap.tileWidth);
    }

    @Test
    public void losingABattleLeadsToTheTitle() {
        play = Play.newGame();
        for (int i = 0; i < 3; i++) {
            // With 1 hp each, the heroes lose the fight reached after ten right presses and seven
            // downs.
            play.game().heroes[i].hp = 1;
        }
        play.press(8, 10);
        play.waitAt(15, 5);
        play.press(2, 7);
        play.waitFor("the defeat", new Play.Check() {
            public boolean met() {
                if (play.canvas.getTopWidget() instanceof IconCarousel) {
                    // Every hero turn is answered with defend, so the battle runs until the defeat
                    // dialog, a ListView, shows.
                    play.press(57);
                }
                return play.canvas.getTopWidget() instanceof ListView;
            }
        });
        assertFalse(play.game().heroes[0].hp > 0);
        play.press(16);
        play.waitFor("the title", new Play.Check() {
            public boolean met() {
                return play.canvas.getScreen() instanceof MainMenuScreen;
            }
        });
    }

    @Test
    public void damageIsAttackLessHalfTheDefencePlusTwiceTheIntelligenceForSkills() {
        fightLittleMonsters();
        Unit lu = play.game().heroes[0];
        Unit monster = enemies()[0];
        // Leader: attack 22 less 3 for the monster's defence; a skill from template 2 adds 20.
        assertEquals(22 - 3, GameMain.damage(lu, monster, null));
        assertEquals(22 - 3 + 20, GameMain.damage(lu, monster, Template.get((byte) 2)));
        monster.attackBase = 0;
        // With attackBase 0 the monster's hit still does 1, the minimum.
        assertEquals(1, GameMain.damage(monster, lu, null));
    }

    @Test
    public void pathFinderClimbsTheMoveFieldFromTheDestinationToTheUnit() {
        // move field of a unit at (0,0) with 3 moves; (1,0) and (1,1) are blocked (0)
        byte[][] field = {{4, 0, 0, 0}, {3, 0, 0, 0}, {2, 1, 0, 0}, {1, 0, 0, 0}};
        // Cells are (x,y) with field[y][x]. The destination (1,2) holds 1, and the climb goes
        // through 2 at (0,2) and 3 at (0,1) to 4 at (0,0). The path is returned starting at the
        // unit.
        Vector path = new PathFinder((byte) 4, (byte) 4, field, null).findPath(field, (byte) 0, (byte) 0, (byte) 1, (byte) 2);
        byte[][] expected = {{0, 0}, {0, 1}, {0, 2}, {1, 2}};
        assertEquals(expected.length, path.size());
        for (int i = 0; i < expected.length; i++) {
            byte[] cell = (byte[]) path.elementAt(i);
            assertEquals(expected[i][0], cell[0]);
            assertEquals(expected[i][1], cell[1]);
        }
    }

    @Test
    public void aStarGoesAroundBlockedCells() {
        fightLittleMonsters();
        TileMap field = (TileMap) Play.get(play.game(), "field");
        for (int row = 0; row < 2; row++) {
            // Negative tiles block, so column 5 is closed in rows 0 and 1.
            field.setTile(5, row, -1);
        }
        Vector path = field.findPath(3, 0, 7, 0);
        // The straight line from (3,0) to (7,0) is 5 cells; the detour down two rows and back up
        // adds 4, making 9.
        assertEquals(9, path.size());
        for (int i = 1; i < path.size(); i++) {
            byte[] a = (byte[]) path.elementAt(i - 1);
            byte[] b = (byte[]) path.elementAt(i);
            // Every step moves one cell orthogonally onto a non-negative tile (tileIds is [y][x]).
            assertEquals(1, Math.abs(a[0] - b[0]) + Math.abs(a[1] - b[1]));
            assertTrue(field.tileIds[b[1]][b[0]] >= 0);
        }
        for (int row = 0; row < 2; row++) {
            field.setTile(5, row, 0);
        }
        // With the tiles reset to 0, the straight 5-cell path comes back.
        assertEquals(5, field.findPath(3, 0, 7, 0).size());
    }
}

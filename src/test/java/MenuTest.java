/*
 * Tests drive the in-game menu from a new game. choose opens it with key 25, moves down to the
 * given entry and fires until the expected screen is on top; closeDialog dismisses a ListView
 * message. The entries used are 0 InventoryScreen, 1 CharacterPanel, 2 FormMenu, 3
 * EvolutionScreen, 4 a save and load OptionMenu, 5 TaskPanel and 7 a quit confirmation; 6 closes
 * the menu. Most checks read the game's itemCounts, where index 0 is money, and equipSlots, where
 * hero h owns slots h*6 to h*6+5.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;

/** The in-game menu and its screens, saving, loading and continuing. */
@RunWith(EmulatorRunner.class)
public class MenuTest {
    private Play play;

    @After
    public void stop() {
        if (play != null) {
            play.stop();
        }
    }

    /** Opens the game menu and chooses its entry number {@code entry}. */
    private void choose(int entry, Class<?> screen) {
        // Key 25 is pressed until the game menu shows, then the downs move to the entry.
        play.pressUntilShown(25, OptionMenu.class);
        play.press(2, entry);
        play.pressUntilShown(16, screen);
    }

    private void closeDialog() {
        play.waitShown(ListView.class);
        play.press(16);
        play.waitFor("the dialog to close", new Play.Check() {
            public boolean met() {
                return !(play.canvas.getTopWidget() instanceof ListView);
            }
        });
    }

    private int colourOf(Unit unit) {
        int[] pixel = new int[1];
        // Top-left pixel of the icon with alpha masked off, used to tell sprite variants apart.
        unit.sprite.getIcon().getRGB(pixel, 0, 1, 0, 0, 1, 1);
        return pixel[0] & 0xffffff;
    }

    @Test
    public void theMenuOpensAndCloses() {
        play = Play.newGame();
        play.pressUntilShown(25, OptionMenu.class);
        // The canvas's root field holds the MainMenu.
        assertTrue(Play.get(play.canvas, "root") instanceof MainMenu);
        // Key 64 closes the menu; entry 6 with fire closes it too.
        play.press(64);
        Play.pause(200);
        assertNull(play.canvas.getTopWidget());
        play.pressUntilShown(25, OptionMenu.class);
        play.press(2, 6);
        play.press(16);
        Play.pause(200);
        assertNull(play.canvas.getTopWidget());
    }

    @Test
    public void aPotionFromTheItemsRaisesHpAndIsUsedUp() {
        play = Play.newGame();
        // Hurt to 50, one potion brings the leader to 110, and item 1 goes from 5 to 4.
        play.leader().hp = 50;
        choose(0, InventoryScreen.class);
        play.press(2);
        play.pressUntilShown(16, OptionMenu.class);
        play.press(16);
        Play.pause(300);
        assertEquals(110, play.leader().hp);
        assertEquals(4, play.game().itemCounts[1]);
        // the last 回神散 used up: the list shrinks below the cursor, which then holds nothing
        play.game().itemCounts[3] = 1;
        play.press(8);
        play.pressUntilShown(16, OptionMenu.class);
        play.press(16);
        play.waitShown(InventoryScreen.class);
        Play.pause(200);
        assertEquals(0, play.game().itemCounts[3]);
        // Selected id 0: the cursor now holds no item.
        assertEquals(0, ((InventoryScreen) play.canvas.getTopWidget()).getSelectedId());
    }

    @Test
    public void aWeaponIsEquippedAndUnequippedOnTheMountAndChangesTheAttack() {
        play = Play.newGame();
        GameMain game = play.game();
        // One weapon, id 11, in the bag.
        game.itemCounts[11] = 1;
        choose(2, FormMenu.class);
        // Down, two rights and two downs reach the slot the weapon goes into.
        play.press(2);
        play.press(8, 2);
        play.press(2, 2);
        play.pressUntilShown(16, InventoryScreen.class);
        play.press(2);
        play.press(16);
        play.waitShown(FormMenu.class);
        // Hero 0's slot 0 holds item 11 and the bag loses it; attack goes from the leader's 22 to
        // 27.
        assertEquals(11, game.equipSlots[0]);
        assertEquals(0, game.itemCounts[11]);
        assertEquals(22 + 5, play.leader().attack());
        play.pressUntilShown(16, OptionMenu.class);
        play.press(2);
        play.press(16);
        Play.pause(300);
        // Unequipping returns the item to the bag and the attack to 22.
        assertEquals(0, game.equipSlots[0]);
        assertEquals(1, game.itemCounts[11]);
        assertEquals(22, play.leader().attack());
    }

    @Test
    public void equipmentForAnotherHeroIsRefusedWithAMessage() {
        play = Play.newGame();
        GameMain game = play.game();
        game.itemCounts[11] = 1;
        choose(2, FormMenu.class);
        // Right switches to the second hero, whose first slot is equipSlots[6] (1*6+0).
        play.press(8);
        play.press(2);
        play.press(8, 2);
        play.press(2, 2);
        play.pressUntilShown(16, InventoryScreen.class);
        play.press(2);
        // Item 11 does not fit this hero, so a ListView message appears and nothing moves.
        play.pressUntilShown(16, ListView.class);
        assertEquals(0, game.equipSlots[6]);
        assertEquals(1, game.itemCounts[11]);
    }

    @Test
    public void anAccessoryIsEquippedAndUnequippedOnTheCharacterAndChangesTheSpeed() {
        play = Play.newGame();
        GameMain game = play.game();
        game.itemCounts[63] = 1;
        choose(1, CharacterPanel.class);
        play.press(2);
        play.pressUntilShown(16, InventoryScreen.class);
        play.press(2);
        play.press(16);
        play.waitShown(CharacterPanel.class);
        // Item 63 lands in slot 4 and adds 1 to the leader's speed of 12.
        assertEquals(63, game.equipSlots[4]);
        assertEquals(12 + 1, play.leader().speed());
        play.pressUntilShown(16, OptionMenu.class);
        play.press(2);
        play.press(16);
        Play.pause(300);
        assertEquals(0, game.equipSlots[4]);
        assertEquals(1, game.itemCounts[63]);
        assertEquals(12, play.leader().speed());
    }

    @Test
    public void craftingASecondFormWithStonesFromTheMerchantTakesTheMaterialsAndChangesTheLeaderSprite() {
        play = Play.newGame();
        GameMain game = play.game();
        // Buys five of item 92 in shop 0, at 150 each.
        play.openShop(0);
        play.press(8, 2);
        play.press(2);
        play.press(8, 3);
        play.pressUntilShown(16, OptionMenu.class);
        play.press(2);
        play.press(16);
        Play.pause(300);
        assertEquals(5, game.itemCounts[92]);
        play.press(64);
        // Materials for the second form: the five 92 already bought, plus one 90 and fifteen 89.
        game.itemCounts[90] = 1;
        game.itemCounts[89] = 15;
        int before = colourOf(play.leader());
        // The right press selects the second row, which makes form 101.
        choose(3, EvolutionScreen.class);
        play.press(2);
        play.press(8);
        play.pressUntilShown(25, ListView.class);
        play.press(16);
        closeDialog();
        // Crafting uses three 92, the one 90, all fifteen 89 and 2000 money: 5000 - 750 - 2000 =
        // 2250.
        assertEquals(2, game.itemCounts[92]);
        assertEquals(0, game.itemCounts[90]);
        assertEquals(0, game.itemCounts[89]);
        assertEquals(5000 - 5 * 150 - 2000, game.itemCounts[0]);
        // The form sits in slot 5; its sprite variant changes the icon colour, and its hp bonus
        // lifts maxHp by 40.
        assertEquals(101, game.equipSlots[5]);
        assertTrue(colourOf(play.leader()) != before);
        assertEquals(0x480a06, colourOf(play.leader()));
        assertEquals(120 + 40, play.leader().maxHp());
    }

    @Test
    public void craftingWithoutTheMaterialsIsRefused() {
        play = Play.newGame();
        GameMain game = play.game();
        // With these counts the first recipe is refused: no item, money or form changes.
        game.itemCounts[91] = 1;
        game.itemCounts[90] = 1;
        game.itemCounts[89] = 10;
        choose(3, EvolutionScreen.class);
        play.press(2);
        play.pressUntilShown(25, ListView.class);
        play.press(16);
        Play.pause(300);
        assertEquals(1, game.itemCounts[91]);
        assertEquals(5000, game.itemCounts[0]);
        assertEquals(0, game.equipSlots[5]);
    }

    @Test
    public void anOwnedFormSwitchesAndTheOldOneReturnsToTheBag() {
        play = Play.newGame();
        GameMain game = play.game();
        // Form 100 is equipped directly, and 101 is owned in the bag.
        game.itemCounts[100] = 1;
        game.applyItem(0, (byte) 100);
        game.itemCounts[101] = 1;
        choose(3, EvolutionScreen.class);
        play.press(2);
        play.press(8);
        play.pressUntilShown(25, ListView.class);
        closeDialog();
        // Switching puts 101 in slot 5 and returns 100 to the bag.
        assertEquals(101, game.equipSlots[5]);
        assertEquals(1, game.itemCounts[100]);
        assertEquals(0, game.itemCounts[101]);
    }

    @Test
    public void theTaskPanelListsTheNamesOfTheTasks() {
        play = Play.newGame();
        choose(5, TaskPanel.class);
        // Reads the panel's field named lines through Play.get.
        String[] lines = (String[]) Play.get(play.canvas.getTopWidget(), "lines");
        assertEquals("任务1:拜访村中的商人", lines[0]);
        assertEquals("任务2:讨伐野外的小妖", lines[1]);
        // Key 64 returns to the game menu.
        play.press(64);
        Play.pause(200);
        assertTrue(play.canvas.getTopWidget() instanceof OptionMenu);
    }

    /** Saves the game to slot {@code slot} from the menu. */
    private void save(int slot) {
        // Entry 4, then its first option (save), then downs to the slot and fire; the dialog is
        // closed and 64 backs out.
        choose(4, OptionMenu.class);
        play.pressUntilShown(16, OptionMenu.class);
        play.press(2, slot);
        play.press(16);
        closeDialog();
        play.press(64);
    }

    @Test
    public void aSavedGameLoadsBack() {
        play = Play.newGame();
        GameMain game = play.game();
        // A marker value on hero 1 that should come back after loading.
        game.heroes[1].exp = 42;
        save(1);
        // settings[2] holds the slot last saved, 1.
        assertEquals(1, GameMain.settings[2]);
        game.itemCounts[0] = 1;
        play.press(8);
        play.waitAt(6, 5);
        choose(4, OptionMenu.class);
        // The second option loads, and one down picks slot 1.
        play.press(2);
        play.pressUntilShown(16, OptionMenu.class);
        play.press(2);
        play.press(16);
        // Loading puts the leader back at (5,5), restores money to 5000 and brings the marker
        // back; no widget is left on top.
        play.waitAt(5, 5);
        assertEquals(5000, game.itemCounts[0]);
        assertEquals(42, game.heroes[1].exp);
        assertEquals("黄天化", game.heroes[1].name);
        assertNull(play.canvas.getTopWidget());
    }

    @Test
    public void quittingToTheTitleAndContinuingTheSave() {
        play = Play.newGame();
        // Money 1234 and cell (6,5) are what the save must keep.
        play.game().itemCounts[0] = 1234;
        play.press(8);
        play.waitAt(6, 5);
        save(0);
        // Entry 7 asks for confirmation with a ListView.
        choose(7, ListView.class);
        play.press(16);
        play.waitFor("the title", new Play.Check() {
            public boolean met() {
                return play.canvas.getScreen() instanceof MainMenuScreen;
            }
        });
        final MainMenuScreen title = (MainMenuScreen) play.canvas.getScreen();
        play.waitFor("the menu bar", new Play.Check() {
            public boolean met() {
                // Waits for the title's state field to reach 2 before pressing fire.
                return ((Byte) Play.get(title, "state")).byteValue() == 2;
            }
        });
        play.pressUntilShown(16, OptionMenu.class);
        // The first title option continues the saved game.
        play.press(16);
        play.waitFor("the saved game", new Play.Check() {
            public boolean met() {
                // Loading is done when every unit counted in LoadProgress is loaded.
                return play.canvas.getScreen() instanceof GameMain && Unit.grid != null
                        && LoadProgress.done[0] == LoadProgress.total[0];
            }
        });
        play.waitAt(6, 5);
        assertEquals(1234, play.game().itemCounts[0]);
    }

    @Test
    public void equipmentGoesToTheSlotOfItsKindAndTheOldOneBackToTheBag() {
        play = Play.newGame();
        GameMain game = play.game();
        // Item ids for slots 0 to 5 in order; each lands in the slot of its index and leaves the
        // bag.
        byte[] items = {11, 28, 45, 54, 63, 100};
        for (int slot = 0; slot < items.length; slot++) {
            game.itemCounts[items[slot]] = 1;
            game.applyItem(0, items[slot]);
            assertEquals(items[slot], game.getItemAt(0, slot).id);
            assertEquals(0, game.itemCounts[items[slot]]);
        }
        game.itemCounts[12] = 1;
        // A second weapon replaces 11, which goes back to the bag.
        game.applyItem(0, (byte) 12);
        assertEquals(1, game.itemCounts[11]);
        // Unequipping slot 0 returns 12 to the bag and leaves the slot empty.
        game.unequipSlot((byte) 0, (byte) 0);
        assertEquals(1, game.itemCounts[12]);
        assertNull(game.getItemAt(0, 0));
    }

    @Test
    public void takingOffOrSwappingDownAPieceKeepsHpAndMpWithinTheMaximum() {
        play = Play.newGame();
        GameMain game = play.game();
        Unit leader = play.leader();
        game.itemCounts[55] = 1;
        game.itemCounts[54] = 1;
        game.itemCounts[28] = 1;
        // 55 goes to slot 3 and 28 to slot 1, then hp and mp are filled to the raised maxima.
        game.applyItem(0, (byte) 55);
        game.applyItem(0, (byte) 28);
        leader.hp = (short) leader.maxHp();
        leader.mp = (short) leader.maxMp();
        // 54 replaces 55 in slot 3, and hp reads 140.
        game.applyItem(0, (byte) 54);
        assertEquals(120 + 20, leader.hp);
        game.unequipSlot((byte) 0, (byte) 3);
        game.unequipSlot((byte) 0, (byte) 1);
        // With slots 3 and 1 empty the maxima fall, and hp and mp are lowered to them: hp goes
        // from 140 to 120.
        assertEquals(120, leader.hp);
        assertEquals(leader.maxMp(), leader.mp);
    }

    @Test
    public void equipmentMatchesItsHeroFromItsLevel() {
        play = Play.newGame();
        Unit[] heroes = play.game().heroes;
        Equipment first = Equipment.findById((byte) 11);
        Equipment third = Equipment.findById((byte) 14);
        // Item 11 fits hero 0 but not hero 1; item 14 fits hero 0 only once he reaches level 3;
        // item 63 fits hero 2.
        assertTrue(first.matchesHero(heroes[0]));
        assertFalse(first.matchesHero(heroes[1]));
        assertFalse(third.matchesHero(heroes[0]));
        heroes[0].level = 3;
        assertTrue(third.matchesHero(heroes[0]));
        assertTrue(Equipment.findById((byte) 63).matchesHero(heroes[2]));
    }
}

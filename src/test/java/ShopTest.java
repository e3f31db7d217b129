/*
 * Tests the merchant on map 0 through a real game driven by Play. Each shop test starts a new
 * game, sends the keys a player would, and waits for the expected widget. It then checks the money
 * in itemCounts[0], the item counts, the merchant's direction, and private shop fields read by
 * reflection. The game thread applies purchases and sales, so each money check follows a fixed
 * pause. The last test calls the item filters directly and needs only a title canvas.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;

/** The merchant on map 0: talking, buying, selling, leaving. */
@RunWith(EmulatorRunner.class)
public class ShopTest {
    private Play play;

    /**
     * Runs after every test so the canvas thread can end; play stays null if building it failed,
     * and then there is nothing to stop.
     */
    @After
    public void stop() {
        if (play != null) {
            play.stop();
        }
    }

    /**
     * Unit.grid is indexed row first, so this is column 8, row 4: the cell directly above (8, 5),
     * where talk() stops the leader before pressing up.
     */
    private ToggleSprite merchant() {
        return (ToggleSprite) Unit.grid[4][8];
    }

    @Test
    public void theMerchantTurnsToTheLeaderAndSpeaks() {
        play = Play.newGame();
        // The merchant starts at direction 2 and is at 1 while the dialog is open; the first text
        // line must carry the merchant's speaker prefix.
        assertEquals(2, merchant().direction);
        play.talk();
        assertEquals(1, merchant().direction);
        TextLine said = (TextLine) ((Vector) Play.get(play.canvas.getTopWidget(), "lines")).elementAt(0);
        assertTrue(said.lines[0].startsWith("商人："));
    }

    @Test
    public void buyingOneAndFivePotionsTakesTheirPrice() {
        play = Play.newGame();
        play.openShop(0);
        play.press(2);
        play.press(8);
        play.pressUntilShown(16, OptionMenu.class);
        // Firing the first option buys one potion: money goes from 5000 to 4970 and item 1 from 5
        // to 6.
        play.press(16);
        // The purchase is applied on the game thread, hence the pause before reading the counts.
        Play.pause(300);
        assertEquals(5000 - 30, play.game().itemCounts[0]);
        assertEquals(6, play.game().itemCounts[1]);
        // The second option buys five for 150 more, so money ends at 5000 - 30 - 150 = 4820 and
        // the count at 11.
        play.pressUntilShown(16, OptionMenu.class);
        play.press(2);
        play.press(16);
        Play.pause(300);
        assertEquals(5000 - 30 - 150, play.game().itemCounts[0]);
        assertEquals(11, play.game().itemCounts[1]);
    }

    @Test
    public void buyingMoreThanTheMoneyAllowsIsRefused() {
        play = Play.newGame();
        play.openShop(0);
        play.press(8);
        play.press(2);
        play.pressUntilShown(16, OptionMenu.class);
        // Option 2 is disabled and option 1 is not; firing option 2 after two downs shows a
        // message instead of buying, so money stays at 5000 and item 11 at zero.
        boolean[] disabled = (boolean[]) Play.get(play.canvas.getTopWidget(), "disabled");
        assertEquals(false, disabled[1]);
        assertEquals(true, disabled[2]);
        play.press(2, 2);
        play.pressUntilShown(16, ListView.class);
        assertEquals(5000, play.game().itemCounts[0]);
        assertEquals(0, play.game().itemCounts[11]);
    }

    @Test
    public void sellingPaysHalfAndASoldOutItemLeavesTheList() {
        play = Play.newGame();
        ShopScreen shop = play.openShop(1);
        play.press(2);
        play.press(8);
        play.pressUntilShown(16, OptionMenu.class);
        play.press(16);
        Play.pause(300);
        // One sale pays 20 and lowers item 3 from 3 to 2.
        assertEquals(5000 + 20, play.game().itemCounts[0]);
        assertEquals(2, play.game().itemCounts[3]);
        play.pressUntilShown(16, OptionMenu.class);
        // The option three downs away sells both remaining units, paying 40, which is 20 each, as
        // for the first sale.
        play.press(2, 3);
        play.press(16);
        Play.pause(300);
        assertEquals(5000 + 20 + 40, play.game().itemCounts[0]);
        assertEquals(0, play.game().itemCounts[3]);
        // itemLists[1] is the sell list; once item 3 is sold out it holds only item 1, and
        // selectedItem is cleared rather than left on the sold-out item.
        Equipment[] bag = ((Equipment[][]) Play.get(shop, "itemLists"))[1];
        assertEquals(1, bag.length);
        assertEquals(1, bag[0].id);
        assertNull(Play.get(shop, "selectedItem"));
    }

    @Test
    public void leavingTheShopShowsTheMapAndTheMerchantTurnsBack() {
        play = Play.newGame();
        play.openShop(0);
        play.press(64);
        // A null top widget means the map shows with no overlay; by then the merchant is back at
        // direction 2, as before the talk.
        play.waitFor("the map", new Play.Check() {
            public boolean met() {
                return play.canvas.getTopWidget() == null;
            }
        });
        assertEquals(2, merchant().direction);
    }

    @Test
    public void theMoneyPackAsksBeforeItsMessagePurchase() {
        play = Play.newGame();
        play.openShop(0);
        play.press(2);
        // Down then fire on this entry opens a text that asks first; the soft key returns to the
        // shop with the money still at 5000.
        play.pressUntilShown(16, ListView.class);
        TextLine asked = (TextLine) ((Vector) Play.get(play.canvas.getTopWidget(), "lines")).elementAt(0);
        assertTrue(asked.lines[0].startsWith("金币礼包，已成功发送"));
        play.pressUntilShown(64, ShopScreen.class);
        assertEquals(5000, play.game().itemCounts[0]);
    }

    @Test
    public void itemsAreFilteredByKind() {
        // A title canvas is enough here, because filterItems is called directly on items 1, 11 and
        // 2.
        play = new Play(1);
        Equipment.loadAll();
        Equipment[] items = {Equipment.findById((byte) 1), Equipment.findById((byte) 11), Equipment.findById((byte) 2)};
        Vector potions = GameMain.filterItems(items, null, (byte) 0);
        assertEquals(2, potions.size());
        // Kind 0 matches items 1 and 2; passing that Vector back with kind 1 puts item 11 third,
        // after them. A kind with no match gives null, not an empty Vector.
        Vector both = GameMain.filterItems(items, potions, (byte) 1);
        assertEquals(11, GameMain.itemIds(both)[2]);
        assertNull(GameMain.filterItems(items, null, (byte) 5));
        assertTrue(GameMain.itemIds(potions)[1] == 2);
    }
}

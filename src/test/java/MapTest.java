/*
 * Each test starts a game through Play, either with Play.newGame or with new Play(n), and presses
 * game key codes: 1 up, 2 down, 4 left, 8 right, 16 fire, and 25 and 64 for raw codes -6 and -7.
 * It then checks the map, units, camera, sprites, widgets or text it reaches. waitAt takes
 * (column,row), while Unit.grid is indexed [row][column]. In a new game the leader starts at (5,5)
 * on 24-pixel tiles.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;

/** A new game on the world map, and the canvas, text and file rules it rests on. */
@RunWith(EmulatorRunner.class)
public class MapTest {
    private Play play;

    @After
    public void stop() {
        if (play != null) {
            play.stop();
        }
    }

    @Test
    public void newGameShowsTheCgUntilAKeyThenLoadsMapZeroWithTheLeader() {
        GameMain.savedSlot = -1;
        play = new Play(4);
        Play.pause(300);
        // No map is loaded while the opening CG shows.
        assertNull(Unit.grid);
        play.press(16);
        play.waitFor("map 0", new Play.Check() {
            public boolean met() {
                // Map 0 counts four units to load, and loading is done when all four are loaded.
                return Unit.grid != null && LoadProgress.done[0] == 4;
            }
        });
        assertEquals(4, LoadProgress.total[0]);
        // The leader is at column 5, row 5, and an NPC at column 8, row 4.
        assertSame(play.leader(), Unit.grid[5][5]);
        assertEquals("吕子望", play.leader().name);
        assertEquals(3, play.game().heroCount);
        assertTrue(Unit.grid[4][8] instanceof ToggleSprite);
    }

    @Test
    public void arrowsTurnAndWalkTileByTileAndTheCameraFollows() {
        play = Play.newGame();
        int cameraX = play.game().cameraX;
        play.press(8);
        play.waitAt(6, 5);
        // One right press both turns the leader to 3 and moves him a tile; the old cell is cleared
        // and the camera moves by one 24-pixel tile.
        assertEquals(3, play.leader().direction);
        assertNull(Unit.grid[5][5]);
        assertEquals(cameraX + 24, play.game().cameraX);
        play.press(2);
        play.waitAt(6, 6);
        assertEquals(1, play.leader().direction);
    }

    @Test
    public void blockedTilesAndTheMapEdgeStopTheLeader() {
        play = Play.newGame();
        // Four downs reach (5,9); the tile below is blocked, so a fifth down leaves y at 9.
        play.press(2, 4);
        play.waitAt(5, 9);
        play.press(2);
        Play.pause(400);
        assertEquals(9, play.leader().y);
        play.press(1, 4);
        play.waitAt(5, 5);
        play.press(4, 5);
        play.waitAt(0, 5);
        // At the left edge a press still turns the leader to face left (2), but x stays 0.
        play.press(4);
        Play.pause(400);
        assertEquals(0, play.leader().x);
        assertEquals(2, play.leader().direction);
    }

    @Test
    public void walkingIsBlockedByUnits() {
        play = Play.newGame();
        play.press(8, 3);
        play.waitAt(8, 5);
        // Up from (8,5) runs into the NPC at (8,4): the leader only turns to face up (0), and the
        // NPC keeps its cell.
        play.press(1);
        Play.pause(400);
        assertEquals(5, play.leader().y);
        assertEquals(0, play.leader().direction);
        assertTrue(Unit.grid[4][8] instanceof ToggleSprite);
    }

    @Test
    public void animatedTilesMove() {
        play = Play.newGame();
        play.press(2, 4);
        play.waitAt(5, 9);
        Vector colours = new Vector();
        int[] pixel = new int[1];
        // Ten samples, 60 ms apart; more than one colour means the pond tile animates.
        for (int i = 0; i < 10; i++) {
            Image screen = play.canvas.snapshot();
            // the middle of the pond's first tile (col 3, row 10)
            screen.getRGB(pixel, 0, 1, 3 * 24 + 12 - play.game().cameraX, 10 * 24 + 12 - play.game().cameraY, 1, 1);
            if (!colours.contains(new Integer(pixel[0]))) {
                colours.addElement(new Integer(pixel[0]));
            }
            Play.pause(60);
        }
        assertTrue(colours.size() > 1);
    }

    @Test
    public void mapZeroReadsAsTileMapExpects() {
        play = Play.newGame();
        TileMap map = (TileMap) Play.get(play.game(), "map");
        // 20 columns of 24 pixels give 480; grid has one row per map row, 16 in all.
        assertEquals(20, map.cols);
        assertEquals(16, map.rows);
        assertEquals(480, map.mapPixelW);
        // tileIds is indexed [row][col].
        assertTrue(map.tileIds[10][3] < 0);
        assertTrue(map.tileIds[0][3] < 0);
        assertTrue(map.tileIds[5][0] >= 0);
        assertEquals(16, Unit.grid.length);
    }

    @Test
    public void spriteFilesReadAsSpriteExpects() {
        play = new Play(1);
        Hashtable set = new Hashtable();
        Sprite hero = Sprite.load("hero0", set, false, (byte) 0);
        // The return value is replaced by the table entry, as Unit.loadSprite reads it.
        hero = (Sprite) set.get("hero0");
        // A hero sprite holds three frames (up, down, left) with 16x22 icons.
        assertEquals(3, hero.frameCount);
        assertEquals(16, hero.getIcon().getWidth());
        assertEquals(22, hero.getIcon().getHeight());
        // Loaded with no table, its sprites are then looked up by name through getSprite.
        Sprite.load("warmenu", null, false, (byte) 0);
        assertEquals(2, Sprite.getSprite("left", true).frameCount);
        assertEquals(32, Sprite.getSprite("icon0_4", false).buildImage().getWidth());
    }

    @Test
    public void keysMapToTheGameCodes() {
        play = new Play(1);
        GameCanvas canvas = play.canvas;
        // Directions and fire map to bit values 1, 2, 4, 8 and 16; raw -6 and -7 map to 25 and 64;
        // number keys keep their character code, 50 for 2.
        assertEquals(1, canvas.mapKey(canvas.getKeyCode(Canvas.UP)));
        assertEquals(2, canvas.mapKey(canvas.getKeyCode(Canvas.DOWN)));
        assertEquals(4, canvas.mapKey(canvas.getKeyCode(Canvas.LEFT)));
        assertEquals(8, canvas.mapKey(canvas.getKeyCode(Canvas.RIGHT)));
        assertEquals(16, canvas.mapKey(canvas.getKeyCode(Canvas.FIRE)));
        assertEquals(25, canvas.mapKey(-6));
        assertEquals(64, canvas.mapKey(-7));
        assertEquals(50, canvas.mapKey(Canvas.KEY_NUM2));
    }

    @Test
    public void widgetChainRoutesKeysToTheLastWidgetAndPopShowsTheOneBelow() {
        play = new Play(1);
        final Vector events = new Vector();
        // lower logs its listener callbacks; upper has no listener.
        OptionMenu lower = new OptionMenu(100, 3, null, new String[]{"a", "b"}, null, null, play.canvas, null, null);
        lower.setListener(new ScreenListener() {
            public void onUpdate(Widget w) {
                events.addElement("fire");
            }

            public void onShow(Widget w) {
                events.addElement("left");
            }

            public void onHide(Widget w) {
                events.addElement("right");
            }
        });
        OptionMenu upper = new OptionMenu(100, 3, null, new String[]{"c", "d"}, null, null, play.canvas, null, null);
        play.canvas.pushWidget(lower);
        play.canvas.pushWidget(upper);
        assertSame(upper, play.canvas.getTopWidget());
        // Down reaches only the top widget.
        play.press(2);
        Play.pause(100);
        assertEquals(1, upper.getSelectedIndex());
        assertEquals(0, lower.getSelectedIndex());
        // Popping makes lower the top widget and logs nothing, since events starts with fire.
        play.canvas.popWidget();
        assertSame(lower, play.canvas.getTopWidget());
        play.press(16);
        // Fire logs onUpdate as fire, and 64 logs onHide as right.
        play.press(64);
        Play.pause(100);
        assertEquals("fire", events.elementAt(0));
        assertEquals("right", events.elementAt(1));
        // Popping the last widget leaves nothing on top.
        play.canvas.popWidget();
        assertNull(play.canvas.getTopWidget());
    }

    @Test
    public void wrapTextBreaksAtTheWidthAndAtNewlines() {
        play = new Play(1);
        Vector lines = new Vector();
        // The width is that of three characters: the first line breaks after 三, and the newline
        // ends 四五 early.
        GameCanvas.wrapText(lines, "一二三四五\n六", GameCanvas.textWidth("一二三"));
        assertEquals(3, lines.size());
        assertEquals("一二三", lines.elementAt(0));
        assertEquals("四五", lines.elementAt(1));
        assertEquals("六", lines.elementAt(2));
    }
}

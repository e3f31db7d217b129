/*
 * Holds a grid of tile ids with their images, draws the visible part around a camera, runs a grid
 * path search, and shows load progress from a second thread. The map constructor opens a resource
 * stream, starts run() on a new thread to draw the progress bar, then parses the stream with
 * loadMap on the calling thread; the two share mapStream through the synchronized unread() and the
 * locked close. scrollTo must come before paint each frame: it stores the camera and fills the
 * back buffer with short tiles, and paint blits that buffer before adding animated tiles, tall
 * tiles and the units of Unit.grid row by row. Tile sizes are static, so every instance uses the
 * size set by the most recent constructor.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TileMap implements Runnable {
	static int tileWidth = 24;
	static int tileHeight = 24;
	/**
	 * halfTile is derived from tileWidth, so each constructor recomputes it right after changing
	 * the tile size.
	 */
	static int halfTile = tileWidth >> 1;

	String mapName = "";

	int cols;
	int rows;
	/**
	 * Indexed [row][col]; the low seven bits pick an image in tileImages, with 127 meaning an
	 * empty cell, and a negative byte (high bit set) is a cell findPath will not enter.
	 */
	byte[][] tileIds;

	private Image[] tileImages = null;
	/**
	 * One frame array per animated tile, at the same index as its counters in animData.
	 */
	private Image[][] animFrames = null;
	private byte[][] animData;

	public boolean showObjects = false;

	/**
	 * Screen-sized back buffer holding the short tiles drawn by scrollTo; only the map-file
	 * constructor creates it.
	 */
	private Image buffer = null;
	private Image[] loadImages = null;
	private GameMain owner = null;

	/**
	 * First visible column and row, written by scrollTo and reused by paint so both walk the same
	 * cells.
	 */
	private int tileCol;
	private int tileRow;
	private int viewCols = 8;
	private int viewRows = 8;
	private int viewW;
	private int viewH;

	/**
	 * Map size in pixels, or the screen size when built from a CG id; fitsX, fitsY and
	 * paintLoading read it.
	 */
	int mapPixelW;
	int mapPixelH;

	private DataInputStream mapStream = null;
	/**
	 * Stays -1 until loadMap finishes, then holds the index of the last tile image.
	 */
	int loadIndex = -1;
	private Image loadingImage = null;

	/**
	 * Pixel height of each tile image, cached so drawing can bottom-align tiles and tell short
	 * tiles from tall ones without calling getHeight per frame.
	 */
	private byte[] tileHeights;

	public boolean flashRed = false;
	public boolean flashWhite = false;
	public boolean flashBlack = false;

	/**
	 * Pixel offsets of the first visible cell from the screen edge, set by scrollTo; zero or
	 * negative for a non-negative camera.
	 */
	private int offsetY;
	private int offsetX;
	private Graphics bufferGraphics = null;
	private long lastAnim;
	private long now;

	/**
	 * Builds a map that only shows one full-screen picture: the icon of sprite "CG" + cgId is
	 * kept, the sprite set is freed, and the pixel size is set to the screen so paintLoading can
	 * centre it; no grid or thread is created and any exception is printed and swallowed.
	 */
	TileMap(short cgId, GameMain game) {
		try {
			tileWidth = 24;
			tileHeight = 24;
			halfTile = tileWidth >> 1;
			this.setOwner(game);
			if (this.loadingImage == null) {
				Sprite.load("cg", null, false, (byte)0);
				this.loadingImage = Sprite.getSprite("CG" + cgId, false).getIcon();
				Sprite.clearAll();
			}

			this.mapPixelW = game.screenWidth;
			this.mapPixelH = game.screenHeight;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	TileMap(String mapName, GameMain game) {
		try {
			tileWidth = 24;
			tileHeight = 24;
			halfTile = tileWidth >> 1;
			this.setOwner(game);
			this.mapName = mapName;
			if (this.loadImages == null) {
				this.loadImages = new Image[2];
				Sprite.load("loadui", null, false, (byte)0);
				this.loadImages[0] = Sprite.getSprite("load0", false).getIcon();
				this.loadImages[1] = Sprite.getSprite("load1", false).getIcon();
				Sprite.clearAll();
			}

			this.mapStream = new DataInputStream(game.getClass().getResourceAsStream("/map/" + mapName + ".me"));
			// The progress thread starts before parsing so it can draw the bar while loadMap
			// consumes the stream on this thread.
			new Thread(this).start();
			this.loadMap();
			this.mapPixelW = this.cols * tileWidth;
			this.mapPixelH = this.rows * tileHeight;
			// Read after loadMap has filled every slot, including the replaced last one; a null
			// slot would throw here.
			this.tileHeights = new byte[this.tileImages.length];

			for(int i = 0; i < this.tileHeights.length; ++i) {
				this.tileHeights[i] = (byte)this.tileImages[i].getHeight();
			}

			this.buffer = Image.createImage(this.viewW, this.viewH);
			this.bufferGraphics = this.buffer.getGraphics();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Builds an empty grid of 16-px tiles sized to the screen, e.g. 240 × 320 gives 240 / 16 + 1 =
	 * 16 columns and 320 / 16 - 4 = 16 rows; cells start at 0, and no tile images or back buffer
	 * exist. The thread runs with no stream, so it only follows LoadProgress and the battle
	 * counter.
	 */
	TileMap(GameMain game) {
		this.setOwner(game);
		if (this.loadImages == null) {
			this.loadImages = new Image[2];
			Sprite.load("loadui", null, false, (byte)0);
			this.loadImages[0] = Sprite.getSprite("load0", false).getIcon();
			this.loadImages[1] = Sprite.getSprite("load1", false).getIcon();
			Sprite.clearAll();
		}

		new Thread(this).start();
		tileWidth = 16;
		tileHeight = 16;
		halfTile = tileWidth >> 1;
		this.cols = game.screenWidth / tileWidth + 1;
		this.rows = game.screenHeight / tileHeight - 4;
		this.viewCols = this.cols;
		this.viewRows = this.rows;
		this.tileIds = new byte[this.rows][this.cols];
		this.mapPixelW = this.cols * tileWidth;
		this.mapPixelH = this.rows * tileHeight;
	}

	/**
	 * Coordinates outside the grid are ignored, and the byte cast keeps only the low eight bits of
	 * tile.
	 */
	public final void setTile(int col, int row, int tile) {
		if (col >= 0 && col < this.cols && row >= 0 && row < this.rows) {
			this.tileIds[row][col] = (byte)tile;
		}

	}

	/**
	 * Two extra cells cover partly visible tiles at both edges while scrolling; e.g. 240 px with
	 * 24-px tiles gives 12 columns.
	 */
	public final void setViewSize(int width, int height) {
		this.viewCols = width / tileWidth + 2;
		this.viewRows = height / tileHeight + 2;
	}

	public final void release() {
		this.loadingImage = null;
		Unit.blocked = null;
		this.buffer = null;
		this.tileImages = null;
		this.tileIds = null;
		this.animFrames = null;
		this.animData = null;
		System.gc();
	}

	/** Moves the camera and draws the ground tiles of the visible area into the back buffer. */
	public final void scrollTo(int x, int y) {
		this.owner.cameraX = x;
		this.owner.cameraY = y;
		// Integer division finds the first visible cell and the offset is how far it sits left of
		// or above the screen edge; e.g. x 50 gives tileCol 2 and offsetX 48 - 50 = -2.
		this.tileCol = x / tileWidth;
		this.tileRow = y / tileHeight;
		this.offsetX = this.tileCol * tileWidth - x;
		this.offsetY = this.tileRow * tileHeight - y;
		// Clamped to the grid so the loops never index past the last row or column.
		int endRow = this.tileRow + this.viewRows > this.rows ? this.rows : this.tileRow + this.viewRows;
		int endCol = this.tileCol + this.viewCols > this.cols ? this.cols : this.tileCol + this.viewCols;
		// baseY is the bottom edge of the current row; each image is placed at baseY minus its own
		// height, so tiles of any height sit on the row's bottom.
		int baseY = this.offsetY + tileHeight;

		for(int row = this.tileRow; row < endRow; baseY += tileHeight) {
			// Cells before the grid start are skipped but still advance the draw position.
			if (row >= 0) {
				int drawX = this.offsetX;

				for(int col = this.tileCol; col < endCol; drawX += tileWidth) {
					if (col >= 0) {
						int tile;
						// Empty cells and tiles taller than a cell are left out of the buffer; the
						// 20 anchor is TOP | LEFT.
						if ((tile = this.tileIds[row][col] & 127) != 127 && this.tileHeights[tile] <= tileHeight) {
							this.bufferGraphics.drawImage(this.tileImages[tile], drawX, baseY - this.tileHeights[tile], 20);
						}

						++col;
					} else {
						++col;
					}
				}
			}

			++row;
		}

	}

	private void setOwner(GameMain game) {
		this.owner = game;
		this.viewW = game.screenWidth;
		this.viewH = game.screenHeight;
	}

	public final boolean fitsX(int x) {
		return x >= 0 && x + this.viewW <= this.mapPixelW;
	}

	public final boolean fitsY(int y) {
		return y >= 0 && y + this.viewH <= this.mapPixelH;
	}

	/**
	 * Relies on the cell range and offsets stored by the last scrollTo call.
	 */
	public final void paint(Graphics graphics) {
		int endRow = this.tileRow + this.viewRows > this.rows ? this.rows : this.tileRow + this.viewRows;
		int endCol = this.tileCol + this.viewCols > this.cols ? this.cols : this.tileCol + this.viewCols;
		int baseY = this.offsetY + tileHeight;
		if (this.buffer != null) {
			graphics.drawImage(this.buffer, 0, 0, 20);
		}

		for(int row = this.tileRow; row < endRow; baseY += tileHeight) {
			if (row >= 0) {
				int drawX = this.offsetX;

				int col;
				for(col = this.tileCol; col < endCol; drawX += tileWidth) {
					if (col >= 0) {
						int tile = this.tileIds[row][col] & 127;
						// Animated tiles are redrawn every frame because the buffer only changes
						// when scrollTo runs.
						if (this.animFrames != null) {
							for(int anim = 0; anim < this.animFrames.length; ++anim) {
								if (this.animData[anim][2] == tile) {
									graphics.drawImage(this.tileImages[tile], drawX, baseY - this.tileHeights[tile], 20);
								}
							}
						}

						// tiles taller than a cell are drawn here so they overlap the row above
						if (tile != 127 && this.tileHeights[tile] > tileHeight) {
							graphics.drawImage(this.tileImages[tile], drawX, baseY - this.tileHeights[tile], 20);
						}
					}

					++col;
				}

				// Units of a row are painted after that row's tiles, so lower rows overlap upper
				// ones; the clip is reset to the full view after each unit.
				for(col = this.tileCol; col < endCol; ++col) {
					if (col >= 0 && Unit.grid[row][col] != null && Unit.grid[row][col].visible && Unit.grid[row][col].subtype != -2) {
						Unit.grid[row][col].paint(graphics);
						graphics.setClip(0, 0, this.viewW, this.viewH);
					}
				}
			}

			++row;
		}

		// Second pass: units with subtype -2, and the next unit in the cell (nextInCell) of other
		// visible units.
		if (this.showObjects) {
			for(int row = this.tileRow; row < endRow; ++row) {
				if (row >= 0) {
					for(int col = this.tileCol; col < endCol; ++col) {
						if (col >= 0 && Unit.grid[row][col] != null) {
							if (Unit.grid[row][col].visible && Unit.grid[row][col].subtype == -2) {
								Unit.grid[row][col].paint(graphics);
								graphics.setClip(0, 0, this.viewW, this.viewH);
							} else if (Unit.grid[row][col].visible && Unit.grid[row][col].subtype != -2 && Unit.grid[row][col].nextInCell != null) {
								Unit.grid[row][col].nextInCell.paint(graphics);
								graphics.setClip(0, 0, this.viewW, this.viewH);
							}
						}
					}
				}
			}
		}

		// advance animated tiles every 80 ms
		if (this.animFrames != null) {
			this.now = System.currentTimeMillis();
			if (this.now - this.lastAnim >= 80L) {
				for(int anim = 0; anim < this.animFrames.length; ++anim) {
					// The tile's slot in tileImages is swapped for the current frame, so scrollTo
					// and paint both show it; a tile with 4 frames cycles 0, 1, 2, 3, 0.
					byte frame = this.animData[anim][0];
					this.tileImages[this.animData[anim][2]] = this.animFrames[anim][frame];
					byte nextFrame;
					if ((nextFrame = (byte)(frame + 1)) >= this.animData[anim][1]) {
						nextFrame = 0;
					}

					this.animData[anim][0] = nextFrame;
				}

				this.lastAnim = this.now;
			}

		}
	}

	/**
	 * Clears the screen, lays the flash fills over it in the order red, white, black so a later
	 * flag covers an earlier one, then paints every non-null unit of Unit.grid over the full rows
	 * × cols range with no camera culling.
	 */
	final void paintGround(Graphics graphics) {
		graphics.setColor(0);
		graphics.fillRect(0, 0, this.owner.screenWidth, this.owner.screenHeight);
		if (this.flashRed) {
			graphics.setColor(16711680);
			graphics.fillRect(0, 0, this.owner.screenWidth, this.owner.screenHeight);
		}

		if (this.flashWhite) {
			graphics.setColor(16777215);
			graphics.fillRect(0, 0, this.owner.screenWidth, this.owner.screenHeight);
		}

		if (this.flashBlack) {
			graphics.setColor(0);
			graphics.fillRect(0, 0, this.owner.screenWidth, this.owner.screenHeight);
		}

		for(int row = 0; row < this.rows; ++row) {
			for(int col = 0; col < this.cols; ++col) {
				Unit unit;
				if ((unit = Unit.grid[row][col]) != null) {
					unit.paint(graphics);
				}
			}
		}

	}

	/**
	 * Centres loadingImage on an area of mapPixelW × mapPixelH, then fills the strips above and
	 * below the image with black again.
	 */
	final void paintLoading(Graphics graphics) {
		graphics.setColor(0);
		graphics.fillRect(0, 0, this.mapPixelW, this.mapPixelH);
		graphics.drawImage(this.loadingImage, (this.mapPixelW >> 1) - (this.loadingImage.getWidth() >> 1), (this.mapPixelH >> 1) - (this.loadingImage.getHeight() >> 1), 20);
		graphics.setColor(0);
		graphics.fillRect(0, 0, this.mapPixelW, (this.mapPixelH >> 1) - (this.loadingImage.getHeight() >> 1));
		graphics.fillRect(0, this.mapPixelH - ((this.mapPixelH >> 1) - (this.loadingImage.getHeight() >> 1)), this.mapPixelW, (this.mapPixelH >> 1) - (this.loadingImage.getHeight() >> 1));
	}

	/** A* search over the tile grid; returns the path as {col, row} byte pairs from start to goal. */
	public final Vector findPath(int startX, int startY, int goalX, int goalY) {
		// Both tables key nodes by (col << 16) + row, so each cell holds at most one node per
		// table.
		Hashtable open = new Hashtable();
		Hashtable closed = new Hashtable();
		Vector path = new Vector();
		// Start node has cost 0 and a Manhattan estimate scaled by 10, the same scale as one
		// straight step.
		addNode(new Segment(this, startX, startY, 0, (Math.abs(goalX - startX) + Math.abs(goalY - startY)) * 10), open);
		boolean found = false;
		// row/column offsets of the four neighbours
		byte[] directions = new byte[]{0, -1, -1, 0, 1, 0, 0, 1};

		// Ends when the goal is closed or nothing is left open; in the second case an empty Vector
		// is returned.
		while(open.size() > 0) {
			Segment current = lowestNode(open);
			open.remove(new Integer((current.col << 16) + current.row));
			addNode(current, closed);
			if (current.col == goalX && current.row == goalY) {
				found = true;
				break;
			}

			for(int dir = 0; dir < 8; dir += 2) {
				int ny;
				if ((ny = current.row + directions[dir]) >= 0 && ny < this.rows) {
					int nx;
					if ((nx = current.col + directions[dir + 1]) != current.col || ny != current.row) {
						if (nx >= 0 && nx < this.cols) {
							// Only cells with a non-negative byte can be entered, and closed cells
							// are never reopened.
							if (this.tileIds[ny][nx] >= 0 && getNode(nx, ny, closed) == null) {
								int cost;
								Segment existing;
								if ((existing = getNode(nx, ny, open)) == null) {
									cost = (Math.abs(goalX - nx) + Math.abs(goalY - ny)) * 10;
									Segment node;
									// A move that changes both column and row costs 14, a straight
									// move 10.
									if (nx != current.col && ny != current.row) {
										node = new Segment(this, nx, ny, current.cost + 14, cost);
									} else {
										node = new Segment(this, nx, ny, current.cost + 10, cost);
									}

									node.next = current;
									addNode(node, open);
								} else {
									if (existing.col != current.col && existing.row != current.row) {
										cost = current.cost + 14;
									} else {
										cost = current.cost + 10;
									}

									// An open node reached more cheaply takes current as its
									// parent and gets its total recomputed.
									if (existing.cost > cost) {
										existing.cost = cost;
										existing.next = current;
										existing.total = existing.cost + existing.estimate;
									}
								}
							}
						}
					}
				}
			}
		}

		Vector reversed = new Vector();
		if (found) {
			// Following next links from the goal yields goal-to-start order until a node without
			// next; the loop below reverses it so the path starts at the start cell.
			for(Segment node = getNode(goalX, goalY, closed); node != null; node = node.next) {
				byte[] step = new byte[]{(byte)node.col, (byte)node.row};
				reversed.addElement(step);
			}
		}

		for(int i = reversed.size() - 1; i >= 0; --i) {
			path.addElement(reversed.elementAt(i));
		}

		return path;
	}

	private static void addNode(Segment node, Hashtable table) {
		table.put(new Integer((node.col << 16) + node.row), node);
	}

	private static Segment getNode(int x, int y, Hashtable table) {
		return (Segment)table.get(new Integer((x << 16) + y));
	}

	/**
	 * Linear scan for the smallest total; on a tie the node enumerated later wins, and Hashtable
	 * order is unspecified. Returns null for an empty table.
	 */
	private static Segment lowestNode(Hashtable table) {
		Segment best = null;
		Enumeration nodes = table.elements();

		while(nodes.hasMoreElements()) {
			Segment node = (Segment)nodes.nextElement();
			if (best == null) {
				best = node;
			} else if (best.total >= node.total) {
				best = node;
			}
		}

		return best;
	}

	/**
	 * Draws the progress bar, polling every 10 ms; total counts stream bytes plus 100 units per
	 * LoadProgress item. E.g. 5000 unread bytes and 3 items give 5300, and after 2000 bytes with
	 * no items done progress is 5300 - 3000 - 300 = 2000.
	 */
	public final void run() {
		try {
			int total = 1;
			if (this.mapStream != null) {
				total = unread() + LoadProgress.total[0] * 100;
				LoadProgress.done[0] = 0;
			}

			while(unread() != 0) {
				int progress = total - unread() - (LoadProgress.total[0] - LoadProgress.done[0]) * 100;
				this.owner.drawLoading(0, progress, total, this.loadImages, this.mapName);
				GameMain.sleep(10L);
			}

			// After the stream is consumed, waits until done[0] reaches total[0]; a negative
			// done[0] also ends the wait.
			while(LoadProgress.done[0] >= 0 && LoadProgress.done[0] < LoadProgress.total[0]) {
				int progress = total - (LoadProgress.total[0] - LoadProgress.done[0]) * 100;
				this.owner.drawLoading(0, progress, total, this.loadImages, this.mapName);
				GameMain.sleep(10L);
			}

			// In battle mode the bar shows battleCounter out of 6 plus enemy and hero counts until
			// the counter is 0, and that total is used for the final full bar.
			while(this.owner.battleMode && this.owner.battleCounter != 0) {
				total = 6 + this.owner.enemyCount + this.owner.heroCount;
				byte counter = this.owner.battleCounter;
				this.owner.drawLoading(0, counter, total, this.loadImages, this.mapName);
				GameMain.sleep(10L);
			}

			this.owner.drawLoading(0, total, total, this.loadImages, this.mapName);
			GameMain.sleep(10L);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/** Bytes of the map stream not read yet; 0 once loadMap has closed it. */
	private synchronized int unread() throws IOException {
		return this.mapStream == null ? 0 : this.mapStream.available();
	}

	/**
	 * Reads, in order: one ignored byte, columns and rows, two ignored bytes, the sheet count and
	 * last tile index, the sheets, the animation table and the grid. Sheets fill tileImages back
	 * to back, e.g. sheets of 10 and 6 cells start at 0 and 10, and together must fit in lastTile
	 * + 1 slots or arraycopy throws.
	 */
	private void loadMap() throws IOException {
		this.mapStream.readByte();
		// Stored minus one as unsigned bytes, so 0 to 255 gives 1 to 256.
		this.cols = StringTable.toUnsigned(this.mapStream.readByte()) + 1;
		this.rows = StringTable.toUnsigned(this.mapStream.readByte()) + 1;
		this.mapStream.readByte();
		this.mapStream.readByte();
		int sheetCount = StringTable.toUnsigned(this.mapStream.readByte());
		int lastTile = StringTable.toUnsigned(this.mapStream.readByte());
		int offset = 0;
		this.tileImages = new Image[lastTile + 1];

		Image[] sheet;
		for(int n = 0; n < sheetCount; offset += sheet.length) {
			int cellW = StringTable.toUnsigned(this.mapStream.readByte());
			int cellH = StringTable.toUnsigned(this.mapStream.readByte());
			String sheetName = this.mapStream.readUTF();
			sheet = GameCanvas.splitImages(GameCanvas.loadImage("/map/" + sheetName + ".png"), cellW, cellH);
			System.arraycopy(sheet, 0, this.tileImages, offset, sheet.length);
			++n;
		}

		byte animCount;
		// A count of zero or less, read as a signed byte, means no animated tiles.
		if ((animCount = this.mapStream.readByte()) > 0) {
			this.animFrames = new Image[animCount][];
			this.animData = new byte[animCount][3];

			// animData entries: current frame, frame count, tile index
			for(int anim = 0; anim < animCount; ++anim) {
				byte firstTile = this.mapStream.readByte();
				byte frameCount = this.mapStream.readByte();
				this.animData[anim][0] = 0;
				this.animData[anim][1] = frameCount;
				this.animData[anim][2] = firstTile;
				this.animFrames[anim] = new Image[frameCount];

				for(int frame = 0; frame < frameCount; ++frame) {
					// An animation's frames are consecutive tile images starting at its first
					// tile.
					this.animFrames[anim][frame] = this.tileImages[firstTile + frame];
				}
			}
		}

		this.tileIds = new byte[this.rows][this.cols];

		for(int row = 0; row < this.rows; ++row) {
			this.mapStream.read(this.tileIds[row]);
		}

		synchronized (this) {
			// Closed under the same lock as unread(), so the progress thread sees either an open
			// stream or null.
			this.mapStream.close();
			this.mapStream = null;
		}
		// The last slot is then replaced by /map/37.png, whatever a sheet put there.
		Image extraTile = GameCanvas.loadImage("/map/37.png");
		int lastIndex = this.tileImages.length - 1;
		if (this.tileImages != null && lastIndex < this.tileImages.length) {
			this.tileImages[lastIndex] = extraTile;
		}

		this.loadIndex = this.tileImages.length - 1;
	}
}

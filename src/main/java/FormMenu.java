/*
 * Shows one hero at a time under four tabs: a grid of the hero's eight forms, a table of six
 * computed stats, four equipment slots, and a skill list with MP costs. The constructor loads each
 * hero's current sprite, the images of forms the player has, and the shared icons and backgrounds.
 * onKey moves a cursor through zones (hero row, tab row, then up to two grid rows) and refreshes
 * the slot cache. confirm acts on the cell under the cursor, and onPaint redraws everything from
 * that state. Equipping opens an InventoryScreen whose result comes back through the
 * ScreenListener callbacks; drawX, drawY, slotWidth and padText are scratch fields that painting
 * rewrites.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// 形态、属性、装备、技能界面
public final class FormMenu extends Widget implements ScreenListener {
	private GameCanvas host;
	private GameMain player;
	private Image[] spriteImages;
	private Image[][] formImages;
	private Image[] attrIcons;
	private Image evoBg;
	private Image equipBg;
	private Image componentBg;
	private Sprite arrowLeft;
	private Sprite arrowRight;
	/**
	 * Selected tab: 0 forms, 1 attributes, 2 equipment, 3 skills. It also indexes tabNames and
	 * places the highlighted tab.
	 */
	private byte mode;
	/**
	 * Position of the shown hero in player.heroes, not its id. Hero ids, used for sprites and
	 * equipSlots, are read through heroes[index].id.
	 */
	private byte index;
	private int originX;
	private int originY;
	private String[] tabNames;
	private String[] slotNames;
	private byte slotWidth;
	/**
	 * Cursor depth: 0 is the hero row (left/right change hero), 1 the tab row (left/right change
	 * mode), and 2 and 3 the first and second grid rows. confirm only acts when it is above 1.
	 */
	private byte zone;
	/**
	 * Form grid cell as row*4+col, 0..7; e.g. 6 is row 1, column 2. It builds the form item id 100
	 * + heroId*8 + gridCursor.
	 */
	private byte gridCursor;
	/**
	 * Equipment cell as row*2+col, 0..3, in the same display order as slotNames and slotItems.
	 */
	private byte slotCursor;
	/**
	 * One past the deepest zone the forward key reaches: 4 for the two grid tabs (modes 0 and 2),
	 * 2 otherwise, so zone stops at 3 or 1.
	 */
	private byte zoneLimit;
	private byte barWidth;
	private byte barHeight;
	/**
	 * Blink counter advanced on every onKey call, reset once it passes 16 so it runs 0..16. Cursor
	 * corners are drawn only while it is below 8.
	 */
	private byte frameTick;
	/**
	 * Form id read from slot 5 of a hero's equipSlots block. 0 means no form is worn and the base
	 * sprite named after the hero id is used.
	 */
	private byte formId;
	/**
	 * Equipment ids per display slot, copied from player.equipSlots on each onKey. Display slots
	 * 0, 1, 2, 3 come from offsets 3, 2, 0, 1 of the hero's six-entry block.
	 */
	private byte[] slotItems;
	/**
	 * Scratch for confirm: first the hero's current slot-5 item, then the newly chosen form.
	 */
	private Equipment pendingForm;
	/**
	 * Inventory screen opened by confirm in the equipment tab. It is cleared and popped when
	 * onShow accepts an item or onHide fires.
	 */
	private InventoryScreen popup;
	private StringTable textData;
	private Image[] iconsA = null; // /i1.png 图标（16×16）
	private Image[] iconsB = null; // /i3.png 图标（16×16）
	private int drawX;
	private int drawY;
	private int maxHp;
	private int maxMp;
	private int maxExp;
	/**
	 * Extra vertical gap between attribute rows, chosen from the font height on each paint.
	 */
	private int tipGap;
	/**
	 * Run of spaces between a skill's name and its MP text, rebuilt for each skill line in
	 * onPaint.
	 */
	private String padText;

	/**
	 * Sets the defaults, then loads the images for every hero plus the shared icons and
	 * backgrounds. mode is still 0 when checked at the end, so zoneLimit ends up 4.
	 */
	public FormMenu(GameMain player, GameCanvas host, int width, int height) {
		this.tabNames = new String[]{"形态", "属性", "装备", "技能"};
		this.slotNames = new String[]{"首", "身", "器", "护"};
		this.slotWidth = 40;
		this.zone = 0;
		this.gridCursor = 0;
		this.slotCursor = 0;
		this.zoneLimit = 2;
		this.barWidth = 70;
		this.barHeight = 3;
		this.slotItems = new byte[4];
		this.pendingForm = null;
		this.iconsA = null;
		this.iconsB = null;
		this.padText = "    ";
		this.host = host;
		this.player = player;
		this.setSize(width, height);
		int heroIndex;
		this.spriteImages = new Image[3];
		// formImages is indexed by hero position and spriteImages by hero id. spriteImages has
		// three entries, so hero ids index it only in 0..2.
		this.formImages = new Image[player.heroCount][8];
		for (heroIndex = 0; heroIndex < player.heroCount; ++heroIndex) {
			// Slot 5 of each hero's six-entry block in equipSlots is the worn form. 0 falls back
			// to the sprite named after the hero id.
			this.formId = player.equipSlots[player.heroes[heroIndex].id * 6 + 5];
			if (this.formId != 0) {
				this.spriteImages[player.heroes[heroIndex].id] = GameCanvas.loadImage(
						new StringBuffer().append("/sprite/l").append(this.formId).append(".bin").toString());
			} else {
				this.spriteImages[player.heroes[heroIndex].id] = GameCanvas.loadImage(
						new StringBuffer().append("/sprite/l").append(player.heroes[heroIndex].id).append(".bin")
								.toString());
			}
			for (int formIndex = 0; formIndex < 8; ++formIndex) {
				// Form item ids are 100 + heroId*8 + formIndex; e.g. hero id 1, form 2 gives 110.
				// An image is loaded when the form is worn or the player holds at least one.
				// Otherwise the entry stays null and the grid shows "???".
				if (this.formId != 0
						&& this.formId == 100 + (player.heroes[heroIndex].id << 3) + formIndex
						|| player.itemCounts[100 + (player.heroes[heroIndex].id << 3) + formIndex] > 0) {
					this.formImages[heroIndex][formIndex] = GameCanvas
							.loadImage(new StringBuffer().append("/sprite/l")
									.append(100 + (player.heroes[heroIndex].id << 3) + formIndex).append(".bin")
									.toString());
				}
			}
		}
		// Each sheet is loaded and turned into Image objects before Sprite.clearAll. The arrows
		// are loaded after it and kept as Sprite objects for painting.
		Sprite.load("sysatt", null, false, (byte) 0);
		this.attrIcons = new Image[4];
		this.attrIcons[0] = Sprite.getSprite("atthp", false).buildImage();
		this.attrIcons[1] = Sprite.getSprite("attmp", false).buildImage();
		this.attrIcons[2] = Sprite.getSprite("attexp", false).buildImage();
		this.attrIcons[3] = Sprite.getSprite("attlv", false).buildImage();
		Sprite.load("evolubg", null, false, (byte) 0);
		this.evoBg = Sprite.getSprite("evobg", false).getIcon();
		Sprite.load("equipbg", null, false, (byte) 0);
		this.equipBg = Sprite.getSprite("equipbg", false).getIcon();
		Sprite.load("compbg", null, false, (byte) 0);
		this.componentBg = Sprite.getSprite("componentbg", false).getIcon();
		Sprite.clearAll();
		Sprite.load("arrow", null, false, (byte) 0);
		this.arrowLeft = Sprite.getSprite("arrowleft", false);
		this.arrowRight = Sprite.getSprite("arrowright", false);
		if (this.mode == 0) {
			this.zoneLimit = 4;
		}
		// If /s.dat can't be read, the trace is printed and textData stays null. Only the skill
		// tab reads it.
		try {
			this.textData = new StringTable("/s.dat");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Reloads one hero's sprite after the hero selection changes, choosing the worn form's sprite
	 * or the base one exactly as the constructor does. index is a position, and the image is
	 * stored under the hero's id.
	 */
	private void loadSprite(byte index) {
		this.formId = this.player.equipSlots[this.player.heroes[index].id * 6 + 5];
		if (this.formId != 0) {
			this.spriteImages[this.player.heroes[index].id] = GameCanvas
					.loadImage(new StringBuffer().append("/sprite/l").append(this.formId).append(".bin").toString());
		} else {
			this.spriteImages[this.player.heroes[index].id] = GameCanvas.loadImage(
					new StringBuffer().append("/sprite/l").append(this.player.heroes[index].id).append(".bin")
							.toString());
		}
	}

	/**
	 * Acts only in a grid row of the form or equipment tab. In the form tab it switches the hero
	 * to the chosen form if the player owns it. In the equipment tab it offers equip or unequip,
	 * or goes straight to equipping when the slot is empty.
	 */
	public final void confirm() {
		if (this.zone > 1 && (this.mode == 0 || this.mode == 2)) {
			if (this.mode == 0) {
				// The worn slot-5 item is fetched so that choosing the form already worn only
				// shows a notice.
				this.pendingForm = this.player.getItemAt(this.player.heroes[this.index].id, 5);
				if (this.pendingForm != null
						&& this.pendingForm.id == 100 + (this.player.heroes[this.index].id << 3) + this.gridCursor) {
					Template.showText(new StringBuffer().append(Unit.mountNames[this.player.heroes[this.index].id]).append("已是【 ")
							.append(this.pendingForm.name).append("】形态！").toString(), 3, (byte) 0, (byte) 1, (byte) 0,
							this.host, true, OptionMenu.refWidth, OptionMenu.refHeight);
					return;
				}
				if (this.player.itemCounts[100 + (this.player.heroes[this.index].id << 3) + this.gridCursor] > 0) {
					if (this.player.itemCounts[100 + (this.player.heroes[this.index].id << 3) + this.gridCursor] > 0) {
						// The byte cast holds because, for hero ids 0..2, the id is at most
						// 100+16+7 = 123.
						this.pendingForm = Equipment
								.findById((byte) (100 + (this.player.heroes[this.index].id << 3) + this.gridCursor));
						this.player.applyItem(this.player.heroes[this.index].id, this.pendingForm.id);
						Template.showText(new StringBuffer().append("恭喜您，成功转换  【").append(this.pendingForm.name)
								.append("】 形态！").toString(), 3, (byte) 0, (byte) 1, (byte) 0, this.host, true,
								OptionMenu.refWidth, OptionMenu.refHeight);
						// The sprite is reloaded from the new form id so the header shows it on
						// the next paint.
						this.spriteImages[this.player.heroes[this.index].id] = GameCanvas
								.loadImage(new StringBuffer().append("/sprite/l").append(this.pendingForm.id)
										.append(".bin").toString());
					}
				} else {
					Template.showText("对不起，暂时没有该形态任何信息！", 3, (byte) 0, (byte) 1, (byte) 0, this.host, true, OptionMenu.refWidth,
							OptionMenu.refHeight);
				}
			} else if (this.mode == 2) {
				// choice stays 0 for an empty slot, so an empty slot skips the menu and opens the
				// inventory directly.
				byte choice = 0;
				if (this.slotItems[this.slotCursor] > 0) {
					// The menu's x is three quarters of the width; e.g. 88+44 = 132 for a width of
					// 176.
					OptionMenu menu = new OptionMenu((this.width >> 1) + (this.width >> 2), 4, null, new String[]{"装备", "卸下"},
							null, new byte[]{0, 1}, this.host, null, null);
					menu.setKeys((byte) 0, (byte) 1);
					// Any result other than 0 or 1 leaves the slot as it is.
					choice = OptionMenu.runSelect(true, menu, this.host);
				}
				if (choice == 0) {
					// The last argument is slotCursor+5, so the four display slots pass 5..8.
					this.popup = new InventoryScreen(this.player, this.host, this.width, this.height,
							(byte) (this.slotCursor + 5));
					this.popup.setListener(this);
					this.popup.setKeys((byte) 0, (byte) 1);
					this.host.pushWidget(this.popup);
				} else if (choice == 1) {
					// unequipSlot takes storage slots, so display slots 0, 1, 2, 3 map to 3, 2, 0,
					// 1. This is the same mapping onKey uses to fill slotItems.
					if (this.slotCursor == 0) {
						this.player.unequipSlot((byte) this.player.heroes[this.index].id, (byte) 3);
					} else if (this.slotCursor == 1) {
						this.player.unequipSlot((byte) this.player.heroes[this.index].id, (byte) 2);
					} else if (this.slotCursor == 2) {
						this.player.unequipSlot((byte) this.player.heroes[this.index].id, (byte) 0);
					} else if (this.slotCursor == 3) {
						this.player.unequipSlot((byte) this.player.heroes[this.index].id, (byte) 1);
					}
				}
			}
		}
	}

	/**
	 * Listener callback from the popup. The popup closes only when useItemOnHero accepts the
	 * selected item for the hero at this position; otherwise it stays open for another choice.
	 */
	public final void onShow(Widget widget) {
		if (widget == this.popup) {
			if (this.player.useItemOnHero(this.index, this.popup.getSelectedId())) {
				this.popup = null;
				this.host.popWidget();
				// The arrow sprites are fetched again once the popup is removed, the same as in
				// onHide.
				Sprite.load("arrow", null, false, (byte) 0);
				this.arrowLeft = Sprite.getSprite("arrowleft", false);
				this.arrowRight = Sprite.getSprite("arrowright", false);
			}
			return;
		}
	}

	/**
	 * Closes the popup without using an item, whatever was selected.
	 */
	public final void onHide(Widget widget) {
		if (widget == this.popup) {
			this.popup = null;
			this.host.popWidget();
			Sprite.load("arrow", null, false, (byte) 0);
			this.arrowLeft = Sprite.getSprite("arrowleft", false);
			this.arrowRight = Sprite.getSprite("arrowright", false);
			return;
		}
	}

	/**
	 * Updates are handled like onShow, so an accepted item closes the popup here too.
	 */
	public final void onUpdate(Widget widget) {
		this.onShow(widget);
	}

	/**
	 * Drops the references held for painting and clears the sprite cache. onPaint reads these
	 * arrays, so the menu can't be painted after this.
	 */
	public final void release() {
		this.tabNames = null;
		this.evoBg = null;
		this.spriteImages = null;
		this.formImages = null;
		this.arrowLeft = null;
		this.arrowRight = null;
		this.pendingForm = null;
		this.slotItems = null;
		this.attrIcons = null;
		this.equipBg = null;
		this.popup = null;
		this.iconsA = null;
		this.iconsB = null;
		this.textData = null;
		this.padText = null;
		Sprite.clearAll();
	}

	/**
	 * Runs the blink counter and slot cache on every call, then handles only non-repeated presses.
	 * Code 1 moves one zone back, 2 one zone forward, and 4 and 8 move left and right within the
	 * current zone.
	 */
	public final void onKey(int keys) {
		if (++this.frameTick > 16) {
			this.frameTick = 0;
		}
		// Refreshed here so that onPaint sees equipment changes made through the popup or by
		// unequipping.
		this.slotItems[0] = this.player.equipSlots[this.player.heroes[this.index].id * 6 + 3];
		this.slotItems[1] = this.player.equipSlots[this.player.heroes[this.index].id * 6 + 2];
		this.slotItems[2] = this.player.equipSlots[this.player.heroes[this.index].id * 6];
		this.slotItems[3] = this.player.equipSlots[this.player.heroes[this.index].id * 6 + 1];
		if (!this.isRepeat(keys)) {
			if (keys == 1) {
				// Leaving the second grid row moves to the same column of the first; e.g.
				// gridCursor 6 becomes 2, and slotCursor 3 becomes 1.
				if (this.zone == 3 && this.mode == 0) {
					this.gridCursor -= 4;
				}
				if (this.zone == 3 && this.mode == 2) {
					this.slotCursor -= 2;
				}
				if (this.zone > 0) {
					--this.zone;
				}
				// Arriving at the tab row resets both cursors, so the next descent starts at the
				// first cell.
				if (this.zone == 1) {
					this.gridCursor = 0;
					this.slotCursor = 0;
					return;
				}
			} else if (keys == 2) {
				// Going from the first grid row to the second keeps the column; e.g. gridCursor 1
				// becomes 5.
				if (this.zone == 2 && this.mode == 0) {
					this.gridCursor += 4;
				}
				if (this.zone == 2 && this.mode == 2) {
					this.slotCursor += 2;
				}
				// From zone 0 the press always reaches the tab row. Elsewhere it stops at
				// zoneLimit-1, e.g. zone 1 in the attribute tab or zone 3 in the form tab.
				if (this.zone != 0 && this.zone >= this.zoneLimit - 1) {
					return;
				}
				++this.zone;
				return;
			} else if (keys == 4) {
				// In the tab row the mode moves and zoneLimit follows: 4 for the two grid tabs, 2
				// otherwise.
				if (this.zone == 1 && this.mode > 0) {
					--this.mode;
					if (this.mode == 0 || this.mode == 2) {
						this.zoneLimit = 4;
					} else {
						this.zoneLimit = 2;
					}
				}
				if (this.zone == 0 && this.index > 0) {
					--this.index;
					this.loadSprite(this.index);
				}
				// (zone-2)<<2 adds 0 or 4, which leaves the value mod 4 unchanged, so the test is
				// whether the cursor is off the left column. E.g. gridCursor 5 in zone 3 gives 9%4
				// = 1 and moves to 4. The slot test works the same with two columns.
				if ((this.gridCursor + (this.zone - 2 << 2)) % 4 != 0 && this.zone > 1 && this.mode == 0) {
					--this.gridCursor;
				}
				if ((this.slotCursor + (this.zone - 2 << 1)) % 2 != 0 && this.zone > 1 && this.mode == 2) {
					--this.slotCursor;
					return;
				}
			} else if (keys == 8) {
				// mode rises at most to 3. Of the modes reachable here, only the equipment tab
				// gets zoneLimit 4.
				if (this.zone == 1 && this.mode < 3) {
					++this.mode;
					if (this.mode == 2) {
						this.zoneLimit = 4;
					} else {
						this.zoneLimit = 2;
					}
				}
				if (this.zone == 0 && this.index < this.player.heroCount - 1) {
					++this.index;
					this.loadSprite(this.index);
				}
				// Moves right unless already in the last column; e.g. gridCursor 2 becomes 3, and
				// 3 stays.
				if ((this.gridCursor + (this.zone - 2 << 2)) % 4 != 3 && this.zone > 1 && this.mode == 0) {
					++this.gridCursor;
				}
				if ((this.slotCursor + (this.zone - 2 << 1)) % 2 != 1 && this.zone > 1 && this.mode == 2) {
					++this.slotCursor;
					return;
				}
			}
		}
	}

	/**
	 * Redraws the whole menu in layers: the game scene, the centred background, the header with
	 * sprite and bars, the tab row, the lower panel with the current tab's content, and finally
	 * the highlighted tab and the title.
	 */
	public final void onPaint(Graphics g) {
		this.player.paint(g);
		// Centres componentBg. The vertical centring leaves 14 px out, lifting it 7 px; e.g. a
		// 180-px image on a 208-px screen lands at (208-180-14)>>1 = 7.
		this.originX = this.player.screenWidth - this.componentBg.getWidth() >> 1;
		this.originY = this.player.screenHeight - this.componentBg.getHeight() - 14 >> 1;
		// Anchor 20 is Graphics.TOP|LEFT, and 17 used below is TOP|HCENTER.
		g.drawImage(this.componentBg, this.originX, this.originY, 20);
		this.drawY = OptionMenu.offsetY + this.y + Widget.marginY + 13;
		g.setColor(11522169);
		g.fillRect(this.x + OptionMenu.offsetX, this.drawY, this.width - 1, 70);
		g.setColor(16777215);
		// The clip limits evoBg to the 176x70 header. It is then reset to the full screen for the
		// rest.
		g.setClip(this.x + OptionMenu.offsetX, this.drawY, 176, 70);
		g.drawImage(this.evoBg, this.x + OptionMenu.offsetX, this.drawY, 20);
		g.setClip(0, 0, this.player.screenWidth, this.player.screenHeight);
		g.drawRect(this.x + OptionMenu.offsetX + 1, this.drawY + 1, this.width - 2, 69);
		g.setColor(19968);
		g.drawRect(this.x + OptionMenu.offsetX, this.drawY, this.width - 1, 70);
		// Arrows appear only while choosing a hero, and each is hidden at the first or last
		// position.
		if (this.zone == 0) {
			if (this.index != 0) {
				this.arrowLeft.paint(OptionMenu.offsetX + 15, this.drawY + 40, g);
			}
			if (this.index != this.player.heroCount - 1) {
				this.arrowRight.paint(OptionMenu.offsetX + this.width - 15, this.drawY + 40, g);
			}
		}
		g.setClip(0, 0, this.player.screenWidth, this.player.screenHeight);
		GameCanvas.drawText(
				new StringBuffer().append("【").append(Unit.mountNames[this.player.heroes[this.index].id]).append("】")
						.toString(),
				this.x + OptionMenu.offsetX + 32, this.drawY + 2, 3355443, 16777215, 17, g);
		g.drawImage(this.spriteImages[this.player.heroes[this.index].id], this.x + OptionMenu.offsetX + 22,
				this.drawY + 20, 20);
		this.drawX = this.x + OptionMenu.offsetX + 63;
		// For each of HP, MP and EXP the column draws the number, then 9 px lower the icon (raised
		// 2 px) and the bar, then a 6 px gap.
		this.drawY += 10;
		g.drawImage(this.attrIcons[3], this.drawX + 2, this.drawY, 20);
		this.player.drawNumber(new StringBuffer().append(this.player.heroes[this.index].level).toString(),
				this.attrIcons[3].getWidth() + this.drawX, this.drawY, 0, 11);
		++this.drawY;
		this.maxHp = this.player.heroes[this.index].maxHp();
		this.maxMp = this.player.heroes[this.index].maxMp();
		this.maxExp = this.player.heroes[this.index].expToNextLevel();
		this.drawY += 9;
		this.player.drawNumber(
				new StringBuffer().append(this.player.heroes[this.index].hp).append("/").append(this.maxHp).toString(),
				this.drawX + this.attrIcons[0].getWidth() + 2, this.drawY, 0, 11);
		this.drawY += 9;
		g.drawImage(this.attrIcons[0], this.drawX + 2, this.drawY - 2, 20);
		// The fill is barWidth*hp/maxHp in whole pixels, since the *1000 and /1000 cancel. E.g. hp
		// 45 of 90 gives 70*45*1000/90/1000 = 35 of 70 px.
		FormMenu.drawBar(this.drawX + this.attrIcons[0].getWidth() + 4, this.drawY, this.barWidth, this.barHeight,
				this.barWidth * this.player.heroes[this.index].hp * 1000 / this.maxHp / 1000, 16755714, 15539228, g);
		this.drawY += 6;
		this.player.drawNumber(
				new StringBuffer().append(this.player.heroes[this.index].mp).append("/").append(this.maxMp).toString(),
				this.drawX + this.attrIcons[1].getWidth() + 2, this.drawY, 0, 11);
		this.drawY += 9;
		g.drawImage(this.attrIcons[1], this.drawX + 2, this.drawY - 2, 20);
		FormMenu.drawBar(this.drawX + this.attrIcons[1].getWidth() + 4, this.drawY, this.barWidth, this.barHeight,
				this.barWidth * this.player.heroes[this.index].mp * 1000 / this.maxMp / 1000, 6682099, 298983, g);
		this.drawY += 6;
		this.player.drawNumber(
				new StringBuffer().append(this.player.heroes[this.index].exp).append("/").append(this.maxExp).toString(),
				this.drawX + this.attrIcons[2].getWidth() + 2, this.drawY, 0, 11);
		this.drawY += 9;
		g.drawImage(this.attrIcons[2], this.drawX + 2, this.drawY - 2, 20);
		FormMenu.drawBar(this.drawX + this.attrIcons[2].getWidth() + 4, this.drawY, this.barWidth, this.barHeight,
				this.barWidth * this.player.heroes[this.index].exp * 1000 / this.maxExp / 1000, 6991165, 15793967, g);
		// The four tabs are slotWidth+4 = 44 px apart. The last is widened by 1 px only while
		// drawn; slotWidth is a field kept across frames, so each ++ must be matched by a --.
		for (int i = 0; i < 4; ++i) {
			this.drawX = OptionMenu.offsetX + this.x + 2 + i * (this.slotWidth + 4);
			if (i == 3) {
				++this.slotWidth;
			}
			this.drawY = OptionMenu.offsetY + this.y + Widget.marginY + 15 + 72;
			g.setColor(12902300);
			g.fillRect(this.drawX, this.drawY, this.slotWidth, GameCanvas.fontHeight + 2);
			g.setColor(16777215);
			g.drawRect(this.drawX - 1, this.drawY - 1, this.slotWidth, GameCanvas.fontHeight + 2);
			g.setColor(19968);
			g.drawRect(this.drawX - 2, this.drawY - 2, this.slotWidth + 2, GameCanvas.fontHeight + 4);
			GameCanvas.drawText(this.tabNames[i], this.drawX + 3, this.drawY, 3355443, 16777215, 20, g);
			if (i == 3) {
				--this.slotWidth;
			}
		}
		// The lower panel's shade shows whether the cursor is still in the hero row.
		if (this.zone == 0) {
			g.setColor(11522169);
		} else if (this.zone > 0) {
			g.setColor(9351768);
		}
		g.fillRect(this.x + OptionMenu.offsetX, OptionMenu.offsetY + Widget.marginY + 15 + 70 + GameCanvas.fontHeight + 2,
				this.width - 1, this.height - Widget.marginY - 15 - 70 - GameCanvas.fontHeight - 2);
		g.setColor(16777215);
		g.drawRect(this.x + OptionMenu.offsetX + 1,
				OptionMenu.offsetY + Widget.marginY + 15 + 71 + GameCanvas.fontHeight + 2, this.width - 2,
				this.height - Widget.marginY - 15 - 71 - GameCanvas.fontHeight - 2);
		g.setColor(19968);
		g.drawRect(this.x + OptionMenu.offsetX,
				OptionMenu.offsetY + Widget.marginY + 15 + 70 + GameCanvas.fontHeight + 2, this.width - 1,
				this.height - Widget.marginY - 15 - 70 - GameCanvas.fontHeight - 2);
		g.drawImage(this.equipBg,
				this.x + OptionMenu.offsetX + (this.width - this.equipBg.getWidth() >> 1), OptionMenu.offsetY
						+ Widget.marginY + 15 + 70 + GameCanvas.fontHeight + 2
						+ (this.height - Widget.marginY - 15 - 70
								- GameCanvas.fontHeight - 2 - this.equipBg.getHeight() >> 1),
				20);
		// The form grid has 2 rows of 4 cells, 40 px apart. Each 34-px tile is shaded by whether
		// the form's image was loaded, and its image is clipped to 32 px.
		if (this.mode == 0) {
			for (int row = 0; row < 2; ++row) {
				for (int col = 0; col < 4; ++col) {
					if (this.formImages[this.index][(row << 2) + col] != null) {
						g.setColor(12902300);
					} else {
						g.setColor(6710886);
					}
					g.fillRect(this.x + OptionMenu.offsetX + 8 + 4 + col * 40,
							OptionMenu.offsetY + Widget.marginY + 12 + 15 + 70
									+ GameCanvas.fontHeight + 2 + row * 40,
							34, 34);
					g.setColor(16777215);
					g.drawRect(this.x + OptionMenu.offsetX + 8 + 3 + col * 40,
							OptionMenu.offsetY + Widget.marginY + 12 + 15 + 69
									+ GameCanvas.fontHeight + 2 + row * 40,
							34, 34);
					g.setColor(19968);
					g.drawRect(this.x + OptionMenu.offsetX + 8 + 2 + col * 40,
							OptionMenu.offsetY + Widget.marginY + 12 + 15 + 68
									+ GameCanvas.fontHeight + 2 + row * 40,
							36, 36);
					g.setClip(this.x + OptionMenu.offsetX + 8 + 4 + col * 40,
							OptionMenu.offsetY + Widget.marginY + 12 + 15 + 70
									+ GameCanvas.fontHeight + 2 + row * 40,
							32, 32);
					if (this.formImages[this.index][(row << 2) + col] != null) {
						g.drawImage(this.formImages[this.index][(row << 2) + col],
								this.x + OptionMenu.offsetX + 8 + 4 + col * 40,
								OptionMenu.offsetY + Widget.marginY + 12 + 15 + 70
										+ GameCanvas.fontHeight + 2 + row * 40,
								20);
					} else {
						// Forms without an image show "???" centred in the 36-px cell: x is +18
						// with HCENTER, and y is offset by (36-fontHeight)>>1.
						GameCanvas.drawText("???", this.x + OptionMenu.offsetX + 8 + 4 + col * 40 + 18,
								OptionMenu.offsetY + Widget.marginY + 12 + 15 + 70
										+ GameCanvas.fontHeight + 2 + row * 40 + (36 - GameCanvas.fontHeight >> 1),
								16312064, 10438694, 17, g);
					}
					g.setClip(0, 0, this.player.screenWidth, this.player.screenHeight);
				}
			}
			// The corners blink with frameTick and frame the 36-px cell at column gridCursor%4,
			// row gridCursor/4.
			if (this.zone > 1 && this.frameTick < 8) {
				Widget.drawCorners(this.x + OptionMenu.offsetX + 8 + 2 + this.gridCursor % 4 * 40, OptionMenu.offsetY
						+ Widget.marginY + 10 + 15 + 70 + GameCanvas.fontHeight + 2 + this.gridCursor / 4 * 40,
						this.x + OptionMenu.offsetX + 8 + 2 + this.gridCursor % 4 * 40 + 36, OptionMenu.offsetY
								+ Widget.marginY + 10 + 15 + 70 + GameCanvas.fontHeight + 2 + this.gridCursor / 4 * 40
								+ 36,
						16711935, g);
			}
		} else if (this.mode == 1) {
			// Rows are fontHeight+2+tipGap apart; e.g. 17 px with a 12-px font, 18 px with a 10-px
			// font.
			this.tipGap = GameCanvas.fontHeight > 10 ? 3 : 6;
			this.drawX = this.x + OptionMenu.offsetX + Widget.marginX;
			this.drawY = OptionMenu.offsetY + Widget.marginY + Widget.marginY + 15 + 70
					+ GameCanvas.fontHeight + 2;
			// Two columns of labels and values, the right column starting at half the width. Each
			// value sits 6 px after its label's width.
			drawShadowText("攻击", this.drawX, this.drawY, 16777215, 7154209, 20, g);
			drawShadowText(new StringBuffer().append(this.player.heroes[this.index].attack()).toString(),
					this.drawX + GameCanvas.textWidth("攻击") + 6, this.drawY, 16312064, 7154209, 20, g);
			drawShadowText("力量", this.drawX + (this.width >> 1), this.drawY, 16777215, 7154209, 20, g);
			drawShadowText(new StringBuffer().append(this.player.heroes[this.index].strength()).toString(),
					this.drawX + (this.width >> 1) + GameCanvas.textWidth("力量") + 6, this.drawY, 16312064, 7154209, 20,
					g);
			this.drawY += GameCanvas.fontHeight + 2 + this.tipGap;
			drawShadowText("防御", this.drawX, this.drawY, 16777215, 7154209, 20, g);
			drawShadowText(new StringBuffer().append(this.player.heroes[this.index].defense()).toString(),
					this.drawX + GameCanvas.textWidth("防御") + 6, this.drawY, 16312064, 7154209, 20, g);
			drawShadowText("智力", this.drawX + (this.width >> 1), this.drawY, 16777215, 7154209, 20, g);
			drawShadowText(new StringBuffer().append(this.player.heroes[this.index].intelligence()).toString(),
					this.drawX + (this.width >> 1) + GameCanvas.textWidth("智力") + 6, this.drawY, 16312064, 7154209, 20,
					g);
			this.drawY += GameCanvas.fontHeight + 2 + this.tipGap;
			drawShadowText("速度", this.drawX, this.drawY, 16777215, 7154209, 20, g);
			drawShadowText(new StringBuffer().append(this.player.heroes[this.index].speed()).toString(),
					this.drawX + GameCanvas.textWidth("速度") + 6, this.drawY, 16312064, 7154209, 20, g);
			drawShadowText("体质", this.drawX + (this.width >> 1), this.drawY, 16777215, 7154209, 20, g);
			drawShadowText(new StringBuffer().append(this.player.heroes[this.index].constitution()).toString(),
					this.drawX + (this.width >> 1) + GameCanvas.textWidth("体质") + 6, this.drawY, 16312064, 7154209, 20,
					g);
		} else if (this.mode == 2) {
			// The equipment grid is 2x2 tiles of 22 px, 88 px apart horizontally and 40 px
			// vertically, filled from slotItems in display order.
			for (int slotRow = 0; slotRow < 2; ++slotRow) {
				for (int slotCol = 0; slotCol < 2; ++slotCol) {
					g.setColor(12902300);
					g.fillRect(this.x + OptionMenu.offsetX + 30 + 4 + slotCol * 88,
							OptionMenu.offsetY + Widget.marginY + 35 + 70 + GameCanvas.fontHeight + 2
									+ slotRow * 40,
							22, 22);
					g.setColor(16777215);
					g.drawRect(this.x + OptionMenu.offsetX + 30 + 3 + slotCol * 88,
							OptionMenu.offsetY + Widget.marginY + 35 + 69 + GameCanvas.fontHeight + 2
									+ slotRow * 40,
							22, 22);
					g.setColor(19968);
					g.drawRect(this.x + OptionMenu.offsetX + 30 + 2 + slotCol * 88,
							OptionMenu.offsetY + Widget.marginY + 35 + 68 + GameCanvas.fontHeight + 2
									+ slotRow * 40,
							24, 24);
					g.setClip(this.x + OptionMenu.offsetX + 30 + 2 + slotCol * 88,
							OptionMenu.offsetY + Widget.marginY + 35 + 70 + GameCanvas.fontHeight + 2
									+ slotRow * 40,
							22, 22);
					if (this.slotItems[(slotRow << 1) + slotCol] > 0) {
						byte slotId = this.slotItems[(slotRow << 1) + slotCol];
						// 首次使用时加载图标
						if (this.iconsA == null) {
							this.iconsA = GameCanvas.loadImages("/i1.png", 16, 16);
							this.iconsB = GameCanvas.loadImages("/i3.png", 16, 16);
						}
						Image slotImg;
						// Item ids are grouped into ranges, and each range is drawn with one 16x16
						// icon from the two sheets. Ids outside 11..74 fall back to the first icon
						// of /i1.png.
						if (slotId >= 11 && slotId <= 19) {
							slotImg = this.iconsA[0];
						} else if (slotId >= 20 && slotId <= 27) {
							slotImg = this.iconsA[1];
						} else if (slotId >= 28 && slotId <= 35) {
							slotImg = this.iconsA[2];
						} else if (slotId >= 36 && slotId <= 44) {
							slotImg = this.iconsA[3];
						} else if (slotId >= 45 && slotId <= 53) {
							slotImg = this.iconsB[0];
						} else if (slotId >= 54 && slotId <= 62) {
							slotImg = this.iconsB[1];
						} else if (slotId >= 63 && slotId <= 66) {
							slotImg = this.iconsB[2];
						} else if (slotId >= 67 && slotId <= 70) {
							slotImg = this.iconsB[3];
						} else if (slotId >= 71 && slotId <= 74) {
							slotImg = this.iconsB[4];
						} else {
							slotImg = this.iconsA[0];
						}
						g.drawImage(slotImg, this.x + OptionMenu.offsetX + 30 + 6 + slotCol * 88,
								OptionMenu.offsetY + Widget.marginY + 35 + 70 + GameCanvas.fontHeight + 2 + slotRow * 40
										+ 3,
								20);
					} else {
						// An empty slot shows its slotNames label, centred in the 24-px outer box.
						GameCanvas.drawText(this.slotNames[(slotRow << 1) + slotCol],
								this.x + OptionMenu.offsetX + 30 + 2
										+ slotCol * 88 + 12,
								OptionMenu.offsetY + Widget.marginY + 35 + 70 + GameCanvas.fontHeight + 2 + slotRow * 40
										+ (24 - GameCanvas.fontHeight >> 1),
								10438694, 16777215, 17, g);
					}
					g.setClip(0, 0, this.player.screenWidth, this.player.screenHeight);
				}
			}
			// The slot cursor frames a 28-px square 2 px outside the tile border, at column
			// slotCursor%2, row slotCursor/2.
			if (this.zone > 1 && this.frameTick < 8) {
				Widget.drawCorners(this.x + OptionMenu.offsetX + 30 + this.slotCursor % 2 * 88,
						OptionMenu.offsetY + Widget.marginY + 31 + 70 + GameCanvas.fontHeight + 2
								+ this.slotCursor / 2 * 40,
						this.x + OptionMenu.offsetX + 30 + this.slotCursor % 2 * 88 + 28, OptionMenu.offsetY
								+ Widget.marginY + 31 + 70 + GameCanvas.fontHeight + 2 + this.slotCursor / 2 * 40 + 28,
						16711935, g);
			}
		} else if (this.mode == 3 && this.player.heroes[this.index].skills.length > 0) {
			// Only skill values above 1 get a line. drawLines grows by fontHeight-2 for each line
			// drawn.
			int drawLines = 0;
			for (int skillSlot = 0; skillSlot < this.player.heroes[this.index].skills.length; ++skillSlot) {
				if (this.player.heroes[this.index].skills[skillSlot] > 1) {
					// Reset per skill because padText is a field. It then grows by one space until
					// the name, spaces, "MP" and entry 5 of that skill's string table exceed 150
					// px, so the MP texts end just past that width.
					this.padText = "    ";
					while (GameCanvas.textWidth(new StringBuffer().append("【")
							.append(this.textData
									.getStrings(new StringBuffer().append(this.player.heroes[this.index].skills[skillSlot])
											.toString())[0])
							.append("】").append(this.padText)
							.append("MP")
							.append(this.textData.getStrings(
									new StringBuffer().append(this.player.heroes[this.index].skills[skillSlot]).toString())[5])
							.toString()) <= 150) {
						this.padText = new StringBuffer().append(this.padText).append(" ").toString();
					}
					GameCanvas.drawText(
							new StringBuffer().append("【")
									.append(this.textData.getStrings(
											new StringBuffer().append(this.player.heroes[this.index].skills[skillSlot]).toString())[0])
									.append("】")
									.append(this.padText)
									.append("MP")
									.append(this.textData.getStrings(
											new StringBuffer().append(this.player.heroes[this.index].skills[skillSlot]).toString())[5])
									.toString(),
							this.x + OptionMenu.offsetX, OptionMenu.offsetY + Widget.marginY
									+ Widget.marginY + 15 + 70 + GameCanvas.fontHeight + 2 + drawLines,
							16777215, 0, 20, g);
					drawLines += GameCanvas.fontHeight - 2;
				}
			}
		}
		// The active tab is drawn over the row. Its fill is 1 px taller than the others, and its
		// colour shows the zone: hero row, tab row, or grid. The last tab gets the same temporary
		// 1-px widening.
		this.drawX = OptionMenu.offsetX + this.x + 2 + this.mode * (this.slotWidth + 4);
		if (this.mode == 3) {
			++this.slotWidth;
		}
		this.drawY = OptionMenu.offsetY + this.y + Widget.marginY + 15 + 72;
		if (this.zone <= 0) {
			g.setColor(11522169);
		} else if (this.zone == 1) {
			g.setColor(9351768);
		} else if (this.zone > 1) {
			g.setColor(12902300);
		}
		g.fillRect(this.drawX, this.drawY, this.slotWidth, GameCanvas.fontHeight + 3);
		if (this.mode == 3) {
			--this.slotWidth;
		}
		g.setColor(16777215);
		g.drawLine(this.drawX - 1, this.drawY + GameCanvas.fontHeight,
				this.drawX - 1, this.drawY + GameCanvas.fontHeight);
		// Text and outline colours are swapped relative to the inactive tabs.
		GameCanvas.drawText(this.tabNames[this.mode], this.drawX + 3, this.drawY, 16777215, 3355443,
				20, g);
		// The title is centred by hand: x is (screenWidth - textWidth)>>1 with a left anchor.
		GameCanvas.drawText("坐   骑", this.player.screenWidth - GameCanvas.textWidth("坐   骑") >> 1,
				OptionMenu.offsetY - 2, 3355443, 16777215, 20, g);
	}

	/**
	 * Draws the shadow colour at one-pixel offsets left, above, right and lower-right, then the
	 * fill colour on top at the exact spot.
	 */
	private static void drawShadowText(String text, int x, int y, int fill, int shadow, int align, Graphics g) {
		g.setColor(shadow);
		g.drawString(text, x - 1, y, align);
		g.drawString(text, x, y - 1, align);
		g.drawString(text, x + 1, y, align);
		g.drawString(text, x + 1, y + 1, align);
		g.setColor(fill);
		g.drawString(text, x, y, align);
	}

	/**
	 * Draws an outer frame of w+3 by h+3 starting 2 px above y, with a background fill inside.
	 * inner is the filled length in the primary colour, outlined 1 px in the secondary; it stays
	 * within 0..w when the value doesn't exceed its maximum.
	 */
	private static void drawBar(int x, int y, int w, int h, int inner, int secondary, int primary, Graphics g) {
		g.setColor(4066565);
		g.drawRect(x, y - 2, w + 3, h + 3);
		g.setColor(9825056);
		g.fillRect(x + 1, y - 1, w + 2, h + 2);
		g.setColor(secondary);
		g.drawRect(x + 1, y - 1, inner + 1, h + 1);
		g.setColor(primary);
		g.fillRect(x + 2, y, inner, h);
	}
}

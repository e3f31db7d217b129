/*
 * Shows the party's items as a tabbed grid of six columns drawn over the game view, and lets the
 * player move a cursor with keys and use or equip the selected item on a hero. loadItems fills
 * items and itemIds from the game view by category for the current tab or fixed kind. onKey moves
 * the shared cursor state (tab, page as the row with 0 meaning the tab row, column, scroll) and
 * calls selectItem to refresh selectedItem and its scrolling description. onPaint reads the same
 * state each frame to draw the tabs, a four-row window of the grid offset by scroll, the counts,
 * the gold and the footer text, and it advances the text scroll timer. useItem opens a hero menu
 * and reloads the list afterwards so counts and selection follow the new inventory.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// 物品菜单
public final class InventoryScreen extends Widget {

	// 游戏视图对象
	private GameMain view;

	// 画布
	private GameCanvas canvas;

	// 标签图标
	private Image[] slotIcons = null;

	// 物品图标
	private Image[] typeIcons = null;
	/**
	 * Sheets are cut into 16×16 frames in the constructors, and onPaint picks a frame from
	 * typeIcons, categoryIcons, effectIcons or rareIcons by ranges of item id; for example id 80
	 * uses effectIcons[5].
	 */
	private Image[] categoryIcons = null;
	private Image[] effectIcons = null;
	private Image[] rareIcons = null;
	
	// 选中项
	private byte tab;

	// 菜单面板坐标
	private byte panelTop; // 面板起始Y坐标
	
	// 当前所选菜单
	private byte mode;
	
	// 物品种类
	private byte kind;
	
	// 标签数量
	private byte tabCount = 4;

	// 指定种类时的标签图标
	private byte kindIcon;

	// 窗口起始坐标
	private int panelX;
	/**
	 * panelX and panelY are recomputed on every paint to centre panelImage, so they only hold the
	 * position of the last frame.
	 */
	private int panelY;

	// 所持物品
	private java.util.Vector items = null;

	// 所持物品的ID
	private byte[] itemIds = null;

	// 选中Item
	private Equipment selectedItem = null;

	// 当前选中行
	private byte page = 0;

	// 当前选中列
	private byte column = 0;

	// 滚动Page
	private byte scroll = 0;

	// 滚动说明文本
	private StringBuffer tipText = null;
	/**
	 * Pixel offset of the footer text. It is set to two glyph widths when a description starts and
	 * lowered by 2 per tick; when it reaches zero one character is dropped and it becomes one
	 * glyph width again, so the text creeps left one character at a time.
	 */
	private int tipOffset = 0;
	/**
	 * Ticks to wait before scrolling starts. onPaint counts a tick only when more than 50 ms have
	 * passed since the last one, so 20 ticks last over one second.
	 */
	private byte tipTimer = 20;

	// 计时器
	private long lastTime;

	// 当前绘制格子中的物品
	private Equipment hoveredItem = null;

	// 构造函数
	public InventoryScreen(GameMain v, GameCanvas c, int screenWidth, int screenHeight) {

		// 设置视图对象和画布
		this.view = v;
		this.canvas = c;

		// 设置菜单尺寸
		this.setSize(screenWidth, screenHeight);

		// If any load below throws, the trace is printed and the constructor returns, so every
		// field not yet assigned keeps its default null.
		try {
			// 加载标签图片
			Sprite.load("menuicon", null, false, (byte)0);
			// Six slots: 0–3 are tab icons, 4 is drawn beside the gold amount and 5 beside the
			// selected item's count.
			this.slotIcons = new Image[6];
			for (int i = 0; i < slotIcons.length; i++) {
				// Slot 3 takes frame menuicon0, slots 0–2 take menuicon1..3, and slots 4–5 take
				// menuicon4 and menuicon5; for example i=2 loads "menuicon3".
				if (i == 3) {
					this.slotIcons[i] = Sprite.getSprite("menuicon0", false).buildImage();
				} else {
					if (i >= 0 && i < 4) {
						this.slotIcons[i] = Sprite.getSprite("menuicon" + (i + 1), false)
								.buildImage();
					} else {
						this.slotIcons[i] = Sprite.getSprite("menuicon" + i, false).buildImage();
					}
				}
			}

			// 设置菜单面板坐标
			this.panelTop = 50;

			// 加载物品
			this.loadItems(mode);

			// 加载标签底板
			Sprite.load("compbg", null, false, (byte)0);
			this.panelImage = Sprite.getSprite("componentbg", false).getIcon();
			// Runs after both sprite sets have been turned into Image objects, so only the built
			// images are kept.
			Sprite.clearAll();

			// 加载物品图标
			this.typeIcons = GameCanvas.loadImages("/i0.png", 16, 16);
			this.categoryIcons = GameCanvas.loadImages("/i1.png", 16, 16);
			this.effectIcons = GameCanvas.loadImages("/i2.png", 16, 16);
			this.rareIcons = GameCanvas.loadImages("/i3.png", 16, 16);
		} catch (Exception exc) {
			exc.printStackTrace();
			return;
		}
	}

	// 构造函数(显示指定种类物品)
	public InventoryScreen(GameMain v, GameCanvas c, int screenWidth, int screenHeight, byte kind) {

		// 设置视图对象和画布
		this.view = v;
		this.canvas = c;

		// 设置种类
		this.kind = kind;

		// 只显示一个标签
		this.tabCount = 1;
		// 设置标签图标
		if (kind == 4) {
			// Kinds 4, 5 and 6 share tab icon 3, kinds 7 and 8 share icon 1, and kind 0 uses icon
			// 0; any other kind leaves kindIcon at 0.
			this.kindIcon = 3; // 饰物
			
		} else if (kind == 5) {
			this.kindIcon = 3; // 头盔
			
		} else if (kind == 6) {
			this.kindIcon = 3; // 护甲
			
		} else if (kind == 7) {
			this.kindIcon = 1; // 武器
			
		} else if (kind == 8) {
			this.kindIcon = 1; // 宝珠
			
		} else if (kind == 0) {
			this.kindIcon = 0; // 补药
		}

		// 设置菜单尺寸
		this.setSize(screenWidth, screenHeight);

		try {
			// 加载标签图片
			Sprite.load("menuicon", null, false, (byte)0);
			this.slotIcons = new Image[6];
			for (int i = 0; i < slotIcons.length; i++) {
				if (i == 3) {
					this.slotIcons[i] = Sprite.getSprite("menuicon0", false).buildImage();
				} else {
					if (i >= 0 && i < 4) {
						this.slotIcons[i] = Sprite.getSprite("menuicon" + (i + 1), false)
								.buildImage();
					} else {
						this.slotIcons[i] = Sprite.getSprite("menuicon" + i, false).buildImage();
					}
				}
			}

			// 设置菜单面板坐标
			this.panelTop = 50;

			// 加载物品
			this.loadItems(kind);

			// 加载标签底板
			Sprite.load("compbg", null, false, (byte)0);
			this.panelImage = Sprite.getSprite("componentbg", false).getIcon();
			Sprite.clearAll();

			// 加载物品图标
			this.typeIcons = GameCanvas.loadImages("/i0.png", 16, 16);
			this.categoryIcons = GameCanvas.loadImages("/i1.png", 16, 16);
			this.effectIcons = GameCanvas.loadImages("/i2.png", 16, 16);
			this.rareIcons = GameCanvas.loadImages("/i3.png", 16, 16);
		} catch (Exception exc) {
			exc.printStackTrace();
			return;
		}
	}

	// 加载物品
	private void loadItems(byte type) {
		// mode remembers the last loaded type, so useItem can refuse type 2 and reload the same
		// list afterwards.
		this.mode = type;
		// Each branch asks the game view for one or more category numbers and passes the Vector
		// back in so later calls add to it; single-category types pass null to start fresh. Type 3
		// collects categories 3, 4 and 5, type 2 collects 6, 7 and 8, and type 1 collects 1 and 2.
		if (type == 3) {
			// 防具
			this.items = null;
			this.items = this.view.collectItems(this.items, (byte)3);
			this.items = this.view.collectItems(this.items, (byte)4);
			this.items = this.view.collectItems(this.items, (byte)5);
		} else {
			if (type == 0 || type == 2) {
				if (type == 2) {
					// 特殊品
					this.items = null;
					this.items = this.view.collectItems(this.items, (byte)6);
					this.items = this.view.collectItems(this.items, (byte)7);
					this.items = this.view.collectItems(this.items, (byte)8);
				} else {
					// 补药
					this.items = this.view.collectItems(null, (byte)0);
				}
			} else {
				if (type == 1) {
					// 武器
					this.items = null;
					this.items = this.view.collectItems(this.items, (byte)1);
					this.items = this.view.collectItems(this.items, (byte)2);
				} else {
					// Types 4 to 8 are the fixed kinds from the second constructor, and each maps
					// to one category, for example type 4 to category 5 and type 6 to category 3;
					// an unknown type leaves items as it was.
					if (type == 4) {
						// 饰物
						this.items = this.view.collectItems(null, (byte)5);
					} else {
						if (type == 5) {
							// 头盔
							this.items = this.view.collectItems(null, (byte)4);
						} else {
							if (type == 6) {
								// 护甲
								this.items = this.view.collectItems(null, (byte)3);
							} else {
								if (type == 7) {
									// 武器
									this.items = this.view.collectItems(null, (byte)1);
								} else {
									if (type == 8) {
										// 宝珠
										this.items = this.view.collectItems(null, (byte)2);
									}
								}
							}
						}
					}
				}
			}
		}

		// 用完的物品不再选中
		this.selectedItem = null;
		// The selection and its text are cleared first, so a reload never keeps an item that is no
		// longer in the list.
		this.tipText = null;
		if (this.items != null) {
			// 获取收集到的物品的ID
			this.itemIds = GameMain.itemIds(this.items);

			// Row page (1..6) and column (0..5) map to list index (page−1)*6+column. For example,
			// page 2 and column 3 give index 9, which is selected only if the list has at least 10
			// entries. Page 0 is the tab row and never selects.
			if (this.itemIds != null && this.items.size() > (page - 1) * 6 + column && page > 0) {
				selectItem(this.itemIds[(page - 1) * 6 + column]);
			}
		}
	}

	// 释放资源
	public final void release() {
		// Only references are dropped. onPaint reads slotIcons and the icon arrays without null
		// checks, so release belongs after the last paint.
		this.slotIcons = null;
		this.tipText = null;
		this.items = null;
		this.itemIds = null;
		this.selectedItem = null;
		this.hoveredItem = null;
		this.categoryIcons = null;
		this.effectIcons = null;
		this.rareIcons = null;
		this.typeIcons = null;
	}

	// 选择物品
	private void selectItem(byte itemId) {
		// The same index bound the callers use is checked again; outside it, the selection and its
		// text are cleared.
		if (this.items != null) {
			if (this.items.size() > (page - 1) * 6 + column && page > 0) {
				// 选中当前物品
				this.selectedItem = Equipment.findById(itemId);
			} else {
				this.selectedItem = null;
				this.tipText = null;
			}
		} else {
			this.selectedItem = null;
			this.tipText = null;
		}

		// 设置说明文本
		if (this.selectedItem != null) {
			// The footer description is "【name】说明：" followed by the item text. It is built once
			// here and trimmed from the front by onPaint as it scrolls.
			this.tipText = (new StringBuffer("【" + selectedItem.name + "】说明："
					+ selectedItem.description));
			// A starting offset of two glyph widths places the first character one glyph right of
			// the clip edge, because onPaint subtracts one glyph width when drawing.
			this.tipOffset = GameCanvas.textWidth("一二");
			this.tipTimer = 20;
		} else {
			this.tipText = null;
		}
	}

	// 物品ID
	public final byte getSelectedId() {
		if (this.selectedItem != null) {
			return this.selectedItem.id;
		} else {
			// 0 stands for no selection.
			return 0;
		}
	}

	// 使用道具
	final void useItem() {
		// 特殊品不可使用
		if (mode == 2) {
			// Mode 2 is the special-item list.
			return;
		}

		// 物品数量
		if (this.items == null || this.items.size() == 0) {
			return;
		}

		// 选中物品
		if (this.selectedItem != null) {
			// 弹出使用菜单
			String[] options = view.heroNames();
			// options and optionIds come from the game view per hero, and the entries up to
			// heroCount are relabelled below.
			byte[] optionIds = this.view.heroIds();
			// The label depends on item kind. Kind 0 uses the hero's mountNames entry plus "使用",
			// kinds 1–4 use the same name plus "装备", and kind 5 keeps the name from heroNames plus
			// "使用". Any other kind returns without a menu.
			if (this.selectedItem.kind == 0) {
				for (int i = 0; i < view.heroCount; i++) {
					options[i] = (Unit.mountNames[view.heroes[i].id] + "使用");
				}
			} else if (this.selectedItem.kind == 1 || this.selectedItem.kind == 2
					|| this.selectedItem.kind == 3 || this.selectedItem.kind == 4) {
				// 装备
				for (int i = 0; i < view.heroCount; i++) {
					options[i] = (Unit.mountNames[view.heroes[i].id] + "装备");
				}
			} else if (this.selectedItem.kind == 5) {
				for (int i = 0; i < view.heroCount; i++) {
					options[i] = (options[i] + "使用");
				}
			} else {
				return;
			}

			// 创建使用菜单
			OptionMenu menu = new OptionMenu(width >> 1, 3, null, options, null, optionIds, canvas, null, null);
			menu.setKeys((byte)0, (byte)1);

			// 接收选项
			byte sel = OptionMenu.runSelect(true, menu, canvas);
			// The value from runSelect is turned into a hero slot by heroSlotOf. On -1 nothing is
			// used, but the list is still reloaded below, which keeps page and column and
			// reselects whatever now sits at that index.
			if (sel != -1) {
				// 所使用的英雄
				byte heroIndex = view.heroSlotOf(sel);

				// 使用道具
				view.useItemOnHero(heroIndex, this.selectedItem.id);
			}

			// 重新加载物品列表
			loadItems(mode);
		}
	}

	// 按键控制
	public final void onKey(int keyCode) {

		// 过滤连续点按
		if (this.isRepeat(keyCode)) {
			// Repeated presses of the same key are dropped by isRepeat.
			return;
		}

		// Key codes 51 and 57 are ignored. Among the rest, only 1, 2, 4 and 8 act, as up, down,
		// left and right.
		if ((keyCode != 51) && (keyCode != 57)) {
			// 上移
			if (keyCode == 1) {
				// Up moves from rows 1..6 toward row 0, the tab row; on row 0 it changes nothing.
				if (page > 0 && page <= 6) {
					page--;

					// Reaching row 0 puts the cursor back to column 0 and clears the selection.
					if (page == 0) {
						// 退回标签行
						this.column = 0;
						this.tipText = null;
						this.selectedItem = null;
					}
					if (this.items != null) {
						if (this.itemIds != null) {
							if (this.items.size() > (page - 1) * 6 + column && page > 0) {
								selectItem(this.itemIds[(page - 1) * 6 + column]);
							} else {
								this.selectedItem = null;
								this.tipText = null;
							}
						} else {
							this.selectedItem = null;
							this.tipText = null;
						}
					} else {
						this.selectedItem = null;
						this.tipText = null;
					}
				}
				// Scroll keeps the highlighted row inside the four visible rows, because onPaint
				// highlights grid row page−1−scroll. Going up, scroll stays the same until page 2
				// sets it to 1 and page 1 sets it to 0. For example, from page 6 with scroll 2,
				// pages 5, 4 and 3 highlight rows 2, 1 and 0, and page 2 with scroll 1 still
				// highlights row 0.
				if (page == 2 && scroll != 0) {
					this.scroll = 1;
				}
				if (page == 1) {
					this.scroll = 0; // 不滚
				}
				return;
			}

			// 下移
			if (keyCode == 2) {
				// Down moves from rows 0..5 up to row 6 at most, so six rows of six cells, 36
				// items, can be reached.
				if (page >= 0 && page < 6) {
					page++;

					if (this.items != null) {
						if (this.itemIds != null) {
							if (this.items.size() > (page - 1) * 6 + column && page > 0) {
								selectItem(this.itemIds[(page - 1) * 6 + column]);
							} else {
								this.selectedItem = null;
								this.tipText = null;
							}
						} else {
							this.selectedItem = null;
							this.tipText = null;
						}
					} else {
						this.selectedItem = null;
						this.tipText = null;
					}

				}

				// Going down, page 5 shifts the view by one row (scroll 1) unless scroll is
				// already 2, and page 6 sets scroll 2 so item rows 2..5 are shown. For example,
				// page 4 to 5 with scroll 0 gives scroll 1, and the highlight stays on the bottom
				// row 3.
				if (page == 5 && scroll != 2) {
					this.scroll = 1;
				}
				if (page == 6) {
					this.scroll = 2;
				}

				return;
			}

			// 左移
			if (keyCode == 4) {
				// On the tab row, left changes the tab and reloads; in the grid, it moves the
				// column within 0..5 and reselects.
				if (page == 0) {
					// 当前在标签行时
					this.column = 0;
					this.tipText = null;
					this.selectedItem = null;

					// loadItems(tab) runs with page 0, so the new list has no selected item until
					// the cursor moves down.
					if (tab > 0) {
						// 标签向左移动
						tab--;

						// 重新加载物品列表
						this.loadItems(tab); // 标签种类
					}
				} else {
					// 当前不在标签行时
					if (column > 0 && column <= 5) {
						// 物品表向左移动
						column--;

						// 显示当前物品的说明文本
						if (this.items != null) {
							if (this.itemIds != null) {
								if (this.items.size() > (page - 1) * 6 + column && page > 0) {
									selectItem(this.itemIds[(page - 1) * 6 + column]);
								} else {
									this.selectedItem = null;
									this.tipText = null;
								}
							} else {
								this.selectedItem = null;
								this.tipText = null;
							}
						} else {
							this.selectedItem = null;
							this.tipText = null;
						}
					}

				}

				return;
			}

			// 右移
			if (keyCode == 8) {
				// Right only changes the tab while tab < tabCount−1, so on the single fixed-kind
				// tab it never moves.
				if (page == 0) {
					// 当前在标签行时
					this.column = 0;
					this.tipText = null;
					this.selectedItem = null;

					if (tab < this.tabCount - 1) {
						// 标签向右移动
						tab++;

						// 重新加载物品列表
						if (tab == 2) {
							// 加载特殊物品
							loadItems((byte)2); // 标签种类
						} else {
							// 加载其它物品
							loadItems(tab); // 标签种类
						}

					}
				} else {
					// 当前不在标签行时
					if (column >= 0 && column < 5) {
						// 物品表向右移动
						column++;

						// 显示当前物品的说明文本
						if (this.items != null) {
							if (this.itemIds != null) {
								if (this.items.size() > (page - 1) * 6 + column && page > 0) {
									selectItem(this.itemIds[(page - 1) * 6 + column]);
								} else {
									this.selectedItem = null;
									this.tipText = null;
								}
							} else {
								this.selectedItem = null;
								this.tipText = null;
							}
						} else {
							this.selectedItem = null;
							this.tipText = null;
						}

					}

				}

				return;
			}
		}
	}

	// 绘制
	public final void onPaint(Graphics g) {

		// 绘制控件背景
		this.view.paint(g);

		// 底板起始坐标
		this.panelX = (view.screenWidth - panelImage.getWidth()) >> 1;
		// 14 pixels are reserved below the panel before centring, and >>1 halves the space that is
		// left. The anchor 20 used in the drawImage calls is TOP|LEFT.
		this.panelY = (view.screenHeight - panelImage.getHeight() - 14) >> 1;

		// 绘制底板
		g.drawImage(panelImage, this.panelX, this.panelY, 20);

		// 绘制标签
		if (kind == 0) {
			// With kind 0, each tab shows its own icon; otherwise tabCount is 1 and the one tab
			// shows slotIcons[kindIcon].
			for (int i = 0; i < this.tabCount; i++) {
				// Tabs are 30×30 boxes spaced 34 px apart, with the icon centred horizontally
				// inside.
				int startX = (this.x + OptionMenu.offsetX + 2 + 34 * i);
				int startY = (this.y + OptionMenu.offsetY + Widget.marginY + 15);

				g.setColor(0xc4df9c);
				g.fillRect(startX, startY, 30, 30);

				g.setColor(0xffffff);
				g.drawRect(startX - 1, startY - 1, 30, 30);

				g.setColor(0x4e00);
				g.drawRect(startX - 2, startY - 2, 32, 32);

				g.drawImage(slotIcons[i], startX + ((30 - slotIcons[i].getWidth()) >> 1) + 1,
						startY + 3, 20);
			}
		} else {
			for (int j = 0; j < this.tabCount; j++) {
				int startX = (this.x + OptionMenu.offsetX + 2 + 34 * j);
				int startY = (this.y + OptionMenu.offsetY + Widget.marginY + 15);

				g.setColor(0xc4df9c);
				g.fillRect(startX, startY, 30, 30);

				g.setColor(0xffffff);
				g.drawRect(startX - 1, startY - 1, 30, 30);

				g.setColor(0x4e00);
				g.drawRect(startX - 2, startY - 2, 32, 32);

				g.drawImage(slotIcons[kindIcon], startX + ((30 - slotIcons[kindIcon].getWidth()) >> 1)
						+ 1, startY + 3, 20);
			}
		}
		// 绘制背包面板
		// 背景色
		g.setColor(0x8EB258);
		// The panel body runs from panelTop down to just above the footer bar, whose height is
		// fontHeight plus a few pixels.
		g.fillRect(this.x + OptionMenu.offsetX, OptionMenu.offsetY + this.panelTop, width - 1,
				(height - this.panelTop) - GameCanvas.fontHeight - 6);
		// 高光线
		g.setColor(0xffffff);
		g.drawRect(this.x + OptionMenu.offsetX + 1, OptionMenu.offsetY + this.panelTop + 1, width - 2,
				(height - this.panelTop) - GameCanvas.fontHeight - 7);
		// 外框
		g.setColor(0x4e00);
		g.drawRect(this.x + OptionMenu.offsetX, OptionMenu.offsetY + this.panelTop, width - 1,
				(height - this.panelTop) - GameCanvas.fontHeight - 6);

		// 背包格子背景框
		// 背景框
		g.setColor(0x5e1f);
		g.fillRect(this.x + OptionMenu.offsetX + 5, OptionMenu.offsetY + this.panelTop + 5, width - 10,
				(height - this.panelTop) - GameCanvas.fontHeight - 15);

		// 高光线
		g.setColor(0xffffff);
		g.drawRect(this.x + OptionMenu.offsetX + 5, OptionMenu.offsetY + this.panelTop + 5, width - 10,
				(height - this.panelTop) - GameCanvas.fontHeight - 15);
		// 阴影
		g.setColor(0x4e00);
		g.drawLine(this.x + OptionMenu.offsetX + 5, OptionMenu.offsetY + this.panelTop + 5, this.x
				+ OptionMenu.offsetX + 5 + width - 11, OptionMenu.offsetY + this.panelTop + 5);
		g.drawLine(this.x + OptionMenu.offsetX + 5, OptionMenu.offsetY + this.panelTop + 5, this.x
				+ OptionMenu.offsetX + 5, OptionMenu.offsetY + this.panelTop + 5 + (height - this.panelTop)
				- GameCanvas.fontHeight - 16);

		// After the loop, posY keeps the y of the last drawn row, which places the counts line
		// below the grid.
		int posX = 0;
		int posY = 0;
		int bagY = 0;
		// 绘制背包格子
		for (int i = 0; i < 4; i++)
			for (int j = 0; j < 6; j++) {

				// 格子阴影
				posX = this.x + OptionMenu.offsetX + 5 + 1 + 5 + j * 24;
				// Cells sit on a 24 px pitch, starting 5+1+5 px in from the panel edge.
				posY = OptionMenu.offsetY + this.panelTop + 5 + 1 + 5 + i * 24;
				g.setColor(0xc4df9c);
				g.drawRect(posX - 1, posY - 1, 24, 24);

				// 格子描边
				g.setColor(0);
				// A black 21×21 square is filled one pixel down and right, then the cell colour is
				// filled over it at posX,posY, leaving a dark one-pixel edge. The cell at grid row
				// page−1−scroll and the cursor column gets the lighter colour.
				g.fillRect(posX + 1, posY + 1, 21, 21);
				// 格子背景
				if (this.page != 0 && i == this.page - 1 - this.scroll && j == this.column)
					g.setColor(0x8EB258);
				else
					g.setColor(0x5e1f);
				g.fillRect(posX, posY, 21, 21);

				// 格子中的物品
				if (this.items != null) {
					if (this.itemIds != null) {
						// Visible row i shows list row i+scroll, so with scroll 1 the first
						// visible cell shows index 6.
						if (this.items.size() > (i + this.scroll) * 6 + j) {
							hoveredItem = Equipment.findById(this.itemIds[(i + this.scroll) * 6 + j]);
						} else {
							this.hoveredItem = null;
						}
					} else {
						this.hoveredItem = null;
					}
				} else {
					this.hoveredItem = null;
				}

				// 绘制物品图标
				if (this.hoveredItem != null) {
					// Drawing is clipped to the 16×16 icon area and the clip is reset to the full
					// screen afterwards.
					g.setClip(posX + 2, posY + 2, 16, 16);
					byte itemId = hoveredItem.id;
					// Ids 1–10 have their own typeIcons frames. Ids 11–44 use one categoryIcons
					// frame per range, 45–74 use rareIcons by range, and 75–90 use effectIcons
					// 0–15. Higher ranges share frames 16–18; for example id 50 gives rareIcons[0]
					// and id 95 gives effectIcons[17]. Any id outside the listed ranges, including
					// 0 or negative ones, falls to effectIcons[19].
					if (itemId > 0 && itemId <= 10)
						g.drawImage(this.typeIcons[itemId - 1], posX + 2, posY + 2, 20);
					else if (itemId >= 11 && itemId <= 19)
						g.drawImage(this.categoryIcons[0], posX + 2, posY + 2, 20);
					else if (itemId >= 20 && itemId <= 27)
						g.drawImage(this.categoryIcons[1], posX + 2, posY + 2, 20);
					else if (itemId >= 28 && itemId <= 35)
						g.drawImage(this.categoryIcons[2], posX + 2, posY + 2, 20);
					else if (itemId >= 36 && itemId <= 44)
						g.drawImage(this.categoryIcons[3], posX + 2, posY + 2, 20);
					else if (itemId >= 45 && itemId <= 53)
						g.drawImage(this.rareIcons[0], posX + 2, posY + 2, 20);
					else if (itemId >= 54 && itemId <= 62)
						g.drawImage(this.rareIcons[1], posX + 2, posY + 2, 20);
					else if (itemId >= 63 && itemId <= 66)
						g.drawImage(this.rareIcons[2], posX + 2, posY + 2, 20);
					else if (itemId >= 67 && itemId <= 70)
						g.drawImage(this.rareIcons[3], posX + 2, posY + 2, 20);
					else if (itemId >= 71 && itemId <= 74)
						g.drawImage(this.rareIcons[4], posX + 2, posY + 2, 20);
					else if (itemId >= 75 && itemId <= 90)
						g.drawImage(this.effectIcons[itemId - 75], posX + 2, posY + 2, 20);
					else if (itemId >= 91 && itemId <= 93)
						g.drawImage(this.effectIcons[16], posX + 2, posY + 2, 20);
					else if (itemId >= 94 && itemId <= 96)
						g.drawImage(this.effectIcons[17], posX + 2, posY + 2, 20);
					else if (itemId >= 97 && itemId <= 98)
						g.drawImage(this.effectIcons[18], posX + 2, posY + 2, 20);
					else
						g.drawImage(this.effectIcons[19], posX + 2, posY + 2, 20);

					g.setClip(0, 0, view.screenWidth, view.screenHeight);
				}

			}
		// 绘制滚动条
		g.setColor(0xc4df9c);
		// The thumb moves down 95*scroll/6 px, which with integer division is 0, 15 and 31 for
		// scroll 0, 1 and 2.
		g.fillRect(this.x + OptionMenu.offsetX + width - 16, OptionMenu.offsetY + this.panelTop + 10, 6, 96);
		g.setColor(0x222222);
		g.drawRect(this.x + OptionMenu.offsetX + width - 15, OptionMenu.offsetY + this.panelTop + 11
				+ 95 * this.scroll / 6, 4, 63);
		g.setColor(0x8EB258);
		g.fillRect(this.x + OptionMenu.offsetX + width - 15, OptionMenu.offsetY + this.panelTop + 11
				+ 95 * this.scroll / 6, 4, 63);

		// 绘制物品数量图标
		bagY = posY + 28;
		// slotIcons[5] marks the count of the selected item, read from view.itemCounts by item id;
		// "x0" is shown when nothing is selected.
		g.drawImage(slotIcons[5], this.x + OptionMenu.offsetX + 5 + 1 + 5, bagY, 20);
		// 左下角选中物品数量
		if (selectedItem != null) {
			// The text y is raised by half of (fontHeight − icon height) to centre the text on the
			// icon. The gold line that follows shows itemCounts[0] with a "G" suffix,
			// right-aligned 25 px inside the panel edge, with slotIcons[4] just left of the text.
			GameCanvas.drawText("x" + view.itemCounts[selectedItem.id], this.x
					+ OptionMenu.offsetX + 5 + 1 + 5 + slotIcons[5].getWidth() + 2, bagY
					- ((GameCanvas.fontHeight - slotIcons[4].getHeight()) >> 1), 0xf8e700,
					0x9f4826, 20, g);
		} else {
			GameCanvas.drawText("x0", this.x + OptionMenu.offsetX + 5 + 1 + 5 + slotIcons[5].getWidth()
					+ 2, bagY - ((GameCanvas.fontHeight - slotIcons[4].getHeight()) >> 1), 0xf8e700,
					0x9f4826, 20, g);
		}

		// 绘制金币图标
		g.drawImage(slotIcons[4],
				this.x
						+ OptionMenu.offsetX
						+ width
						- slotIcons[4].getWidth()
						- GameCanvas.textWidth(new StringBuffer().append(
								this.view.itemCounts[0]).append("G").toString()) - 25, bagY,
				20);
		// 右下角金币数量

		GameCanvas.drawText(new StringBuffer().append(this.view.itemCounts[0])
				.append("G").toString(),
				this.x
						+ OptionMenu.offsetX
						+ width
						- GameCanvas.textWidth(new StringBuffer().append(this.view.itemCounts[0])
								.append("G").toString()) - 25, bagY
						- ((GameCanvas.fontHeight - slotIcons[4].getHeight()) >> 1), 0xf8e700,
				0x9f4826, 20, g);

		// 绘制面板底部文本区域背景
		// 外立边框
		g.setColor(0x8EB258);
		// The footer bar is fontHeight+3 tall at the bottom of the widget, with a white inner line
		// and a dark frame.
		g.fillRect(this.x + OptionMenu.offsetX, (OptionMenu.offsetY + height - GameCanvas.fontHeight - 4), width - 1,
				GameCanvas.fontHeight + 3);
		g.setColor(0xffffff);
		g.drawRect(this.x + OptionMenu.offsetX + 1, (OptionMenu.offsetY + height - GameCanvas.fontHeight - 3), width
				- 2, GameCanvas.fontHeight + 2);
		// 外框
		g.setColor(0x4e00);
		g.drawRect(this.x + OptionMenu.offsetX, OptionMenu.offsetY + height - GameCanvas.fontHeight - 4, width
				- 1, GameCanvas.fontHeight + 3);

		// 说明文本初始化
		if (tipText == null) {
			// tipText is built when it is empty and rebuilt once five or fewer characters remain,
			// so a long description loops; two spaces are used when nothing is selected.
			if (this.selectedItem != null) {
				tipText = (new StringBuffer("【" + selectedItem.name + "】说明："
						+ selectedItem.description));
			} else {
				tipText = new StringBuffer("  ");
			}
			tipOffset = GameCanvas.textWidth("一二");
			tipTimer = 20;
		} else {
			// For example, once scrolling has removed all but 5 characters, the full text restarts
			// with the offset reset and another 20-tick pause.
			if (tipText.toString().length() <= 5) {
				tipText = null;
				if (selectedItem != null) {
					tipText = (new StringBuffer("【" + this.selectedItem.name + "】说明："
								+ this.selectedItem.description));
				} else {
					tipText = new StringBuffer("  ");
				}
				tipOffset = GameCanvas.textWidth("一二");
				tipTimer = 20;
			}
		}

		// 绘制说明文本
		g.setClip((this.x + OptionMenu.offsetX + 3), (OptionMenu.offsetY + height - GameCanvas.fontHeight - 4), width - 4,
				GameCanvas.fontHeight + 4);
		if (tipText != null) {
			// x equals the left clip edge minus one glyph plus tipOffset, so an offset of one
			// glyph puts the text exactly at the edge.
			GameCanvas.drawText(tipText.toString(), (this.x + OptionMenu.offsetX + 3 - GameCanvas.textWidth("一") + tipOffset),
					OptionMenu.offsetY + height - GameCanvas.fontHeight - 2, 0xffffff, 0, 20, g);
		}

		// 绘制物品表头
		if (page == 0) {
			// On the tab row, the footer shows the name of the current tab (or of kind on the
			// single-tab screen) over the description. It is rebuilt every paint, so characters
			// that scrolling deletes from it come back on the next frame.
			tipText = null;
			if (tab == 0) {
				// 道具
				if (kind == 0) {
					tipText = (new StringBuffer("【补药】"));
				} else if (kind == 4) {
					tipText = (new StringBuffer("【饰物】"));
				} else if (kind == 5) {
					tipText = (new StringBuffer("【头盔】"));
				} else if (kind == 6) {
					tipText = (new StringBuffer("【护甲】"));
				} else if (kind == 7) {
					tipText = (new StringBuffer("【武器】"));
				} else if (kind == 8) {
					tipText = (new StringBuffer("【宝珠】"));
				}
			} else if (tab == 1) {
				// 武器
				tipText = (new StringBuffer("【武器】"));
			} else if (tab == 2) {
				// 特殊物品
				tipText = (new StringBuffer("【特殊品】"));
			} else if (tab == 3) {
				// 防具
				tipText = (new StringBuffer("【防具】"));
			}
			GameCanvas.drawText(tipText.toString(), (this.x + OptionMenu.offsetX + 3 - GameCanvas.textWidth("一") + tipOffset),
					OptionMenu.offsetY + height - GameCanvas.fontHeight - 2, 0xffffff, 0, 20, g);
		}
		
		// 恢复画布剪裁
		g.setClip(0, 0, view.screenWidth, view.screenHeight);

		// 间隔计时
		if ((System.currentTimeMillis() - this.lastTime) > 50L) {
			// lastTime starts at 0, so the first paint counts a tick at once.
			this.lastTime = System.currentTimeMillis();
			if (tipTimer > 0) {
				// 滚动停顿
				tipTimer--;
			} else {
				// 向左滚动文本
				tipOffset -= 2; // 每50毫秒2像素
			}
		}

		// 移动偏移
		if (tipOffset <= 0) {
			// When the offset reaches 0, the first character is removed and the offset jumps back
			// one glyph width, so the next character appears where the removed one was.
			tipOffset = GameCanvas.textWidth("一");
			tipText.delete(0, 1);
		}

		// 高亮标签
		int startX = (this.x + OptionMenu.offsetX + 2 + 34 * (tab));
		// The current tab is highlighted last, over the tab box drawn earlier.
		int startY = (this.y + OptionMenu.offsetY + Widget.marginY + 15);
		if (this.page == 0) {
			// 高亮背景
			g.setColor(0x8EB258); // 暗绿色
			// On the tab row, the darker fill is 32 tall, otherwise the lighter fill is 31 tall;
			// both reach past the tab's bottom border toward the panel.
			g.fillRect(startX, startY, 30, 32);
		} else {
			// 高亮背景
			g.setColor(0xc4df9c); // 浅绿色
			g.fillRect(startX, startY, 30, 31);
		}
		// This line is drawn in the current fill colour along the tab's bottom so the tab joins
		// the panel.
		g.drawLine(startX + 1, startY + 29, startX - 2 + 32, startY + 29); // 下接线
		g.setColor(0xffffff);
		g.drawLine(startX - 1, startY + 29, startX - 1, startY + 29); // 修补接线
		// The icon follows the same rule as the tab row: its own icon for kind 0, otherwise
		// slotIcons[kindIcon].
		if (kind == 0) {
			g.drawImage(this.slotIcons[tab], startX + ((30 - this.slotIcons[tab].getWidth()) >> 1),
					startY + 2, 20);
		} else {
			g.drawImage(this.slotIcons[kindIcon], startX + ((30 - this.slotIcons[kindIcon].getWidth()) >> 1),
					startY + 2, 20);
		}

		// 绘制标题
		GameCanvas.drawText("物   品", (view.screenWidth - GameCanvas.textWidth("物   品")) >> 1,
				OptionMenu.offsetY - 2, 0x333333, 0xffffff, 20, g);
	}
}

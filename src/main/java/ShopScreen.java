/*
 * Runs a full-screen buy or sell shop drawn over the game scene. Tabs along the top choose an item
 * category, a six-column item grid shows the matching items, and a marquee line at the bottom
 * scrolls the selected item's name, price and description. onKey moves a cursor held in level,
 * column and scrollRow and calls selectIndex, while showTab rebuilds filteredItems and itemIndexes
 * from one of the two item lists whenever the tab or the inventory changes. handleAction runs a
 * quantity menu that changes the money and item counts in gameState.itemCounts, then calls showTab
 * so the grid and selection match the new counts. onPaint reads all of this shared state on every
 * frame and also advances the marquee timer.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The mode is fixed at construction: with sellMode true the screen lists itemLists[1] and sells
 * from it, and with sellMode false it lists itemLists[0] and buys.
 */
public final class ShopScreen extends Widget  {
    private GameMain gameState;
    private GameCanvas ui;
    /**
     * Index 0 is the buy list and index 1 the player's own items. Either may be null, and addItem
     * and removeSoldOut resize them by building new arrays.
     */
    private Equipment[][] itemLists;
    /**
     * Six icons. Entries 0 to 3 are the tab icons, entry 4 is drawn beside the money total and for
     * item id 124, and entry 5 is drawn beside the selected item's count.
     */
    private Image[] menuIcons;
    private Image[] baseIcons;
    private Image[] typeIconsA;
    private Image[] typeIconsB;
    private Image[] typeIconsC;
    /**
     * Number of tabs drawn and reachable with the cursor; tabIndex stays within 0 to slotCount -
     * 1.
     */
    private byte slotCount;
    /**
     * Top-left corner of the centred panel image, recomputed on every paint.
     */
    private int drawX;
    private int drawY;
    /**
     * Tab under the cursor; menuType records the last tab passed to showTab.
     */
    private byte tabIndex;
    /**
     * Vertical pixel offset from OptionMenu.offsetY where the item panel begins; the grid and
     * scroll bar are laid out from it.
     */
    private byte topOffset;
    private boolean sellMode;
    private byte menuType;
    /**
     * Items of the current tab, with itemIndexes holding their ids in the same order. A grid cell
     * at row r and column c with scroll s shows position (r + s) * 6 + c.
     */
    private Vector filteredItems;
    private byte[] itemIndexes;
    private Equipment selectedItem;
    /**
     * Cursor row: 0 means the tab strip, and 1 to 6 are grid rows, so the item position is (level
     * - 1) * 6 + column. For level 3 and column 2 that position is 14.
     */
    private byte level;
    private byte column;
    /**
     * Number of grid rows scrolled off the top, from 0 to 2. With four visible rows, this lets
     * levels 5 and 6 stay on screen.
     */
    private byte scrollRow;
    /**
     * Marquee text. onPaint deletes its first character each time textOffset reaches 0, so the
     * text shrinks as it scrolls.
     */
    private StringBuffer infoText;
    /**
     * Pixel shift added to the marquee's x position; it drops by one per tick once textPause is 0.
     */
    private int textOffset;
    /**
     * Ticks left before the marquee starts moving. Each tick is at least 50 ms apart, so 20 ticks
     * hold the text still for at least a second.
     */
    private byte textPause;
    /**
     * Time of the last marquee tick, compared with System.currentTimeMillis in onPaint.
     */
    private long lastTickMs;
    /**
     * Scratch item looked up for each grid cell while painting; between paints it holds only the
     * last cell's item.
     */
    private Equipment hoverItem;

    /**
     * The two arrays are stored by reference. Icon loading, the first showTab and the panel image
     * all run inside one try block, so a failure there leaves the later fields unset.
     */
    public ShopScreen(GameMain gameState, GameCanvas ui, Equipment[] buyList, Equipment[] personalItems, boolean type) {
        super();
        this.itemLists = new Equipment[2][];
        this.menuIcons = null;
        this.baseIcons = null;
        this.typeIconsA = null;
        this.typeIconsB = null;
        this.typeIconsC = null;
        this.slotCount = 4;
        this.sellMode = false;
        this.filteredItems = null;
        this.itemIndexes = null;
        this.selectedItem = null;
        this.level = 0;
        this.column = 0;
        this.scrollRow = 0;
        this.infoText = null;
        this.textOffset = 0;
        this.textPause = 20;
        this.hoverItem = null;
        this.gameState = gameState;
        this.ui = ui;
        this.itemLists[0] = buyList;
        this.itemLists[1] = personalItems;
        this.sellMode = type;
        this.setSize(OptionMenu.refWidth, OptionMenu.refHeight);
        try {
            Sprite.load("menuicon", null, false, (byte) 0);
            this.menuIcons = new Image[6];
            // Slot 3 takes sprite menuicon0, slots 0 to 2 take menuicon1 to menuicon3, and slots 4
            // and 5 take the sprite with their own number.
            for (int i = 0; i < 6; ++i) {
                if (i == 3) {
                    this.menuIcons[i] = Sprite.getSprite("menuicon0", false).buildImage();
                } else if (i >= 0 && i < 4) {
                    this.menuIcons[i] = Sprite.getSprite("menuicon" + (i + 1), false).buildImage();
                } else {
                    this.menuIcons[i] = Sprite.getSprite("menuicon" + i, false).buildImage();
                }
            }
            this.topOffset = 50;
            // Fills the grid for the starting tab. menuType still holds its default 0 here, and
            // level is 0, so no item gets selected.
            this.showTab(this.menuType);
            Sprite.load("compbg", null, false, (byte) 0);
            this.panelImage = Sprite.getSprite("componentbg", false).getIcon();
            // Runs only after every sprite-based image this screen keeps has been built from the
            // loaded sprites.
            Sprite.clearAll();
            // onPaint indexes these sheets by item id range, so baseIcons needs at least 10
            // entries, typeIconsA 4, typeIconsC 5 and typeIconsB 20.
            this.baseIcons = GameCanvas.loadImages("/i0.png", 16, 16);
            this.typeIconsA = GameCanvas.loadImages("/i1.png", 16, 16);
            this.typeIconsB = GameCanvas.loadImages("/i2.png", 16, 16);
            this.typeIconsC = GameCanvas.loadImages("/i3.png", 16, 16);
        }
        catch (Exception e) {
            // A failed load is only printed; construction still finishes with whatever fields were
            // set before the failure.
            e.printStackTrace();
        }
    }

    /**
     * Rebuilds filteredItems for a tab by calling GameMain.filterItems with one or more category
     * codes, passing each call the vector returned by the call before. Sell mode reads
     * itemLists[1] and buy mode reads itemLists[0]. Tabs 0 to 3 combine categories and tabs 4 to 8
     * take one each, and in buy mode tab 0 also takes category 10. Afterwards the selection is
     * cleared and then restored at the same row and column if the cursor is on a grid row whose
     * position still exists.
     */
    private void showTab(byte tabIdx) {
        this.menuType = tabIdx;
        if (this.sellMode) {
            if (tabIdx == 3) {
                this.filteredItems = GameMain.filterItems(this.itemLists[1], null, (byte)3);
                this.filteredItems = GameMain.filterItems(this.itemLists[1], this.filteredItems, (byte)4);
                this.filteredItems = GameMain.filterItems(this.itemLists[1], this.filteredItems, (byte)5);
            } else if (tabIdx != 0 && tabIdx != 2) {
                if (tabIdx == 1) {
                    this.filteredItems = GameMain.filterItems(this.itemLists[1], null, (byte)1);
                    this.filteredItems = GameMain.filterItems(this.itemLists[1], this.filteredItems, (byte)2);
                } else if (tabIdx == 4) {
                    this.filteredItems = GameMain.filterItems(this.itemLists[1], null, (byte)5);
                } else if (tabIdx == 5) {
                    this.filteredItems = GameMain.filterItems(this.itemLists[1], null, (byte)4);
                } else if (tabIdx == 6) {
                    this.filteredItems = GameMain.filterItems(this.itemLists[1], null, (byte)3);
                }else if (tabIdx== 7) {
                    this.filteredItems = GameMain.filterItems(this.itemLists[1], null, (byte)1);
                } else if (tabIdx == 8) {
                    this.filteredItems = GameMain.filterItems(this.itemLists[1], null, (byte)2);
                }
            } else if (tabIdx == 2) {
                this.filteredItems = GameMain.filterItems(this.itemLists[1], null, (byte)6);
                this.filteredItems = GameMain.filterItems(this.itemLists[1], this.filteredItems, (byte)7);
                this.filteredItems = GameMain.filterItems(this.itemLists[1], this.filteredItems, (byte)8);
            } else {
                this.filteredItems = GameMain.filterItems(this.itemLists[1], null, (byte)0);
            }
        } else if (tabIdx == 3) {
            this.filteredItems = GameMain.filterItems(this.itemLists[0], null, (byte)3);
            this.filteredItems = GameMain.filterItems(this.itemLists[0], this.filteredItems, (byte)4);
            this.filteredItems = GameMain.filterItems(this.itemLists[0], this.filteredItems, (byte)5);
        } else if (tabIdx != 0 && tabIdx != 2) {
            if (tabIdx == 1) {
                this.filteredItems = GameMain.filterItems(this.itemLists[0], null, (byte)1);
                this.filteredItems = GameMain.filterItems(this.itemLists[0], this.filteredItems, (byte)2);
            } else if (tabIdx == 4) {
                this.filteredItems = GameMain.filterItems(this.itemLists[0], null, (byte)5);
            } else if (tabIdx == 5) {
                this.filteredItems = GameMain.filterItems(this.itemLists[0], null, (byte)4);
            } else if (tabIdx == 6) {
                this.filteredItems = GameMain.filterItems(this.itemLists[0], null, (byte)3);
            }else if (tabIdx== 7) {
                this.filteredItems = GameMain.filterItems(this.itemLists[0], null, (byte)1);
            } else if (tabIdx == 8) {
                this.filteredItems = GameMain.filterItems(this.itemLists[0], null, (byte)2);
            }
        } else if (tabIdx == 2) {
            this.filteredItems = GameMain.filterItems(this.itemLists[0], null, (byte)6);
            this.filteredItems = GameMain.filterItems(this.itemLists[0], this.filteredItems, (byte)7);
            this.filteredItems = GameMain.filterItems(this.itemLists[0], this.filteredItems, (byte)8);
        } else {
            this.filteredItems = GameMain.filterItems(this.itemLists[0], null, (byte)10);
            this.filteredItems = GameMain.filterItems(this.itemLists[0], this.filteredItems, (byte)0);
        }
        // a sold-out item is no longer selected
        this.selectedItem = null;
        this.infoText = null;
        if (this.filteredItems != null) {
            this.itemIndexes = GameMain.itemIds(this.filteredItems);
            // Both checks keep the position inside the list: level 0 would give a negative
            // position, and a list that shrank after a sale could end before it. For example,
            // level 2 and column 1 need at least 8 items.
            if (this.itemIndexes != null && this.filteredItems.size() > (this.level - 1) * 6 + this.column && this.level > 0) {
                this.selectIndex(this.itemIndexes[(this.level - 1) * 6 + this.column]);
            }
        }
    }

    /**
     * Looks the item up by id only when the cursor's position lies inside filteredItems. On
     * success it restarts the marquee with the item's text, shifted right by two character widths
     * and held for 20 ticks.
     */
    private void selectIndex(byte itemId) {
        if (this.filteredItems != null) {
            if (this.filteredItems.size() > (this.level - 1) * 6 + this.column && this.level > 0) {
                this.selectedItem = Equipment.findById(itemId);
            } else {
                this.selectedItem = null;
                this.infoText = null;
            }
        } else {
            this.selectedItem = null;
            this.infoText = null;
        }
        if (this.selectedItem != null) {
            this.infoText = new StringBuffer("【" + this.selectedItem.name + "】价格：" + this.selectedItem.price + "说明：" + this.selectedItem.description);
            // onPaint draws the text one character width left of the clip edge plus this offset,
            // so the text first appears one character in.
            this.textOffset = GameCanvas.textWidth("一二");
            this.textPause = 20;
        } else {
            this.infoText = null;
        }
    }

    /**
     * Appends an item to the buy list unless an entry with the same id is already there, copying
     * into an array one element longer. A null list becomes a one-element array. Every entry of a
     * non-null list must be non-null, because each id is read.
     */
    private void addItem(Equipment itemData) {
        if (this.itemLists[0] != null) {
            for (int i = 0; i < this.itemLists[0].length; ++i) {
                if (this.itemLists[0][i].id == itemData.id) {
                    return;
                }
            }
            final Equipment[] slice = new Equipment[this.itemLists[0].length + 1];
            System.arraycopy(this.itemLists[0], 0, slice, 0, this.itemLists[0].length);
            slice[slice.length - 1] = itemData;
            this.itemLists[0] = slice;
        } else {
            this.itemLists[0] = new Equipment[1];
            this.itemLists[0][0] = itemData;
        }
    }

    /**
     * Removes the first owned item whose count in gameState.itemCounts is 0, so one call drops at
     * most one entry, and the personal list must be non-null. Entries after the gap shift left by
     * one, the first length - 1 entries are copied into a new array, and a one-item list becomes
     * null. For example, [a, b, c] with b at zero becomes [a, c].
     */
    private void removeSoldOut() {
        int i;
        for (i = 0; i < this.itemLists[1].length; ++i) {
            if (this.gameState.itemCounts[this.itemLists[1][i].id] == 0) {
                this.itemLists[1][i] = null;
                break;
            }
        }
        // The loop finished without a break, meaning no entry is at zero, so nothing changes.
        if (i == this.itemLists[1].length) {
            return;
        }
        if (this.itemLists[1].length == 1) {
            this.itemLists[1] = null;
            return;
        }
        for (int j = i; j < this.itemLists[1].length - 1; ++j) {
            this.itemLists[1][j] = this.itemLists[1][j + 1];
        }
        final Equipment[] slice = new Equipment[this.itemLists[1].length - 1];
        System.arraycopy(this.itemLists[1], 0, slice, 0, this.itemLists[1].length - 1);
        this.itemLists[1] = slice;
    }

    /**
     * Key codes 1 and 2 move the cursor through levels 0 to 6. Codes 4 and 8 move through columns
     * 0 to 5, or switch tabs when level is 0. After each grid move, the item at (level - 1) * 6 +
     * column is selected if it exists; otherwise the selection and marquee are cleared. Keys that
     * isRepeat reports, codes 51 and 57, and all other codes change nothing.
     */
    public final void onKey(int keyCode) {
        if (this.isRepeat(keyCode)) {
            return;
        }
        if (keyCode == 51 || keyCode == 57) {
            return;
        }
        if (keyCode == 1) {
            if (this.level > 0 && this.level <= 6) {
                --this.level;
                if (this.level == 0) {
                    this.column = 0;
                    this.infoText = null;
                    this.selectedItem = null;
                }
                if (this.filteredItems != null) {
                    if (this.itemIndexes != null) {
                        if (this.filteredItems.size() > (this.level - 1) * 6 + this.column && this.level > 0) {
                            this.selectIndex(this.itemIndexes[(this.level - 1) * 6 + this.column]);
                        } else {
                            this.selectedItem = null;
                            this.infoText = null;
                        }
                    } else {
                        this.selectedItem = null;
                        this.infoText = null;
                    }
                } else {
                    this.selectedItem = null;
                    this.infoText = null;
                }
            }
            // scrollRow follows the cursor so the highlighted row, level - 1 - scrollRow, stays
            // within 0 to 3. Moving up from level 6 with scroll 2 gives rows 2, 1 and 0; then
            // level 2 lowers scroll to 1 and level 1 lowers it to 0, keeping the highlight on row
            // 0.
            if (this.level == 2 && this.scrollRow != 0) {
                this.scrollRow = 1;
            }
            if (this.level == 1) {
                this.scrollRow = 0;
                return;
            }
        } else if (keyCode == 2) {
            if (this.level >= 0 && this.level < 6) {
                ++this.level;
                if (this.filteredItems != null) {
                    if (this.itemIndexes != null) {
                        if (this.filteredItems.size() > (this.level - 1) * 6 + this.column && this.level > 0) {
                            this.selectIndex(this.itemIndexes[(this.level - 1) * 6 + this.column]);
                        } else {
                            this.selectedItem = null;
                            this.infoText = null;
                        }
                    } else {
                        this.selectedItem = null;
                        this.infoText = null;
                    }
                } else {
                    this.selectedItem = null;
                    this.infoText = null;
                }
            }
            // Moving down, level 5 scrolls by one (unless scroll is already 2) and level 6 by two,
            // so the highlight stays on the bottom visible row: 5 - 1 - 1 = 3 and 6 - 1 - 2 = 3.
            if (this.level == 5 && this.scrollRow != 2) {
                this.scrollRow = 1;
            }
            if (this.level == 6) {
                this.scrollRow = 2;
                return;
            }
        } else if (keyCode == 4) {
            // On the tab strip the column is reset and the previous tab is shown; tab 0 is the
            // left limit.
            if (this.level == 0) {
                this.column = 0;
                this.infoText = null;
                this.selectedItem = null;
                if (this.tabIndex > 0) {
                    --this.tabIndex;
                    this.showTab(this.tabIndex);
                    return;
                }
            } else if (this.column > 0 && this.column <= 5) {
                --this.column;
                if (this.filteredItems != null) {
                    if (this.itemIndexes != null) {
                        if (this.filteredItems.size() > (this.level - 1) * 6 + this.column && this.level > 0) {
                            this.selectIndex(this.itemIndexes[(this.level - 1) * 6 + this.column]);
                        } else {
                            this.selectedItem = null;
                            this.infoText = null;
                        }
                    } else {
                        this.selectedItem = null;
                        this.infoText = null;
                    }
                } else {
                    this.selectedItem = null;
                    this.infoText = null;
                }
            }
        } else if (keyCode == 8) {
            if (this.level == 0) {
                this.column = 0;
                this.infoText = null;
                this.selectedItem = null;
                // tabIndex stops at slotCount - 1, the last tab drawn.
                if (this.tabIndex < this.slotCount - 1) {
                    ++this.tabIndex;
                    if (this.tabIndex == 2) {
                        this.showTab((byte)2);
                        return;
                    }
                    this.showTab(this.tabIndex);
                    return;
                }
            } else if (this.column >= 0 && this.column < 5) {
                ++this.column;
                if (this.filteredItems != null) {
                    if (this.itemIndexes != null) {
                        if (this.filteredItems.size() > (this.level - 1) * 6 + this.column && this.level > 0) {
                            this.selectIndex(this.itemIndexes[(this.level - 1) * 6 + this.column]);
                        } else {
                            this.selectedItem = null;
                            this.infoText = null;
                        }
                    } else {
                        this.selectedItem = null;
                        this.infoText = null;
                    }
                } else {
                    this.selectedItem = null;
                    this.infoText = null;
                }
            }
        }
    }

    /**
     * Acts on the selected item. Buy mode offers quantities of 1, 5 and 10, and sell mode offers
     * 1, 5, 10 or all, with each option disabled when money or the owned count is too low.
     * itemCounts[0] serves as the money total, and the entry at an item's id is its owned count.
     * Both quantity menus finish with showTab so the list and selection reflect the new counts.
     */
    public final void handleAction() {
        if (this.selectedItem == null) {
            return;
        }
        if (!this.sellMode) {
            // Item 124 skips the quantity menu and runs the LicenseReader steps instead; the 20000
            // money is added only after every remaining step succeeds.
            if (this.selectedItem.id == 124) {
                // Multi-step purchase; progress is kept in record 12 so it can be resumed
                final LicenseReader licenseReader = new LicenseReader(2);
                final byte total = licenseReader.type;
                // remainingCount ends up equal to the value readDifference returns. For a total of
                // 3 and a result of 1, sentCount is 2 and one step remains.
                final int sentCount = total - RecordStoreHelper.readDifference(12, total);
                final int remainingCount = total - sentCount;
                if (Template.showText(String.valueOf(licenseReader.title) + "\uff0c\u5df2\u6210\u529f\u53d1\u9001" + sentCount + "\u6761\u4fe1\u606f\uff0c\u8fd8\u9700\u53d1\u9001" + remainingCount + "\u6761\u662f\u5426\u7ee7\u7eed\uff1f", 7, (byte)0, (byte)1, (byte)0, this.ui, false, OptionMenu.refWidth, OptionMenu.refHeight)) {
                    int step = 0;
                    while (step < remainingCount) {
                        final byte runCheck = licenseReader.runCheck((byte)13, (byte)1);
                        // A runCheck result of 0 counts as a successful step. Any other value
                        // shows the extra text, and the same step is retried unless that dialog
                        // returns false.
                        if (runCheck == 0) {
                            // On the last step the reward is paid and record 12 is reset to 0;
                            // continue then ends the loop because step now equals remainingCount.
                            if (++step == remainingCount) {
                                this.gameState.itemCounts[0] += 20000;
                                Template.showText(licenseReader.description, 3, (byte)0, (byte)1, (byte)0, this.ui, true, OptionMenu.refWidth, OptionMenu.refHeight);
                                RecordStoreHelper.writeRecord(12, 0);
                                continue;
                            }
                            // Progress is saved after each successful step, before asking whether
                            // to go on, so declining keeps the steps already done.
                            RecordStoreHelper.writeRecord(12, sentCount + step);
                            if (!Template.showText(String.valueOf(licenseReader.title) + "\uff0c\u5df2\u6210\u529f\u53d1\u9001" + sentCount + "\u6761\u4fe1\u606f\uff0c\u8fd8\u9700\u53d1\u9001" + (remainingCount - step) + "\u6761\u662f\u5426\u7ee7\u7eed\uff1f", 7, (byte)0, (byte)1, (byte)0, this.ui, false, OptionMenu.refWidth, OptionMenu.refHeight)) {
                                return;
                            }
                            continue;
                        }
                        if (!Template.showText(licenseReader.extra, 3, (byte)0, (byte)1, (byte)0, this.ui, true, OptionMenu.refWidth, OptionMenu.refHeight)) {
                            return;
                        }
                    }
                }
                return;
            }
            final String[] options = { "购买1个", "购买5个", "购买10个" };
            // Each flag disables an option the money can't cover. With price 30 and 100 money, the
            // 5-item option (150) and the 10-item option (300) are disabled but the single item is
            // not.
            final boolean[] disables = { this.gameState.itemCounts[0] < this.selectedItem.price, this.gameState.itemCounts[0] < this.selectedItem.price * 5, this.gameState.itemCounts[0] < this.selectedItem.price * 10 };
            final OptionMenu optionMenu = new OptionMenu(this.width >> 1, 3, null, options, null, null, this.ui, null, null);
            optionMenu.setPosition(OptionMenu.offsetX + (this.width >> 2), OptionMenu.offsetY + (this.height >> 2));
            optionMenu.setDisabled(disables);
            optionMenu.setKeys((byte)0, (byte)1);
            // Results 0 to 2 are the chosen option, -2 shows the not-enough-money message, and any
            // other value buys nothing.
            final byte runSelect = OptionMenu.runSelect(false, optionMenu, this.ui);
            if (runSelect == 0) {
                this.gameState.itemCounts[0] -= this.selectedItem.price;
                this.gameState.addItems(this.selectedItem.id, 1);
                // addItem does nothing when the id is already in the buy list.
                this.addItem(this.selectedItem);
            } else if (runSelect == 1) {
                this.gameState.itemCounts[0] -= this.selectedItem.price * 5;
                this.gameState.addItems(this.selectedItem.id, 5);
                this.addItem(this.selectedItem);
            } else if (runSelect == 2) {
                this.gameState.itemCounts[0] -= this.selectedItem.price * 10;
                this.gameState.addItems(this.selectedItem.id, 10);
                this.addItem(this.selectedItem);
            } else if (runSelect == -2) {
                Template.showText("金钱不足，无法购买！", 3, (byte)0, (byte)1, (byte)0, this.ui, true, OptionMenu.refWidth, OptionMenu.refHeight);
            }
            this.showTab(this.tabIndex);
            return;
        }
        final String[] options2 = { "卖出1个", "卖出5个", "卖出10个", "卖出全部" };
        // The four options need at least 1, 5, 10 and 1 owned, in that order.
        final boolean[] disables2 = { this.gameState.itemCounts[this.selectedItem.id] <= 0, this.gameState.itemCounts[this.selectedItem.id] < 5, this.gameState.itemCounts[this.selectedItem.id] < 10, this.gameState.itemCounts[this.selectedItem.id] <= 0 };
        final OptionMenu optionMenu2 = new OptionMenu(this.width >> 1, 4, null, options2, null, null, this.ui, null, null);
        optionMenu2.setPosition(OptionMenu.offsetX + (this.width >> 2), OptionMenu.offsetY + (this.height >> 2));
        optionMenu2.setDisabled(disables2);
        optionMenu2.setKeys((byte)0, (byte)1);
        final byte runSelect2 = OptionMenu.runSelect(false, optionMenu2, this.ui);
        if (runSelect2 == 0) {
            --this.gameState.itemCounts[this.selectedItem.id];
            // Selling pays half the price, rounded down before multiplying. Price 15 pays 7 each,
            // so five items pay 35, not 37.
            this.gameState.itemCounts[0] += this.selectedItem.price / 2;
            // Dropping at most one zero-count entry is enough here, because only this item's count
            // changed.
            this.removeSoldOut();
        } else if (runSelect2 == 1) {
            this.gameState.itemCounts[this.selectedItem.id] -= 5;
            this.gameState.itemCounts[0] += this.selectedItem.price / 2 * 5;
            this.removeSoldOut();
        } else if (runSelect2 == 2) {
            this.gameState.itemCounts[this.selectedItem.id] -= 10;
            this.gameState.itemCounts[0] += this.selectedItem.price / 2 * 10;
            this.removeSoldOut();
        } else if (runSelect2 == 3) {
            // Payment uses the count before it is zeroed on the next line; doing the two steps in
            // the other order would pay nothing.
            this.gameState.itemCounts[0] += this.selectedItem.price / 2 * this.gameState.itemCounts[this.selectedItem.id];
            this.gameState.itemCounts[this.selectedItem.id] = 0;
            this.removeSoldOut();
        }
        this.showTab(this.tabIndex);
    }

    @Override
    public final void release() {
        this.menuIcons = null;
        this.infoText = null;
        this.filteredItems = null;
        this.itemIndexes = null;
        this.selectedItem = null;
        this.hoverItem = null;
        this.typeIconsA = null;
        this.typeIconsB = null;
        this.typeIconsC = null;
        this.baseIcons = null;
    }

    /**
     * Draws the game scene, the tab strip, the 4 by 6 item grid with its scroll bar, the selected
     * count and money total, the marquee line and the title, then marks the current tab. It also
     * updates state while drawing: hoverItem for each cell, the marquee text, offset and pause,
     * and lastTickMs.
     */
    public final void onPaint(final Graphics g) {
        this.gameState.paint(g);
        // A shift binds more loosely than a subtraction, so this halves the difference; a
        // 240-pixel screen and a 200-pixel panel give 20. The y formula takes off 14 more pixels
        // before halving.
        this.drawX = this.gameState.screenWidth - this.panelImage.getWidth() >> 1;
        this.drawY = this.gameState.screenHeight - this.panelImage.getHeight() - 14 >> 1;
        // Anchor 20 is Graphics.TOP | Graphics.LEFT, used for every image and text call here.
        g.drawImage(this.panelImage, this.drawX, this.drawY, 20);
        // Tab boxes are 30 pixels wide on a 34-pixel pitch, so tab 3 starts 102 pixels right of
        // tab 0.
        for (int slotIndex = 0; slotIndex < this.slotCount; ++slotIndex) {
            final int iconX = OptionMenu.offsetX + this.x + 2 + slotIndex * 34;
            final int iconY = OptionMenu.offsetY + this.y + Widget.marginY + 15;
            g.setColor(12902300);
            g.fillRect(iconX, iconY, 30, 30);
            g.setColor(16777215);
            g.drawRect(iconX - 1, iconY - 1, 30, 30);
            g.setColor(19968);
            g.drawRect(iconX - 2, iconY - 2, 32, 32);
            g.drawImage(this.menuIcons[slotIndex], iconX + (30 - this.menuIcons[slotIndex].getWidth() >> 1) + 1, iconY + 3, 20);
        }
        g.setColor(9351768);
        // Each frame height subtracts the font height so the item panel ends above the marquee
        // line.
        g.fillRect(this.x + OptionMenu.offsetX, OptionMenu.offsetY + this.topOffset, this.width - 1, this.height - this.topOffset - GameCanvas.fontHeight - 8);
        g.setColor(16777215);
        g.drawRect(this.x + OptionMenu.offsetX + 1, OptionMenu.offsetY + this.topOffset + 1, this.width - 2, this.height - this.topOffset - GameCanvas.fontHeight - 9);
        g.setColor(19968);
        g.drawRect(this.x + OptionMenu.offsetX, OptionMenu.offsetY + this.topOffset, this.width - 1, this.height - this.topOffset - GameCanvas.fontHeight - 8);
        g.setColor(24095);
        g.fillRect(this.x + OptionMenu.offsetX + 5, OptionMenu.offsetY + this.topOffset + 5, this.width - 10, this.height - this.topOffset - GameCanvas.fontHeight - 17);
        g.setColor(16777215);
        g.drawRect(this.x + OptionMenu.offsetX + 5, OptionMenu.offsetY + this.topOffset + 5, this.width - 10, this.height - this.topOffset - GameCanvas.fontHeight - 17);
        g.setColor(19968);
        g.drawLine(this.x + OptionMenu.offsetX + 5, OptionMenu.offsetY + this.topOffset + 5, this.x + OptionMenu.offsetX + 5 + this.width - 11, OptionMenu.offsetY + this.topOffset + 5);
        g.drawLine(this.x + OptionMenu.offsetX + 5, OptionMenu.offsetY + this.topOffset + 5, this.x + OptionMenu.offsetX + 5, OptionMenu.offsetY + this.topOffset + 5 + this.height - this.topOffset - GameCanvas.fontHeight - 18);
        int iconX = 0;
        int iconY = 0;
        // Four visible rows of six 21-pixel cells on a 24-pixel pitch; the cell at row and col
        // shows list position (row + scrollRow) * 6 + col.
        for (int row = 0; row < 4; ++row) {
            for (int col = 0; col < 6; ++col) {
                iconX = this.x + OptionMenu.offsetX + 5 + 6 + col * 24;
                iconY = OptionMenu.offsetY + this.topOffset + 5 + 6 + row * 24;
                g.setColor(12902300);
                g.drawRect(iconX - 1, iconY - 1, 24, 24);
                g.setColor(0);
                g.fillRect(iconX + 1, iconY + 1, 21, 21);
                // Only the cell at row level - 1 - scrollRow and the cursor column gets the
                // highlight colour; at level 0 no cell does.
                if (this.level == 0 || row != this.level - 1 - this.scrollRow || col != this.column) {
                    g.setColor(24095);
                } else {
                    g.setColor(9351768);
                }
                g.fillRect(iconX, iconY, 21, 21);
                if (this.filteredItems != null) {
                    if (this.itemIndexes != null) {
                        if (this.filteredItems.size() > (row + this.scrollRow) * 6 + col) {
                            this.hoverItem = Equipment.findById(this.itemIndexes[(row + this.scrollRow) * 6 + col]);
                        } else {
                            this.hoverItem = null;
                        }
                    } else {
                        this.hoverItem = null;
                    }
                } else {
                    this.hoverItem = null;
                }
                if (this.hoverItem != null) {
                    // Clips drawing to the 16 by 16 icon area inside the cell; the full-screen
                    // clip is restored right after.
                    g.setClip(iconX + 2, iconY + 2, 16, 16);
                    final byte itemType = this.hoverItem.id;
                    // Chooses the icon by id range. Ids 1 to 10 use baseIcons[id - 1], 11 to 44
                    // use one of four typeIconsA entries, and 45 to 74 use one of five typeIconsC
                    // entries. Ids 75 to 90 use typeIconsB[id - 75] (id 80 gives index 5), 91 to
                    // 98 use typeIconsB 16 to 18, and 124 uses menuIcons[4]. Id 100 and every
                    // other id use typeIconsB[19].
                    g.drawImage((itemType > 0 && itemType <= 10) ? this.baseIcons[itemType - 1] : ((itemType >= 11 && itemType <= 19) ? this.typeIconsA[0] : ((itemType >= 20 && itemType <= 27) ? this.typeIconsA[1] : ((itemType >= 28 && itemType <= 35) ? this.typeIconsA[2] : ((itemType >= 36 && itemType <= 44) ? this.typeIconsA[3] : ((itemType >= 45 && itemType <= 53) ? this.typeIconsC[0] : ((itemType >= 54 && itemType <= 62) ? this.typeIconsC[1] : ((itemType >= 63 && itemType <= 66) ? this.typeIconsC[2] : ((itemType >= 67 && itemType <= 70) ? this.typeIconsC[3] : ((itemType >= 71 && itemType <= 74) ? this.typeIconsC[4] : ((itemType >= 75 && itemType <= 90) ? this.typeIconsB[itemType - 75] : ((itemType >= 91 && itemType <= 93) ? this.typeIconsB[16] : ((itemType >= 94 && itemType <= 96) ? this.typeIconsB[17] : ((itemType >= 97 && itemType <= 98) ? this.typeIconsB[18] : ((itemType == 100) ? this.typeIconsB[19] : ((itemType == 124) ? this.menuIcons[4] : this.typeIconsB[19]))))))))))))))), iconX + 2, iconY + 2, 20);
                    g.setClip(0, 0, this.gameState.screenWidth, this.gameState.screenHeight);
                }
            }
        }
        g.setColor(12902300);
        g.fillRect(this.x + OptionMenu.offsetX + this.width - 16, OptionMenu.offsetY + this.topOffset + 10, 6, 96);
        g.setColor(2236962);
        // The scroll thumb moves 95 * scrollRow / 6 pixels down with integer division: 0, 15 and
        // 31 for scrollRow 0, 1 and 2.
        g.drawRect(this.x + OptionMenu.offsetX + this.width - 15, OptionMenu.offsetY + this.topOffset + 11 + 95 * this.scrollRow / 6, 4, 63);
        g.setColor(9351768);
        g.fillRect(this.x + OptionMenu.offsetX + this.width - 15, OptionMenu.offsetY + this.topOffset + 11 + 95 * this.scrollRow / 6, 4, 63);
        // iconY still holds the last grid row's y position here, so the status line sits 28 pixels
        // below the bottom row.
        g.drawImage(this.menuIcons[5], this.x + OptionMenu.offsetX + 5 + 6, iconY + 28, 20);
        if (this.selectedItem != null) {
            GameCanvas.drawText("x" + this.gameState.itemCounts[this.selectedItem.id], this.x + OptionMenu.offsetX + 5 + 6 + this.menuIcons[5].getWidth() + 2, iconY + 27, 16312064, 10438694, 20, g);
        } else {
            GameCanvas.drawText("x0", this.x + OptionMenu.offsetX + 5 + 6 + this.menuIcons[5].getWidth() + 2, iconY + 27, 16312064, 10438694, 20, g);
        }
        // The money icon and total are right-aligned 25 pixels from the panel edge, with the icon
        // placed just left of the text by subtracting both widths.
        g.drawImage(this.menuIcons[4], this.x + OptionMenu.offsetX + this.width - this.menuIcons[4].getWidth() - GameCanvas.textWidth(this.gameState.itemCounts[0] + "G") - 25, iconY + 28, 20);
        GameCanvas.drawText(this.gameState.itemCounts[0] + "G", this.x + OptionMenu.offsetX + this.width - GameCanvas.textWidth(this.gameState.itemCounts[0] + "G") - 25, iconY + 27, 16312064, 10438694, 20, g);
        g.setColor(9351768);
        g.fillRect(this.x + OptionMenu.offsetX, OptionMenu.offsetY + this.height - GameCanvas.fontHeight - 6, this.width - 1, GameCanvas.fontHeight + 5);
        g.setColor(16777215);
        g.drawRect(this.x + OptionMenu.offsetX + 1, OptionMenu.offsetY + this.height - GameCanvas.fontHeight - 5, this.width - 2, GameCanvas.fontHeight + 4);
        g.setColor(19968);
        g.drawRect(this.x + OptionMenu.offsetX, OptionMenu.offsetY + this.height - GameCanvas.fontHeight - 6, this.width - 1, GameCanvas.fontHeight + 5);
        // When the text is missing, or has scrolled down to 5 or fewer characters, it is rebuilt
        // from the selection (or two spaces) and the scroll restarts. At level 0 every tab label
        // is at most 5 characters, so this reset runs on every frame and keeps the label from
        // moving.
        if (this.infoText == null) {
            if (this.selectedItem != null) {
                this.infoText = new StringBuffer("【" + this.selectedItem.name + "】价格：" + this.selectedItem.price + "说明：" + this.selectedItem.description);
            } else {
                this.infoText = new StringBuffer("  ");
            }
            this.textOffset = GameCanvas.textWidth("一二");
            this.textPause = 20;
        } else if (this.infoText.toString().length() <= 5) {
            this.infoText = null;
            if (this.selectedItem != null) {
                this.infoText = new StringBuffer("【" + this.selectedItem.name + "】价格：" + this.selectedItem.price + "说明：" + this.selectedItem.description);
            } else {
                this.infoText = new StringBuffer("  ");
            }
            this.textOffset = GameCanvas.textWidth("一二");
            this.textPause = 20;
        }
        // Clips text to the marquee line so scrolled characters outside it are hidden.
        g.setClip(this.x + OptionMenu.offsetX + 3, OptionMenu.offsetY + this.height - GameCanvas.fontHeight - 4, this.width - 4, GameCanvas.fontHeight + 4);
        if (this.infoText != null) {
            GameCanvas.drawText(this.infoText.toString(), this.x + OptionMenu.offsetX + 3 - GameCanvas.textWidth("一") + this.textOffset, OptionMenu.offsetY + this.height - GameCanvas.fontHeight - 4, 16777215, 0, 20, g);
        }
        // On the tab strip the item text is replaced each frame by the current tab's label; only
        // tabs 0 to 3 have one.
        if (this.level == 0) {
            this.infoText = null;
            if (this.tabIndex == 0) {
                this.infoText = new StringBuffer("【补药】");
            } else if (this.tabIndex == 1) {
                this.infoText = new StringBuffer("【武器】");
            } else if (this.tabIndex == 2) {
                this.infoText = new StringBuffer("【特殊品】");
            } else if (this.tabIndex == 3) {
                this.infoText = new StringBuffer("【防具】");
            }
            GameCanvas.drawText(this.infoText.toString(), this.x + OptionMenu.offsetX + 3 - GameCanvas.textWidth("一") + this.textOffset, OptionMenu.offsetY + this.height - GameCanvas.fontHeight - 4, 16777215, 0, 20, g);
        }
        g.setClip(0, 0, this.gameState.screenWidth, this.gameState.screenHeight);
        // At most one tick per paint, and only after 50 ms: first textPause counts down, then
        // textOffset drops by one pixel per tick.
        if (System.currentTimeMillis() - this.lastTickMs > 50L) {
            this.lastTickMs = System.currentTimeMillis();
            if (this.textPause > 0) {
                --this.textPause;
            } else {
                --this.textOffset;
            }
        }
        // When the shift reaches 0, the first character is deleted and the shift is reset to one
        // character width, so the next character stays exactly where it was drawn.
        if (this.textOffset <= 0) {
            this.textOffset = GameCanvas.textWidth("一");
            this.infoText.delete(0, 1);
        }
        // Redraws the current tab's box over the strip: 32 pixels tall in the highlight colour
        // when the cursor is on the tab strip, otherwise 31 tall in the plain colour.
        iconX = OptionMenu.offsetX + this.x + 2 + this.tabIndex * 34;
        iconY = OptionMenu.offsetY + this.y + Widget.marginY + 15;
        if (this.level == 0) {
            g.setColor(9351768);
            g.fillRect(iconX, iconY, 30, 32);
        } else {
            g.setColor(12902300);
            g.fillRect(iconX, iconY, 30, 31);
        }
        g.drawLine(iconX + 1, iconY + 29, iconX - 2 + 32, iconY + 29);
        g.setColor(16777215);
        g.drawLine(iconX - 1, iconY + 29, iconX - 1, iconY + 29);
        g.drawImage(this.menuIcons[this.tabIndex], iconX + (30 - this.menuIcons[this.tabIndex].getWidth() >> 1), iconY + 2, 20);
        // The title depends on the mode and is centred horizontally just above OptionMenu.offsetY.
        if (!this.sellMode) {
            GameCanvas.drawText("购   买", this.gameState.screenWidth - GameCanvas.textWidth("购   买") >> 1, OptionMenu.offsetY - 2, 3355443, 16777215, 20, g);
        } else {
            GameCanvas.drawText("卖   出", this.gameState.screenWidth - GameCanvas.textWidth("卖   出") >> 1, OptionMenu.offsetY - 2, 3355443, 16777215, 20, g);
        }
    }
}

/*
 * Shows each hero's eight evolution forms and lets the player read their details, then craft a
 * form or switch to it. The constructor loads portraits, plus sprites for forms that are worn,
 * owned or affordable, then builds the first text through refreshInfo. onKey moves between hero
 * selection (mode 0) and form selection (mode 1) by changing selectedHero, selectedLevel or
 * scrollOffset, and calls refreshInfo to rebuild infoLines and the scrolling message. onPaint
 * draws from that shared state every frame and advances the message. tryEvolve uses the same form
 * id and material costs as refreshInfo to equip a form, or to spend materials and add one.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * <p>
 * Title: 进化界面
 * </p>
 * <p>
 * Description 显示所有进化形态，以及进化所需的打造材料
 * </p>
 */
public final class EvolutionScreen extends Widget {
    private GameMain gameData;

    private GameCanvas host;

    /** 进化形态图 */
    private Image[][] spriteImages;

    /** 头像图 */
    private Image[] portraitImages;

    /** 背景图 */
    private Image background;

    /** 左右箭头 */
    private Sprite rightArrow;

    private Sprite leftArrow;

    /** 进化形态的名称、描述，以及进化所需的材料 */
    private String[] infoLines;

    /** 行高 */
    private int lineHeight = GameCanvas.fontHeight + 2;

    /** 可见行 */
    private int visibleLines;

    /** 滚动偏移 */
    private int scrollOffset;

    /** 当前信息实例 */
    private Equipment currentInfo = null;

    /** 动画计数 */
    private byte animTick;

    /** 选中的角色 */
    private byte selectedHero;

    /** 选中的进化形态 */
    private byte selectedLevel;

    /** 模式，0选择人物，1选择形态 */
    private byte mode = 0;

    /** 进化形态区域的纵向偏移 */
    private byte panelTop;

    /** 显示文字 */
    private StringBuffer message = null;

    private int messageX = 0;

    private byte messageSpeed = 20;

    /** 上次滚动时间 */
    private long lastTime;

    /** 进化头像坐标 */
    private int cellX;

    private int cellY;

    /** 文本标签 */
    private int labelY;

    private Equipment currentItem = null;

    /**
     * 构造方法
     *
     * @param gd
     *                GameMain
     * @param gw
     *                GameCanvas
     * @param iWidth
     *                int
     * @param iHeight
     *                int
     */
    public EvolutionScreen( GameMain gd, GameCanvas gw, int iWidth, int iHeight ) {
        host = gw;
        gameData = gd;
        setSize( iWidth, iHeight );
        portraitImages = new Image[3];
        // Each hero has eight form slots. A slot stays null when its form is neither owned nor
        // affordable, and onPaint then shows "???".
        spriteImages = new Image[gd.heroCount][8];

        for ( int i = 0; i < gd.heroCount; i++ ) {
            // Hero i's portrait file is named after the hero's id, not after the index i.
            portraitImages[i] = GameCanvas.loadImage("/r" + gd.heroes[i].id + ".png");
            // The item in equipment slot 5 of this hero, compared below with each form id.
            currentItem = gd.getItemAt( gd.heroes[i].id, (byte) 5 );
            for ( int j = 0; j < 8; j++ ) {
                // 如果当前佩带的战衣已经是对应形态，或者进化形态已经在数量中生效 ===>
                // 显示进化形态
                if ( (null != currentItem && currentItem.id == (100 + (gd.heroes[i].id << 3))
                        + j)
                        || (gd.itemCounts[(100 + (gd.heroes[i].id << 3))
                                + j] > 0) ) {
                    spriteImages[i][j] = GameCanvas.loadImage("/sprite/l"
                            + ((100 + (gd.heroes[i].id << 3)) + j) + ".bin");
                } else {
                    // Crafting form j needs 2+j of item 91+j, at least one item 90, 10+5j of item
                    // 89 and 1000+1000j of item 0 (money). For j = 3 that is 5 of item 94, 1 of
                    // item 90, 25 of item 89 and 4000 money.
                    boolean enoughStone = gd.itemCounts[91 + j] >= 2 + j;
                    boolean enoughBook = gd.itemCounts[90] > 0;
                    boolean enoughZircon = gd.itemCounts[89] >= 10
                            + (j * 5);
                    boolean enoughMoney = gd.itemCounts[0] >= 1000
                            + (j * 1000);
                    // 打造材料和金钱都足够时也显示进化形态
                    if ( enoughStone && enoughBook && enoughZircon
                            && enoughMoney ) {
                        // Affordable forms are also shown, so the player can see what crafting
                        // would produce.
                        spriteImages[i][j] = GameCanvas.loadImage("/sprite/l"
                                + ((100 + (gd.heroes[i].id << 3)) + j)
                                + ".bin");
                    }
                }
            }
        }

        // 背景
        Sprite.load( "evolubg", null, false, (byte) 0 );
        // Later drawn clipped to 176x70 at the top of the form area.
        background = Sprite.getSprite( "evobg", false ).getIcon();

        // 当前进化形态背景图
        Sprite.load( "compbg", null, false, (byte) 0 );
        // Drawn centred on the screen at the start of every onPaint.
        panelImage = Sprite.getSprite( "componentbg", false ).getIcon();

        // 左右箭头
        Sprite.clearAll();
        Sprite.load( "arrow", null, false, (byte) 0 );
        leftArrow = Sprite.getSprite( "arrowleft", false );
        // The arrows are drawn only in mode 1, and only when there is a form further in that
        // direction.
        rightArrow = Sprite.getSprite( "arrowright", false );

        // 进化图片区域偏移
        panelTop = 50;
        background.getHeight();

        // 文字滚动条初始0
        scrollOffset = 0;
        // 显示区可容纳的行数
        visibleLines = (iHeight - 70 - panelTop
                - GameCanvas.fontHeight - 6 - marginY)
                / lineHeight;
        // 刷新显示内容
        refreshInfo( selectedLevel );
    }

    /**
     * 根据当前选中状态，将进化信息分解成行显示在屏幕上
     *
     * @param iIdx
     *                byte
     */
    private void refreshInfo( byte iIdx ) {
        // Finds form iIdx of the selected hero. For example, hero id 1 with iIdx 2 gives 100 + 8 +
        // 2 = 110.
        currentInfo = Equipment.findById( (byte) ((100 + (gameData.heroes[selectedHero].id << 3))
                + iIdx) );
        // 当前进化信息存在
        if ( currentInfo != null ) {
            // 进化信息，形如【进化形态名】说明：进化形态描述
            message = new StringBuffer( "【" + currentInfo.name + "】" + "说明："
                    + currentInfo.description );
            // The message starts two character widths to the right. messageSpeed counts 20 ticks
            // of at least 50 ms each in onPaint before scrolling begins.
            messageX = GameCanvas.textWidth( "一二" ); // 滚动显示的点
            messageSpeed = 20; // 延迟

            String info;
            // Fetched again so the status text reflects any form applied since the last refresh.
            currentItem = gameData.getItemAt( gameData.heroes[selectedHero].id,
                    (byte) 5 );
            // 当前佩带战衣已经是对应形态 || 进化形态已经在数量中生效 ===> 显示信息
            // 否则显示进化形态打造所需材料
            if ( (currentItem != null && currentItem.id == currentInfo.id)
                    || gameData.itemCounts[currentInfo.id] > 0 ) {
                // An owned copy takes precedence, and the player is told to switch with the left
                // soft key. Otherwise the form is only worn, and the hero's mount name says it is
                // already in that form.
                info = (gameData.itemCounts[currentInfo.id] > 0 ? "【 "
                        + currentInfo.name + "】形态已经准备好，按左功能键即可转换形态！"
                        : Unit.mountNames[gameData.heroes[selectedHero].id] + "已是【 "
                                + currentInfo.name + "】形态！");
            } else {
                // The listed costs use the same formulas as the constructor and tryEvolve, so the
                // text matches what crafting would deduct.
                info = "【 " + currentInfo.name + "】形态" + "\n打造需求：\n" + "" + (2 + iIdx)
                        + "个" + Equipment.findById( (byte) (91 + iIdx) ).name
                        + "\n" + "1" + "本进化天书\n" + (10 + (iIdx * 5)) + "个"
                        + Equipment.findById( (byte) 89 ).name + "\n金钱："
                        + (1000 + (iIdx * 1000)) + "G\n按左功能键开始打造！";
            }
            // 清空当前滚动显示内容
            scrollOffset = 0;
            // 拆分成行
            if ( info == null ) {
                infoLines = null;
            } else {
                Vector lines = new Vector();
                // Wraps the text to the widget width minus three margins. The resulting Vector is
                // copied into an array so that onPaint can index it by scrollOffset.
                GameCanvas.wrapText( lines, info, width - marginX - marginX - marginX );
                infoLines = null;
                infoLines = new String[lines.size()];
                lines.copyInto( infoLines );
            }
        } else {
            // onPaint sees the null message and replaces it with a blank one.
            message = null;
        }
    }

    /**
     * 重置
     */
    public final void release() {
        // Drops image, sprite and text references and clears the sprite cache. onPaint
        // dereferences these arrays, so it must not run after this.
        spriteImages = null;
        portraitImages = null;
        background = null;
        leftArrow = rightArrow = null;
        currentInfo = null;
        message = null;
        currentItem = null;
        Sprite.clearAll();
    }

    public final void onPaint( Graphics g ) {
        // 绘背景
        gameData.paint( g );

        // Shift binds looser than minus, so y0 = (screenHeight - imageHeight - 14) >> 1. For
        // example, a 208 px screen and a 150 px image give 22. Anchor 20 is TOP|LEFT.
        int x0 = (gameData.screenWidth - this.panelImage.getWidth()) >> 1;
        int y0 = (gameData.screenHeight - this.panelImage.getHeight()) - 14 >> 1;
        g.drawImage( this.panelImage, x0, y0, 20 );

        for ( int i = 0; i < gameData.heroCount; i++ ) {
            // Hero cells are 30 px wide with a 4 px gap, so cell i starts 2 + 34i px from the left
            // edge.
            cellX = OptionMenu.offsetX + x + 2 + i * (30 + 4);
            cellY = OptionMenu.offsetY + y + marginY + 15;
            g.setColor( 12902300 );
            g.fillRect( cellX, cellY, 30, 30 );
            g.setColor( 16777215 );
            g.drawRect( cellX - 1, cellY - 1, 30, 30 );
            g.setColor( 19968 );
            g.drawRect( cellX - 2, cellY - 2, 30 + 2, 30 + 2 );
            // Clips to 24x24 so a portrait larger than that is cropped inside the frame. The clip
            // is reset to the full screen straight after.
            g.setClip( cellX + ((30 - portraitImages[i].getWidth()) >> 1) + 1,
                    cellY + 3, 24, 24 );
            g.drawImage( portraitImages[i],
                    cellX + ((30 - portraitImages[i].getWidth()) >> 1) + 1,
                    cellY + 3, 20 );
            g.setClip( 0, 0, gameData.screenWidth, gameData.screenHeight );
        }

        // 进化表示区域背景色
        g.setColor( 11522169 );
        // The fill height matches the visibleLines formula in the constructor, without its margin
        // term.
        g.fillRect( x + OptionMenu.offsetX, OptionMenu.offsetY + panelTop,
                width - 1,
                height - 70 - panelTop
                        - GameCanvas.fontHeight - 6 );
        // 进化表示区域背景画面
        g.setClip( x + OptionMenu.offsetX, OptionMenu.offsetY + panelTop,
                176, 70 );
        g.drawImage( background, x + OptionMenu.offsetX,
                OptionMenu.offsetY + panelTop, 20 );
        g.setClip( 0, 0, gameData.screenWidth, gameData.screenHeight );

        // 进化表示区域边框线
        g.setColor( 16777215 );
        g
                .drawRect( x + OptionMenu.offsetX + 1, OptionMenu.offsetY
                        + panelTop + 1, width - 2,
                        68 );
        g.setColor( 19968 );
        g.drawRect( x + OptionMenu.offsetX, OptionMenu.offsetY + panelTop,
                width - 1, 69 );

        // 进化形象，未知时显示问号
        if ( spriteImages[selectedHero][selectedLevel] != null ) {
            // Centres the sprite horizontally within width and vertically within the 70 px band.
            // (70 - h >> 1) parses as (70 - h) >> 1.
            g.drawImage( spriteImages[selectedHero][selectedLevel],
                    x + OptionMenu.offsetX
                            + ((width - spriteImages[selectedHero][selectedLevel].getWidth()) >> 1),
                    OptionMenu.offsetY
                            + panelTop
                            + (70 - spriteImages[selectedHero][selectedLevel].getHeight() >> 1),
                    20 );
        } else {
            // Anchor 17 is TOP|HCENTER, so the question marks centre on width/2.
            GameCanvas.drawText( "???", x + OptionMenu.offsetX + (width >> 1),
                    OptionMenu.offsetY + panelTop
                            + (70 - GameCanvas.fontHeight >> 1),
                    16312064, 10438694, 17, g );
        }

        // 进阶人物的待选进化形象闪烁效果 按闪烁时间来控制显示
        if ( mode == 1 ) {
            // animTick only advances in onKey and cycles through 0 to 16. The selection corners
            // therefore blink as keys are pressed, visible while it is below 8.
            if ( animTick < 8 ) {
                Widget.drawCorners( x + OptionMenu.offsetX + (width >> 1) - (44 >> 1),
                        OptionMenu.offsetY + panelTop + 12, x
                                + OptionMenu.offsetX + (width >> 1) + (44 >> 1),
                        OptionMenu.offsetY + panelTop + 58, 16711935, g );
            }
        }

        if ( mode == 1 ) {
            // 进阶人物的待选进化形象切换效果 控制"左右"键的箭头显示
            if ( selectedLevel != 0 ) {
                // No left arrow on form 0 and no right arrow on form 7, matching the limits onKey
                // enforces.
                leftArrow.paint( OptionMenu.offsetX + 4 + 14,
                        OptionMenu.offsetY + panelTop + 40, g );
            }
            if ( selectedLevel != 7 ) {
                rightArrow.paint( OptionMenu.offsetX + width - 4 - 14,
                        OptionMenu.offsetY + panelTop + 40, g );
            }
        }

        // 清理区域
        g.setClip( 0, 0, gameData.screenWidth, gameData.screenHeight );

        // 进化描述区背景板
        g.setColor( 11522169 );
        // The description panel starts one pixel below the 70 px form band.
        g.fillRect( x + OptionMenu.offsetX, OptionMenu.offsetY + panelTop
                + 70 + 1, width - 1,
                height - 70 - panelTop
                        - GameCanvas.fontHeight - 7 );
        g.setColor( 16777215 );
        g.drawRect( x + OptionMenu.offsetX + 1, OptionMenu.offsetY + panelTop
                + 70 + 2, width - 2,
                height - 70 - panelTop
                        - GameCanvas.fontHeight - 6 );
        g.setColor( 19968 );
        g.drawRect( x + OptionMenu.offsetX, OptionMenu.offsetY + panelTop
                + 70 + 1, width - 1,
                height - 70 - panelTop
                        - GameCanvas.fontHeight - 7 );
        // 清理区域
        g.setClip( 0, 0, gameData.screenWidth, gameData.screenHeight );

        // 进化描述，可能有多行
        if ( infoLines != null ) {
            // Text starts below the form band, inset by marginY.
            labelY = OptionMenu.offsetY + panelTop
                    + 70 + marginY;
            // Draws at most visibleLines rows starting at scrollOffset, and stops early at the end
            // of the array.
            for ( int i = scrollOffset; i < scrollOffset + visibleLines
                    && i < infoLines.length; i++ ) {
                GameCanvas.drawText( infoLines[i], x + OptionMenu.offsetX + marginX,
                        labelY, 16777215, 2036747, 20, g );
                labelY += lineHeight;
            }
            // 显示区内只能显示部分文字，显示滚动条
            if ( visibleLines < infoLines.length ) {
                // 滚动条背景板
                g.setColor( 16777215 );
                g.fillRect( x + OptionMenu.offsetX + width - 8 - 8, OptionMenu.offsetY
                        + panelTop + 70 + 7, 6,
                        visibleLines * lineHeight );

                g.setColor( 2236962 );
                // 滚动条位置
                g.drawRect( x + OptionMenu.offsetX + width - 8 - 7, OptionMenu.offsetY
                        + panelTop + 70 + 7 + 1
                        + ((visibleLines * lineHeight + 1) * scrollOffset)
                        / infoLines.length, 4,
                        ((visibleLines * lineHeight + 1) * visibleLines)
                                / infoLines.length );
                g.setColor( 9351768 );
                g.fillRect( x + OptionMenu.offsetX + width - 8 - 7, OptionMenu.offsetY
                        + panelTop + 70 + 7 + 1
                        + ((visibleLines * lineHeight + 1) * scrollOffset)
                        / infoLines.length, 4,
                        ((visibleLines * lineHeight + 1) * visibleLines)
                                / infoLines.length );
            }
        }
        // 清理区域
        g.setClip( 0, 0, gameData.screenWidth, gameData.screenHeight );

        // 移动信息显示区
        g.setColor( 9351768 );
        g.fillRect( x + OptionMenu.offsetX, OptionMenu.offsetY + height
                - GameCanvas.fontHeight - 4, width - 1, GameCanvas.fontHeight + 3 );
        g.setColor( 16777215 );
        g.drawRect( x + OptionMenu.offsetX + 1, OptionMenu.offsetY + height
                - GameCanvas.fontHeight - 3, width - 2, GameCanvas.fontHeight + 2 );
        g.setColor( 19968 );
        g.drawRect( x + OptionMenu.offsetX, OptionMenu.offsetY + height
                - GameCanvas.fontHeight - 4, width - 1, GameCanvas.fontHeight + 3 );

        // A null message is rebuilt from the current form. A message shortened to five characters
        // or fewer by scrolling is rebuilt too, which makes the ticker loop.
        if ( message == null ) {
            if ( currentInfo != null ) {
                message = new StringBuffer( "【" + currentInfo.name + "】"
                        + "说明：" + currentInfo.description );
            } else {
                message = new StringBuffer( "  " );
            }
            messageX = GameCanvas.textWidth( "一二" );
            messageSpeed = 20;
        } else if ( message.toString().length() <= 5 ) {
            message = null;
            if ( currentInfo != null ) {
                message = new StringBuffer( "【" + currentInfo.name + "】"
                        + "说明：" + currentInfo.description );
            } else {
                message = new StringBuffer( "  " );
            }
            messageX = GameCanvas.textWidth( "一二" );
            messageSpeed = 20;
        }
        // Clips to the bottom strip so text moving left is cut off at the panel edges.
        g.setClip( x + OptionMenu.offsetX + 3, OptionMenu.offsetY + height
                - GameCanvas.fontHeight - 4, width - 4, GameCanvas.fontHeight + 4 );
        if ( message != null ) {
            // Drawn one character width left of the inset plus messageX, so the first character
            // slides out past the clip edge.
            GameCanvas.drawText( message.toString(),
                    x + OptionMenu.offsetX + 3 - GameCanvas.textWidth( "一" ) + messageX,
                    OptionMenu.offsetY + height - GameCanvas.fontHeight - 2, 16777215, 0,
                    20, g );
        }
        // 清理区域
        g.setClip( 0, 0, gameData.screenWidth, gameData.screenHeight );

        // 文字滚动
        if ( (System.currentTimeMillis() - lastTime) > 50 ) {
            // At most once per 50 ms, the start delay is counted down first, and only then does
            // the text move left 1 px.
            lastTime = System.currentTimeMillis();
            if ( messageSpeed > 0 ) {
                messageSpeed--;
            } else {
                messageX--;
            }
        }
        // When the first character has fully scrolled out, it is deleted and messageX is reset to
        // one character width. The string therefore advances one character at a time. message is
        // never null here because it is rebuilt above.
        if ( messageX <= 0 ) {
            messageX = GameCanvas.textWidth( "一" );
            message.delete( 0, 1 );
        }

        // Recomputes the selected hero's cell to draw its highlight over the frames painted
        // earlier.
        cellX = OptionMenu.offsetX + x + 2 + selectedHero * (30 + 4);
        cellY = OptionMenu.offsetY + y + marginY + 15;
        g.setColor( 12902300 );
        g.drawLine( cellX - 1, cellY + 29, cellX + 29 + 2 - 1, cellY + 29 );
        g.drawLine( cellX - 1, cellY + 29 + 1, cellX + 29 + 2 - 1,
                cellY + 29 + 1 );
        g.setColor( 16777215 );
        g.drawLine( cellX - 1, cellY + 29, cellX - 1, cellY + 29 );
        g.drawLine( cellX - 1, cellY + 29 + 1, cellX - 1, cellY + 29 + 1 );
        // In hero-selection mode, the selected cell gets a filled background and its portrait is
        // redrawn on top.
        if ( mode == 0 ) {
            g.setColor( 9351768 );
            g.fillRect( cellX, cellY, 29 + 1, 29 + 2 );
            g.setColor( 16777215 );
            g.drawLine( cellX - 1, cellY + 29, cellX - 1, cellY + 29 );

            g.setClip( cellX + ((30 - portraitImages[selectedHero].getWidth()) >> 1),
                    cellY + 2, 24, 24 );
            g.drawImage(
                    portraitImages[selectedHero],
                    cellX + ((30 - portraitImages[selectedHero].getWidth()) >> 1),
                    cellY + 2, 20 );
            g.setClip( 0, 0, gameData.screenWidth, gameData.screenHeight );
        }

        // Parsed as (screenWidth - titleWidth) >> 1, which centres the title horizontally.
        GameCanvas.drawText( "进   化", gameData.screenWidth - GameCanvas.textWidth( "进   化" ) >> 1,
                OptionMenu.offsetY - 2, 3355443, 16777215, 20, g );
    }

    /**
     * 按"左"：转换已有形态，或弹出对话框确认是否打造
     */
    final void tryEvolve() {
        // Nothing happens until a form is selected with the down key.
        if ( mode == 0 ) {
            return;
        }
        // 已装备该形态，或者已拥有该形态 ===> 直接转换形态
        currentItem = gameData.getItemAt( gameData.heroes[selectedHero].id,
                (byte) 5 );
        // Same test as refreshInfo. A form that is worn but has no owned copy only returns.
        if ( (currentItem != null && currentItem.id == currentInfo.id)
                || gameData.itemCounts[currentInfo.id] > 0 ) {
            if ( gameData.itemCounts[currentInfo.id] > 0 ) {
                // Switching needs an owned copy, counted in itemCounts under the form id.
                gameData.applyItem( gameData.heroes[selectedHero].id,
                        currentInfo.id );
                Template.showText( "恭喜您，成功转换  【" + currentInfo.name + "】 形态！", 3, (byte) 0, (byte) 1,
                        (byte) 0, host, true, OptionMenu.refWidth, OptionMenu.refHeight );
                // 刷新显示内容
                refreshInfo( selectedLevel );
            }
            return;
        } else if ( (gameData.itemCounts[91 + selectedLevel] >= 2 + selectedLevel
                && gameData.itemCounts[90] > 0
                && gameData.itemCounts[89] >= 10 + 5 * selectedLevel && gameData.itemCounts[0] >= 1000 + selectedLevel * 1000) ) {
            // Reached only when every cost from the constructor's formula is met for
            // selectedLevel.
            String str = "是否要打造【" + currentInfo.name + "】形态？打造材料将被消耗掉。请按左功能键确定继续，按右功能键返回。";
            boolean ok = Template.showText(str, 5,
                    (byte) 0, (byte) 1, (byte) 0,
                    host, true, OptionMenu.refWidth, OptionMenu.refHeight );
            // Per the dialog text, a true result means the left soft key confirmed.
            if ( ok ) { // 按左键，确定继续
                // 扣除打造材料和金钱
                gameData.itemCounts[91 + selectedLevel] -= 2 + selectedLevel;
                gameData.itemCounts[90]--;
                gameData.itemCounts[89] -= 10 + 5 * selectedLevel;
                gameData.itemCounts[0] -= 1000 + selectedLevel * 1000;
                // One copy is added, then applied to the hero, so the form is both owned and worn.
                gameData.addItems( currentInfo.id, 1 );
                gameData.applyItem( gameData.heroes[selectedHero].id,
                        currentInfo.id );

                Template.showText("恭喜您，成功打造出  【" + currentInfo.name + "】 形态！并且可以随时转换已有形态！",
                        3, (byte) 0, (byte) 1, (byte) 0, host,
                        true, OptionMenu.refWidth, OptionMenu.refHeight );
                // 刷新显示内容
                refreshInfo( selectedLevel );
                // 刷新进化形态图
                for ( int j = 0; j < 8; j++ ) {
                    if ( (currentItem != null && currentItem.id == (100 + (gameData.heroes[selectedHero].id << 3))
                            + j) ) {
                        spriteImages[selectedHero][j] = GameCanvas.loadImage("/sprite/l"
                                + ((100 + (gameData.heroes[selectedHero].id << 3)) + j)
                                + ".bin");
                    }
                }
                return;
            } else {
                return;
            }
        }

        // Reached when the form is neither owned nor affordable.
        Template.showText("对不起，打造【" + currentInfo.name + "】"
                + " 形态的条件不足，暂时不能进化，请再努力满足进化条件！", 3, (byte) 0, (byte) 1,
                (byte) 0, host, true, OptionMenu.refWidth, OptionMenu.refHeight );
    }

    /**
     * 处理按键
     *
     * @param c
     *                int
     */
    public final void onKey( int c ) {
        // 动画
        if ( ++animTick > 16 ) {
            // Keeps animTick cycling through 0 to 16, which drives the selection-corner blink in
            // onPaint.
            animTick = 0;
        }
        // Held-key repeats are ignored, so each press moves at most one step.
        if ( isRepeat( c ) ) {
            return;
        }
        // Key codes: 1 up, 2 down, 4 left, 8 right. Any other code returns without refreshing.
        if ( c == 1 ) { // 上
            // Up returns to hero selection only once the text is scrolled to the top, and resets
            // the form to 0. Otherwise it scrolls the text up.
            if ( mode > 0 && scrollOffset == 0 ) {
                // 当前是选中形态，退到选中人物
                mode--;
                selectedLevel = 0;
            } else {
                // 否则文字滚动
                if ( scrollOffset > 0 )
                    scrollOffset--;

                return;
            }
        } else if ( c == 2 ) { // 下
            // 当前是选中人物，进到选中形态
            if ( mode <= 0 ) {
                mode++;
                return;
            }
            // Scrolling down stops when the last line is visible. The text is unchanged, so
            // refreshInfo is skipped.
            if ( scrollOffset < infoLines.length - visibleLines ) {
                scrollOffset++;
                return;
            }
            return;
        } else if ( c == 4 ) { // 左
            // mode==0:仍然选中人物
            if ( mode == 0 && selectedHero > 0 ) {
                // In mode 0, left and right change the hero, clamped to the range 0 to heroCount -
                // 1. In mode 1 they change the form, clamped to 0 to 7.
                selectedHero--;
            } else if ( mode == 1 && selectedLevel > 0 ) {
                selectedLevel--;
            }
        } else if ( c == 8 ) { // 右
            // mode==0:仍然选中人物
            if ( mode == 0 && selectedHero < gameData.heroCount - 1 ) {
                selectedHero++;
            } else if ( mode == 1 && selectedLevel < 7 ) {
                selectedLevel++;
            }
        } else {
            return;
        }
        // Rebuilds the text for the new selection, which also resets scrollOffset to 0.
        refreshInfo( selectedLevel );
    }
}

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class OptionMenu extends Widget {
    private String[] lines; 
    private String[] items; 
    private Image[] icons; 
    private byte[] codes; 
    private boolean[] disabled; 
    private int visibleCount; 
    private int selected; 
    private int scrollTop; 
    private int rowHeight = GameCanvas.fontHeight + 2; 
    private int iconGap; 
    

    private GameCanvas canvas;

    
    public static int refWidth = 176, refHeight = 208;
    public static int offsetX = 0,offsetY=0;
    
    
    
//>>>>>>>>>>>>>>> 帮助菜单编辑属性
    private boolean pictureMode = false;
    private Image[] frameImages;
    private int scrollOffset;     
    private boolean scrollForward = true;   
    private int[] rowTops;
//<<<<<<<<<<<<<<<
    
    
    
    
    public OptionMenu(int width,
                        int visibleCount,
                        String title,
                        String[] items,
                        Image[] icons,
                        byte[] codes,
                        GameCanvas canvas,
                        Renderable screen,
                        Widget parent) {
        
    	this.canvas = canvas;
      // offsetX and offsetY are static and shared by every menu; they centre a 176x208 layout on
      // larger screens and stay 0 otherwise.
      if (canvas.getWidth() > refWidth){
      	offsetX = (canvas.getWidth() - refWidth)>>1;
      }
      if (canvas.getHeight() > refHeight){
      	offsetY = (canvas.getHeight() - refHeight)>>1;
      }
    	
        this.visibleCount = visibleCount;

        // Height is visibleCount rows plus top and bottom margins plus a 1-pixel border on each
        // side.
        setSize(width, visibleCount * rowHeight + (Widget.marginY << 1) + 2);
        setPosition (GameCanvas.getScreenWidth() - this.width >> 1,
        		GameCanvas.getScreenHeight() - height >> 1);
        
        initItems(title, items, icons, codes);
        
        
        // 如果内容不足一页，则收缩高度，不然空着不好看
        if (items.length + lines.length < visibleCount) {
            int count = items.length + lines.length;
            setSize(this.width, count * rowHeight + (Widget.marginY << 1) + 2);
            setPosition(x, GameCanvas.getScreenHeight() - height >> 1 );
        }
        //正常模式
        pictureMode = false;
    }
    
    
    /**
     * 帮助菜单专用构造函数
     */
    public OptionMenu(int x,int y,int width,int height, String title, String[] items, 
    		byte[] codes, GameCanvas canvas, boolean pictureMode, Image[] images, Renderable screen, Widget parent){
        
    	this.canvas = canvas;
        if (canvas.getWidth() > refWidth){
        	offsetX = (canvas.getWidth() - refWidth)>>1;
        }
        if (canvas.getHeight() > refHeight){
        	offsetY = (canvas.getHeight() - refHeight)>>1;
        }
        
    	this.setSize(width, height);
        this.setPosition(0, 0);    	 
        
        initItems(null, items, null, codes);
        
        rowHeight = 12;
        // Rows are fixed at 12 px here, so the row count comes from the given height rather than
        // from the font.
        visibleCount = (height - (Widget.marginY<<1) - 2)/rowHeight - lines.length;//帮助菜单跟一般的菜单不一样，保留边框 

        this.pictureMode = true;
        this.frameImages = images;
    }
    
    

    private void initItems(String title, String[] items, Image[] icons, byte[] codes) {
        if(title != null) {
            Vector v = new Vector();
            GameCanvas.wrapText(v, title, width - Widget.marginX - 2);
            lines = new String[v.size()];
            v.copyInto(lines);
        } else {
            lines = new String[0];
        }
        
        // Only trailing "-" entries are dropped; inner ones stay. {"A","-","B","-"} keeps 3 items,
        // and an all-"-" array keeps 1.
        int validNum = 1;
        for (int i = 0; i < items.length; i++){
        	if (!"-".equals(items[i]))
        		validNum = i + 1;
        }
        this.items = new String[validNum];
        for(int j = 0; j < validNum; j++) {
        	this.items[j] = items[j];
        }
        this.icons = icons;
        
        this.codes = codes;
        
        if(icons != null) {
            // Every icon is taken to be as wide as icons[0]; the text starts 2 px after it.
            iconGap = icons[0].getWidth() + 1 + 1;
        } else {
            iconGap = 1;
        }
    }
    
    
    public final void onKey(int key) {
    	
        if(isRepeat(key)) return;
        // Key 1 moves up and wraps to the last item, scrolling so the final page is shown; key 2
        // moves down and wraps to the top.
        if(key == 1) { 
            selected--;
            if(selected < 0) {
                selected = items.length - 1;
                if(visibleCount < items.length) {
                    scrollTop = items.length - visibleCount;
                }
            } else if(scrollTop > selected) {
                scrollTop--;
            }
            // Restart the marquee for the newly selected item.
            scrollOffset = 0;
            scrollForward = true;
        } else if(key == 2) { 
            selected++;
            if(selected >= items.length) {
                selected = 0;
                scrollTop = 0;
            } else if(selected >= scrollTop + visibleCount) {
                scrollTop++;
            }
            scrollOffset = 0;
            scrollForward = true;
        }
    }
    
    
    public final int getSelectedIndex() {
        // -2 marks a disabled item, distinct from -1, which means no codes or the right soft key.
        if(disabled != null && disabled[selected]) return -2; 
        return selected;
    }
    
    
    public final int getSelectedCode() {
        if(codes != null && codes.length > 0) {
            if(disabled != null && disabled[selected]) return -2;
            return codes[selected];
        } else {
            return -1;
        }
    }
    

    
    public final void setItem(String item, int index) {
        if (index >= 0 && index < items.length)
            items[index] = item;
    }
    
    public final void setDisabled(boolean[] disabled) {
        this.disabled = disabled;
    }
    
    
    public final void release(){
        frameImages = null;
        icons = null;
    }
    
    
    public final void onPaint(Graphics g) {
        // draw frame of the whole menu
    	if (!pictureMode)
    		Widget.drawFrame(x, y, width, height, g);

        // draw inner rectangle and items
        int x = this.x + (pictureMode?0:(1 + Widget.marginX));
        int y = this.y + (pictureMode?0:(1 + Widget.marginY));
        int w = width - (Widget.marginX << 1) - 2;
        int h = height -  (Widget.marginY << 1) - 2;

        // Same as items.length > visibleCount.
        boolean showScrollBar = items.length + lines.length > visibleCount+lines.length;
        // sbWidth here accounts for scroll bar width plus small gap between it
        // and the items.
        int sbX = x + w - 3 + 1;
        int sbY = y + lines.length * rowHeight;
        int sbHeight = h - lines.length * rowHeight;
        // Text area width, narrowed by the 3-pixel scroll bar and its gap when the bar is shown.
        int sbWidth = showScrollBar ? w - 3 - 2 : w - 1;
        
        
        int topX = 0 ;
        int topY = 0 ;
        if (pictureMode){
        	//hardcode
        	  topX = (width -GameCanvas.textWidth("一  二")) >> 1;
        	  topY = (frameImages[0].getHeight() - GameCanvas.font.getHeight()) >> 1;
        }

        if(this.icons != null) {
            sbWidth -= this.icons[0].getWidth() + 1;
        }
        
        // draw title
        for(int i=0; i<lines.length; i++) {
            int centerX = this.x + (width >> 1);
            int textY = y + 1;
            // white outline, then the text on top
            g.setColor(0x00ffffff);
            g.drawString(lines[i], centerX - 1, textY, Graphics.HCENTER | Graphics.TOP);
            g.drawString(lines[i], centerX, textY - 1, Graphics.HCENTER | Graphics.TOP);
            g.drawString(lines[i], centerX + 1, textY, Graphics.HCENTER | Graphics.TOP);
            g.drawString(lines[i], centerX + 1, textY + 1, Graphics.HCENTER | Graphics.TOP);
            g.setColor(0x001f140b);
            g.drawString(lines[i], centerX, textY, Graphics.HCENTER | Graphics.TOP);

            y += rowHeight;
        }
        
        //由于基于layout,需要使item有map，
        if (rowTops == null)
            rowTops = new int[visibleCount];
        
        for(int i=scrollTop; i<scrollTop+visibleCount && i<items.length; ++i) {
            // Empty strings are spacers: they take a row of height but draw nothing and get no
            // rowTops entry.
            if ("".equals(items[i])){
            	 y += pictureMode ? rowHeight + 10 : rowHeight;
            	 continue;
            }
                    	
            if(this.icons != null) {
                g.setClip(x, y, this.icons[i].getWidth(), this.icons[i].getHeight());
                g.drawImage(this.icons[i],//图像对象
                        x,
                        y + (this.icons[i].getHeight() >> 1),//目标左上角坐标
                        Graphics.LEFT | Graphics.VCENTER);//参考点
            }
            if(!pictureMode)
            	g.setClip(x + iconGap, y, sbWidth, rowHeight);
            else
            	g.setClip(x + iconGap, y, sbWidth + 12, 22);
            rowTops[i-scrollTop] = y;
            
            if(i == selected) {
            	if (!pictureMode){
            		//画反转背景
            		g.setColor(0x00c4df9c);
            		g.fillRect(x + iconGap, y, sbWidth, rowHeight);
            		g.setColor(0x00000000);
            	} else {
            		//画“帮助”标题的边框
            		g.drawImage(frameImages[1], 0, y, 20);
            		// In picture mode each drawn row advances 10 extra pixels, making it rowHeight
            		// + 10 = 22 tall to match the 22-pixel clip; the frame and text are drawn at y
            		// - 10 to stay at the row top.
            		y = y+10;
            	}
                
            	//判断选项长度是否超出orz
                int stringWidth = GameCanvas.font.stringWidth(items[i]);
                // Marquee for items wider than the text area: the offset moves 2 px per paint and
                // reverses past +10 or below -(exceed + 10). Example: width 120, sbWidth 100
                // bounces between 12 and -32.
                int exceed = stringWidth - sbWidth;
                if (exceed > 0) {
                    if (scrollForward)
                        scrollOffset -= 2;
                    else
                        scrollOffset += 2;
                    if (scrollOffset > 10 ||
                        scrollOffset < -exceed - 10)
                        scrollForward = !scrollForward;
                }
                if(disabled != null && disabled[i]) {
                	if (!pictureMode){
                		g.setColor(0x00999999);
                		GameCanvas.drawText(items[i], x + iconGap + scrollOffset, y + 1, 0x00ffffff, 0x00000000, 20, g);
                	} else {
                		g.setColor(0x00004e00);
                		g.drawImage(frameImages[0], x, y - 10, 20);
                		GameCanvas.drawText(items[i], x + topX, y - 10 + topY, 0x00ffffff, 0x00000000, 20, g);
                	}
                } else {
                	if (!pictureMode){
                		g.setColor(0x00004e00);
                		GameCanvas.drawText(items[i], x + iconGap + scrollOffset, y , 0x00ffffff, 0x00000000, 20, g);
                	} else {
                		g.setColor(0x00004e00);
                		g.drawImage(frameImages[1], x, y - 10, 20);
                		GameCanvas.drawText(items[i], x + topX, y - 10 + topY, 0x00ffffff, 0x00000000, 20, g);
                	}
                	
                }
            } else {
            	if (pictureMode)
            		y = y+10;
            	
                if(disabled != null && disabled[i]) {
                	if (!pictureMode){
	                	g.setColor(0x00004e00);
	                    GameCanvas.drawText(items[i], x + iconGap, y, 0x00000000, 0x00ffffff, 20, g);
                	} else {
                		g.setColor(0x00004e00);
                		g.drawImage(frameImages[0], x, y - 10, 20);
                		GameCanvas.drawText(items[i], x + topX, y - 10 + topY, 0x00333333, 0x00ffffff, 20, g);
                	}
                } else {
                	if (!pictureMode){
                		g.setColor(0x00000000);
                		GameCanvas.drawText(items[i], x + iconGap, y+1, 0x00000000, 0x00ffffff, 20, g);
                	} else {
                		g.setColor(0x00000000);
                		g.drawImage(frameImages[0], x, y - 10, 20);
                		GameCanvas.drawText(items[i], x + topX, y - 10 + topY, 0x00333333, 0x00ffffff, 20, g);
                	}	
                }
            }

            y += rowHeight;
        }

        // 恢复裁剪区域
        g.setClip(0, 0, GameCanvas.getScreenWidth(), GameCanvas.getScreenHeight());

        if(showScrollBar) {
            //画滚动条
            int scrollHeight = (sbHeight - 2) * 10000 / items.length / 10000;
        	int offSet = (sbHeight - 2) % items.length;
            g.setColor(0x00333333);
            g.fillRect(sbX, sbY, 3, sbHeight);
            g.setColor(0x00888888);
            g.fillRect(sbX + 1, sbY + 1 + selected * scrollHeight, 1, scrollHeight + offSet); 
        }
    }
    
    
    
    
    
    /**
     * 创建一个模态option菜单，并阻塞直到用户做出选择
     * @param codeOrIndex true = return code, false = return index
     * @return 如果按的是左软键，返回code或者编号，如何右软键则无效
     */
    public static byte runSelect(boolean codeOrIndex, OptionMenu menu, GameCanvas canvas) {
        canvas.pushWidget(menu);
        byte softkeyLeft = menu.getLeftKey();
        byte softkeyRight = menu.getRightKey();
        canvas.setBackground(canvas.snapshot());
        
        while (true) {
            int key;
                key = canvas.pollKey();

            // -1: no soft key; 25: left soft key; 16: fire; 64: right soft key
            if (softkeyLeft != -1 && (key == 25 || key == 16)) {
                // left
                canvas.popWidget();
                // The cast to byte keeps -1 and -2; indexes or codes above 127 wrap to negative
                // values.
                return (byte) (codeOrIndex ? menu.getSelectedCode() : menu.getSelectedIndex());
            } else if (softkeyRight != -1 && key == 64) {
                // right
                canvas.popWidget();
                return (byte) -1;
            } else {
                menu.onKey(key);

                canvas.repaintNow();
            }
            try{
            // Polling pace, about 50 key checks and repaints per second.
            Thread.sleep (20);
            }catch(Exception e)
            {
            	e.printStackTrace();
            }
            
        }
    }


    /**
     * 带提示语的runSelect
     */
    public static byte runSelectWithHint(boolean codeOrIndex, OptionMenu menu, String[] hints, GameCanvas canvas, GameMain app) {
        ListView listView = new ListView(canvas, refWidth, refHeight, app);
        
        int old = menu.selected;
        // hints is indexed by the selected item, so it needs an entry for every item.
        listView.setText (hints[old], 4);
        // The hint panel sits just below the menu's height, inside the centred reference area.
        listView.setPosition(offsetX, offsetY + menu.height);
        listView.invalidate(true);
        canvas.pushWidget(listView);
        canvas.setBackground(canvas.snapshot());
        canvas.repaintNow();
        // The menu is a child of the list view, so leaving pops two widgets.
        listView.addChild(menu);

        byte softkeyLeft = menu.getLeftKey();
        byte softkeyRight = menu.getRightKey();

        while (true) {
            int key;
                key = canvas.pollKey();

            // -1: no soft key; 25: left soft key; 16: fire; 64: right soft key
            if (softkeyLeft != -1 && (key == 25 || key == 16)) {
                // left
                canvas.popWidget(); // menu
                canvas.popWidget(); // listview
                return (byte) (codeOrIndex ? menu.getSelectedCode() : menu.getSelectedIndex());
            } else if (softkeyRight != -1 && key == 64) {
                // right
                canvas.popWidget(); // menu
                canvas.popWidget(); // listview
                return -1;
            } else {
                menu.onKey(key);

                int sel = menu.selected;
                // The hint is reset only on a change of selection, not on every poll.
                if (sel != old) {
                    old = sel;
                    listView.setText (hints[old], 4);
                    listView.invalidate(true);
                }

                canvas.repaintNow();
            }
            
            try{
            Thread.sleep (20);
            }catch(Exception e){
                e.printStackTrace();
            }
        }
    }
}

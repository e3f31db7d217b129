/*
 * Keeps a static table of skill templates keyed by id, each parsed positionally from string fields
 * read out of the "/s.dat" StringTable. loadFor registers every positive skill id a unit holds,
 * and get, getLabel and getMpCostText then look templates up, so registration must come first or
 * the lookups fail on a null table. A template can load an effect sprite for itself and step that
 * sprite's animation with tick. The showText methods are blocking dialogs: they push a ListView
 * onto the canvas, poll keys every 20 ms and pop the view on confirm or cancel.
 */
import java.util.Hashtable;

public class Template	
{
	
	private static Hashtable templates;
	
	byte id;
	byte category; 
	byte variant;
	short mpCost;
	short range;
	byte size;
	byte kind;
	byte flag;
	byte count;
	byte speed;
	String label;	
	Sprite sprite;
	long delayMs;
	private long lastTick;
	private byte frame;
	
	private static Hashtable cache;
	byte setId = 0;
	
	/**
	 * The info_ array needs at least 14 entries; a malformed number throws NumberFormatException,
	 * which register catches, so that id is then not registered.
	 */
	private Template(byte id_, String[] info_)
	{
		this.id       = id_;
		this.label    = info_[0];
		this.category = Byte.parseByte(info_[2]);
		this.variant  = Byte.parseByte(info_[3]);
		this.size     = Byte.parseByte(info_[4]);
		this.mpCost   = Short.parseShort(info_[5]);
		this.flag     = Byte.parseByte(info_[6]);
		this.frame    = Byte.parseByte(info_[7]);
		this.speed    = Byte.parseByte(info_[8]);
		Byte.parseByte(info_[9]);
		this.range    = Short.parseShort(info_[10]);
		this.kind     = Byte.parseByte(info_[11]);		
		// The table gives seconds, so a value of 3 becomes 3000 ms.
		this.delayMs  = Byte.parseByte(info_[12])*1000;
		this.count    = Byte.parseByte(info_[13]);
	}
	
	/** Advances the sprite animation at most once every 90 ms. **/
	final void tick() 
	{
		long ms=System.currentTimeMillis();
		// The first call only seeds the time, so the first frame advance comes at least 90 ms
		// later.
		if(lastTick==0)	lastTick = ms;
		if(ms-lastTick >=90)
		{
			lastTick = ms;
			sprite.advanceFrame();
		}
	}
	
	final void loadSprite()
	{		
		if(cache==null) cache = new Hashtable();	
		String key="ef"+id;
		// Later checks override earlier ones: kind 2, variant 0, flag 0 ends on "ef40", and any
		// variant 1 with kind 0 ends on "ef18".
		if((this.kind!=0 && this.variant==1))
			key="ef18";
		
		if((this.kind==2&& this.variant==0 && this.flag==0))
			key="ef40";
		
		if((this.kind==1 && this.variant==0 && this.flag==0))
			key="ef45";
	
		if(this.kind==0 && this.variant==1)
			key="ef18";

		// When flag is not 1 and kind is 0, no sprite is loaded and the field keeps its previous
		// value.
		if(this.flag==1 || this.kind!=0)
		{
			Sprite.load(key,cache,false,setId);
			sprite  = ((Sprite)cache.get(key+"_0"));
		}
		// A frame of -1 stands for the sprite's last frame.
		if(frame==-1 && sprite!=null)
			frame = (byte)(sprite.frameCount-1);
		// The template keeps its own sprite reference, so the shared cache can be emptied and each
		// load starts fresh.
		cache.clear();	
	}
	
	static void clearAll()
	{
		if(templates!=null)
		{
			templates.clear();
			templates = null;
		}
	}

	static StringTable loadTable() 
	{
		StringTable est=null;
	    try
	    {
			est = new StringTable("/s.dat");
	    } catch(Exception e) { e.printStackTrace(); }
		return est;
	}	

	static void loadFor(Unit unit, StringTable st) 
	{		
		byte[] skills = unit.skills;
		for(int i=0;i<skills.length;i++)
		{
			if(skills[i]>0)	
			{
				String[] fields = st.getStrings(skills[i]+"");		
				register(skills[i], fields);				
			}
		}
	}
	
	static void register(byte id_, String[] info_)
	{			
		try	
		{			
			if(templates==null)
			templates = new Hashtable();
			Byte ib =new Byte(id_);	
			// The first registration of an id wins; later calls with the same id are ignored.
			if(templates.containsKey(ib))
				return;
			Template  tmp = new Template(id_,info_);		
			templates.put(ib,tmp);
		}catch(Exception e){e.printStackTrace();}			
	}
	
	static Template get(byte id)
	{
		// Id 0 means an empty skill slot, matching loadFor, which skips ids of zero or less.
		if(id==0) return null;
		return (Template)templates.get(new Byte(id));
	}	
	
	static String getLabel(byte id)
	{
		Template tmp = (Template)templates.get(new Byte(id));
		// The id must already be registered, otherwise tmp is null and this throws.
		return tmp.label;
	}
	
	static String getMpCostText(byte id)
	{
		Template tmp = (Template)templates.get(new Byte(id));
		return ""+tmp.mpCost;
	}
	
	public Template()
	{
	}
	
	/**
	 * Shows the text over five lines, centred vertically, and blocks until key 25 or 16 (returns
	 * true) or key 64 (returns false).
	 */
	public static boolean showText(String text, int lines,byte typeConfirm,byte typeClose,
			byte ml, GameCanvas gc, boolean focus) 
	{
		ListView t = new ListView(gc);
		t.setText(text, 5);
		t.setPosition(t.getX(), 
				(GameCanvas.getScreenHeight()-t.getHeight())>>1);
		t.setKeys((byte)0,(byte)0);
		gc.pushWidget(t);	
		int k;
		// keys 25 and 16 confirm, 64 cancels
		while((k=gc.pollKey())!=25 && 
				k!=16)
		{
			if(k==64)
			{
				gc.popWidget();
				return false;
			}
			t.onKey(k);
			gc.repaint();
			try{Thread.sleep(20);}catch(Exception e){e.printStackTrace();}
		}
		gc.popWidget();
		return true;
	}	
	
	public static boolean showText(String text, int lines,
			byte okKey,byte cancelKey,byte ml, GameCanvas gc,boolean focus,int w,int h) 
	{
		ListView t = new ListView(gc,w,h);
		t.setText(text, lines);
		t.setPosition((GameCanvas.getScreenWidth()-w)>>1, 
				(GameCanvas.getScreenHeight()-t.getHeight())>>1);
		t.setKeys(okKey,cancelKey);
		gc.pushWidget(t);	
		// With focus set, the current screen receives the dialog's events.
		if(focus)
		gc.getTopWidget().setListener((ScreenListener) gc.getScreen());
		int k;
		while(true)
		{
			k=gc.pollKey();
			// An okKey of -1 disables confirming, and key 16 confirms only when okKey is not 3.
			if(okKey!=-1 && 
					(k==25				
					|| (k==16 && okKey!=3)))
			{	
				gc.popWidget();
				return true;
			}			
			// A cancelKey of -1 disables cancelling; with both set to -1 the loop never returns.
			if(cancelKey!=-1 && k==64)
			{
				gc.popWidget();
				return false;
			}
			t.onKey(k);
			gc.repaint();
			try{Thread.sleep(20);}
			catch(Exception e)
			{e.printStackTrace();}
		}
	}
}

/*
 * Loads keyed arrays of strings from a classpath resource into a hashtable, then returns each
 * array by its key. The data is a byte count of entries, each being a UTF key, a byte count and
 * that many UTF strings.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Hashtable;

public class StringTable{
        
    Hashtable  table;   
    public static byte toSignedByte(int value)
    {
        // For example, 200 becomes -(256 - 200) = -56.
        return (byte) (value > 0x7f ?  -(0xFF + 1 - value):value);      
    }
        
    public static int toUnsigned(int value)
    {
        // Reverses toSignedByte, so -56 becomes 200.
        return value < 0 ? value + (0xFF+1) :value;
    }
    /** Constructor. */
    public StringTable() {
    }

    public StringTable(String filename) throws IOException {
        table = new Hashtable();                
        DataInputStream in = new DataInputStream(getClass().getResourceAsStream(filename));
        load(in);
    }
    void load(DataInputStream in) throws IOException
    {
        // Read as a signed byte, so a count above 127 is negative and loads no entries.
        byte len = in.readByte();
        for(int i = 0; i < len; i++)
        {
            String key = in.readUTF();
             byte n = in.readByte();                        
             String[] value = new String[n];
            for(int j = 0; j < n; j++)            
                value[j] = in.readUTF();
            table.put(key,value);    
        }
        in.close();        
    }

    public String[] getStrings(String id) {
        // Returns null when no entry has this key.
        return (String[]) table.get(id);
    }
}

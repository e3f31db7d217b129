/*
 * Reads configuration. The constructor keeps the first field as the name. loadInfo builds a
 * StringTable from /mi.dat, prints the stack trace and returns null if construction throws.
 */
import java.util.Hashtable;

/**
 * 配置文件的读取
 */

public final class ConfigLoader {

    String name;

    ConfigLoader( byte id, String[] fields ) {
        name = fields[0];
    }

    /**
     * 加载 /mi.dat，失败时返回 null
     */
    static StringTable loadInfo() {
        StringTable si;
        try {
            si = new StringTable( "/mi.dat" );
            return si;
        } catch ( Exception ex ) {
            ex.printStackTrace();
        }
        return null;
    }

    static Hashtable cache;

}

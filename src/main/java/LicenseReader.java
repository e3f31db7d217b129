/*
 * Reads a header from resource /w.w and agreement entries from /u.u, then lets runCheck start an
 * ActionThread and wait for its result. If no key can be read from the header, both version and
 * key become "NOFILE". Each of the pages records read overwrites type, title, description and
 * extra, so the last one remains. runCheck resets state to -127 and polls every 20 ms until the
 * thread stores a non-negative value through setState. Both getState and setState are
 * synchronized, so the polling loop sees the thread's update.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * <p>Title: 协议读取</p>
 * <p>Description: 读取协议内容，并启动检查线程</p>
 */

public final class LicenseReader {
    /**
     * 从 /w.w 读取的数值
     */
    private static int licrnd = 106610985;

    /**
     * 版本信息
     */
    private String version = null;

    /**
     * 密钥
     */
    private String key = null;

    /**
     * 类型
     */
    public byte type = 1;

    /**
     * 标题
     */
    public String title = null;

    /**
     * 内容
     */
    public String description = null;

    /**
     * 扩展内容
     */
    public String extra = null;

    /**
     * 检查状态，小于 0 表示尚未得到结果
     */
    private byte state = -127;

    static byte flag;

    String text1;

    String text2;

    long timestamp;

    boolean enabled = true;

    /**
     * 构造方法
     * @param pages 页数
     */
    public LicenseReader( int pages ) {

        // 读文件版本号
        String code;
        if ( (code = this.readVersionHeader()) != null ) {
            key = code;
        } else {
            version = "NOFILE";
            key = "NOFILE";
        }

        // 读协议内容
        this.readEntries( pages );
    }

    /**
     * 读获得版本信息、签名
     * @return String
     */
    private String readVersionHeader() {
        String key = null;
        InputStream is = getClass().getResourceAsStream( "/w.w" );
        DataInputStream dis = new DataInputStream( is );
        if ( is != null ) {
            try {
                int release_s = dis.readInt();
                version = String.valueOf( release_s );
                int fMaxVer_s = dis.readInt();
                int fMinVer_s = dis.readInt();

                // The key concatenates the decimal text of three ints. For example, 3, 2 and 1
                // give "321".
                key = version + fMaxVer_s + fMinVer_s;
                dis.readUTF(); // 跳过一个字符串
                // licrnd keeps its initial value unless every earlier read succeeds.
                licrnd = dis.readInt();
            } catch ( IOException ex ) {
                ex.printStackTrace();
            } finally {
                try {
                    dis.close();
                } catch ( IOException ex ) {
                    ex.printStackTrace();
                }
            }
        }
        return key;
    }

    /**
     * 读协议内容
     * @param pages int
     */
    private void readEntries( int pages ) {
        InputStream is = getClass().getResourceAsStream( "/u.u" );
        DataInputStream dis = new DataInputStream( is );
        if ( is != null ) {
            try {
                // Skips one leading byte before the records.
                dis.skipBytes( 1 );
                for ( int i = 0; i < pages; i++ ) {
                    type = dis.readByte();
                    title = dis.readUTF();
                    description = dis.readUTF();
                    extra = dis.readUTF();
                }
            } catch ( IOException ex ) {
                ex.printStackTrace();
            } finally {
                try {
                    dis.close();
                } catch ( IOException ex ) {
                    ex.printStackTrace();
                }
            }
        }
    }

    /**
     * 检查
     */
    public final byte runCheck( byte firstTabIndex, byte tabsNum ) {
        // text1 holds licrnd as decimal text, for the checking thread.
        text1 = new StringBuffer().append( licrnd ).toString();
        text2 = "J 236";
        new StringBuffer( String.valueOf( firstTabIndex ) ).toString();
        flag = 1;
        state = -127;
        // start the thread
        ActionThread trueThread = new ActionThread( this );
        trueThread.start();
        // 等待检查线程给出结果
        while ( getState() < 0 ) {
            try {
                Thread.sleep( 20 );
            } catch ( Exception ex ) {
                ex.printStackTrace();
            }
        }
        return getState();
    }

    /**
     * 被检查状态
     * @return byte
     */
    private synchronized byte getState() {
        return state;
    }

    /**
     * 设置检查状态
     * @param state byte
     */
    final synchronized void setState( byte state ) {
        this.state = state;
    }

    /**
     * Static accessor for the key, which is the header-derived string or "NOFILE".
     */
    static String getKey( LicenseReader lr ) {
        return lr.key;
    }

}

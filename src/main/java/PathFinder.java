import java.util.Vector;

/**
 * 递归寻路：每一步走向相邻格中数值最大的方向，直到到达目标点
 */
public final class PathFinder {
    /**
     * 地图长度(宽度)
     */
    private byte width;

    /**
     * 地图高度
     */
    private byte height;

    /**
     * 构造方法, 记录地图尺寸
     * @param tw : 地图长
     * @param th : 地图高
     * @param col : 碰撞数组
     * @param gw : GameMain
     */
    public PathFinder( byte tw, byte th, byte[][] col, GameMain gw ) {
        width = tw;
        height = th;
    }

    /**
     * <p>
     * Description: 寻路方法
     * </p>
     * @param col 地图数组
     * @param rx 目标点
     * @param ry
     * @param idx 当前点
     * @param idy
     * @return 从目标点到当前点的路径
     */
    public final Vector findPath( byte[][] col, byte rx, byte ry, byte idx,
                                  byte idy ) {
        byte[] p = { idx, idy };

        // 计算最佳路线
        if ( rx == idx && ry == idy ) { // 目标点到达
            Vector path = new Vector();
            path.addElement(p);
            return path;
        }

        // Neighbours off the map count as 0. col is indexed [y][x].
        int l = 0, r = 0, t = 0, d = 0;
        if ( idy > 0 ) {
            t = col[idy - 1][idx];
        }
        if ( idy < height - 1 ) {
            d = col[idy + 1][idx];
        }
        if ( idx > 0 ) {
            l = col[idy][idx - 1];
        }
        if ( idx < width - 1 ) {
            r = col[idy][idx + 1];
        }

        Vector path;
        int m = l > r ? l : r;
        m = m > t ? m : t;
        m = m > d ? m : d;

        // Greedy step to the largest neighbour, with ties going up, then down, left and right. No
        // cells are marked visited, so col must rise towards (rx, ry) for the recursion to end.
        if ( m == t ) {
            path = findPath( col, rx, ry, idx, (byte) (idy - 1) );
        } else if ( m == d ) {
            path = findPath( col, rx, ry, idx, (byte) (idy + 1) );
        } else if ( m == l ) {
            path = findPath( col, rx, ry, (byte) (idx - 1), idy );
        } else {
            path = findPath( col, rx, ry, (byte) (idx + 1), idy );
        }
        // Added while unwinding, so element 0 is the target and the last element is the start.
        path.addElement(p);

        return path;
    }
}

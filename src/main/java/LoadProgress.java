/**
 * 载入进度：地图载入时等待的单位数量（TileMap.run 读取）
 */
public final class LoadProgress {
    /**
     * Units to load and units loaded so far, each kept in slot 0.
     */
    static int[] total = new int[1], done = new int[1];
}

/**
 * <p>Title: 屏幕监听接口</p>
 * <p>Description: 监听屏幕更新、显示、隐藏的操作</p>
 */
public interface ScreenListener {

    /**
     * 更新操作
     *
     * @param w
     *                Widget
     */
    void onUpdate( Widget w );

    /**
     * 显示操作
     *
     * @param w
     *                Widget
     */
    void onShow( Widget w );

    /**
     * 隐藏操作
     *
     * @param w
     *                Widget
     */
    void onHide( Widget w );

}

/**
 * <p>Title: 队列</p>
 * <p>Description: 实现创建，删除等操作</p>
 */
public final class LinkedQueue {
    private LinkedNode head = null; // 首结点

    private LinkedNode tail = null; // 尾结点

    private int count = 0; // 队列元素的个数

    /**
     * 构造方法，创建空队列
     */
    public LinkedQueue() {
    }

    /**
     * 判断队列是否为空
     *
     * @return boolean
     */
    public final boolean isEmpty() {
        if ( count == 0 )
            return true;
        else
            return false;
    }

    /**
     * 插入一个元素到队列里
     *
     * @param x
     *                Object
     */
    public final void enqueue( Object x ) {
        LinkedNode t = new LinkedNode();
        t.element = x;
        t.next = null;
        // The first element becomes head only. The second is linked as tail.
        if ( count == 0 ) {// 空队列
            head = t;
        } else if ( count == 1 ) {// 队列中只有一个元素
            tail = t;
            head.next = tail;
        } else {// 队列中原有元素超过1个
            // Any later element is appended after tail, which is then advanced.
            tail.next = t;
            tail = t;
        }
        count++;
    }

    /**
     * 从队首删除一个元素并返回,如果队列为空返回null
     *
     * @return Object
     */
    public final Object dequeue() {
        // Returns null on an empty queue, so a null element looks the same as an empty queue.
        if ( count == 0 ) {// 队列为空,返回null
            return null;
        }
        Object element = head.element;// 获取队首元素
        // Moves head to the next node and leaves tail unchanged.
        head = head.next;
        count--;
        return element;
    }

}

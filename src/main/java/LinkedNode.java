public class LinkedNode {
   Object value;
   LinkedNode next;
}

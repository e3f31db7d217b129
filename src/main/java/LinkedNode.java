/**
 * Singly linked list node: one held element and the link to the following node.
 */
public class LinkedNode {
   Object element;
   LinkedNode next;
}

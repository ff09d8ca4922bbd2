/*
 * Singly linked node holding an object value under an int key.
 */
package unnamed;

public final class ListNode
{
    public Object value;
    public int key;
    public ListNode next;
}

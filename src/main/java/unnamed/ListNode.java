package unnamed;

public final class ListNode
{
    public Object value;
    public int priority;
    public ListNode next;
}

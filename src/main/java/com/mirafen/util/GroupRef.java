package com.mirafen.util;

import java.lang.ref.WeakReference;

/**
 * A node of a singly linked list of weak references; compact drops the nodes whose object has
 * been collected.
 */
public class GroupRef extends WeakReference
{
    public GroupRef m_next;

    public GroupRef(Object referent, GroupRef next)
    {
        super(referent);
        m_next = next;
    }

    /**
     * The list from head without the nodes whose object is gone.
     */
    public static GroupRef compact(GroupRef head)
    {
        while (head != null && head.get() == null)
            head = head.m_next;
        for (GroupRef n = head; n != null; n = n.m_next) {
            while (n.m_next != null && n.m_next.get() == null)
                n.m_next = n.m_next.m_next;
        }
        return head;
    }
}

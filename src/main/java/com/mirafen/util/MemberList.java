package com.mirafen.util;

/**
 * The members of a group, in the order they joined.
 */
public class MemberList extends ObjectArray
{
    public MemberList(Class memberType)
    {
        super(memberType);
    }
}

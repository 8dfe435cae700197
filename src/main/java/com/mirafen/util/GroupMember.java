package com.mirafen.util;

/**
 * A member of a CellGroup; the group tells it when it joins (its group) or leaves (null).
 */
public interface GroupMember
{
    void setGroup(CellGroup group);
}

package com.mirafen.util;

/**
 * A member of a LockableGroup; the group tells it when it joins (its group) or leaves (null).
 */
public interface Member
{
    void setGroup(LockableGroup group);
}

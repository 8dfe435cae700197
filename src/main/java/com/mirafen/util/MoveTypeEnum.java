package com.mirafen.util;

/**
 * The ThreadPool under the name that CellGroup uses for its shared pool.
 */
public class MoveTypeEnum extends ThreadPool
{
    public MoveTypeEnum(int minThreads, int maxThreads)
    {
        super(minThreads, maxThreads);
    }
}

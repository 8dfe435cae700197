package com.mirafen.paint;

/**
 * The Fill under the name that the chart's fill format hands out (getRWFill).
 */
public interface RWFill extends Fill
{
}

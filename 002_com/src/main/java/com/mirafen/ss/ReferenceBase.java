package com.mirafen.ss;

/**
 * Marks a reference held by a formula engine to cells elsewhere, such as a consolidation range on
 * another sheet. No member is asked of it through this type.
 */
public interface ReferenceBase
{
}

package com.mirafen.util;

/**
 * The ReadContext under the name that the shape readers use for record input.
 */
public interface RecordInput extends ReadContext
{
}

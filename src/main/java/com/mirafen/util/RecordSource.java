package com.mirafen.util;

/**
 * The ReadContext under the name that the text shapes use.
 */
public interface RecordSource extends ReadContext
{
}

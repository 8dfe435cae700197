package com.mirafen.ss;

/**
 * A source of the names that data extensions resolve: fields, groupings and virtual names. The
 * calc engine hands them on; BookManager keeps them as given.
 */
public interface NameSource
{
}

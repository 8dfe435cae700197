package stream;

import common.CharSource;

/** Text that a sheet reads cell by cell. */
public interface TextInput extends CharSource
{
}

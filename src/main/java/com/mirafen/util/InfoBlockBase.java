package com.mirafen.util;

/**
 * The base object of the information blocks of this part (such as the external name
 * information): a StrategyCopyableBase.
 */
public class InfoBlockBase extends StrategyCopyableBase
{
}

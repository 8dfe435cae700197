package com.mirafen.util;

/**
 * The ListenerSource under the name that SourceRegistration uses.
 */
public interface RegistrationSource extends ListenerSource
{
}

/*
 * Methods that a source registration provides for registering, unregistering and reaching its
 * source.
 */
package com.mirafen.util;

public interface SourceRegistration extends CopySource {
   void register();
   void unregister();
   RegistrationSource getSource();
   boolean hasSource();
}

package com.mirafen.util;

/**
 * What a copy reads from: the source handed to Copyable.copy. Each implementation casts it to its
 * own class to take the state over.
 */
public interface CopySource {
}

/*
 * Declares kind, level and compatibility checks, plus a time and an expiry check.
 */
package com.fc2.web.kyomoniex.quake;

public interface Token {
    boolean isSameKind(Token other);

    boolean matchesLevel(int level);

    boolean isCompatible(Token other);

    long getTime();

    boolean isExpired();

    @Override
    String toString();
}

/*
 * Declares an empty class with no fields, methods or behavior.
 */
package xyz.norrerix.storytellerv;

public final class LocalProgressStore$$ExternalSyntheticBackport0 {}

/*
 * Declares an empty public final class, with no fields or methods.
 */
package am.idrom.ai;

public final class MainActivity$$ExternalSyntheticBackport0 {}

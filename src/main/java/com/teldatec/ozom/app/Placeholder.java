/*
 * Declares an empty final class that has no fields or methods.
 */
package com.teldatec.ozom.app;

public final class Placeholder {
}

/*
 * Holds a single compile-time constant marking full book access as off.
 */
package ir.garvalix.reader;

final class BookEdition {
    static final boolean FULL_ACCESS = false;
    private BookEdition() {}
}

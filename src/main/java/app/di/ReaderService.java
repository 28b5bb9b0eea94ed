/*
 * An empty class with no fields or methods.
 */
package app.di;

public class ReaderService {
}

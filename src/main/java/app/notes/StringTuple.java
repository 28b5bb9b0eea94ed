/*
 * Reads five tokens from the array, and a sixth when exactly six are present. An array of fewer
 * than five throws ArrayIndexOutOfBoundsException.
 */
package app.notes;

public class StringTuple {
	public StringTuple(String[] tokens) {
		final String label = tokens[0];
		final String order = tokens[1];
		final String editor = tokens[2];
		final String note = tokens[3];
		final String color = tokens[4];

		if (tokens.length == 6) {
			final String rating = tokens[5];
		}
	}
}

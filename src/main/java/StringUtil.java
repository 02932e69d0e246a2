import java.util.Vector;

public final class StringUtil {

	/**
	 * "a#b#c" gives {"a", "b", "c"}; a trailing delimiter adds an empty last field, and no
	 * delimiter returns the whole string alone.
	 */
	public static final String[] split(String string, String delim) {
		Vector parts = new Vector();
		int delimPosition;

		// While the delimiter has been found, continue
		// Extract until you run out of delimiters
		while ((delimPosition = string.indexOf(delim)) != -1) {
			parts.addElement(string.substring(0, delimPosition)); // add part to container
			string = string.substring(delimPosition + delim.length()); // get the rest of the string
		}

		// Add the last remaining of the string without the delimiter
		parts.addElement(string.substring(delimPosition + 1));

		String[] result = new String[parts.size()]; // put into new array

		// Return new array for easy access
		for (int i = 0; i < result.length; i++) {
			result[i] = parts.elementAt(i) + "";
		}
		return result;
	}
}

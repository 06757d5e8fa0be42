package app.myapp;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Edits a text file of lines "key<keyDelimiter>value", where value is a list of name=value
 * parameters separated by commas and '#' starts a comment. Each writing method reads the whole
 * file into memory and then rewrites it in one go with a FileWriter. A read error leaves the file
 * untouched. A failure to write or close the file is thrown; errors on closing the reader are
 * ignored.
 */
public class PropertyFile
{
	/**
	 * This is an inner, non-static class, so creating one needs an enclosing PropertyFile
	 * instance.
	 */
	public class ParameterNotFoundException extends Exception
	{
		public ParameterNotFoundException() {
			super("Parameter not found");
		}
	}

	private File file;
	private String keyDelimiter;   // separates the key from its value
	/**
	 * Exact-case keys and names always match; this flag only adds case-insensitive matches on top.
	 */
	private boolean caseInsensitive = true;
	private String valueSeparator = "=";
	private String entrySeparator = ",";
	private String commentPrefix = "#";  // comments
	private boolean commentsEnabled = true;

	public PropertyFile(File file, String keyDelimiter) {
		this.file = file;
		this.keyDelimiter = keyDelimiter;
	}

	// get the index of the entry separator past the end of the value starting at fromIndex, or -1
	protected int findValueEnd(String line, int fromIndex) {
		// Searching the comment-stripped copy keeps indices valid for line, since stripping only
		// cuts the tail. A comment prefix inside quotes still cuts the line. Example: on
		// a=1,b="x,y",c=2 starting at 4, the separator is at 5, the quoted run ends at 10 and the
		// result is 11, so the comma inside the quotes is skipped.
		String stripped = stripComment(line);

		int valueStart = stripped.indexOf(valueSeparator, fromIndex);
		int nextEntry = stripped.indexOf(entrySeparator, fromIndex);
		if (nextEntry != -1 && (valueStart == -1 || nextEntry < valueStart))
			return nextEntry;  // a name without a value ends at the next entry
		if (valueStart == -1)
			return -1;  // no parameter

		// Steps one character past the separator and then over spaces, so valueSeparator is
		// assumed to be one character long.
		do {
			++valueStart;
		} while (valueStart < stripped.length() && stripped.charAt(valueStart) == ' ');

		if (valueStart == stripped.length())
			return -1;  // no value after the separator

		// if value has quotes
		if (stripped.charAt(valueStart) == '"') {
			do {
				++valueStart; // find next quote
			} while (valueStart < stripped.length() && stripped.charAt(valueStart) != '"');

			if (valueStart == stripped.length())
				return -1; // no closing quote
		}

		return stripped.indexOf(entrySeparator, valueStart);
	}

	public void upsertLine(String newKey, String newValue, String afterKey) throws IOException {
		// replaceLine rewrites an existing key in place and writes the file itself; the insert
		// path below runs only when no line matched.
		if (replaceLine(newKey, newValue)) // if line already exists
			return; // done...

		boolean after = afterKey != null && afterKey.length() != 0;
		BufferedReader in = null;
		FileWriter out = null;
		try {
			String line, targetKey, mergedText = "";
			int delim;
			boolean appended = false;
			in = new BufferedReader(new FileReader(file));
			while ((line = in.readLine()) != null) {
				if (line.length() > 0)  // skip empty lines
				{
					// Lines are trimmed and empty lines dropped, so the rewritten file loses blank
					// lines and indentation.
					line = line.trim();

					/* copy and enter the new key */
					if (after && !appended) {
						if ((delim = line.indexOf(keyDelimiter)) != -1) {
							// The key is the raw text before the delimiter and is not trimmed, so
							// "key =v" has the key "key ".
							targetKey = line.substring(0, delim);
							if (targetKey.length() != 0 &&
								(caseInsensitive && targetKey.equalsIgnoreCase(afterKey) ||
								 targetKey.equals(afterKey))) // insert before this line
							{
								// The new line goes before the first line keyed afterKey; with no
								// match it is appended at the end.
								mergedText = mergedText + newKey + keyDelimiter + newValue + "\n";
								appended = true;
							}
						}
					}

					/* copy line */
					mergedText = mergedText + line + "\n";
				}
			}

			/* append key if earlier didnt insert it */
			if (!appended) {
				String serializedLine = newKey + keyDelimiter + newValue;
				mergedText = mergedText + serializedLine + "\n";
			}

			/* save merged text */
			out = new FileWriter(file);
			out.write(mergedText);
			out.close();
		} finally {
			try {
				if (in != null)
					in.close();
				if (out != null)
					out.close();
			} catch (Exception ignored) {}
		}
	}// upsertLine()

	public void updateParameter(String forKey, String parameterName, String parameterValue, String afterParameter) throws IOException, ParameterNotFoundException {
		String newValue;
		String line, value, targetKey, inputText = "";
		BufferedReader in = null;
		FileWriter out = null;
		try {
			boolean found = false;

			in = new BufferedReader(new FileReader(file));
			while ((line = in.readLine()) != null) {
				if (line.length() == 0)     // skip empty lines
					continue;

				// parseKey trims the key and, when case-insensitive, lowercases it; a line with no
				// key yields null and is copied unchanged. Unlike replaceLine, copied lines are
				// not trimmed.
				targetKey = parseKey(line);
				value = parseValue(line);

				// check if current line is specific entry's line
				if (targetKey != null && value != null &&
					(
						caseInsensitive && targetKey.equalsIgnoreCase(forKey) ||
						targetKey.equals(forKey)
					)) {
					// Every line with this key is updated, not only the first. buildEntry strips
					// the comment, so a trailing comment on this line is lost, and the key is
					// rewritten as forKey.
					newValue = buildEntry(value, parameterName, parameterValue, afterParameter);

					// add to fetched line
					line = forKey + keyDelimiter + newValue;
					found = true;
				}

				/* copy line */
				if (line != null)
					inputText = inputText + line + "\n";
			}

			// Thrown after reading and before the writer opens, so an absent key leaves the file
			// untouched.
			if (!found)
				throw new ParameterNotFoundException();

			/* save merged text */
			out = new FileWriter(file);
			out.write(inputText);
			out.close();
		} finally {
			try {
				if (in != null)
					in.close();
				if (out != null)
					out.close();
			} catch (Exception ignored) {}
		}
	}// to updateParameter()

	public void updateParameters(String forKey, Map<String, String> changes) throws IOException, ParameterNotFoundException {
		String line, value, targetKey, inputText = "";
		BufferedReader in = null;
		FileWriter out = null;
		try {
			boolean found = false;

			in = new BufferedReader(new FileReader(file));
			while ((line = in.readLine()) != null) {
				if (line.length() == 0)     // skip empty lines
					continue;

				targetKey = parseKey(line);
				value = parseValue(line);

				// check if current line is specific entry's line
				if (targetKey != null && value != null &&
					(
						caseInsensitive && targetKey.equalsIgnoreCase(forKey) ||
						targetKey.equals(forKey)
					)) {
					// Changes apply in map iteration order; a null value removes the parameter,
					// and anything else adds or replaces it.
					for (String currentParameter : changes.keySet()) // loop through the map
					{
						String newValue = changes.get(currentParameter);
						if (newValue == null)   // remove parameter
							value = stripParameter(value, currentParameter);
						else // add or replace
							value = buildEntry(value, currentParameter, newValue, null);
					}

					// add to fetched line
					line = forKey + keyDelimiter + value;
					found = true;
				}

				/* copy line */
				if (line != null)
					inputText = inputText + line + "\n";
			}

			if (!found)
				throw new ParameterNotFoundException();

			/* save merged text */
			out = new FileWriter(file);
			out.write(inputText);
			out.close();
		} finally {
			try {
				if (in != null)
					in.close();
				if (out != null)
					out.close();
			} catch (Exception ignored) {}
		}
	}

	/*
	 * Can be used to disable parsing comments
	 */
	public void setCommentsEnabled(boolean enabled) {
		commentsEnabled = enabled;
	}

	/*
	 * Check if file has any marked line
	 */
	public boolean hasMarkedLine() throws IOException {
		BufferedReader in = null;
		try {
			String line;
			in = new BufferedReader(new FileReader(file));
			while ((line = in.readLine()) != null) {
				if (line.length() > 0)  // skip empty lines
				{
					if (isMarkedLine(line)) {
						return true;
					}
				}
			}// while more lines

			return false;
		} finally {
			try {
				if (in != null)
					in.close();
			} catch (Exception ignored) {}
		}
	}// hasMarkedLine

	/*
	 * Return true if line is highlighted or any special. Used internally and can be overridden in subclasses
	 */
	protected boolean isMarkedLine(String line) {
		// The default marks nothing, so hasMarkedLine returns false and transformMarkedLines
		// writes nothing until a subclass overrides this.
		return false;  // nothing
	}

	/*
	 * Saves to file
	 * Returns: true if replaced something
	 */
	public boolean replaceLine(String forKey, String newLine) throws IOException {
		String line, inputText = "", targetKey;

		BufferedReader in = null;
		FileWriter out = null;
		try {
			in = new BufferedReader(new FileReader(file));
			boolean replaced = false;
			while ((line = in.readLine()) != null) {
				if (line.length() > 0)  // skip empty lines
				{
					line = line.trim();
					int delimiter;
					if ((delimiter = line.indexOf(keyDelimiter)) != -1) {
						targetKey = line.substring(0, delimiter);   // get key before delim char

						if (targetKey.length() != 0 &&      // skip mistake line with delim as the first char
							(
								caseInsensitive && targetKey.equalsIgnoreCase(forKey) ||
								targetKey.equals(forKey)
							)) // replace
						{
							// Every line with this key is replaced; the file is written only when
							// at least one was.
							replaced = true;
							line = forKey + keyDelimiter + newLine;  // put the new value
						}
					}// if could extract a key

					/* copy line */
					inputText = inputText + line + "\n";
				}
			}

			if (replaced) {
				/* save merged text */
				out = new FileWriter(file);
				out.write(inputText);
				out.close();
			} else
				out = null;

			return replaced;
		} finally {
			try {
				if (in != null)
					in.close();
				if (out != null)
					out.close();
			} catch (Exception ignored) {}
		}
	}// to replaceLine

	/* In marked lines call this method. For example you can remove any character that indicates the lines is marked.
	 * Return null to omit the line. */
	protected String transformMarkedLine(String line) {
		// Returning null drops the line, so by default marked lines are removed.
		return null;// nothing for default implementation
	}// transformMarkedLine()

	/* return null if not found parameter */
	public String getParameter(String forKey, String parameterName) throws IOException, ParameterNotFoundException {
		String value = getValue(forKey);
		// A missing key throws, while a present key without the parameter returns null.
		if (value == null) {
			throw new ParameterNotFoundException();
		}

		return getParameterValue(value, parameterName);
	}

	/*
	 * Add or replace parameter value for a specified key.
	 * When beforeParameter is present will try to insert new parameter before that parameter
	 */
	protected String buildEntry(String value, String parameterName, String newValue, String beforeParameter) {
		value = stripComment(value); // remove any comments etc
		String finalValue;

		if (newValue == null)
			newValue = "";

		// An empty-string result still counts as present and leads to a replace.
		String currentValue = getParameterValue(value, parameterName);
		if (currentValue != null) {
			finalValue = insertParameter(value, parameterName, newValue);  // replace parameter, leaving previous value
		} else
		{
			if (beforeParameter == null || beforeParameter.length() == 0) {
				// value is just a value and new parameter is added to the end of set
				finalValue = (value.trim().length() == 0 ? "" : value + entrySeparator) + parameterName + valueSeparator + newValue;
			} else // add parameter before a specified parameter key
			{
				// The anchor is found as a parameter name (see findParameter).
				// Example: a=1,c=3 with b=2 inserted before c gives a=1,b=2,c=3. If the anchor is
				// absent, the value comes back unchanged and the parameter is not added.
				int index = findParameter(value, beforeParameter);

				if (index == -1)// not found afterKey
				{
					finalValue = value;// return without change
				} else {
					// split value into first part and "afterKey" starting part...
					String before = value.substring(0, index);
					String after = value.substring(index);

					finalValue = before + parameterName + valueSeparator + newValue + entrySeparator + after;
				}
			}// if insert at position
		}// if append or insert at position

		return finalValue;
	}// to buildEntry()

	/*
	 * throws ParameterNotFoundException if key not found
	 */
	public void setParameter(String forKey, String name, String value) throws IOException, ParameterNotFoundException {
		updateParameter(forKey, name, value, null);
	}

	/*
	 * Call to scan file for marked line and change them to non-marked
	 * marked lines can be determined by overriding isMarkedLine() and also in transformMarkedLine()
	 */
	public boolean transformMarkedLines() throws IOException {
		String line, inputText = "";
		BufferedReader in = null;
		FileWriter out = null;
		try {
			in = new BufferedReader(new FileReader(file));

			boolean foundSpecial = false;
			while ((line = in.readLine()) != null) {
				if (line.length() > 0)  // skip empty lines
				{
					if (isMarkedLine(line)) {
						foundSpecial = true;
						// The subclass supplies the replacement text; a null result drops the
						// line.
						line = transformMarkedLine(line);
					}

					/* copy line */
					if (line != null)
						inputText = inputText + line + "\n";
				}// if empty line
			}// while more lines

			// Nothing is written unless at least one marked line was found.
			if (foundSpecial) {
				/* save merged text */
				out = new FileWriter(file);
				out.write(inputText);
				out.close();
			} else
				return false;

			return true;
		} finally {
			try {
				if (in != null)
					in.close();
				if (out != null)
					out.close();
			} catch (Exception ignored) {}
		}
	}// transformMarkedLines()

	/*
	 * Index of the parameter paramName in value, or -1: the name starts the value or an entry and is
	 * followed by the value separator, the entry separator or the end (spaces between are allowed).
	 */
	protected int findParameter(String value, String paramName) {
		String text = caseInsensitive ? value.toLowerCase() : value;
		String name = caseInsensitive ? paramName.toLowerCase() : paramName;
		for (int index = text.indexOf(name); index != -1; index = text.indexOf(name, index + 1)) {
			String before = text.substring(0, index).trim();
			String after = text.substring(index + name.length()).trim();
			if ((before.length() == 0 || before.endsWith(entrySeparator)) &&
				(after.length() == 0 || after.startsWith(valueSeparator) || after.startsWith(entrySeparator)))
				return index;
		}
		return -1;
	}

	/*
	 * Remove comments from line
	 */
	protected String stripComment(String line) {
		if (!commentsEnabled)
			return line;

		// remove everything after comment
		if (commentPrefix == null)
			return line;
		if (line == null)
			return line;

		// Cuts at the first prefix wherever it appears, including inside quotes.
		int index = line.indexOf(commentPrefix);
		if (index == -1)
			return line;

		if (index == 0)
			return "";

		return line.substring(0, index);
	}// stripComment

	/*
	 * Replace or place parameter
	 * Value composed with multiple parameters or a single parameter. Parameters are separated by entrySeparator.
	 * Value after existing comment delimiter is not considered...
	 */
	protected String insertParameter(String value, String paramName, String paramValue) {
		String retVal;
		value = stripComment(value); // remove any comments etc

		if (paramValue == null)
			paramValue = "";

		int index = findParameter(value, paramName);

		if (index == -1)
			retVal = value;
		else {
			// Example: setting b to 5 in a=1,b=2 finds b at 4 with no separator after it, giving
			// a=1,b=5. Setting a to 5 keeps ,b=2 as the tail, giving a=5,b=2.
			int valueEnd = findValueEnd(value, index);

			// cut parameter, leave char before parameter and after paramValue
			String before = value.substring(0, index);
			String after = valueEnd == -1 ? "" : value.substring(valueEnd);
			retVal = before + paramName + valueSeparator + paramValue + after;
		}

		return retVal;
	}// to insertParameter

	/*
	 * Remove parameter from value of an entry and save the file
	 * value stays unchanged when could not remove
	 */
	public void removeParameter(String forKey, String parameterName) throws IOException {
		BufferedReader in = null;
		FileWriter out = null;
		try {
			String line, inputText = "", value, targetKey;

			// remove parameterName from key's value
			in = new BufferedReader(new FileReader(file));
			boolean removed = false;
			while ((line = in.readLine()) != null) {
				if (line.length() == 0)     // skip empty lines
					continue;

				targetKey = parseKey(line);
				value = parseValue(line);

				// check if current line is specific entry's line
				if (targetKey != null && value != null &&
					(
						caseInsensitive && targetKey.equalsIgnoreCase(forKey) ||
						targetKey.equals(forKey)
					)) {
					// Set for any line with the key, even when the parameter is absent, so that
					// line is still rewritten without its comment.
					removed = true;
					value = stripParameter(value, parameterName);

					// add to fetched line
					line = forKey + keyDelimiter + value;
				}

				if (line != null)
					inputText = inputText + line + "\n";
			}

			/* save merged text */
			if (removed) {
				out = new FileWriter(file);
				out.write(inputText);
				out.close();
			}
		} finally {
			try {
				if (in != null)
					in.close();
				if (out != null)
					out.close();
			} catch (Exception ignored) {}
		}// try for stream save

		String value = getValue(forKey);
		if (value == null)
			return;

		stripParameter(value, parameterName);
	}

	/*
	 * Returns the after-delim value part of the line with the specific key
	 * return null if not found
	 */
	public String getValue(String forKey) throws IOException {
		String value = null;

		BufferedReader in = null;
		try {
			String line, targetKey;
			int delimiter;
			in = new BufferedReader(new FileReader(file));
			while ((line = in.readLine()) != null) {
				if (line.length() == 0)     // skip empty lines
					continue;

				line = line.trim();   // skip prepending / appending spaces
				if ((delimiter = line.indexOf(keyDelimiter)) == -1)  // get key before delim char
					continue;

				// Only the first matching line is used. The value is everything after the
				// delimiter, comments included. The line is trimmed but the key is not, so "key
				// =v" does not match key.
				targetKey = line.substring(0, delimiter);

				if (targetKey.length() == 0 ||      // skip mistake line with delim as the first char
					(
						(!caseInsensitive || !targetKey.equalsIgnoreCase(forKey)) &&
						!targetKey.equals(forKey)
					)) // skip the line
				{
					continue;
				}

				// A delimiter at the end of the line yields an empty value rather than null.
				value = (++delimiter < line.length()) ? line.substring(delimiter) : "";
				break;
			}

			return value;
		} finally {
			try {
				if (in != null)
					in.close();
			} catch (Exception ignored) {}
		}// finally for stream read
	}// to getValue

	/*
	 *
	 * If value contains multiple parameter, return first parameter.
	 * Value after existing comment delimiter is not considered...
	 * return null if not found
	 */
	protected String getParameterValue(String value, String paramName) {
		String retVal;

		value = stripComment(value); // remove any comments etc

		int index = findParameter(value, paramName);

		if (index == -1)
			retVal = null;
		else {
			int valueEnd = findValueEnd(value, index);
			// The parameter is trimmed first, and the value is everything after its first
			// separator, with quotes kept. A name with no separator returns the name text itself.
			String param = value.substring(index, valueEnd == -1 ? value.length() : valueEnd).trim();

			int valueStart = param.indexOf(valueSeparator) + 1;
			retVal = valueStart >= param.length() ? "" : param.substring(valueStart);
		}

		return retVal;
	}// to getParameterValue()

	/*
	 * Removes a parameter from the value and returns the new value
	 * Value composed with multiple parameters or a single parameter. Parameters are separated by entrySeparator.
	 */
	protected String stripParameter(String value, String paramName) {
		String retVal;

		value = stripComment(value); // remove any comments etc

		int index = findParameter(value, paramName);

		if (index == -1)
			retVal = value;
		else {
			int valueEnd = findValueEnd(value, index);

			if (valueEnd == -1) // nothing after paramName
			{
				// remove last entrySeparator before parameter
				for (int pos = index; pos >= 0; --pos)   // find entrySeparator
				{
					// Compares a single character, so entrySeparator is assumed to be one
					// character long.
					if (value.substring(pos, pos + 1).equals(entrySeparator)) {
						index = pos;
						break;
					}
				}
			}

			// cut parameter, leave char before parameter and after paramValue
			String before = value.substring(0, index);
			// Skipping to valueEnd + 1 drops the separator that followed the parameter.
			String after = valueEnd == -1 ? "" : value.substring(valueEnd + 1);   // remove entrySeparator
			retVal = before + after;
		}

		return retVal;
	}// to stripParameter

	public boolean removeLine(String forKey) throws IOException {
		BufferedReader in = null;
		FileWriter out = null;
		try {
			String line, inputText = "", targetKey;

			in = new BufferedReader(new FileReader(file));
			boolean removed = false;
			while ((line = in.readLine()) != null) {
				if (line.length() == 0) // skip empty lines
					continue;

				line = line.trim();
				boolean write = true;

				// if the key field is found
				if (!removed) {
					int delimiter;
					if ((delimiter = line.indexOf(keyDelimiter)) != -1) {
						targetKey = line.substring(0, delimiter);   // get key before delim char
						if (targetKey.length() != 0 &&
							(
								caseInsensitive && targetKey.equalsIgnoreCase(forKey) ||
								targetKey.equals(forKey)
							)) {
							write = false; // skip add to input stream
							removed = true;
						}

					}
				}

				if (write)
					inputText = inputText + line + "\n";
			}// while next line

			if (removed) {
				/* save merged text */
				out = new FileWriter(file);
				out.write(inputText);
				out.close();
			}

			return removed;
		} finally {
			try {
				if (in != null)
					in.close();
				if (out != null)
					out.close();
			} catch (Exception ignored) {}
		}
	}// to removeLine

	public Map<String, String> getParameters(String key) throws IOException, ParameterNotFoundException {
		final String value = stripComment(this.getValue(key));
		if (value == null)
			throw new ParameterNotFoundException();

		int index, valueEnd;
		// LinkedHashMap keeps file order; a repeated name keeps its first position and takes its
		// last value.
		final Map<String, String> result = new LinkedHashMap<>();
		final List<String> parameters = new ArrayList<>();   // each item is パラメータ=パラメータ値

		/* parse parameters */
		index = 0;
		// Example: a=1,b="x,y" splits into a=1 and b="x,y". A comment is cut off first. An empty
		// value gives one empty part, which maps an empty name to null.
		do {
			valueEnd = findValueEnd(value, index);
			if (valueEnd == -1)
				valueEnd = value.length();

			parameters.add(value.substring(index, valueEnd));
			index = valueEnd + 1;   // omit entrySeparator

		}
		while (index < value.length());

		for (String current : parameters) {
			// split takes a regular expression; the value is everything after the first separator.
			String[] parts = current.split(valueSeparator, 2);

			String parameter = parts[0];

			if (caseInsensitive)
				parameter = parameter.toLowerCase();

			if (parts.length == 1) // parameter name only
				result.put(parameter.trim(), null);
			else
				result.put(parameter.trim(), parts[1].trim());
		}// for each parameter in list

		return result;
	}


	/* return parsed key (lowercase) or null if cannot parse (empty key value or missing key */
	protected String parseKey(String line) {
		int delimiter = line.indexOf(keyDelimiter);
		// A delimiter at position 0, or no delimiter at all, means there is no key.
		if (delimiter <= 0)
			return null;

		String result = line.substring(0, delimiter);
		result = result.trim();
		if (caseInsensitive)
			result = result.toLowerCase();

		return result;
	}// to parsekey()

	protected String parseValue(String line) {
		int delimiter = line.indexOf(keyDelimiter);
		if (delimiter < 0)
			return null;

		// Nothing after the delimiter gives an empty value, not null.
		if (line.length() == ++delimiter)
			return ""; // empty value

		String result = line.substring(delimiter);
		return result.trim();
	}// toparseValue()
}

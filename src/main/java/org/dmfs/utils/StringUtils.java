package org.dmfs.utils;

import android.text.TextUtils;

import external.android.util.Base64;

import java.io.ByteArrayInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

/**
 * A container for some utility methods to handle strings.
 *
 *
 */
public final class StringUtils
{
	private static final String TAG = "org.dmfs.utils.StringUtils";

	/**
	 * Names passed to MessageDigest.getInstance() by digestByteArray() and digestString().
	 */
	public static final String DIGEST_MD5 = "MD5";

	public static final String DIGEST_SHA1 = "SHA1";


	private StringUtils()
	{
	}


	/**
	 * <p>
	 * Joins all given string tokens into a single string delimited by the given delimiter.
	 * </p>
	 * <p>
	 * The length of the resulting string has to be known otherwise it's needed to double the memory. So it would be better idea to call this method only for amounts of
	 * strings which can be handled.
	 * </p>
	 *
	 * @param delimiter
	 *            The delimiter to be used.
	 * @param strings
	 *            The list of strings to join.
	 *
	 * @return The joined string.
	 */
	public static String joinWithDelimiter(String delimiter, String... strings)
	{
		// Capacity guess of four characters per token plus one delimiter each; three tokens with
		// ", " give 18. The builder grows if the guess is short.
		StringBuilder sb = new StringBuilder(strings.length * (delimiter.length() + 4)); // initial guess for buffersize
		// A delimiter precedes every token but the first, so n tokens get n-1 delimiters; no
		// tokens give "".
		boolean firstTime = true;
		for (String token : strings)
		{
			if (firstTime)
			{
				firstTime = false;
			}
			else
			{
				sb.append(delimiter);
			}
			sb.append(token);
		}
		return sb.toString();
	}


	/**
	 * <p>
	 * Joins all given string tokens into a single string delimited by the given delimiter.
	 * <p>
	 * <p>
	 * To reduce memory allocation this method runs twice over the iterator: the first run is to calculate the needed buffer size, the second run to build the string.
	 * </p>
	 *
	 * @param delimiter
	 *            The delimiter to be used.
	 * @param strings
	 *            The list of strings to join.
	 *
	 * @return The joined string.
	 */
	public static String bigJoinWithDelimiter(String delimiter, Iterable<String> strings)
	{
		// The Iterable is walked twice, so it must yield the same tokens both times.
		int buffersize = 0;
		int count = 0;

		for (String token : strings)
		{
			buffersize += token.length();
			count++;
		}

		// Only zero tokens give "": ["", ""] joined by "," gives ",", as in joinWithDelimiter.
		if (count != 0)
		{
			// Exact size: ["ab", "c"] with "; " needs 3 + 2 * 1 = 5 characters.
			StringBuilder sb = new StringBuilder(buffersize + (delimiter.length() * (count - 1)));
			boolean firstTime = true;
			for (String token : strings)
			{
				if (firstTime)
				{
					firstTime = false;
				}
				else
				{
					sb.append(delimiter);
				}
				sb.append(token);
			}
			return sb.toString();
		}
		else
		{
			return "";
		}
	}


	/**
	 * <p>
	 * Joins all given string tokens into a single string.
	 * </p>
	 * <p>
	 * The length of the resulting string has to be known otherwise it's needed to double the memory. So it would be better idea to call this method only for amounts of
	 * strings which can be handled.
	 * </p>
	 *
	 * @param strings
	 *            The list of strings to join.
	 *
	 * @return The combined string (concatenation).
	 */
	public static String join(String... strings)
	{
		StringBuilder sb = new StringBuilder();
		for (String token : strings)
		{
			sb.append(token);
		}
		return sb.toString();
	}


	/**
	 * <p>
	 * Joins all given string tokens into a single string.
	 * </p>
	 * <p>
	 * To reduce memory allocation this method runs twice over the given iterator: the first run is to calculate the needed buffer size, the second run to build the
	 * string.
	 * </p>
	 *
	 * @param strings
	 *            The list of strings to join.
	 *
	 * @return The combined string (concatenation).
	 */
	public static String bigJoin(Iterable<String> strings)
	{
		int buffersize = 0;

		for (String token : strings)
		{
			buffersize += token.length();
		}

		// The Iterable is read twice here as well; a total length of zero returns "" directly.
		if (buffersize != 0)
		{
			StringBuilder sb = new StringBuilder(buffersize);
			for (String token : strings)
			{
				sb.append(token);
			}
			return sb.toString();
		}
		else
		{
			return "";
		}
	}


	/**
	 * <p>
	 * Joins a given array of strings into a single string. The string tokens are reordered according to the given integer permutation array. Indices outside of
	 * the strings array are skipped.
	 * </p>
	 *
	 * @param strings
	 *            The list of strings to join.
	 * @param order
	 *            The integer permutation array to use.
	 *
	 * @return The constructed string or <code>null</code> if the order array or the strings array are null or empty.
	 */
	public static String orderedJoin(String[] strings, int... order)
	{
		// An empty string, not null, comes back when every index is out of range.
		if (strings == null || order == null || strings.length == 0 || order.length == 0)
		{
			return null;
		}

		StringBuilder sb = new StringBuilder();
		int elements = strings.length;
		for (int ord : order)
		{
			// Out-of-range indices are skipped and repeated ones repeat the token; {"a", "b"} with
			// order 1, 0, 1, 5 gives "bab".
			if (ord >= 0 && ord < elements)
			{
				sb.append(strings[ord]);
			}
		}
		return sb.toString();
	}


	/**
	 * <p>
	 * Joins a given array of strings into a single string delimited by the given delimiter. The string tokens are reordered according to the given integer
	 * permutation array. Indices outside of the strings array are skipped.
	 * </p>
	 *
	 * @param strings
	 *            The list of strings to join.
	 * @param delimiter
	 *            The delimiter to be used.
	 * @param order
	 *            The integer permutation array to use.
	 *
	 * @return The constructed string or <code>null</code> if the order array or the strings array are null or empty.
	 */
	public static String orderedJoin(String[] strings, String delimiter, int... order)
	{
		if (strings == null || order == null || strings.length == 0 || order.length == 0)
		{
			return null;
		}

		StringBuilder sb = new StringBuilder();
		int elements = strings.length;
		boolean isFirstToken = true;
		for (int ord : order)
		{
			if (ord >= 0 && ord < elements)
			{
				// The delimiter is added only between tokens actually appended, so skipped indices
				// leave no empty fields.
				if (isFirstToken)
				{
					isFirstToken = false;
				}
				else
				{
					sb.append(delimiter);
				}
				sb.append(strings[ord]);
			}
		}
		return sb.toString();
	}


	/**
	 * Digest the given bytes using an algorithm from <code>java.security.MessageDigest</code>.
	 *
	 * @param algorithm
	 *            A String of the algorithm to use.
	 * @param data
	 *            The bytes to digest.
	 *
	 * @return The digest as a byte[] or <code>null</code> if the algorithm is not available.
	 */
	public static byte[] digestByteArray(String algorithm, byte[] data)
	{
		byte[] output = null;
		try
		{
			MessageDigest md = MessageDigest.getInstance(algorithm);
			md.update(data);
			output = md.digest();
		}
		catch (NoSuchAlgorithmException exception)
		{
		}
		// Stays null when the algorithm is unavailable.
		return output;
	}


	/**
	 * Digest the given string using an algorithm from <code>java.security.MessageDigest</code>.
	 *
	 * @param algorithm
	 *            A String of the algorithm to use.
	 * @param data
	 *            The string to digest.
	 *
	 * @return The digest as a byte[] or <code>null</code> if the algorithm is not available.
	 */
	public static byte[] digestString(String algorithm, String data)
	{
		// getBytes() uses the platform default charset, so the digest of non-ASCII text depends on
		// it.
		return digestByteArray(algorithm, data.getBytes());
	}


	/**
	 * <p>
	 * Transform the given byte array into its hexadecimal representation.
	 * </p>
	 * <p>
	 * A byte of value <code>"0xab"</code> will be converted to the string <code>"ab"</code>. The hex strings of all bytes are joined using the given delimiter.
	 * </p>
	 *
	 * @param delimiter
	 *            The delimiter to put between the bytes.
	 * @param digest
	 *            A byte array that needs to be converted.
	 *
	 * @return The byte array converted to a hexadecimal string.
	 */
	public static String byteArrayToHex(String delimiter, byte[] digest)
	{
		ArrayList<String> digestlines = new ArrayList<String>();

		// A null array gives an empty string.
		if (digest != null)
		{
			// Each byte widens to int with sign extension, so 0xff becomes -1 and prints as
			// "ffffffff"; prefixing "0" and keeping the last two characters gives "ff", and 5
			// gives "05".
			for (int digestbyte : digest)
			{
				String chunk = "0" + Integer.toHexString(digestbyte);
				int len = chunk.length();
				digestlines.add(chunk.substring(len - 2, len));
			}
		}
		return TextUtils.join(delimiter, digestlines);
	}


	/**
	 * <p>
	 * Transform the given X509Certificate into a string representation (Base64 encoded)
	 * </p>
	 *
	 * @param cert
	 *            An X509Certificate to encode.
	 *
	 * @return The converted string.
	 */
	public static String x509CertificateToString(X509Certificate cert)
	{
		String output = null;
		try
		{
			// Stays null if the certificate cannot be encoded.
			output = Base64.encodeToString(cert.getEncoded(), Base64.DEFAULT);
		}
		catch (CertificateEncodingException exception)
		{
		}
		return output;
	}


	/**
	 * <p>
	 * Transform the given string representation of a X509Certificate into an instance of X509Certificate. The string has to be Base64 encoded.
	 * </p>
	 *
	 * @param certificateString
	 *            A string representation (base64) of a certificate.
	 *
	 * @return A new X509Certificate object.
	 */
	public static X509Certificate x509CertificateFromString(String certificateString)
	{
		X509Certificate output = null;
		// Null input and certificate parse failures both yield null.
		if (certificateString != null)
		{
			try
			{
				CertificateFactory cf = CertificateFactory.getInstance("X.509");
				output = (X509Certificate) cf.generateCertificate(new ByteArrayInputStream(Base64.decode(certificateString, Base64.DEFAULT)));
			}
			catch (CertificateException exception)
			{
			}
		}
		return output;
	}


	/**
	 * <p>
	 * If the given string (ignoring surrounding whitespace) starts and ends with a '"', remove those chars and the surrounding whitespace.
	 * </p>
	 * <p>
	 * This is similar to <code>unescape()</code>. In most cases they both can be used but they are designed for different purposes.
	 * </p>
	 *
	 * @param value
	 *            The string to unquote.
	 *
	 * @return The unquoted string or the same string if nothing needs to be done.
	 */
	public static String unquote(String value)
	{
		// Null and strings shorter than two characters come back unchanged.
		if (value == null || value.length() < 2)
		{
			return value;
		}

		String output = value.trim();

		// Quotes are checked after trimming, but the trimmed form is used only if quotes are
		// found: '  "a" ' gives "a" while '  a ' comes back untrimmed. Whitespace inside the
		// quotes is kept.
		if (output.length() >= 2 && output.startsWith("\"") && output.endsWith("\""))
		{
			return output.substring(1, output.length() - 1);
		}

		return value;
	}


	/**
	 * <p>
	 * Transforms ALL strings within a given set into its lower case representation.
	 * </p>
	 * <p>
	 * This method DOES MODIFY the given set - so be aware of side effects!
	 * </p>
	 *
	 * @param set
	 *            The set to transform into lower case.
	 *
	 * @return A reference pointing to the given set (modified) or <code>null</code> if the given object is <code>null</code>.
	 */
	public static Set<String> toLowerCase(Set<String> set)
	{
		if (set == null)
		{
			return null;
		}
		// Iterate over a copy so the set can be changed inside the loop.
		String[] strings = set.toArray(new String[0]);

		for (String string : strings)
		{
			// Remove before add, so an already lowercase string is put back; strings differing
			// only in case collapse, so {"A", "a"} becomes {"a"}. toLowerCase() uses the default
			// locale.
			set.remove(string);
			set.add(string.toLowerCase());
		}
		return set;
	}


	/**
	 * <p>
	 * Transforms ALL strings within a given set into its upper case representation.
	 * </p>
	 * <p>
	 * This method DOES MODIFY the given set - so be aware of side effects!
	 * </p>
	 *
	 * @param set
	 *            The set to transform into upper case.
	 *
	 * @return A reference pointing to the given set (modified) or <code>null</code> if the given object is <code>null</code>.
	 */
	public static Set<String> toUpperCase(Set<String> set)
	{
		if (set == null)
		{
			return null;
		}
		String[] strings = set.toArray(new String[0]);

		for (String string : strings)
		{
			// As in toLowerCase(Set), case variants collapse into one entry and the default locale
			// applies.
			set.remove(string);
			set.add(string.toUpperCase());
		}
		return set;
	}


	/**
	 * Quick and simple create a Set using the elements of the given array.
	 *
	 * @param elements
	 *            Set elements.
	 *
	 * @return The new set.
	 */
	public static Set<String> makeSet(String... elements)
	{
		// Duplicates collapse and the array order is not kept.
		Set<String> output = new HashSet<String>();
		for (String element : elements)
		{
			output.add(element);
		}
		return output;
	}


	/**
	 * Check if the given character within the given string is escaped or not (the preceding character is '\' - and it's itself not escaped).
	 *
	 * @param string
	 *            The string to check.
	 * @param pos
	 *            The position of the character to check for escaping.
	 *
	 * @return <code>true</code> if string[pos] is escaped, <code>false</code> otherwise.
	 */
	public static boolean isEscaped(String string, int pos)
	{
		// an odd number of '\' in front of the character escapes it
		int scanpos = pos - 1;
		// pos - scanpos is the number of preceding backslashes plus one, so it is even exactly
		// when that count is odd; two backslashes give 3 and leave the character unescaped, and
		// position 0 is never escaped.
		while (scanpos >= 0 && string.charAt(scanpos) == '\\')
		{
			scanpos--;
		}
		return ((pos - scanpos) % 2) == 0;
	}


	/**
	 * A special "split" method that uses '\' to escape delimiters. This method allows to "double" the escape character to escape the escape character itself.
	 *
	 * Consecutive delimiters and a delimiter at the start of the input string result in empty entries.
	 *
	 * @param string
	 *            The string to split.
	 * @param delimiter
	 *            The delimiter.
	 *
	 * @return A list of Strings - all may contain '\' - chars used for escaping.
	 */
	public static ArrayList<String> splitEscapedList(String string, String delimiter)
	{
		ArrayList<String> values = new ArrayList<String>();
		int startpos = 0;
		int scanpos = 0;
		int pos;
		// Searching resumes at scanpos but a token starts at startpos, so an escaped delimiter and
		// its backslash stay inside the token.
		while ((pos = string.indexOf(delimiter, scanpos)) >= 0)
		{
			// skip escaped delimiters
			if (scanpos != pos && isEscaped(string, pos))
			{
				// Step past the escaped delimiter and keep looking.
				scanpos = pos + 1;
			}
			else
			{
				// Consecutive delimiters give empty entries.
				values.add(string.substring(startpos, pos));
				startpos = pos + 1;
				scanpos = startpos;
			}
		}

		// The remainder is always added: "" gives [""] and a trailing delimiter gives a trailing
		// empty entry.
		values.add(string.substring(startpos));

		return values;
	}


	/**
	 * Find the index of minimum amount of one of the given characters within the given input string.
	 *
	 * @param input
	 *            The string to check.
	 * @param startpos
	 *            The position to start in the given input string.
	 * @param needles
	 *            An array of chars to search for.
	 *
	 * @return The position of the found char within the string or -1 if not found.
	 */
	public static int minIndexOfOneOf(String input, int startpos, char... needles)
	{
		// Null or empty input gives -1; a startpos at or beyond the end also finds nothing.
		if (TextUtils.isEmpty(input))
		{
			return -1;
		}

		int inputlength = input.length();
		// Wrap the needles in a String so indexOf() can test membership.
		String realNeedles = new String(needles);

		for (int scanpos = startpos; scanpos < inputlength; scanpos++)
		{
			if (realNeedles.indexOf(input.charAt(scanpos)) >= 0)
			{
				return scanpos;
			}
		}

		return -1;
	}


	/**
	 * Find the index of minimum amount of one of the given characters within the given input string.
	 *
	 * @param input
	 *            The string to check.
	 * @param startpos
	 *            The position to start in the given input string.
	 * @param needles
	 *            The string that contains the characters to search for.
	 *
	 * @return The position of the found char within the string or -1 if not found.
	 */
	public static int minIndexOfOneOf(String input, int startpos, String needles)
	{
		if (TextUtils.isEmpty(input))
		{
			return -1;
		}

		int inputlength = input.length();

		for (int scanpos = startpos; scanpos < inputlength; scanpos++)
		{
			if (needles.indexOf(input.charAt(scanpos)) >= 0)
			{
				return scanpos;
			}
		}

		return -1;
	}


	/**
	 * Escape all characters on input string with the given escapeCharacter that have an entry in specialChars array.
	 *
	 * @param input
	 *            The string to check.
	 * @param escapeCharacter
	 *            The character that should be used as escape char.
	 * @param specialChars
	 *            An array of characters that has to be escaped when introduced on the input string.
	 *
	 * @return The escaped string or an empty string if the given input string was null or empty.
	 */
	public static String escape(String input, char escapeCharacter, char... specialChars)
	{
		if (input == null || input.length() == 0)
		{
			return "";
		}

		ArrayList<String> output = null;
		int lastpos = 0;
		int scanpos = 0;
		int pos;
		// Each special char starts a new chunk and the escape char is later put between chunks, so
		// it lands before every special char: "a,b" with '\' and ',' gives chunks "a" and ",b",
		// joined to "a\,b".
		while ((pos = minIndexOfOneOf(input, scanpos, specialChars)) >= 0)
		{
			if (output == null)
			{
				output = new ArrayList<String>();
			}

			output.add(input.substring(lastpos, pos));

			lastpos = pos;
			scanpos = pos + 1;
		}

		// scanpos stays 0 only when nothing was found; output is then still null and the input
		// comes back unchanged. The escape char itself is escaped only if it is listed in
		// specialChars.
		if (scanpos != 0)
		{
			output.add(input.substring(lastpos));
			input = TextUtils.join(String.valueOf(escapeCharacter), output);
		}
		// return original string if no special char was found

		return input;
	}


	/**
	 * <p>
	 * Remove every instance of escapeChar. This effectively unescapes a string.
	 * </p>
	 * <p>
	 * This is similar to <code>unquote()</code>. In most cases they both can be used but they are designed for different purposes.
	 *
	 * @param cooked
	 *            The string to unescape.
	 * @param escapeChar
	 *            A String representing the escape char.
	 *
	 * @return The unescaped/unquoted string.
	 */
	public static String unescape(String cooked, String escapeChar)
	{
		// Null comes back unchanged.
		if (cooked == null)
		{
			return cooked;
		}

		int scanpos = 0;
		int atpos;
		StringBuilder output = new StringBuilder(cooked.length());

		while ((atpos = cooked.indexOf(escapeChar, scanpos)) >= 0)
		{
			output.append(cooked.substring(scanpos, atpos));
			// Every occurrence is dropped, a doubled escape char included: two backslashes give
			// "".
			scanpos = atpos + 1;
		}
		// return input
		if (scanpos == 0)
		{
			// Without any escape char the same instance is returned.
			return cooked;
		}
		else
		{
			output.append(cooked.substring(scanpos));
		}
		return output.toString();
	}
}

package org.dmfs.utils;

import java.util.regex.Pattern;

/**
 * <p>
 * This class implements the decoding of Quoted-Printable encoded strings.
 * </p>
 *
 */
public abstract class QuotedPrintable
{
	/**
	 * Allow lowercase hex digits in quoted characters.
	 */
	public final static int ALLOW_LOWERCASE = 1;

	/**
	 * Accept unquoted equal signs.
	 */
	public final static int ALLOW_EQUALSSIGN = 2;

	/**
	 * Ignore invalid characters.
	 */
	public final static int ALLOW_IGNORE_INVALID_CHARACTERS = 4;

	/**
	 * Allow lines longer than 76 characters.
	 */
	public final static int ALLOW_LONG_LINES = 8;

	/**
	 * Compiled regex that can be used to check whether a string starts with a quoted printable character.
	 */
	private final static Pattern QP_PATTERN = Pattern.compile("^=[A-F0-9][A-F0-9]");

	/**
	 * Compiled regex that can be used to check whether a string starts with a lower case quoted printable character. This regex is case sensitive and isn't
	 * used if the case of the hex digits has already been handled before.
	 */
	private final static Pattern QP_LOWERCASE_PATTERN = Pattern.compile("^=[a-f0-9][a-f0-9]");

	/**
	 * Compiled regex that matches soft line breaks.
	 */
	private final static Pattern QP_SOFT_LINEBREAK = Pattern.compile("^=[\\x09\\x20]*\\x0D\\x0A");


	/**
	 * Encodes a string using the Quoted-Printable encoding. The string is converted to bytes using the platform default charset, just like
	 * <code>decodeToString()</code> converts the decoded bytes back.
	 *
	 * @param raw
	 *            The string to encode.
	 *
	 * @return The modified (encoded) string.
	 */
	public static String encode(String raw) throws Exception
	{
		return encode(raw.getBytes());
	}


	/**
	 * Encodes a byte[] using the Quoted-Printable encoding. Everything but printable ASCII is quoted with upper case hex digits, line breaks included (as
	 * "=0D=0A"), and lines are wrapped with soft line breaks ("=\r\n") to stay within 76 characters.
	 *
	 * @param raw
	 *            The bytes to encode.
	 *
	 * @return The modified (encoded) string.
	 */
	public static String encode(byte[] raw) throws Exception
	{
		final char[] hex = "0123456789ABCDEF".toCharArray();
		StringBuilder result = new StringBuilder(raw.length * 3);
		int lineLength = 0;
		for (int i = 0; i < raw.length; ++i)
		{
			int b = raw[i] & 0xff;
			// tabs and spaces are quoted at the very end only, where they would be trailing whitespace
			boolean literal = (b >= 33 && b <= 126 && b != '=') || (b == ' ' || b == '\t') && i < raw.length - 1;
			int tokenLength = literal ? 1 : 3;

			// keep 75 characters at most, leaving room for the '=' of a soft line break
			if (lineLength + tokenLength > 75)
			{
				result.append("=\r\n");
				lineLength = 0;
			}

			if (literal)
			{
				result.append((char) b);
			}
			else
			{
				result.append('=').append(hex[b >> 4]).append(hex[b & 0x0f]);
			}
			lineLength += tokenLength;
		}
		return result.toString();
	}


	/**
	 * Decodes a single line of Quoted-Printable encoded data.
	 *
	 * @param cookedLine
	 * @param dest
	 *            The byte[] in which the data will be stored.
	 * @param offset
	 *            The offset at which the bytes will be stored.
	 * @param flags
	 *
	 * @return The offset for the next line of data, i.e. the total number of decoded bytes.
	 *
	 * @throws InvalidEncodingException
	 */
	private static int decodeLine(String cookedLine, byte[] dest, int offset, int flags) throws InvalidEncodingException
	{
		int start = 0;
		int pos;

		int len = cookedLine.length();

		// Text between escapes is copied lazily: start marks the first character not yet written
		// to dest.
		while ((pos = cookedLine.indexOf("=", start)) != -1)
		{
			// An escape needs '=' plus two characters; a '=' or '=X' at the very end of the input
			// lands here.
			if (pos + 2 >= len)
			{
				// not enough characters left after the equals sign
				if (!Flags.has(flags, ALLOW_EQUALSSIGN))
				{
					throw new InvalidEncodingException("premature ending");
				}
				break;
			}

			// Uppercase hex is always accepted, lowercase only with ALLOW_LOWERCASE; mixed case
			// such as "=aF" matches neither.
			if (QP_PATTERN.matcher(cookedLine.substring(pos)).lookingAt() || (Flags.has(flags, ALLOW_LOWERCASE) && QP_LOWERCASE_PATTERN.matcher(
				cookedLine.substring(pos)).lookingAt()))
			{
				// The pending literal text must be written before the decoded byte to keep output
				// order.
				byte[] text = cookedLine.substring(start, pos).getBytes();
				System.arraycopy(text, 0, dest, offset, text.length);
				offset += text.length;
				// "=3D" parses to 0x3D; values run 0 to 255, and the cast stores 0xC3 as -61.
				dest[offset] = (byte) (Integer.parseInt(cookedLine.substring(pos + 1, pos + 3), 16) & 0xff);

				offset += 1;
				start = pos + 3;
			}
			else if (QP_SOFT_LINEBREAK.matcher(cookedLine.substring(pos)).lookingAt())
			{
				// since this is a line break the line may end here
				// ignore the rest of this line
				byte[] text = cookedLine.substring(start, pos).getBytes();
				System.arraycopy(text, 0, dest, offset, text.length);
				// The '=' with any trailing tabs or spaces and the CRLF produces no output.
				offset += text.length;

				// set start to next line for any further processing
				start = cookedLine.indexOf("\n", pos) + 1;
			}
			else
			{
				if (!Flags.has(flags, ALLOW_EQUALSSIGN))
				{
					throw new InvalidEncodingException("illegal characters after equals sign");
				}
				// With ALLOW_EQUALSSIGN the '=' and the two characters after it are copied
				// undecoded.
				byte[] text = cookedLine.substring(start, pos + 3).getBytes();
				System.arraycopy(text, 0, dest, offset, text.length);
				offset += text.length;
				start = pos + 3;
			}
		}

		// start can equal len when the line ends in an escape or a soft break, which adds nothing.
		if (start < len)
		{
			byte[] text = cookedLine.substring(start).getBytes();
			System.arraycopy(text, 0, dest, offset, text.length);
			offset += text.length;
		}

		return offset;
	}


	/**
	 * Decode a Quoted-Printable encoded string.
	 *
	 * @param cooked
	 *            The encoded string.
	 * @param flags
	 *
	 * @return The decoded string as byte[].
	 *
	 * @throws InvalidEncodingException
	 */
	public static byte[] decode(String cooked, int flags) throws InvalidEncodingException
	{
		int lineStart = 0;
		int lineEnd;

		// Each escape turns three characters into one byte, soft breaks yield nothing and other
		// characters keep their platform charset bytes, so the output fits into cooked's bytes.
		byte[] result = new byte[cooked.getBytes().length];
		String rawLine;
		int length = 0;
		while ((lineEnd = cooked.indexOf("\r\n", lineStart)) != -1)
		{
			// The line keeps its CRLF so decodeLine can recognise a soft line break at its end.
			rawLine = cooked.substring(lineStart, lineEnd + 2);
			// 78 is the 76-character limit plus the two CRLF characters kept in rawLine.
			if (Flags.hasNot(flags, ALLOW_LONG_LINES) && rawLine.length() > 78)
			{
				throw new InvalidEncodingException("line longer than 76 characters \"" + rawLine + "\"");
			}
			// length is both the write offset for the next line and the running byte count.
			length = decodeLine(rawLine, result, length, flags);
			lineStart = lineEnd + 2;
		}

		// Text after the last CRLF, possibly empty, is decoded without the length check.
		rawLine = cooked.substring(lineStart);
		length = decodeLine(rawLine, result, length, flags);

		// Trim the buffer to the bytes actually written.
		byte[] realResult = new byte[length];
		System.arraycopy(result, 0, realResult, 0, length);

		return realResult;
	}


	/**
	 * Decode a Quoted-Printable encoded string.
	 *
	 * @param cooked
	 *            The encoded string.
	 * @param flags
	 *
	 * @return The decoded string.
	 *
	 * @throws InvalidEncodingException
	 */
	public static String decodeToString(String cooked, int flags) throws InvalidEncodingException
	{
		// new String(byte[]) decodes with the platform default charset.
		return new String(decode(cooked, flags));
	}


	/**
	 * Decode a Quoted-Printable encoded string, allowing lowercase hex digits.
	 *
	 * @param cooked
	 *            The encoded string.
	 *
	 * @return The decoded string.
	 */
	public static String decodeToString(String cooked) throws InvalidEncodingException
	{
		// Only lowercase hex is relaxed here; unquoted '=' and long lines still throw.
		return new String(decode(cooked, ALLOW_LOWERCASE));
	}
}

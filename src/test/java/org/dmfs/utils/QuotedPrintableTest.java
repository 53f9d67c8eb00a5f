/*
 * Tests QuotedPrintable. encode accepts a String or bytes, keeps printable ASCII literal and
 * writes everything else, including '=', CR, LF and a trailing space, as =XX with upper-case hex.
 * Long output is broken with soft "=\r\n" line breaks. decode and decodeToString take a flags int:
 * 0 is strict and throws InvalidEncodingException on lower-case hex, non-hex or cut-off escapes, a
 * lone trailing '=' and lines over 76 characters, while the ALLOW_ flags relax these one by one.
 */
package org.dmfs.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.nio.charset.StandardCharsets;

import org.junit.Test;


public class QuotedPrintableTest
{

	/**
	 * Decoding undoes encoding; only printable ASCII stays literal, hex is upper case, and soft line breaks keep
	 * every line within 76 characters, so the strict decoder takes the result.
	 */
	@Test
	public void decodeUndoesEncode() throws Exception
	{
		// Because CR and LF are escaped, hard line breaks in the input never appear literally in
		// the output.
		assertEquals("a=3Db=0D=0Ac=20", QuotedPrintable.encode("a=b\r\nc "));
		byte[] utf8 = "Grüße, 1 € = 100 ct\r\n".getBytes(StandardCharsets.UTF_8);
		assertEquals("Gr=C3=BC=C3=9Fe, 1 =E2=82=AC =3D 100 ct=0D=0A", QuotedPrintable.encode(utf8));
		assertArrayEquals(utf8, QuotedPrintable.decode(QuotedPrintable.encode(utf8), 0));
		// unencoded characters are kept, in the platform charset decodeToString reads them back with
		assertEquals("Grüße =\r\n1 €", QuotedPrintable.decodeToString("Grüße =3D=\r\n=0D=0A1 €", 0));

		StringBuilder longText = new StringBuilder();
		for (int i = 0; i < 40; i++)
		{
			longText.append("line ").append(i).append(" = x\ttab\r\n");
		}
		// Every CRLF of the input is escaped, so the output is one logical line that only soft
		// breaks split into physical lines.
		String encoded = QuotedPrintable.encode(longText.toString());
		assertTrue(encoded.contains("=\r\n"));
		// Splitting on CRLF yields the physical lines, each of which must fit within 76
		// characters.
		for (String line : encoded.split("\r\n"))
		{
			assertTrue(line, line.length() <= 76);
		}
		assertEquals(longText.toString(), QuotedPrintable.decodeToString(encoded, 0));
	}


	@Test
	public void decodeFlagsRelaxTheRules() throws Exception
	{
		// soft line breaks (with trailing blanks) vanish, hard ones stay
		assertEquals("ab\r\ncd", QuotedPrintable.decodeToString("a= \t\r\nb\r\nc=\r\nd", 0));
		// With ALLOW_LOWERCASE, lower-case hex decodes to the same bytes as upper case.
		assertEquals("\u00e9", new String(QuotedPrintable.decode("=c3=a9", QuotedPrintable.ALLOW_LOWERCASE), StandardCharsets.UTF_8));
		// With ALLOW_EQUALSSIGN, an '=' that starts no valid escape is kept as a literal character
		// instead of raising an error.
		assertEquals("=c3", QuotedPrintable.decodeToString("=c3", QuotedPrintable.ALLOW_EQUALSSIGN));
		assertEquals("1=", QuotedPrintable.decodeToString("1=", QuotedPrintable.ALLOW_EQUALSSIGN));
		// A line of 77 characters, one over the limit the strict decoder enforces.
		String longLine = new String(new char[77]).replace('\0', 'x') + "\r\n";
		assertEquals(longLine, QuotedPrintable.decodeToString(longLine, QuotedPrintable.ALLOW_LONG_LINES));

		for (String invalid : new String[] { "=c3", "=ZZ", "1=", "ab=4", longLine })
		{
			try
			{
				QuotedPrintable.decode(invalid, 0);
				fail(invalid);
			}
			catch (InvalidEncodingException e)
			{
				// expected
			}
		}
	}
}

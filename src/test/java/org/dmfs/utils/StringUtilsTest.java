/*
 * Exercises StringUtils under Robolectric with one test per group of helpers: joining,
 * index-ordered joining, hex and digest output, unquoting, case folding of sets, escaping and
 * splitting, and X.509 certificates round-tripped through Base64. Each test checks normal input
 * and then its edge cases (empty, null, out-of-range or unknown), so a change to a helper's edge
 * behaviour fails here. The tests share no state except the constant certificate string.
 */
package org.dmfs.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Collections;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;


/**
 * StringUtils uses android.text.TextUtils, hence Robolectric.
 */
@RunWith(RobolectricTestRunner.class)
public class StringUtilsTest
{

	@Test
	public void joins()
	{
		assertEquals("a; b; c", StringUtils.joinWithDelimiter("; ", "a", "b", "c"));
		// A delimiter with no tokens gives the empty string, not null.
		assertEquals("", StringUtils.joinWithDelimiter(","));
		assertEquals("ab", StringUtils.join("a", "b"));
		// An empty token adds nothing, so "ab", "" and "c" give "abc".
		assertEquals("abc", StringUtils.bigJoin(Arrays.asList("ab", "", "c")));
		assertEquals("", StringUtils.bigJoin(Collections.<String> emptyList()));
		assertEquals("ab; c", StringUtils.bigJoinWithDelimiter("; ", Arrays.asList("ab", "c")));
		// empty tokens still get their delimiters, in both joins
		assertEquals(",", StringUtils.bigJoinWithDelimiter(",", Arrays.asList("", "")));
		assertEquals(",", StringUtils.joinWithDelimiter(",", "", ""));
	}


	@Test
	public void orderedJoinSkipsIndicesOutOfRange()
	{
		String[] tokens = { "a", "b" };
		// Indices 1, 0, 1 pick b, a, b; index 5 is past the end and is dropped instead of
		// throwing.
		assertEquals("bab", StringUtils.orderedJoin(tokens, 1, 0, 1, 5));
		// The -1 is skipped without leaving a doubled delimiter, so only b and a are joined.
		assertEquals("b-a", StringUtils.orderedJoin(tokens, "-", 1, -1, 0));
		assertEquals("", StringUtils.orderedJoin(tokens, 7));
		// An empty or null token array yields null, whereas real tokens with only unusable indices
		// yield the empty string.
		assertNull(StringUtils.orderedJoin(new String[0], 0));
		assertNull(StringUtils.orderedJoin(null, ",", 0));
	}


	@Test
	public void hexAndDigest()
	{
		// Each byte becomes two zero-padded lowercase hex digits, so 5 turns into 05 and 0xff into
		// ff despite its negative sign.
		assertEquals("05:ff:10", StringUtils.byteArrayToHex(":", new byte[] { 5, (byte) 0xff, 0x10 }));
		assertEquals("", StringUtils.byteArrayToHex(":", null));
		assertEquals("d41d8cd98f00b204e9800998ecf8427e", StringUtils.byteArrayToHex("", StringUtils.digestString(StringUtils.DIGEST_MD5, "")));
		// An unknown algorithm name gives null instead of an exception.
		assertNull(StringUtils.digestByteArray("no such digest", new byte[1]));
	}


	@Test
	public void unquote()
	{
		// Outer whitespace is trimmed before the quotes are stripped, but spaces inside the quotes
		// stay.
		assertEquals(" a b", StringUtils.unquote("  \" a b\" "));
		assertEquals("  a ", StringUtils.unquote("  a "));
		// A lone quote cannot be both the opening and closing quote, so it is returned as it is.
		assertEquals("\"", StringUtils.unquote("\""));
		assertNull(StringUtils.unquote(null));
	}


	@Test
	public void caseOfSetsCollapsesVariants()
	{
		Set<String> set = StringUtils.makeSet("A", "a", "B", "B");
		assertEquals(3, set.size());
		// The set is folded in place and returned, so "A" and "a" collapse and the size drops from
		// 3 to 2.
		assertSame(set, StringUtils.toLowerCase(set));
		assertEquals(StringUtils.makeSet("a", "b"), set);
		assertEquals(StringUtils.makeSet("A", "B"), StringUtils.toUpperCase(set));
		assertNull(StringUtils.toLowerCase(null));
	}


	@Test
	public void escaping()
	{
		assertTrue(StringUtils.isEscaped("a\\,b", 2));
		// The comma at index 3 follows two backslashes that escape each other, so it is not
		// escaped.
		assertFalse(StringUtils.isEscaped("a\\\\,b", 3));
		assertFalse(StringUtils.isEscaped(",", 0));

		// Escaped commas stay in their token with the backslash kept, and the trailing commas
		// yield two empty tokens.
		assertEquals(Arrays.asList("a", "b\\,c", "", ""), StringUtils.splitEscapedList("a,b\\,c,,", ","));
		assertEquals(Arrays.asList(""), StringUtils.splitEscapedList("", ","));

		assertEquals(3, StringUtils.minIndexOfOneOf("abc;d,e", 0, ';', ','));
		// The search starts at index 4, so the semicolon at 3 is skipped and the comma at 5 is
		// found.
		assertEquals(5, StringUtils.minIndexOfOneOf("abc;d,e", 4, ";,"));
		assertEquals(-1, StringUtils.minIndexOfOneOf(null, 0, ';'));

		assertEquals("a\\,b\\;c", StringUtils.escape("a,b;c", '\\', ',', ';'));
		String plain = "abc";
		// With nothing to escape, the same instance comes back.
		assertSame(plain, StringUtils.escape(plain, '\\', ','));
		// Null escapes to the empty string, while unescape of null gives null.
		assertEquals("", StringUtils.escape(null, '\\', ','));

		assertEquals("a,b;c", StringUtils.unescape("a\\,b\\;c", "\\"));
		assertSame(plain, StringUtils.unescape(plain, "\\"));
		assertNull(StringUtils.unescape(null, "\\"));
		// the escape char alone unescapes to nothing
		assertEquals("", StringUtils.unescape("\\", "\\"));
	}


	/**
	 * A self-signed EC certificate for "CN=t" (openssl req -x509), DER in Base64.
	 */
	private static final String CERTIFICATE = "MIIBbDCCAROgAwIBAgIUXeSIjZofRW1l7YbjL9doNU0FLGkwCgYIKoZIzj0EAwIwDDEKMAgGA1UEAwwBdDAeFw0yNjEyMTUxNjMyMzZaFw0z"
		+ "NjEyMTIxNjMyMzZaMAwxCjAIBgNVBAMMAXQwWTATBgcqhkjOPQIBBggqhkjOPQMBBwNCAAR6ia5rf773umTATIZ7J1xyTvS/xk0Y8Ad/U40CVHqiskawWoQADjQi0Lyo"
		+ "AjofdFqjuIjwvXEkV4mC1GjAs7z0o1MwUTAdBgNVHQ4EFgQUgmgZrmctqEkc7KiIQBH+23J7nUgwHwYDVR0jBBgwFoAUgmgZrmctqEkc7KiIQBH+23J7nUgwDwYDVR0T"
		+ "AQH/BAUwAwEB/zAKBggqhkjOPQQDAgNHADBEAiA1rCFXBj44n1Id+4V6LmA3ULwAw8SXWyJmfOdVnG2C/QIgMvCnPsBZA6v2h2FsYM4RRMuh6T5qXLRqsDZUYlKs5es=";


	@Test
	public void certificatesRoundTripThroughBase64()
	{
		X509Certificate cert = StringUtils.x509CertificateFromString(CERTIFICATE);
		assertEquals("CN=t", cert.getSubjectX500Principal().getName());

		String encoded = StringUtils.x509CertificateToString(cert);
		// Whitespace is removed before comparing, so line breaks in the encoded form don't matter.
		assertEquals(CERTIFICATE, encoded.replaceAll("\\s", ""));
		assertEquals(cert, StringUtils.x509CertificateFromString(encoded));

		// Valid Base64 whose bytes are not a certificate gives null.
		assertNull(StringUtils.x509CertificateFromString("AAAA"));
		assertNull(StringUtils.x509CertificateFromString(null));
	}
}

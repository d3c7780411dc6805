/*
 * Static text helpers layered on commons-lang3 StringUtils. They cover camel-case name splitting
 * and building, fixed-width column layout, joining, #n templating, URL encoding, packing gzip
 * bytes into Latin-1 strings, and ready-made Action objects that each transform one value. The
 * helpers keep no shared static state; the only mutable state lives inside each Action returned by
 * concatAction, which accumulates across calls. Several helpers build on each other, such as
 * columns on column and repeat, javaNormalForm on upperCaseFirstLetter and lowerCaseFirstLetter,
 * and template on its mark-taking overload.
 */
package eye.util;

import eye.util.logging.Log;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import org.apache.commons.lang3.StringUtils;
import org.w3c.dom.Element;

/**
 * Misc helper for String functions. Extends commons.lang3.StringUtils.
 *
 */
public class StringUtil extends StringUtils {
	/**
	 * Doubles every single quote in the value's text and wraps the result in single quotes, so
	 * O'Brien becomes 'O''Brien'; null yields a quoted single space rather than an empty literal.
	 */
	public static final Action escapeAndWrapWithSingleQuotes = new Action() {

		@Override
		public Object act(Object o) {
			if (o != null)
				return quoteAndWrapSymmetric("'", o.toString());
			else
				return "' '";
		}

	};
	/**
	 * Doubles single quotes without adding outer quotes, so callers supply their own; null returns
	 * the literal ' ' with its quotes included, unlike non-null results.
	 */
	public static final Action escapeQuotes = new Action() {

		@Override
		public Object act(Object o) {
			if (o != null) {
				return o.toString().replaceAll("'", "''");
			} else {
				return "' '";
			}
		}

	};
	/**
	 * The value is cast to String before trimming, so a non-String input fails with
	 * ClassCastException; null becomes the empty string.
	 */
	public static final Action trimSpaces = new Action() {

		@Override
		public Object act(Object o) {
			if (o != null)
				return ((String) o).trim();
			else
				return "";
		}
	};



	/**
	 * Adds the separator only once the builder holds something, so callers can call it before
	 * every item without producing a leading comma.
	 */
	public static void addComma(StringBuilder sql) {
		if (sql.length() > 0)
			sql.append(", ");
	}

	/** capital letters indicate new words - a characteristic of java */
	public static String addSepToJavaNormalFormName(String className, String separator) {
		StringBuffer newName = new StringBuffer();
		int len = className.length();
		boolean capitalizeNext = false;
		int lastUpper = -1;
		int lastDigit = -1;

		for (int i = 0; i < len; i++) {
			boolean more = i < len - 1;
			char c = className.charAt(i);
			// An uppercase letter after index 0 gets a separator unless it continues a run of
			// capitals; inside a run, the separator goes before a capital only when a lowercase
			// letter follows it, so "myXMLParser" with "_" gives "my_XML_Parser".
			if (Character.isUpperCase(c) && i != 0) {
				if (lastUpper != i - 1) {
					newName.append(separator);
				} else if (more && Character.isLowerCase(className.charAt(i + 1))) {
					newName.append(separator);
				}
				lastUpper = i;
			} else if (Character.isDigit(c)) {
				if (lastDigit != i - 1) {
					newName.append(separator);
				}
				lastDigit = i;
			}

			if (capitalizeNext) {
				c = Character.toUpperCase(c);
				capitalizeNext = false;
			}

			// Underscores and hyphens become a space, not the separator, and the next character is
			// uppercased after the separator check, so "a_b" gives "a B".
			if (c == '_' || c == '-') {
				newName.append(' ');
				capitalizeNext = true;
			} else {
				newName.append(c);
			}
		}

		return newName.toString();
	}

	public static String addSpacesToJavaNormalFormName(String namein) {
		StringBuffer newName = new StringBuffer();
		String name = namein;
		// Every uppercase letter after the first character gets a space, even inside runs of
		// capitals, and so does the first digit of each digit run, so "getURL2x" becomes "get U R
		// L 2x".
		for (int i = 0; i < name.length(); i++) {
			char c = name.charAt(i);
			if (i != 0 && Character.isUpperCase(c)) {
				newName.append(" ");
			} else if (i != 0 && Character.isDigit(c) && (!Character.isDigit(name.charAt(i - 1)))) {
				newName.append(" ");
			}
			newName.append(c);
		}

		return newName.toString();
	}

	public static String blankNull(Object o) {
		if (o == null)
			return "";
		return o.toString();
	}

	public static String clean(String s) {
		return s.trim();
	}

	public static String column(int w, Object s) {
		String sout = null;
		sout = s == null ? "" : s.toString();
		// Over-long text keeps w-10 characters plus "...", which leaves it w-7 wide until the
		// padding restores width w; for example, w=20 and a 25-character value keep 10 characters,
		// then add "..." and 7 spaces.
		if (sout.length() > w) {
			sout = sout.substring(0, w - 10) + "...";
		}
		int extra = w - sout.length();
		return sout + StringUtil.repeat(" ", extra);
	}

	public static String columns(int w, Iterable a) {
		String out = "";
		// Each element becomes one padded column with no separator between columns, so the padding
		// alone aligns them.
		for (Object s : a) {
			String sub = column(w, s);
			out += sub;
		}
		return out;
	}



	public static String columns(int w, Object... a) {
		String out = "";
		for (Object o : a) {
			// Uses the same truncation and padding as column, but a null element renders as "null"
			// through concatenation rather than as blank.
			String s = o + "";
			if (s.length() > w) {
				s = s.substring(0, w - 10) + "...";
			}
			int extra = w - s.length();
			s += StringUtil.repeat(" ", extra);
			out += s;
		}
		return out;
	}

	public static String columns(int w, String... a) {
		// The cast makes the call bind to the Object varargs overload with the array's elements,
		// rather than recursing into this method.
		return columns(w, (Object[]) a);
	}

	public static Action concatAction(String joinerIn) {
		// Each returned Action owns its buffer: act appends the input's text, preceded by the
		// joiner once the buffer is non-empty, and returns the input unchanged so the action can
		// sit in a chain. toString then gives the collected text, so the joiner ", " over a and b
		// gives "a, b".
		return new Action() {

			String joiner = joinerIn;
			StringBuffer out = new StringBuffer();

			@Override
			public Object act(Object i) {
				if (out.length() > 0) {
					out.append(joiner);
				}
				out.append(i);
				return i;
			}

			@Override
			public String toString() {
				return out.toString();
			}
		};
	}

	public static boolean containsAll(String s, String... subs) {
		// The inherited containsIgnoreCase makes matching case-insensitive; an empty subs array
		// yields true.
		for (String sub : subs) {
			if (!containsIgnoreCase(s, sub)) {
				return false;
			}
		}
		return true;
	}

	public static boolean containsAny(String s, String... subs) {
		// Matching ignores case; an empty subs array yields false.
		for (String sub : subs) {
			if (containsIgnoreCase(s, sub)) {
				return true;
			}
		}
		return false;
	}

	/** Decompresses a compressed String, which holds one gzip byte a char. @param s
	 * the input String. @return the original String, decompressed. */
	public static String convertFromCompressedString(final String s) {
		try {
			// ISO-8859-1 maps each char below 256 to a single byte of the same value, which undoes
			// the one-char-per-byte packing.
			final InputStream byteIn = new ByteArrayInputStream(s.getBytes(StandardCharsets.ISO_8859_1));
			final GZIPInputStream in = new GZIPInputStream(byteIn);
			final StringBuffer dsb = new StringBuffer();

			int read;
			while ((read = in.read()) != -1) {
				dsb.append((char) read);
			}

			in.close();
			byteIn.close();

			// Each decompressed byte became one char; re-encoding those chars as ISO-8859-1
			// recovers the exact bytes, which are then decoded as UTF-8 to match how
			// convertToCompressedString encoded them.
			return new String(dsb.toString().getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8);
		} catch (Exception e) {
			// Any failure, such as input that is not gzip data, surfaces as an unchecked exception
			// wrapping the cause.
			throw new RuntimeException(e);
		}
	}

	/**
	 * Compresses a String's UTF-8 bytes. @param s the input String. @return the
	 * compressed String, one gzip byte a char.
	 */
	public static String convertToCompressedString(final String s) {
		try {
			final ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
			final OutputStream out = new GZIPOutputStream(byteOut);
			out.write(s.getBytes(StandardCharsets.UTF_8));
			// Closing the gzip stream writes its trailer, so byteOut is complete only after this
			// call.
			out.close();
			byteOut.close();

			// ISO-8859-1 maps every byte value to exactly one char, so the binary gzip output
			// survives as a String; a UTF-8 decode would replace invalid sequences and lose bytes.
			return byteOut.toString(StandardCharsets.ISO_8859_1);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	public static int countOf(String s, String token) {
		int r = 0;
		int pos = -1;
		// Each search starts one past the previous match and pos counts the loop passes; for
		// "a,b,c" and "," the matches at 1 and 3 leave pos at 2.
		while (r != -1) {
			r = s.indexOf(token, r+1);
			pos++;
		}
		return pos;
	}

	public static String cutOff(Object o, int maxLen) {
		// null renders as an empty string, whereas the String overload returns null.
		if (o==null)
			return "";
		return cutOff(o.toString(), maxLen);
	}

	public static String cutOff(String s, int maxlen) {
		if (s == null)
			return null;
		// Only text strictly shorter than maxlen is returned unchanged, so "abcd" with maxlen 4
		// still becomes "abcd...".
		if (s.length() < maxlen)
			return s;
		return s.substring(0, maxlen) + "...";
	}

	/** slightly simpler when we use UTF-8 and handle the exceptions here */
	public static String decode(String encoded) throws UtilException {
		try {
			// The JVM always supports UTF-8, so the checked exception is not expected here; "+"
			// decodes to a space.
			return URLDecoder.decode(encoded, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new UtilException("shouldn't see this exception");
		}
	}

	/** simpler when we use UTF-8 and handle the exceptions here */
	public static String encode(String s) {
		try {
			return URLEncoder.encode(s, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new RuntimeException("Unexpected StringUtil exception: ", e);
		}
	}

	/* null safe equality test */
	public static boolean equals(String a, String b) {
		if (a == b) {
			return true;
		}
		if (a == null || b == null) {
			return false;
		}
		// Both sides are trimmed, so " a" equals "a "; the reference check above also makes two
		// nulls equal.
		return a.trim().equals(b.trim());
	}

	public static String fixedLength(String s, int length) {
		int l = s.length();
		// Pads with spaces up to length; text of exactly length or longer is chopped to length-3
		// characters plus "...", so "abcde" with 5 gives "ab...".
		if (l < length) { // pad
			for (int i = l; i < length; i++) {
				s += " ";
			}
		} else { // chop
			s = s.substring(0, length - 3) + "...";
		}
		return s;
	}

	public static String getFirstWord(String s) {
		// Trimming first keeps leading spaces from producing an empty first word; only the space
		// character counts as a separator, not tabs.
		s = s.trim();
		int sp = s.indexOf(" ");
		if (sp == -1) {
			return s;
		}
		return s.substring(0, sp);
	}

	public static String getPrefix(String s, int len) {
		// Drops the last len characters, so ("report.txt", 4) gives "report".
		return s.substring(0, s.length() - len);
	}

	public static String getPrefix(String s, String separator) {
		int pos = s.indexOf(separator);
		return pos==-1 ? s : s.substring(0, pos);
	}

	/** considers s to be a parsable thing where sep is the separator. It
	 * returns what occurs after the last occurrence of the separator */
	public static String getSuffix(String s, String separator) {
		int i = s.lastIndexOf(separator);
		if (i == -1) {
			return s;
		} else if (i == s.length() - separator.length()) { // separator is at the end so start there
			return getSuffix(s.substring(0, s.length() - separator.length()), separator);
		}
		return s.substring(i + separator.length());
	}

	public static boolean hasContent(String s) {
		return !isEmpty(s);
	}

	public static boolean hasSubstring(String content, String substring) {
		// null content never contains anything.
		if (null != content)
			return 0 <= content.indexOf(substring);
		return false;
	}

	public static int ignoreCaseIndexOf(ArrayList<String> list, String name) {
		for (int i = 0; i < list.size(); i++) {
			if (list.get(i).equalsIgnoreCase(name)) {
				return i;
			}
		}
		return -1;
	}

	/** null-safe indexOf */
	public static int indexOf(String q, String of) {
		// null or empty q gives -1 without searching.
		if (isEmpty(q)) {
			return -1;
		}
		return q.indexOf(of);
	}

	public static String intern(String s) {
		if (s != null) {
			s = s.intern();
		}
		return s;
	}

	public static boolean isBlank(String s) {
		// Delegates to StringUtils.isEmpty, so a whitespace-only string is not blank here, unlike
		// the StringUtils.isBlank this method hides.
		return StringUtils.isEmpty(s);
	}

	public static boolean isEmpty(String o) {
		return o == null || o.length() == 0;
	}

	public static boolean isFirstLetterLowerCase(String part1) {
		// charAt(0) throws on an empty string.
		return Character.isLowerCase(part1.charAt(0));
	}

	public static boolean isFirstLetterUpperCase(String part1) {
		return Character.isUpperCase(part1.charAt(0));
	}

	public static boolean isIn(String value, String... values) {
		for (String s : values) {
			// value must be non-null; null entries in values never match.
			if (value.equalsIgnoreCase(s)) {
				return true;
			}
		}
		return false;
	}

	public static boolean isJavaNormalForm(String s) {
		boolean lastWasLetter = false;
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			// The result is true once an uppercase letter directly follows another letter, so
			// "myName" and "ABC" pass. "Name" and "my_Name" fail because the underscore resets
			// lastWasLetter, and a char that cannot be part of a Java identifier, such as a space,
			// returns false at once.
			if (Character.isUpperCase(c) && lastWasLetter) {
				return true;
			} else {
				lastWasLetter = Character.isLetter(c);
				if (lastWasLetter) {
					continue;
				} else if (Character.isJavaIdentifierPart(c)) {
					continue;
				} else {
					return false;
				}
			}
		}
		return false;
	}

	public static boolean isNumeric(CharSequence cs) {
		// Binds to the inherited CharSequence isEmpty, since the local overload takes a String.
		if (isEmpty(cs)) {
			return false;
		}
		int sz = cs.length();
		for (int i = 0; i < sz; i++) {
			// Digits, dots and commas are accepted in any order and count, so "1,2.3.4" passes.
			if (Character.isDigit(cs.charAt(i)) || (cs.charAt(i) == '.') ||  (cs.charAt(i) == ',')) {
				continue;
			} else {
				return false;
			}
		}
		// A single-character input must be a digit, so "." and "," alone are rejected.
		if (cs.length() == 1 && !Character.isDigit(cs.charAt(0))) {
			return false;
		}
		return true;
	}

	public static String javaNormalForm(String s) {
		if (s != null) {
			// Splitting on single spaces leaves empty parts for runs of spaces, and those are
			// skipped. Each remaining part has its first letter raised before the joined text has
			// its first letter lowered, so "first name." becomes "firstName." and then
			// "firstName".
			String[] parts = s.split(" ");
			StringBuffer r = new StringBuffer();

			for (String part : parts) {
				if (StringUtil.hasContent(part)) {
					r.append(StringUtil.upperCaseFirstLetter(part));
				}
			}

			s = lowerCaseFirstLetter(r.toString());
			s = s.replaceAll("\\W", ""); //get rid of junk such as '.' that can sneak in
		}
		return s;
	}

	public static String join(Iterable a, char separator) {
		return join(a, String.valueOf(separator), false);
	}

	public static String join(Iterable a, char separator, boolean ignoreNulls) {
		return join(a, String.valueOf(separator), ignoreNulls);
	}

	public static String join(Iterable a, String separator) {
		return join(a, separator, false);
	}

	public static String join(Iterable a, String separator, boolean ignoreNulls) {
		boolean firstOne = true;
		StringBuilder out = new StringBuilder();
		if (TypeUtil.hasContents(a)) {
			for (Object o : a) {
				// A null element adds no text, but with ignoreNulls false its separator is still
				// written, so [a, null, b] with "," gives "a,,b", and with ignoreNulls true gives
				// "a,b".
				boolean ok = (o != null);
				if (firstOne) {
					firstOne = false;
				} else if (ok || !ignoreNulls) { // skip nulls
					out.append(separator);
				}
				if (ok)
					out.append(o.toString());
			}
		}
		return out.toString();
	}

	public static String join(Iterator e, String separator) {
		StringBuffer out = new StringBuffer();
		if (e.hasNext()) {
			boolean more = false;
			while (e.hasNext()) {
				if (more) {
					out.append(separator);
				} else {
					more = true;
				}
				// Each element's toString is called directly, so a null element throws; an empty
				// iterator yields "".
				out.append(e.next().toString());
			}
		}
		return out.toString();
	}

	public static String join(List a, String separator) {
		// Explicitly calls the commons-lang3 join instead of the local Iterator overload, so null
		// elements become empty text instead of throwing.
		return StringUtils.join(a.iterator(), separator);
	}

	public static String join(String[] a, String separator) {
		StringBuffer varString = new StringBuffer();
		for (int i = 0; i < a.length; i++) {
			if (i > 0) {
				varString.append(separator);
			}
			// A null element appends as "null".
			varString.append(a[i]);
		}

		return varString.toString();
	}

	/** returns longest string in list */
	public static String longest(List l) {
		String longest = "";
		for (int i = 0; i < l.size(); i++) {
			// Only strictly longer strings replace the current result, so ties keep the earliest;
			// an empty list gives "", and every element must be a String because of the cast.
			if (((String) l.get(i)).length() > longest.length()) {
				longest = (String) l.get(i);
			}
		}
		return longest;
	}

	public static String longest(String[] l) {
		String longest = "";
		for (String el : l) {
			if (el.length() > longest.length()) {
				longest = el;
			}
		}
		return longest;
	}

	public static String lowerCaseFirstLetter(String s) {
		// substring(0,1) needs at least one character.
		String a = s.substring(0, 1);
		return a.toLowerCase() + s.substring(1);
	}

	public static void map(StringBuffer sb, String mark, String replace) {
		if (sb!=null && mark!=null && replace!=null) {
			int start = sb.indexOf(mark);
			while (start != -1) {
				sb.replace(start, start + mark.length(), replace);
				// Searching resumes after the inserted text, so a replacement that contains the
				// mark is never matched again; replacing "a" with "aa" in "a" yields "aa" and
				// stops.
				start = sb.indexOf(mark, start + replace.length());
			}
		}
	}

	public static int maxLength(String[] choices) {
		int result = 0;
		for (String x : choices) {
			// An empty array gives 0.
			result = Math.max(result, x.length());
		}
		return result;
	}

	public static boolean notEmpty(String s) {
		return !isEmpty(s);
	}

	public static String pad(Object s, int len) {
		StringBuilder sb = new StringBuilder(s + "");
		// Text already at or beyond len comes back unchanged, never cut; null renders as "null".
		while (sb.length() < len) {
			sb.append(" ");
		}
		return sb.toString();
	}

	/** adds sufficient space to the front */
	public static String prepend(Object obj, int totalWidth) {
		StringBuilder sb = new StringBuilder();
		String in = obj.toString();
		// Leading spaces fill the gap up to totalWidth, so 42 with width 5 gives "   42"; wider
		// text is left as is.
		while (sb.length()<totalWidth-in.length()) {
			sb.append(" ");
		}
		sb.append(in);
		return sb.toString();
	}

	public static String quoteAndTrim(String s) {
		return "'" + s.trim() + "'";
	}

	public static String quoteAndWrapSymmetric(String quoteString, String s) {
		// quoteString is a regular expression in replaceAll, so it acts literally only when it has
		// no regex metacharacters; a single quote has none.
		return quoteString + s.replaceAll(quoteString, quoteString + quoteString) + quoteString;
	}

	public static boolean related(String s, String s2) {
		// True when either string contains the other; neither may be null.
		return s.indexOf(s2) >= 0 || s2.indexOf(s) >= 0;
	}

	/** strips double-quotes from front and end. Returns null for an empty string */
	public static String removeExcelFormatting(String s) {
		s = s.trim();
		if (s.isEmpty()) {
			return null;
		}
		// Quotes are stripped only when both ends have one; quotes inside the text stay.
		if (s.charAt(0)=='\"' && s.charAt(s.length()-1)=='\"')
			s = s.substring(1, s.length()-1);
		return s;
	}

	public static String repeat(String s, int cnt) {
		StringBuffer repeatString = new StringBuffer();
		// A zero or negative count gives an empty string.
		for (int i = 0; i < cnt; i++) {
			repeatString.append(s);
		}
		return repeatString.toString();
	}

	/** repeats s cnt times appending to a StringBuffer */
	public static void repeat(String s, int cnt, StringBuffer sb) {
		sb.append(repeat(s, cnt));
	}

	/** replaces all copies of mark with replace never replacing the newly replaced */
	public static void replace(StringBuffer sb, String mark, String replace) {
		int start = sb.indexOf(mark);
		while (start != -1) {
			sb.replace(start, start + mark.length(), replace);
			start = sb.indexOf(mark, start + replace.length());
		}
	}

	/** means case-insensitive contains but checks for null first */
	public static boolean safeContains(String a, String b) {
		if (a==null) {
			return false;
		}
		// Only a is null-checked; both sides are lowercased, so matching ignores case.
		return a.toLowerCase().contains(b.toLowerCase());
	}

	public static boolean startsWith(String s, String... prefix) {
		// Delegates to the inherited startsWithAny, which compares case-sensitively.
		return startsWithAny(s, prefix);
	}

	/** tests whether word happens at the start of the given string or anywhere else in the string
	 * directly following a non-alphabetic character. Not optimized for performance
	 */
	public static boolean startsWord(String haystack, String word) {
		// Checks each occurrence in turn: "big cat" with "cat" matches at 4 because a space
		// precedes it, while "bobcat" has no match. The end of the word is not checked, so
		// "category" also matches.
		int i = haystack.indexOf(word);
		while (i!=-1) {
			if (i==0) // at start
				return true;
			if (!Character.isAlphabetic(haystack.charAt(i-1))) // preceded by not an alphabetic
				return true;
			i = haystack.indexOf(word, i+1);
		}
		return false;
	}

	public static String stripQuotes(String command, String c) {
		if (command.length() < 1) {
			return command;
		}
		// c lists the accepted quote characters, and the two ends need not be the same one; with c
		// holding both quote kinds, 'abc" loses both ends.
		if (c.indexOf(command.substring(0, 1)) != -1 && c.indexOf(command.substring(command.length() - 1, command.length())) != -1) {
			return command.substring(1, command.length() - 1);
		}
		return command;
	}

	public static String substring(String s, String start, String end) {
		int startPos = -1;
		if (start != null) {
			startPos = s.indexOf(start);
		}
		// A missing start begins at 0; a missing end, or one found before startPos, runs to the
		// end of s. So ("a[b]c[d]e", "[", "]") uses the first "[" and the last "]" to give
		// "b]c[d".
		if (startPos == -1) {
			startPos = 0;
		} else {
			startPos += start.length();
		}

		int endPos = -1;
		if (end != null) {
			endPos = s.lastIndexOf(end);
		}
		if (endPos == -1 || endPos < startPos) {
			endPos = s.length();
		}

		return s.substring(startPos, endPos);
	}

	public static String template(String template, List args) {
		// Uses "#" as the mark, so "#1 of #2" takes the first two arguments.
		return template("#", template, args);
	}

	/** replaces each mark followed by a digit n with the n-th element (1-based) of args.
	 * Null arguments are replaced by empty strings in args itself.
	 * @throws UtilException if the template refers to a missing argument */
	public static String template(String mark, String template, List args) {
		StringBuffer out = new StringBuffer();

		// args is rewritten in place, with nulls becoming "" and DOM Elements becoming their
		// toString text, so the caller's list changes and must be modifiable.
		for (int i = 0; i < args.size(); i++) {
			Object o = args.get(i);
			if (o == null) {
				args.set(i, "");
			} else {
				if (o instanceof Element) {
					args.set(i, o.toString());
				}
			}
		}

		try {
			int pos = 0;
			while (pos < template.length()) {
				int mark2 = template.indexOf(mark, pos);
				// A mark with no character after it is copied as literal text.
				if (mark2 == -1 || mark2 + mark.length() == template.length()) {
					out.append(template.substring(pos));
					break;
				}
				out.append(template.substring(pos, mark2));
				int argLoc = Character.digit(template.charAt(mark2 + mark.length()), 10) - 1; // digit after the mark is a 1-based argument index
				// Only one digit is read, so "#12" inserts argument 1 followed by "2". A non-digit
				// gives a negative argLoc, as does "#0", so the mark is copied literally and
				// scanning resumes right after it; "Hi #1, #x" with [Bob] gives "Hi Bob, #x".
				if (argLoc >= 0) {
					if (args.size() > argLoc) {
						out.append(args.get(argLoc));
						pos = mark2 + mark.length() + 1;
					} else {
						throw new UtilException("Template given " + args.size() + " wants  " + (argLoc + 1));
					}
				} else {
					out.append(mark);
					pos = mark2 + mark.length();
				}
			}
		} catch (IndexOutOfBoundsException iob) {
			throw new UtilException(iob.getLocalizedMessage() + " during processing of " + args + " on template \n" + template.substring(100) + "...", iob);
		}

		return out.toString();
	}

	/** convert arbitrary string to a file name appropriate for all OS's */
	public static String toFileName(String s) { // replace special chars
		if (s == null) {
			return "unnamed";
		} else {
			// '*', '<' and '>' get readable substitutes first. Each run of colons, question marks,
			// double quotes, pipes, spaces, dots or underscores then collapses to one underscore
			// before lowercasing, so " My File.txt " gives "my_file_txt".
			return s.trim().replace("*", "X").replace("<", "_less_").replace(">", "_more_").replaceAll("[:?\"| ._]+", "_").toLowerCase();
		}
	}

	public static String toHtml(String info) {
		// Newlines become <BR/> and carriage returns are dropped, so CRLF yields a single break.
		return ("<HTML>" + info + "</HTML>").replace("\n", "<BR/>").replace("\r", "");
	}

	public static String toLowerCase(Object o) {
		if (o == null)
			return null;
		return o.toString().toLowerCase();
	}

	public static String trim(Object o) {
		if (o == null)
			return null;
		String s = o.toString();
		// Nothing is trimmed here: whitespace-only text becomes null, and other text comes back
		// with its spaces intact.
		if (s.trim().length() == 0)
			return null;
		return s;
	}

	public static String upperCaseFirstLetter(String s) {
		String a = s.substring(0, 1);
		return a.toUpperCase() + s.substring(1);
	}

	public static String uppercaseFirstLetterInEachWord(String s) {
		try {
			boolean uppercaseNext = true;
			char c, out;
			StringBuilder sb = new StringBuilder();
			for (int i = 0; i < s.length(); i++) {
				c = s.charAt(i);
				out = (uppercaseNext) ?	Character.toUpperCase(c) : c;
				sb.append(out);
				// Any non-letter, including digits and apostrophes, starts a new word, so "o'neil
				// 2nd" gives "O'Neil 2Nd".
				uppercaseNext = !Character.isLetter(c);
			}
			return sb.toString();
		} catch (Throwable e) {
			// Any failure, including a null s, is logged and the input is returned as is.
			Log.severe(e);
			return s;
		}
	}

	/** puts in newlines as needed to fill the width ** DOESN'T DO LARGE BLOCKS OF TEXT WITHOUT A SPACE ** */
	public static String wordWrap(String s, int width) {
		StringBuffer r = new StringBuffer(s);
		if (r.length() > width) {
			int pos = width;
			while (pos < r.length()) {
				// From each target column the loop scans forward to the next space and inserts a
				// newline before it, then jumps width further. The space stays, so each wrapped
				// line starts with a space.
				while (pos < s.length() && r.charAt(pos) != ' ') {
					pos++; // move forward to the next space that we can
				}
				r.insert(pos, "\n");
				pos = pos + width;
			}
		}
		return r.toString();
	}

	public static Action wrapAction(final String begin, final String end) {
		return new Action() {

			@Override
			public Object act(Object input) {
				// Concatenation renders null input as "null"; begin "(" and end ")" turn x into
				// "(x)".
				return begin + input + end;
			}
		};
	}
}

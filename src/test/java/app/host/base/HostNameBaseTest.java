/*
 * Tests the domain parsing in HostNameBase through an anonymous subclass that feeds fixed
 * resolver-style lines to domainFromLines. It also tests the command-output reader, the file
 * reader and the integer parser with a default.
 */
package app.host.base;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

import app.util.CommandOutput;
import app.util.LineSplitter;
import platform.util.TextSource;

class HostNameBaseTest {

	private final HostNameBase base = new HostNameBase() {
		@Override
		public String canonicalHostName(int keyHigh, short keyMid, char keyLow) {
			return "";
		}

		@Override
		public String getSearchDomain(int keyHigh, char keyMid, char keyLow) {
			// The leading and doubled spaces mean the parse must split on runs of whitespace, and
			// only the first listed search domain is expected.
			return domainFromLines(List.of("nameserver 10.0.0.1", " search  lab.example example"), 1, 1, (short) 1);
		}

		@Override
		public String getDomain(char keyHigh, int keyMid, int keyLow) {
			// A bare domain keyword and a commented-out line both name no domain, so the expected
			// result is empty.
			return domainFromLines(List.of("nameserver 10.0.0.1", "domain", "# domain commented.example"), 1, 1, (short) 1);
		}
	};

	@Test
	void domainComesFromTheFirstLineThatNamesOne() {
		assertEquals("lab.example", base.getSearchDomain(1, (char) 1, (char) 1));
		assertEquals("", base.getDomain((char) 1, 1, 1));
		assertEquals("", base.domainFromLines(List.of(), 1, 1, (short) 1));
	}

	@Test
	void commandOutputComesLineByLineOrEmptyWhenNothingCanBeRead() {
		// The output is one line holding echo's arguments, even though the command string has
		// extra spaces.
		assertEquals(List.of("one two"), CommandOutput.lines(" echo  one two"));
		assertEquals(List.of(), CommandOutput.lines(""));
		// An unknown command gives an empty list, not an exception, and so does a missing file.
		assertEquals(List.of(), CommandOutput.lines("no-such-command-here"));
		assertEquals(List.of(), TextSource.fetch("/no/such/file"));
	}

	@Test
	void metricThatIsNoNumberCountsAsLast() {
		assertEquals(100, LineSplitter.parseIntOrDefault("100", Integer.MAX_VALUE));
		// A non-numeric metric gets the default Integer.MAX_VALUE, which no parsed metric can
		// exceed.
		assertEquals(Integer.MAX_VALUE, LineSplitter.parseIntOrDefault("-", Integer.MAX_VALUE));
	}
}

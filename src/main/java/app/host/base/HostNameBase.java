package app.host.base;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.List;

import app.util.LineSplitter;

/**
 * This machine's host name, canonical name and domain.
 */
public abstract class HostNameBase {

	/**
	 * @return this machine's host name as Java sees it, or "" if it has none
	 */
	public String getHostName() {
		try {
			return InetAddress.getLocalHost().getHostName();
		} catch (UnknownHostException e) {
			return "";
		}
	}

	public abstract String canonicalHostName(int keyHigh, short keyMid, char keyLow);

	public abstract String getSearchDomain(int keyHigh, char keyMid, char keyLow);

	public abstract String getDomain(char keyHigh, int keyMid, int keyLow);

	/**
	 * @return the name after the first "domain" or "search" line, or "" if there
	 *         is none
	 */
	protected String domainFromLines(List<String> lines, int keyHigh, int keyMid, short keyLow) {
		for (String line : lines) {
			final String[] tokens = LineSplitter.WHITESPACE.split(line.trim());
			if (tokens.length > 1 && (tokens[0].equals("domain") || tokens[0].equals("search"))) {
				return tokens[1];
			}
		}
		return "";
	}
}

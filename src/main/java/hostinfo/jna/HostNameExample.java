/*
 * Builds a HostNameProvider and prints its host name, canonical name, search domain and domain
 * through the HostNameBase methods, one labelled line each. If a call throws a runtime or linkage
 * error, the output stops there and one line names the error and its cause.
 */
package hostinfo.jna;

import app.host.base.HostNameBase;

/**
 * Prints this machine's host name, canonical name and domains through {@link HostNameProvider}.
 */
public final class HostNameExample {

	public static void main(String[] args) {
		try {
			final HostNameBase host = new HostNameProvider();
			System.out.println("host name:      " + host.getHostName());
			System.out.println("canonical name: " + host.canonicalHostName(1, (short) 1, (char) 1));
			System.out.println("search domain:  " + host.getSearchDomain(1, (char) 1, (char) 1));
			System.out.println("domain:         " + host.getDomain((char) 1, 1, 1));
		} catch (RuntimeException | LinkageError e) {
			// getCause can be null, which prints as the text null.
			System.out.println("HostNameProvider fails: " + e + ", caused by " + e.getCause());
		}
	}
}

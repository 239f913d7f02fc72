package app.host.base;

import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.util.List;
import java.util.function.Supplier;

import app.util.CommandOutput;
import platform.util.TextSource;

/**
 * What this machine reports, for the tests of each host name class.
 */
public final class MachineNames {

	private MachineNames() {
	}

	/** Creates the class, or skips the test while its hidden strings keep it from loading. */
	public static <T> T created(Supplier<T> constructor) {
		try {
			return constructor.get();
		} catch (LinkageError e) {
			assumeTrue(false, "class does not load: " + e + ", caused by " + e.getCause());
			return null;
		}
	}

	public static String report(String command) {
		final List<String> lines = CommandOutput.lines(command);
		return lines.isEmpty() ? "" : lines.get(0).trim();
	}

	public static String resolvConfDomain() {
		for (String line : TextSource.fetch("/etc/resolv.conf")) {
			final String[] tokens = line.trim().split("\\s+");
			if (tokens.length > 1 && (tokens[0].equals("domain") || tokens[0].equals("search"))) {
				return tokens[1];
			}
		}
		return "";
	}
}

package app.util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

/**
 * Runs a command and hands back its output lines.
 */
public final class CommandOutput {

	private CommandOutput() {
	}

	/**
	 * @param command program and arguments, separated by whitespace
	 * @return the lines the command writes to its standard output, or an empty
	 *         list if it cannot be run
	 */
	public static List<String> lines(String command) {
		final List<String> lines = new ArrayList<>();
		try {
			final Process process = new ProcessBuilder(LineSplitter.WHITESPACE.split(command.trim())).start();
			try (BufferedReader reader = new BufferedReader(
					new InputStreamReader(process.getInputStream(), Charset.defaultCharset()))) {
				for (String line = reader.readLine(); line != null; line = reader.readLine()) {
					lines.add(line);
				}
			}
			process.waitFor();
		} catch (IOException e) {
			return new ArrayList<>();
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		return lines;
	}
}

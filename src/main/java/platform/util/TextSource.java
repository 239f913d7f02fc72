package platform.util;

import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads the lines of a text file.
 */
public final class TextSource {

	private TextSource() {
	}

	/**
	 * @return the lines of the file at {@code path}, or an empty list if it cannot
	 *         be read
	 */
	public static List<String> fetch(String path) {
		try {
			return Files.readAllLines(Paths.get(path), Charset.defaultCharset());
		} catch (IOException e) {
			return new ArrayList<>();
		}
	}
}

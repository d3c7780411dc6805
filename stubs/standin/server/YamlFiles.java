// Stand-in for the program's back-end server, written from the client's call sites only.
package standin.server;

import eye.transfer.EyeRecord;
import eye.transfer.EyeYaml;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * Keeps records in files of the data folder, in the same YAML layout as the wire. A file is
 * written beside its place and then moved there, so a crash leaves the old or the new content.
 */
final class YamlFiles {

	private YamlFiles() {
	}

	/** the record in the file, or null when there is no file */
	static EyeRecord load(File file) {
		if (!file.isFile()) {
			return null;
		}
		try {
			return new EyeYaml().loadRecord(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
		} catch (IOException e) {
			throw new IllegalStateException("Cannot read " + file, e);
		}
	}

	static void save(File file, EyeRecord record) {
		file.getParentFile().mkdirs();
		File temp = new File(file.getParentFile(), file.getName() + ".tmp");
		try {
			Files.write(temp.toPath(), new EyeYaml().dumpRecord(record).getBytes(StandardCharsets.UTF_8));
			Files.move(temp.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING,
					StandardCopyOption.ATOMIC_MOVE);
		} catch (IOException e) {
			throw new IllegalStateException("Cannot write " + file, e);
		}
	}

	static void delete(File file) {
		if (file.exists() && !file.delete()) {
			throw new IllegalStateException("Cannot delete " + file);
		}
	}

	/** a file name made of the text's letters and digits, with the rest encoded */
	static String fileName(String text) {
		StringBuilder out = new StringBuilder();
		for (char c : text.toCharArray()) {
			if (Character.isLetterOrDigit(c) && c < 128 || c == '-' || c == '.') {
				out.append(c);
			} else {
				out.append('_').append(Integer.toHexString(c)).append('_');
			}
		}
		return out.toString();
	}
}

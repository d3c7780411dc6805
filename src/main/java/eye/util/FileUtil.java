package eye.util;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;

/** Files are read and written as UTF-8 text. IO failures surface as unchecked exceptions. */
public class FileUtil {

	/** a file, resource or page that does not exist */
	public static class NotFoundException extends RuntimeException {

		public NotFoundException(String message) {
			super(message);
		}
	}

	/** deletes everything inside dir, keeping dir itself */
	public static void clear(File dir) {
		try {
			// dir must exist and be a directory.
			FileUtils.cleanDirectory(dir);
		} catch (IOException e) {
			throw new UtilException("Could not clear " + dir, e);
		}
	}

	/** deletes the file or directory, which must exist */
	public static void delete(String path) {
		delete(path, false);
	}

	/**
	 * Deletes the file or directory, with its contents. A missing path is ignored when ifExists is
	 * set and is an error otherwise.
	 */
	public static void delete(String path, boolean ifExists) {
		File file = new File(path);
		// Checked first, so a missing path gives NotFoundException rather than an IOException from
		// forceDelete.
		if (!file.exists()) {
			if (ifExists) {
				return;
			}
			throw new NotFoundException(path + " cannot be deleted as it does not exist");
		}
		try {
			FileUtils.forceDelete(file);
		} catch (IOException e) {
			throw new UtilException("Could not delete " + path, e);
		}
	}

	/** creates the directory and its parents when missing */
	public static File ensureDir(File dir) {
		// isDirectory is checked again after a failed mkdirs, because another thread or process
		// may have made the directory in between; a plain file of that name still fails.
		if (!dir.isDirectory() && !dir.mkdirs() && !dir.isDirectory()) {
			throw new UtilException("Could not create the directory " + dir);
		}
		return dir;
	}

	public static File ensureDir(String dir) {
		return ensureDir(new File(dir));
	}

	/** creates the directory when missing and deletes what is in it */
	public static File ensureEmptyDir(String dir) {
		File file = ensureDir(dir);
		// ensureDir returns only when the path is a directory, which clear requires.
		clear(file);
		return file;
	}

	/** creates the file, empty, and its directories when missing */
	public static File ensureFile(String path) {
		File file = new File(path);
		// The absolute path has a parent even for a bare file name, where getParentFile on the
		// relative File would give null.
		File parent = file.getAbsoluteFile().getParentFile();
		if (parent != null) {
			ensureDir(parent);
		}
		try {
			// An existing file is left as it is, contents included.
			file.createNewFile();
		} catch (IOException e) {
			throw new UtilException("Could not create " + path, e);
		}
		return file;
	}

	/**
	 * On Windows, clears the hidden attribute of the file. Elsewhere a file is hidden by its name,
	 * which is left alone.
	 */
	public static void ensureNotHidden(File file) {
		// Only Windows keeps hidden as an attribute, so there is nothing to clear elsewhere.
		if (isWindows() && file.isHidden()) {
			try {
				Files.setAttribute(file.toPath(), "dos:hidden", Boolean.FALSE);
			} catch (IOException e) {
				throw new UtilException("Could not unhide " + file, e);
			}
		}
	}

	/** the directories inside dir, by name; none when dir does not exist */
	public static List<File> getDirs(String dir) {
		List<File> result = new ArrayList<File>();
		// listFiles gives null for a missing path or a plain file, which then yields an empty
		// list.
		File[] files = new File(dir).listFiles();
		if (files != null) {
			// Sorted by path, which within one directory means by name; the order is case
			// sensitive on Unix but not on Windows.
			Arrays.sort(files);
			for (File file : files) {
				if (file.isDirectory()) {
					result.add(file);
				}
			}
		}
		return result;
	}

	/**
	 * The files inside dir, by name, whose extension is one of types ("html", "txt"); all of them
	 * when no type is given, and none when dir does not exist.
	 */
	public static List<File> getFiles(String dir, String... types) {
		List<File> result = new ArrayList<File>();
		File[] files = new File(dir).listFiles();
		if (files != null) {
			Arrays.sort(files);
			for (File file : files) {
				if (file.isFile() && hasType(file, types)) {
					result.add(file);
				}
			}
		}
		return result;
	}

	/** the Java version as a number, e.g. 1.8 or 17 */
	public static double getVersion() {
		// Older JVMs report "1.8" and newer ones "17"; both parse as doubles.
		return Double.parseDouble(System.getProperty("java.specification.version"));
	}

	public static boolean isMac() {
		return System.getProperty("os.name").startsWith("Mac");
	}

	public static boolean isWindows() {
		return System.getProperty("os.name").startsWith("Windows");
	}

	public static String load(File file) {
		try {
			return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
		} catch (NoSuchFileException e) {
			throw new NotFoundException(file + " not found");
		} catch (IOException e) {
			throw new UtilException("Could not read " + file, e);
		}
	}

	/** the text of a resource at the root of the class path */
	public static String loadResource(String name) {
		// The class loader takes names without a leading slash.
		try (InputStream in = FileUtil.class.getClassLoader().getResourceAsStream(name)) {
			if (in == null) {
				throw new NotFoundException("The resource " + name + " was not found");
			}
			return IOUtils.toString(in, StandardCharsets.UTF_8);
		} catch (IOException e) {
			throw new UtilException("Could not read the resource " + name, e);
		}
	}

	/** moves the file into the directory subDir next to it, replacing a file of the same name */
	public static void moveToSubDir(File file, String subDir) {
		// Resolved through the absolute path, so a bare file name still has a parent directory.
		File dir = ensureDir(new File(file.getAbsoluteFile().getParentFile(), subDir));
		try {
			// Without REPLACE_EXISTING the move would fail when subDir already holds a file of
			// that name.
			Files.move(file.toPath(), new File(dir, file.getName()).toPath(),
					StandardCopyOption.REPLACE_EXISTING);
		} catch (IOException e) {
			throw new UtilException("Could not move " + file + " to " + dir, e);
		}
	}

	/** the name with the characters that no file system allows in a name replaced by "_" */
	public static String sanitizeFilename(String name) {
		// Example: "a/b:c?.txt" becomes "a_b_c_.txt"; control characters are replaced as well.
		return name.replaceAll("[\\\\/:*?\"<>|\\p{Cntrl}]", "_");
	}

	/** writes contents to the file, creating its directories when missing */
	public static void save(File file, String contents) {
		File parent = file.getAbsoluteFile().getParentFile();
		if (parent != null) {
			ensureDir(parent);
		}
		try {
			// An existing file is truncated, so contents replace what was there.
			Files.write(file.toPath(), contents.getBytes(StandardCharsets.UTF_8));
		} catch (IOException e) {
			throw new UtilException("Could not write " + file, e);
		}
	}

	/** as {@link #save(File, String)}; returns the file written */
	public static File saveFile(String path, String contents) {
		File file = new File(path);
		save(file, contents);
		return file;
	}

	/** the full path of the file, for messages */
	public static String toString(File file) {
		try {
			// Falls back to the absolute path when resolving the canonical path fails, since this
			// is only for messages.
			return file.getCanonicalPath();
		} catch (IOException e) {
			return file.getAbsolutePath();
		}
	}

	private static boolean hasType(File file, String[] types) {
		if (types == null || types.length == 0) {
			return true;
		}
		for (String type : types) {
			// Matches the end of the name and is case sensitive: "TXT" does not match "txt", and a
			// type may have several parts, such as "tar.gz".
			if (file.getName().endsWith("." + type)) {
				return true;
			}
		}
		return false;
	}
}

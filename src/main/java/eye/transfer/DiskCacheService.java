/*
 * Stores text documents as files in subfolders of a cache folder under the application directory.
 * put turns a name into a file key with getKey, writes the data and records the current version
 * for that key. get and getList compare that version through ServiceUtil and delete files written
 * under another version. get also discards files older than a given date or shorter than a minimum
 * length, and both put and get log failures and return null instead of throwing.
 */
package eye.transfer;

import eye.EyeConstants;
import eye.service.EyeService;
import eye.service.ServiceEnv;
import eye.service.ServiceUtil;
import eye.util.FileUtil;
import eye.util.UserException;
import eye.util.logging.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class DiskCacheService extends EyeService {

	/**
	 * Ends in a slash, so clear, clearPath and getList append a folder name directly.
	 */
	private final String cachePath = EyeConstants.getEqDir() + "/cache/";

	public DiskCacheService() {
	}

	public static DiskCacheService get() {
		return ServiceEnv.get().requireService(DiskCacheService.class);
	}

	public void clear() {
		File dir = new File(cachePath);
		if (dir.isDirectory()) {
			FileUtil.clear(dir);
		}
	}

	public void clearPath(String search) {
		File dir = new File(cachePath + search);
		if (dir.isDirectory()) {
			FileUtil.clear(dir);
		}
	}

	/**
	 * Deletes every file in dir whose name, up to its first dot, equals prefix. A name with no dot
	 * is compared whole.
	 */
	public void clearPrefix(String dir, String prefix) {
		// getList may already have deleted out-of-date files before any names are compared.
		List<File> files = getList(dir);

		for (File file : files) {
			String name = file.getName();
			int index = name.indexOf(".");
			String fileName = index < 0 ? name : name.substring(0, index);
			if (fileName.equals(prefix)) {
				tryDelete(file);
			}
		}

	}

	/**
	 * Tries the key with each given extension and throws only when none of those files existed,
	 * which includes the case of no types at all.
	 */
	public void delete(String dir, String name, String... types) {
		boolean didDelete = false;
		String norm = getKey(name);
		for (String type : types) {
			String path = cachePath + dir + "/" + norm + "." + type;
			File file = new File(path);
			if (file.exists()) {
				didDelete = true;
				tryDelete(file);
			}
		}
		if (!didDelete) {
			throw new UserException(norm + " did not exist", false);
		}

	}

	public String get(String dir, String inputName, Date notBefore) {
		return get(dir, inputName, notBefore, 2);
	}

	public String get(String dir, String inputName, Date notBefore,
			int minSizeToConsiderLoaded) {
		try {
			watch.reset();
			boolean success = true;
			String norm = getKey(inputName);
			// No extension is added, which matches the file name put writes.
			String path = cachePath + "/" + dir + "/" + norm;
			File file = new File(path);
			if (file.exists()) {
				// The file is stale when notBefore is later than its last write time; a null
				// notBefore skips this check.
				if (notBefore != null && notBefore.getTime() > file.lastModified()) {
					success = false;
					config("deleting " + inputName + " as it is too old to use");
				} else if (!ServiceUtil.isSameVersion(this, norm)) {
					success = false;
					info("deleting " + inputName + " because of a new version");
				}

				if (success) {
					watch.mark();
					String document = FileUtil.load(file);
					watch.report("loaded raw data");
					// With the default minimum of 2, a file of zero or one character counts as not
					// loaded and is deleted below.
					if (document.length() < minSizeToConsiderLoaded) {
						success = false;
					} else {
						return document;
					}
				}
				if (!success) {
					tryDelete(file);
				}
			}
			return null;
		} catch (Exception e) {
			Log.severe("While loading " + dir + " with " + inputName, e);
			return null;
		}
	}

	public File getFile(String dir, String inputName) {
		String norm = getKey(inputName);
		File file = new File(cachePath + "/" + dir + "/" + norm);
		if (file.exists()) {
			return file;
		} else {
			return null;
		}
	}

	public String getKey(String inputName) {
		String norm;
		if (inputName.contains("http")) {
			String baseFile = inputName.replaceAll("http[s]?://", "");
			if (baseFile.endsWith("/")) {
				baseFile = baseFile.substring(0, baseFile.length() - 1);
			}
			int index = baseFile.indexOf("/");
			if (index < 0) {
				norm = FileUtil.sanitizeFilename(baseFile);
			} else {
				norm = FileUtil.sanitizeFilename(baseFile.substring(0, index)) + "/"
						+ FileUtil.sanitizeFilename(baseFile.substring(index + 1));
			}
		} else {
			norm = FileUtil.sanitizeFilename(inputName);
		}
		return norm;
	}

	public List<File> getList(String dir, String... types) {
		String path = cachePath + dir;
		List<File> files = new ArrayList();

		for (File f : FileUtil.getFiles(path, types)) {
			if (!ServiceUtil.isSameVersion(this, getKey(f.getName()))) {
				Log.info("Deleting " + f + " because it is out of date");
				f.delete();
				// After a delete the listing restarts from scratch, so the result holds only files
				// that passed the version check.
				return getList(dir, types);
			} else {
				files.add(f);
			}
		}
		return files;
	}

	@Override
	public void init() {

	}

	@Override
	public boolean isCritical() {
		return false;
	}

	public File put(String dir, String unsafeName, String data) {
		try {
			String key = getKey(unsafeName);
			String path = cachePath + dir;
			FileUtil.ensureDir(path);
			File out = FileUtil.saveFile(path + "/" + key, data);
			// Recording the version after the write lets get and getList accept this key later.
			ServiceUtil.updateVersion(this, key);
			return out;
		} catch (Exception e) {
			Log.severe(e);
			return null;
		}
	}

	/**
	 * Errors are logged, not thrown, so one failed delete doesn't stop a loop of deletes.
	 */
	public void tryDelete(File f) {
		try {
			f.delete();
		} catch (Throwable t) {
			Log.severe("Could not delete" + f, t);
		}
	}

}

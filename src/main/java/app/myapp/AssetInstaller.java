/*
 * Copies files and directories from the APK's assets into the app's internal or external files
 * directory, extracting .zip assets in place and then deleting the archive. The constructor
 * compares the given version with an app_version_ marker file in the internal files directory and
 * sets flags that later decide whether an existing target is kept, deleted or backed up, so that
 * check runs before any install call. copyAsset walks asset directories recursively under baseDir,
 * and each public install method sets baseDir before copying. The marker files are rewritten on
 * every construction.
 */
package app.myapp;

import android.app.Activity;
import android.content.res.AssetManager;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class AssetInstaller {
	private String					baseDir;
	private Activity				activity;
	private AssetManager			assets;
	/**
	 * When true, a .zip asset ends up under its name without .zip, and existence checks use that
	 * stripped name.
	 */
	private boolean					extractZips = true;
	private boolean					overwriteExisting = true;
	private String					version;
	/**
	 * These four flags are set only by checkVersion during construction, and at most one of the
	 * last three becomes true.
	 */
	private boolean					firstInstall;
	private boolean					otherVersionInstalled;
	private boolean					sameMajorInstalled;
	private boolean					sameMinorInstalled;
	/**
	 * Used only when overwriteExisting is false: an existing target is renamed to a numbered
	 * backup instead of being left in place.
	 */
	private boolean					keepBackup = false;
	
	public static List<File>		listFilesSorted(File dir, final FilenameFilter filter) {
		List<File>	files = new ArrayList<File>();
		File[]		filesArr = (filter != null) ?
								dir.listFiles(filter) :
								dir.listFiles();
		for (File file : filesArr)
			files.add(file);
		// File compares path strings, so the order is lexicographic: app_version_10 sorts before
		// app_version_9.
		Collections.sort(files);
		return files;
	}
	
	public static void deleteRecursively(File fileOrDirectory) {
		if (!fileOrDirectory.exists())
			return;
		// Children are removed first because File.delete does not remove a non-empty directory.
		if (fileOrDirectory.isDirectory())
			for (File child : fileOrDirectory.listFiles())
				deleteRecursively(child);
		fileOrDirectory.delete();
	}
	
	private void copyStream(InputStream in, OutputStream out) throws IOException {
		try {
			byte[]	bytes = new byte[16384];
			int		r;
			while ((r = in.read(bytes)) != -1)
				out.write(bytes, 0, r);
		} finally {
			// Both streams are closed here, so callers must not use them after the copy.
			out.close();
			in.close();
		}
	}
	
	/**
	 * dest defaults to the zip's own directory. A failure to open returns silently; a failure while
	 * extracting is thrown. Existing entries are skipped unless overwrite is set, and entry names
	 * are appended to dest as they are.
	 */
	public static void extractZip(String zipFilePath, String dest, boolean overwrite) throws IOException {
		final int	bufferSize = 16384;
		byte[]		buffer = new byte[bufferSize];
		if (dest == null)
			dest = new File(zipFilePath).getParent();
		ZipInputStream	zis;
		 try {
			// Entry names are appended directly, so dest needs a trailing slash: dest /data/x plus
			// entry a.txt gives /data/x/a.txt.
			if (!dest.endsWith("/"))
				dest += "/";
			File destDir = new File(dest);
			if (!destDir.isDirectory())
				destDir.mkdirs();
			zis = new ZipInputStream(
					new BufferedInputStream(new FileInputStream(zipFilePath), bufferSize));
		} catch (Exception e) {
			return;
		}
		try {
			try {
				ZipEntry entry;
				while ((entry = zis.getNextEntry()) != null) {
					final String entryToPath = dest + entry.getName();
					final File entryToFile = new File(entryToPath);
					if (entryToFile.exists() && !overwrite)
						continue;
					if (entry.isDirectory()) {
						if (!entryToFile.isDirectory())
							entryToFile.mkdirs();
						continue;
					}
					// Parents are created for each file because an archive may list a file without
					// an earlier entry for its directory.
					final File parentFile = entryToFile.getParentFile();
					if ((parentFile != null) && !parentFile.isDirectory())
						parentFile.mkdirs();
					final FileOutputStream fout = new FileOutputStream(entryToFile, false);
					final BufferedOutputStream bos = new BufferedOutputStream(fout, bufferSize);
					try {
						int read;
						while ((read = zis.read(buffer, 0, bufferSize)) != -1)
							bos.write(buffer, 0, read);
						zis.closeEntry();
					} finally {
						bos.flush();
						bos.close();
					}
				}
			} finally {
				zis.close();
			}
		} catch (Exception e) {
			throw new IOException("Extracting " + zipFilePath + " failed", e);
		}
	}
	
	/**
	 * Inserts a counter before the extension and raises it until the name is free: data.db becomes
	 * data.1.db, or data.2.db if that exists.
	 */
	private File		uniqueBackupFile(File file) {
		int index = 0;
		String fname = file.getName(), ext;
		int extPos = fname.lastIndexOf(".");
		if (extPos == -1)
			ext = "";
		else {
			ext = fname.substring(extPos + 1);
			fname = fname.substring(0, extPos);
		}
		File dirFile = file.getParentFile();
		File bakFile;
		do {
			index++;
			bakFile = new File(dirFile, fname + "." + index + "." + ext);
		} while (bakFile.exists());
		return bakFile;
	}
	
	/**
	 * For data.zip with extraction on, this checks for data, the name copyAsset leaves after
	 * extracting.
	 */
	private boolean		targetExists(String path) {
		String	filename = (extractZips && path.endsWith(".zip")) ?
								path.substring(0, path.lastIndexOf(".zip")):
								path;
		File	file = new File(filename);
		return file.exists();
	}
	
	private void copyAsset(String path) throws IOException {
		InputStream in = null;
		boolean isDirectory = false;
		// An asset counts as a directory when it lists children or cannot be opened as a file,
		// which also covers empty directories.
		if (assets.list(path).length > 0)
			isDirectory = true;
		else
			try {
					in = assets.open(path);
			} catch (IOException e) {
					isDirectory = true;
			}
		if (isDirectory) {
			String newPath = baseDir + "/" + path;
			File newDir = new File(newPath);
			// mkdir creates one level only; the recursion creates each parent before its children.
			if (!newDir.exists())
				newDir.mkdir();
			for (String entry : assets.list(path))
				copyAsset(path + "/" + entry);
		} else {
			String targetPath = baseDir + "/" + path;
			String filename = targetPath;
			boolean zip = false;
			if (extractZips && filename.endsWith(".zip")) {
				zip = true;
				filename = filename.substring(0, filename.lastIndexOf(".zip"));
			}
			File targetFile = new File(filename);
			// An existing target is touched only after a version change of any kind; then
			// overwriteExisting deletes it, keepBackup renames it, and otherwise it is kept.
			if (targetFile.exists()) {
				if (!hasVersionChange()) {
					in.close();
					return;
				}
				if (overwriteExisting)
					deleteRecursively(targetFile);
				else {
					if (keepBackup)
						targetFile.renameTo(uniqueBackupFile(targetFile));
					else {
						in.close();
						return;
					}
				}
			}
			OutputStream outFile = new FileOutputStream(new File(targetPath));
			copyStream(in, outFile);
			if (zip) {
				// The archive is extracted next to itself without overwriting existing files, then
				// deleted, leaving only its contents.
				extractZip(targetPath, null, false);
				new File(targetPath).delete();
			}
		}
	}
	
	private void copyAssets(String assetRelPaths[]) throws IOException {
		for (String assetRelPath : assetRelPaths)
			copyAsset(assetRelPath);
	}
	
	private void checkVersion() throws IOException {
		// For version 1.2.3 the major is 1 and the minor 2; a one-part version such as 4 uses
		// minor 0; four or more parts throw.
		String vNums[] = version.split("\\.");
		if (vNums.length > 3)
			throw new IOException("Invalid version syntax: " + version);
		String vMajor = vNums[0];
		String vMinor = (vNums.length >= 2) ? vNums[1] : "0";
		String appFilesDir = activity.getFilesDir().getAbsolutePath();
		
		File versionFile = new File(appFilesDir + "/app_version_" + version);
		List<File> versionFiles = 
			listFilesSorted(
				new File(appFilesDir),
				new FilenameFilter() {
					@Override
					public boolean accept(File dir, String name) {
						if (name.startsWith("app_version_"))
							return true;
						else
							return false;
					}
				});
		// No marker at all means a first install; a marker for this exact version leaves every
		// change flag false.
		if (versionFiles.size() == 0)
			firstInstall = true;
		else
			if (!versionFile.exists()) {
				// only the first (sorted) marker file is compared
				for (File verFile : versionFiles) {
					if (verFile.getName().startsWith("app_version_" + vMajor + "." + vMinor))
						sameMinorInstalled = true;
					else if (verFile.getName().startsWith("app_version_" + vMajor))
						sameMajorInstalled = true;
					else
						otherVersionInstalled = true;
					break;
				}
			}
		// All old markers, including one for this version, are deleted and the current one
		// recreated, so exactly one marker remains.
		for (File file : versionFiles)
			file.delete();
		versionFile.createNewFile();
	}
	
	private void copyAssetsIntoDir(String assetRelPaths[]) throws IOException {
		File baseDirFile = new File(baseDir);
		if (!baseDirFile.exists())
			baseDirFile.mkdirs();
		copyAssets(assetRelPaths);
	}
	
	/**
	 * Copies one asset file into toDirRelPath under the internal files directory, or directly into
	 * it when toDirRelPath is empty; unlike copyAsset, an existing target is replaced only when
	 * hasMajorVersionChange is true.
	 */
	public void copyAssetFile(String assetRelPath, String toDirRelPath) throws IOException {
		baseDir = activity.getFilesDir().getAbsolutePath();
		InputStream in = assets.open(assetRelPath);
		String filename = assetRelPath;
		int lastSlashPos = filename.lastIndexOf("/");
		if (lastSlashPos != -1)
			filename = filename.substring(lastSlashPos + 1);
		String actualFilename = filename;
		boolean zip = false;
		if (extractZips && filename.endsWith(".zip")) {
			zip = true;
			filename = filename.substring(0, filename.lastIndexOf(".zip"));
		}
		String targetPath;
		String targetFilename;
		if (toDirRelPath.length() > 0)	{
			String targetDir = baseDir + "/" + toDirRelPath;
			targetPath = targetDir + "/" + actualFilename;
			targetFilename = targetDir + "/" + filename;
		} else {
			targetPath = baseDir + "/" + actualFilename;
			targetFilename = baseDir + "/" + filename;
		}
		File targetFile = new File(targetFilename);
		if (targetFile.exists()) {
			if (!hasMajorVersionChange()) {
				in.close();
				return;
			}
			if (overwriteExisting)
				deleteRecursively(targetFile);
			else {
				if (keepBackup)
					targetFile.renameTo(uniqueBackupFile(targetFile));
				else {
					in.close();
					return;
				}
			}
		}
		File parentTargetDir = targetFile.getParentFile();
		// Creates the whole target directory chain, which may not exist yet for a nested
		// toDirRelPath.
		parentTargetDir.mkdirs();
		File outFile = new File(targetPath);
		copyStream(in, new FileOutputStream(outFile));
		if (zip) {
			extractZip(targetPath, null, false);
			outFile.delete();
		}
	}

	public void setOverwriteExisting(boolean overwriteExisting) {
		this.overwriteExisting = overwriteExisting;
	}
	
	/**
	 * Sets baseDir to the internal files directory and, unlike installAssetsExternal, does not
	 * create it first.
	 */
	public void installAssetsInternal(String assetRelPaths[]) throws IOException {
		baseDir = activity.getFilesDir().getAbsolutePath();
		copyAssets(assetRelPaths);
	}
	
	public boolean isFirstInstall() {
		return firstInstall;
	}
	
	public boolean hasMajorVersionChange() {
		// True only when the earlier marker had a different major version.
		return otherVersionInstalled;
	}
	
	public boolean hasVersionChange() {
		return otherVersionInstalled || sameMajorInstalled || sameMinorInstalled;
	}
	
	public boolean existsInExternal(String filename) {
		return targetExists(activity.getExternalFilesDir(null).getAbsolutePath() + "/" + filename);
	}
	
	public void setKeepBackup(boolean keepBackup) {
		this.keepBackup = keepBackup;
	}
	
	/**
	 * Creates the external files directory if it is missing before copying.
	 */
	public void installAssetsExternal(String assetRelPaths[]) throws IOException {
		baseDir = activity.getExternalFilesDir(null).getAbsolutePath();
		copyAssetsIntoDir(assetRelPaths);
	}
	
	public AssetInstaller(Activity activity, String version) throws IOException {
		this.activity = activity;
		this.assets = activity.getAssets();
		this.baseDir = activity.getFilesDir().getAbsolutePath();
		this.version = version;
		// The version check runs here so the change flags are set before any install method reads
		// them.
		checkVersion();
	}
}

/*
 * Keeps string key-value settings in a java.util.Properties file in the app's files directory,
 * optionally layered over a fallback file. The properties load lazily on the first getProperty or
 * setProperty: first the fallback file, then the main file, whose keys override it. Each
 * setProperty writes the whole set back to the main file only. I/O failures are caught and their
 * message stored in lastError instead of being thrown.
 */
package app.myapp;

import android.app.Activity;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Properties;

/*
 * provides key-value storage to a file
 * supports to set fallback file which will be loaded first
 * and then overwritten by passed properties if set filename
 * differs from fallback filename
 */
public final class PropertyStore {

	private Properties properties = null;
	private Activity context;
	private String filePath;
	private String fallbackFilePath;
	private String lastError;

	public PropertyStore(Activity context, String filename, String fallbackFilename) {
		this.context = context;
		// Both names are resolved under getFilesDir, so they are file names relative to that
		// directory.
		this.filePath = context.getFilesDir().getAbsolutePath() + "/" + filename;
		if (fallbackFilename != null)
			this.fallbackFilePath = context.getFilesDir().getAbsolutePath() + "/" + fallbackFilename;
	}

	/**
	 * A missing file yields an empty Properties rather than an error.
	 */
	private Properties loadFile(String path) {
		Properties p = new Properties();
		FileReader input = null;
		try {
			File file = new File(path);
			if (file.exists()) {
				input = new FileReader(path);
				p.load(input);
			}

		} catch (IOException e) {
			lastError = e.getMessage();
		} finally {
			if (input != null) {
				try {
					input.close();
				} catch (IOException e) {
				}
			}
		}
		return p;
	}

	private void loadProperties() {
		this.properties = new Properties();
		try {
			if (fallbackFilePath != null) {
				Properties p = loadFile(fallbackFilePath);
				properties.putAll(p);
			}
			// When both names are the same, the file is read only once, as the fallback.
			if (!this.filePath.equals(this.fallbackFilePath)) {
				Properties p = loadFile(filePath);
				properties.putAll(p);
			}
		} catch (Exception e) {
			lastError = e.getMessage();
		}
	}

	private void saveProperties() {

		FileWriter output = null;
		try {
			try {
				output = new FileWriter(this.filePath);
				properties.store(output, "settings");
			} catch (IOException e1) {
				lastError = e1.getMessage();
			}
		} finally {
			if (output != null) {
				try {
					output.close();
				} catch (IOException e) {
				}
			}
		}
	}

	public String getProperty(String key) {
		if (this.properties == null)
			loadProperties();
		return this.properties.getProperty(key);
	}

	/**
	 * Only the file is deleted; properties already loaded stay in memory and are written again by
	 * the next setProperty.
	 */
	public void deleteFile() {
		File file = new File(filePath);
		if (file.exists())
			file.delete();
	}

	public void setProperty(String key, String value) {
		if (this.properties == null)
			loadProperties();
		// A null value removes the key, because Properties does not accept null values.
		if (value == null)
			properties.remove(key);
		else
			this.properties.setProperty(key, value);
		saveProperties();
	}
}

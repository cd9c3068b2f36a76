package com.selteren.utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.text.InputFilter;
import android.text.Spanned;
import android.util.Log;

import com.selteren.model.MediaObject;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.lang.StringUtils;

/**
 * Stateless: every member is static and no field changes after class load.
 */
public class FileUtils {
	protected static final String TAG = "* FileUtils *";

	private static final String FOLDER_TEMP_ROOT = "temp";
	public static final String FOLDER_MEDIA_ROOT = "media";
	public static final String FOLDER_MEDIA_PICTURES = "TimeTable++ Pictures";
	public static final String FOLDER_MEDIA_RECORDINGS = "TimeTable++ Recordings";
	/**
	 * Resolved once, when the class loads, from the external storage root at that moment.
	 */
	public static final String DIRECTORY_MEDIA_STORAGE_ROOT = Environment.getExternalStorageDirectory() + "/TimeTable++";
	public static final String MIME_TYPE_BACKUP = "application/tt++";

	public static final String FILE_EXTENSION_GENERAL = ".tt++";
	public static final String FILE_EXTENSION_ENCRYPTED = ".enc";

	public static final String FILE_EXTENSION_JPG = ".jpg";
	public static final String FILE_EXTENSION_PNG = ".png";
	public static final String FILE_EXTENSION_WAV = ".wav";
	public static final String FILE_EXTENSION_ICALENDAR_ICAL = ".iCal";
	public static final String FILE_EXTENSION_ICALENDAR_ICS = ".ics";
	public static final String FILE_EXTENSION_ZIP = ".zip";

	public static final String[] FILE_EXTENSION_LIST_ICALENDAR = { FILE_EXTENSION_ICALENDAR_ICS,
		FILE_EXTENSION_ICALENDAR_ICAL
	};

	public static final String BACKUP_NAME_DEFAULT = "TimeTable++ Backup";

	public static final String FILENAME_VERSION_FILE = "version.txt";
	public static final String STRING_APP_VERSION = "APP_VERSION";
	public static final String STRING_DB_VERSION = "DB_VERSION";

	/**
	 * Used as the stream buffer size in unzip and also as the PBKDF2 iteration count in
	 * generateLongKey, so changing it makes older encrypted files undecryptable.
	 */
	private static final int	BUFFER_SIZE	= 1024 * 8;

	public static void copyFile(File src, File dst) throws IOException {
		// Both streams are closed only through their channels in the overload, since closing a
		// FileChannel closes its stream; the output stream truncates dst first.
		copyFile(new FileInputStream(src), new FileOutputStream(dst));
	}

	public static void copyFile(FileInputStream in, FileOutputStream out) throws IOException {
		FileChannel inChannel = null;
		FileChannel outChannel = null;

		try {
			inChannel = in.getChannel();
			outChannel = out.getChannel();
			// Copies from position 0 through the size measured here, regardless of the streams'
			// current positions.
			inChannel.transferTo(0, inChannel.size(), outChannel);
		} finally {
			// Nested finally makes sure the output channel is closed even if closing the input
			// channel throws.
			try {
				if (inChannel != null) {
					inChannel.close();
				}
			} finally {
				if (outChannel != null) {
					outChannel.close();
				}
			}
		}
	}

	@SuppressLint("TrulyRandom")
	public static String encrypt(String targetEncFileName, String password, String sourceDecFilePath, String targetEncDirectory,
			boolean deleteSource) throws IOException, NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException, InvalidKeySpecException {
		// The target is created or truncated by the FileOutputStream below.
		String targetFilePath = targetEncDirectory + '/' + targetEncFileName;
		FileInputStream fis = new FileInputStream(sourceDecFilePath);
		FileOutputStream fos = new FileOutputStream(targetFilePath);
		SecretKeySpec sks = generateLongKey(password);

		// The bare "AES" name leaves mode and padding to the provider default; decrypt uses the
		// same name, so both sides agree. No IV is written, so the output holds only ciphertext.
		Cipher cipher = Cipher.getInstance("AES");
		cipher.init(Cipher.ENCRYPT_MODE, sks);
		CipherOutputStream cos = new CipherOutputStream(fos, cipher);
		int b;
		byte[] d = new byte[8];
		while ((b = fis.read(d)) != -1) {
			cos.write(d, 0, b);
		}
		cos.flush();
		// Closing the cipher stream writes the final padded block and closes fos; skipping it
		// would leave a truncated file.
		cos.close();
		fis.close();

		// The source is removed only after the ciphertext is fully written, and the delete result
		// is ignored.
		if (deleteSource) {
			deleteFile(sourceDecFilePath);
		}
		return targetFilePath;
	}

	/**
	 * Returns false for a null path, or when File.delete fails, such as for a missing file or a
	 * non-empty directory.
	 */
	public static boolean deleteFile(String filePath) {
		boolean toReturn = false;
		if (filePath == null) {
			toReturn = false;
		} else {
			File fileToDelete = new File(filePath);
			toReturn = fileToDelete.delete();
		}
		return toReturn;
	}

	/**
	 * Any IOException from close is printed and swallowed.
	 */
	public static void closeQuietly(Closeable c) {
		if (c != null) {
			try {
				c.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Deletes depth-first because File.delete removes only empty directories. The &= keeps
	 * deleting siblings after a failure but reports false; a path that does not exist also yields
	 * false.
	 */
	public static boolean deleteDirectory(File fileOrDirectory) {
		boolean result = true;
		if (fileOrDirectory.isDirectory()) {
			for (File child : fileOrDirectory.listFiles()) {
				result &= deleteDirectory(child);
			}
		}
		result &= fileOrDirectory.delete();
		return result;
	}

	/**
	 * Deterministic: the salt is the password's own bytes in the default charset, so decrypt can
	 * rebuild the same key from the password alone.
	 */
	private static SecretKeySpec generateLongKey(String passwordString) throws NoSuchAlgorithmException, InvalidKeySpecException {
		char[] password = passwordString.toCharArray();
		byte[] salt = passwordString.getBytes();

		SecretKeyFactory kf = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1");

		// 8192 iterations (BUFFER_SIZE) and a 256-bit output give a 32-byte AES key.
		PBEKeySpec spec = new PBEKeySpec(password, salt, BUFFER_SIZE, 256);
		SecretKey tmp = kf.generateSecret(spec);
		return new SecretKeySpec(tmp.getEncoded(), "AES");
	}

	public static void decrypt(String sourceEncFilePath, String targetDecFilePath, String password, boolean deleteSource)
			throws IOException, NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException, InvalidKeySpecException {
		FileInputStream fis = new FileInputStream(sourceEncFilePath);
		try {
			// The target is created before the key is derived, so a failure later still leaves an
			// empty or partial target file.
			FileOutputStream fos = new FileOutputStream(targetDecFilePath);
			try {
				SecretKeySpec sks = generateLongKey(password);

				Cipher cipher = Cipher.getInstance("AES");
				cipher.init(Cipher.DECRYPT_MODE, sks);
				CipherInputStream cis = new CipherInputStream(fis, cipher);
				int b;
				byte[] d = new byte[8];
				while ((b = cis.read(d)) != -1) {
					fos.write(d, 0, b);
				}
				fos.flush();
				// Closing the cipher stream also closes fis; the outer finally closes it again,
				// which FileInputStream tolerates.
				cis.close();
			} finally {
				fos.close();
			}
		} finally {
			fis.close();
		}

		// Reached only when decryption threw nothing, so a failed run keeps the encrypted source.
		if (deleteSource) {
			deleteFile(sourceEncFilePath);
		}
	}

	/**
	 * Alternates between two names per widget id. Trace: with neither file present, _1 is written;
	 * next call deletes _1 and writes _2; the call after finds no _1, writes _1 and deletes _2.
	 */
	public static Uri getAndSaveWidgetBitmap(Bitmap rawBitmap, Context context, int mAppWidgetId) {
		final String pngFilename1 = "widget_timetable_1_" + mAppWidgetId;
		final String pngFilename2 = "widget_timetable_2_" + mAppWidgetId;

		String pngFilename;

		if (context.deleteFile(pngFilename1)) {
			pngFilename = pngFilename2;
		} else {
			pngFilename = pngFilename1;
			context.deleteFile(pngFilename2);
		}

		try {
			// raw Bitmap
			FileOutputStream out = context.openFileOutput(pngFilename, Context.MODE_WORLD_READABLE);

			// PNG is lossless, so the quality value 100 has no effect.
			rawBitmap.compress(Bitmap.CompressFormat.PNG, 100, out);

			out.close();
			// The caller's bitmap is unusable after this; if compression throws, it is not
			// recycled.
			rawBitmap.recycle();
		} catch (Exception e) {
			Log.e("Save Bitmap", "Background compression and save failed.", e);
		}

		// Built from a plain path with no scheme, and returned even when saving failed.
		return Uri.parse(new File(context.getFilesDir(), pngFilename).getPath());
	}

	/**
	 * Returning null accepts the typed text, and "" drops the whole insertion. Text is rejected if
	 * the inserted source is longer than 25 characters or any character in start..end is not a
	 * letter, digit, space, underscore, plus, parenthesis or hyphen.
	 */
	public static InputFilter getFileNameFilter() {
		return new InputFilter() {
			@Override
			public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
				if (source.length() <= 25) {
					for (int i = start; i < end; i++) {
						String letter = "" + source.charAt(i);
						if (!Character.isLetterOrDigit(source.charAt(i)) && !" ".equals(letter) && !"_".equals(letter) && !"+".equals(letter)
								&& !"(".equals(letter) && !")".equals(letter) && !"-".equals(letter)) {
							return "";
						}
					}
					return null;
				} else {
					return "";
				}
			}
		};
	}

	public static String replaceSpecialCharacters(String s) {
		// Null or empty gives "_". Any character other than an ASCII letter, digit, dot or hyphen
		// becomes "_", so "My File(1).zip" becomes "My_File_1_.zip".
		return StringUtils.isEmpty(s) ? "_" : s.replaceAll("[^a-zA-Z0-9.-]", "_");
	}

	/**
	 * Each listed path becomes a top-level entry; directories are added recursively and empty ones
	 * yield no entry.
	 */
	public static void zip(String[] _files, String zipFileName) throws Exception {
		java.io.FileOutputStream dest = new FileOutputStream(zipFileName);
		ZipOutputStream out = new ZipOutputStream(dest);
		try {
			for (String file : _files) {
				addFileToZip("", file, out);
			}

			out.flush();
		} finally {
			// out is closed first so the zip directory is written; dest's second close does no
			// harm.
			try {
				out.close();
			} finally {
				dest.close();
			}
		}
	}

	/**
	 * path is the folder prefix for the entry name; an empty prefix makes a plain file's entry
	 * name start with "/", such as "/db".
	 */
	private static void addFileToZip(String path, String srcFile, ZipOutputStream zip) throws Exception {
		File folder = new File(srcFile);
		if (folder.isDirectory()) {
			addFolderToZip(path, srcFile, zip);
		} else {
			byte[] buf = new byte[1024];
			int len;
			FileInputStream in = new FileInputStream(srcFile);
			// putNextEntry also closes the previous entry, so no explicit closeEntry is needed.
			zip.putNextEntry(new ZipEntry(path + "/" + folder.getName()));
			while ((len = in.read(buf)) > 0) {
				zip.write(buf, 0, len);
			}
			in.close();
		}
	}

	private static void addFolderToZip(String path, String srcFolder, ZipOutputStream zip) throws Exception {
		File folder = new File(srcFolder);

		// The empty-prefix branch keeps folder contents free of a leading slash. Trace for folder
		// "m" holding "p/a.jpg": ("", m) → ("m", m/p) → ("m/p", m/p/a.jpg) → entry "m/p/a.jpg".
		for (String fileName : folder.list()) {
			if (path.equals("")) {
				addFileToZip(folder.getName(), srcFolder + "/" + fileName, zip);
			} else {
				addFileToZip(path + "/" + folder.getName(), srcFolder + "/" + fileName, zip);
			}
		}
	}

	public static void unzip(String zipFile, String location) throws IOException {
		int size;
		final int buffer = BUFFER_SIZE;

		try {
			// Needed because entry names are appended directly to location below.
			if (!location.endsWith("/")) {
				location += "/";
			}
			File f = new File(location);
			if (!f.isDirectory()) {
				// The mkdirs result is unchecked; a failure shows up later when a file is opened.
				f.mkdirs();
			}
			ZipInputStream zin = new ZipInputStream(new BufferedInputStream(new FileInputStream(zipFile), buffer));
			try {
				ZipEntry ze = null;
				while ((ze = zin.getNextEntry()) != null) {
					// An entry written as "/db" by zip gives location + "/db"; File collapses the
					// double slash. A name like "../x" canonicalizes outside the target and is
					// skipped below.
					String path = location + ze.getName();
					File unzipFile = new File(path);

					// skip entries that would end up outside the target directory
					if (!unzipFile.getCanonicalPath().startsWith(f.getCanonicalPath() + File.separator)) {
						continue;
					}

					if (ze.isDirectory()) {
						if (!unzipFile.isDirectory()) {
							unzipFile.mkdirs();
						}
					} else {
						// check for and create parent directories if they
						// don't
						// exist
						File parentDir = unzipFile.getParentFile();
						if (null != parentDir) {
							if (!parentDir.isDirectory()) {
								parentDir.mkdirs();
							}
						}

						// unzip the file
						unzipFile.createNewFile();
						// false means truncate, so an existing file with the same name is
						// overwritten.
						final FileOutputStream out = new FileOutputStream(unzipFile, false);
						final BufferedOutputStream fout = new BufferedOutputStream(out, buffer);
						try {
							byte[] buff = new byte[buffer];
							// read returns -1 at the end of the current entry, not of the archive.
							while ((size = zin.read(buff, 0, buff.length)) != -1) {
								fout.write(buff, 0, size);
							}
							zin.closeEntry();
						} finally {
							fout.flush();
							fout.close();
							out.close();
						}
					}
				}
			} finally {
				zin.close();
			}
		} catch (Exception e) {
			Log.e(TAG, "Unzip exception", e);
			throw new IOException(e);
		}
	}

	public static boolean zipDatabaseWithMedia(String workingDirectory, String zipName, String pathOfDbToZip, String pathOfMediaFolderToZip,
			String pathOfVersionFileToZip) {

		// Order only affects entry order. The database and version file become "/<name>" entries
		// and the media folder's contents become "<folder name>/..." entries.
		String[] pathsToZip = {
				pathOfDbToZip, pathOfMediaFolderToZip, pathOfVersionFileToZip
		};

		boolean success = false;

		// zip everything that's needed into the working directory
		try {
			zip(pathsToZip, workingDirectory + "/" + zipName);
			success = true;
		} catch (Exception e) {
			success = false;
			e.printStackTrace();
		}

		return success;
	}

	public static boolean copyMediaFilesToTempDirectory(Set<String> completeFilePaths, String tempDestDirectory) {
		File mediaDirectory = new File(tempDestDirectory + "/" + FOLDER_MEDIA_ROOT);
		// mkdir fails when the folder already exists or its parent is missing, so this needs a
		// fresh directory such as one from getNewTempDirectory.
		boolean created = mediaDirectory.mkdir();

		if (!created) {
			return false;
		}

		File picturesDirectory = new File(tempDestDirectory + "/" + FOLDER_MEDIA_ROOT + "/" + FOLDER_MEDIA_PICTURES);

		if (!picturesDirectory.mkdir()) {
			return false;
		}

		File recordingsDirectory = new File(tempDestDirectory + "/" + FOLDER_MEDIA_ROOT + "/" + FOLDER_MEDIA_RECORDINGS);

		if (!recordingsDirectory.mkdir()) {
			return false;
		}

		for (String filePath : completeFilePaths) {
			File fromFile;
			File destinationDirectory;

			// Matches ".jpg" or ".wav" anywhere in the path, not only as the suffix; other files
			// are skipped. The type codes 0 and 1 agree with those used in
			// copyMediaFilesFromTempDirectory.
			if (filePath.contains(FILE_EXTENSION_JPG)) {
				fromFile = new File(MediaObject.getMediaURI(0, filePath).getPath());
				destinationDirectory = picturesDirectory;
			} else if (filePath.contains(FILE_EXTENSION_WAV)) {
				fromFile = new File(MediaObject.getMediaURI(1, filePath).getPath());
				destinationDirectory = recordingsDirectory;
			} else {
				continue;
			}

			// Reusing the source's parent folder name gives the three-level layout that the
			// restore side splits on "/".
			String dateFolderName = fromFile.getParentFile().getName();

			File dateFolder = new File(destinationDirectory.getAbsolutePath() + "/" + dateFolderName);
			// The mkdir result is ignored because an earlier file may already have created the
			// folder; exists() decides instead.
			dateFolder.mkdir();

			if (dateFolder.exists()) {
				try {
					copyFile(fromFile, new File(destinationDirectory.getAbsolutePath() + "/" + dateFolderName + "/" + fromFile.getName()));
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

		return true;
	}

	public static boolean copyMediaFilesFromTempDirectory(Set<String> relativeMediaPaths, String tempSrcDirectory) {
		File mediaRootDir = MediaObject.getPicturesRootDirectory();

		File picturesFolder = new File(mediaRootDir, FileUtils.FOLDER_MEDIA_PICTURES);
		picturesFolder.mkdirs();

		File recordingsFolder = new File(mediaRootDir, FileUtils.FOLDER_MEDIA_RECORDINGS);
		recordingsFolder.mkdirs();

		for (String relFilePath : relativeMediaPaths) {
			String[] filePathParts = relFilePath.split("/");

			// Paths without exactly three "/"-separated parts are silently ignored.
			if (filePathParts.length == 3) {
				String mediaFolderName = filePathParts[0];
				String dateFolderName = filePathParts[1];
				String fileName = filePathParts[2];

				// 0 = photo, 1 = audio recording
				int mediaType = 0;

				// Any first part other than the recordings folder name is treated as a photo.
				if (mediaFolderName.equals(FileUtils.FOLDER_MEDIA_RECORDINGS)) {
					mediaType = 1;
				}

				if (mediaType == 0) {
					File dateFolderPics = new File(picturesFolder.getPath(), dateFolderName);
					dateFolderPics.mkdirs();
				} else if (mediaType == 1) {
					File dateFolderRec = new File(recordingsFolder.getPath(), dateFolderName);
					dateFolderRec.mkdirs();
				}

				String sourcePath = tempSrcDirectory + "/" + FOLDER_MEDIA_ROOT + "/" + relFilePath;
				File fromFile = new File(sourcePath);

				// The relative path is reused unchanged under mediaRootDir, so "<recordings
				// folder>/d/a.wav" is read from temp/media/<same path> and written to
				// mediaRootDir/<same path>.
				String destinationDir = mediaRootDir + "/" + relFilePath;
				File destinationFile = new File(destinationDir);

				// Existing media is never overwritten; failures are printed, and the method always
				// returns true.
				if (!destinationFile.exists()) {
					try {
						copyFile(fromFile, destinationFile);
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		}

		return true;
	}

	public static String getNewTempDirectory(Context context) {
		// Two calls within the same millisecond return the same folder.
		File newTempFolder = new File(context.getFilesDir().getAbsolutePath() + "/" + FOLDER_TEMP_ROOT + "/" + System.currentTimeMillis());
		newTempFolder.mkdirs();
		return newTempFolder.getAbsolutePath();
	}

	public static String getNewExternalTempDirectory() {
		File newTempFolder = new File(FileUtils.DIRECTORY_MEDIA_STORAGE_ROOT + "/" + FOLDER_TEMP_ROOT + "/" + System.currentTimeMillis());
		newTempFolder.mkdirs();
		return newTempFolder.getAbsolutePath();
	}

	public static boolean clearTemp(Context context) {
		File tempFilesExt = new File(FileUtils.DIRECTORY_MEDIA_STORAGE_ROOT + "/" + FOLDER_TEMP_ROOT);
		// The external result is ignored; only the internal deletion decides the return value,
		// which is false if that folder is absent.
		deleteDirectory(tempFilesExt);

		File tempFiles = new File(context.getFilesDir().getAbsolutePath() + "/" + FOLDER_TEMP_ROOT);
		return deleteDirectory(tempFiles);
	}

	/**
	 * Overwrites any existing file using the default charset; returns false on IOException,
	 * including when the directory does not exist.
	 */
	public static boolean createTextFile(String sFileName, String sBody, String directory) {
		boolean success = false;
		try {
			File root = new File(directory);
			File gpxfile = new File(root, sFileName);
			FileWriter writer = new FileWriter(gpxfile);
			writer.append(sBody);
			writer.flush();
			writer.close();
			success = true;
		} catch (IOException e) {
			e.printStackTrace();
		}
		return success;
	}

	public static String getTempDatabaseName() {
		// The "db_temp_" prefix is what clearAllTempDb matches when cleaning up.
		return "db_temp_" + System.currentTimeMillis();
	}

	public static boolean deleteDbFile(Context context, String databaseNameExternal) {
		File dbFile = new File(context.getDatabasePath(databaseNameExternal).getAbsolutePath());
		return deleteFile(dbFile.getAbsolutePath());
	}

	public static boolean clearAllTempDb(Context context) {
		boolean success = false;
		try {
			String dbPath = context.getFilesDir().getPath();
			// Uses the databases folder beside the files folder: "/data/data/pkg/files" becomes
			// "/data/data/pkg/databases".
			dbPath = dbPath.substring(0, dbPath.lastIndexOf("/")) + "/databases";
			success = deleteAllFilesWithString(new File(dbPath), "db_temp_");
		} catch (Throwable t) {
			t.printStackTrace();
		}
		return success;
	}

	/**
	 * Deletes only files, never directories, whose names contain partOfName anywhere in the tree,
	 * so "db_temp_5-journal" matches too. Returns false if the root is missing or any delete
	 * fails.
	 */
	public static boolean deleteAllFilesWithString(File fileOrDirectory, String partOfName) {
		if (!fileOrDirectory.exists()) {
			return false;
		}

		boolean success = true;

		if (fileOrDirectory.isDirectory()) {
			for (File child : fileOrDirectory.listFiles()) {
				success &= deleteAllFilesWithString(child, partOfName);
			}
		}
		if (!fileOrDirectory.isDirectory() && fileOrDirectory.getName().contains(partOfName)) {
			success &= fileOrDirectory.delete();
		}
		return success;
	}
}

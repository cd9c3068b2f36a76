package com.selteren.utils;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * Provides some useful zip utils
 *
 */
public final class ZipUtils {

	/**
	 * Checks if the given file is indeed a ZIP file by reading the first
	 * 4 bytes for the magic PK 0x0304. Directories and files shorter than
	 * 4 bytes are no ZIP files.
	 */
	public static boolean isZipFile(File file) throws IOException {
		if (file.isDirectory()) {
			return false;
		}
		if (!file.canRead())
			throw new IOException("Cannot read file "+file.getAbsolutePath());

		// Shorter files would make readInt throw EOFException, so they are rejected first.
		if(file.length() < 4)
			return false;
		FileInputStream fIn = new FileInputStream(file);
		BufferedInputStream bIn = new BufferedInputStream(fIn);
		DataInputStream in = new DataInputStream(bIn);
		int test = in.readInt();
		in.close();
		bIn.close();
		fIn.close();
		// readInt is big-endian, so this constant is the four header bytes in file order.
		return test == 0x504b0304;
	}

}

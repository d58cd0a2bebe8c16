/*
 * Reads a whole text file into one string by joining its lines without separators, so line breaks
 * are dropped; lines "ab" and "cd" give "abcd".
 */
package solar.util;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;

/**
 * File util methods 
 */
public class FileUtil {

	public static String getContent(String filename) throws IOException {
		return getContent(new FileReader(filename));
	}

	public static String getContent(File file) throws IOException {
		return getContent(new FileReader(file));
	}

	private static final String getContent(FileReader fr) throws IOException{
		BufferedReader reader = new BufferedReader(fr);
		String ret = "";
		try {
			String line = reader.readLine();
			while (line != null) {
				ret = ret+line;
				line = reader.readLine();
			}
		} finally {
			// Closing the BufferedReader also closes the FileReader, even when a read fails.
			reader.close();
		}
		return ret;
	}
	
}

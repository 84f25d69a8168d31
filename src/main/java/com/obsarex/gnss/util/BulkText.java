package com.obsarex.gnss.util;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

/**
 * Reads a text file line by line and hands every line, with its 0-based index, to a TextCache.
 */
public class BulkText {

	/** One line of the file, without its line terminator. */
	public static class Line {
		public final String text;

		Line(String text) {
			this.text = text;
		}
	}

	/**
	 * Loads the file as UTF-8. Lines already handed on stay with the cache if reading fails part
	 * way.
	 */
	public static void load(File file, TextCache cache) throws IOException {
		BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8));
		try {
			String text;
			int index = 0;
			while ((text = reader.readLine()) != null) {
				cache.loadLine(new Line(text), index);
				index++;
			}
		} finally {
			reader.close();
		}
	}
}

/*
 * Opens the named file as a character stream in the platform default charset and reads it to the
 * end, discarding each character; any exception is only printed.
 */
package com.dallevel.rockplayer.android;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.Reader;

public class DealFiles {
	
	public static void readFileByBytes(String fileName) {
		File file = new File(fileName);
		Reader in;
		try {
			in = new InputStreamReader(new FileInputStream(file));
			int tempchar;
			while ((tempchar = in.read()) != -1) {
				
			}
			in.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}

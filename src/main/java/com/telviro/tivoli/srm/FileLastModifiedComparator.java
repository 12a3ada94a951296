package com.telviro.tivoli.srm;

import java.io.File;
import java.util.Comparator;

/**
 * Orders files oldest first by modification time.
 */
public class FileLastModifiedComparator implements Comparator<File> {

	/**
	 * Compare the last modified dates of two files.
	 */
	public int compare(File file1, File file2) {
		// lastModified returns 0 for a file that no longer exists, so such a file sorts first.
		Long lastModified1 = new Long(file1.lastModified());
		Long lastModified2 = new Long(file2.lastModified());
		return lastModified1.compareTo(lastModified2);
	}

}

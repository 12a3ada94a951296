package com.telviro.tivoli.srm;

import java.io.File;
import java.io.FileFilter;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class XMLFileFilter  implements FileFilter {

	private Pattern filePattern = null;

	public XMLFileFilter() {
        super();
	}

    public XMLFileFilter(String filePattern) {
        if (filePattern != null) {
            setFilePattern(filePattern);
        }
    }
    		
	/**
	 * Accepts only regular files whose whole name matches the pattern, so directories are always
	 * rejected, and without a pattern nothing is accepted.
	 */
	public boolean accept(File pathname)
	{
        String fileName = pathname.getName();
        Matcher matcher = filePattern == null ? null : filePattern.matcher(fileName);
        if (pathname.isFile() && matcher != null && matcher.matches()) {
            return true;
        } else {
            return false;
        }
	}

    /**
     * A null pattern clears the stored one.
     */
    public void setFilePattern(String filePattern) {
        if (filePattern == null) {
            this.filePattern = null;
            return;
        }
        // Matching ignores case, so ".*\.xml" also accepts "A.XML".
        this.filePattern  = Pattern.compile(filePattern, Pattern.CASE_INSENSITIVE);
    }
}

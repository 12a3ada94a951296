package com.telviro.tivoli.srm;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import org.apache.log4j.Logger;

/**
 * AbstractUtil
 *
 * Common file and configuration helpers for the utility classes.
 */
public abstract class AbstractUtil {
	/**
	 * Property file name
	 */
	protected final String PROPERTIES_FILE = "tivolisrm.properties";
	/**
	 * If true, all configurations were loaded successfully
	 */
	protected boolean configured = false;

	/**
	 * Set by subclasses; a subclass must assign it before moveFile is called, or that call fails
	 * with a NullPointerException.
	 */
	protected Logger logger;

    /**
     * Move a file to a different directory from the default, and handle
     * logging.
     * 
     * @param file file to move
     * @param destination directory to move it to
     */
    public void moveFile(File file, String destination) {
        // A null destination throws a NullPointerException here, so callers pass only directories
        // that readConfiguration has checked are present.
        File directory = new File(destination);

        // check if the specified directory exists, and make the directory
        // if necessary
        if (!directory.exists() || !directory.isDirectory()) {
            // mkdir creates only the last path element. If the parent is missing, or a plain file
            // already has this name, it returns false and the rename below then fails.
            directory.mkdir();
        }

        // move the file
        File newFile = new File(directory + System.getProperty("file.separator") + file.getName());

        logger.info("Moving " + file.getAbsolutePath() + " to " + newFile.getAbsolutePath());

        // On failure the file stays where it was and only an error is logged, so the next scan
        // picks it up again.
        if (!file.renameTo(newFile)) {
            logger.error("Failed Moving " + file.getAbsolutePath() + " to " + newFile.getAbsolutePath());
        }
    }

    /**
     * Returns the config properties file.
     * 
     * @param filename name of the properties file to read
     * @return config properties file
     * @throws IOException if the file cannot be found or read
     */
    protected Properties loadPropertiesFile(String filename) throws IOException {
        // The file is looked up on the classpath, not the working directory. Properties.load reads
        // an InputStream as ISO-8859-1.
        Properties props = new Properties();
        // load the inputstream using the classloader
        InputStream propertiesStream = getClass().getClassLoader().getResourceAsStream(filename);
        if (propertiesStream == null) {
            throw new IOException("Could not load " + filename);
        }
        try {
            props.load(propertiesStream);
        } finally {
            propertiesStream.close();
        }
        return props;
    }

	public boolean isConfigured() {
		return configured;
	}
}

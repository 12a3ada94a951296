package com.telviro.tivoli.srm;

import java.io.File;
import java.io.FileFilter;
import java.util.Arrays;
import java.util.Properties;

import org.apache.log4j.Logger;

/**
 * IncidentUtil
 *
 * Configuration and file lookup for incident XML files.
 */
public class IncidentUtil extends AbstractUtil {
    /**
     * Property keys
     */
    private final String INCIDENT_DIR_PARAM = "xml_directory";
    private final String INCIDENT_INVALID_DIR_PARAM = "invalid_xml_directory";
    private final String INCIDENT_SUPPRESSED_DIR_PARAM = "suppressed_xml_directory";
    private final String INCIDENT_FILE_MATCH_PARAM = "xml_file_match";
    private final String INCIDENT_SCAN_INTERVAL_PARAM = "scan_interval";
    private final String JC_URL_PARAM = "ap_java_client_url";
    private final String INCIDENT_DELETE_XPATH = "delete_xpath";

    /**
     * These stay null when readConfiguration stops early. Check isConfigured before using any
     * getter.
     */
    private String directory;
    private String invalidDirectory;
    private String suppressedDirectory;
    private FileFilter fileFilter;
    /**
     * Passed straight to Thread.sleep, so it is in milliseconds and must be zero or more.
     */
    private int scanInterval;
    private String javaClientUrl;
    private String deleteXPath;

    /**
     * Setup configuration for IncidentUtil, initialize the logger, and read in
     * configuration properties from the properties file.
     */
    public IncidentUtil() {
        logger = Logger.getLogger(this.getClass());
        // The constructor never throws on bad configuration. Failures show only as isConfigured()
        // returning false.
        configured = readConfiguration();
    }

    /**
     * Read config params from properties file.
     * 
     * @return true if param file read successfully, false if params unable to
     *         be read or contain invalid values
     */
    private boolean readConfiguration() {
        // The keys are checked in this order, and the first missing one aborts. Fields for later
        // keys are then left unset.
        try {
            Properties props = loadPropertiesFile(PROPERTIES_FILE);

            // get the xml directory
            setDirectory(props.getProperty(INCIDENT_DIR_PARAM));
            // getProperty returns null for a missing key, but an empty value is accepted here.
            if (this.getDirectory() == null) {
                throw new Exception("Unable to load " + INCIDENT_DIR_PARAM + " from properties file.");
            }

            // get the invalid xml directory
            setInvalidDirectory(props.getProperty(INCIDENT_INVALID_DIR_PARAM));
            if (getInvalidDirectory() == null) {
                throw new Exception("Unable to load " + INCIDENT_INVALID_DIR_PARAM + " from properties file.");
            }

            // get the suppressed xml directory
            setSuppressedDirectory(props.getProperty(INCIDENT_SUPPRESSED_DIR_PARAM));
            if (getSuppressedDirectory() == null) {
                throw new Exception("Unable to load " + INCIDENT_SUPPRESSED_DIR_PARAM + " from properties file.");
            }

            // get, convert, and set the incident file match filter string
            setFileFilter(new XMLFileFilter(props.getProperty(INCIDENT_FILE_MATCH_PARAM)));
            if (props.getProperty(INCIDENT_FILE_MATCH_PARAM) == null) {
                throw new Exception("Unable to load " + INCIDENT_FILE_MATCH_PARAM + " from properties file.");
            }

            // get the scan interval
            int scanInterval = new Integer(props.getProperty(INCIDENT_SCAN_INTERVAL_PARAM));
            setScanInterval(scanInterval);
            if (getScanInterval() != scanInterval) {
                throw new Exception("Unable to load " + INCIDENT_SCAN_INTERVAL_PARAM + " from properties file.");
            }

            // get the java client url
            setJavaClientUrl(props.getProperty(JC_URL_PARAM));
            if (getJavaClientUrl() == null) {
                throw new Exception("Unable to load " + JC_URL_PARAM + " from properties file.");
            }

            // get the java client incident delete xpath
            setDeleteXPath(props.getProperty(INCIDENT_DELETE_XPATH));
            if (getDeleteXPath() == null) {
                throw new Exception("Unable to load " + INCIDENT_DELETE_XPATH + " from properties file.");
            }
        } catch (Exception e) {
            // Every failure, including an absent properties file (IOException), ends here with the
            // cause logged.
            logger.error("Failed to load configuration", e);
            return false;
        }

        return true;
    }

    /**
     * Find incident files in the specified directory.
     * 
     * @return array of incident XML files
     */
    public File[] findIncidentFiles() {
        // find all the incident xml files in the incident directory
        File directory = new File(this.getDirectory());

        // check if the specified directory exists
        if (!directory.exists() || !directory.isDirectory()) {
            // Only logged; the scan goes on, and listFiles returns null for a missing directory,
            // which becomes an empty array below.
            logger.error("Maximo XML Publishing Directory Not Found.");
        }

        // Only entries accepted by the configured filter are returned.
        File[] files = directory.listFiles(getFileFilter());
        if (files == null) {
            // An empty array rather than null, so callers can iterate without a check.
            return new File[0];
        }

        // sort by last modified date, for guaranteed order of processing
        Arrays.sort(files, new FileLastModifiedComparator());

        return files;
    }

    /*
     * simple accessor/mutator methods
     */

    /**
     * Get the directory where incident XML files are located
     * 
     * @return the directory
     */
    public String getDirectory() {
        return directory;
    }

    /**
     * Set the directory where incident XML files are located
     * 
     * @param directory the directory to set
     */
    public void setDirectory(String directory) {
        this.directory = directory;
    }

    /**
     * Get the directory to put invalid xml files in
     * 
     * @return the directory
     */
    public String getInvalidDirectory() {
        return invalidDirectory;
    }

    /**
     * Set the directory where invalid xml files are stored
     * 
     * @param invalidDirectory directory to store invalid xml files into
     */
    public void setInvalidDirectory(String invalidDirectory) {
        this.invalidDirectory = invalidDirectory;
    }

    /**
     * Get the directory to put suppressed xml files in
     * 
     * @return the suppressedDirectory
     */
    public String getSuppressedDirectory() {
        return suppressedDirectory;
    }

    /**
     * Set the directory where suppressed xml files are stored
     * 
     * @param suppressedDirectory directory to store suppressed xml files into
     */
    public void setSuppressedDirectory(String suppressedDirectory) {
        this.suppressedDirectory = suppressedDirectory;
    }

    /**
     * Get the filter used to find incident xml files.
     * 
     * @return the filter object
     */
    public FileFilter getFileFilter() {
        return fileFilter;
    }

    /**
     * Set the filter used to find incident xml files.
     * 
     * @param fileFilter File filter object
     */
    public void setFileFilter(FileFilter fileFilter) {
        this.fileFilter = fileFilter;
    }

    /**
     * Get the length of time to wait in between scanning for new incidents
     * 
     * @return the scan interval
     */
    public int getScanInterval() {
        return scanInterval;
    }

    /**
     * Set the length of time to wait in between scanning for new incidents
     * 
     * @param scanInterval scan interval
     */
    public void setScanInterval(int scanInterval) {
        this.scanInterval = scanInterval;
    }

    /**
     * Get the location of the Java Client
     * 
     * @return the javaClientUrl
     */
    public String getJavaClientUrl() {
        return javaClientUrl;
    }

    /**
     * Set the location of the Java Client
     * 
     * @param javaClientUrl the javaClientUrl to set
     */
    public void setJavaClientUrl(String javaClientUrl) {
        this.javaClientUrl = javaClientUrl;
    }

    /**
     * Get the xpath used to detect whether a incident was cleared
     * 
     * @return the delete xpath
     */
    public String getDeleteXPath() {
        return deleteXPath;
    }

    /**
     * Set the xpath used to detect whether a incident was cleared
     * 
     * @param deleteXPath xpath to detect whether incident was cleared
     */
    public void setDeleteXPath(String deleteXPath) {
        this.deleteXPath = deleteXPath;
    }
}

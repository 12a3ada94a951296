package com.telviro.tivoli.srm;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;

import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.stream.StreamSource;

import org.apache.log4j.Logger;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentFactory;
import org.dom4j.Element;
import org.dom4j.Namespace;
import org.dom4j.Node;
import org.dom4j.QName;
import org.dom4j.io.DocumentResult;
import org.dom4j.io.DocumentSource;
import org.dom4j.io.SAXReader;
import org.xml.sax.SAXException;

/**
 * TivoliSRMJavaClientUtil
 *
 * Scans for incident XML files and posts them to the Java Client.
 */
public class TivoliSRMJavaClientUtil implements Runnable {

	private Logger logger;
	private IncidentUtil util;
	public final String MAXIMO_NAMESPACE = "http://www.mro.com/mx/integration";
	public final String MAXIMO_NAMESPACE_PREFIX = "mro";
	public final String XSL_FILE = "TivoliSRMToAP.xsl";

	/**
	 * run() loops forever, so main only returns if the configuration failed to load.
	 */
	public static void main(String[] args) {
		TivoliSRMJavaClientUtil runner = new TivoliSRMJavaClientUtil();
		runner.run();
	}
	
	public TivoliSRMJavaClientUtil() {
		logger = Logger.getLogger(this.getClass());
		util = new IncidentUtil();
	}

	/**
	 * Kicks off incident injection. If configured, this method scans for
	 * incident files repeatedly, sleeping for the scan interval in between.
	 * 
	 */
	public void run() {
		// Unconfigured means readConfiguration already logged the cause; the thread ends without
		// scanning.
		if (!util.isConfigured())
			return;

		while (true) {
			logger.info("Incident Injection: Begin");
			processIncidentFiles();
			// thread sleep for scan interval
			try {
				logger.info("Incident Injection: Sleep for " + util.getScanInterval());
				// An interrupt is ignored and the loop carries on, so this thread cannot be
				// stopped by interrupting it.
				Thread.sleep(util.getScanInterval());
			} catch (InterruptedException e) {
			}
		}

	}

	/**
	 * Process each alarm file and inject it as an incident into Telviro.
	 * 
	 */
	public void processIncidentFiles() {
		// find all the incident xml files in the incident directory
		File[] files = util.findIncidentFiles();

		// Files arrive oldest first. A file that yields no document stays put or was already moved
		// to the invalid directory, and a failed post leaves it for the next scan. Only a post
		// answered with "OK" deletes it.
		for (File file : files) {
			logger.info("Process incident file: " + file.getName());
			// process the file
			Document document = getXMLDocument(file);

			// log the event and move any unsuppressed event to be processed
			// externally
			if (null != document) {
				if (!document.hasContent()) {
					logger.warn("Suppressed " + file.getName() + ": Parsed document contained no content");
					util.moveFile(file, util.getSuppressedDirectory());
				} else {
					// A transformed root other than "transaction" means the stylesheet chose to
					// suppress the event. Its root text, when present, is logged as the reason.
					if (!document.getRootElement().getName().equalsIgnoreCase("transaction")) {
						String message = "Parsed document contained no content";
						if (!"".equals(document.getRootElement().getText()))
							message = document.getRootElement().getText();
						logger.warn("Suppressed " + file.getName() + ": " + message);
						util.moveFile(file, util.getSuppressedDirectory());
					} else if (document.hasContent() && postToJavaClient(document)) {
						logger.info("Deleting file: " + file.getName());
						file.delete();
					}
				}
			}
		}
	}

	/**
	 * Builds, for ticket "42": <transaction
	 * id="1"><header><method>del</method><subclass>action</subclass></header><data><incident_id>42</incident_id><agent_client_id>del</agent_client_id></data></transaction>.
	 */
	private Document getXMLdelEvent(String ticketID) {

		DocumentFactory factory = DocumentFactory.getInstance();
		QName qname = new QName("transaction");
		Element transaction = factory.createElement(qname);
		transaction.add(factory.createAttribute(transaction, "id", "1"));

		// header section
		qname = new QName("header");
		Element header = factory.createElement(qname);
		transaction.add(header);

		// method - del
		qname = new QName("method");
		Element method = factory.createElement(qname);
		method.setText("del");
		header.add(method);

		// subclass
		qname = new QName("subclass");
		Element subclass = factory.createElement(qname);
		subclass.setText("action");
		header.add(subclass);
		// end -header section

		// data section
		qname = new QName("data");
		Element data = factory.createElement(qname);
		transaction.add(data);

		qname = new QName("incident_id");
		Element incident_id = factory.createElement(qname);
		incident_id.setText(ticketID);
		data.add(incident_id);

		qname = new QName("agent_client_id");
		Element agent_client_id = factory.createElement(qname);
		agent_client_id.setText("del");
		data.add(agent_client_id);
		// end -data section

		return factory.createDocument(transaction);
	}

	/**
	 * Evaluated against the source document, not the stylesheet output. Prefixes in the xpath must
	 * therefore match the namespace added in getXMLDocument.
	 */
	private void deleteIncidentIfRequired(Document document) {
		String xpath = util.getDeleteXPath();
		Node deleteNode = document.selectSingleNode(xpath);
		if (deleteNode != null) {
			String incidentID = deleteNode.getText();
			if (incidentID == null || incidentID.equals("")) {
				logger.error("Injected Delete Incident Request: No Incident ID");
			} else if (postToJavaClient(getXMLdelEvent(incidentID)))
				logger.info("Injected Delete Incident Request For: " + incidentID);
		}
	}

	/**
	 * Creates a reader that does not resolve external entities.
	 * 
	 * @return XML reader
	 */
	private SAXReader createReader() {
		SAXReader reader = new SAXReader();
		try {
			// If the parser rejects these features, the default reader is still returned after a
			// warning.
			reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
			reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		} catch (SAXException e) {
			logger.warn("Unable to disable external XML entities", e);
		}
		return reader;
	}

	/**
	 * Transform the XML document based on the provided XSL file.
	 * 
	 * @param file
	 *            XML file to transform
	 * @return transformed XML file
	 */
	private Document getXMLDocument(File file) {
		Document transformedDoc = null;
		try {
			// read in the XML
			SAXReader reader = createReader();
			Document document = reader.read(file);

			// add the namespace to root document so it can be read with xpaths 
			// and xslt 1.0
			Namespace maximoNamespace = new Namespace(MAXIMO_NAMESPACE_PREFIX, MAXIMO_NAMESPACE);
			// Binds the "mro" prefix on the root so that xpaths and the XSLT 1.0 stylesheet can
			// refer to it. Without this, prefixed paths find nothing.
			document.getRootElement().add(maximoNamespace);

			logger.debug("XML Document received: " + document.asXML());

			// transform the result as required
			TransformerFactory factory = TransformerFactory.newInstance();
			// The stylesheet is read from the classpath on every call.
			Transformer transformer = factory.newTransformer(
					new StreamSource(getClass().getClassLoader().getResourceAsStream(XSL_FILE)));

			// use document source and result classes from dom4j project
			DocumentSource source = new DocumentSource(document);
			DocumentResult result = new DocumentResult();
			transformer.transform(source, result);

			// assign transformedDoc and check the document
			transformedDoc = result.getDocument();
			logger.debug("Transformed XML Document: " + transformedDoc.asXML());

			// if the original document matches the delete xpath, request
			// deletion of the Incident
			deleteIncidentIfRequired(document);

		} catch (DocumentException e) {
			logger.error("Moving Invalid XML Document " + file.getName() + " to " + util.getInvalidDirectory());
			util.moveFile(file, util.getInvalidDirectory());
			// Only a parse failure moves the file. A stylesheet failure returns null with the file
			// left in place, so it is retried on every scan.
			transformedDoc = null;
		} catch (TransformerException e) {
			logger.error("Invalid XSL Style Sheet", e);
			transformedDoc = null;
		}

		return transformedDoc;
	}

	/**
	 * Take the provided document and POST it to the Telviro Java Client for
	 * processing.
	 * 
	 * @param document
	 *            XML file to POST
	 * @return true if the Java Client returned OK
	 */
	private boolean postToJavaClient(Document document) {
		try {
			// open connection to the java client
			String message = "message=" + URLEncoder.encode(document.asXML(), "UTF-8");
			URL url = new URL(util.getJavaClientUrl());
			HttpURLConnection conn = (HttpURLConnection) url.openConnection();
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
			conn.setRequestProperty("Content-Length", "" + message.length());
			conn.setDoOutput(true);
			conn.setDoInput(true);

			// write the XML data to the request
			OutputStreamWriter wr = new OutputStreamWriter(conn.getOutputStream());
			wr.write(message);
			wr.flush();
			wr.close();

			// read the Java Client response and extract the return code
			BufferedReader in = new BufferedReader(new InputStreamReader(conn.getInputStream()));

			// get the return message so that errors can be handled
			String status = getJavaClientReturnStatus(in);

			in.close();

			// return success or failure based off the return message
			if ("OK".equals(status)) {
				logger.info("Posted Incident to Java Client");
				return true;
			} else {
				logger.error("Java Cient Returned Error Code: " + status);
				return false;
			}
		} catch (MalformedURLException e) {
			// only reached if an invalid Java Client Url was stored
			logger.error("Invalid Java Client url", e);
		} catch (IOException e) {
			logger.error("Failed posting request to Java Client", e);
		}

		// Reached on any connection or I/O failure; the caller leaves the file in place.
		return false;
	}

	/**
	 * Retreives the text from the <subclass> element in the xml response from
	 * the java client. This will tell if the alarm was successfully posted to
	 * Telviro or not, success=OK.
	 * 
	 * @param in
	 *            reader for the Java Client response
	 * @return java client post result, or null if it could not be read
	 */
	private String getJavaClientReturnStatus(BufferedReader in) {
		SAXReader reader = createReader();
		Document doc = null;
		Node node = null;
		try {
			// A parse failure is logged, and node stays null, which is reported as null.
			doc = reader.read(in);
			node = doc.selectSingleNode("/transaction/header/subclass");
		} catch (DocumentException e) {
			logger.error("Invalid Java Client response", e);
		}
		if (node == null) {
			return null;
		}
		return node.getText();
	}

}

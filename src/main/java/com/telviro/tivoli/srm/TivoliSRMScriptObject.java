/*
 * Builds SOAP envelopes for a web-service integration interface, posts them over HTTP and parses
 * the reply, either to change a ticket record or to query records and collect one field from each
 * into a sorted set. Endpoint settings come from the constructor or initializeClient.
 * updateIncident or querySub then store their per-call values in fields before sendReceive builds
 * the request, so each instance carries the state of its last call. sendReceive returns the parsed
 * SOAP Body, which getResponseString reduces to a status line and getSortedList reduces to
 * distinct sorted values.
 */
package com.telviro.tivoli.srm;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.URL;
import java.net.URLConnection;
import java.net.UnknownHostException;
import java.util.Iterator;
import java.util.List;
import java.util.SortedSet;
import java.util.TreeSet;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentFactory;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.Namespace;
import org.dom4j.Node;
import org.dom4j.QName;
import org.dom4j.io.SAXReader;
import org.xml.sax.SAXException;

public class TivoliSRMScriptObject {
	
	/**
	 * These prefixes are used both to build requests and, by prefix, in the XPath lookups on
	 * replies, which is why getWSResponse binds the same prefixes on the reply root.
	 */
	private String SOAP_NAMESPACE_PREFIX = "soapenv", SOAP_NAMESPACE = "http://schemas.xmlsoap.org/soap/envelope/";
	private String MAX_NAMESPACE_PREFIX = "int", MAX_NAMESPACE = "http://www.mro.com/mx/integration";
	/**
	 * Formed by appending the interface name to the base URL, so a base ending in "services/" with
	 * interface "APMXWSIF" gives "services/APMXWSIF".
	 */
	private String MAX_URL;	
	private String MBO;
	private String INTEGRATION_OBJECT;
	private String INTEGRATION_INTERFACE;
	private String EXTERNAL_SYSTEM;
	private String CLASS;
	/**
	 * Written by updateIncident and read by addTicket; these values stay in place until the next
	 * update call on this instance.
	 */
	private String TICKETID;
	private String STATUS;
	private String OWNERNAME;
	private String OWNERGROUPNAME;
	private String ANNOTATION;	
	/**
	 * Written by querySub and read by getSortedList to pick the record elements and the child
	 * whose text is collected.
	 */
	private String RECORDNAME;
	private String ELEMENTNAME;
	
	public TivoliSRMScriptObject() {
	}

	/**
	 * The base URL must end with a separator, because the interface name is concatenated to it
	 * directly.
	 */
	public TivoliSRMScriptObject(String url, String mbo, String intObj, String intInt, String extSys) {
		MAX_URL = url + intInt;
		MBO = mbo;
		INTEGRATION_OBJECT = intObj;
		INTEGRATION_INTERFACE = intInt;
		EXTERNAL_SYSTEM = extSys;
	}
	
	/**
	 * Does the same setup as the five-argument constructor, for instances made with the
	 * no-argument one. It must run before any request, or the endpoint and element names are null.
	 */
	public void initializeClient(String url, String mbo, String intObj, String intInt, String extSys) {
		MAX_URL = url + intInt;
		MBO = mbo;
		INTEGRATION_OBJECT = intObj;
		INTEGRATION_INTERFACE = intInt;
		EXTERNAL_SYSTEM = extSys;
	}
	
	/**
	 * Demonstration run that sends two ticket updates, then queries assets, locations and
	 * commodities, each through its own interface, and prints every result.
	 */
	public static void main(String[] args) throws Exception {
		
		// The base URL of the web services is the first argument, when given.
		String URL = args.length > 0 ? args[0] : "http://203.0.113.57/meaweb/services/";
		TivoliSRMScriptObject tsrmso = new TivoliSRMScriptObject(URL, "TICKET", "APMXWS", "APMXWSIF", "APMXWSSYS");
		System.out.println(tsrmso.updateIncident("INCIDENT", "1129", "QUEUED", "JDOE", null, "Annotation Test7"));
		// Only the work log entry is sent here, since status, owner and owner group are null.
		System.out.println(tsrmso.updateIncident("INCIDENT", "1309", null, null, null, "Successful Delivery for JOHN D (JDOE|Home Email)."));			

		String extSys = "APMXSUBSYS";
		tsrmso = new TivoliSRMScriptObject();
		tsrmso.initializeClient(URL, "ASSET", "APMXSUBASSET", "APMXSUBASSETQUEIF", extSys);
		SortedSet<String> assets = tsrmso.querySub("ASSET", "ASSETNUM");
		System.out.println("Asset List:");
		for (Iterator<String> i = assets.iterator(); i.hasNext();)
			System.out.println(i.next());	
		
		// Sends the asset query again but collects SITEID instead, and the set keeps each site
		// once even when many assets share it.
		SortedSet<String> assetsites = tsrmso.querySub("ASSET", "SITEID");
		System.out.println("Asset Site List:");
		for (Iterator<String> i = assetsites.iterator(); i.hasNext();)
			System.out.println(i.next());	
	
		tsrmso = new TivoliSRMScriptObject();
		tsrmso.initializeClient(URL, "LOCATIONS", "APMXSUBLOCATION", "APMXSUBLOCATIONQUEIF", extSys);		
		SortedSet<String> locations = tsrmso.querySub("LOCATIONS", "LOCATION");
		System.out.println("Locations List:");
		for (Iterator<String> i = locations.iterator(); i.hasNext();)
			System.out.println(i.next());	

		tsrmso = new TivoliSRMScriptObject();
		tsrmso.initializeClient(URL, "COMMODITIES", "APMXSUBSERVICE", "APMXSUBSERVICEQUEIF", "APMXSUBSYS");		
		SortedSet<String> commodities = tsrmso.querySub("COMMODITIES", "COMMODITY");
		System.out.println("Commodity List:");
		for (Iterator<String> i = commodities.iterator(); i.hasNext();)
			System.out.println(i.next());
		
		SortedSet<String> commodityGroups = tsrmso.querySub("COMMODITIES", "PARENT");
		System.out.println("Commodity Group List:");
		for (Iterator<String> i = commodityGroups.iterator(); i.hasNext();)
			System.out.println(i.next());
		
	}

	/**
	 * TICKETID and CLASS are always sent. STATUS, OWNER, OWNERGROUP and the work log entry are
	 * sent only when their argument is non-null. Returns "Response Successful" or "faultcode:
	 * faultstring", and throws when the reply cannot be parsed or has no SOAP Body.
	 */
	public String updateIncident(String Class, String ticketID, String status, String ownerName, String ownerGroupName,
			String annotation) throws Exception {
		
		CLASS = Class;
		TICKETID = ticketID;
		STATUS = status;
		OWNERNAME = ownerName;
		OWNERGROUPNAME = ownerGroupName;
		ANNOTATION = annotation;

		// Both public operations send the same SOAPAction and differ only in the Header operation
		// and the content built.
		return getResponseString(sendReceive("RetrieveList", "Notify"));
	}	
	
	/**
	 * Sends an empty record of the configured type as a Query. It returns the distinct text of
	 * elementName under every recordName element in the reply, and an unparseable reply gives an
	 * empty set.
	 */
	public SortedSet<String> querySub(String recordName, String elementName) throws Exception {
		
		this.RECORDNAME = recordName; 
		this.ELEMENTNAME = elementName;
		return getSortedList(sendReceive("RetrieveList", "Query"));
	}	
	
	/**
	 * The record is named by MBO with action Change. TICKETID and CLASS always come first,
	 * followed by the non-null optional children in the fixed order STATUS, OWNER, OWNERGROUP,
	 * WORKLOG.
	 */
	private Element addTicket() throws Exception {
		
		DocumentFactory factory = DocumentFactory.getInstance();	
		
		Namespace maxNameSpace = factory.createNamespace(MAX_NAMESPACE_PREFIX, MAX_NAMESPACE);

		QName qname = new QName(MBO, maxNameSpace);
		Element ticket = factory.createElement(qname);
		ticket.add(factory.createAttribute(ticket, "action", "Change"));
		
		qname = new QName("TICKETID", maxNameSpace);
		Element elmTicketID = factory.createElement(qname);
		elmTicketID.setText(this.TICKETID);
		ticket.add(elmTicketID);

		qname = new QName("CLASS", maxNameSpace);
		Element ticketType = factory.createElement(qname);
		ticketType.setText(this.CLASS);
		ticket.add(ticketType);
	
		if (STATUS != null)
			ticket.add(addElement(factory, maxNameSpace, "STATUS", STATUS));
		if (OWNERNAME != null)
			ticket.add(addElement(factory, maxNameSpace, "OWNER", OWNERNAME));
		if (OWNERGROUPNAME != null)
			ticket.add(addElement(factory, maxNameSpace, "OWNERGROUP", OWNERGROUPNAME));
		if (ANNOTATION != null)
			ticket.add(addAnnotation(factory, maxNameSpace, TICKETID, ANNOTATION));	
	
		return ticket;
	}
	
	private Element addElement(DocumentFactory factory, Namespace maxNameSpace, String name, String value) {

		QName qname = new QName(name, maxNameSpace);
		Element element = factory.createElement(qname);
		element.setText(value);

		return element;
	}	

	/**
	 * Builds a nested work log with action Add, whose WORKLOGID carries the ticket id passed in
	 * and whose DESCRIPTION carries the annotation text.
	 */
	private Element addAnnotation(DocumentFactory factory, Namespace maxNameSpace, String ticketID, String annotation)
			throws Exception {

		QName qname = new QName("WORKLOG", maxNameSpace);
		Element worklog = factory.createElement(qname);
		worklog.add(factory.createAttribute(worklog, "action", "Add"));
		worklog.add(addElement(factory, maxNameSpace, "WORKLOGID", ticketID));
		worklog.add(addElement(factory, maxNameSpace, "DESCRIPTION", annotation));

		return worklog;
	}

	/**
	 * Wraps the integration object in Envelope, Body and an interface element, beside a Header
	 * naming the operation and sender. Notify puts the ticket into the object, Query puts an empty
	 * record element in, and any other operation leaves it empty. It then posts the XML and
	 * returns the parsed Body, or null if the reply could not be parsed.
	 */
	private Node sendReceive(String action, String operation) throws Exception {
		
		DocumentFactory factory = DocumentFactory.getInstance();

		try {
			
			Document doc = factory.createDocument();
																			
			Namespace soapNameSpace = factory.createNamespace(SOAP_NAMESPACE_PREFIX, SOAP_NAMESPACE);
			QName qname = new QName("Envelope", soapNameSpace);
			Element envelope = factory.createElement(qname);
			doc.add(envelope);

			qname = new QName("Body", soapNameSpace);
			Element body = factory.createElement(qname);
			envelope.add(body);

			Namespace maxNameSpace = factory.createNamespace(MAX_NAMESPACE_PREFIX, MAX_NAMESPACE); 																			
			qname = new QName(INTEGRATION_INTERFACE, maxNameSpace); 
			Element webservice = factory.createElement(qname);
			body.add(webservice);

			// Header
			qname = new QName("Header", maxNameSpace);
			Element header = factory.createElement(qname);
			header.add(factory.createAttribute(header, "operation", operation));
			webservice.add(header);

			qname = new QName("SenderID", maxNameSpace);
			Element senderID = factory.createElement(qname);
			senderID.add(factory.createAttribute(senderID, "type", "MAXIMO"));
			senderID.add(factory.createAttribute(senderID, "majorversion", "6"));
			senderID.add(factory.createAttribute(senderID, "minorversion", "2"));
			senderID.add(factory.createAttribute(senderID, "build", "156"));
			senderID.add(factory.createAttribute(senderID, "dbbuild", "V600-530"));
			// The sender text is the external system name given at setup.
			senderID.setText(EXTERNAL_SYSTEM);
			header.add(senderID);
							
			// CONTENT
			qname = new QName("Content", maxNameSpace);
			Element content = factory.createElement(qname);
			webservice.add(content);

			qname = new QName(INTEGRATION_OBJECT, maxNameSpace);
			Element object = factory.createElement(qname);
			content.add(object);				
			
			if (operation.equals("Notify"))
				object.add(addTicket());
			else if (operation.equals("Query")) {
				qname = new QName(MBO, maxNameSpace);
				Element subElement = factory.createElement(qname);
				object.add(subElement);
			}

			// Send data
			URL url = new URL(MAX_URL);

			URLConnection conn = url.openConnection();
			conn.setRequestProperty("Content-Type", "text/xml; charset=UTF-8");
			conn.setRequestProperty("SOAPAction", "\"" + action + "\"");
			// Output must be enabled before getOutputStream is called, or the connection will not
			// accept the request body.
			conn.setDoOutput(true);
			conn.setDoInput(true);

			// Write outgoing SOAP XML
			OutputStreamWriter wr = new OutputStreamWriter(conn.getOutputStream(), "UTF-8");
			// The whole document is serialized and encoded as UTF-8, which matches the declared
			// content type.
			wr.write(doc.asXML());
			wr.flush();
			wr.close();

			// Get the response
			BufferedReader in = new BufferedReader(new InputStreamReader(conn.getInputStream()));
			// The reply is decoded with the platform default charset, not the UTF-8 used for the
			// request.
			Node response = getWSResponse(in);
			in.close();
			return response;
			
		} catch (UnknownHostException e) {
			// This is caught ahead of the general handler so that a bad host name gets its own
			// message; the original exception is not kept.
			throw new Exception("Unknown Host");
		} catch (Exception e) {
			// Errors are mapped by searching the message text. A message containing "401" becomes
			// "Unauthorized Access", one containing "500" becomes "Unknown Server Error", and
			// anything else is rethrown with its message alone.
			String message = e.getMessage() == null ? e.toString() : e.getMessage();
			if (message.indexOf("401") != -1)
				throw new Exception("Unauthorized Access");
			else if (message.indexOf("500") != -1)
				throw new Exception("Unknown Server Error");
			else
				throw new Exception(message);				
		}
	}

	/**
	 * Returns the SOAP Body node, or null when parsing fails or no Body with the soapenv prefix is
	 * found.
	 */
	private Node getWSResponse(BufferedReader in) {
		
		SAXReader reader = new SAXReader();
		// SOAP responses carry no DTD; refuse one to block external entities
		try {
			// A failure to set the feature is ignored, so parsing still goes ahead on a parser
			// that lacks it.
			reader.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		} catch (SAXException e) {
		}
		Document doc = null;
		Node node = null;
		try {
			doc = reader.read(in);
			// Binds both prefixes on the reply root for the prefixed XPath lookups that follow
			// here and in the methods that reduce the Body.
			doc.getRootElement().add(DocumentHelper.createNamespace(SOAP_NAMESPACE_PREFIX, SOAP_NAMESPACE));
			doc.getRootElement().add(DocumentHelper.createNamespace(MAX_NAMESPACE_PREFIX, MAX_NAMESPACE));
			node = doc.selectSingleNode("//" + SOAP_NAMESPACE_PREFIX + ":Body"); 
		} catch (DocumentException e) {
		}
		return node;
	}

	/**
	 * The paths starting with "//" search the whole reply document, not just the Body. A Fault
	 * turns into "code: text" built from the unprefixed faultcode and faultstring elements, and a
	 * reply without a Fault counts as success.
	 */
	private String getResponseString(Node response) throws Exception {
 
		String responseString;
		if (response == null)
			throw new Exception("Invalid Response");
		Node fault = response.selectSingleNode("//" + SOAP_NAMESPACE_PREFIX + ":Fault");
		if (fault == null) {
			responseString = "Response Successful";
		} else {
			Node faultcodeNode = response.selectSingleNode("//faultcode");
			Node faultstringNode = response.selectSingleNode("//faultstring");
			responseString = faultcodeNode.getText() + ": " + faultstringNode.getText();		
		}
		return responseString;
	} 
	
	/**
	 * Records are found anywhere in the reply. The value lookup is relative to each record and
	 * takes its first direct child of that name, and records without one are skipped. For example,
	 * ASSETNUM values A2, A1, A2 give the set [A1, A2], and a null response gives an empty set.
	 */
	public SortedSet<String> getSortedList(Node response) {

		SortedSet<String> list = new TreeSet<String>();
		if (response != null) {
			List<Node> nodes = response.selectNodes("//" + MAX_NAMESPACE_PREFIX + ":" + this.RECORDNAME);

			for (Iterator<Node> iter = nodes.iterator(); iter.hasNext();) {
				Node record = iter.next();
				Node value = record.selectSingleNode(MAX_NAMESPACE_PREFIX + ":" + this.ELEMENTNAME);
				if (value != null)
					list.add(value.getText());
			}
		}
		return list;
	}
}

/*
 * STAND-IN for the ticket system's SOAP web services, which cannot be had here. It is not the real
 * product: a small HTTP server that answers the SOAP 1.1 requests TivoliSRMScriptObject posts to
 * /meaweb/services/<interface>, over records held in memory and loaded at start from an XML file
 * (stubs/soap-data.xml).
 *   Notify: sets STATUS, OWNER and OWNERGROUP of the stored record named like the MBO element with
 *           its TICKETID, keeps the WORKLOG entry, and answers an empty Body; an unknown TICKETID
 *           gets a SOAP Fault (with HTTP 200).
 *   Query:  answers with every stored record named like the MBO element.
 * A request it cannot parse gets HTTP 500.
 *
 * Start: SoapServiceStandIn <port> <data file>
 */
package com.telviro.tivoli.srm.stubs;

import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.Namespace;
import org.dom4j.QName;
import org.dom4j.io.SAXReader;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

public class SoapServiceStandIn implements HttpHandler {

	private static final Namespace SOAP = Namespace.get("soapenv", "http://schemas.xmlsoap.org/soap/envelope/");
	private static final Namespace MAX = Namespace.get("http://www.mro.com/mx/integration");
	private static final String[] CHANGEABLE = { "STATUS", "OWNER", "OWNERGROUP" };

	/** The stored records: the data file's root and its children. */
	private final Element records;
	private final HttpServer server;

	public static void main(String[] args) throws Exception {
		SoapServiceStandIn standIn = start(Integer.parseInt(args[0]), new File(args[1]));
		System.out.println("SOAP service stand-in listening on port " + standIn.port());
	}

	public static SoapServiceStandIn start(int port, File data) throws IOException, DocumentException {
		return new SoapServiceStandIn(port, new SAXReader().read(data).getRootElement());
	}

	private SoapServiceStandIn(int port, Element records) throws IOException {
		this.records = records;
		server = HttpServer.create(new InetSocketAddress(port), 0);
		server.createContext("/meaweb/services/", this);
		server.start();
	}

	public int port() {
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	public void handle(HttpExchange exchange) throws IOException {
		Document reply = DocumentHelper.createDocument();
		Element body = reply.addElement(QName.get("Envelope", SOAP)).addElement(QName.get("Body", SOAP));
		int code = 200;
		try {
			Document request = new SAXReader().read(new InputStreamReader(exchange.getRequestBody(), "UTF-8"));
			Element service = request.getRootElement().element("Body").elements().get(0);
			String operation = service.element("Header").attributeValue("operation");
			Element object = service.element("Content").elements().get(0);
			Element mbo = object.elements().get(0);
			if ("Notify".equals(operation))
				notify(mbo, body);
			else if ("Query".equals(operation))
				query(mbo.getName(), body.addElement(QName.get(service.getName() + "Response", MAX)));
			else
				throw new IllegalArgumentException("Unknown operation " + operation);
		} catch (Exception e) {
			System.out.println("Bad request: " + e);
			code = 500;
		}
		byte[] bytes = reply.asXML().getBytes("UTF-8");
		exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=UTF-8");
		exchange.sendResponseHeaders(code, bytes.length);
		OutputStream out = exchange.getResponseBody();
		out.write(bytes);
		out.close();
	}

	private void notify(Element mbo, Element body) {
		String ticketID = mbo.elementText("TICKETID");
		Element record = null;
		for (Element candidate : records.elements(mbo.getName()))
			if (candidate.elementText("TICKETID").equals(ticketID))
				record = candidate;
		if (record == null) {
			Element fault = body.addElement(QName.get("Fault", SOAP));
			fault.addElement("faultcode").setText("soapenv:Client");
			fault.addElement("faultstring").setText("No " + mbo.getName() + " with TICKETID " + ticketID);
			System.out.println("Notify: no " + mbo.getName() + " " + ticketID);
			return;
		}
		StringBuilder change = new StringBuilder(mbo.getName() + " " + ticketID + ":");
		for (String field : CHANGEABLE) {
			String value = mbo.elementText(field);
			if (value == null)
				continue;
			Element stored = record.element(field);
			if (stored == null)
				stored = record.addElement(QName.get(field, MAX));
			change.append(" " + field + " " + stored.getText() + " -> " + value + ";");
			stored.setText(value);
		}
		Element worklog = mbo.element("WORKLOG");
		if (worklog != null) {
			record.add(worklog.createCopy());
			change.append(" work log added: " + worklog.elementText("DESCRIPTION"));
		}
		System.out.println(change);
	}

	private void query(String name, Element answer) {
		for (Element record : records.elements(name))
			answer.add(record.createCopy());
		System.out.println("Query: " + answer.elements().size() + " " + name + " records");
	}
}

/*
 * STAND-IN for the Java Client, which cannot be had here. It is not the real product: a small HTTP
 * server that takes the form-encoded POST "message=<transaction xml>" that
 * TivoliSRMJavaClientUtil sends, keeps the open incidents by incident_id ("add" stores the data,
 * "del" removes it), prints each change and answers with a <subclass> of OK, or of an error code
 * when it cannot parse the message or does not know its method.
 *
 * Start: JavaClientStandIn <port>
 */
package com.telviro.tivoli.srm.stubs;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

public class JavaClientStandIn implements HttpHandler {

	/** Open incidents: incident_id to the transaction's data element as XML. */
	public final Map<String, String> incidents = Collections.synchronizedMap(new TreeMap<String, String>());
	/** "method incident_id" of each transaction taken, in the order they came. */
	public final List<String> received = Collections.synchronizedList(new ArrayList<String>());

	private final HttpServer server;

	public static void main(String[] args) throws IOException {
		JavaClientStandIn standIn = start(Integer.parseInt(args[0]));
		System.out.println("Java Client stand-in listening on port " + standIn.server.getAddress().getPort());
	}

	public static JavaClientStandIn start(int port) throws IOException {
		return new JavaClientStandIn(port);
	}

	private JavaClientStandIn(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress(port), 0);
		server.createContext("/", this);
		server.start();
	}

	public void stop() {
		server.stop(0);
	}

	public void handle(HttpExchange exchange) throws IOException {
		String status;
		try {
			String form = read(exchange.getRequestBody());
			String message = form.startsWith("message=") ? URLDecoder.decode(form.substring(8), "UTF-8") : form;
			status = apply(DocumentHelper.parseText(message));
		} catch (DocumentException e) {
			System.out.println("Unparsable message: " + e.getMessage());
			status = "INVALID_XML";
		}
		byte[] reply = ("<transaction><header><subclass>" + status + "</subclass></header></transaction>")
				.getBytes("UTF-8");
		exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=UTF-8");
		exchange.sendResponseHeaders(200, reply.length);
		OutputStream out = exchange.getResponseBody();
		out.write(reply);
		out.close();
	}

	private String apply(Document transaction) {
		String method = transaction.valueOf("/transaction/header/method");
		String id = transaction.valueOf("/transaction/data/incident_id");
		if ("add".equals(method)) {
			incidents.put(id, transaction.selectSingleNode("/transaction/data").asXML());
			System.out.println("Added incident " + id + ": " + incidents.get(id));
		} else if ("del".equals(method)) {
			boolean open = incidents.remove(id) != null;
			System.out.println("Deleted incident " + id + (open ? "" : " (was not open)"));
		} else {
			System.out.println("Unknown method '" + method + "' for incident " + id);
			return "UNKNOWN_METHOD";
		}
		received.add(method + " " + id);
		return "OK";
	}

	private static String read(InputStream in) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		for (int n; (n = in.read(buffer)) > 0;)
			bytes.write(buffer, 0, n);
		return bytes.toString("UTF-8");
	}
}

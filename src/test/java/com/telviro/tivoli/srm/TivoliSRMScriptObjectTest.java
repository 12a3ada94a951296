/*
 * Tests drive TivoliSRMScriptObject's update and query calls against SoapServiceStandIn, which
 * serves records read from stubs/soap-data.xml under /meaweb/services/. Starting on port 0 lets
 * the system pick a free port for each test, and url is built from the port actually bound.
 * Updates are checked by querying the same records back, because the server changes its in-memory
 * copy.
 */
package com.telviro.tivoli.srm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.SortedSet;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

import com.telviro.tivoli.srm.stubs.SoapServiceStandIn;

/**
 * Drives TivoliSRMScriptObject against the SOAP service stand-in, loaded from stubs/soap-data.xml,
 * on a free loopback port.
 */
public class TivoliSRMScriptObjectTest {

	private SoapServiceStandIn service;
	private String url;

	@Before
	public void setUp() throws Exception {
		service = SoapServiceStandIn.start(0, new File("stubs/soap-data.xml"));
		url = "http://127.0.0.1:" + service.port() + "/meaweb/services/";
	}

	@After
	public void tearDown() {
		service.stop();
	}

	@Test
	public void updateIncidentChangesTheStoredTicket() throws Exception {
		TivoliSRMScriptObject tickets = new TivoliSRMScriptObject(url, "TICKET", "APMXWS", "APMXWSIF", "APMXWSSYS");

		// For a known ticket, updateIncident returns this fixed text.
		assertEquals("Response Successful", tickets.updateIncident("INCIDENT", "1129", "RESOLVED", "TESTER", null, "Fixed"));
		assertTrue(tickets.querySub("TICKET", "STATUS").contains("RESOLVED"));
		assertTrue(tickets.querySub("TICKET", "OWNER").contains("TESTER"));

		// For an unknown ticket, the server answers with a SOAP Fault and HTTP 200. updateIncident
		// then returns the faultcode and faultstring joined by ": " rather than throwing.
		assertEquals("soapenv:Client: No TICKET with TICKETID 9999",
				tickets.updateIncident("INCIDENT", "9999", "QUEUED", null, null, null));
	}

	@Test
	public void querySubReturnsSortedDistinctValuesOfRecordsThatHaveThem() throws Exception {
		TivoliSRMScriptObject assets = new TivoliSRMScriptObject();
		// initializeClient sets up an object made with the no-argument constructor, taking the
		// same five arguments as the other constructor.
		assets.initializeClient(url, "ASSET", "APMXSUBASSET", "APMXSUBASSETQUEIF", "APMXSUBSYS");

		SortedSet<String> sites = assets.querySub("ASSET", "SITEID");

		// The result is a SortedSet, so the values come back in alphabetical order with no
		// repeats.
		assertEquals(Arrays.asList("BEDFORD", "NASHUA"), Arrays.asList(sites.toArray()));
	}

	@Test(expected = Exception.class)
	public void throwsWhenTheServiceDoesNotAnswer() throws Exception {
		// Once the server is stopped, the connection fails, and the test expects an exception.
		service.stop();
		new TivoliSRMScriptObject(url, "TICKET", "APMXWS", "APMXWSIF", "APMXWSSYS").querySub("TICKET", "STATUS");
	}

	@Test
	public void updateIncidentReportsAReplyThatIsNotSOAP() throws Exception {
		// This server answers any path with an HTML page and status 200, so only the body fails to
		// be SOAP.
		HttpServer page = HttpServer.create(new InetSocketAddress(0), 0);
		page.createContext("/", exchange -> {
			byte[] html = "<html><body>Service unavailable</body></html>".getBytes("UTF-8");
			exchange.sendResponseHeaders(200, html.length);
			exchange.getResponseBody().write(html);
			exchange.close();
		});
		page.start();
		try {
			new TivoliSRMScriptObject("http://127.0.0.1:" + page.getAddress().getPort() + "/", "TICKET", "APMXWS",
					"APMXWSIF", "APMXWSSYS").updateIncident("INCIDENT", "1129", "QUEUED", null, null, null);
			fail();
		} catch (Exception e) {
			// A reply that is not SOAP makes updateIncident throw with this message instead of
			// returning text.
			assertEquals("Invalid Response", e.getMessage());
		} finally {
			// The server is stopped in finally, so it is closed even when the assertion fails.
			page.stop(0);
		}
	}
}

/*
 * Tests check that processIncidentFiles posts incident files from target/test-incidents/incoming
 * to a local HTTP server and moves the files it does not post into the invalid or suppressed
 * folders. Each test starts from emptied incoming, invalid and suppressed folders and a new
 * JavaClientStandIn on port 18085, which is stopped after the test, so files and transactions from
 * one test do not leak into the next. The assertions read the server's received list of "method
 * id" entries and its incidents map.
 */
package com.telviro.tivoli.srm;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.telviro.tivoli.srm.stubs.JavaClientStandIn;

/**
 * Runs the incident injection as main does, with src/test/resources/tivolisrm.properties, against
 * the Java Client stand-in on the port that file names.
 */
public class TivoliSRMJavaClientUtilTest {

	private final File root = new File("target/test-incidents");
	private final File incoming = new File(root, "incoming");
	private JavaClientStandIn javaClient;

	@Before
	public void setUp() throws IOException {
		for (String dir : new String[] { "incoming", "invalid", "suppressed" }) {
			// listFiles returns null when a folder does not exist yet, as on the first run, so an
			// empty array is used instead.
			File[] files = new File(root, dir).listFiles();
			for (File file : files == null ? new File[0] : files)
				file.delete();
		}
		// write needs incoming to exist, and the clearing loop above never creates it.
		incoming.mkdirs();
		javaClient = JavaClientStandIn.start(18085);
	}

	@After
	public void tearDown() {
		javaClient.stop();
	}

	/**
	 * The ticket ID and status go into the XML unescaped, so callers pass plain values.
	 */
	private File incident(String name, String ticketID, String status) throws IOException {
		return write(name, "<PublishINCIDENT xmlns=\"http://www.mro.com/mx/integration\"><Content><INCIDENT>"
				+ "<TICKETID>" + ticketID + "</TICKETID><DESCRIPTION>Mail down</DESCRIPTION><STATUS>" + status
				+ "</STATUS></INCIDENT></Content></PublishINCIDENT>");
	}

	private File write(String name, String text) throws IOException {
		File file = new File(incoming, name);
		Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
		return file;
	}

	@Test
	public void postsOpenIncidentsAndSortsOutTheRest() throws IOException {
		File open = incident("open.xml", "1129", "QUEUED");
		incident("closed.xml", "1309", "CLOSED");
		// Truncated XML that cannot be parsed is expected to end up in invalid.
		write("broken.xml", "<PublishINCIDENT><Content>");
		// Well-formed XML with a root other than PublishINCIDENT is expected to end up in
		// suppressed.
		write("other.xml", "<PublishASSET xmlns=\"http://www.mro.com/mx/integration\"/>");

		new TivoliSRMJavaClientUtil().processIncidentFiles();

		assertTrue(javaClient.received.contains("add 1129"));
		assertTrue(javaClient.received.contains("del 1309"));
		// A size of exactly 2 shows that broken.xml and other.xml sent nothing.
		assertEquals(2, javaClient.received.size());
		// The incident's DESCRIPTION is expected to reach the server as a summary element.
		assertTrue(javaClient.incidents.get("1129").contains("<summary>Mail down</summary>"));
		assertFalse(open.exists());
		assertArrayEquals(new String[0], incoming.list());
		assertTrue(new File(root, "invalid/broken.xml").exists());
		assertTrue(new File(root, "suppressed/closed.xml").exists());
		assertTrue(new File(root, "suppressed/other.xml").exists());
	}

	@Test
	public void keepsTheFileWhenTheJavaClientDoesNotAnswerOK() throws IOException {
		// With the server stopped, the POST gets no OK answer, and the file is expected to stay in
		// incoming.
		javaClient.stop();
		File open = incident("open.xml", "1129", "QUEUED");

		new TivoliSRMJavaClientUtil().processIncidentFiles();

		assertTrue(open.exists());
	}

	@Test
	public void findsMatchingFilesOldestFirst() throws IOException {
		File newer = write("a.xml", "<a/>");
		File older = write("b.XML", "<b/>");
		write("c.xml.bak", "<c/>");
		new File(incoming, "dir.xml").mkdir();
		// a.xml is written first but stamped later, so the order has to come from last-modified
		// times, not from names or the order of writing.
		newer.setLastModified(2000000000000L);
		older.setLastModified(1000000000000L);

		// The expected result includes the upper-case .XML file but not c.xml.bak or the dir.xml
		// folder.
		assertEquals(Arrays.asList(older, newer), Arrays.asList(new IncidentUtil().findIncidentFiles()));
		assertFalse(new XMLFileFilter(null).accept(older));
	}
}

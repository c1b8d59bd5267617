/*
 * Runs SendEmail.main end to end against a local GreenMail SMTP server, then checks the messages
 * that server received. Each call writes a temporary config file and passes its path as the first
 * argument. Helpers pull parts out of the multipart messages and check the attachment's name and
 * content. The tests cover one message per recipient, attachments from a local file and from http
 * and https URLs, and a config that cannot be loaded.
 */
package com.tortatix.sendemail;

import static org.junit.jupiter.api.Assertions.*;

import com.icegreen.greenmail.util.*;
import com.sun.net.httpserver.HttpServer;
import java.io.*;
import java.net.*;
import java.nio.file.*;
import java.util.*;
import javax.mail.*;
import javax.mail.internet.*;
import org.junit.jupiter.api.*;

class SendEmailTest {
	/**
	 * Loopback port 25; the server starts and stops around each test, so received messages do not
	 * carry over between tests.
	 */
	GreenMail smtp = new GreenMail(new ServerSetup(25, "127.0.0.1", "smtp"));

	/**
	 * The account's address, login and password match the userEmail, userName and pwd keys written
	 * by send.
	 */
	@BeforeEach void start() { smtp.start(); smtp.setUser("me@x.org", "userName", "pwd"); }
	@AfterEach void stop() { smtp.stop(); }

	MimeMessage[] send(String... rest) throws Exception {
		Path p = Files.write(Files.createTempFile("se", ""),
				"service=127.0.0.1\nuserName=userName\npwd=pwd\nuserEmail=me@x.org".getBytes());
		List<String> args = new ArrayList<>(Arrays.asList(rest));
		// The config path goes first, ahead of recipients, subject, body and the optional
		// attachment location and name.
		args.add(0, p.toString());
		SendEmail.main(args.toArray(new String[0]));
		return smtp.getReceivedMessages();
	}

	BodyPart part(Message m, int i) throws Exception {
		return ((Multipart) m.getContent()).getBodyPart(i);
	}

	String attached(String location) throws Exception {
		// The attachment is expected as body part 1, after the text part; the non-ASCII name must
		// decode back unchanged.
		BodyPart a = part(send("a@x.org", "Hi", "Body", location, "报告.txt")[0], 1);
		assertEquals("报告.txt", MimeUtility.decodeText(a.getFileName()));
		return new String(a.getInputStream().readAllBytes());
	}

	@Test void sendsOneMessageToEach() throws Exception {
		MimeMessage[] got = send("a@x.org,b@x.org", "Hi", "Body");
		assertEquals(2, got.length);
		for (int i = 0; i < 2; i++) {
			// i=0 gives "a" and i=1 gives "b", so messages must arrive in recipient order.
			String n = "ab".substring(i, i + 1);
			assertEquals(new InternetAddress(n + "@x.org", n), got[i].getAllRecipients()[0]);
			assertEquals("Hi", got[i].getSubject());
			assertEquals("Body", part(got[i], 0).getContent());
			assertEquals(new InternetAddress("me@x.org"), got[i].getFrom()[0]);
		}
	}

	@Test void attachesLocalFile() throws Exception {
		Path f = Files.write(Files.createTempFile("f", ".txt"), "file".getBytes());
		assertEquals("file", attached(f.toString()));
	}

	@Test void attachesHttpUrl() throws Exception {
		HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		http.createContext("/", x -> { x.sendResponseHeaders(200, 3); x.getResponseBody().write("web".getBytes()); x.close(); });
		http.start();
		String at = "://127.0.0.1:" + http.getAddress().getPort() + "/";
		assertEquals("web", attached("http" + at));
		// https is fetched from the plain server: no TLS here
		URL.setURLStreamHandlerFactory(p -> p.equals("https") ? new URLStreamHandler() {
			protected URLConnection openConnection(URL u) throws IOException {
				return new URL("http" + at).openConnection();
			}
		} : null);
		// Purged so that attached reads index 0 from the https send, not the earlier http one.
		smtp.purgeEmailFromAllMailboxes();
		assertEquals("web", attached("https" + at));
		http.stop(0);
	}

	@Test void missingConfigSendsNothing() {
		PrintStream old = System.out;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		System.setOut(new PrintStream(out));
		// "none" is passed as the config path, so loading fails and main is expected to throw.
		assertThrows(Exception.class, () -> SendEmail.main(new String[] {"none", "a@x.org", "Hi", "Body"}));
		System.setOut(old);
		assertTrue(out.toString().contains("load config error!!"));
		assertEquals(0, smtp.getReceivedMessages().length);
	}
}

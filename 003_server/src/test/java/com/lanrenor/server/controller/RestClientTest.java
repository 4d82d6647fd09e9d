/*
 * One call runs through three REST client elements against an HTTP server started by the test on a
 * free port. The first is a GET of JSON narrowed by a JSON path, the second a POST whose endpoint
 * echoes as XML the method, query, header, authorization and body it received, and the third a
 * DELETE answered 204 with no body. A Say page speaks the values each element stored, so a single
 * assertion on the first page covers all three requests. The endpoint and Tomcat are stopped in
 * finally.
 */
package com.lanrenor.server.controller;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;

import org.apache.catalina.startup.Tomcat;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * The REST client element in a call, against an HTTP endpoint in the test.
 */
class RestClientTest
{
	private static final String REST = "com.lanrenor.server.action.rest.client.RestClientAction";

	@TempDir
	Path home;

	@Test
	void requestsGoOutAndTheirAnswersAreStored() throws Exception
	{
		HttpServer endpoint = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// With xpathexpression $.customer.city, GetJson stores city as Oslo beside status_code
		// 200.
		endpoint.createContext("/cust.json", e -> answer(e, 200, "application/json", "{\"customer\":{\"name\":\"Ann\",\"city\":\"Oslo\"}}"));
		// the request as the endpoint saw it, as XML
		endpoint.createContext("/echo", e -> answer(e, 200, "text/xml", "<echo><method>" + e.getRequestMethod() + "</method><query>"
				+ e.getRequestURI().getRawQuery() + "</query><header>" + e.getRequestHeaders().getFirst("X-T") + "</header><auth>"
				+ e.getRequestHeaders().getFirst("Authorization") + "</auth><body>" + new String(e.getRequestBody().readAllBytes(), StandardCharsets.UTF_8) + "</body></echo>"));
		// A 204 with no body checks that Delete stores a status code from an answer that has
		// nothing to read.
		endpoint.createContext("/gone", e -> answer(e, 204, null, null));
		endpoint.start();
		String url = "http://127.0.0.1:" + endpoint.getAddress().getPort();
		TestHome.copy(home);
		// Post's xpath /echo selects the root, and Say reads each echoed child back as its own
		// value, such as Post.method and Post.query.
		TestHome.app(home, "Rest", "<application start=\"GetJson\">"
				+ "<element name=\"GetJson\" class=\"" + REST + "\"><setting name=\"EndpointURL\">" + url + "/cust.json</setting>"
				+ "<setting name=\"xpathexpression\">$.customer.city</setting><exit state=\"done\" next=\"Post\"/></element>"
				+ "<element name=\"Post\" class=\"" + REST + "\"><setting name=\"EndpointURL\">" + url + "/echo</setting>"
				+ "<setting name=\"HTTPMethod\">POST</setting><setting name=\"body\">hi</setting>"
				+ "<setting name=\"headers\">'X-T':'v'</setting><setting name=\"Parameters\">'a':'1 2'</setting>"
				+ "<setting name=\"requireHttpAuthentication\">true</setting><setting name=\"userName\">ann</setting>"
				+ "<setting name=\"password\">pw</setting><setting name=\"xpathexpression\">/echo</setting>"
				+ "<exit state=\"done\" next=\"Delete\"/></element>"
				+ "<element name=\"Delete\" class=\"" + REST + "\"><setting name=\"EndpointURL\">" + url + "/gone</setting>"
				+ "<setting name=\"HTTPMethod\">DELETE</setting><exit state=\"done\" next=\"Say\"/></element>"
				+ "<element name=\"Say\" class=\"com.lanrenor.server.voiceElement.audio.MAudio\"><audio_group name=\"initial_audio_group\">"
				+ "<audio tts=\"{Data.Element.GetJson.status_code} {Data.Element.GetJson.city}; {Data.Element.Post.method} {Data.Element.Post.query}"
				+ " {Data.Element.Post.header} {Data.Element.Post.auth} {Data.Element.Post.body}; {Data.Element.Delete.status_code}\"/>"
				+ "</audio_group><exit state=\"done\"/></element></application>");
		Tomcat tomcat = ServerLauncher.start(home.toString(), 0);
		try
		{
			String page = TestHome.get(tomcat, "?application=Rest").body;
			// a=1+2 is the Parameters value '1 2' sent as a form-encoded query, the space turned
			// into a plus; v is the X-T header, hi is the body, and 204 is Delete's status code.
			assertTrue(page.contains("200 Oslo; POST a=1+2 v Basic YW5uOnB3 hi; 204"), page);
		}
		finally
		{
			tomcat.stop();
			endpoint.stop(0);
		}
	}

	/**
	 * Sets Content-Type only when one is given; a null body passes -1 as the length, which the JDK
	 * server takes as no body, and the empty write then adds nothing.
	 */
	private static void answer(HttpExchange exchange, int status, String type, String body) throws java.io.IOException
	{
		if (type != null)
			exchange.getResponseHeaders().set("Content-Type", type);
		byte[] bytes = body == null ? new byte[0] : body.getBytes(StandardCharsets.UTF_8);
		exchange.sendResponseHeaders(status, body == null ? -1 : bytes.length);
		exchange.getResponseBody().write(bytes);
		exchange.close();
	}
}

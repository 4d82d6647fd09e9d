/*
 * Stand-in for the survey service, a cloud service that can't be had here: a small HTTP service
 * (JDK HttpServer) that serves one survey from a JSON file, {"survey": <name>, "questionnaire":
 * {...}, "settings": {...}}. Under /surveys/<name>/: GET questionnaire and GET settings give the
 * file's parts (settings 404 when the file has none), GET token hands out a new token, POST
 * answers keeps the JSON it is sent and GET answers gives back all kept so far, as a JSON array.
 * Another survey name gets 404. Start: SurveyService <port> <file>.
 */
package com.lanrenor.stubs.survey;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.UUID;

public class SurveyService
{
	private final HttpServer server;

	private final JsonObject file;

	private final JsonArray answers = new JsonArray();

	private SurveyService(int port, String file) throws IOException
	{
		this.file = JsonParser.parseString(Files.readString(Paths.get(file))).getAsJsonObject();
		server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
		server.createContext("/surveys/", this::handle);
		server.start();
	}

	/**
	 * Starts the service on the port (0: a free one).
	 */
	public static SurveyService start(int port, String file) throws IOException
	{
		return new SurveyService(port, file);
	}

	public static void main(String[] args) throws IOException
	{
		SurveyService service = start(Integer.parseInt(args[0]), args[1]);
		System.out.println("Survey service stand-in at http://localhost:" + service.getPort() + "/ serving survey "
				+ service.file.get("survey").getAsString());
	}

	public int getPort()
	{
		return server.getAddress().getPort();
	}

	public void stop()
	{
		server.stop(0);
	}

	private synchronized void handle(HttpExchange exchange) throws IOException
	{
		String[] path = exchange.getRequestURI().getPath().split("/");
		boolean post = "POST".equals(exchange.getRequestMethod());
		JsonElement reply = null;
		if (path.length == 4 && path[2].equals(file.get("survey").getAsString()))
		{
			String what = path[3] + (post ? " POST" : "");
			if (what.equals("questionnaire") || what.equals("settings"))
				reply = file.get(what);
			else if (what.equals("token"))
			{
				reply = new JsonObject();
				reply.getAsJsonObject().addProperty("token", UUID.randomUUID().toString());
			}
			else if (what.equals("answers POST"))
			{
				answers.add(JsonParser.parseString(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
				reply = new JsonObject();
				reply.getAsJsonObject().addProperty("received", answers.size());
			}
			else if (what.equals("answers"))
				reply = answers;
		}
		byte[] body = reply == null ? new byte[0] : reply.toString().getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json");
		exchange.sendResponseHeaders(reply == null ? 404 : 200, body.length == 0 ? -1 : body.length);
		try (OutputStream out = exchange.getResponseBody())
		{
			out.write(body);
		}
	}
}

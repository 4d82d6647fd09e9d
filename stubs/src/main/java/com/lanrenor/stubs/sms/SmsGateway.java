/*
 * Stand-in for the SMS gateway, a cloud service that cannot be had here: a small HTTP server
 * that takes the request the SMS element sends, /sms?token=KEY&numberToDial=NUMBER&msg=TEXT
 * (any method), prints each message it accepts and answers success=true&id=N for a known key
 * with a number and a message, else success=false&reason=WHY.
 * Start: java com.lanrenor.stubs.sms.SmsGateway PORT KEY... (an argument @FILE
 * names a file of keys, one a line).
 */
package com.lanrenor.stubs.sms;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

public class SmsGateway
{
	public static void main(String[] args) throws IOException
	{
		Set<String> keys = new HashSet<String>();
		for (int i = 1; i < args.length; i++)
		{
			if (args[i].startsWith("@"))
				keys.addAll(Files.readAllLines(Paths.get(args[i].substring(1))));
			else
				keys.add(args[i]);
		}
		start(Integer.parseInt(args[0]), keys);
		System.out.println("SMS gateway on http://127.0.0.1:" + args[0] + "/sms?token=");
	}

	/**
	 * Starts the gateway on the port (0 picks a free one) of 127.0.0.1; stop it with stop(0).
	 */
	public static HttpServer start(int port, Collection<String> keys) throws IOException
	{
		AtomicInteger sent = new AtomicInteger();
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/sms", exchange -> {
			Map<String, String> query = parse(exchange.getRequestURI().getRawQuery());
			String key = query.get("token"), number = query.get("numberToDial"), msg = query.get("msg");
			String answer;
			if (key == null || !keys.contains(key.trim()))
				answer = "success=false&reason=unknown key";
			else if (number == null || number.isEmpty())
				answer = "success=false&reason=no number";
			else if (msg == null || msg.isEmpty())
				answer = "success=false&reason=no message";
			else
			{
				answer = "success=true&id=" + sent.incrementAndGet();
				System.out.println("SMS to " + number + ": " + msg);
			}
			reply(exchange, answer);
		});
		server.start();
		return server;
	}

	private static Map<String, String> parse(String rawQuery)
	{
		Map<String, String> query = new HashMap<String, String>();
		if (rawQuery != null)
		{
			for (String pair : rawQuery.split("&"))
			{
				int eq = pair.indexOf('=');
				if (eq > 0)
					query.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
			}
		}
		return query;
	}

	private static void reply(HttpExchange exchange, String answer) throws IOException
	{
		byte[] body = answer.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=UTF-8");
		exchange.sendResponseHeaders(200, body.length);
		try (OutputStream out = exchange.getResponseBody())
		{
			out.write(body);
		}
	}
}

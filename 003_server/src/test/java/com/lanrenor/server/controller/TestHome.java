package com.lanrenor.server.controller;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.security.MessageDigest;
import java.time.Duration;
import java.util.Base64;
import java.util.stream.Stream;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.apache.catalina.startup.Tomcat;

/**
 * Test helper: a copy of the shipped home, and requests to the running server.
 */
class TestHome
{
	static class Answer
	{
		int status;
		String body;
	}

	/**
	 * What the repository ships in ../home; a run of the server leaves more there.
	 */
	private static final String[] SHIPPED = { "conf/context.xml", "conf/global.properties", "conf/vxml.properties", "applications" };

	/**
	 * Copies the shipped home into the folder, with the IVR port set to a free one, which it
	 * returns.
	 */
	static int copy(Path target) throws IOException
	{
		Path source = Paths.get("../home");
		for (String shipped : SHIPPED)
		{
			try (Stream<Path> files = Files.walk(source.resolve(shipped)))
			{
				files.filter(Files::isRegularFile).forEach(f ->
				{
					try
					{
						Path to = target.resolve(source.relativize(f).toString());
						Files.createDirectories(to.getParent());
						Files.copy(f, to);
					}
					catch (IOException e)
					{
						throw new UncheckedIOException(e);
					}
				});
			}
		}
		int port;
		try (ServerSocket free = new ServerSocket(0))
		{
			port = free.getLocalPort();
		}
		Files.writeString(target.resolve("conf/vxml.properties"), "\nIVR.ServerPort=" + port + "\n", StandardOpenOption.APPEND);
		return port;
	}

	/**
	 * Writes an application definition into the home.
	 */
	static void app(Path home, String name, String xml) throws IOException
	{
		Files.createDirectories(home.resolve("applications/" + name));
		Files.writeString(home.resolve("applications/" + name + "/application.xml"), xml);
	}

	static Answer get(Tomcat tomcat, String query) throws Exception
	{
		return send(HttpClient.newHttpClient(), tomcat, query, null);
	}

	/**
	 * A GET with the query, or a POST of the form body when there is one; the client keeps the
	 * session cookie when it has a cookie handler.
	 */
	static Answer send(HttpClient client, Tomcat tomcat, String query, String form) throws Exception
	{
		URI uri = URI.create("http://localhost:" + tomcat.getConnector().getLocalPort() + ServerLauncher.CONTEXT_PATH + "/Server" + query);
		HttpRequest.Builder request = HttpRequest.newBuilder(uri).timeout(Duration.ofSeconds(20));
		if (form != null)
			request.header("Content-Type", "application/x-www-form-urlencoded").POST(HttpRequest.BodyPublishers.ofString(form));
		HttpResponse<String> response = client.send(request.build(), HttpResponse.BodyHandlers.ofString());
		Answer answer = new Answer();
		answer.status = response.statusCode();
		answer.body = response.body();
		return answer;
	}

	/**
	 * Stored-secret text as the AESEncryptor stand-in reads it.
	 */
	static String encrypt(String text, String passphrase) throws Exception
	{
		byte[] key = MessageDigest.getInstance("SHA-256").digest(passphrase.getBytes(StandardCharsets.UTF_8));
		Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
		cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(new byte[16]));
		byte[] encrypted = cipher.doFinal(text.getBytes(StandardCharsets.UTF_8));
		byte[] all = new byte[16 + encrypted.length];
		System.arraycopy(encrypted, 0, all, 16, encrypted.length);
		return Base64.getEncoder().encodeToString(all);
	}
}

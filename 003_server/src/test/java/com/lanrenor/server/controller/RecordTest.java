/*
 * MRecord and MRecordWithConfirm are exercised through the Controller. Setup writes six
 * applications into the shared home, two saving into the recordings folder and four uploading,
 * then starts Tomcat once. Each test first requests an application to get the record page, then
 * sends the multipart body that post builds the way the page's form submits it, and checks the
 * answer and the bytes written. The FTP and SFTP tests bind the fixed ports 21 and 22 themselves
 * and are aborted, not failed, where those ports cannot be bound.
 */
package com.lanrenor.server.controller;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;
import org.apache.sshd.common.file.virtualfs.VirtualFileSystemFactory;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;
import org.apache.sshd.sftp.server.SftpSubsystemFactory;
import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The recording elements, called as a voice browser calls them: the audio posted as
 * multipart/form-data is saved byte for byte, and uploaded to FTP and SFTP servers on this machine
 * (the code fixes their ports, 21 and 22).
 */
class RecordTest extends CallTest
{
	/**
	 * 256 bytes, filled in start with each value from 0 to 255 once, so any byte dropped,
	 * reordered or changed by a text encoding shows in the comparison.
	 */
	private static final byte[] AUDIO = new byte[256];

	/**
	 * Element attributes after the name, plus the first prompt; each application appends its own
	 * settings and closes the element.
	 */
	private static final String RECORD = "class=\"com.lanrenor.server.voiceElement.record.MRecord\">"
			+ "<audio_group name=\"initial_audio_group\"><audio tts=\"Speak now.\"/></audio_group>";

	/**
	 * Upload settings shared by the four uploading applications; with ftp_in_background false, the
	 * tests see the upload's outcome in the answer to the post itself.
	 */
	private static final String UPLOAD = "<setting name=\"ftp_host\">localhost</setting><setting name=\"ftp_user\">rec</setting>"
			+ "<setting name=\"ftp_path\">uploads</setting><setting name=\"ftp_in_background\">false</setting>";

	/**
	 * Folder under the home where Rec and Confirm write their files.
	 */
	static Path saved;

	@BeforeAll
	static void start() throws Exception
	{
		for (int i = 0; i < AUDIO.length; i++)
			AUDIO[i] = (byte) i;
		TestHome.copy(home);
		saved = Files.createDirectories(home.resolve("recordings"));
		// saved comes from the temporary home, so the path setting is absolute and the files land
		// inside this test's home.
		String path = "<setting name=\"path\">" + saved + "</setting>";
		// Say speaks back the filepath, duration and hungUpWhileRecording values that Rec stored.
		TestHome.app(home, "Rec", "<application start=\"Rec\"><element name=\"Rec\" " + RECORD + path
				+ "<setting name=\"filename\">rec</setting><setting name=\"keep_recording_on_hangup\">true</setting>"
				+ "<exit state=\"done\" next=\"Say\"/></element><element name=\"Say\" class=\"com.lanrenor.server.voiceElement.audio.MAudio\">"
				+ "<audio_group name=\"initial_audio_group\"><audio tts=\"Saved {Data.Element.Rec.filepath}, {Data.Element.Rec.duration} ms,"
				+ " hang-up {Data.Element.Rec.hungUpWhileRecording}.\"/></audio_group><exit state=\"done\"/></element></application>");
		TestHome.app(home, "Confirm", "<application start=\"Rec\"><element name=\"Rec\" class=\"com.lanrenor.server.voiceElement.record.MRecordWithConfirm\">"
				+ path + "<setting name=\"filename\">confirmed</setting>"
				+ "<audio_group name=\"record_initial_audio_group\"><audio tts=\"Speak now.\"/></audio_group>"
				+ "<audio_group name=\"after_confirm_audio_group\"><audio tts=\"Keep it?\"/></audio_group>"
				+ "<exit state=\"done\"/></element></application>");
		TestHome.app(home, "Ftp", "<application start=\"Rec\"><element name=\"Rec\" " + RECORD + UPLOAD
				+ "<setting name=\"filename\">viaftp</setting><setting name=\"ftp_password\">secret</setting><exit state=\"done\"/></element></application>");
		// No filename setting here; the test only checks the login error.
		TestHome.app(home, "BadPassword", "<application start=\"Rec\"><element name=\"Rec\" " + RECORD + UPLOAD
				+ "<setting name=\"ftp_password\">wrong</setting><exit state=\"done\"/></element></application>");
		// Same settings as Ftp except the login user, reader, whom the FTP test creates without
		// write permission.
		TestHome.app(home, "ReadOnly", "<application start=\"Rec\"><element name=\"Rec\" " + RECORD + UPLOAD.replace(">rec<", ">reader<")
				+ "<setting name=\"filename\">refused</setting><setting name=\"ftp_password\">secret</setting><exit state=\"done\"/></element></application>");
		TestHome.app(home, "Sftp", "<application start=\"Rec\"><element name=\"Rec\" " + RECORD + UPLOAD
				+ "<setting name=\"filename\">viasftp</setting><setting name=\"ftp_password\">secret</setting>"
				+ "<setting name=\"isSecure\">true</setting><exit state=\"done\"/></element></application>");
		tomcat = ServerLauncher.start(home.toString(), 0);
	}

	@Test
	void recordSavesThePostedAudioByteForByte() throws Exception
	{
		String page = TestHome.send(browser, tomcat, "?application=Rec", null).body;
		// The record page submits as multipart/form-data, which the multipart configuration in
		// ServerLauncher lets the Controller read.
		assertTrue(page.contains("<record name=\"VRecord\"") && page.contains("enctype=\"multipart/form-data\""), page);

		// done leads to Say, which reads the element data back
		String said = post("VRecord", AUDIO, "duration", "3200", "size", "256").body;
		// The filename rec gets .wav in the saved folder; 3200 ms is the duration the post sent,
		// not one measured from the 256 bytes.
		assertTrue(said.contains("Saved " + saved.resolve("rec.wav") + ", 3200 ms, hang-up false."), said);
		assertArrayEquals(AUDIO, Files.readAllBytes(saved.resolve("rec.wav")));
	}

	@Test
	void aHangUpWhileRecordingEndsTheCallThroughTheHangUpForm() throws Exception
	{
		TestHome.send(browser, tomcat, "?application=Rec", null);
		// Sending hungUpWhileRecording instead of duration and size answers with a form that sets
		// lanrenor_action to hangup rather than moving on to Say.
		TestHome.Answer hangUpForm = post("VRecord", AUDIO, "hungUpWhileRecording", "during_recording");
		assertTrue(hangUpForm.body.contains("<var name=\"lanrenor_action\" expr=\"'hangup'\"/>"), hangUpForm.body);

		// Submitting that form ends the call with exit; the session then holds no call, so a
		// further submit is refused with 400.
		assertTrue(TestHome.send(browser, tomcat, "", "lanrenor_action=hangup&lanrenor_type=telephone.disconnect").body.contains("<exit/>"));
		assertEquals(400, TestHome.send(browser, tomcat, "", "lanrenor_vxmlLog=").status);
	}

	@Test
	void recordWithConfirmReplaysTheRecordingAndAYesSavesIt() throws Exception
	{
		String page = TestHome.send(browser, tomcat, "?application=Confirm", null).body;
		// The confirm page replays the recording from the VRecord variable before its question,
		// and its submit namelist carries the recording fields along with confidence.
		assertTrue(page.contains("<audio expr=\"VRecord\"/>Keep it?"), page);
		assertTrue(page.contains("namelist=\"confidence VRecord duration size termchar maxtime"), page);

		// One post carries both the recording and the yes answer; the call exits and the file is
		// saved as confirmed.wav.
		TestHome.Answer end = post("confidence", "0.9", "VRecord", AUDIO, "duration", "3200", "yesNoField", "true");
		assertTrue(end.body.contains("<exit/>"), end.body);
		assertArrayEquals(AUDIO, Files.readAllBytes(saved.resolve("confirmed.wav")));
	}

	@Test
	void theRecordingIsUploadedByFtpAndAWrongPasswordOrARefusedStoreIsTheElementsError(@TempDir Path ftpHome) throws Exception
	{
		// Aborts before any server is built if port 21 is taken or privileged.
		assumeBindable(21);
		Files.createDirectories(ftpHome.resolve("uploads"));
		// An Apache FtpServer on localhost:21 with two users sharing ftpHome: rec has a
		// WritePermission, reader has none, so a store by reader is refused.
		FtpServerFactory factory = new FtpServerFactory();
		ListenerFactory listener = new ListenerFactory();
		listener.setServerAddress("localhost");
		listener.setPort(21);
		factory.addListener("default", listener.createListener());
		BaseUser user = new BaseUser();
		user.setName("rec");
		user.setPassword("secret");
		user.setHomeDirectory(ftpHome.toString());
		user.setAuthorities(List.of(new WritePermission()));
		factory.getUserManager().save(user);
		BaseUser reader = new BaseUser();
		reader.setName("reader");
		reader.setPassword("secret");
		reader.setHomeDirectory(ftpHome.toString());
		factory.getUserManager().save(reader);
		FtpServer ftp = factory.createServer();
		ftp.start();
		try
		{
			// Logs in as rec and stores viaftp.wav in the uploads folder named by ftp_path.
			assertUploaded("Ftp", ftpHome.resolve("uploads/viaftp.wav"));

			// Requesting an application again in the same browser session starts a new call before
			// the post.
			TestHome.send(browser, tomcat, "?application=BadPassword", null);
			// The wrong password fails the post with 500 and the element's login message.
			TestHome.Answer error = post("VRecord", AUDIO);
			assertEquals(500, error.status);
			assertTrue(error.body.contains("Incorrect ftp username or password."), error.body);

			TestHome.send(browser, tomcat, "?application=ReadOnly", null);
			error = post("VRecord", AUDIO);
			assertEquals(500, error.status);
			assertTrue(error.body.contains("FTP server refused to store file refused.wav."), error.body);
		}
		finally
		{
			// Stopped in finally so port 21 is free again even when an assertion fails.
			ftp.stop();
		}
	}

	@Test
	void theRecordingIsUploadedBySftpWhenSecure(@TempDir Path sftpHome) throws Exception
	{
		assumeBindable(22);
		Files.createDirectories(sftpHome.resolve("uploads"));
		// An Apache SSHD server on port 22 with a host key generated at start, password login only
		// for the user and password the Sftp application sends, and an SFTP subsystem rooted at
		// sftpHome, so uploads/viasftp.wav lands inside it.
		SshServer sftp = SshServer.setUpDefaultServer();
		sftp.setHost("localhost");
		sftp.setPort(22);
		sftp.setKeyPairProvider(new SimpleGeneratorHostKeyProvider());
		sftp.setPasswordAuthenticator((name, password, session) -> "rec".equals(name) && "secret".equals(password));
		sftp.setSubsystemFactories(List.of(new SftpSubsystemFactory()));
		sftp.setFileSystemFactory(new VirtualFileSystemFactory(sftpHome));
		sftp.start();
		try
		{
			assertUploaded("Sftp", sftpHome.resolve("uploads/viasftp.wav"));
		}
		finally
		{
			sftp.stop();
		}
	}

	/**
	 * Records in the application, which ends the call, and checks the audio arrived in the file.
	 */
	private void assertUploaded(String application, Path file) throws Exception
	{
		// Starts a new call of the application in this test's browser session and gets its record
		// page.
		TestHome.send(browser, tomcat, "?application=" + application, null);
		// The post must answer with the call's exit page, and only then is the uploaded file
		// compared with AUDIO.
		String end = post("VRecord", AUDIO).body;
		assertTrue(end.contains("<exit/>"), end);
		assertArrayEquals(AUDIO, Files.readAllBytes(file));
	}

	/**
	 * Skips the test where the port can't be bound (taken, or a privileged port for this user).
	 */
	private static void assumeBindable(int port)
	{
		// Binds and at once closes a socket on localhost with a backlog of 1; only a failure
		// matters here.
		try (ServerSocket socket = new ServerSocket(port, 1, InetAddress.getByName("localhost")))
		{
			// free
		}
		catch (IOException e)
		{
			// abort marks the test as skipped, not failed.
			Assumptions.abort("port " + port + " cannot be bound here: " + e);
		}
	}

	/**
	 * A multipart/form-data post of the names and values, as the browser submits a recording: a
	 * byte[] value is sent as the recorded audio file.
	 */
	private TestHome.Answer post(Object... parts) throws Exception
	{
		// nanoTime makes each boundary differ; no part may contain it, which holds for AUDIO,
		// since its bytes never repeat, and for the short values used here.
		String boundary = "----recording" + System.nanoTime();
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		// parts are name and value pairs, so their count must be even; a byte[] value gets a
		// filename and the audio/wav type, and any other value is sent as its toString in
		// ISO-8859-1.
		for (int i = 0; i < parts.length; i += 2)
		{
			boolean audio = parts[i + 1] instanceof byte[];
			body.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + parts[i] + "\""
					+ (audio ? "; filename=\"recording.wav\"\r\nContent-Type: audio/wav" : "") + "\r\n\r\n").getBytes(ISO_8859_1));
			body.write(audio ? (byte[]) parts[i + 1] : parts[i + 1].toString().getBytes(ISO_8859_1));
			body.write("\r\n".getBytes(ISO_8859_1));
		}
		// The closing boundary carries two trailing dashes to end the body.
		body.write(("--" + boundary + "--\r\n").getBytes(ISO_8859_1));
		// The post goes straight to the servlet path; the browser's cookie handler sends the
		// session cookie that ties it to the call started by TestHome.send.
		URI uri = URI.create("http://localhost:" + tomcat.getConnector().getLocalPort() + ServerLauncher.CONTEXT_PATH + "/Server");
		HttpResponse<String> response = browser.send(HttpRequest.newBuilder(uri).header("Content-Type", "multipart/form-data; boundary=" + boundary)
				.POST(HttpRequest.BodyPublishers.ofByteArray(body.toByteArray())).build(), HttpResponse.BodyHandlers.ofString());
		// Wrapped in TestHome.Answer so callers check status and body just as for TestHome.send.
		TestHome.Answer answer = new TestHome.Answer();
		answer.status = response.statusCode();
		answer.body = response.body();
		return answer;
	}
}

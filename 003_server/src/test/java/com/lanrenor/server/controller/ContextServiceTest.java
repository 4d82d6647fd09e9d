/*
 * Drives the context-service action elements through calls on a server in debug mode. It checks
 * the results both in the spoken text and through a client of the same service. Before start, one
 * application per element is written, with a seed file of customers and encrypted connection data.
 * After start, the setup waits for the client manager to register and keeps its client. Tests
 * create or read pods directly with that client. The last test checks the running counts of
 * success and failure that the server writes to logs/activity.log.
 */
package com.lanrenor.server.controller;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.cisco.thunderhead.DataElement;
import com.cisco.thunderhead.client.ContextServiceClient;
import com.cisco.thunderhead.pod.Pod;
import com.cisco.thunderhead.tag.Tag;
import com.cisco.thunderhead.util.SDKUtils;
import com.lanrenor.server.management.ContextServiceClientManager;

/**
 * The context-service elements in calls, in debug mode with the in-memory context service.
 */
class ContextServiceTest extends CallTest
{
	/**
	 * Package of the element classes; element() prefixes each type name with it.
	 */
	private static final String CS = "com.lanrenor.server.action.contextservice.";

	/**
	 * Fixed id of the seeded customer ann, used as the pod's customer and expected from the lookup
	 * by city.
	 */
	private static final String ANN = "6f1c1a50-8d0a-4c5e-9a3e-2b7d7c0e4a11";

	/**
	 * Set once in start, after registration, and shared by all tests to create and read pods
	 * outside the server.
	 */
	static ContextServiceClient client;

	@BeforeAll
	static void start() throws Exception
	{
		TestHome.copy(home);
		Files.writeString(home.resolve("conf/global.properties"), "\ndebugMode=true\n", StandardOpenOption.APPEND);
		// The connection data is encrypted with passphrase k, the same key added on this line.
		Files.writeString(home.resolve("conf/vxml.properties"), "\nAESEncryptor.key=k\nVXML.ContextService.ConnectionData=" + TestHome.encrypt("lab", "k") + "\n",
				StandardOpenOption.APPEND);
		// Seeds two customers: ann with a fixed id, first name and city Oslo, and bo in Bergen;
		// the file is named by the contextservice.seed system property.
		Path seed = Files.writeString(home.resolve("seed.properties"), "customer.ann.id=" + ANN
				+ "\ncustomer.ann.Context_First_Name=Ann\ncustomer.ann.Context_City=Oslo\ncustomer.bo.Context_City=Bergen\n");
		System.setProperty("contextservice.seed", seed.toString());
		// The prompt speaks the element's pod_id and the session's PodId, which the test expects
		// to be equal.
		app("Add", element("Add", "AddPodAction", "Say", "customerId", ANN, "tags", "vip,new", "fieldsets", "cisco.base.pod", "Context_Notes", "hello"),
				"{Data.Element.Add.pod_id} {Data.Session.PodId}");
		// Reads a pod by its POD id from the query parameter id and speaks five of its fields.
		app("Read", element("Read", "ReadPodAction", "Say", "IDType", "POD", "ID", "{Data.Session.id}"),
				"{Data.Element.Read.pod_id} {Data.Element.Read.context_notes} {Data.Element.Read.tags} {Data.Element.Read.state} {Data.Element.Read.media_type}");
		// Updates the pod from the query parameter id with new notes, one more tag and one more
		// fieldset.
		app("Update", element("Update", "UpdatePodAction", "Say", "podId", "{Data.Session.id}", "Context_Notes", "changed", "tags", "late", "fieldsets", "b"),
				"{Data.Element.Update.pod_id}");
		// Looks customers up by the city passed as query parameter city.
		app("Lookup", element("Lookup", "CustomerLookUpAction", "Say", "QueryParameters", "'Context_City':'{Data.Session.city}'"),
				"{Data.Element.Lookup.customer_count} {Data.Element.Lookup.customer_id} {Data.Element.Lookup.context_first_name}");
		// an update of a POD that is not there fails
		app("Failing", element("Failing", "AddPodAction", "Broken", "fieldsets", "a") + element("Broken", "UpdatePodAction", "Say", "podId", UUID.randomUUID().toString()), "");
		tomcat = ServerLauncher.start(home.toString(), 0);
		// the client registers on a thread of its own
		for (int i = 0; i < 100 && !ContextServiceClientManager.getInstance().isRegistered(); i++)
			Thread.sleep(100);
		// The loop above waits up to about 10 seconds, 100 tries of 100 ms, for registration
		// before the client is taken.
		client = ContextServiceClientManager.getInstance().getContextServiceClient();
	}

	@Test
	void podAddCreatesAPodOfTheCall() throws Exception
	{
		// Captures the two space-separated values before the period of "Said ... .", that is the
		// element's pod id and the session's.
		Matcher ids = Pattern.compile("Said (\\S+) (\\S+)\\.").matcher(TestHome.get(tomcat, "?application=Add&CALL_ANI=sip:5551234@gw").body);
		assertTrue(ids.find());
		assertEquals(ids.group(1), ids.group(2));
		Pod pod = client.get(Pod.class, ids.group(1));
		// From CALL_ANI sip:5551234@gw, the test expects only the user part 5551234 as the source
		// phone.
		assertEquals(Map.of("Context_Notes", "hello", "Context_POD_Source_Phone", "5551234"), data(pod));
		assertEquals(Set.of(new Tag("vip"), new Tag("new")), pod.getTags());
		assertEquals(ANN, pod.getCustomerId().toString());
		// The element sets no media type, yet the pod is expected to be voice.
		assertEquals("voice", pod.getMediaType());
	}

	@Test
	void podReadStoresThePodsFieldsAndNothingForAnUnknownId() throws Exception
	{
		Pod pod = new Pod(new HashSet<DataElement>(Set.of(new DataElement("Context_Notes", "hi"))));
		pod.setTags(Set.of(new Tag("vip")));
		pod.setMediaType("chat");
		String id = SDKUtils.getIdFromResponse(client.create(pod));
		String read = TestHome.get(tomcat, "?application=Read&id=" + id).body;
		// The pod was made with media type chat, and the test expects the read to report it with
		// state active.
		assertTrue(read.contains("Said " + id + " hi [vip] active chat."), read);
		String unknown = TestHome.get(tomcat, "?application=Read&id=" + UUID.randomUUID()).body;
		// For an unknown id all five values are empty, leaving "Said" followed by five spaces
		// before the period.
		assertTrue(unknown.contains("Said     ."), unknown);
	}

	@Test
	void podUpdateMergesIntoThePod() throws Exception
	{
		Pod pod = new Pod(new HashSet<DataElement>(Set.of(new DataElement("Context_Notes", "hi"), new DataElement("Context_Title", "t"))));
		pod.setTags(Set.of(new Tag("vip")));
		pod.setFieldsets(List.of("a"));
		String id = SDKUtils.getIdFromResponse(client.create(pod));
		assertTrue(TestHome.get(tomcat, "?application=Update&id=" + id).body.contains("Said " + id + "."));
		Pod updated = client.get(Pod.class, id);
		// Merging replaces Context_Notes and keeps Context_Title, which the update did not name.
		assertEquals(Map.of("Context_Notes", "changed", "Context_Title", "t"), data(updated));
		assertEquals(Set.of(new Tag("vip"), new Tag("late")), updated.getTags());
		// The new fieldset b is appended after the existing a.
		assertEquals(List.of("a", "b"), updated.getFieldsets());
	}

	@Test
	void customerLookupStoresTheFirstMatch() throws Exception
	{
		assertTrue(TestHome.get(tomcat, "?application=Lookup&city=Oslo").body.contains("Said 1 " + ANN + " Ann."));
		// No customer lives in Rome, so the count is 0 and both values are empty, leaving two
		// spaces.
		assertTrue(TestHome.get(tomcat, "?application=Lookup&city=Rome").body.contains("Said 0  ."));
	}

	@Test
	void everyRequestIsCountedOnceAsSuccessOrFailure() throws Exception
	{
		// Each run adds a pod and then fails to update a random, absent pod id, so the call ends
		// with 500.
		assertEquals(500, TestHome.get(tomcat, "?application=Failing").status);
		assertEquals(500, TestHome.get(tomcat, "?application=Failing").status);
		Path log = home.resolve("logs/activity.log");
		// The log may be written after the response, so this waits up to about 5 seconds for the
		// second failure.
		for (int i = 0; i < 50 && !Files.readString(log).contains("podOperationFailed=2"); i++)
			Thread.sleep(100);
		// Failures appear as a running count, 1 then 2, one record for each failed request.
		assertEquals(List.of(1, 2), counts(Files.readString(log), "podOperationFailed"));
		List<Integer> successes = counts(Files.readString(log), "podOperationSuccess");
		// Successes must run 1, 2, 3 and so on with no gap or repeat, so no request counts twice.
		for (int i = 0; i < successes.size(); i++)
			assertEquals(i + 1, successes.get(i));
	}

	private static Map<String, Object> data(Pod pod)
	{
		Map<String, Object> data = new HashMap<String, Object>();
		// A repeated data key keeps the value of the last element read.
		for (DataElement element : pod.getDataElements())
			data.put(element.getDataKey(), element.getDataValue());
		return data;
	}

	private static List<Integer> counts(String log, String event)
	{
		List<Integer> counts = new ArrayList<Integer>();
		// Collects every count logged for the event, in the order the log holds them.
		for (Matcher m = Pattern.compile(event + "=(\\d+)").matcher(log); m.find();)
			counts.add(Integer.valueOf(m.group(1)));
		return counts;
	}

	/**
	 * An application of the elements, the first named as the application, then a prompt that says
	 * the text.
	 */
	private static void app(String name, String elements, String said) throws Exception
	{
		// Say comes last and has no next, so the call ends after speaking the text.
		TestHome.app(home, name, "<application start=\"" + name + "\">" + elements
				+ "<element name=\"Say\" class=\"com.lanrenor.server.voiceElement.audio.MAudio\"><audio_group name=\"initial_audio_group\">"
				+ "<audio tts=\"Said " + said + ".\"/></audio_group><exit state=\"done\"/></element></application>");
	}

	private static String element(String name, String type, String next, String... settings)
	{
		StringBuilder xml = new StringBuilder("<element name=\"" + name + "\" class=\"" + CS + type + "\">");
		// Settings alternate name and value; an odd count throws ArrayIndexOutOfBoundsException on
		// the last name.
		for (int i = 0; i < settings.length; i += 2)
			xml.append("<setting name=\"").append(settings[i]).append("\">").append(settings[i + 1]).append("</setting>");
		return xml.append("<exit state=\"done\" next=\"").append(next).append("\"/></element>").toString();
	}
}

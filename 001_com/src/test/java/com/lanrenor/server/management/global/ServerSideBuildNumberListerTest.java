/*
 * Creates gateways/GW1/6.0/lib under a temporary root with two jars, each holding only a manifest
 * whose GW1 section carries an Implementation-Version. The lister is pointed at root/current,
 * beside the gateways folder. Only lines starting with GW1 are kept, and each must name one jar's
 * version.
 */
package com.lanrenor.server.management.global;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Set;
import java.util.TreeSet;
import java.util.jar.Attributes;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The lister's gateway adapters: one line per jar of the adapter's version folder.
 */
class ServerSideBuildNumberListerTest
{
	@TempDir
	Path root;

	@Test
	void eachGatewayJarLineCarriesThatJarsVersionOnly() throws Exception
	{
		Path lib = Files.createDirectories(root.resolve("gateways/GW1/6.0/lib"));
		jar(lib.resolve("a.jar"), "1.7-gw1a");
		jar(lib.resolve("b.jar"), "1.7-gw1b");
		// The listed folder must exist even though it is empty; the jars sit beside it under
		// gateways.
		Files.createDirectories(root.resolve("current"));

		// A set makes the check independent of the order in which jars are listed.
		Set<String> lines = new TreeSet<String>();
		for (Object line : ServerSideBuildNumberLister.listBuildNumbers(root.resolve("current").toString(), null))
		{
			if (line.toString().startsWith("GW1"))
				lines.add(line.toString());
		}
		assertEquals(Set.of("GW1: 1.7-gw1a", "GW1: 1.7-gw1b"), lines);
	}

	/**
	 * A jar whose manifest has the version in the adapter's section.
	 */
	private static void jar(Path file, String version) throws Exception
	{
		Manifest manifest = new Manifest();
		manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
		Attributes section = new Attributes();
		section.put(Attributes.Name.IMPLEMENTATION_VERSION, version);
		// The section is named GW1, like the adapter folder, which is where the version is looked
		// for.
		manifest.getEntries().put("GW1", section);
		// The jar gets the manifest and no entries; the empty block only closes the stream.
		try (OutputStream out = new JarOutputStream(Files.newOutputStream(file), manifest))
		{
		}
	}
}

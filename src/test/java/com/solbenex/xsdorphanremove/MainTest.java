/*
 * Checks the schema pruner end to end: a copy of an included schema set goes to an output
 * directory without its unreferenced top-level components, and the inputs stay as they were. Each
 * test builds fixtures in a fresh temporary folder and starts Main through run. It then checks the
 * exit status, the merged console text in output and the files written. output holds only the
 * latest run, so each check must follow the run it belongs to.
 */
package com.solbenex.xsdorphanremove;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Runs Main in a child JVM, the way users run the jar, so that its System.exit calls end only
 * the child.
 */
public class MainTest {

	private static final String HEAD = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
			+ "<xs:schema xmlns:xs=\"http://www.w3.org/2001/XMLSchema\">\n";
	/**
	 * root uses UsedType, which extends BaseType and refers to UsedGroup, so those three must
	 * stay; UnusedType and UnusedGroup have no referrer.
	 */
	private static final String MAIN_XSD = HEAD
			+ "<xs:include schemaLocation=\"sub/types.xsd\"/>\n"
			+ "<xs:element name=\"root\" type=\"UsedType\"/>\n"
			+ "<xs:complexType name=\"BaseType\"><xs:sequence>"
			+ "<xs:element name=\"a\" type=\"xs:string\"/></xs:sequence></xs:complexType>\n"
			+ "<xs:complexType name=\"UsedType\"><xs:complexContent><xs:extension base=\"BaseType\">"
			+ "<xs:sequence><xs:group ref=\"UsedGroup\"/></xs:sequence>"
			+ "</xs:extension></xs:complexContent></xs:complexType>\n"
			+ "<xs:group name=\"UsedGroup\"><xs:sequence>"
			+ "<xs:element name=\"b\" type=\"xs:int\"/></xs:sequence></xs:group>\n"
			+ "<xs:complexType name=\"UnusedType\"><xs:sequence>"
			+ "<xs:element name=\"c\" type=\"OnlyForUnused\"/></xs:sequence></xs:complexType>\n"
			+ "<xs:group name=\"UnusedGroup\"><xs:sequence>"
			+ "<xs:element name=\"d\" type=\"xs:string\"/></xs:sequence></xs:group>\n"
			+ "</xs:schema>\n";
	/**
	 * UsedSimple stays because the element other uses it; OnlyForUnused is referred to only from
	 * UnusedType in main.xsd, so it is left with no referrer only once UnusedType is gone.
	 */
	private static final String TYPES_XSD = HEAD
			+ "<xs:simpleType name=\"UnusedSimple\"><xs:restriction base=\"xs:string\"/></xs:simpleType>\n"
			+ "<xs:simpleType name=\"OnlyForUnused\"><xs:restriction base=\"xs:token\"/></xs:simpleType>\n"
			+ "<xs:simpleType name=\"UsedSimple\"><xs:restriction base=\"xs:int\"/></xs:simpleType>\n"
			+ "<xs:element name=\"other\" type=\"UsedSimple\"/>\n"
			+ "</xs:schema>\n";

	/**
	 * Each test gets a new root folder, so fixed names like "out" do not clash between tests.
	 */
	@Rule
	public TemporaryFolder temp = new TemporaryFolder();

	/**
	 * Overwritten by every run call; holds stdout and stderr merged.
	 */
	private String output;

	/**
	 * A null workDir makes the child use this JVM's working directory; property is a single JVM
	 * option such as -Dname=value.
	 */
	private int run(File workDir, String property, String... args) throws Exception {
		List<String> command = new ArrayList<String>(Arrays.asList(
				new File(System.getProperty("java.home"), "bin/java").getPath(),
				"-cp", System.getProperty("java.class.path")));
		// It must come before the class name, or the child would see it as a program argument.
		if (property != null)
			command.add(property);
		command.add(Main.class.getName());
		command.addAll(Arrays.asList(args));
		// Output goes to a file rather than a pipe, so a child that writes a lot cannot block on
		// an unread pipe while waitFor waits.
		File out = temp.newFile();
		Process process = new ProcessBuilder(command).directory(workDir)
				.redirectErrorStream(true).redirectOutput(out).start();
		int status = process.waitFor();
		output = read(out);
		return status;
	}

	private static String read(File file) throws Exception {
		return FileUtils.readFileToString(file, StandardCharsets.UTF_8);
	}

	/**
	 * The include "sub/types.xsd" resolves against main.xsd, so both files must keep this layout.
	 */
	private File schemaSet() throws Exception {
		// A space in the folder name makes the schema locations percent-encoded.
		File dirIn = temp.newFolder("in put");
		FileUtils.writeStringToFile(new File(dirIn, "main.xsd"), MAIN_XSD, StandardCharsets.UTF_8);
		FileUtils.writeStringToFile(new File(dirIn, "sub/types.xsd"), TYPES_XSD, StandardCharsets.UTF_8);
		return dirIn;
	}

	@Test
	public void removesOrphansInPassesFromBareInputName() throws Exception {
		File dirIn = schemaSet();
		File dirOut = new File(temp.getRoot(), "out");
		File log = new File(temp.getRoot(), "run.log");

		// The child runs inside dirIn, so the bare name "main.xsd" resolves there; the third
		// argument is the log file.
		assertEquals(0, run(dirIn, null, "main.xsd", dirOut.getPath(), log.getPath()));

		String main = read(new File(dirOut, "main.xsd"));
		String types = read(new File(dirOut, "sub/types.xsd"));
		for (String used : new String[] { "\"UsedType\"", "\"BaseType\"", "\"UsedGroup\"" })
			assertTrue(used, main.contains("name=" + used));
		assertTrue(types.contains("name=\"UsedSimple\""));
		assertFalse(main.contains("UnusedType"));
		assertFalse(main.contains("UnusedGroup"));
		assertFalse(types.contains("UnusedSimple"));
		assertFalse(types.contains("OnlyForUnused"));
		assertEquals(MAIN_XSD, read(new File(dirIn, "main.xsd")));
		assertEquals(TYPES_XSD, read(new File(dirIn, "sub/types.xsd")));
		// Four removals: UnusedType, UnusedGroup, UnusedSimple and OnlyForUnused.
		assertTrue(output.contains("Total 3 iterations and 4 elements removed"));
		// The log file is opened after the banner, so it holds the rest of the run's lines.
		String logged = read(log);
		assertTrue(logged.contains("Removed xs:simpleType OnlyForUnused"));
		assertTrue(output.endsWith(logged));
	}

	@Test
	public void refusesExistingOutputWithoutOverwriteAndInvalidInput() throws Exception {
		File main = new File(schemaSet(), "main.xsd");
		File dirOut = temp.newFolder("out");
		File stale = new File(dirOut, "stale.txt");
		FileUtils.writeStringToFile(stale, "old", StandardCharsets.UTF_8);

		// Without the overwrite property the run fails and the stale file survives, so nothing was
		// cleared.
		assertEquals(1, run(null, null, main.getPath(), dirOut.getPath()));
		assertTrue(output.contains("Output directory already exists"));
		assertTrue(stale.exists());

		assertEquals(0, run(null, "-Doverwrite=true", main.getPath(), dirOut.getPath()));
		assertFalse(stale.exists());
		assertTrue(new File(dirOut, "main.xsd").isFile());

		// Refused even with overwrite, because clearing this directory would delete the input.
		assertEquals(1, run(null, "-Doverwrite=true", main.getPath(), main.getParent()));
		assertTrue(output.contains("Output directory contains the input file"));
		assertEquals(MAIN_XSD, read(main));

		File broken = temp.newFile("broken.xsd");
		// The undefined type Missing makes the input fail validation before any output is written.
		FileUtils.writeStringToFile(broken, HEAD
				+ "<xs:element name=\"e\" type=\"Missing\"/>\n</xs:schema>\n", StandardCharsets.UTF_8);
		assertEquals(1, run(null, null, broken.getPath(), new File(temp.getRoot(), "out2").getPath()));
		assertTrue(output.contains("Error validating input file"));
	}

	@Test
	public void removesInOnePassOrphansAfterACachedGroupWithGroupRefs() throws Exception {
		// "A" is listed first, so "B" is cached while scanning for it and removed with its ref.
		File main = temp.newFile("groups.xsd");
		FileUtils.writeStringToFile(main, HEAD
				+ "<xs:element name=\"root\"><xs:complexType><xs:group ref=\"G\"/></xs:complexType></xs:element>\n"
				+ "<xs:group name=\"G\"><xs:sequence><xs:element name=\"g\"/></xs:sequence></xs:group>\n"
				+ "<xs:group name=\"B\"><xs:sequence><xs:group ref=\"G\"/></xs:sequence></xs:group>\n"
				+ "<xs:group name=\"A\"><xs:sequence><xs:element name=\"a\"/></xs:sequence></xs:group>\n"
				+ "<xs:group name=\"C\"><xs:sequence><xs:element name=\"c\"/></xs:sequence></xs:group>\n"
				+ "</xs:schema>\n", StandardCharsets.UTF_8);
		// G stays because root still refers to it, so the single pass removes exactly B, A and C.
		assertEquals(0, run(null, null, main.getPath(), new File(temp.getRoot(), "out").getPath()));
		assertTrue(output.contains("Iteration 1 ended, 3 elements removed"));
	}

	@Test
	public void infoPrintsUsageThenInfoText() throws Exception {
		assertEquals(1, run(null, null, "info"));
		// Reading through a file URI works only while info.txt is an unpacked file on the test
		// classpath.
		String info = read(new File(Main.class.getResource("/info.txt").toURI())).trim();
		int usage = output.indexOf("INF: Info: java -jar");
		assertTrue(usage >= 0);
		assertTrue(output.indexOf("INF: " + info.split("\\R")[0]) > usage);
		// lastIndexOf('\n') + 1 marks where the last line starts; for a one-line text it is -1 + 1
		// = 0, the whole text.
		assertTrue(output.trim().endsWith("INF: " + info.substring(info.lastIndexOf('\n') + 1)));
		assertFalse(output.contains("ERR:"));
	}
}

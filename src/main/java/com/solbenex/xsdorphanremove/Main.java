/*
 * Command-line entry point that checks the input schema file, the output directory and an optional
 * log file, then strips orphaned components from the schema. process loads the schema into an
 * XSModel and runs passes: XSDOrphanSearch finds orphans, and XSDOrphanRemove writes pruned copies
 * into the output directory. After any pass that removed something, the copied main file is
 * reloaded and checked, and passes repeat until one removes nothing. Each argument error goes
 * through usage, which ends the JVM with status 1.
 */
package com.solbenex.xsdorphanremove;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.URL;

import org.apache.commons.io.FileUtils;
import org.apache.xerces.impl.xs.XMLSchemaLoader;
import org.apache.xerces.xs.XSModel;

public class Main {

	private static final String PROP_OVERWRITE = "overwrite";

	public static void main(String[] args) {
		try {
			Log.newline();
			String title = Main.class.getPackage().getImplementationTitle();
			String version = Main.class.getPackage().getImplementationVersion();
			Log.info(title + " " + version);
			Log.newline();

			// A missing property reads as false, and parseBoolean gives true only for "true" in
			// any letter case.
			boolean overwrite = false;
			try {
				overwrite = Boolean.parseBoolean(System.getProperty(
						PROP_OVERWRITE, "false"));
			} catch (Throwable t) {
			}

			// usage always calls System.exit, so the checks below run only while the arguments are
			// still valid.
			if (args.length == 1 && args[0].equals("info"))
				usage(version, true);

			if (args.length < 2) {
				Log.error("Missing parameters");
				usage(version, false);
			}

			// The log file is opened only after its own checks, so errors about it appear on the
			// console alone. An existing file is truncated and reused only with -Doverwrite=true.
			if (args.length >= 3) {
				File fileLog = new File(args[2]);
				if (fileLog.exists()) {
					if (fileLog.isDirectory()) {
						Log.error("Log must be a file ("
								+ fileLog.getCanonicalPath() + ")");
						usage(version, false);
					} else if (!overwrite) {
						Log.error("Log file already exists ("
								+ fileLog.getCanonicalPath() + ")");
						usage(version, false);
					}
				}
				Log.setFile(fileLog);
			}

			File fileIn = new File(args[0]).getAbsoluteFile();
			if (!fileIn.exists()) {
				Log.error("Cannot open input file ("
						+ fileIn.getCanonicalPath() + ")");
				usage(version, false);
			} else if (!fileIn.isFile()) {
				Log.error("Input must be a file (" + fileIn.getCanonicalPath()
						+ ")");
				usage(version, false);
			}

			// An existing output directory is deleted only when overwrite is set and the directory
			// does not hold the input file at any depth, since deleting it would remove the input.
			File dirOut = new File(args[1]);
			if (dirOut.exists()) {
				if (!dirOut.isDirectory()) {
					Log.error("Output must be a directory ("
							+ dirOut.getCanonicalPath() + ")");
					usage(version, false);
				} else if (!overwrite) {
					Log.error("Output directory already exists ("
							+ dirOut.getCanonicalPath() + ")");
					usage(version, false);
				} else if (FileUtils.directoryContains(dirOut, fileIn)) {
					Log.error("Output directory contains the input file ("
							+ dirOut.getCanonicalPath() + ")");
					usage(version, false);
				} else {
					FileUtils.deleteDirectory(dirOut);
				}
			}
			// mkdirs also creates any missing parent directories.
			dirOut.mkdirs();

			new Main().process(fileIn, dirOut);

			Log.newline();
			Log.info(title + " " + version + " finished");

		} catch (Throwable t) {
			// Failures from any step, including those rethrown by process, are logged with their
			// first stack frame. The log file is closed before exiting with status 1.
			Log.error("Error", t);
			Log.closeFile();
			System.exit(1);
		}
		Log.closeFile();
	}

	private void process(File fileIn, File dirOut) throws Exception {
		XSModel modelIn;
		try {
			modelIn = load(fileIn);
			Log.info("Input file is ok (" + fileIn.getCanonicalPath() + ")");
		} catch (Exception e) {
			Log.error("Error validating input file ("
					+ fileIn.getCanonicalPath() + ")");
			throw e;
		}

		// iteration also counts the last pass, which removed nothing. Passes removing 4, 1 and 0
		// report 3 iterations and 5 elements.
		int iteration = 0;
		int removed = 0;
		int removed_total = 0;
		do {
			Log.newline();
			Log.info("Iteration " + ++iteration);

			XSDOrphanSearch search = new XSDOrphanSearch();
			XSDOrphans orphans = search.process(modelIn);

			// From the second pass on, fileIn lies in dirOut, so dirIn equals dirOut and
			// XSDOrphanRemove edits those files in place.
			File dirIn = fileIn.getParentFile();
			XSDOrphanRemove remove = new XSDOrphanRemove();
			removed = remove.process(modelIn, orphans, dirIn, dirOut);
			removed_total += removed;

			Log.newline();
			Log.info("Iteration " + iteration + " ended, "
					+ number("element", removed) + " removed");

			// The model is reloaded from the output copy so that the next search sees the pruned
			// schema.
			if (removed > 0) {
				fileIn = new File(dirOut, fileIn.getName());
				try {
					modelIn = load(fileIn);
					Log.info("Output file is ok ("
							+ fileIn.getCanonicalPath() + ")");
				} catch (Exception e) {
					Log.error("Error validating output file ("
							+ fileIn.getCanonicalPath() + ")");
					throw e;
				}
			}
		} while (removed > 0);

		Log.newline();
		Log.info("Total " + number("iteration", iteration) + " and "
				+ number("element", removed_total) + " removed");
	}

	private XSModel load(File file) throws Exception {
		XMLSchemaLoader loader = new XMLSchemaLoader();
		XMLErrorHandlerImpl errorHandler = new XMLErrorHandlerImpl();
		loader.setErrorHandler(errorHandler);

		XSModel model = loader.loadURI(file.toURL().toString());
		// The loader reports problems through the handler rather than throwing, so the counts are
		// checked after loading. Warnings alone do not fail the load.
		if (errorHandler.hasErrors()) {
			throw new Exception("XMLSchemaLoader validation error");
		}

		return model;
	}

	/**
	 * Appends an s for any count but 1, including zero. For example, "0 elements" but "1 element".
	 */
	private String number(String name, int count) {
		if (count != 1) {
			return count + " " + name + "s";
		} else {
			return count + " " + name;
		}
	}

	/**
	 * Exits with status 1 even for the info request.
	 */
	private static void usage(String version, boolean info) {
		String jarFile = jarFile(version);
		Log.newline();
		Log.info("Use: java [-Doverwrite=true] -jar " + jarFile
				+ " [input file] [output dir] <log file>");
		Log.newline();
		Log.info("Info: java -jar " + jarFile + " info");
		if (info) {
			Log.newline();
			info();
		}
		System.exit(1);
	}

	/**
	 * Copies each line of the classpath resource /info.txt to the log. A missing resource or a
	 * read failure is logged instead of thrown.
	 */
	private static void info() {
		BufferedReader reader = null;
		try {
			reader = new BufferedReader(new InputStreamReader(Main.class
					.getResourceAsStream("/info.txt")));
			String line;
			do {
				line = reader.readLine();
				if (line != null)
					Log.info(line);
			} while (line != null);
		} catch (Exception e) {
			Log.error("info", e);
		} finally {
			try {
				if (reader != null)
					reader.close();
			} catch (Exception t) {
			}
		}
	}

	/**
	 * Inside a jar the class URL path looks like file:/dir/app.jar!/com/..., so cutting at the
	 * last "!" and then after the last "/" leaves app.jar. Outside a jar there is no "!",
	 * substring throws, and the version-based name is returned instead.
	 */
	private static String jarFile(String version) {
		try {
			URL location = Main.class.getResource('/'
					+ Main.class.getName().replace(".", "/") + ".class");
			String jarPath = location.getPath();
			jarPath = jarPath.substring(0, jarPath.lastIndexOf("!"));
			return jarPath.substring(jarPath.lastIndexOf("/") + 1);
		} catch (Exception e) {
			return "xsd-orphan-remove-" + version + ".jar";
		}
	}

}

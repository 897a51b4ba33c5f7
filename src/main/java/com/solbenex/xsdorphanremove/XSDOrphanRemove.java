/*
 * Removes orphaned schema components by editing the DOM of the XSD files behind an XSModel.
 * cloneLocations copies each local schema document under the input directory to the same relative
 * place in the output directory. Each copy is then parsed, and for each tag name in XSDOrphans the
 * elements whose name attribute matches an orphan are removed. Only files with at least one
 * removal are rewritten, indented and in UTF-8. The count returned is what Main uses to decide on
 * another pass.
 */
package com.solbenex.xsdorphanremove;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.commons.io.FileUtils;
import org.apache.xerces.impl.xs.SchemaSymbols;
import org.apache.xerces.xs.StringList;
import org.apache.xerces.xs.XSModel;
import org.apache.xerces.xs.XSNamespaceItem;
import org.apache.xerces.xs.XSNamespaceItemList;
import org.apache.xerces.xs.XSObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class XSDOrphanRemove {

	private static String fileSeparator = System.getProperty("file.separator");

	private DocumentBuilder docBuilder;
	private Transformer docTransformer;

	/**
	 * One builder and transformer are reused for every file this instance handles.
	 */
	public XSDOrphanRemove() throws Exception {
		DocumentBuilderFactory docFactory = DocumentBuilderFactory
				.newInstance();
		docFactory.setNamespaceAware(true);
		docBuilder = docFactory.newDocumentBuilder();

		TransformerFactory transformerFactory = TransformerFactory.newInstance();
		transformerFactory.setAttribute("indent-number", 2);
		docTransformer = transformerFactory.newTransformer();
		docTransformer.setOutputProperty(OutputKeys.INDENT, "yes");
	}

	public int process(XSModel model, XSDOrphans orphans, File dirIn,
			File dirOut) throws Exception {
		int removed = 0;
		// All files are copied before any removal, so every document of the schema ends up in
		// dirOut, whether it is changed or not.
		List<FileLocation> fileLocations = cloneLocations(model, dirIn, dirOut);
		for (FileLocation fileLocation : fileLocations) {
			removed += process(orphans, fileLocation);
		}
		return removed;
	}

	private int process(XSDOrphans orphans, FileLocation fileLocation)
			throws Exception {
		int removed = 0;

		File file = fileLocation.getFile();
		Log.info("Removing orphans from " + file.getCanonicalPath());
		Log.incIndent();
		Document doc = docBuilder.parse(file);

		// Tags are matched by their written name, so the prefix bound to the XML Schema namespace
		// is prepended. For example, "element" becomes "xs:element" when xmlns:xs is declared, and
		// with a default namespace the bare tag is used.
		String docPrefix = getDocPrefix(doc,
				SchemaSymbols.URI_SCHEMAFORSCHEMA);

		for (String tagName : orphans.getTagNames()) {
			List<XSObject> tagOrphans = orphans.getTagOrphans(tagName);
			tagOrphans = getOrphansByLocation(tagOrphans,
					fileLocation.getLocation());
			if (tagOrphans.size() > 0) {
				if (docPrefix != null && docPrefix.length() > 0)
					tagName = docPrefix + ":" + tagName;
				removed += removeDocElements(doc, tagName, tagOrphans);
			}
		}

		if (removed > 0) {
			Log.info("Saving changes to " + file.getCanonicalPath());
			saveDoc(doc, file);
		} else {
			Log.info("No changes for " + file.getCanonicalPath());
		}

		Log.decIndent();

		return removed;
	}

	private void saveDoc(Document doc, File file) throws Exception {
		Writer fileWriter = new OutputStreamWriter(new FileOutputStream(file),
				"UTF-8");
		docTransformer.transform(new DOMSource(doc),
				new StreamResult(fileWriter));
		fileWriter.close();
	}

	/**
	 * A single forward scan through the tag's elements in document order is shared by all orphans
	 * through element_i. Each element passed is cached by its name, so orphans declared earlier in
	 * the document are found in the map without rescanning. For example, with elements a, b, c and
	 * orphans c then a, finding c scans all three, and a then comes from the map.
	 */
	private int removeDocElements(Document doc, String tagName,
			List<XSObject> orphans) {
		int removed = 0;
		int element_i = 0;

		HashMap<String, Element> elementsMap = new HashMap<String, Element>();

		NodeList elements = doc.getElementsByTagName(tagName);
		if (elements.getLength() > 0) {
			for (XSObject orphan : orphans) {
				boolean found = false;
				boolean end = false;
				String orphanName = orphan.getName();
				// The cached element, if any, is tested first. Otherwise the loop advances the
				// scan until a name matches or the list ends.
				Element element = elementsMap.get(orphanName);

				do {
					if (element != null) {
						// getAttribute returns an empty string when there is no name attribute, so
						// unnamed elements share one map entry.
						String elementName = element
								.getAttribute(SchemaSymbols.ATT_NAME);
						elementsMap.put(elementName, element);
						found = orphanName.equals(elementName);
					}
					if (!found) {
						if (element_i < elements.getLength()) {
							element = (Element) elements.item(element_i);
							element_i++;
						} else {
							end = true;
						}
					}
				} while (!found && !end);

				if (found) {
					Log.info("Removed " + tagName + " " + orphanName);
					int length = elements.getLength();
					// True when the match is the element the scan just moved past, not one taken
					// from the map.
					boolean scanned = elements.item(element_i - 1) == element;
					element.getParentNode().removeChild(element);
					// The NodeList is live: a removal also drops the nested elements of the same tag.
					// Those of the element just scanned lie from element_i on, those of a cached one
					// before it, so element_i steps back one or by all that were removed.
					element_i -= scanned ? 1 : length - elements.getLength();
					removed++;
				}
			}
		}
		return removed;
	}

	/**
	 * Only prefixed declarations on the root element count, because a plain xmlns attribute does
	 * not start with "xmlns:". The method returns an empty string for a default namespace or a
	 * missing declaration.
	 */
	private String getDocPrefix(Document doc, String namespaceURI) {
		NamedNodeMap attributes = doc.getDocumentElement().getAttributes();
		for (int i = 0; i < attributes.getLength(); i++) {
			Node attribute = attributes.item(i);
			if (namespaceURI.equals(attribute.getNodeValue())
					&& attribute.getNodeName().startsWith("xmlns:")) {
				return attribute.getNodeName().substring("xmlns:".length());
			}
		}
		return "";
	}

	/**
	 * Filters by the orphan's namespace item, not by its own document. When a namespace spans
	 * several files, each of its orphans is searched in all of them, and a name not declared in a
	 * file is simply not found.
	 */
	private List<XSObject> getOrphansByLocation(List<XSObject> orphans,
			String location) {
		List<XSObject> locationOrphans = new ArrayList<XSObject>();
		for (XSObject orphan : orphans) {
			if (orphan.getNamespaceItem().getDocumentLocations()
					.contains(location)) {
				locationOrphans.add(orphan);
			}
		}
		return locationOrphans;
	}

	private List<FileLocation> cloneLocations(XSModel model, File dirIn,
			File dirOut) throws Exception {
		List<FileLocation> fileLocations = new ArrayList<FileLocation>();
		// The trailing separator makes the prefix test match whole directory names, so /a/xsd does
		// not match /a/xsd2.
		String dirInPath = dirIn.getCanonicalPath() + fileSeparator;

		dirOut.mkdirs();

		XSNamespaceItemList namespaces = model.getNamespaceItems();
		for (int i = 0; i < namespaces.getLength(); i++) {
			XSNamespaceItem namespace = namespaces.item(i);
			StringList locations = namespace.getDocumentLocations();
			for (int j = 0; j < locations.getLength(); j++) {
				String location = locations.item(j);
				URL locationURL = new URL(location);
				// Only file URLs are copied and edited. Documents from other protocols get no
				// FileLocation, so no orphans are removed from them.
				if ("file".equals(locationURL.getProtocol())) {
					File fileIn = new File(locationURL.toURI());
					String fileInPath = fileIn.getParentFile()
							.getCanonicalPath() + fileSeparator;
					if (fileInPath.startsWith(dirInPath)) {
						File fileOut;
						if (dirIn.equals(dirOut)) {
							fileOut = fileIn;
						} else {
							// With dirIn /s and a file /s/common/t.xsd, the relative path is
							// "common/" and the copy goes to dirOut/common/t.xsd.
							String fileInRelPath = fileInPath.substring(dirInPath.length());
							if (fileInRelPath.length() > 0) {
								File fileDirOut = new File(dirOut, fileInRelPath);
								fileDirOut.mkdir();
								fileOut = new File(fileDirOut, fileIn.getName());
							} else {
								fileOut = new File(dirOut, fileIn.getName());
							}
							FileUtils.copyFile(fileIn, fileOut);
							Log.info("Copied " + fileIn.getCanonicalPath()
									+ " to " + fileOut.getCanonicalPath());
						}
						// Pairs the file to edit with the location string the model knows it by,
						// which getOrphansByLocation matches against.
						fileLocations.add(new FileLocation(fileOut, location));
					} else {
						Log.info("Discarding location (not in source path): "
								+ location);
					}
				} else {
					Log.info("Discarding location (not a local file): "
							+ location);
				}
			}
		}
		return fileLocations;
	}

	private class FileLocation {
		private File file;
		private String location;

		public FileLocation(File file, String location) {
			this.file = file;
			this.location = location;
		}

		public File getFile() {
			return file;
		}

		public String getLocation() {
			return location;
		}
	}

}

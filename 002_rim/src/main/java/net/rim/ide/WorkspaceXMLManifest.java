/*
 * Holds a component manifest: a component name plus named categories, each an ordered list of file
 * paths relative to the manifest file. One constructor builds it from a workspace's projects and
 * write serializes it as nested component, category and file elements; the other parses such XML
 * back through the SAX callbacks. getExports and getDependencies then resolve the "exports"
 * entries against the manifest's directory.
 */
package net.rim.ide;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.sax.SAXTransformerFactory;
import javax.xml.transform.sax.TransformerHandler;
import javax.xml.transform.stream.StreamResult;

import net.rim.ide.core.Resources;
import net.rim.ide.core.Util;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.AttributesImpl;
import org.xml.sax.helpers.DefaultHandler;
import org.xml.sax.helpers.XMLReaderFactory;

public class WorkspaceXMLManifest extends DefaultHandler
{
	/**
	 * A LinkedHashMap so categories are written in the order they were first added; values are
	 * lists of relative path strings.
	 */
	private HashMap categories = new LinkedHashMap();
	private String componentName;
	private File manifestFile;

	// used in parser
	private ArrayList currentCategoryFiles;
	private String currentCategory;

	/**
	 * A project with a nonempty category adds its output path plus ".cod" to that category, and an
	 * exported project adds its output path plus ".jar" to "exports", so one project can appear in
	 * two lists.
	 */
	WorkspaceXMLManifest(File manifest, Workspace workspace, String normalizedWorkspaceName)
	{
		manifestFile = manifest;
		componentName = normalizedWorkspaceName;
		int n = workspace.getNumProjects();
		for(int i = 0; i < n; i++)
		{
			Project p = workspace.getProject(i);
			String cat = p.getCategory();
			if(cat != null && cat.length() != 0)
			{
				ArrayList l = (ArrayList) categories.get(cat);
				if(l == null)
				{
					l = new ArrayList();
					categories.put(cat, l);
				}
				l.add(Util.makeRelative(p.getOutputFilePath() + ".cod", manifestFile));
			}
			if(p.getExported())
			{
				ArrayList l = (ArrayList) categories.get("exports");
				if(l == null)
				{
					l = new ArrayList();
					categories.put("exports", l);
				}
				l.add(Util.makeRelative(p.getOutputFilePath() + ".jar", manifestFile));
			}
		}
	}
	
	/**
	 * Parses synchronously, filling categories through this object's callbacks; SAX errors,
	 * including a missing name attribute, are rethrown as IOException.
	 */
	public WorkspaceXMLManifest(File manifest) throws IOException
	{
		manifestFile = manifest;
		try
		{
			XMLReader xr = XMLReaderFactory.createXMLReader();
			disableExternalEntities(xr);
			xr.setContentHandler(this);
			xr.setErrorHandler(this);
			FileReader r = new FileReader(manifestFile);
			xr.parse(new InputSource(r));
		}
		catch(SAXException ex)
		{
			throw new IOException(ex.toString());
		}
	}

	// keep the parser from resolving external entities; parsers without these features are left as they are
	private static void disableExternalEntities(XMLReader xr)
	{
		// Both features share one try, so if the first is rejected the second is not attempted.
		try
		{
			xr.setFeature("http://xml.org/sax/features/external-general-entities", false);
			xr.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		}
		catch(SAXException ex)
		{
		}
	}
	
	/**
	 * Each relative path is joined to the manifest's parent directory; with no exports category
	 * the result is an empty list.
	 */
	public ArrayList getExports()
	{
		ArrayList l = (ArrayList) categories.get("exports");
		if(l == null)
			return new ArrayList();
		ArrayList absList = new ArrayList();
		for(Iterator i = l.iterator(); i.hasNext();)
		{	
			absList.add(new File(manifestFile.getParent(), (String)i.next()));
		}
		return absList;
	}
	
	/**
	 * With ant set, every ".jar" in the path becomes ".export.xml", so "lib/Core.jar" resolves to
	 * "lib/Core.export.xml" beside the manifest.
	 */
	ArrayList getDependencies(boolean ant)
	{
		ArrayList l = (ArrayList) categories.get("exports");
		if(l == null)
			return new ArrayList();
		ArrayList absList = new ArrayList();
		for(Iterator i = l.iterator(); i.hasNext();)
		{
			String file = (String)i.next();
			if(ant)
			{
				file = file.replace(".jar", ".export.xml");
			}
			absList.add(new File(manifestFile.getParent(), file));
		}
		return absList;
	}

	/**
	 * Writes ISO-8859-1 XML indented four spaces, opening with a generated-file comment; every
	 * element carries its value in a name attribute, which startElement requires when reading
	 * back.
	 */
	void write(OutputStream stream) throws IOException
	{
		try
		{
			StreamResult streamResult = new StreamResult(new OutputStreamWriter(stream, "ISO-8859-1"));
			SAXTransformerFactory tf = (SAXTransformerFactory) SAXTransformerFactory.newInstance();
			tf.setAttribute("indent-number", new Integer(4));
			TransformerHandler hd = tf.newTransformerHandler();
			Transformer serializer = hd.getTransformer();
			serializer.setOutputProperty(OutputKeys.ENCODING,"ISO-8859-1");
			serializer.setOutputProperty(OutputKeys.INDENT,"yes");
			hd.setResult(streamResult);
			hd.startDocument();
			
			String comment = Util.subst(Resources.get("InfoGenerated"), " ");
			hd.comment(comment.toCharArray(), 0, comment.length());

			AttributesImpl atts = new AttributesImpl();
			atts.addAttribute("", "", "name", "CDATA", componentName);
			hd.startElement("", "", "component", atts);
			
			for(Iterator i = categories.keySet().iterator(); i.hasNext();)
			{
				String category = (String) i.next();
				// The attribute object is reused, so it is cleared before each element.
				atts.clear();
				atts.addAttribute("", "", "name", "CDATA", category);
				hd.startElement("", "", "category", atts);
				
				ArrayList l = (ArrayList) categories.get(category);
				for(Iterator j = l.iterator(); j.hasNext();)
				{
					String file = (String) j.next();
					atts.clear();
					atts.addAttribute("", "", "name", "CDATA", file);
					hd.startElement("", "", "file", atts);
					hd.endElement("", "", "file");
				}
				hd.endElement("", "", "category");
			}
			hd.endElement("", "", "component");
			hd.endDocument();
		}
		catch(SAXException ex)
		{
			throw new IOException(ex.toString());
		}
		catch(TransformerConfigurationException ex)
		{
			throw new IOException(ex.toString());
		}
	}
	
	/**
	 * Every element must have a name attribute or parsing fails. File names go into the list
	 * opened by the latest category element; other element names are ignored.
	 */
	public void startElement(String uri, String name, String qName, Attributes atts) throws SAXException
	{
		int i;
		String n;
		
		if((i = atts.getIndex("name")) == -1)
			throw new SAXException("invalid manifest");
		n = atts.getValue(i);
		if(qName.equals("component"))
		{
			componentName = n;
		}
		else if(qName.equals("category"))
		{
			currentCategoryFiles = new ArrayList();
			currentCategory = n;
		}
		else if(qName.equals("file"))
		{
			currentCategoryFiles.add(n);
		}
	}
	
	public void endElement(String uri, String name, String qName) throws SAXException
	{
		// A later category with the same name replaces the earlier list.
		if(qName.equals("category"))
		{
			categories.put(currentCategory, currentCategoryFiles);
			currentCategoryFiles = null;
		}
	}
}

/*
 * Tests the XML pull-parser helpers on a small document with a declaration, a comment, attributes,
 * and nested and empty tags. Most helpers take a tag to start from and a boundary tag that stops
 * the search. They return null or false when the target is not reached first, and leave the parser
 * where the search ended. The writing helpers copy attributes and text onto an XmlSerializer.
 */
package com.elrevio.deliveryalarm.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.util.Xml;

import java.io.StringReader;
import java.io.StringWriter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlSerializer;

@RunWith(RobolectricTestRunner.class)
public class XMLUtilTest {
	/**
	 * The second item mixes text with a child tag, and the first item's text has spaces around it,
	 * so trimming and stopping mid-text can both be checked.
	 */
	private static final String DOC = "<?xml version='1.0'?><!-- orders --><res><head x='1' y='2'/>"
			+ "<body><item>  first </item><item>sec<b/>ond</item><empty/></body><tail>last</tail></res>";

	private static XmlPullParser Parser(String sXml) throws Exception {
		XmlPullParser parser = Xml.newPullParser();
		parser.setInput(new StringReader(sXml));
		return parser;
	}

	@Test
	public void readsTagsAttributesAndTextAndWritesThemBack() throws Exception {
		XmlPullParser parser = Parser(DOC);
		// The declaration and the comment are skipped, and the root tag's name comes back.
		assertEquals("res", XMLUtil.GetFirstTag(parser));

		// Moves to head inside res; tail is where the search would stop, and res bounds it.
		assertTrue(XMLUtil.GotoTag(parser, "res/head", "tail", "res"));
		ContentValues values = new ContentValues();
		assertTrue(XMLUtil.GetAttributes(parser, new String[] { "x", "y" }, values, true));
		assertEquals("2", values.getAsString("y"));

		StringWriter writer = new StringWriter();
		XmlSerializer serializer = Xml.newSerializer();
		serializer.setOutput(writer);
		serializer.startTag(null, "copy");
		assertTrue(XMLUtil.CopyAttributes(parser, serializer));
		// With a null first name, the text goes into the tag already open, copy, which is then
		// closed; the serializer escapes "a<b".
		assertTrue(XMLUtil.saveFirstTextNodeData(serializer, null, "copy", "a<b"));
		// With a name given, the helper opens and closes its own tag around the text.
		assertTrue(XMLUtil.saveFirstTextNodeData(serializer, "more", "more", "c"));
		serializer.flush();
		assertEquals("<copy x=\"1\" y=\"2\">a&lt;b</copy><more>c</more>", writer.toString());

		assertEquals("body", XMLUtil.GetNextTagUntilBoundary(parser, "head", "res"));
		assertEquals("item", XMLUtil.GetNextTagUntilBoundary(parser, "body", "body"));
		// Text is trimmed, so "  first " gives "first".
		assertEquals("first", XMLUtil.GetTextNodeData(parser));
		assertTrue(XMLUtil.GotoTag(parser, "item", "tail", "body"));
		// Text is read only up to the child tag b, so "sec<b/>ond" gives "sec".
		assertEquals("sec", XMLUtil.GetTextNodeDataUntilBoundary(parser, "item", "body"));
		assertTrue(XMLUtil.GotoTag(parser, "empty", "tail", "body"));
		// An empty tag has no text and gives null.
		assertNull(XMLUtil.GetTextNodeData(parser));
		assertEquals("last", XMLUtil.GetFirstTextNodeData(parser));
	}

	@Test
	public void searchesStopAtTheirBoundaries() throws Exception {
		XmlPullParser parser = Parser(DOC);
		// The search halts at body, its stop tag, and leaves the parser there.
		assertFalse(XMLUtil.GotoTag(parser, "tail", "body", "res"));
		assertEquals("body", parser.getName());
		assertFalse(XMLUtil.GotoTag(parser, "tail", "none", "body"));
		// After the failed search inside body, later searches bounded by body find nothing and
		// return null.
		assertNull(XMLUtil.GetNextTagUntilBoundary(parser, null, "body"));
		assertNull(XMLUtil.GetTextNodeDataUntilBoundary(parser, null, "body"));
	}

	@Test
	public void textUntilBoundaryKeepsCdataSections() throws Exception {
		XmlPullParser parser = Parser("<res><item>a <![CDATA[<b> & c]]> d</item></res>");
		assertTrue(XMLUtil.GotoTag(parser, "item", "none", "res"));

		// Text and CDATA pieces are joined in order, so "a ", "<b> & c" and " d" give "a <b> & c
		// d", with the CDATA content left unescaped.
		assertEquals("a <b> & c d", XMLUtil.GetTextNodeDataUntilBoundary(parser, "item", "res"));
	}

	@Test
	public void attributesNeedAllOrAnyOfTheNames() throws Exception {
		XmlPullParser parser = Parser(DOC);
		assertTrue(XMLUtil.GotoTag(parser, "head", "body", "res"));
		ContentValues values = new ContentValues();
		values.put("stale", 1);

		// With true every name must be present, so x without z fails; with false, one present name
		// is enough.
		assertFalse(XMLUtil.GetAttributes(parser, new String[] { "x", "z" }, values, true));
		assertTrue(XMLUtil.GetAttributes(parser, new String[] { "x", "z" }, values, false));
		// The key put before the calls does not survive them.
		assertFalse(values.containsKey("stale"));
		// Names match case-sensitively, so X does not find x.
		assertFalse(XMLUtil.GetAttributes(parser, new String[] { "X" }, values, false));
	}

	@Test
	public void brokenOrMissingInputGivesNull() throws Exception {
		assertNull(XMLUtil.GetFirstTag(null));
		assertNull(XMLUtil.GetNextTagUntilBoundary(null, null, "res"));
		assertNull(XMLUtil.GetFirstTag(Parser("no tags <")));
		// The mismatched end tag makes parsing fail, and the helper returns null.
		assertNull(XMLUtil.GetFirstTextNodeData(Parser("<a><b></a>")));
		// With nothing to copy, the call still reports true.
		assertTrue(XMLUtil.CopyAttributes(null, null));
		XmlSerializer serializer = Xml.newSerializer();
		serializer.setOutput(new StringWriter());
		serializer.startTag(null, "a");
		// Closing b while a is open makes the serializer refuse, which the helper reports as
		// false.
		assertFalse(XMLUtil.saveFirstTextNodeData(serializer, null, "b", "text"));
	}
}

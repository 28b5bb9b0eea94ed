/*
 * Builds BookInfo records from XML bytes. parse loads the whole document into a DOM and finds
 * every bookinfo element. It hands each one to the constructor, which copies the text of known
 * child elements into public fields. Any child element that is missing leaves its field null or 0.
 */
package app.book2;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPathExpressionException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class BookInfo {

	public String title, author, year, description, version;
	public int buildVersion;
	public String language;
	public int bookNumber;

	/**
	 * Only direct element children are read. Text, comments and unknown tags are skipped, and a
	 * repeated tag overwrites the earlier value.
	 */
	public BookInfo(Node node) {
		NodeList nl = node.getChildNodes();
		for (int i = 0; i < nl.getLength(); i++) {
			Node n = nl.item(i);
			if (n.getNodeType() == Node.ELEMENT_NODE) {
				Element element = (Element) n;
				if ("title".equals(element.getTagName())) {
					title = element.getTextContent();
				} else if ("author".equals(element.getTagName())) {
					author = element.getTextContent();
				} else if ("year".equals(element.getTagName())) {
					year = element.getTextContent();
				} else if ("description".equals(element.getTagName())) {
					description = element.getTextContent();
				} else if ("version".equals(element.getTagName())) {
					version = element.getTextContent();
				} else if ("buildVersion".equals(element.getTagName())) {
					// Integer.parseInt throws NumberFormatException for text that is not a plain
					// integer, including padded text such as " 3". That exception aborts the whole
					// parse call.
					buildVersion = Integer.parseInt(element.getTextContent());
				} else if ("language".equals(element.getTagName())) {
					language = element.getTextContent();
				} else if ("booknumber".equals(element.getTagName())) {
					bookNumber = Integer.parseInt(element.getTextContent());
				}
			}
		}
	}
	
	public static ArrayList<BookInfo> parse(byte[] data) throws XPathExpressionException, ParserConfigurationException, SAXException, IOException {
		ByteArrayInputStream bis = new ByteArrayInputStream(data);	
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
    DocumentBuilder db = dbf.newDocumentBuilder();
    Document doc = db.parse(bis);
    // normalize merges adjacent text nodes and drops empty ones throughout the tree before
    // elements are searched.
    doc.getDocumentElement().normalize();
    ArrayList<BookInfo> bookInfoList = new ArrayList<BookInfo>();
    // getElementsByTagName matches at any depth and returns elements in document order, so the
    // list keeps the file's order. A document with no bookinfo element yields an empty list.
    NodeList list = doc.getElementsByTagName("bookinfo");

		for (int i = 0; i < list.getLength(); i++) {
			Node node = list.item(i);
			bookInfoList.add(new BookInfo(node));
		}
		return bookInfoList;
	}

	@Override
	public String toString() {
		// Lists title, author, year, bookNumber, version and language; description and
		// buildVersion are not included.
		StringBuilder sb = new StringBuilder();
		sb.append("[BookInfoNode] title: ");
		sb.append(title);
		sb.append(" author: ");
		sb.append(author);	
		sb.append(" year: ");
		sb.append(year);
		sb.append(" bookNumber: ");
		sb.append(bookNumber);
		sb.append(" version: ");
		sb.append(version);
		sb.append(" language: ");
		sb.append(language);
		return sb.toString();
	}

}

/*
 * Converts between flat XML and name/value data. toXml writes each pair as a child element of an
 * <xml> root. doXMLParse reads the root's direct children back into a map, and hands any child
 * that has nested elements to getChildrenText, which rebuilds that subtree as a string
 * recursively.
 */
package com.minetia.minni.utils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/** xmldom解析
 * 
 */
public class XmlUtil {
	
	/**list转换成xml
	 * @param params
	 * @return
	 */
	public static String toXml(List<NameValuePair> params) {
		// Each pair becomes one element named after the pair, so name "a" with value "1" gives
		// <xml><a>1</a></xml>, and an empty list gives <xml></xml>.
		StringBuilder xml = new StringBuilder();
		xml.append("<xml>");
		for (int i = 0; i < params.size(); i++) {
			xml.append("<" + params.get(i).getName() + ">");
			xml.append(params.get(i).getValue());
			xml.append("</" + params.get(i).getName() + ">");
		}
		xml.append("</xml>");

		return xml.toString();
	}
	
	
	/** *@说明 解析xml,返回第一级元素键值对。如果第一级元素有子节点，则此节点的值是子节点的xml数据。 
	 * @param strxml
	 * @return
	 * @throws Exception */
	@SuppressWarnings("unchecked")
	public static Map doXMLParse(String strxml) throws Exception {
		// Null or empty input returns null rather than an empty map, so callers must check for
		// null.
		if (null == strxml || "".equals(strxml)) {
			return null;
		}
		Map m = new HashMap();
		InputStream in = new ByteArrayInputStream(strxml.getBytes());
		SAXBuilder builder = new SAXBuilder();
		// 外部实体一律解析为空内容
		builder.setEntityResolver(new EntityResolver() {
			@Override
			public InputSource resolveEntity(String publicId, String systemId) throws SAXException, IOException {
				return new InputSource(new StringReader(""));
			}
		});
		Document doc = builder.build(in);
		Element root = doc.getRootElement();
		List list = root.getChildren();
		Iterator it = list.iterator();
		while (it.hasNext()) {
			Element e = (Element) it.next();
			String k = e.getName();
			String v;
			List children = e.getChildren();
			if (children.isEmpty()) {
				// A leaf element maps to its whitespace-normalized text; a repeated element name
				// keeps only the last value because put overwrites.
				v = e.getTextNormalize();
			} else {
				v = getChildrenText(children);
			}
			m.put(k, v);
		}
		in.close();
		return m;
	}

	// 获取子节点的xml
	@SuppressWarnings("unchecked")
	public static String getChildrenText(List children) {
		// Each element's own normalized text is written after its rebuilt children and attributes
		// are dropped, so <a>x<b>1</b></a> comes back as <a><b>1</b>x</a>. An empty list gives an
		// empty string.
		StringBuffer sb = new StringBuffer();
		if (!children.isEmpty()) {
			Iterator it = children.iterator();
			while (it.hasNext()) {
				Element e = (Element) it.next();
				String name = e.getName();
				String value = e.getTextNormalize();
				List list = e.getChildren();
				sb.append("<" + name + ">");
				if (!list.isEmpty()) {
					sb.append(getChildrenText(list));
				}
				sb.append(value);
				sb.append("</" + name + ">");
			}
		}
		return sb.toString();
	}
	
}

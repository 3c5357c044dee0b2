/*
 * Turns layout XML files into LayoutRoot trees and caches each root by the file's absolute path
 * and modification time, so getLayout rereads a file only when its time changes. getLayout prefers
 * the configured file over the shipped one and parses it. fill then walks the elements
 * recursively: attributes become part properties, part elements become child LayoutParts, and
 * macro elements are serialized back to text and handed to Macro.getMacro. Both maps are read and
 * written only inside the synchronized getLayout.
 */
package mellevex.layout.cache;

import mellevex.exception.IMException;
import mellevex.imsession.IMEnv;
import mellevex.imsession.IMSession;
import mellevex.layout.LayoutPart;
import mellevex.layout.LayoutRoot;
import mellevex.layout.macro.Macro;
import mellevex.util.Helper;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

import java.io.File;
import java.io.StringWriter;
import java.util.HashMap;
import java.util.Map;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

/**
 * Reads layout files into LayoutRoots, once per file, again when the file has changed.
 * A layout is &lt;layout table="..."&gt; holding &lt;part ...&gt; and &lt;macro ...&gt; elements.
 */
public class LayoutCache
{
  /**
   * Both maps are keyed by absolute file path; s_modified keeps the lastModified value the cached
   * root was read at.
   */
  private static final Map<String, LayoutRoot> s_layouts = new HashMap<String, LayoutRoot>();
  private static final Map<String, Long> s_modified = new HashMap<String, Long>();

  /** The folder of the configured layouts of a (short) layout type. */
  public static String getXmlDir(String shortType) {
    return IMEnv.getEnv("CONF") + "/layouts/" + shortType;
  }

  public static LayoutRoot getSystemLayout(IMSession session, String type) throws IMException {
    return getLayout(session, type, "system");
  }

  /**
   * The layout CONF/layouts/&lt;shortType&gt;/&lt;name&gt;.xml, else the one shipped under
   * CLASSES_HOME/mellevex/layout/config/&lt;type&gt;/&lt;name&gt;.xml; null when neither exists.
   */
  public static synchronized LayoutRoot getLayout(IMSession session, String type, String name) throws IMException {
    // The configured folder uses the short type and the shipped folder the full type; for example,
    // type "a.b" looks in layouts/a, then in config/a.b.
    File file = new File(getXmlDir(LayoutPart.getShortLayoutType(type)) + "/" + name + ".xml");
    if (!file.isFile()) file = new File(IMEnv.getEnv("CLASSES_HOME") + "/mellevex/layout/config/" + type + "/" + name + ".xml");
    if (!file.isFile()) return null;
    String key = file.getAbsolutePath();
    Long modified = Long.valueOf(file.lastModified());
    // Any change in file time, even to an older one, misses the cache.
    if (s_layouts.containsKey(key) && modified.equals(s_modified.get(key))) return s_layouts.get(key);

    Helper.DEBUG("LayoutCache.getLayout", "reading " + key);
    LayoutRoot root = new LayoutRoot(type);
    try {
      Element el = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file).getDocumentElement();
      // This is caught below and rethrown with the file path in front of the message.
      if (!"layout".equals(el.getNodeName())) throw new IMException("root element is not <layout>");
      fill(root, el);
    } catch (IMException e) {
      throw new IMException("LayoutCache: layout " + key + ": " + e.getMessage());
    } catch (Exception e) {
      throw new IMException("LayoutCache: layout " + key + " could not be read: " + Helper.toString(e));
    }
    // The maps are only updated after a complete parse, so a failed read keeps any older entry and
    // the file is read again on the next call.
    s_layouts.put(key, root);
    s_modified.put(key, modified);
    return root;
  }

  /** Copies the element's attributes into the part and builds its children. */
  private static void fill(LayoutPart part, Element el) throws Exception {
    NamedNodeMap attrs = el.getAttributes();
    for (int i = 0; i < attrs.getLength(); i++) {
      // Every attribute becomes a property, including the root's table and a part's id, type or
      // records.
      part.setProperty(attrs.item(i).getNodeName(), attrs.item(i).getNodeValue());
    }
    for (Node n = el.getFirstChild(); n != null; n = n.getNextSibling()) {
      // Text, comments and whitespace between elements are skipped.
      if (n.getNodeType() != Node.ELEMENT_NODE) continue;
      if ("part".equals(n.getNodeName())) {
        LayoutPart child = new LayoutPart(part);
        // The child is filled before it is added, so nested parts are built depth first.
        fill(child, (Element) n);
        part.m_children.add(child);
      } else if ("macro".equals(n.getNodeName())) {
        Transformer t = TransformerFactory.newInstance().newTransformer();
        t.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
        StringWriter sw = new StringWriter();
        t.transform(new DOMSource(n), new StreamResult(sw));
        // The macro element is serialized without an XML declaration and passed along with the
        // children built so far and the part that holds it.
        Macro.getMacro(sw.toString(), part.m_children, part);
      } else {
        // Any element other than part or macro fails the whole layout.
        throw new IMException("unknown element <" + n.getNodeName() + ">");
      }
    }
  }
}

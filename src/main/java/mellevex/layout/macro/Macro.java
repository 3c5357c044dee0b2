package mellevex.layout.macro;

import mellevex.exception.IMException;
import mellevex.layout.LayoutPart;
import mellevex.layout.datasource.LayoutDataSource;
import mellevex.util.Helper;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.NodeList;

import java.io.StringReader;
import java.util.List;
import javax.xml.parsers.DocumentBuilderFactory;
import org.xml.sax.InputSource;

/**
 * A part of a layout that renders itself. Macros are built from XML signatures of the form
 * &lt;macro name="X" key="value" .../&gt;.
 */
public abstract class Macro extends LayoutPart
{
  public Macro(LayoutPart parent)
  {
    super(parent);
  }

  /** Checks and stores the properties; throws IMException naming the class and id on a bad one. */
  public abstract void checkProperties() throws IMException;

  public abstract void init() throws IMException;

  public abstract String getHtml(String indent, String mode, LayoutDataSource ds, String fileServlet);

  /**
   * Builds a macro for each &lt;macro&gt; element of the signature and adds it to macros. The macro
   * named X is of class mellevex.layout.macro.input.XMacro, else mellevex.layout.macro.button.XMacro;
   * the element's attributes but name become its properties.
   */
  public static void getMacro(String signature, List macros, LayoutPart parent) throws IMException {
    NodeList nodes;
    try {
      nodes = DocumentBuilderFactory.newInstance().newDocumentBuilder()
          .parse(new InputSource(new StringReader("<macros>" + signature + "</macros>")))
          .getElementsByTagName("macro");
    } catch (Exception e) {
      throw new IMException("Macro.getMacro: invalid macro signature \"" + signature + "\": " + e.getMessage());
    }
    for (int i = 0; i < nodes.getLength(); i++) {
      Element el = (Element) nodes.item(i);
      String name = el.getAttribute("name");
      Class cls = null;
      for (String pkg : new String[] { "mellevex.layout.macro.input.", "mellevex.layout.macro.button." }) {
        try {
          cls = Class.forName(pkg + name + "Macro");
          break;
        } catch (ClassNotFoundException e) {
        }
      }
      if ((name.length() == 0) || (cls == null) || !Macro.class.isAssignableFrom(cls)) {
        throw new IMException("Macro.getMacro: unknown macro \"" + name + "\" in \"" + signature + "\"");
      }
      Macro macro;
      try {
        macro = (Macro) cls.getConstructor(LayoutPart.class).newInstance(parent);
      } catch (Exception e) {
        throw new IMException("Macro.getMacro: macro \"" + name + "\" could not be created: " + Helper.toString(e));
      }
      NamedNodeMap attrs = el.getAttributes();
      for (int j = 0; j < attrs.getLength(); j++) {
        if (!"name".equals(attrs.item(j).getNodeName())) macro.setProperty(attrs.item(j).getNodeName(), attrs.item(j).getNodeValue());
      }
      macro.checkProperties();
      macro.init();
      macros.add(macro);
    }
  }
}

/*
 * Renders print controls for a layout and can also print on the server while the page renders.
 * checkProperties reads and validates the macro's properties into fields, and getHtml later builds
 * the output from those fields. getHtml cannot work before checkProperties has run, because
 * m_printType is only set there. getHtml first checks that the print source exists: an admin file
 * for static content, or a cached "schPrint" layout for dynamic content. It then either prints
 * once per entry, tracked in the entry's m_wasPrinted set, or emits client and/or server print
 * links. Dynamic content also waits until every depending column has a value.
 */
package mellevex.layout.macro.button;

import mellevex.exception.IMException;
import mellevex.imsession.IMSession;
import mellevex.jsputil.AttachmentManager;
import mellevex.layout.LayoutPart;
import mellevex.layout.cache.LayoutCache;
import mellevex.layout.datasource.DBLDSEntry;
import mellevex.layout.datasource.DBLayoutDataSource;
import mellevex.layout.datasource.LayoutDataSource;
import mellevex.util.Helper;
import mellevex.util.JSHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

public class PrintButtonMacro extends ButtonMacro {
  protected static final String PRINTTYPE         = "printtype";
  protected static final String CONTENTTYPE       = "contenttype";
  protected static final String FILENAME          = "filename";
  protected static final String PREVIEW           = "preview";
  protected static final String AUTOMATIC         = "automatic";
  protected static final String DEPENDINGCOLIDS   = "dependingcolids";
  protected static final String DISPLAYBUTTON     = "displaybutton";

  public void init() throws IMException {
  }

  public void checkProperties() throws IMException {
    String ids = getID();
    // Prefixes the ID with a space so error messages read "...RecordButtonMacro id!", or end right
    // after the class name when there is no ID.
    ids = (ids==null)?"":(" "+ids);
    m_printType = getProperty(PRINTTYPE);
    if (m_printType == null) throw new IMException("Required property \"" + PRINTTYPE + "\" missing in RecordButtonMacro" + ids + "!");
    // Only these three exact, case-sensitive values pass. "client&server" later makes getHtml emit
    // both a client and a server control.
    if (!"client".equals(m_printType) && !"server".equals(m_printType) && !"client&server".equals(m_printType)) throw new IMException("Illegal value of property \"" + PRINTTYPE + "\": \"" + m_printType + "\" in RecordButtonMacro " + ids + "!");

    m_contentType = getProperty(CONTENTTYPE);
    if (m_contentType == null) throw new IMException("Required property \"" + CONTENTTYPE + "\" missing in RecordButtonMacro" + ids + "!");
    if (!"static".equals(m_contentType) && !"dynamic".equals(m_contentType)) throw new IMException("Illegal value of property \"" + CONTENTTYPE + "\": \"" + m_contentType + "\" in RecordButtonMacro " + ids + "!");

    m_fileName = getProperty(FILENAME);
    // Unlike the other required properties, an empty file name is rejected as well as a missing
    // one.
    if ((m_fileName==null) || "".equals(m_fileName)) throw new IMException("Required property \"" + FILENAME + "\" missing in RecordButtonMacro" + ids + "!");
    // The flags are switched on only by the exact value "yes". Any other value keeps the default
    // false.
    if ("yes".equals(getProperty(PREVIEW))) m_isPreview = true;
    if ("yes".equals(getProperty(AUTOMATIC))) m_isAutomatic = true;
    String sDisplayButton = getProperty(DISPLAYBUTTON);
    // A missing or empty value keeps the field default "auto". getHtml only acts on "auto" and
    // "always", so any other value never shows a reprint button.
    if ((sDisplayButton!=null) && !"".equals(sDisplayButton)) m_displayButton = sDisplayButton;

    String sDepCols = getProperty(DEPENDINGCOLIDS);
    if (sDepCols != null) {
      m_dependingColids = new ArrayList<String>();
      // StringTokenizer skips empty tokens, so "a;;b;" yields [a, b]. When the property is absent
      // the list stays null, and getHtml treats that as no dependencies.
      StringTokenizer st = new StringTokenizer(sDepCols, ";");
      while (st.hasMoreTokens()) {
        m_dependingColids.add(st.nextToken());
      }
    }
  }

  /**
   * Builds the server-print anchor for a static file. Without preview, it opens printServer.jsp in
   * a small 200x50 window and passes the static print URL as cPrintURL. With preview, it opens
   * printStatic.jsp directly with cPreview=yes at 1024x768.
   */
  private String putServerStaticButton(IMSession session) {
    StringBuffer buf = new StringBuffer(1024);
    if (m_isPreview == false) {
      String sPrintURL = "/scheduler/printStatic.jsp?cFileName=" + m_fileName + "&cPrintType=server";
      // The inner URL carries its own "?" and "&", so it is URL-encoded. Otherwise its cPrintType
      // would be read as a parameter of printServer.jsp.
      String sURL = "/scheduler/printServer.jsp?cPrintURL=" + Helper.URLEncode(sPrintURL);
      buf.append("<A HREF='#' onClick=\"window.open('" + sURL + "', 'printStatic', 'toolbar=no,location=no,status=no,menubar=no,scrollbars=yes,resizable=yes, width=200, height=50'); return false;\"> ");
    }
    else {
      String sPrintURL = "/scheduler/printStatic.jsp?cFileName=" + m_fileName + "&cPrintType=server";
      String sURL = sPrintURL + "&cPreview=yes";
      buf.append("<A HREF='#' onClick=\"window.open('" + sURL + "', 'printStatic', 'toolbar=no,location=no,status=no,menubar=no,scrollbars=yes,resizable=yes, width=1024, height=768'); return false;\"> ");
    }
    buf.append(JSHelper.getJsButton(session, "printServer", "Print on Server"));
    buf.append("</a>");
    return buf.toString();
  }

  private String putServerDynamicButton(IMSession session) {
    StringBuffer buf = new StringBuffer(1024);

    // Dynamic content is printed by posting the page's saveForm through doPopupSubmit. The call
    // passes 'server', the file name and a yes/no preview flag.
    buf.append("<A HREF=\"javascript:doPopupSubmit(self.document.saveForm,'Print','server','" + m_fileName + "','" + ((m_isPreview==true)?"yes":"no") + "');\"> ");
    buf.append(JSHelper.getJsButton(session, "printServer", "Print on Server"));
    buf.append("</a>");
    return buf.toString();
  }

  /**
   * Returns the HTML of this button.
   * @param prefix  a String printed as a prefix to the actual output.
   */
  public String getHtml(String prefix, String displayMode, LayoutDataSource curLSource, String oLabelClass) {
    StringBuffer resBuf = new StringBuffer(1024);
    DBLayoutDataSource dbldsCurLSource = (DBLayoutDataSource)curLSource;

    // If the source file or layout is absent, every mode ends in "Not Present" and no print or
    // link is produced.
    boolean isPresent = false;
    if ("static".equals(m_contentType)) {
      isPresent = (AttachmentManager.getAdminFile(m_fileName) != null);
    }
    else {
      try {
        isPresent = (LayoutCache.getLayout(curLSource.getSession(), "schPrint", m_fileName) != null);
      }
      catch (Throwable e) {
        // Any failure while loading the layout counts as absent, so the page still renders with
        // "Not Present" instead of failing.
        isPresent = false;
      }
    }
    if (isPresent == true) {
      // Starts as true, so a null or empty list counts as satisfied. The first null or empty
      // column value clears it and stops the scan.
      boolean bDependingColIDAvailable = true;
      if (m_dependingColids != null) {
        for (int i=0;i<m_dependingColids.size();i++) {
          String sValue = dbldsCurLSource.getValue(m_dependingColids.get(i));
          if ((sValue==null) || "".equals(sValue)) {
            bDependingColIDAvailable = false;
            break;
          }
        }
      }

      // Automatic mode prints during rendering, without a click.
      if (m_isAutomatic == true) {
        DBLDSEntry dbldsEntry = dbldsCurLSource.getEntry();

        if ("static".equals(m_contentType)) {
          // m_wasPrinted belongs to the current entry and is keyed by file name. A file is
          // therefore printed automatically at most once per entry, and later renders show
          // "Already printed".
          if (dbldsEntry.m_wasPrinted.contains(m_fileName) == false) {
            resBuf.append(prefix + "Printing on Server Done");
            String sPrintURL = "/scheduler/printStatic.jsp?cFileName=" + m_fileName + "&cPrintType=server";
            try {
              AttachmentManager.printHTML(sPrintURL, dbldsCurLSource.getSession(), null);
              // The name is recorded only after printHTML returns normally. If it throws, the
              // error is logged, nothing is recorded, and the next render tries to print again.
              dbldsEntry.m_wasPrinted.add(m_fileName);
            }
            catch (Throwable t) {
              Helper.ERRORLOG("PrintButtonMacro.getHtml", Helper.toString(t));
            }
          }
          else {
            resBuf.append(prefix + "Already printed");
            // "auto" offers a reprint button only once the file has already been printed.
            if ("auto".equals(m_displayButton)) {
              resBuf.append(putServerStaticButton(dbldsCurLSource.getSession()));
            }
          }
          // "always" adds the button on every render, including the one that just printed.
          if ("always".equals(m_displayButton)) {
            resBuf.append(putServerStaticButton(dbldsCurLSource.getSession()));
          }
        }
        else {
          // Only dynamic content waits for the depending columns. The static branch above prints
          // regardless of them.
          if (bDependingColIDAvailable == true) {
            if (dbldsEntry.m_wasPrinted.contains(m_fileName) == false) {
              resBuf.append(prefix + "Printing on Server Done");
              // The dynamic print URL targets the current request URI with cOp=Print and
              // cPrintOnly=yes. It passes the entry to printHTML, whereas the static branch passes
              // null.
              String sPrintURL = curLSource.getSession().request.getRequestURI() + "?cOp=Print&cFileName=" + m_fileName + "&cPrintType=server&cPrintOnly=yes";
              try {
                AttachmentManager.printHTML(sPrintURL, dbldsCurLSource.getSession(), dbldsCurLSource.getEntry());
                dbldsEntry.m_wasPrinted.add(m_fileName);
              }
              catch (Throwable t) {
                Helper.ERRORLOG("PrintButtonMacro.getHtml", Helper.toString(t));
              }
            }
            else {
              resBuf.append(prefix + "Already printed");
              if ("auto".equals(m_displayButton)) {
                resBuf.append(putServerDynamicButton(dbldsCurLSource.getSession()));
              }
            }
            if ("always".equals(m_displayButton)) {
              resBuf.append(putServerDynamicButton(dbldsCurLSource.getSession()));
            }
          }
          else {
            resBuf.append(prefix + "Waiting for Data");
          }
        }
      }
      else {
        // Manual mode. For "client&server", the client control comes first and the server control
        // is appended after it.
        if (m_printType.equals("client") || m_printType.equals("client&server")) {
          // While a depending column is empty, dynamic content shows the ".d" button image
          // labelled "Waiting for Data" instead of a link.
          if ((bDependingColIDAvailable == false) && "dynamic".equals(m_contentType)) {
            resBuf.append(JSHelper.getJsButton(curLSource.getSession(), "printWorkstation.d", "Waiting for Data"));
            resBuf.append("&nbsp;&nbsp;");
          }
          else {
            if ("static".equals(m_contentType)) {
              // cPrintType=client is the only difference from the server preview URL. The client
              // link opens in a 1024x768 window whether or not preview is set.
              String sURL = "/scheduler/printStatic.jsp?cFileName=" + m_fileName + "&cPrintType=client";
              if (m_isPreview == true) {
                sURL = sURL + "&cPreview=yes";
              }
              resBuf.append(prefix + "<A HREF='#' onClick=\"window.open('" + sURL + "', 'printStatic', 'toolbar=no,location=no,status=no,menubar=no,scrollbars=yes,resizable=yes, width=1024, height=768'); return false;\"> ");
            }
            else {
              resBuf.append(prefix + "<A HREF=\"javascript:doPopupSubmit(self.document.saveForm,'Print','client','" + m_fileName + "','" + ((m_isPreview==true)?"yes":"no") + "');\"> ");
            }
            resBuf.append(JSHelper.getJsButton(curLSource.getSession(), "printWorkstation", "Print on Client"));
            resBuf.append("</a>&nbsp;");
          }
        }
        if (m_printType.equals("server") || m_printType.equals("client&server")) {
          if ((bDependingColIDAvailable == false) && "dynamic".equals(m_contentType)) {
            resBuf.append(JSHelper.getJsButton(curLSource.getSession(), "printServer.d", "Waiting for Data"));
            resBuf.append("&nbsp;");
          }
          else {
            // Produces the same markup as putServerStaticButton, but with the prefix in front.
            if ("static".equals(m_contentType)) {
              if (m_isPreview == false) {
                String sPrintURL = "/scheduler/printStatic.jsp?cFileName=" + m_fileName + "&cPrintType=server";
                String sURL = "/scheduler/printServer.jsp?cPrintURL=" + Helper.URLEncode(sPrintURL);
                resBuf.append(prefix + "<A HREF='#' onClick=\"window.open('" + sURL + "', 'printStatic', 'toolbar=no,location=no,status=no,menubar=no,scrollbars=yes,resizable=yes, width=200, height=50'); return false;\"> ");
              }
              else {
                String sPrintURL = "/scheduler/printStatic.jsp?cFileName=" + m_fileName + "&cPrintType=server";
                String sURL = sPrintURL + "&cPreview=yes";
                resBuf.append(prefix + "<A HREF='#' onClick=\"window.open('" + sURL + "', 'printStatic', 'toolbar=no,location=no,status=no,menubar=no,scrollbars=yes,resizable=yes, width=1024, height=768'); return false;\"> ");
              }
            }
            else {
              resBuf.append(prefix + "<A HREF=\"javascript:doPopupSubmit(self.document.saveForm,'Print','server','" + m_fileName + "','" + ((m_isPreview==true)?"yes":"no") + "');\"> ");
            }
            resBuf.append(JSHelper.getJsButton(curLSource.getSession(), "printServer", "Print on Server"));
            resBuf.append("</a>");
          }
        }
      }
    }
    else {
      // Shown when the existence check at the top of getHtml failed.
      resBuf.append(prefix + "Not Present" + "&nbsp;");
    }
    return resBuf.toString();
  }

  // ** Constructors & initialisation

  public PrintButtonMacro(LayoutPart parent) {
    super(parent);
  }

  // ** local fields

  private String  m_printType;
  /**
   * Holds "static" or "dynamic" once checkProperties has run. It decides between an admin file and
   * a "schPrint" layout as the print source.
   */
  private String  m_contentType;
  private String  m_fileName;
  private boolean m_isPreview = false;
  private boolean m_isAutomatic = false;
  /**
   * Read only in automatic mode to decide when a reprint button accompanies the status text.
   */
  private String  m_displayButton = "auto";
  /**
   * Column IDs that must all have non-empty values before dynamic content is printed or linked.
   */
  private List<String> m_dependingColids = null;
}

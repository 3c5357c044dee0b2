package mellevex.layout.macro.input;

import mellevex.exception.IMException;
import mellevex.imsession.IMEnv;
import mellevex.imtables.IMFieldManager;
import mellevex.layout.LayoutPart;
import mellevex.layout.datasource.DBLayoutDataSource;
import mellevex.layout.datasource.FieldPointer;
import mellevex.layout.datasource.LayoutDataSource;
import mellevex.layout.macro.Macro;
import mellevex.types.IMType;
import mellevex.util.Helper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;

/**
 * Input macro for one database column named by the "content" property, given as "colid" or
 * "table_colid". It renders through the column's IMType. If the colid's type configuration names a
 * generic macro, rendering is delegated to that slave macro instead.
 */
public class GenericDBInputMacro extends InputMacro
{
  /**
   *  The inputLength property indicates the size of the input field generated
   *  for an input field. Its value should be numeric.
   */
  public static final String INPUTLENGTH = "inputLength";

  /**
   *  The maxValueLength property indicates the maximum length of the input of an input field.
   *  Its value should be numeric.
   */
  public static final String MAXVALUELENGTH = "maxValueLength";

  /**
   *  This property of the type configuration of a colid points to a generic macro,
   *  which is then used to generate the HTML code of the field.
   */
  public static final String MACROTYPE = "genericMacro";


  /**
   * These properties describe this macro's own column, so they are never copied onto the slave
   * macro, which keeps its own values for these keys.
   */
  private static final Set<String> DONTMERGEPROPS = new HashSet<String>();
  static {
    DONTMERGEPROPS.add("content");
    DONTMERGEPROPS.add("VR");
    DONTMERGEPROPS.add("type");
    DONTMERGEPROPS.add("subtype");
  }

  /**
   * The table name of the field represented by this macro.
   */
  protected String m_sTableName;
  /**
   * The columnid of the field represented by this macro.
   */
  protected String m_sColid;
  /**
   * The database name of the field represented by this macro.
   */
  protected String m_sDbName;
  /**
   * The type of the field represented by this macro.
   */
  protected IMType m_colType;

  /**
   * Indicates if this macro should refresh the page when its value changes.
   */
  protected boolean m_bshouldRefresh = false;


  /**
   * Reads the genericMacro entry from the colid's .cfg file, using two candidate paths under CONF
   * and CLASSES_HOME. Returns "" when no macro is configured.
   */
  private String getMacroSignature() {
    return IMEnv.getConfigProperties(IMEnv.getEnv("CONF") + "/types/" + m_sColid + ".cfg", IMEnv.getEnv("CLASSES_HOME") + "/mellevex/types/config/" + m_sColid + ".cfg").getProperty(MACROTYPE, "");
  }


  /**
   * The signature of the slave macro currently in use.
   */
  private String m_sMacroSignature = "";

  /**
   * The macro used to generate the HTML code for this InputMacro instance.<br>
   * If null, a normal type input field will be generated.
   */
  private InputMacro m_mSlaveMacro = null;

  /**
   * Rebuilds the slave macro whenever the configured macro signature has changed.
   */
  private synchronized void syncMacro() throws IMException {
    // A macro nested inside another Macro never delegates and always renders the plain type field.
    if (m_parent instanceof Macro) {	// the InputMacro is part of a Macro
      // in this case we don't call getMacro()
      m_mSlaveMacro = null;
      return;
    }
    String currentSignature = getMacroSignature();
    if (currentSignature.length() > 0) {
      Helper.DEBUG("GenericDBInputMacro", "currentSignature: " + currentSignature);
    }
    // The slave is rebuilt only when the signature differs from the last one seen. A changed .cfg
    // therefore takes effect on the next render without rebuilding on every call. The stored
    // signature starts as "", so without configuration nothing is ever built.
    if (!m_sMacroSignature.equals(currentSignature)) {
      m_sMacroSignature = currentSignature;
      // try to create the slave macro
      if ("".equals(currentSignature)) {
        // SlaveMacro should be null, to indicate default case
        m_mSlaveMacro = null;
      } else {
        List macros = new ArrayList();
        try {
          // getMacro fills the list, but only the first macro it produces is used. That macro must
          // be an InputMacro or the cast below fails.
          Macro.getMacro(currentSignature, macros, this);
        } catch (IMException ie) {
          throw new IMException("The configuration for colid " + m_sColid + " generated the macro \"" + currentSignature + "\" causing: " + ie.getMessage());
        }
        m_mSlaveMacro = (InputMacro) macros.get(0);
        // merge relevant parent properties with the slave macro
        for (Enumeration enumer = this.properties.keys(); enumer.hasMoreElements(); ) {
          String key = (String) enumer.nextElement();
          if (!DONTMERGEPROPS.contains(key)) {
            m_mSlaveMacro.setProperty(key, this.getProperty(key));
          }
        }
      }
    }
  }

  /**
   * Constructor - gets the parent LayoutPart.
   *
   * @param parent The parent LayoutPart
   */
  public GenericDBInputMacro(LayoutPart parent)
  {
    super(parent);
  }


  /**
   * Resolves table, colid, DBNAME and type from the properties. Throws IMException naming this
   * class and its id when any of them cannot be resolved.
   */
  public void checkProperties() throws IMException {
    // store the id value for further usage
    String id = getID();
    String postfix = (id == null) ? "" : " " + id;
    m_bshouldRefresh = "true".equals(getProperty(REFRESH));
    //
    //get the columnid from the "content" property
    //
    String content = getProperty("content");
    if (content == null) {
      throw new IMException("Required property \"content\" missing in " + getClass().getName() + postfix + "!");
    }
    //
    // check if the content may define the table
    //
    int pos = content.indexOf("_");
    // Without an underscore the content is the bare colid, and the table is inferred below.
    if (pos < 0) {
      m_sColid = content;
      m_sTableName = null;
    } else {
      // Only the first underscore splits, so "study_acc_no" gives table "study" and colid
      // "acc_no".
      m_sTableName = content.substring(0, pos);
      m_sColid = content.substring(pos + 1);
    }
    //
    // check the correctness of the colid
    //
    Set tNames = IMFieldManager.staticGetTableNames(m_sColid);
    if ((tNames == null) || (tNames.size() < 1)) throw new IMException("Unknown colid \"" + m_sColid + "\"  in " + getClass().getName() + postfix + "!");
    // Without an explicit table, the colid must belong to exactly one table. An ambiguous colid is
    // rejected rather than guessed.
    if (m_sTableName == null) {
      if (tNames.size() > 1) {
        throw new IMException("The field with colid \"" + m_sColid + "\" is present in multiple tables" +
                              "(" + Helper.array2String(tNames.toArray()) + ") in " + getClass().getName() + postfix + "!");
      } else {
        m_sTableName = (String) (tNames.iterator().next());
      }
    } else {
      if (!tNames.contains(m_sTableName)) {
        throw new IMException("Invalid tablename \"" + m_sTableName + "\" for colid \"" + m_sColid + "\" " +
                              "(valid ones are " + Helper.array2String(tNames.toArray()) + ") in " + getClass().getName() + postfix + "!");
      }
    }
    //
    // store the DBNAME of the field for further usage
    //
    m_sDbName = IMFieldManager.staticGetDbName(m_sColid);
    if ((m_sDbName == null) || (m_sDbName.length() == 0)) {
      throw new IMException("DBNAME for colid \"" + m_sColid + "\" could not be found in " + getClass().getName() + postfix + "!");
    }
    //
    // store the type of the field for further use
    //
    String vr = getProperty("VR");
    // An explicit VR property overrides the type registered for the colid.
    if (vr != null) {
      m_colType = IMType.getTypeFor(vr);
    } else {
      m_colType = IMType.getTypeForColid(m_sColid);
    }
    //
    // create the macro used to generate the HTML code for this InputMacro instance,
    // if the macro type has changed
    syncMacro();
  }

  /**
   *  This method will find out what value should be submitted to the database on save, giving
   *  the LayoutSource and the tablename and columnid.
   *  This method is made such that any subclasses can override it.
   */
  public String getValue(DBLayoutDataSource source)
  {
    return source.getValue(m_sTableName, m_sColid);
  }

  /**
   *  Returns whether the field is shown read-only for the given mode and data source.
   *  This method is made such that any subclasses can override it.
   */
  public boolean isReadOnly(String mode, DBLayoutDataSource source)
  {
    // The field is read-only in every mode except "editonly". In "editonly" it is also read-only
    // when the source marks the column as not editable.
    return (!mode.equals("editonly") || !source.isEditable(m_sTableName, m_sColid));
  }

  /**
   * Methode creates a list containing the properties that are given down to
   * the underlying field manager.
   */
  protected Properties getExtraPar() {
    Properties prop = new Properties();
    if (m_bshouldRefresh) {
      // Added only for refresh="true", so that a change resubmits saveForm through refresh().
      prop.setProperty("onChangeUrl", "javascript:refresh(self.document.saveForm, this);");
    }
    if (this.properties.containsKey(INPUTLENGTH)) {
      prop.setProperty(INPUTLENGTH, this.getProperty(INPUTLENGTH));
    }
    if (this.properties.containsKey(MAXVALUELENGTH)) {
      prop.setProperty(MAXVALUELENGTH, this.getProperty(MAXVALUELENGTH));
    }
    return prop;
  }

  /**
   *  This method returns an input field with initialization and javascript handling for the column specified by the subclass that invoked this method.
   */
  public String getHtml2(String indent, String mode, DBLayoutDataSource source, String fileServlet) {
    // syncMacro() is already called in checkProperties(), so if an exception
    // occurs here, we throw a runtime exception.
    try {
      // Re-checked on every render so that a changed type configuration takes effect. The checked
      // exception is wrapped because getHtml cannot declare it.
      syncMacro();
    } catch (IMException ie) {
      throw new RuntimeException(ie.getMessage());
    }
    if (m_mSlaveMacro == null) {
      String value = getValue(source);
      String formInputName = source.getFormInputName(m_sTableName, m_sColid);

      if (isReadOnly(mode, source)) { return m_colType.displayText(value); }
      try {
        return m_colType.inputField(formInputName, value, getExtraPar(), IMFieldManager.DEFAULTFIELDMANAGER, false, source.getSession());
      } catch (IOException e) {
        // An IOException is written into the page as text instead of propagating.
        return Helper.throwable2String(e);
      }
    } else {
      // The slave gets the same arguments, and this macro's own read-only check does not apply to
      // it.
      return m_mSlaveMacro.getHtml(indent, mode, source, fileServlet);
    }
  }


  /**
   *  This method returns an input field with initialization and javascript handling.
   *  It requires a DBLayoutDataSource.
   */
  public String getHtml(String indent, String mode, LayoutDataSource dsource, String fileServlet) {
    // getHtml2 needs table-aware access, so any other data source is rejected.
    if (!(dsource instanceof DBLayoutDataSource)) {
      throw new RuntimeException(getClass().getName() + " should be used with a DBLayoutDataSource.");
    }
    return getHtml2(indent, mode, (DBLayoutDataSource) dsource, fileServlet);
  }

  /**
   *  Initialises the macro instance. Does nothing.
   */
  public void init() throws IMException {}

    /**
     * Returns the class name of the CSS style to be used.
     */
    public String getStyleClass(String indent) {
        String ret = super.getStyleClass(indent);
        // A mandatory warning or error class from InputMacro takes precedence over the default
        // input style.
        if (ret.length() > 0) {
            return ret;
        } else {
            return "LayoutInput";
        }
    }

  protected String getFieldName() {
      return getFieldUIName(m_sColid);
  }

  protected String getValue(LayoutDataSource dsource) {
      return dsource.getValue(m_sTableName, m_sColid);
  }

  public FieldPointer getFieldPointer() {
      return new FieldPointer(m_sTableName, m_sColid);
  }


}

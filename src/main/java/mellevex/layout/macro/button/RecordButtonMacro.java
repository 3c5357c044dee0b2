/*
 * Renders add and delete record buttons, and carries out the matching record operation when the
 * form is submitted. getHtml encodes the operation and a FieldInstancePointer into a form input
 * name of the form "Record<oper>_<composed name>" passed to doSubmit. doRecordOperation expects
 * the same form in the cOp request parameter and decodes it back. It then adds or deletes records
 * on the data source's current entry and sets refresh hints on the request. checkProperties stores
 * the table and operation and resets a cached parent-table lookup that getHtml fills on first use.
 */
package mellevex.layout.macro.button;

import mellevex.exception.IMException;
import mellevex.imsession.IMSession;
import mellevex.imtables.IMBaseFieldManager;
import mellevex.layout.LayoutPart;
import mellevex.layout.datasource.DBLDSEntry;
import mellevex.layout.datasource.DBLDSRecord;
import mellevex.layout.datasource.DBLayoutDataSource;
import mellevex.layout.datasource.FieldInstancePointer;
import mellevex.layout.datasource.LayoutDataSource;
import mellevex.layout.datasource.RecordPointer;
import mellevex.util.Button;
import mellevex.util.Helper;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;

public class RecordButtonMacro extends ButtonMacro {
  protected static final String RECORDDESC      = "table";
  protected static final String EDITRECORDOPER  = "oper";
  protected static final String RECORDOPERADD   = "Add";
  protected static final String RECORDOPERDEL   = "Del";

  /**
   * The valid operations, shared by checkProperties for the property and by doRecordOperation for
   * the submitted cOp.
   */
  private static Set<String>      VALIDOPERSET  = new HashSet<String>();
  /**
   * Maps each operation to the image name of its button.
   */
  private static Properties       IMAGENAMES    = new Properties();

  static {
    VALIDOPERSET.add(RECORDOPERADD);
    VALIDOPERSET.add(RECORDOPERDEL);

    IMAGENAMES.setProperty(RECORDOPERADD, "recadd");
    IMAGENAMES.setProperty(RECORDOPERDEL, "recdelete");
  }

  public void init() throws IMException {
  }

  /**
   * Becomes true once the parent table has been resolved. checkProperties resets it so that a
   * changed table property is resolved again.
   */
  protected boolean isTableConnectionChecked = false;

  public void checkProperties() throws IMException {
    String ids = getID();
    ids = (ids==null)?"":(" "+ids);
    String sTableDesc = getProperty(RECORDDESC);
    if (sTableDesc == null) throw new IMException("Required property \"" + RECORDDESC + "\" missing in RecordButtonMacro" + ids + "!");
    m_sjoinedTable = sTableDesc;
    // Clearing the parent forces getHtml to look it up again from the new joined table.
    m_sparentTable = null;
    isTableConnectionChecked = false;

    m_soper = getProperty(EDITRECORDOPER);
    if (m_soper == null) throw new IMException("Required property \"" + EDITRECORDOPER + "\" missing in RecordButtonMacro" + ids + "!");
    // Only the exact, case-sensitive values "Add" and "Del" are accepted.
    if (!VALIDOPERSET.contains(m_soper)) throw new IMException("The property \"" + EDITRECORDOPER + "\" contains an invalid value (" + m_soper + "), valid values are " + Helper.array2String(VALIDOPERSET.toArray()));
  }

  /**
   * Returns the HTML of this button.
   * @param prefix  a String printed as a prefix to the actual output.
   */
  public String getHtml(String prefix, String displayMode, LayoutDataSource curLSource, String oLabelClass) {
    if (curLSource instanceof DBLayoutDataSource == false) throw new RuntimeException("GenericDBInputMacro should be used with a DBLayoutDataSource.");
    DBLayoutDataSource dbldsCurLSource = (DBLayoutDataSource)curLSource;

    // The parent lookup runs before the display-mode check, so an unresolvable table fails in
    // every mode. The flag stays false after such a failure, so each later render retries the
    // lookup.
    if (isTableConnectionChecked == false) {
      if (m_sparentTable == null) {
        m_sparentTable = dbldsCurLSource.getParentOf(m_sjoinedTable);
        if (m_sparentTable == null) throw new RuntimeException("Invalid value of property \"" + RECORDDESC + "\" (" + m_sjoinedTable + "), parent table could not be determined in AddRecordButtonMacro " + getID() + "!");
      }
      isTableConnectionChecked = true;  
    }

    // Only the "editonly" mode shows a button. Other modes get a non-breaking space.
    if (displayMode.equals("editonly") == false) return "&nbsp;";

    // For Add, the row ID is the parent table's current ID, meaning the record that will own the
    // new one. For Del, it is the joined table's ID, meaning the record to remove. The joined
    // table travels in the field slot, which doRecordOperation reads back as m_sfieldID.
    FieldInstancePointer fp = new FieldInstancePointer(m_sparentTable, dbldsCurLSource.getIDFieldVal(RECORDOPERADD.equals(m_soper)?m_sparentTable:m_sjoinedTable), m_sjoinedTable);
    String sFormInputName = "Record" + m_soper + "_" + DBLayoutDataSource.composeFormInputName(fp);

	StringBuffer resBuf = new StringBuffer(1024);
    resBuf.append(prefix + "<A HREF=\"javascript:doSubmit(self.document.saveForm,'" + sFormInputName + "');\" ");
    resBuf.append("onMouseOver=\"window.status='" + m_soper + " record'; return true\">");
    resBuf.append(Button.getJsButton(dbldsCurLSource.getSession(), IMAGENAMES.getProperty(m_soper), " alt=\\\"" + m_soper + " record\\\""));
    resBuf.append("</a>\n");
    return resBuf.toString();
  }

  // ** constructors and initialization

  public RecordButtonMacro(LayoutPart parent) {
    super(parent);
  }

  // ** local fields

  private String    m_sparentTable;
  private String    m_sjoinedTable;
  private String    m_soper;

  // ** Static methods

  public static boolean doRecordOperation(DBLayoutDataSource curLSource, IMSession curSession) {
    // cFIDColid names the column that receives each cID value when records are added.
    String  sOp = curSession.request.getParameter("cOp");
    String  sFIDColid = curSession.request.getParameter("cFIDColid");

    if ((sOp==null) || !sOp.startsWith("Record")) {
      Helper.DEBUG("RecordButtonMacro.doRecordOperation", "The parameter \"cOp\" does not seem to contain a valid operDescriptor. (0)");
      return false;
    }

    Helper.DEBUG("RecordButtonMacro.doRecordOperation", "oper=\"" + sOp + "\"");

    // Strips the six-character "Record" prefix. Operation names contain no '_', so the first '_'
    // ends the operation. For example, "Add_x_y" gives underscoreIndex=3.
    String  sOper = sOp.substring(6);
    int     underscoreIndex = sOper.indexOf('_');
    if (underscoreIndex < 0) {
      Helper.DEBUG("RecordButtonMacro.doRecordOperation", "The parameter \"cOp\" does not seem to contain a valid operDescriptor. (1)");
      return false;
    }
 
    // Everything after the first underscore is the composed pointer name produced by getHtml.
    FieldInstancePointer fp = DBLayoutDataSource.decomposeFormInputName(sOper.substring(underscoreIndex+1));
    Helper.DEBUG("RecordButtonMacro.doRecordOperation", "fp=\"" + fp + "\"");
    if (fp == null) {
      Helper.DEBUG("RecordButtonMacro.doRecordOperation", "The parameter \"cOp\" does not seem to contain a valid FieldPointer.");
      return false;
    }
    String  sTable = fp.m_stable;
    String  sIDFld = fp.m_srowID;
    String  sCurTable = fp.m_sfieldID;
    // The operation is cut out and validated only after the pointer has decoded. Either failure
    // returns false without changing the entry.
    sOper = sOper.substring(0, underscoreIndex);
    if (VALIDOPERSET.contains(sOper) == false) {
      Helper.DEBUG("RecordButtonMacro.doRecordOperation", "The parameter \"cOp\" contains an invalid operation \"" + sOper + "\"");
      return false;
    }

    DBLDSRecord     dbldsrParent = null;
    List<String[]>  alCommonFlds = null;
    DBLDSEntry      dbldsEntry = curLSource.getEntry();

    if (RECORDOPERDEL.equals(sOper)) {
      dbldsrParent = dbldsEntry.getRecord(sCurTable, sIDFld).getParent(); // The parent record has to be known before the deletion..
      // With no parent there are no common fields, so the final step sets no refreshingField.
      alCommonFlds = (dbldsrParent == null) ? new ArrayList<String[]>() : IMBaseFieldManager.getCommonFields(dbldsrParent.m_stable, sCurTable);
      dbldsEntry.getRecord(sCurTable, sIDFld).setDeleted();
      curSession.imRequest.setProperty("refreshType", "recDel");
      if (dbldsrParent != null) curSession.imRequest.setProperty("refreshingRecParent", new RecordPointer(dbldsrParent.m_stable, dbldsrParent.m_srowID).encode());
    }
    else {
      if (RECORDOPERADD.equals(sOper)) {
        curSession.imRequest.setProperty("refreshType", "recAdd");
        
        // For Add, the pointer's table and row ID identify the parent record, and sCurTable is the
        // table that the new records belong to.
        dbldsrParent = dbldsEntry.getRecord(sTable, sIDFld);
        curSession.imRequest.setProperty("refreshingRecParent", new RecordPointer(dbldsrParent.m_stable, dbldsrParent.m_srowID).encode());
        alCommonFlds = IMBaseFieldManager.getCommonFields(dbldsrParent.m_stable, sCurTable);
        Helper.DEBUG("RecordButtonMacro.doRecordOperation", " \"" + sOper + "\"");

        // Each cID value creates one record under the parent, with column sFIDColid set to that
        // value. For example, cID=[7,9] creates two records, and refreshingRecs holds two encoded
        // pointers.
        String  sValues[] = curSession.imRequest.getVals("cID");
        if ((sValues != null) && (sValues.length != 0)) {
          List<String> alNewIds = new ArrayList<String>();
          for (int i=0;i<sValues.length;i++) {
            DBLDSRecord dbldsrNew = dbldsEntry.addRecord(sCurTable, dbldsrParent);
            dbldsrNew.setValue(sFIDColid, sValues[i]);
            alNewIds.add(new RecordPointer(dbldsrNew.m_stable, dbldsrNew.m_srowID).encode());
          }
          dbldsrParent.setID(dbldsrParent.m_srowID);
          curSession.imRequest.setProperty("refreshingRecs", alNewIds.toArray(new String[0]));
        }
        else {
          // Without cID values a single record is added. refreshingRecs is then set to one encoded
          // pointer rather than an array.
          DBLDSRecord dbldsrNew = dbldsEntry.addRecord(sCurTable, dbldsrParent);
          curSession.imRequest.setProperty("refreshingRecs", new RecordPointer(dbldsrNew.m_stable, dbldsrNew.m_srowID).encode());
        }
      }
      else return false;
    }

    // The second element of the first common field names the parent field that the page should
    // refresh.
    if (alCommonFlds.size() > 0) {
      FieldInstancePointer refreshingField = new FieldInstancePointer(dbldsrParent.m_stable, dbldsrParent.m_srowID, alCommonFlds.get(0)[1]);
      curSession.imRequest.setProperty("refreshingField", DBLayoutDataSource.composeFormInputName(refreshingField));
    }

    return true;
  }
}

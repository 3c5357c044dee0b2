/*
 * Walks a list of data-source records one at a time for validator code. It reads and writes column
 * values of the current record and opens iterators over that record's children. A fresh iterator
 * sits before the first record (index -1), so next() must be called and return true before
 * getValue, getDBValue, setValue or getIterator, which otherwise throw. Each iterator may also
 * hold a one-record iterator over the parent record, returned by getParent(). Values missing from
 * a record are read from the database through the owning DBValidator.
 */
package mellevex.layout.validator;

import mellevex.layout.datasource.DBLDSRecord;
import mellevex.util.Helper;

import java.sql.SQLException;
import java.util.Arrays;
import java.util.List;

public class RecordIterator extends IMIterator {

	private List<DBLDSRecord> m_recList;
	RecordIterator m_parentRec = null;
	private int m_index;
	private DBValidator m_validator;

	/**
	 * Iterates the children named recordName of parentRec. The parent iterator wraps parentRec
	 * alone, and because that nested call passes null, it takes parentRec's own parent as its
	 * parent, so repeated getParent() calls climb the record tree.
	 */
	protected RecordIterator(DBValidator validator, DBLDSRecord parentRec, String recordName) {
		m_recList = parentRec.getChildList(recordName);
		m_index = -1;
		m_validator = validator;
		m_parentRec = new RecordIterator(validator, null, Arrays.asList(parentRec));
	}

	protected RecordIterator(DBValidator validator, DBLDSRecord initialRec, List<DBLDSRecord> recordList) {
		this.m_recList = recordList;
		this.m_index = -1;
		this.m_validator = validator;		
		// without a given parent, take the parent of the first record
		if (initialRec == null) {
			// If the list is null or empty, or the first record's parent cannot be read, the
			// exception is swallowed and initialRec stays null, so no parent iterator is made and
			// getParent() returns null.
			try {
				initialRec = recordList.get(0).getParent();
			} catch (Throwable e) {
			}
		}
		if (initialRec != null) {
			m_parentRec = new RecordIterator(validator, null, Arrays.asList(initialRec));

		}
	}

	@Override
	public IMIterator getParent() {
		return m_parentRec;
	}

	public boolean isEmpty() {
		if ((m_recList == null) || (m_recList.size() == 0)) return true;
		return false;
	}

	/** goes to next record */
	public boolean next() {
		if (isEmpty()) return false;
		// The index grows on every call, so once past the end every further call also returns
		// false.
		m_index++;
		return m_index < m_recList.size();
	}

	/** returns current value of the column, or its DB value if no current value is set */
	public String getValue(String colId) {
		if ((m_index < 0) || (m_index >= m_recList.size())) throw new RuntimeException("Invalid getValue call in validator, colid: " + colId);
                String res = m_recList.get(m_index).getCurrentValue(colId,null);
                // no current value: fall back to the DB value
                if(res == null) 
                {
                    try 
                    {
                        // If this database read fails, the error is only logged and the method
                        // returns null.
                        res = m_validator.getDBValue(m_recList.get(m_index), colId);
                    } 
                    catch (SQLException ex) 
                    {
                        Helper.DEBUG("DBValidator.getValue",Helper.toString(ex));
                    }
                }

		return res;
	}

	/** returns value from database */
	public String getDBValue(String colId) {
		if ((m_index < 0) || (m_index >= m_recList.size())) throw new RuntimeException("Invalid getDBValue call in validator, colid: " + colId);
		String val = "";
                try {
                    // A failed database read is logged and leaves the empty string as the result,
                    // unlike getValue, which returns null in that case.
                    val = m_validator.getDBValue(m_recList.get(m_index), colId);
                } catch (SQLException ex) {
                    Helper.DEBUG("EXCEPTION in DBValidator.getDBValue",Helper.toString(ex));
                }
                return val;
	}

	/** sets value of the current record */
	public void setValue(String colId, String value) {
		if ((m_index < 0) || (m_index >= m_recList.size())) throw new RuntimeException("Invalid getValue call in validator, colid: " + colId);
		m_recList.get(m_index).setValue(colId, value);
	}

	public RecordIterator getIterator(String recordName) {
		if ((m_index < 0) || (m_index >= m_recList.size())) throw new RuntimeException("Invalid getIterator call in validator, table name: " + recordName);
		return new RecordIterator(m_validator, m_recList.get(m_index), recordName);

	}

}

package mellevex.layout.validator;

import mellevex.imsession.IMEnv;
import mellevex.imtables.IMBaseFieldManager;
import mellevex.layout.datasource.DBLDSRecord;
import mellevex.layout.datasource.DBLayoutDataSource;
import mellevex.util.Helper;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Arrays;

public abstract class DBValidator extends Validator {

	/** value of the column in the database row of the record, null when there is no row */
	public String getDBValue(DBLDSRecord record, String colid) throws SQLException {
		if (record.m_srowID.startsWith("N")) return null;
		String idColid = IMBaseFieldManager.getIDColid(record.m_stable);
		String sql = "SELECT " + IMBaseFieldManager.staticGetDbName(colid) + " FROM " + record.m_stable
				+ " WHERE " + IMBaseFieldManager.staticGetDbName(idColid) + " = ?";
		Helper.DEBUG("DBValidator.getDBValue", sql + " [" + record.m_srowID + "]");
		try (PreparedStatement st = IMEnv.getDB().prepareStatement(sql)) {
			st.setString(1, record.m_srowID);
			try (ResultSet rs = st.executeQuery()) {
				return rs.next() ? rs.getString(1) : null;
			}
		}
	}

	public String getValue(String colid) {
		return ((DBLayoutDataSource) getDataSource()).getValue(colid);
	}

	/** iterator over the root record, or over the root's children of the table */
	public RecordIterator getIterator(String table) {
		DBLDSRecord root = ((DBLayoutDataSource) getDataSource()).getEntry().getRoot();
		if (root.m_stable.equals(table)) return new RecordIterator(this, null, Arrays.asList(root));
		return new RecordIterator(this, root, table);
	}

}

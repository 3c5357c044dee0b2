package mellevex.types.flag;

import mellevex.exception.IMException;
import mellevex.imsession.IMSession;
import mellevex.util.Helper;

import java.io.IOException;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;

/**
 * Day-of-week flag set. The internal value is a string of digits from 1 (Mon) to 7 (Sun); for
 * example, "135" means Mon, Wed, Fri.
 */
public class IMTypeod extends IMTypeFlag {

	private static Properties DAYS = new Properties();

	static {

		DAYS.setProperty("1", "Mon");
		DAYS.setProperty("2", "Tue");
		DAYS.setProperty("3", "Wed");
		DAYS.setProperty("4", "Thu");
		DAYS.setProperty("5", "Fri");
		DAYS.setProperty("6", "Sat");
		DAYS.setProperty("7", "Sun");
	}

	/**
	 * Checkbox order, also returned by enumValues.
	 */
	private static String[] DAY_ORDER = {"1", "2", "3", "4", "5", "6", "7"};

	private static final int INPUT_COLS = 3;

	public String displayLongText(String text) {
		/*
		 *        Displays the long representation of the text, meant for javascript display
		 *        Arguments:
		 *                        text - internal text to display
		 */

		if (null == text || 0 == text.length()) return("");

		String dayString = "";

		for (int i = 0; i < text.length(); i++) {
			// Characters without a day are skipped.
			String day = DAYS.getProperty(String.valueOf(text.charAt(i)));					
			if (null != day) dayString += "\n"+day;
		}

		// Drops the leading newline, so "17" gives "Mon\nSun".
		if (!"".equals(dayString)) dayString = dayString.substring(1);

		return (dayString);
	}

	public String displayText(String text) {
		/*
		 * Displays the text in the user-friendly representation instead of the internal one
		 * Arguments:
		 *                        text - internal text to display
		 */

		if (null == text || 0 == text.length()) return("");

		String dayString = "";

		for (int i = 0; i < text.length(); i++) {
			String day = DAYS.getProperty(String.valueOf(text.charAt(i)));					
			if (null != day) dayString += " ; "+day;
		}

		// Drops the leading " ; ", so "17" gives "Mon ; Sun".
		if (!"".equals(dayString)) dayString = dayString.substring(3);

		return (dayString);
	}

	public String input(String parameterName, String value,
			boolean action, IMSession session, Properties requestedParameters)
	throws IOException {
		/*
		 *        Returns the html code for accepting / displaying the text
		 *        Arguments:
		 *                        parameterName - parameter name
		 *                        value - default value
		 *                        action - javascript submission
		 *                        session - active IMSession
		 *                        requestedParameters - Properties with the requested parameters
		 */

		int rows = DAY_ORDER.length / INPUT_COLS + (DAY_ORDER.length % INPUT_COLS == 0 ? 0 : 1);

		// Seven days in three columns give three rows, and the last row holds a single cell.
		StringBuffer text = new StringBuffer("<table border=0 width=\"100%\">\n");

		String dtParameter = parameterName;
		if (dtParameter.startsWith("qi_")) dtParameter = dtParameter.substring(3);

		int i = 0;
		// Print out all days and check those that are in the field
		for (int row = 0; row < rows; row++) {

			text.append("<tr>\n");

			for (int col = 0; col < INPUT_COLS; col++) {

				if (i < DAY_ORDER.length) {
					text.append("<td>\n");

					try {

						// Equals i, since every earlier cell incremented it.
						int index = row * INPUT_COLS + col;
						String key = DAY_ORDER[index];
						String day = Helper.htmlEncode(DAYS.getProperty(key));
						// A day is checked if its digit occurs anywhere in value.
						String checked = (null == value ? "" : -1 == value.indexOf(key) ? "" : " CHECKED");
						text.append("<INPUT type=\"checkbox\" name=\"" + parameterName + "_r\" id=\"" + parameterName + i + "\" value=\"" + key + "\"" + checked + "> " + day + "\n");
						i++;

					} catch (Throwable e) {
						text.append("&nbsp;\n");
						Helper.DEBUG("IMTypeod::input", "Exception: " + Helper.toString(e));
					}
					text.append("</td>\n");
				}
			}

			text.append("</tr>\n");
		}
		text.append("</table>");

		text.append("<script language=javascript>var inputType_" + dtParameter + "=\"od\";</script>\n");

		return (text.toString());
	}

	/**
	 * Reads the checkboxes written by input, whose names must be "qi_" + value + "_r". Digits are
	 * joined in submission order and duplicates are kept. Nothing checked gives "".
	 */
	public String convertNewValue(HttpServletRequest request, String value)
	throws IMException {
		/*
		 *        Converts individual selected options to a single-valued string
		 *        Arguments:
		 *                        request - html parameters provided, containing the selected values
		 */

		String[] checked = request.getParameterValues("qi_"+value + "_r");

		StringBuffer days = new StringBuffer("");

		if(null != checked) {
			for (int c = 0; c < checked.length; c++) days.append(checked[c]);
		}

		return (days.toString());
	}

	/**
	 * Returns the shared array itself, so a caller's changes affect every instance.
	 */
	public String[] enumValues() {
		// Returns an array with the internal representation of possible string values for an enumerated field
		return (DAY_ORDER);
	}
}

package mellevex.types.flag;

import mellevex.filters.IMFilter;
import mellevex.filters.IMFilterSearch;
import mellevex.filters.IMFilterSearchSelect;
import mellevex.imsession.IMSession;
import mellevex.util.Helper;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Properties;

/**
 * User-rights flag set. The internal value is a string of one-character right codes, where "g"
 * means the group's rights are used.
 */
public class IMTypeur extends IMTypeFlag {

private static Properties RIGHTS = new Properties();

									   		 static {

												RIGHTS.setProperty("g", "Use Group Rights");
												RIGHTS.setProperty("A", "Admin");
												RIGHTS.setProperty("S", "Archive");
												RIGHTS.setProperty("B", "Billing access");
												RIGHTS.setProperty("Q", "Correction");
												RIGHTS.setProperty("D", "Delete");
												RIGHTS.setProperty("E", "Edit");
												RIGHTS.setProperty("F", "Forward/Export");
												RIGHTS.setProperty("O", "Open");
												RIGHTS.setProperty("R", "Report");
												RIGHTS.setProperty("T", "Transcribe");
												RIGHTS.setProperty("P", "DICOM Printing");
												RIGHTS.setProperty("H", "Scheduling");
												RIGHTS.setProperty("@", "Support");
											}

/**
 * "g" at index 0 is drawn separately by input. The grid and fullRight start at index 1.
 */
private static String[] RIGHT_ORDER = {"g", "A", "S", "B", "Q", "D", "E", "F", "O", "R", "T", "P", "H", "@"};

private static final int INPUT_COLS = 4;

public String displayLongText(String text) {
/*
 *        Displays the long representation of the text, meant for javascript display
 *        Arguments:
 *                        text - internal text to display
 */

          if (null == text || 0 == text.length()) return("");

          String rightString = "";
										
          for (int i = 0; i < text.length(); i++) {

							// Unknown codes are skipped, so "AE" gives "Admin\nEdit".
							String right = RIGHTS.getProperty(String.valueOf(text.charAt(i)));					
							if (null != right) rightString += "\n"+right;
		}

		  if (!"".equals(rightString)) rightString = rightString.substring(1);

return (rightString);
}

/**
 * Only selectType -20 gets an IMFilterSearch. Every other value gets an IMFilterSearchSelect.
 */
public IMFilter getFilter(int selectType) {
/*
         Returns an IMFilter type that can manage search requests for a user-defined type
         Arguments:
                      selectType - type of search
*/

		if (selectType == -20) return(new IMFilterSearch(selectType));

return (new IMFilterSearchSelect(selectType));
}

public String displayText(String text) {
/*
 *        Displays the text in the user-friendly representation instead of the internal one
 *        Arguments:
 *                        text - internal text to display
 */

          if (null == text) return("");

// Only "@" is shown differently, as "X", so "AE@" gives "AEX".
return (Helper.replace(text, "@", "X"));
}

public String input(String parameterName, String value,
                    boolean action, IMSession session, Properties requestedParameters)
                    throws IOException {
/*
 *        Returns the html code for accepting / displaying a set of properties
 *        Arguments:
 *                        parameterName - parameter name
 *                        value - default value
 *                        action - javascript submission	
 *                        session - active IMSession
 *                        requestedParameters - Properties with the requested parameters
 */

		  int rows = RIGHT_ORDER.length / INPUT_COLS + (RIGHT_ORDER.length % INPUT_COLS == 0 ? 0 : 1);
		  
		  StringBuffer tags = new StringBuffer("<table border=0 width=\"100%\">\n");

		  String more="";

		  // Editing is off on the chgroup.jsp page, which means no group checkbox, no script and
		  // no "@" right. value must not be null when editing is on.
		  boolean modify = (-1 == session.getDescribingURLString().indexOf("chgroup.jsp") ? true : false);

		// Print out group right
		  if(modify) {
                	String key = "g";
                	String group = Helper.htmlEncode(RIGHTS.getProperty(key));
                	String checked = (-1 == value.indexOf(key) ? "" : " CHECKED");

                	// A stored "g" renders every right checkbox disabled, matching what change()
                	// does once the box is ticked.
                	more = (-1 == value.indexOf(key) ? more : more+" DISABLED");

       		  	tags.append("<tr>\n<td>\n");
       		  	tags.append("<INPUT type=\"checkbox\" name=\""+parameterName + "_r\" value=\""+key+"\""+checked+" id=\"checker\" onclick=\"change()\"> "+group+"\n");
       		  	tags.append("</td>\n</tr>\n");
	 	}

		  int i = 0;
		  // Print out all rights and check those that are in the field
		for (int row=0; row < rows; row++) {

			tags.append("<tr>\n");

			for (int col=0; col < INPUT_COLS; col++) {

				tags.append("<td>\n");

				try {

					// The +1 skips "g". With 13 rights in 4 columns, the last three indices run
					// past the end, and the exception writes an empty cell.
					String key = RIGHT_ORDER[row * INPUT_COLS + col+1];
					String right = Helper.htmlEncode(RIGHTS.getProperty(key));
					String checked = (-1 == value.indexOf(key) ? "" : " CHECKED");
					// "@" is shown only when editing and the session rights hold "@" or "X". i
					// counts every right reached, shown or not, and change() loops over ids id_0
					// to id_(i-1).
					if ((!"@".equals(key) || -1 != session.regRights.indexOf("@") || -1 != session.regRights.indexOf("X")) && (modify || !"@".equals(key))) tags.append("<INPUT type=\"checkbox\" name=\"" + parameterName + "_r\" id=\"id_" + i + "\" value=\"" + key + "\"" + checked + more + "> " + right + "\n");

					i++;
				}

				catch (Throwable e)  { tags.append("&nbsp;\n"); }

				tags.append("</td>\n");

			}

			tags.append("</tr>\n");
		}

		  if (modify) {
                  // Ticking the group box copies the rights of the group selected in id_UGRP_sel
                  // from a page-level groupRights array. If that lookup fails, rights stays false
                  // and the boxes are only disabled. Unticking re-enables them.
                  tags.append("<script language=\"JavaScript\">\n");
                  tags.append("  function change() {\n");
                  tags.append("    rights = false;\n");
                  tags.append("    if (document.getElementById(\"checker\").checked == true) {\n");
                  tags.append("      try {\n");
                  tags.append("      \trights = new String(groupRights[" +
								          "document.getElementById(\"id_UGRP_sel\").selectedIndex]);\n");
                  tags.append("      }\n");
                  tags.append("      catch (c) {}\n");
                  tags.append("    }\n");
                  tags.append("    for (var i=0; i<"+i+"; i++) {\n");
                  tags.append("      var obj=document.getElementById(\"id_\"+i)\n");
                  tags.append("      if (rights) {\n");
                  tags.append("        obj.checked = (rights.search(obj.value) > -1);\n");
        	      tags.append("      }\n");
                  tags.append("      if (document.getElementById(\"checker\").checked == true) {\n");
                  tags.append("        obj.disabled = true;\n");
        	      tags.append("      }\n");
                  tags.append("      else {\n");
                  tags.append("        obj.disabled = false;\n");
        	      tags.append("      }\n");
                  tags.append("    }\n");
                  tags.append("  }\n");
                  tags.append("</script>\n");
		}

		  tags.append("</table>");
		  
return (tags.toString());
}

/**
 * Joins the values of every parameter. Properties enumerates in no defined order, so the code
 * order in the result is unspecified and duplicates are kept.
 */
public String convertInput(Properties requestedParameters) {
/*
 *        Converts properties holding its sections selected to a single-valued
 *        Returns the internal representation: a string that represents all the selected suboptions
 *        Arguments:
 *                        requestedParameters - parameters with the selected suboptions as properties
 */

		StringBuffer rights = new StringBuffer();

		Enumeration ruleEnum = requestedParameters.propertyNames();
		
		while(ruleEnum.hasMoreElements()) {
			rights.append(requestedParameters.getProperty((String)ruleEnum.nextElement()));
		}

return (rights.toString());
}

/**
 * Every code except "g": "ASBQDEFORTPH@".
 */
public static String fullRight() {
/*
 *        Returns the full set of rights a user may have
*/

		StringBuffer rights = new StringBuffer();

		for (int i = 1; i < RIGHT_ORDER.length; i++) rights.append(RIGHT_ORDER[i]);

return (rights.toString());
}

/**
 * Returns the shared array itself, "g" included.
 */
public String[] enumValues() {
/*
 *        Returns an array with the internal representation of possible string values for an enumerated field
 */

return (RIGHT_ORDER);
}
}

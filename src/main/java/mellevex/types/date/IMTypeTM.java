package mellevex.types.date;

import mellevex.exception.IMException;
import mellevex.imsession.IMSession;
import mellevex.types.IMType;
import mellevex.util.Helper;

import java.io.IOException;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;

/**
 * Time-of-day type. The internal value is HHMMSS, optionally followed by a millisecond part that
 * is carried along but never validated.
 */
public class IMTypeTM extends IMTypeDate {

/**
 * Shared display format: "hh:mm:ss", "hh:mm" or "" (show nothing). readFormat may overwrite it
 * when the class loads.
 */
protected static String FORMAT = "hh:mm:ss";

									   static { readFormat(); }

   									   /**
   									    * Only the length of the file text matters, not its
   									    * content. Under 5 characters gives "", 5 to 7 gives
   									    * "hh:mm", and 8 or more gives "hh:mm:ss". A null read
   									    * leaves the format as it was.
   									    */
   									   public static void readFormat() {
									   // Reads the system-wide preference for time format
									   String temp = Helper.readTextFile(
										         System.getProperty("user.home")+"/var/conf/timeformat.cfg");
									   if (null != temp) {
									   	  if (5 > temp.length()) FORMAT = "";
										  else if (8 > temp.length()) FORMAT = "hh:mm";
										  else FORMAT = "hh:mm:ss";
									   }
									   }

									   public static String getFormat() { return FORMAT; }

/**
 * Copied at construction, so a later readFormat call does not change instances that already exist.
 */
protected String m_sFormat = FORMAT;

public String displayText(String text) {
/*
 *        Displays the time: HH:MM:SS
 */

          if (null == text || 0 == text.length()) return ("");

          // Missing sections default to "00"
          String hh = "00";
          String mi = "00";
          String ss = "00";
          // Sections the text is too short for keep "00". For example, "1230" displays as
          // "12:30:00" and "1" as "00:00:00".
          if (2 <= text.length()) hh = text.substring(0,2);
          if (4 <= text.length()) mi = text.substring(2,4);
          if (6 <= text.length()) ss = text.substring(4,6);

          String format = m_sFormat;

          // An empty format hides even a non-empty time.
          if (format.equals("")) return("");

          if (format.equals("hh:mm")) return(hh + ":" + mi);

          return hh + ":" + mi + ":" + ss;
   }

/**
 * Example: "12" becomes "120000" and "1230451" becomes "123045". Any millisecond part is dropped,
 * so compare ignores it.
 */
public String canonize(String text) {
/*
 *        Returns string as HHMMSS, padded with zeros or truncated to 6 characters
 */

          if (null == text) text = "";

          int count = text.length();
          if (6 == count) return text;
          if (6 < count) return text.substring(0, 6);

          return text + "000000".substring(0, 6 - count);
   }

public String input(String parameterName, String value,
                    boolean action, IMSession session, Properties requestedParameters)
                    throws IOException {
/*
 *        Returns the html code for accepting / displaying a time value
 *        Arguments:
 *                        parameterName - parameter name
 *                        value - default value
 *                        action - javascript submission	
 *                        session - active IMSession
 *                        requestedParameters - Properties with the requested parameters
 */

          StringBuffer text = new StringBuffer(512);

 		  String hh = ""; 
          String mi = "";
          String ss = "";
		  String ms = "";
		  String dtParameter = parameterName;
		  // Element ids and the inputType_ script variable use the name without a leading "qi_".
		  // Form field names keep it.
		  if (dtParameter.startsWith("qi_")) dtParameter = dtParameter.substring(3);

          if (null != value) {
          	 if (2 <= value.length()) hh = value.substring(0,2);
           	 if (4 <= value.length()) mi = value.substring(2,4);
          	 if (6 <= value.length()) ss = value.substring(4,6);
          	 // Everything after the sixth character is the millisecond part, whatever its length.
          	 if (7 <= value.length()) ms = value.substring(6,value.length());
		  }
  
         // With action set, the output is JavaScript instead of HTML. It assigns each section,
         // escaped for a single-quoted string, to the fields of an object named f.
         if (action) {
            // Inject time subcomponents
            text.append("f." + parameterName + "_hr.value='" + encodeScript(hh) + "';\n");
            text.append("f." + parameterName + "_mi.value='" + encodeScript(mi) + "';\n");
            text.append("f." + parameterName + "_sc.value='" + encodeScript(ss) + "';\n");
            text.append("f." + parameterName + "_ms.value='" + encodeScript(ms) + "';");
         }

         else {
// Create html text to display
            boolean showh = true;
            boolean showm = true;
            boolean shows = true;

            String format = m_sFormat;

            // An empty format hides all sections; hh:mm hides the seconds
          if (format.equals("")) {
             showh = false;
             showm = false;
             shows = false;
          }
          else if (format.equals("hh:mm")) shows = false;

// Display the format 
            text.append("<FONT face=\"Arial,Helvetica,Universe\" size=-1><I> ");

          // Writes the format label. An empty format writes none.
          if (format.equals("")) {
             showh = false;
             showm = false;
             shows = false;
          }
          else if (format.equals("hh:mm")) {
             shows = false;
             text.append("hh:mm");
          }
          else text.append("hh:mm:ss");

          text.append("</I></FONT>\n");

// Add visible inputs for the displayed sections and hidden inputs for the others
          // If no section is to be displayed, we will at least need the hidden input fields
         if (showh)  text.append("<INPUT type=\"text\" name=\"" + parameterName 
									   + "_hr\" id=\"" + dtParameter + "hr\"");
		 else text.append("<INPUT type=\"hidden\" name=\"" + parameterName 
							+ "_hr\" id=\"" + dtParameter + "hr\"");

         if (showh) text.append(" onFocus=\"try {setDTFocused(self.document.saveForm, this, '" 
                    + dtParameter + "', true);}catch(e){}\"");
         if (showh) text.append(" onBlur=\"try {setDTFocused(self.document.saveForm, this, '" 
                    + dtParameter + "', false);}catch(e){}\"");

         if (showh) text.append(" value=\"" + encodeAttribute(hh) + "\" size=3 maxlength=2 onChange=\"try {setDTAltered('" 
                    + dtParameter + "');}catch(e){}\">");
		 else text.append(" value=\"" + encodeAttribute(hh) + "\" >");

         if (showm) text.append(":<INPUT type=\"text\" name=\"" + parameterName 
									   + "_mi\" id=\"" + dtParameter + "mi\"");
		 else text.append("<INPUT type=\"hidden\" name=\"" + parameterName 
							+ "_mi\" id=\"" + dtParameter + "mi\"");

		 if (showm) text.append(" onFocus=\"try {setDTFocused(self.document.saveForm,"
                    + " this, '" + dtParameter + "', true);}catch(e){}\"");
         if (showm) text.append(" onBlur=\"try {setDTFocused(self.document.saveForm,"
                    + " this, '" + dtParameter + "', false);}catch(e){}\"");

         if (showm) text.append(" value=\"" + encodeAttribute(mi) + "\" size=3 maxlength=2 onChange=\"try {setDTAltered('" 
                    + dtParameter + "');}catch(e){}\">");
		  else text.append(" value=\"" + encodeAttribute(mi) + "\" >");

		 if (shows) text.append(":<INPUT type=\"text\" name=\"" + parameterName 
								+ "_sc\" id=\"" + dtParameter + "sc\"");
		 else text.append("<INPUT type=\"hidden\" name=\"" + parameterName 
						  + "_sc\" id=\"" + dtParameter + "sc\"");

		 if (shows) text.append(" onFocus=\"try {setDTFocused(self.document.saveForm,"
									 + " this, '" + dtParameter + "', true);}catch(e){}\"");
		 if (shows) text.append(" onBlur=\"try {setDTFocused(self.document.saveForm,"
									 + " this, '" + dtParameter + "', false);}catch(e){}\"");

		 if (shows) text.append(" value=\"" + encodeAttribute(ss) + "\" size=3 maxlength=2 onChange=\"try {setDTAltered('"
									+ dtParameter + "');}catch(e){}\">");
		 else text.append(" value=\"" + encodeAttribute(ss) + "\" >");

		 // The millisecond part is never editable. This hidden field only carries it through a
		 // submit.
		 text.append("<INPUT type=\"hidden\" name=\"" + parameterName
                     + "_ms\" id=\"" + dtParameter + "ms\"");
         text.append(" value=\"" + encodeAttribute(ms) + "\" >");
		  
		  // Registers the type code "TM" under the stripped name for the page's scripts.
		  text.append("<script language=javascript>var inputType_" + dtParameter + "=\"TM\";</script>\n");

		}

return (text.toString());
}

/**
 * Sections are filled from the finest upward. A section is forced to a value ("00" if empty)
 * whenever the next finer one is non-empty. For example, hr "9", mi "3", sc "", ms "" gives
 * "0903"; hr "", mi "", sc "5" gives "000005"; all empty gives "".
 */
public String convertInput(Properties requestedParameters) throws IMException {
/*
 *        Converts properties holding its sections in separate pieces to a single-valued time
 *        Returns the internal representation: HHMMSS
 *        Arguments:
 *                        requestedParameters - parameters with the time sections as properties
 */

		  String ms = requestedParameters.getProperty("ms", "");
		  String sc = checkAndFill(requestedParameters.getProperty("sc", ""), "00", (!("".equals(ms))));
		  String mi = checkAndFill(requestedParameters.getProperty("mi", ""), "00", (!("".equals(sc))));
		  String hr = checkAndFill(requestedParameters.getProperty("hr", ""), "00", (!("".equals(mi))));

          String message = "";

		  if (!("".equals(hr))) {
          	 try {
            	int x = Integer.parseInt(hr);
  
             	// The throw only routes a range failure into the same catch as a non-numeric
             	// section. All sections are checked before failing, so one exception lists every
             	// invalid section.
             	if (0 > x || 23 < x) throw(new IMException(""));
               }
          	 catch (Throwable e) { message = message + "Invalid hour: " + hr + "\n"; }
      	   }

		  if (!("".equals(mi))) {
          	 try {
            	int x = Integer.parseInt(mi);
  
             	if (0 > x || 59 < x) throw(new IMException(""));
               }
          	 catch (Throwable e) { message = message + "Invalid minute: " + mi + "\n"; }
      	   }

		  if (!("".equals(sc))) {
          	 try {
            	int x = Integer.parseInt(sc);
  
             	if (0 > x || 59 < x) throw(new IMException(""));
               }
          	 catch (Throwable e) { message = message + "Invalid seconds: " + sc + "\n"; }
      	   }

		  if (!("".equals(message))) throw(new IMException(message));

// The millisecond part is appended exactly as submitted.
return (hr + mi + sc + ms);
}

public String convertNewValue(HttpServletRequest request, String value) throws IMException {
/*
 *        Converts individual html time sections to a single-valued time
 *        Returns the internal representation: HHMMSS
 *        Arguments:
 *                        request - html parameters provided, containing the time sections
 */

		Properties p = new Properties();
		p.setProperty("hr", IMType.getParameterValue(request, value, "hr"));
		p.setProperty("mi", IMType.getParameterValue(request, value, "mi"));
		p.setProperty("sc", IMType.getParameterValue(request, value, "sc"));
		p.setProperty("ms", IMType.getParameterValue(request, value, "ms"));

return (convertInput(p));
}

/**
 * replace is reduced to exactly two characters, and becomes "00" when null or shorter. A null or
 * empty value yields replace only when force is set, otherwise "". One character is left-padded
 * with replace's first character ("7" gives "07"). Longer values keep their first two characters
 * ("123" gives "12").
 */
static public String checkAndFill(String value, String replace, boolean force) {
/*
 *        Fill the value of a time section from the left.
 *        Each time section requires 2 digit values
 *        Arguments:
 *                        value - value to fill from the left, if necessary
 *                        replace - previous value that we may want to use for filling
 *                        force - indicates whether we must always return a non-empty value
 *        Returns 2-digit (HH, MM, SS) or millisecond value (MS) in the appropriate format
 */

// 2-digit
          		if(null == replace || 2 > replace.length()) replace = "00";
				if(2 < replace.length()) replace = replace.substring(0,2);

// Make sure that the lengths of the input will fit all 3 fields
           if(null == value) {
              // Check the forced substitution
              if (force) return(replace);
              return("");
           }

           switch (value.length()) {

           		case 0 : if(force) return(replace);
						 else return("");

           		case 1 : return(replace.charAt(0)+value);

           		case 2 : return(value);

           		default: return(value.substring(0,2));
          }
}

/**
 * Always hh:mm, independent of FORMAT.
 */
public static String getReportTimeFormat() throws IOException {
/*
 *        Returns a text String indicating the time format
 */

          return("<FONT face=\"Arial,Helvetica,Universe\" size=-1><I>hh:mm</I></FONT>");
}

/**
 * Only hour and minute fields, without the ids, handlers and hidden fields that input writes.
 */
public static String getReportTimeInput(String parameterName, String value) throws IOException {
/*
 *        Returns the html code for accepting / displaying a time value
 *        Arguments:
 *                        parameterName - parameter name
 *                        value - default value
 */

          StringBuffer text = new StringBuffer(512);

 		  String hh = ""; 
          String mi = "";

          if (null != value) {
          	 if (2 <= value.length()) hh = value.substring(0,2);
           	 if (4 <= value.length()) mi = value.substring(2,4);
		  }
  
// Create html text to display
         text.append("<INPUT type=\"text\" name=\"" + parameterName + "_hr\"");
         text.append(" value=\"" + encodeAttribute(hh) + "\" size=3 maxlength=2>:");
         text.append("<INPUT type=\"text\" name=\"" + parameterName + "_mi\"");
         text.append(" value=\"" + encodeAttribute(mi) + "\" size=3 maxlength=2>");

return (text.toString());
}

/**
 * Uses the shared format from getFormat rather than this instance's m_sFormat. When that format
 * ends with ":ss", the last three characters are cut, so "12:30:45" becomes "12:30". The displayed
 * text must then be at least three characters long.
 */
public String displayReport(String text) {
/*
 *        Displays the input-text in its external representation.
 *        Removes the SS portion
 *        Arguments:
 *                        text - internal text to display
 */

          if (null == text || 0 == text.length()) return("");

       	  String temp = display(text);
		  String format = getFormat();

	      if (null != format && format.endsWith(":ss"))
						   temp = temp.substring(0,temp.length()-3);

return (temp);
}

/**
 * Escapes the characters that could end a quoted attribute or start markup. s must not be null.
 */
private static String encodeAttribute(String s) {
          StringBuffer b = new StringBuffer(s.length());
          for (int i = 0; i < s.length(); i++) {
             char c = s.charAt(i);
             switch (c) {
                case '&': b.append("&amp;"); break;
                case '<': b.append("&lt;"); break;
                case '>': b.append("&gt;"); break;
                case '"': b.append("&quot;"); break;
                case '\'': b.append("&#39;"); break;
                default: b.append(c);
             }
          }
          return b.toString();
}

private static String encodeScript(String s) {
          StringBuffer b = new StringBuffer(s.length());
          for (int i = 0; i < s.length(); i++) {
             char c = s.charAt(i);
             if (c < 128 && Character.isLetterOrDigit(c)) b.append(c);
             else {
                String hex = Integer.toHexString(c);
                b.append("\\u");
                for (int j = hex.length(); j < 4; j++) b.append('0');
                b.append(hex);
             }
          }
          return b.toString();
}

/**
 * Both values are canonized, so milliseconds are ignored and "12" equals "1200". Six-digit strings
 * compare lexically in time order. For two non-null values the result is the String.compareTo
 * difference, so callers should test only its sign.
 */
public static int compare(String t1, String t2) {
/*
 *        Compares two time values
 *        Returns: 1 if t2 < t1,  0 if t1 = t2 (also if they are both null),  -1 if t1 < t2
 *                 (a null time sorts before any time)
 *        Arguments:
 *                        t1, t2 - time values to compare (both must be in internal format)
 */

          IMTypeTM time = new IMTypeTM();

          if (null == t1) return (null == t2 ? 0 : -1);
          if (null == t2) return 1;

return (time.canonize(t1).compareTo(time.canonize(t2)));
}
}

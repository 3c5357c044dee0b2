/*
 * Validator whose own validation steps and its ignore and no-warning hooks do nothing; it only
 * renders the error or warning lists it is handed into an HTML block stored as the request
 * property validatorMessage, which the scheduler's layout page prints above its form.
 */
package mellevex.layout.validator;

import mellevex.imsession.IMSession;
import mellevex.layout.datasource.LayoutDataSource;
import mellevex.util.Helper;

public class DefaultValidator extends DBValidator {

	protected void preValidate() {
	}

	protected void validate() {
	}

	protected void doErrors(IMSession session, LayoutDataSource source, MessageList errMessages, String actionUrl) {
		// Errors get an empty action bar, so no link to save anyway is offered.
		session.imRequest.setProperty("validatorMessage", getHtml("Errors", errMessages, ""));
	}

	protected void doWarnings(IMSession session, LayoutDataSource source, MessageList warnMessages, String actionUrl, String actionBar) {
		session.imRequest.setProperty("validatorMessage", getHtml("Warnings", warnMessages, actionBar));
	}

	protected void ignore(IMSession session, LayoutDataSource source, MessageList warnMessages, String layoutType, String mandatory) {
	}

	protected void noWarnings(IMSession session, LayoutDataSource source, String layoutType) {
	}

	private String getHtml(String title, MessageList messages, String actionBar) {
		StringBuilder sb = new StringBuilder("<div class=\"validator" + title + "\"><b>" + title + ":</b><br>\n");
		for (String msg : messages) {
			// Each message is HTML-encoded on its own line; the action bar is appended as given, a
			// null one adding nothing.
			sb.append(Helper.htmlEncode(msg)).append("<br>\n");
		}
		return sb.append(actionBar == null ? "" : actionBar).append("</div>\n").toString();
	}

}

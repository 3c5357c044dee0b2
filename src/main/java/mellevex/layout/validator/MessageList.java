/*
 * A plain list of message strings, adding nothing to ArrayList.
 */
package mellevex.layout.validator;

import java.util.ArrayList;

public class MessageList extends ArrayList<String> {
}

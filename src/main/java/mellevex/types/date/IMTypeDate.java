package mellevex.types.date;

import mellevex.types.IMType;

/**
 * Base of the date and time types.
 */
public class IMTypeDate extends IMType {
}

package mellevex.imtables;

/**
 * The field manager handed to the field types; DEFAULTFIELDMANAGER serves the shipped configuration.
 */
public class IMFieldManager extends IMBaseFieldManager
{
  public static final IMFieldManager DEFAULTFIELDMANAGER = new IMFieldManager();
}

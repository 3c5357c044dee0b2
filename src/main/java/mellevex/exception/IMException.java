package mellevex.exception;

/**
 * The checked exception of the form layer; its message names the class and id that failed.
 */
public class IMException extends Exception
{
  public IMException(String message)
  {
    super(message);
  }
}

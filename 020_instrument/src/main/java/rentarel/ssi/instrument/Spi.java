package rentarel.ssi.instrument;

/**
 * The base service provider class that can retrieve the
 * InstrumentModule.
 */
public abstract class Spi {

  /**
   * Returns an array of supported strings. These match the type
   * property in the Tcl instrument list. If the array
   * is {<code>AFC</code>, <code>EIP200</code>}. Then this Spi should
   * return <code>InstrumentModule</code> instances for hardware of these
   * types only.
   */
  public abstract String[] getSupportedTypes();

  /**
   * Returns whether the specified type is supported by this Spi. This is really
   * for convenience.
   */
  public abstract boolean supports(String type);

  /**
   * Returns the associated InstrumentModule for the supplied type or
   * <code>null</code> if this Spi does not support the type.
   */
  public abstract InstrumentModule create(String type);

}

/*
 * Checks candidate values and lists the allowed choices, with a null result meaning the value is
 * valid and any string being the error to show. The three nested validators cover decimal numbers,
 * integers and a fixed set of choices; each ignores the context argument and keeps a name used in
 * its messages.
 */
package rentarel.ssi.corex.instr;

import java.math.BigDecimal;

public interface Validator {

  /**
   * Check if the value is legal.
   * @return  null if valid, an error description otherwise.
   */
  String getValid(Object value, Object context);

  Choices getValidChoices(Object context);

  public static class DoubleValidator implements Validator
	{

    public DoubleValidator(String name) {
      this.name = name;
      choices = Choices.createInfinite(new BigDecimal(0));
    }

    /**
     * Receives every value that parsed as a number and accepts it; being public and non-final, it
     * can be overridden to add range checks.
     */
    public String getValid(BigDecimal value, Object context) {
      return null;
    }

	/**
	 * Doubles are converted with new BigDecimal(double), BigDecimals pass straight through, and
	 * anything else is parsed from its text, so "1.5" passes while "abc" or a NaN Double gives
	 * "<name> must be a number".
	 */
	public String getValid(Object value, Object context) {
      String error = null;

      try {
        if (value instanceof Double) {
          error = getValid(new BigDecimal(((Double)value).doubleValue()), context);
        } else if (value instanceof BigDecimal) {
          error = getValid((BigDecimal)value, context);
        } else {
          error = getValid(new BigDecimal(value.toString()), context);
        }
      } catch (NumberFormatException e) {
        error = name + " must be a number";
      }
      return error;
    }

	public Choices getValidChoices(Object context) {
	  return choices;
	}

    public String getName() {
      return name;
    }

    private final String name;
    private final Choices choices;
	}

  public static class IntegerValidator implements Validator
	{

    public IntegerValidator(String name) {
      this.name = name;
      choices = Choices.createInfinite(new Integer(0));
    }

    public String getValid(int value, Object context) {
      return null;
    }

		/**
		 * Text must parse as a plain int: "42" passes, but "4.2" or a number beyond the int range
		 * gives "<name> must be an integer".
		 */
		public String getValid(Object value, Object context) {
      String error = null;

      try {
        if (value instanceof Integer) {
          error = getValid(((Integer)value).intValue(), context);
        } else  {
          Integer v = Integer.parseInt(value.toString());
          error = getValid(v.intValue(), context);
        }
      } catch (NumberFormatException e) {
        error = name + " must be an integer";
      }
      return error;
    }

    /**
     * The same check without an instance: null for an Integer or any text that parses as an int,
     * otherwise the error built from the given name.
     */
    static public String getIntegerValid(Object value, String name) {
      String error = null;
      if (value instanceof Integer) {
          error  = null;
        } else {
          try {
            Integer i = Integer.parseInt(value.toString());
          } catch (NumberFormatException e) {
            error = name + " must be an integer";
          }
        }
        return error;
    }

		public Choices getValidChoices(Object context) {
		  return choices;
		}

    public String getName() {
      return name;
    }

    private final String name;
    private final Choices choices;
	}

  public static class ChoiceValidator implements Validator {

    public ChoiceValidator(Choices choices, String name) {
      this.choices = choices;
      this.name = name;
    }

    public String getValid(Object value, Object context) {
      String error = null;
      // The error names the rejected value, then lists every choice on its own tab-indented line,
      // e.g. "X is not a valid choice for Filter.\nValid choices are:\n\tA\n\tB".
      if (!choices.contains(value)) {
        error = value.toString() + " is not a valid choice for " + name + ".\n" +
          "Valid choices are:";
        Object[] cachedList = choices.toArray();
        for(int i = 0; i < cachedList.length; i++) {
          error += "\n\t" + cachedList[i].toString();
        }
      }
      return error;
    }

    public Choices getValidChoices(Object context) {
      return choices;
    }

    public String getName() {
      return name;
    }

    private final Choices choices;
    private final String name;
  }
}

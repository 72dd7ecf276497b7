package rentarel.ssi.dtrek.swing;

import java.util.EventObject;

/**
* Indicates that the button on a prompt was pressed.
*/
public class PromptEvent extends EventObject {

  /**
   * The source is the prompt whose button was pressed.
   */
  public PromptEvent (Object source) {
    super(source);
  }
}

package rentarel.ssi.dtrek.swing;

import java.util.EventListener;

/**
* Notified of a button press in the prompt.
*/
public interface PromptListener extends EventListener {

  /**
   * Called when the prompt is accepted.
   */
  public void accepted (PromptEvent pe);

  /**
   * Called when the prompt is canceled.
   */
  public void canceled (PromptEvent pe);
}

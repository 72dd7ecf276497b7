package rentarel.ssi.dtrek;

import java.util.EventListener;

public interface DtrekListener extends EventListener {
    /**
     * called when the process has been started.
     * @param event 
     */
    public void processStarted(DtrekEvent event);

    /**
     * called when the process has finished.
     * @param event 
     */
    public void processFinished(DtrekEvent event);
}

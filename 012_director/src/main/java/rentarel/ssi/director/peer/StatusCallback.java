package rentarel.ssi.director.peer;

/**
 * Implementers should receive status updates for whatever event they 
 * are listening to.
 */
interface StatusCallback {

    void statusChanged(String status);
    
}

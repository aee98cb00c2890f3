/*
 * Receives progress text, empty to clear it, and requests to redisplay refreshed data.
 */
package obnenor.model;

public interface StatusListener {

    public void status(String text) throws Exception;

    public void refresh() throws Exception;

}

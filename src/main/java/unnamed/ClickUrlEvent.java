/*
 * Immutable EventBus message carrying the URL of a tapped link.
 */
package unnamed;

public class ClickUrlEvent {
    private final String url;

    public ClickUrlEvent(String url) {
        this.url = url;
    }

    public String getUrl() {
        return url;
    }
}

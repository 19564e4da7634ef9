/*
 * Immutable EventBus message with a screen title and a flag for the favorites list; DetailFragment
 * posts it as a sticky event.
 */
package unnamed;

public class ChangeTitleEvent {
    private final String title;
    private final boolean favorites;

    public ChangeTitleEvent(String title, boolean favorites) {
        this.title = title;
        this.favorites = favorites;
    }

    public String getTitle() {
        return title;
    }

    public boolean isFavorites() {
        return favorites;
    }
}

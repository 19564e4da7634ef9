package unnamed;

import java.util.HashMap;
import java.util.Map;

/**
 * The rows already read from the database (title, text, image), kept by item id.
 */
public class DataCache {
    private static final Map<Integer, String[]> items = new HashMap<>();

    public static synchronized String[] get(int id) {
        return items.get(id);
    }

    public static synchronized void put(int id, String[] row) {
        items.put(id, row);
    }

    public static synchronized void clear() {
        items.clear();
    }
}

/*
 * Holds one row of the call list: parsed details of a recording file, or, by type, an ad or
 * setup-prompt row.
 */
package obviren.allcall.main;

class CallItem {
    String fileName;
    long timeMillis;
    String dateText;
    boolean incoming;
    String number;
    String contactName;
    boolean locked;

    CallItem(ItemType type) {
        this.type = type;
    }

    final ItemType type;

    enum ItemType {
        File,
        Ad,
        Permission,
        DrawOver,
        Accessibility
    }
}

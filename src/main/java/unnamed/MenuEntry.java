package unnamed;

public final class MenuEntry {
    /** the text of an empty slot; strings are loaded before the first entry is built */
    public static String EMPTY = ResourceCache.getString(ResourceCache.TEXT_EMPTY);
    public String text;
    public String description;
    public int targetMenu;
    public int index = -1;
    /** icon sheet, icon frame, number (9999 = none), description offset, text colour */
    public String[] params = { null, "0", "9999", "0", String.valueOf(Painter.textColor) };

    public MenuEntry(String text, String description, int targetMenu) {
        this.text = text;
        this.description = description;
        this.targetMenu = targetMenu;
    }
}

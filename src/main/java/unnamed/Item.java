/*
 * Holds one item's data: id, type, texts, price and the effect and status arrays as given, plus
 * count and uses, which the constructor leaves at 0; the value argument becomes the price.
 */
package unnamed;

public final class Item {
    public int id;
    public int type;
    public String name;
    public String description;
    public int count;
    public int uses;
    public int price;
    public short[] effects;
    public short[] statusData;

    public Item(int id, byte type, String name, String description, short value, short[] stats, short[] flags) {
        this.id = id;
        this.type = type;
        this.name = name;
        this.description = description;
        this.price = value;
        this.effects = stats;
        this.statusData = flags;
    }
}

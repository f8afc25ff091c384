/*
 * Holds a fighter template's name, values, skill ids and drop list; the arrays are stored as
 * passed, not copied.
 */
package unnamed;

public final class FighterData {
    public String name;
    public int[] values;
    public short[] skills;
    public short[] drops;

    public FighterData(String name, int[] values, short[] skills, short[] drops, short[] third) {
        this.name = name;
        this.values = values;
        this.skills = skills;
        this.drops = drops;
    }
}

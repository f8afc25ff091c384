package unnamed;

public final class FighterData {
    public String name;
    public int[] values;
    public short[] skills;
    public short[] moves;

    public FighterData(String name, int[] values, short[] first, short[] second, short[] third) {
        this.name = name;
        this.values = values;
        this.skills = first;
        this.moves = second;
    }
}

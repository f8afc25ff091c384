/*
 * Holds a mission id, its text and a state starting at 1.
 */
package unnamed;

public final class Mission {
    public int id;
    public int state = 1;
    public String text;

    public Mission(int id, String text) {
        this.id = id;
        this.text = text;
    }
}

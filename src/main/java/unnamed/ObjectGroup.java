/*
 * Pairs an array of points with a script array, kept as passed.
 */
package unnamed;

public final class ObjectGroup {
    public Object[] points;
    public Object[] script;

    public ObjectGroup(Object[] points, Object[] script) {
        this.points = points;
        this.script = script;
    }
}

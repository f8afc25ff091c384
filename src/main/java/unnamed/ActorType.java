package unnamed;

import java.util.Hashtable;

// map sprite layout "A*B*C": A facings, B states, C frames each. Sheet of 25x45 cells,
// one row per facing (facing % A), row = B*C cells: state (state % B) starts at column state*C.
public final class ActorType {
    public String layout;
    public Hashtable animations = new Hashtable();

    public ActorType(String layout) {
        this.layout = layout;
        int a = layout.charAt(0) - '0', b = layout.charAt(2) - '0', c = layout.charAt(4) - '0';
        for (int d = 0; d < 4; d++) {
            for (int s = 0; s < 2; s++) {
                this.animations.put(new IntKey(d * 100 + s), new short[] { 0, 0, (short) c, (short) ((d % a * b + s % b) * c), 1 });
            }
        }
    }
}

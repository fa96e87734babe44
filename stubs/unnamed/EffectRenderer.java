// Stand-in for the game's 3D renderer: the emitter of an Effect; it counts live particles but draws nothing.
package unnamed;

public class EffectRenderer {
    public Vector3 origin = new Vector3();
    boolean visible;
    private int capacity;
    private int live;

    public EffectRenderer(Effect effect, int capacity, float[] values, Object owner) {
        this.capacity = capacity;
        reset(values, owner);
    }

    public void reset(float[] values, Object owner) {
        live = 0;
    }

    public void emit(int count) {
        live = Math.min(capacity, live + count);
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    boolean step() {
        if (live == 0) {
            return false;
        }
        live--;
        return true;
    }
}

// Stand-in for the game's 3D renderer: a particle effect (boost flame) that keeps its state but draws nothing.
package unnamed;

public class Effect {
    public float width;
    public float height;
    private TexturedModel model = new TexturedModel();
    private float[] params;
    private float dirX, dirY, dirZ;

    public Effect(int capacity, byte mode, String texPath, int frames, float life, float size, int a, int b, int c, int d) {
        model.setTexture(EffectLoader.load(texPath));
        model.setCapacity(capacity);
        width = size;
        height = size;
    }

    public Model3D getModel() {
        return model;
    }

    public Texture getTexture() {
        return model.getTexture();
    }

    public void setParams(float[] params) {
        this.params = params;
    }

    public void setDirection(float x, float y, float z) {
        dirX = x;
        dirY = y;
        dirZ = z;
    }

    public void update(ViewCamera camera, EffectRenderer emitter) {
        model.enabled = emitter.visible && emitter.step();
    }
}

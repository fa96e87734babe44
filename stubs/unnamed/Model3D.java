// Stand-in for the game's 3D renderer: a model handle with no geometry; nothing is drawn.
package unnamed;

public class Model3D {
    public boolean enabled = true;
    protected Texture texture;
    protected Scene3D scene;
    protected boolean prepared;

    public Model3D() {
    }

    public void attach(Scene3D scene) {
        this.scene = scene;
        prepared = false;
    }

    public void prepare() {
        prepared = true;
    }

    public Texture getTexture() {
        if (texture == null) {
            texture = new Texture(scene != null ? scene.name : "");
        }
        return texture;
    }
}

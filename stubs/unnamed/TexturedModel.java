// Stand-in for the game's 3D renderer: a model with a texture and a quad capacity; nothing is drawn.
package unnamed;

public class TexturedModel extends Model3D {
    protected int capacity;

    public TexturedModel() {
    }

    public void setTexture(Texture texture) {
        this.texture = texture;
    }

    public void setCapacity(int capacity) {
        this.capacity = capacity;
        prepared = false;
    }
}

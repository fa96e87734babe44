// Stand-in for the game's 3D renderer: a texture handle; no image data is read.
package unnamed;

public class Texture {
    public final String name;

    public Texture(String name) {
        this.name = name;
    }
}

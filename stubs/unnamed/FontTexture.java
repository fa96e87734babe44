// Stand-in for the game's 3D renderer: a texture named by its .tex path; the file is not read.
package unnamed;

public class FontTexture extends Texture {
    public final int id;

    public FontTexture(int id, String path, int width, int unit, int flags) {
        super(path);
        this.id = id;
    }
}

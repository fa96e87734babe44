// Stand-in for the game's 3D renderer: preloads effect textures by name; no .tex file is read.
package unnamed;

import java.util.Hashtable;

public class EffectLoader {
    private static Hashtable textures = new Hashtable();

    public static Texture load(String path) {
        Texture texture = (Texture) textures.get(path);
        if (texture == null) {
            texture = new FontTexture(2, path, 0, 1, 0);
            textures.put(path, texture);
        }
        return texture;
    }
}

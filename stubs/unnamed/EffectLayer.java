// Stand-in for the game's 3D renderer: the kart add-on models (upgrade 83) and their textures; no file is read.
package unnamed;

import java.util.Hashtable;

public class EffectLayer {
    private Hashtable models = new Hashtable();
    private Hashtable textures = new Hashtable();

    public EffectLayer(GameScreen2 owner) {
    }

    public Model3D getModel(short index) {
        Integer key = new Integer(index);
        Model3D model = (Model3D) models.get(key);
        if (model == null) {
            model = new TexturedModel();
            models.put(key, model);
        }
        return model;
    }

    public Texture getTexture(short index, short color) {
        Integer key = new Integer((index << 8) | (color & 0xFF));
        Texture texture = (Texture) textures.get(key);
        if (texture == null) {
            texture = new FontTexture(index, "/res/effect_" + index + "_" + color + ".tex", 0, 1, 0);
            textures.put(key, texture);
        }
        return texture;
    }
}

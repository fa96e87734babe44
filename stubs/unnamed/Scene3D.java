// Stand-in for the game's 3D renderer: a scene handle named by its .lq3d path; the file is not read.
package unnamed;

import java.util.Hashtable;

public class Scene3D {
    private static Hashtable cache = new Hashtable();
    public final String name;

    private Scene3D(String name) {
        this.name = name;
    }

    public static Scene3D load(String path) {
        Scene3D scene = (Scene3D) cache.get(path);
        if (scene == null) {
            scene = new Scene3D(path);
            cache.put(path, scene);
        }
        return scene;
    }

    public void release() {
        if (cache.get(name) == this) {
            cache.remove(name);
        }
    }

    public static void clearCache() {
        cache.clear();
    }
}

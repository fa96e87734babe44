// Stand-in for the game's 3D renderer: the per-frame draw list; its entries are handed to a Renderer that draws nothing.
package unnamed;

import java.util.Vector;

public class Stats {
    public boolean visible = true;
    private Vector items = new Vector();

    public Stats() {
    }

    public void draw(int layer, Mesh mesh, Model3D model, Texture texture, TrailMesh transform) {
        if (model == null) {
            return;
        }
        mesh.layer = layer;
        mesh.model = model;
        mesh.texture = texture;
        mesh.transform = transform;
        if (!mesh.queued) {
            mesh.queued = true;
            items.addElement(mesh);
        }
    }

    public void clear() {
        for (int i = 0; i < items.size(); i++) {
            ((Mesh) items.elementAt(i)).queued = false;
        }
        items.removeAllElements();
    }

    public void reset() {
        clear();
        items = new Vector();
    }

    public void render(Renderer renderer) {
        int maxLayer = 0;
        for (int i = 0; i < items.size(); i++) {
            maxLayer = Math.max(maxLayer, ((Mesh) items.elementAt(i)).layer);
        }
        for (int layer = 0; layer <= maxLayer; layer++) {
            for (int i = 0; i < items.size(); i++) {
                Mesh mesh = (Mesh) items.elementAt(i);
                if (mesh.layer == layer) {
                    renderer.render(mesh.model, mesh.texture, null);
                }
            }
        }
    }
}

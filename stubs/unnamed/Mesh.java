// Stand-in for the game's 3D renderer: one slot of the draw list (Stats); nothing is drawn.
package unnamed;

public class Mesh {
    int layer;
    Model3D model;
    Texture texture;
    TrailMesh transform;
    boolean queued;

    public Mesh() {
    }
}

// Stand-in for the game's 3D renderer: the view frustum used for culling; it holds no planes, so nothing is culled.
package unnamed;

public class Frustum {

    public Frustum() {
    }
}

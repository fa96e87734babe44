/*
 * A TrailMesh subclass that adds nothing to what it inherits.
 */
package unnamed;

public final class DefaultTrailMesh extends TrailMesh {
}

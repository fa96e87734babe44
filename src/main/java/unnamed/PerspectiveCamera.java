/*
 * Declares a final subclass of ViewCamera that adds no members.
 */
package unnamed;

public final class PerspectiveCamera extends ViewCamera {
}

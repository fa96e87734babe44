package unnamed;

// A thing placed in the level: a route stop read from the level file or a kart.
public class Entity
{
	// karts are not in the level file; the player's kart answers findById(PLAYER)
	public static final int PLAYER = -2;

	int id = -1;
	Vector3 transform = new Vector3();
	boolean transformDirty;
	TrailMesh pathMesh;
	TrailMesh bodyMesh;
	int playerIndex;
	int lastSegment;
	int lastLane;
	boolean active;

	/**
	 * The transform becomes null too, so code reading it after a reset must handle null.
	 */
	public void reset()
	{
		active = false;
		transform = null;
		pathMesh = null;
		bodyMesh = null;
	}

	public final boolean isActive()
	{
		return active;
	}

	/**
	 * After this, findById(PLAYER) returns this entity.
	 */
	final void markPlayer()
	{
		id = PLAYER;
	}
}

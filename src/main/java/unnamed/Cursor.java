package unnamed;

// A kart's place on the track: tile, lane, leg of the lane and the distance along that leg.
public final class Cursor
{
	Junction junction;
	int segmentIndex;
	int pointIndex;
	float offset;
	boolean forward = true;
	boolean reversed;
	// driven inside the current tile (pit box, crash arming)
	float distance;
	// driven since the last fuel drain
	float travelled;
	// ranking key: progress along the lane; savedPosition is the value a tile change leaves
	float position;
	float savedPosition;

	/**
	 * Copies every field, fuel and ranking counters included, so the target becomes a full
	 * snapshot of c.
	 */
	public final void set(Cursor c)
	{
		junction = c.junction;
		segmentIndex = c.segmentIndex;
		pointIndex = c.pointIndex;
		offset = c.offset;
		forward = c.forward;
		reversed = c.reversed;
		distance = c.distance;
		travelled = c.travelled;
		position = c.position;
		savedPosition = c.savedPosition;
	}
}

package unnamed;

// A flag set of the level read as a stop's node type: [1] arms crashes, [5] start, [10] pit.
public final class RoadFlags
{
	public final boolean[] bits;

	RoadFlags(boolean[] bits)
	{
		// Keeps the caller's array itself, so later changes to it show here.
		this.bits = bits;
	}
}

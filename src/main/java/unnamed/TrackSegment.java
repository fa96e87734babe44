package unnamed;

// A lane through a track piece: indices into the piece's points and the length of each leg.
public final class TrackSegment
{
	short[] pointIndices;
	/**
	 * lengths[i] is the leg from pointIndices[i] to pointIndices[i + 1], one entry fewer.
	 */
	float[] lengths;
}

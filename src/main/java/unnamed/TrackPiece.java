package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

// Geometry of a track tile: point sets (one per route variant, e.g. a rotation), lanes through them,
// and each lane's leg directions per route. Leg lengths come from route 0; variants keep them.
public final class TrackPiece
{
	Vector3[][] points;
	TrackSegment[] segments;
	Vector3[][][] directions;

	TrackPiece(DataInputStream dis) throws IOException
	{
		// Read order: route count, point count, all points route by route, lane count, then each
		// lane's point count and indices.
		int routes = dis.readByte();
		int count = dis.readShort();
		points = new Vector3[routes][count];
		for (int r = 0; r < routes; r++)
			for (int k = 0; k < count; k++)
				points[r][k] = new Vector3(dis.readFloat(), dis.readFloat(), dis.readFloat());

		segments = new TrackSegment[dis.readByte()];
		directions = new Vector3[routes][segments.length][];
		for (int s = 0; s < segments.length; s++)
		{
			TrackSegment seg = segments[s] = new TrackSegment();
			int n = dis.readByte();
			// A lane needs at least one leg to have a length and a direction.
			if (n < 2)
				throw new IOException("lane with " + n + " points");
			seg.pointIndices = new short[n];
			for (int i = 0; i < n; i++)
				seg.pointIndices[i] = dis.readShort();
			seg.lengths = new float[n - 1];
			for (int r = 0; r < routes; r++)
			{
				Vector3[] dirs = directions[r][s] = new Vector3[n - 1];
				for (int i = 0; i < n - 1; i++)
				{
					Vector3 a = points[r][seg.pointIndices[i]];
					// A copy, so subtract and normalize leave the shared point unchanged.
					Vector3 d = new Vector3(points[r][seg.pointIndices[i + 1]]);
					if (r == 0)
						seg.lengths[i] = a.distanceTo(d);
					d.subtract(a);
					d.normalize();
					dirs[i] = d;
				}
			}
		}
	}
}

package unnamed;

import util.ObjectVector;

// A track tile: a piece's lanes placed at an origin. A kart's cursor rides a lane to its end and
// enters the lane of the next tile that starts where it ended; where several lanes start at one
// point (a fork, a pit lane) the kart's LEFT/RIGHT request, or the AI, picks one.
public final class Junction
{
	private static final float GRID_FRONT = 40.0F;
	private static final float GRID_GAP = 45.0F;

	TrackPiece track;
	int routeIndex;
	Zone area;
	RouteStop stop;
	// stops this tile connects to, one entry per way in and per way out
	short[] links;

	Junction(RouteStop stop, TrackPiece track, int routeIndex, Zone area, short[] links)
	{
		this.stop = stop;
		this.track = track;
		this.routeIndex = routeIndex;
		this.area = area;
		this.links = links;
	}

	// world position of the first or last point of a lane
	private void lanePoint(int seg, boolean last, Vector3 out)
	{
		short[] idx = track.segments[seg].pointIndices;
		// Points of this tile's route variant, offset by the tile origin.
		out.set(track.points[routeIndex][idx[last ? idx.length - 1 : 0]]);
		out.add(area.origin);
	}

	// Grid: the karts stand on lane 0, the last rival (the costliest) in front, the player's kart last.
	final void setQueue(ObjectVector karts)
	{
		float[] legs = track.segments[0].lengths;
		// The front grid slot is 40 units before the end of lane 0.
		float front = -GRID_FRONT;
		for (int i = 0; i < legs.length; i++)
			front += legs[i];
		int n = karts.size();
		for (int i = 0; i < n; i++)
		{
			RacerCar rc = (RacerCar)karts.elementAt(i);
			// The player (index 0) takes the last row, n - 1; rival i takes row n - 1 - i. With 4
			// karts spaced 45 apart, the player stands 135 behind the front slot.
			int row = rc.playerIndex == 0 ? n - 1 : n - 1 - rc.playerIndex;
			float at = front - row * GRID_GAP;
			Cursor c = rc.startCursor;
			c.junction = this;
			c.segmentIndex = 0;
			c.pointIndex = 0;
			c.forward = true;
			c.reversed = false;
			// A slot before the lane start is clamped to offset 0, so a long grid stacks karts at
			// the start.
			c.offset = at < 0.0F ? 0.0F : at;
			c.distance = 0.0F;
			c.travelled = 0.0F;
			step(c);
			c.savedPosition = c.position;
			rc.cursor.set(c);
		}
	}

	// Carries the cursor's offset over the legs of its lane; true when it has reached the lane's end.
	private static boolean step(Cursor c)
	{
		TrackSegment seg = c.junction.track.segments[c.segmentIndex];
		float[] legs = seg.lengths;
		int last = seg.pointIndices.length - 1;
		boolean end;
		while (true)
		{
			// end is assigned inside the condition. It is true at the lane's last point, or its
			// first when moving backwards; any leftover offset stays in c.offset.
			if (end = c.forward ? c.pointIndex >= last : c.pointIndex <= 0)
				break;
			// Moving backwards uses the leg that ends at the current point.
			float len = legs[c.forward ? c.pointIndex : c.pointIndex - 1];
			if (c.offset < len)
				break;
			c.offset -= len;
			c.pointIndex += c.forward ? 1 : -1;
		}
		// Example: legs 10 and 20, pointIndex 1, offset 5 forward gives position 15.
		float along = c.forward ? c.offset : -c.offset;
		for (int i = 0; i < c.pointIndex; i++)
			along += legs[i];
		c.position = along;
		return end;
	}

	static boolean checkTransition(RacerCar rc)
	{
		boolean end = step(rc.cursor);
		rc.followPath();
		return end;
	}

	// Runs the cursor to the end of its lane and writes that point (the cursor stays in its tile).
	static void moveCursor(Cursor c, Vector3 out, RouteSolver world)
	{
		// Puts the cursor on the lane's final point with no offset left.
		c.pointIndex = c.forward ? c.junction.track.segments[c.segmentIndex].pointIndices.length - 1 : 0;
		c.offset = 0.0F;
		c.junction.lanePoint(c.segmentIndex, c.forward, out);
	}

	// How far lane s turns left (>0) or right (<0) from the heading the cursor ends its lane with.
	private float turn(Cursor c, int s)
	{
		Junction j = c.junction;
		Vector3[] in = j.track.directions[j.routeIndex][c.segmentIndex];
		Vector3 a = in[in.length - 1];
		Vector3 b = track.directions[routeIndex][s][0];
		// The z part of the 2D cross product of the old end heading and the new lane's first
		// direction.
		return a.x * b.y - a.y * b.x;
	}

	// Lane of this tile that the cursor enters at point p, or -1. choice: 0 the first such lane,
	// 1 the leftmost, 2 the rightmost, 3 any at random, 4 a side lane (the pit) if there is one.
	private int pick(Cursor c, Vector3 p, int choice, int[] count)
	{
		Vector3 q = new Vector3();
		int found = -1;
		int lane = -1;
		int n = 0;
		float best = 0.0F;
		for (int s = 0; s < track.segments.length; s++)
		{
			lanePoint(s, !c.forward, q);
			// A lane counts as starting at p within 0.5 units (squared distance 0.25).
			if (q.distanceSquared(p) > 0.25F)
				continue;
			n++;
			// found starts with the first match; choice 3 may replace it at each later match.
			if (found < 0 || choice == 3 && MathUtil.randomInt(0, n) == 0)
				found = s;
			if (choice == 4 && s != 0 && lane < 0)
				lane = s;
			// Left and right are judged only when moving forward; otherwise the first lane is
			// used.
			if ((choice == 1 || choice == 2) && c.forward)
			{
				float t = turn(c, s);
				if (lane < 0 || (choice == 1 ? t > best : t < best))
				{
					best = t;
					lane = s;
				}
			}
		}
		count[0] = n;
		// A lane picked by choices 1, 2 or 4 wins over the first-found lane.
		return lane >= 0 ? lane : found;
	}

	private void enter(Cursor c, int s)
	{
		// The leftover offset carries into the new lane, so no distance is lost at the tile join.
		float over = c.offset;
		c.junction = this;
		c.segmentIndex = s;
		c.pointIndex = c.forward ? 0 : track.segments[s].pointIndices.length - 1;
		c.offset = over;
		// distance counts only within the current tile.
		c.distance = 0.0F;
		step(c);
		c.savedPosition = c.position;
	}

	// The tile the cursor's lane ends in front of: enter it at the lane chosen first.
	final boolean tryEnter(Cursor c, Vector3 point)
	{
		int s = pick(c, point, 0, new int[1]);
		if (s < 0)
			return false;
		enter(c, s);
		return true;
	}

	// A kart at the end of its lane enters this tile if a lane starts there; at a fork the player's
	// LEFT/RIGHT request or a random pick for AI; in a pit tile the AI takes the pit
	// lane when it wants fuel. Leaving the pit tile releases the pit, entering the pit lane takes it.
	final boolean accepts(RacerCar rc)
	{
		Cursor c = rc.cursor;
		Vector3 p = new Vector3();
		c.junction.lanePoint(c.segmentIndex, c.forward, p);
		// Flag 10 of the stop's flag set marks a pit tile.
		boolean pit = rc.world.flagsOf(stop.nodeType).bits[10];
		int choice;
		// The player's LEFT/RIGHT request is stored in mode as a choice code.
		if (rc.playerIndex == 0)
			choice = rc.mode;
		else if (pit)
			choice = rc.wantsPit() ? 4 : 0;
		else
			choice = 3;
		int[] count = new int[1];
		int s = pick(c, p, choice, count);
		if (s < 0)
			return false;
		// a request that took a lane other than the first one is used up
		if (count[0] > 1 && rc.playerIndex == 0 && s != pick(c, p, 0, count))
			rc.mode = 0;
		// Released before entering, so a kart that enters the pit lane again takes the pit afresh.
		if (rc.world.pitUser == rc)
			rc.releasePit();
		enter(c, s);
		if (pit && s != 0)
			rc.takePit();
		rc.followPath();
		return true;
	}
}

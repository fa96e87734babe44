/*
 * Runs a lap race over a route of tile stops. load builds the player car and cost-sorted rivals,
 * keeps the stops that own a junction, and walks the track once from the start stop to put those
 * stops in driving order; rebuild then starts the round. Each frame, update ticks the cars and
 * moves them in speed-dependent sub-steps, resolving at most one collision for each moved car.
 * moveAgent hands a car to the next stop that accepts it, and advance counts stops, laps,
 * finishes, eliminations and crash arming. activeNodes holds racing cars, doneList finished cars
 * in order and pendingList eliminated cars. reset nulls activeNodes and routeNodes, so load needs
 * a fresh instance after it.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

import util.ObjectVector;

public final class RouteSolver extends GameLayer
{
	public RouteMap track;
	/**
	 * Cars still racing: the player first, then the rivals in ascending cost; finishing does not
	 * remove a car from here.
	 */
	public ObjectVector activeNodes;
	/**
	 * Route stops that own a junction; after a successful load this is replaced by the list in
	 * driving order, starting with startNode.
	 */
	ObjectVector routeNodes;
	RouteStop startNode;
	RouteStop pitNode;
	/**
	 * Cars that completed the last lap, in finishing order; index + 1 is their final place.
	 */
	private ObjectVector doneList;
	/**
	 * Cars removed by elimination; rebuild returns them to activeNodes, and findById still
	 * searches here.
	 */
	ObjectVector pendingList;
	RacerCar pitUser;
	/**
	 * Set once routeNodes is in driving order, which lets moveAgent try the next stop in sequence
	 * before scanning every stop.
	 */
	boolean ordered = false;
	Cursor locator;
	public boolean paused = false;
	public boolean finished = false;
	Stats overlay;
	private Segment[] segments;
	private short[] rivalPaints;
	/**
	 * Frames counted by update while the player is racing in state 50; rebuild sets it back to 0.
	 */
	int raceTime;
	boolean warnAhead;
	boolean junctionAhead;

	public RouteSolver(GameController controller)
	{
		super(controller);
		activeNodes = new ObjectVector();
		routeNodes = new ObjectVector();
		doneList = new ObjectVector(6);
		pendingList = new ObjectVector(5);
		locator = new Cursor();
	}

	/**
	 * Resets every car in all three lists, then releases the map, lists, cursor and overlay.
	 */
	public final void reset()
	{
		super.reset();
		for (int i = 0; i < activeNodes.size(); i++)
			((RacerCar)activeNodes.elementAt(i)).reset();
		
		activeNodes.removeAllElements();
		for (int i = 0; i < doneList.size(); i++)
			((RacerCar)doneList.elementAt(i)).reset();
		
		doneList.removeAllElements();
		for (int i = 0; i < pendingList.size(); i++)
			((RacerCar)pendingList.elementAt(i)).reset();
		
		pendingList.removeAllElements();
		pitUser = null;
		if (track != null)
			track.reset();
		track = null;
		activeNodes = null;
		routeNodes.removeAllElements();
		routeNodes = null;
		startNode = null;
		pitNode = null;
		locator = null;
		if (overlay != null)
			overlay.reset();
		overlay = null;
		segments = null;
	}

	/**
	 * Any failure, including a stop with no onward connection or a walk that finds a different
	 * number of stops, is rethrown unchanged through sneakyThrow.
	 */
	public final void load(String levelName)
	{
		try
		{
			loading = true;
			GameScreen2 screen = (GameScreen2)this.gameMode;
			activeNodes.removeAllElements();
			Segment playerSeg = screen.slots[Game.selectedCar];
			playerSeg.preparePaint(playerSeg.getColor());
			segments = new Segment[screen.getOpponentCount()];
			rivalPaints = new short[segments.length];
			int[] costs = new int[segments.length];
			// Rivals are drawn at random from slots starting at 0 with the upper bound maxSeg;
			// difficulty 0 lowers that bound to 3.
			int maxSeg = 6;
			if (Game.difficulty == 0)
				maxSeg = 3;
			
			for (int i = 0; i < segments.length; i++)
			{
				segments[i] = screen.slots[MathUtil.randomInt(0, maxSeg)];
				costs[i] = segments[i].computeCost((byte)1);
			}

			// Sorted by ascending cost, so the cheapest rival takes grid slot 1.
			sortSegments(segments, costs, 0, segments.length - 1);
			for (int i = 0; i < segments.length; i++)
			{
				// Paint numbers skip the player's colour: with player colour 2 and four rivals,
				// the rivals get 0, 1, 3 and 4.
				rivalPaints[i] = (short)(i >= playerSeg.getColor() ? i + 1 : i);
				segments[i].preparePaint(rivalPaints[i]);
			}

			super.load(levelName);
			// Cleared again after the base load, so the list holds only the cars added next.
			activeNodes.removeAllElements();
			Segment ownSeg = screen.slots[Game.selectedCar];
			RacerCar own = new RacerCar(this, ownSeg, ownSeg.getColor());
			own.setGridSlot(0);
			own.markPlayer();
			activeNodes.addElement(own);
			GameConfig.tick();
			for (int i = 0; i < segments.length; i++)
			{
				RacerCar rival = new RacerCar(this, segments[i], rivalPaints[i]);
				rival.setGridSlot(i + 1);
				activeNodes.addElement(rival);
				GameConfig.tick();
			}

			for (int i = 0; i < entities.length; i++)
			{
				RouteStop ns = (RouteStop)entities[i];
				// Only stops with a junction join the route; flag bit 5 marks the start stop and
				// bit 10 the pit stop.
				if (ns.junction != null)
				{
					routeNodes.addElement(ns);
					RoadFlags rt = flagsOf(ns.nodeType);
					if (rt.bits[5])
						startNode = ns;
					else if (rt.bits[10])
						pitNode = ns;
				}
			}

			GameConfig.tick();
			// startNode must have been found by the scan above, or this line throws a
			// NullPointerException.
			startNode.junction.setQueue(activeNodes);
			screen.selectPlayerCar(0);
			GameConfig.tick();
			track = new RouteMap(this, null, 0, 0, mapWidth - 1, mapHeight - 1);
			GameConfig.tick();
			RacerCar player = (RacerCar)screen.getPlayerCar();
			// The walk drives the player car's own cursor and transform; rebuild later runs
			// resetRound on every car.
			Cursor walker = player.cursor;
			Vector3 lane = player.transform;
			// walk the track from the start stop to collect the route stops in driving order
			ObjectVector order = new ObjectVector(100);
			order.addElement(startNode);
			while (true)
			{
				Junction.moveCursor(walker, lane, this);
				Junction from = walker.junction;
				Junction target;
				// Stops at the first route junction, other than the current one, that accepts the
				// cursor; the check below treats an unchanged walker.junction as a stop with no
				// reachable successor.
				for (int i = 0; i < routeNodes.size()
					&& ((target = ((RouteStop)routeNodes.elementAt(i)).junction) == from || !target.tryEnter(walker, lane)); i++) {}
				if (walker.junction == from)
					throw new Exception("gk route not connectitvity " + walker.junction.stop.id);
				// Returning to the start junction closes the lap; the start stop is already first
				// in order.
				if (walker.junction == startNode.junction)
					break;
				order.addElement(walker.junction.stop);
			}

			// The ordered route is accepted only when the walk found as many stops as the scan
			// did; otherwise loading fails.
			if (order.size() == routeNodes.size())
			{
				routeNodes.removeAllElements();
				routeNodes = null;
				routeNodes = order;
				ordered = true;
				rebuild();
				GameConfig.tick();
				overlay = new Stats();
				startTimer(1000);
				((GameScreen2)this.gameMode).finishLoad();
				return;
			}
			order.removeAllElements();
			throw new Exception("route cant ordered");
		}
		catch (Throwable thrown)
		{
			throw sneakyThrow(thrown);
		}
	}

	// sorts the segments by their cost keys, both arrays in step
	private static void sortSegments(Segment[] segs, int[] keys, int left, int right)
	{
		if (left >= right)
			return;
		int i = left, j = right;
		// Partition around the middle key, swapping from both ends until the indices cross.
		// Example: keys 5, 2, 8 take pivot 2; the first swap gives 2, 5, 8, and only the right
		// part, indices 1 to 2, recurses.
		int pivot = keys[(left + right) >> 1];
		while (i <= j)
		{
			while (keys[i] < pivot && i <= right)
				i++;
			while (keys[j] > pivot && j >= left)
				j--;
			if (i <= j)
			{
				Segment tmpSeg = segs[i];
				int tmpKey = keys[i];
				keys[i] = keys[j];
				keys[j] = tmpKey;
				segs[i] = segs[j];
				segs[j] = tmpSeg;
				++i;
				--j;
			}
		}
		if (left < j)
			sortSegments(segs, keys, left, j);
		if (right > i)
			sortSegments(segs, keys, i, right);
	}

	/**
	 * Starts or restarts a round: clears the results, returns eliminated cars to the race, resets
	 * each car's round state, restarts the recorder on the player car and reports the player's
	 * place to Game.startRace.
	 */
	final void rebuild()
	{
		raceTime = 0;
		pitUser = null;
		doneList.removeAllElements();
		for (int i = 0; i < pendingList.size(); i++)
		{
			RacerCar rc = (RacerCar)pendingList.elementAt(i);
			activeNodes.addElement(rc);
		}
		pendingList.removeAllElements();
		for (int i = 0; i < activeNodes.size(); i++)
		{
			RacerCar rc = (RacerCar)activeNodes.elementAt(i);
			rc.resetRound();
		}
		Recorder replay = (Recorder)this.gameMode.getStateProvider();
		replay.start((RacerCar)this.gameMode.getPlayerCar());
		RacerCar player = (RacerCar)this.gameMode.getPlayerCar();
		replay.record(player);
		GameScreen2 screen = (GameScreen2)this.gameMode;
		int rank = rankOf(player);
		screen.isCareerMode();
		Game.startRace(rank);
	}

	/**
	 * Finished cars keep their finishing place. Any other car comes after all finished cars, one
	 * place further back for each other active car not in phase 2 that has a higher cycle, or the
	 * same cycle and a larger cursor position. Example: one finished car and two cars ahead give
	 * place 4. Cars in pendingList are not counted.
	 */
	public final int rankOf(RacerCar rc)
	{
		for (int i = 0; i < doneList.size(); i++)
		{
			if (rc == (RacerCar)doneList.elementAt(i))
				return i + 1;
		}
		int myRank = 1 + doneList.size();
		for (int i = 0; i < activeNodes.size(); i++)
		{
			RacerCar other = (RacerCar)activeNodes.elementAt(i);
			if (other != rc && other.phase != 2)
			{
				if (other.cycle == rc.cycle)	{
					if (other.cursor.position > rc.cursor.position)
						++myRank;
				}
				else if (other.cycle > rc.cycle)
				{
				++myRank;
				}
			}
		}
		return myRank;
	}

	/**
	 * Called by moveAgent when a car enters next; lastJunction is the stop it left. cycle counts
	 * the stops passed, and leaving the start stop once cycle has reached the route length
	 * completes a lap.
	 */
	private void advance(RacerCar rc, RouteStop next, RouteStop lastJunction)
	{
		GameScreen2 screen = (GameScreen2)this.gameMode;
		// Nothing is counted while the screen is in state 53 or 54.
		if (GameScreen2.currentState == 54 || GameScreen2.currentState == 53) return;

		if (rc.cursor.reversed && next == startNode)
			rc.lapIndex--;
		if (rc.phase == 0 || rc.phase == 1)
		{
			// Only cars in phase 0 or 1 have their position restored and their stop count
			// advanced.
			rc.cursor.position = rc.cursor.savedPosition;
			if (lastJunction == startNode && rc.cycle >= routeNodes.size())
			{
				int rank;
				// Example with 3 laps: at lapIndex 0 or 1 the car goes on to the next lap; at
				// lapIndex 2 it finishes and joins doneList.
				if (rc.lapIndex + 1 < screen.getLapCount())
				{
					if (!rc.cursor.reversed)
						rc.lapIndex++;
					if (screen.getPlayerCar() == rc)
					{
						boolean career = screen.isCareerMode();
						Game.completeLap(career);
					}
				}
				else
				{
					doneList.addElement(rc);	
					rc.setFinished();
					if (screen.getPlayerCar() == rc)
					{
						rank = rankOf(rc);
						boolean career = screen.isCareerMode();
						Game.finishRace(rank, career);
					}
				}
				// Elimination runs outside career mode, in race mode 54, with at least two cars
				// racing. When this car moves into rank activeNodes.size() - 1, the first car
				// behind it spins out, and unless that car is the player it moves from activeNodes
				// to pendingList.
				if (!screen.isCareerMode() && screen.getRaceMode() == 54 && activeNodes.size() > 1)
				{
					RacerCar loser = null;
					// rc is already in its next tile: rank it with the count it gets below, so that karts still
					// in the tile it left (same count) are behind it
					int step = rc.cursor.reversed ? -1 : 1;
					rc.cycle += step;
					rank = rankOf(rc);
					if (rank == activeNodes.size() - 1)
					{
						for (int i = 0; i < activeNodes.size(); i++)
						{
							RacerCar other = (RacerCar)activeNodes.elementAt(i);
							if (other != rc && other.phase != 2)
							{
								if (other.cycle == rc.cycle)
								{
									if (other.cursor.position < rc.cursor.position)
									{
										loser = other;
										break;
									}
								}
								else if (other.cycle < rc.cycle)
								{
									loser = other;
									break;
								}
							}
						}
					}

					// The temporary count is undone before the normal step below, which counts
					// down for a reversed car.
					rc.cycle -= step;
					if (loser != null)
					{
						loser.spinOut();
						if (loser != screen.getPlayerCar())
						{
							activeNodes.removeElement(loser);
							pendingList.addElement(loser);
						}
					}
				}
			}

			if (rc.cursor.reversed)
				rc.cycle--;
			else
				rc.cycle++;
		}
		// Crash arming is cleared at every stop and set again only when the new stop has flag bit
		// 1.
		rc.crashArmed = false;
		RoadFlags rt = flagsOf(next.junction.stop.nodeType);
		if (rt.bits[1])
		{
			RacerCar player = (RacerCar)this.gameMode.getPlayerCar();
			if (rc == player)
			{
				rc.crashArmed = true;
				return;
			}
			// A rival can be armed only while the player is moving in phase 0 or is in phase 1 or
			// 4, and only when the rival is ahead of the player.
			if ((player.phase == 0 && player.speed > 0.0F) || player.phase == 4 || player.phase == 1)
			{
				int playerRank = rankOf(player);
				int myRank = rankOf(rc);
				if (myRank < playerRank)
				{
					int threshold;
					// On difficulty 0 the threshold of 7 drops to 2 for the top two places, so
					// those rivals are armed at least as often; other difficulties always use 7.
					if (Game.difficulty == 0)
					{
						threshold = 7;
						if (myRank <= 2)
							threshold -= 5;
						if (MathUtil.randomInt(0, 10) > threshold)
							rc.crashArmed = true;
					}
					else if (MathUtil.randomInt(0, 10) > 7)
					{
						rc.crashArmed = true;
					}
				}
			}
		}
	}

	/**
	 * When the route is ordered, the stop after the current one is tried first, wrapping to
	 * startNode after the last; a stop missing from routeNodes gives index 0, the start stop.
	 * Failing that, every other stop is tried in list order, and if none accepts, the car stays
	 * where it is.
	 */
	final void moveAgent(RacerCar rc)
	{
		Junction current = rc.cursor.junction;
		if (ordered)
		{
			RouteStop next = null;
			int nextIndex = routeNodes.indexOf(current.stop) + 1;
			if (nextIndex < routeNodes.size())
				next = (RouteStop)routeNodes.elementAt(nextIndex);
			else
				next = startNode;
			if (next.junction.accepts(rc))	{
				advance(rc, next, current.stop);
				return;
			}
		}
		for (int i = 0; i < routeNodes.size(); i++)
		{
			RouteStop next = (RouteStop)routeNodes.elementAt(i);
			if (next.junction != current)
			{
				if (next.junction.accepts(rc))
				{
					advance(rc, next, current.stop);
					return;
				}
			}
		}
	}

	/**
	 * Racing and eliminated cars are matched before the base entities.
	 */
	public final Entity findById(int targetId)
	{
		for (int i = 0; i < activeNodes.size(); i++)
		{
			Entity ent = (Entity)activeNodes.elementAt(i);
			if (ent.id == targetId)
				return ent;
		}

		for (int i = 0; i < pendingList.size(); i++)
		{
			Entity ent = (Entity)pendingList.elementAt(i);
			if (ent.id == targetId)
				return ent;
		}

		return super.findById(targetId);
	}

	public final void update()
	{
		RacerCar player = (RacerCar)this.gameMode.getPlayerCar();
		if (player.phase != 2 && GameScreen2.currentState == 50 && player.lapIndex >= 0)
			++raceTime;
		GameState replay = this.gameMode.getStateProvider();
		collisions.clear();
		float maxSpeed = 0.0F;
		for (int i = 0; i < activeNodes.size(); i++)
		{
			RacerCar rc = (RacerCar)activeNodes.elementAt(i);
			rc.tick();
			if (maxSpeed < rc.speed)
				maxSpeed = rc.speed;
		}

		// split fast frames into smaller steps so collisions are not skipped
		int subSteps = 1;
		float dt = 1.0F;
		if (maxSpeed > 30.0F)
		{
			// About one sub-step per 30 units of top speed, truncated: a top speed of 95 gives 3
			// steps of dt 1/3, while 45 still gives a single step.
			subSteps = (int)(maxSpeed * 0.03333F);
			if (subSteps < 1)
				subSteps = 1;
		}

		if (subSteps > 1)
			dt = 1.0F / subSteps;

		for (int step = 0; step < subSteps; step++)
		{
			for (int j = 0; j < activeNodes.size(); j++)
			{
				RacerCar rc = (RacerCar)activeNodes.elementAt(j);
				rc.advance(dt);
			}

			for (int j = 0; j < activeNodes.size(); j++)
			{
				RacerCar rc1 = (RacerCar)activeNodes.elementAt(j);
				// Only ready cars that moved during this sub-step look for a hit, and each keeps
				// only the nearest overlapping car.
				if (rc1.isReady() && !rc1.transform.matches(rc1.lastPosition))
				{
					RacerCar rc2 = null;
					float bestDist = 0.0F;
					for (int k = 0; k < activeNodes.size(); k++)
					{
						RacerCar other = (RacerCar)activeNodes.elementAt(k);
						// a kart earlier in the list that moved has already tested this pair
						if (rc1 != other && other.isReady() && (k > j || other.transform.matches(other.lastPosition)))
						{
							float dist = rc1.getTransform().distanceSquared(other.getTransform());
							// Cars farther apart than 36 units (squared distance 1296) skip the
							// shape test.
							if (!(dist > 1296.0F)
								&& Intersect.test(rc1.getTransform(), rc1.size, rc1.basis, other.getTransform(), other.size, other.orientation)
								&& (rc2 == null || bestDist > dist))
							{
								rc2 = other;
								bestDist = dist;
							}
						}
					}
					if (rc2 != null)
					{
						// The faster car calls collide on the slower one; at equal speeds rc1
						// calls it.
						if (rc1.speed >= rc2.speed)
							rc1.collide(rc2);
						else
							rc2.collide(rc1);
					}
				}
			}
		}

		for (int i = 0; i < activeNodes.size(); i++)
		{
			RacerCar rc = (RacerCar)activeNodes.elementAt(i);
			// A car in phase 2 below speed 5 is switched off once the state provider no longer
			// permits it and the game mode does not count it as the player racing.
			if (rc.isActive() && !replay.permits(rc))
			{
				if (rc.phase == 2 && rc.speed < 5.0F)
				{
					if (!this.gameMode.isPlayerRacing(rc))
						rc.setActive(false);
				}
			}
		}

		// Eliminated cars are still ticked, but never advanced or collided, until they are slow
		// and no longer permitted.
		for (int i = 0; i < pendingList.size(); i++)
		{
			RacerCar rc = (RacerCar)pendingList.elementAt(i);
			if (rc.isActive())
			{
				rc.tick();
				if (!replay.permits(rc) && rc.speed < 5.0F)
				{
					if (!this.gameMode.isPlayerRacing(rc))
						rc.setActive(false);
				}
			}
		}
	}

	/**
	 * Called by the base loader for each entity record; each entity becomes a RouteStop that reads
	 * its own data, then finishes loading.
	 */
	protected final Entity loadNode(DataInputStream dis) throws IOException
	{
		RouteStop ns = new RouteStop(this);
		ns.load(dis);
		ns.finishLoad();
		return ns;
	}

	// lets checked exceptions pass through methods that do not declare them
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T
	{
		// The cast to T is unchecked, so the original throwable is thrown unwrapped; the method
		// never returns normally, and callers write throw sneakyThrow(...) only to satisfy the
		// compiler.
		throw (T) thrown;
	}
}

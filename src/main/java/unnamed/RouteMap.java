/*
 * Builds the tree recursively in the constructor. Each node halves its inclusive cell rectangle
 * along both axes until a single cell remains. Leaves collect the junctions whose origin falls in
 * that cell, and bounds grow upward through include as each child finishes. render walks the same
 * tree, pruning nodes whose box lies farther than viewDist from the camera and setting a
 * visibility flag for each tile's zone at the leaves.
 */
package unnamed;

import util.ObjectVector;

// Quadtree over the level's map cells holding the track tiles; each node knows the bounds of the
// track inside it (the root's bounds scale the minimap) and render marks the zones in view.
public final class RouteMap
{
	public float minX;
	public float maxX;
	public float minY;
	public float maxY;
	/**
	 * Stays true until include is first called; a node with no track keeps it and is skipped both
	 * by its parent's bounds and by render.
	 */
	private boolean empty = true;
	private RouteMap[] children;
	private Junction[] tiles;

	public RouteMap(GameLayer layer, RouteMap parent, int x0, int y0, int x1, int y1)
	{
		if (x0 == x1 && y0 == y1)
		{
			ObjectVector found = new ObjectVector();
			for (int i = 0; i < layer.entities.length; i++)
			{
				// Every entity of the layer is cast to RouteStop, so the layer must hold only
				// route stops at this point.
				Junction j = ((RouteStop)layer.entities[i]).junction;
				if (j != null && cell(j.area.origin.x, layer.mapWidth, layer.cellSize) == x0
					&& cell(j.area.origin.y, layer.mapHeight, layer.cellSize) == y0)
				{
					found.addElement(j);
					Vector3[] pts = j.track.points[j.routeIndex];
					for (int k = 0; k < pts.length; k++)
						include(pts[k].x + j.area.origin.x, pts[k].y + j.area.origin.y);
				}
			}
			tiles = new Junction[found.size()];
			found.copyInto(tiles);
		}
		else
		{
			// Midpoint rounded down: x0=0, x1=3 gives mx=1, so the halves are 0..1 and 2..3. When
			// x0==x1 there is no right half and that child is null.
			int mx = x0 + x1 >> 1;
			int my = y0 + y1 >> 1;
			children = new RouteMap[] {
				new RouteMap(layer, this, x0, y0, mx, my),
				mx < x1 ? new RouteMap(layer, this, mx + 1, y0, x1, my) : null,
				my < y1 ? new RouteMap(layer, this, x0, my + 1, mx, y1) : null,
				mx < x1 && my < y1 ? new RouteMap(layer, this, mx + 1, my + 1, x1, y1) : null };
			for (int i = 0; i < 4; i++)
			{
				RouteMap c = children[i];
				if (c != null && !c.empty)
				{
					include(c.minX, c.minY);
					include(c.maxX, c.maxY);
				}
			}
		}
		// A root with no track at all falls back to the whole map extent, half the map either side
		// of the origin; for example, 8 cells of size 10 give -40..40.
		if (empty && parent == null)
		{
			float h = layer.cellSize * 0.5F;
			include(-h * layer.mapWidth, -h * layer.mapHeight);
			include(h * layer.mapWidth, h * layer.mapHeight);
		}
	}

	// cell of a world coordinate on a map of n cells centred on the origin
	private static int cell(float v, int n, int size)
	{
		// Shifts by half the map so the centred origin lands mid-map: with n=8, size=10, v=-35
		// this gives floor(-3.5+4)=0. Values outside the map clamp to the edge cells.
		int c = (int)Math.floor(v / size + n * 0.5F);
		return c < 0 ? 0 : c >= n ? n - 1 : c;
	}

	private void include(float x, float y)
	{
		if (empty || x < minX)
			minX = x;
		if (empty || x > maxX)
			maxX = x;
		if (empty || y < minY)
			minY = y;
		if (empty || y > maxY)
			maxY = y;
		empty = false;
	}

	public final void reset()
	{
		if (children != null)
		{
			for (int i = 0; i < 4; i++)
				if (children[i] != null)
					children[i].reset();
		}
		children = null;
		tiles = null;
	}

	public final void render(Vector3 camera, int viewDist, Frustum frustum, RouteSolver world, Stats list, boolean all)
	{
		if (empty)
			return;
		if (!all)
		{
			// Distance from the camera to the nearest point of the node's box on each axis, zero
			// where the camera lies within the box's range.
			float dx = camera.x < minX ? minX - camera.x : camera.x > maxX ? camera.x - maxX : 0.0F;
			float dy = camera.y < minY ? minY - camera.y : camera.y > maxY ? camera.y - maxY : 0.0F;
			if (dx * dx + dy * dy > (float)viewDist * viewDist)
				return;
		}
		if (children != null)
		{
			for (int i = 0; i < 4; i++)
				if (children[i] != null)
					children[i].render(camera, viewDist, frustum, world, list, all);
			return;
		}
		for (int i = 0; i < tiles.length; i++)
			world.visibleFlags[tiles[i].area.zoneId] = true;
	}
}

package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

// A node of the level file: a track tile (when it has a piece) with its flag set and links.
public final class RouteStop extends Entity
{
	private final GameLayer layer;
	Junction junction;
	int nodeType;
	private int piece;
	private int routeIndex;
	private int zoneId;
	private short[] links;

	public RouteStop(GameLayer layer)
	{
		this.layer = layer;
	}

	// short id, byte nodeType, short piece (-1: none), byte routeIndex, float ox, oy, oz,
	// byte zoneId, byte L, L x short linked stop id
	final void load(DataInputStream dis) throws IOException
	{
		// Fields are read in exactly the file's order, so a change here shifts every later field.
		id = dis.readShort();
		nodeType = dis.readByte();
		piece = dis.readShort();
		routeIndex = dis.readByte();
		transform.x = dis.readFloat();
		transform.y = dis.readFloat();
		transform.z = dis.readFloat();
		zoneId = dis.readByte();
		// The count is a signed byte, so a stop has at most 127 links.
		links = new short[dis.readByte()];
		for (int i = 0; i < links.length; i++)
			links[i] = dis.readShort();
	}

	final void finishLoad() throws IOException
	{
		// Needs layer.pieces loaded. Piece -1 gives no junction, yet the stop still becomes
		// active.
		if (piece >= 0)
		{
			TrackPiece tp = layer.pieces[piece];
			// A route index past the piece's routes fails the load and names the stop.
			if (routeIndex >= tp.points.length)
				throw new IOException("stop " + id + " route " + routeIndex);
			junction = new Junction(this, tp, routeIndex, new Zone(transform, zoneId), links);
		}
		active = true;
	}

	public final void reset()
	{
		super.reset();
		junction = null;
		links = null;
	}
}

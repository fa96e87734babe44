package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

import util.ObjectVector;

// A level: reads the level file and keeps its flag table, track pieces and nodes.
// Level file (big-endian, DataInputStream):
//   short mapWidth, mapHeight, cellSize       map grid in cells, centred on the world origin
//   byte F, F x { byte n, n x boolean }       flag sets: flagsOf(k).bits == getZone(k).flags
//   short P, P x piece                        see TrackPiece: byte R, short K, R*K x float x,y,z,
//                                             byte S, S x { byte n, n x short point index }
//   short N, N x node                         read by loadNode (see RouteStop.load)
public abstract class GameLayer
{
	public GameController gameMode;
	boolean loading;
	Entity[] entities;
	int mapWidth;
	int mapHeight;
	int cellSize;
	TrackPiece[] pieces;
	private RoadFlags[] flagSets;
	private FlaggedZone[] zones;
	// zones in view this frame (RouteMap.render sets them)
	public boolean[] visibleFlags;
	// the stops of the zones in view, gathered each frame
	public final ObjectVector effects = new ObjectVector();
	// these levels carry no sky model: the sky is a plain colour
	public Model3D skyModel;
	final Hashtable collisions = new Hashtable();
	long timerStart;
	int timerPeriod;

	public GameLayer(GameController controller)
	{
		gameMode = controller;
	}

	/**
	 * A missing resource throws IOException. The stream is closed even when reading fails partway,
	 * and loading is then left unchanged.
	 */
	public void load(String name) throws IOException
	{
		InputStream in = getClass().getResourceAsStream(name);
		if (in == null)
			throw new IOException("no level " + name);
		DataInputStream dis = new DataInputStream(in);
		try
		{
			mapWidth = dis.readShort();
			mapHeight = dis.readShort();
			cellSize = dis.readShort();
			// readByte is signed, so a count above 127 reads as negative and the array allocation
			// throws.
			int n = dis.readByte();
			flagSets = new RoadFlags[n];
			zones = new FlaggedZone[n];
			visibleFlags = new boolean[n];
			for (int k = 0; k < n; k++)
			{
				boolean[] bits = new boolean[dis.readByte()];
				for (int i = 0; i < bits.length; i++)
					bits[i] = dis.readBoolean();
				flagSets[k] = new RoadFlags(bits);
				// Both objects share one bits array, which is why flagsOf(k).bits is
				// getZone(k).flags.
				zones[k] = new FlaggedZone(k, bits);
			}
			pieces = new TrackPiece[dis.readShort()];
			for (int i = 0; i < pieces.length; i++)
				pieces[i] = new TrackPiece(dis);
			entities = new Entity[dis.readShort()];
			for (int i = 0; i < entities.length; i++)
				entities[i] = loadNode(dis);
		}
		finally
		{
			dis.close();
		}
		loading = false;
	}

	protected abstract Entity loadNode(DataInputStream dis) throws IOException;

	public final RoadFlags flagsOf(int id)
	{
		return flagSets[id];
	}

	public final Zone getZone(int id)
	{
		return zones[id];
	}

	public Entity findById(int id)
	{
		for (int i = 0; i < entities.length; i++)
		{
			// The first entity with the id wins; the result is null when none has it.
			if (entities[i].id == id)
				return entities[i];
		}
		return null;
	}

	public final void collect(Stats list)
	{
		for (int i = 0; i < entities.length; i++)
		{
			// Every entity must be a RouteStop or this cast throws. Matches are appended without
			// clearing effects first.
			Junction j = ((RouteStop)entities[i]).junction;
			if (j != null && visibleFlags[j.area.zoneId])
				effects.addElement(entities[i]);
		}
	}

	final void startTimer(int period)
	{
		timerStart = System.currentTimeMillis();
		timerPeriod = period;
	}

	public void reset()
	{
		// Tolerates a level that was never loaded or only partly loaded.
		if (entities != null)
		{
			for (int i = 0; i < entities.length; i++)
				if (entities[i] != null)
					entities[i].reset();
		}
		entities = null;
		pieces = null;
		flagSets = null;
		zones = null;
		effects.removeAllElements();
		collisions.clear();
	}
}

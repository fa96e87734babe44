package unnamed;

// A placed area of the level: where a tile sits and which zone (flag set) it belongs to.
public class Zone
{
	public final Vector3 origin;
	public final int zoneId;

	Zone(Vector3 origin, int zoneId)
	{
		// Kept, not copied: changing the passed vector moves the zone.
		this.origin = origin;
		this.zoneId = zoneId;
	}
}

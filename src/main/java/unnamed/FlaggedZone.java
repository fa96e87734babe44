package unnamed;

// A zone of the level's flag table: [1] danger (crash at full speed), [11] karts drawn in layer 7.
public final class FlaggedZone extends Zone
{
	public final boolean[] flags;

	/**
	 * Keeps the array it is given; GameLayer passes the same array to the matching RoadFlags.
	 */
	FlaggedZone(int zoneId, boolean[] flags)
	{
		super(new Vector3(), zoneId);
		this.flags = flags;
	}
}

package unnamed;

// Fuel use per unit driven and per point of a kart's drain stat (Segment stat 2):
// a kart with stat 4 empties a full tank (100) in about 4000 units, i.e. it needs the pit every lap or two.
public final class Clock {

    /**
     * Drain per unit driven is fuelRate times the stat, so with stat 4 a full tank lasts 100 /
     * 0.024 ≈ 4167 units.
     */
    public static float fuelRate = 0.006F;
}

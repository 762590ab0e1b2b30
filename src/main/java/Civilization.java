/**
 * A civilization: one of the 5 players.
 */
public class Civilization {
    private final GameCanvas game;
    public boolean alive;
    public boolean[] wonders;
    public short[] wonderCities;
    /**
     * Index into GameCanvas.playerColors, which colours this player's town frames.
     */
    public byte nation;
    /**
     * Stays 0 through the anarchy a revolution starts. The chosen government arrives on a later
     * turn.
     */
    public byte government;
    public byte pendingGovernment;
    /**
     * Rates count tenths, so 3 is shown as 30%.
     */
    public byte taxRate;
    public byte luxuryRate;
    public byte scienceRate;
    public byte state;
    public byte anarchyTurns;
    public short capitalX;
    public short capitalY;
    public short citiesFounded;

    public Civilization(GameCanvas game) {
        this.game = game;
    }
}

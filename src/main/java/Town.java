/**
 * A town slot: one of the 30 towns.
 */
public class Town {
    private final GameCanvas game;
    public boolean alive;
    public boolean expansionBlocked;
    public boolean celebrating;
    public boolean[] improvements;
    /**
     * Player index. Capturing the town sets it to the capturing player.
     */
    public short owner;
    /**
     * A settler joining the town adds one.
     */
    public byte size;
    /**
     * Selects a row of GameCanvas.townNames; nameIndex then picks the name within that row.
     */
    public byte nameGroup;
    public byte nameIndex;
    public byte number;
    public byte production;
    public byte productionKind;
    public byte lostWonder;
    public byte phase;
    public byte entertainers;
    public byte taxCollectors;
    public byte scientists;
    public byte workedTiles;
    public short posX;
    public short posY;
    public short foodStock;
    public short progress;
    public short shields;
    public short food;
    public short trade;
    public short waste;
    /**
     * Indices into GameCanvas.units of the units this town supports. -127 marks a free slot, as
     * left when a unit changes its home town.
     */
    public short[] supportedUnits;
    public short[] garrison;

    public Town(GameCanvas game) {
        this.game = game;
    }
}

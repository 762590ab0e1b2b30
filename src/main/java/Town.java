/**
 * A town slot: one of the 30 towns.
 */
public class Town {
    private final GameCanvas game;
    public boolean alive;
    public boolean fortified;
    public boolean unrest;
    public boolean[] skills;
    public short owner;
    public byte size;
    public byte nameGroup;
    public byte nameIndex;
    public byte number;
    public byte job;
    public byte jobKind;
    public byte eventLabel;
    public byte phase;
    public byte entertainers;
    public byte taxCollectors;
    public byte scientists;
    public byte workedTiles;
    public short posX;
    public short posY;
    public short stock;
    public short progress;
    public short growth;
    public short experience;
    public short kills;
    public short waste;
    public short[] members;
    public short[] skillCosts;

    public Town(GameCanvas game) {
        this.game = game;
    }
}

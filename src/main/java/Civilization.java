/**
 * A civilization: one of the 5 players.
 */
public class Civilization {
    private final GameCanvas game;
    public boolean alive;
    public boolean[] researched;
    public short[] costs;
    public byte nation;
    public byte activeOption;
    public byte pendingOption;
    public byte firstPoints;
    public byte secondPoints;
    public byte freePoints;
    public byte state;
    public byte delay;
    public short capitalX;
    public short capitalY;
    public short citiesFounded;

    public Civilization(GameCanvas game) {
        this.game = game;
    }
}

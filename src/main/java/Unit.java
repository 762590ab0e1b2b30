/**
 * A unit slot: one of the 150 units on the map.
 */
public class Unit {
    private final GameCanvas game;
    public boolean alive;
    public boolean visible;
    public boolean ready;
    public boolean fortified;
    public boolean veteran;
    public boolean inField;
    public boolean refreshed;
    public byte type;
    public byte owner;
    /**
     * 0 means no order. Values seen in play: 1 irrigate, 2 mine, 3 road, 6 go to, 10 sentry, 12
     * fortify.
     */
    public byte order;
    public byte pendingAction;
    public short tileX;
    public short tileY;
    public short targetX;
    public short targetY;
    /**
     * Spent by each move; at 0 the unit is no longer ready.
     */
    public short movePoints;
    public short orderTimer;

    public Unit(GameCanvas game) {
        this.game = game;
    }
}

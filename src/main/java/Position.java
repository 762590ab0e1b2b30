/**
 * Holds short x and y coordinates tied to a GameCanvas.
 */
public class Position {
    private final GameCanvas game;
    public short xPos;
    public short yPos;

    public Position(GameCanvas game){
        this.game = game;
    }
}

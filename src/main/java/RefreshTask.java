/*
 * Timer task that has its GameCanvas reload common images on each run.
 */
import java.util.TimerTask;

public class RefreshTask extends TimerTask {
    
    private final GameCanvas target;

    public RefreshTask(GameCanvas target) {
        this.target = target;
    }

    public final void run() {
        target.loadCommonImages();
    }
}

/*
 * Timer task whose run asks the battle canvas to repaint.
 */
import java.util.TimerTask;

class RepaintTask extends TimerTask {
	private final BattleCanvas canvas;
	RepaintTask(final BattleCanvas canvas) {
		this.canvas = canvas;
	}
	@Override
	public void run() {
		canvas.repaint();
	}
}

import java.util.TimerTask;

/**
 * Only asks the canvas to repaint; the platform calls paint later, not on this timer thread.
 */
class RepaintTask extends TimerTask {
	private final BattleCanvas outer;
	RepaintTask(final BattleCanvas outer) {
		this.outer = outer;
	}
	@Override
	public void run() {
		outer.repaint();
	}
}

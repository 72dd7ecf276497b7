package rentarel.ssi.core.swing;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JProgressBar;
import javax.swing.Timer;

public class JTimedProgressBar extends JProgressBar {
	private final int progressDelay;
	private final Timer progressTimer;
	private boolean stopping = false;

	private final ActionListener timerAction = new ActionListener() {
		public void actionPerformed(ActionEvent e) {
			step();
		}
	};

	
	/**
	 * Create a new <code>JTimedProgressBar</code> with the supplied orientation and progress delay.
	 * 
	 * @param orientation Either <code>VERTICAL</code> or <code>HORIZONTAL</code>.
	 * @param progressDelay The progress delay in milliseconds.
	 */
	public JTimedProgressBar(int orientation, int progressDelay) {
		super(orientation);
		this.progressDelay = progressDelay;
		progressTimer = new Timer(progressDelay, timerAction);
	}

	/**
	 * Start progress from minimum to maximum, waiting for <code>stop()</code> to be called.
	 * 
	 * @param minimum The start value.
	 * @param maximum The max value.
	 * @see JTimedProgressBar#stop() 
	 */
	public void startStepping(int minimum, int maximum) {
		setMinimum(minimum);
		setMaximum(maximum);
		setValue(minimum);
	}
	
	
	/**
	 * Set progress to increase from minimum to maximum over the specified number of milliseconds.
	 * 
	 * @param duration The duration in milliseconds.
	 * @see #stop()
	 */
	public void startTimer(int duration) {
		// Integer division gives the number of timer ticks. For example, 5000 ms at a 100 ms delay
		// gives a maximum of 50. A duration shorter than one delay gives a maximum of 0, and a
		// delay of 0 throws ArithmeticException here.
		startStepping(0, duration/progressDelay);
		progressTimer.start();
	}
	
	/**
	 * Called by the progress timer to increase progress by a single step.
	 */
	public void step() {
		int value = getValue();
		// The full bar stays on screen until stop() has been requested. Only then does the next
		// tick reset it.
		if (value == getMaximum()) {
			if (stopping) {
				stop();
			}
			return;
		}
		setValue(value+1);
	}
	
	/**
	 * Stop progress, will reset to zero immediately if the current value is the maximum
	 * value, otherwise jumps to the maximum value and resets on the next timer step.
	 */
	public void stop() {
		final int maximum = getMaximum();
		if (getValue() < maximum) {
			// The bar jumps to full and the running timer resets it on the next tick, so the
			// complete bar is visible for about one delay.
			stopping = true;
			setValue(maximum);
			if (!progressTimer.isRunning()) {
				progressTimer.start();
			}
		} else {
			if (progressTimer.isRunning()) {
				progressTimer.stop();
			}
			setValue(0);
			stopping = false;
		}
	}
	
}

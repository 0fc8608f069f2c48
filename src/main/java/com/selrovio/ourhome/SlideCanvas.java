package com.selrovio.ourhome;

import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Canvas for slideshows
 */
public final class SlideCanvas extends Canvas {
	public String[][] slides;
	private int index;
	// Slides are drawn into this off-screen image through g, from any thread; paint shows it.
	Image screen;
	Graphics g;
	// timer for order of scrolling images & text
	public Timer timer = new Timer();
	/**
	 * One task per canvas: each tick advances one slide and requests a repaint.
	 */
	public TimerTask timerTask = new TimerTask() {
		// this timertask applies to current canvas
		public final void run() {
			SlideCanvas.this.next();
			SlideCanvas.this.repaint();
		} // run
	}; // timertask

	int questionNo, score, width, height, columns;
	boolean ready = false;
	private String mode;

	public SlideCanvas(String[][] inputData, String canvasMode) {
		slides = inputData;
		mode = canvasMode;
		// inputData must hold at least one row; a null or empty array throws here.
		columns = inputData[0].length;
		// Size cached once for all later drawing.
		width = getWidth(); // cache canvas size for drawing
		height = getHeight();
		screen = Image.createImage(width, height);
		g = screen.getGraphics();
		ready = true; // init canvas
		repaint(); // request the first paint
	}

	/* friendly method to stop canvas scrolling */
	public final void stop() {
		// A cancelled Timer cannot schedule again, so a stopped canvas stays stopped.
		timer.cancel();
		timerTask = null;
	} // stop method

	public final void paint(Graphics g) {
		if (ready) {
			if (mode.equals("quiz")) {
				// The period is quizWait plus 1 ms, which keeps it above zero when the setting is
				// 0. For example, "3000" gives 3001 ms.
				timer.schedule(timerTask, 0, Integer.parseInt((String) AppSettings.settings.get("quizWait")) + 1);
			}
			if (AppSettings.settings.get("m2ni").equals("0") && mode.equals("learn")) {
				// show first slide and stop scrolling in manual scrolling
				drawSlide(slides[0]);
				stop();
			} // if in manual move2ni
			if (AppSettings.settings.get("m2ni").equals("1") && mode.equals("learn")) {
				// advance slides automatically every waitTime
				timer.schedule(timerTask, 0, Integer.parseInt((String) AppSettings.settings.get("waitTime")) + 1);
			} // if in auto move2ni
			// Cleared so timer setup happens only on the first paint.
			ready = false; // set up only on the first paint
		} // if init
		g.drawImage(screen, 0, 0, Graphics.TOP | Graphics.LEFT);
	} // paint()

	public final void drawSlide(String[] slide) {
		g.setColor(0, 0, 0);
		g.fillRect(0, 0, width, height);
		if (mode.equals("learn")) {
			g.setColor(255, 255, 255);
			for (int i = 0; i < slide.length; i++) {
				if (i == 0) {
					// draw image at left edge, top at half height
					try {
						// create image from logical path
						Image img = Image
								.createImage(AppSettings.getValue("IMG_DIR") + slide[i] + AppSettings.getValue("IMG_TYPE"));
						// With a TOP|RIGHT anchor at x equal to the image width, the image's left
						// edge lands at 0.
						g.drawImage(img, img.getWidth(), (height / 2), g.TOP | g.RIGHT);
					} catch (Exception e) {
						e.printStackTrace();
					}
				} // if first item - image
				else {
					// Rows are spaced evenly: cell i is drawn at (i+1)*height/(n+1). For example,
					// height 200 with 5 columns puts i=1 at 66.
					drawText(slide[i].trim(), width, ((i + 1) * height) / (slide.length + 1), g.RIGHT | g.BASELINE);
				} // other columns to draw as text
			} // for columns
		}
		if (mode.equals("quiz")) {
			// Each quiz slide drawn counts as a new question. The score line reports answers out
			// of the questions already shown.
			answered = false;
			questionNo++;
			g.setColor(255, 255, 255);
			String scoreItem = score + " " + AppSettings.getValue("outof") + " " + (questionNo - 1);
			drawText(scoreItem, width - (scoreItem.length()), height-10, g.RIGHT | g.BASELINE);
			// quizzes have 3 modes
			switch (Integer.parseInt((AppSettings.settings.get("quizMode") + ""))) {
			case 0:
				drawQuestions(new int[] { 3, 1 }, slide);
				break;
			case 1:
				drawQuestions(new int[] { 0, 1 }, slide);
				break;
			case 2:
				drawQuestions(new int[] { 1, 3, 4, 5 }, slide);
				break;
			}
		} // if quiz node
	}

	public final void drawQuestions(int[] items, String[] slide) {
		// this method delays a display
		try {
			for (int c = 0; c < items.length; c++) {
				drawCell(slide[items[c]], items[c]);
				repaint();
				// Blocks the timer thread for quizWait ms between cells.
				Thread.sleep(Integer.parseInt(AppSettings.settings.get("quizWait") + ""));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public final void drawCell(String cell, int column) {
		if (column == 0) {
			try {
				Image img = Image
						.createImage(AppSettings.getValue("IMG_DIR") + cell + AppSettings.getValue("IMG_TYPE"));
				g.drawImage(img, img.getWidth(), (height / 2), g.TOP | g.RIGHT);
			} catch (Exception e) {
				e.printStackTrace();
			} // if create image on canvas
		} // if interested in first column image
		else {
			// Uses the first row's column count, so cells line up with the learn layout.
			drawText(cell, width, ((column + 1) * height) / (columns + 1), g.RIGHT | g.BASELINE);
		} // if not first column drawtext
	} // draw cells

	public final void drawText(String text, int x, int y, int anchor) {
		g.setColor(255, 255, 255);
		g.drawString(text, x, y, anchor);
	}

	public final void previous() {
		index--;
		// Both directions wrap around, so the slides form a loop.
		if (index < 0) {
			index = slides.length - 1;
		}
		drawSlide(slides[index]);
	} // previous

	public final void next() {
		index++;
		if (index == slides.length) {
			index = 0;
		}
		drawSlide(slides[index]);
	} // next

	// set once the current quiz question has been scored
	boolean answered = false;

	protected final void keyPressed(int keyCode) {
		switch (getGameAction(keyCode)) {

		case GAME_A:
			// GAME_A adds at most one point per question, and only in quiz mode.
			if (mode.equals("quiz") && !answered) {
				score++;
				answered = true;
			}
			break;
		case LEFT:
			if (mode.equals("quiz")) {
				// A quiz slide waits quizWait between its cells, so the timer thread takes the step and
				// keys and paints go on.
				timer.schedule(new TimerTask() {
					public final void run() {
						previous();
					}
				}, 0);
			} else {
				previous();
			}
			break;
		case RIGHT:
			if (mode.equals("quiz")) {
				timer.schedule(new TimerTask() {
					public final void run() {
						next();
					}
				}, 0);
			} else {
				next();
			}
			break;
		}
		repaint();
	} // keyPressed
} // canvas class

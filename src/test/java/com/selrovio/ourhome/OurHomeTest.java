/*
 * Drives the packaged MIDlet suite end to end under MicroEmulator's headless launcher, with record
 * stores held in memory for each test. The tests reach screens through helpers that press
 * commands, select list rows and send keys. Every helper goes through current(), which reattaches
 * the display proxy when a new MIDlet instance is running and waits for the display's event queue
 * to drain, so assertions see the screen left after queued events. The proxy routes canvas paints
 * into the recorder, and awaitDrawn polls what the recorder collected. Each test ends by
 * destroying the app so the next one starts fresh.
 */
package com.selrovio.ourhome;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.microemu.DisplayAccess;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.ui.CommandUI;

/**
 * Runs the packaged suite in MicroEmulator's headless mode and drives it as a user does: commands,
 * list rows, keys. What a slide draws is read off a Graphics that stands in for the canvas's own,
 * and what a paint shows off the same Graphics handed to it: "screen" is the slides' image.
 */
public class OurHomeTest {
	/**
	 * Row indexes of the main menu list, in the order that
	 * menuRowsOpenByGoOrSelectAndKeepTheSelection checks; menu() and select() use them as
	 * positions, so reordering the menu means changing these too.
	 */
	static final int LEARN = 0, QUIZ = 1, SEARCH = 2, SETTINGS = 3, HELP = 4, ABOUT = 5, EXIT = 6;

	/**
	 * Written during paints and cleared and scanned by test code; Vector's synchronized methods
	 * lock the same monitor as the synchronized block in awaitDrawn, so a scan never sees a
	 * half-made append.
	 */
	final Vector<String> drawn = new Vector<String>();
	/**
	 * Records only text and images: colour and rectangle calls are ignored, strings are logged as
	 * their text, and images are logged as "screen" when mutable (an off-screen buffer) or "image"
	 * otherwise.
	 */
	final Graphics recorder = new Graphics() {
		public void setColor(int rgb) {
		}

		public void fillRect(int x, int y, int width, int height) {
		}

		public void drawImage(Image img, int x, int y, int anchor) {
			drawn.add(img.isMutable() ? "screen" : "image");
		}

		public void drawString(String text, int x, int y, int anchor) {
			drawn.add(text);
		}
	};
	MIDletAccess midlet;
	DisplayAccess display;

	@Before
	public void start() throws Exception {
		// The suite path comes from the suite system property; --rms memory keeps record stores in
		// memory, so each test starts from default settings.
		Headless.main(new String[] { "--rms", "memory", System.getProperty("suite") });
	}

	@After
	public void stop() throws Exception {
		// Skipped when no MIDlet access is registered.
		if (MIDletBridge.getMIDletAccess() != null) {
			MIDletBridge.getMIDletAccess().destroyApp(true);
		}
	}

	/* Hands the recorder to every paint of a canvas of the running MIDlet, and to the canvas. */
	void attach() {
		// Kept so that current() can tell when a restart has replaced the running MIDlet.
		midlet = MIDletBridge.getMIDletAccess();
		drawn.clear();
		final DisplayAccess real = midlet.getDisplayAccess();
		// Every call is forwarded unchanged to the real DisplayAccess, except that paint on a
		// canvas first gets the recorder.
		display = (DisplayAccess) Proxy.newProxyInstance(DisplayAccess.class.getClassLoader(),
				new Class[] { DisplayAccess.class }, (proxy, method, args) -> {
					if (method.getName().equals("paint") && real.getCurrent() instanceof Canvas) {
						// getDeclaredField finds g only if the current canvas's own class declares
						// it; otherwise the exception propagates out of the paint.
						Field g = real.getCurrent().getClass().getDeclaredField("g");
						g.setAccessible(true);
						g.set(real.getCurrent(), recorder);
						// Replaces the Graphics passed to paint, so what the canvas paints goes to
						// the recorder instead of the emulator's screen.
						args[0] = recorder;
					}
					try {
						return method.invoke(real, args);
					} catch (InvocationTargetException e) {
						// Unwraps reflective failures so callers see the underlying exception
						// rather than InvocationTargetException.
						throw e.getCause();
					}
				});
		// From here the emulator sends its display calls through the proxy.
		midlet.setDisplayAccess(display);
	}

	/* Waits until the display has handled every event queued so far, then gives its screen. */
	Displayable current() throws InterruptedException {
		// A new MIDlet instance, at the first call or after Start from the launcher, needs its own
		// proxy; attach also clears drawn.
		if (midlet != MIDletBridge.getMIDletAccess()) {
			attach();
		}
		CountDownLatch done = new CountDownLatch(1);
		// callSerially runs only after the events already queued, so the latch opens once they are
		// handled; the 10-second limit fails the test instead of letting it hang.
		display.getDisplay().callSerially(done::countDown);
		assertTrue(done.await(10, TimeUnit.SECONDS));
		return display.getCurrent();
	}

	/**
	 * Finds the command by label among those shown on the current screen, fires it as a user
	 * would, and returns the screen once it is handled; if the label is absent, it fails and names
	 * the screen's title.
	 */
	Displayable press(String label) throws InterruptedException {
		Displayable d = current();
		for (Object ui : display.getCurrentUI().getCommandsUI()) {
			if (((CommandUI) ui).getCommand().getLabel().equals(label)) {
				display.commandAction(((CommandUI) ui).getCommand(), d);
				return current();
			}
		}
		throw new AssertionError("no command " + label + " on " + d.getTitle());
	}

	/* Selects a row of the current list directly, as the select key does. */
	Displayable select(int row) throws InterruptedException {
		List list = (List) current();
		// Setting the selection first makes SELECT_COMMAND act on this row.
		list.setSelectedIndex(row, true);
		display.commandAction(List.SELECT_COMMAND, list);
		return current();
	}

	Displayable menu(int row) throws InterruptedException {
		// At startup the info form is showing and Load reaches the menu; otherwise the current
		// screen must already be the menu list.
		if (current() instanceof Form) {
			press("Load");
		}
		return select(row);
	}

	void key(int gameAction) throws InterruptedException {
		Canvas canvas = (Canvas) current();
		// Cleared so awaitDrawn sees only what is drawn after this key.
		drawn.clear();
		// Game actions are mapped to device key codes through the canvas, so the test does not
		// depend on a key layout.
		display.keyPressed(canvas.getKeyCode(gameAction));
		current();
	}

	/* Waits until the slides have drawn these texts in this order. */
	void awaitDrawn(String... texts) throws InterruptedException {
		// Polls every 20 ms for up to 15 seconds. The texts must appear as a subsequence, in order
		// with anything between: France, x, Europe matches a request for France then Europe, but a
		// request for Europe then France does not match.
		for (long end = System.currentTimeMillis() + 15000; System.currentTimeMillis() < end; Thread.sleep(20)) {
			synchronized (drawn) {
				int at = 0;
				for (String text : drawn) {
					// Each drawn text advances at most one expected text, and anything drawn after
					// the last match is ignored.
					if (at < texts.length && text.equals(texts[at])) {
						at++;
					}
				}
				if (at == texts.length) {
					return;
				}
			}
		}
		fail("expected " + Arrays.asList(texts) + " in " + drawn);
	}

	/* Chooses settings on the settings form as a user does, then Set. */
	Displayable settings(int displayMode, int move2ni, int quizMode, int quizWait) throws InterruptedException {
		// Items 0 and 1 are fixed, and the last two are the quiz choice and the quiz wait gauge;
		// indexing those from the end keeps them right whether or not the wait-time gauge is
		// present.
		Form f = (Form) menu(SETTINGS);
		((ChoiceGroup) f.get(0)).setSelectedIndex(displayMode, true);
		ChoiceGroup move2niGroup = (ChoiceGroup) f.get(1);
		move2niGroup.setSelectedIndex(move2ni, true);
		// Lets the form insert or remove the wait-time gauge at index 2 before the later items are
		// looked up by size.
		move2niGroup.notifyStateChanged();
		// The wait gauge is set to 1, which the saved settings then record as waitTime 1000.
		if (move2ni == 1) {
			((Gauge) f.get(2)).setValue(1);
		}
		((ChoiceGroup) f.get(f.size() - 2)).setSelectedIndex(quizMode, true);
		((Gauge) f.get(f.size() - 1)).setValue(quizWait);
		return press("Set");
	}

	/**
	 * Joins only StringItem texts, with no separator, so image items play no part in the
	 * comparison.
	 */
	static String text(Form f) {
		StringBuilder b = new StringBuilder();
		for (int i = 0; i < f.size(); i++) {
			if (f.get(i) instanceof StringItem) {
				b.append(((StringItem) f.get(i)).getText());
			}
		}
		return b.toString();
	}

	static String savedSettings() throws Exception {
		// Record 1 of the app's store is read as text; passing false makes openRecordStore throw
		// if the store does not exist.
		return new String(RecordStore.openRecordStore("OurHomel", false).getRecord(1));
	}

	@Test
	public void startShowsTheInfoFormAndLoadOpensTheMenu() throws Exception {
		Form info = (Form) current();
		assertEquals("OurHome", info.getTitle());
		assertNotNull(((ImageItem) info.get(0)).getImage());
		assertEquals("\nOurHome\n1.0.0\nSelrovio\nPlease wait\nThe country data is loading. Choose Load when it is ready.",
				text(info));
		assertEquals("Learn", ((List) press("Load")).getString(0));
	}

	@Test
	public void menuRowsOpenByGoOrSelectAndKeepTheSelection() throws Exception {
		List menu = (List) press("Load");
		String[] rows = { "Learn", "Quiz", "Search", "Settings", "Help", "About", "Exit" };
		for (int i = 0; i < rows.length; i++) {
			assertEquals(rows[i], menu.getString(i));
			assertNotNull(menu.getImage(i));
		}
		assertEquals("Search", select(SEARCH).getTitle());
		menu = (List) press("Back");
		// Back shows the menu with the last chosen row still selected.
		assertEquals(SEARCH, menu.getSelectedIndex());
		menu.setSelectedIndex(SETTINGS, true);
		assertEquals("Settings", press("Go").getTitle());
	}

	@Test
	public void learnByRegionShowsTheRegionsCountriesAndBackReturnsToTheRegions() throws Exception {
		List regions = (List) menu(LEARN);
		assertEquals("Regions", regions.getTitle());
		String[] expected = { "Africa", "Americas", "Asia", "Europe", "Oceania" };
		assertEquals(expected.length, regions.size());
		for (int i = 0; i < expected.length; i++) {
			assertEquals(expected[i], regions.getString(i));
		}
		regions.setSelectedIndex(2, true);
		assertTrue(press("Go") instanceof Canvas);
		// Asia is row 2, and its first slide is Japan.
		awaitDrawn("image", "Japan", "Asia", "Tokyo", "Yen", "124");
		assertEquals("Regions", press("Back").getTitle());
	}

	@Test
	public void learnAllShowsEveryRowAndBackReturnsToTheMenu() throws Exception {
		// Display mode 1 makes Learn open a canvas over all rows instead of the regions list.
		settings(1, 0, 0, 1);
		assertTrue(select(LEARN) instanceof Canvas);
		awaitDrawn("France", "Europe", "Paris", "Euro", "68");
		assertEquals("Learn", ((List) press("Back")).getString(0));
	}

	@Test
	public void manualSlidesStepAndWrapAround() throws Exception {
		settings(1, 0, 0, 1);
		select(LEARN);
		awaitDrawn("France");
		// Left from the first slide wraps to the last one, Australia; Right from there wraps back
		// to France.
		key(Canvas.LEFT);
		awaitDrawn("Australia", "Oceania", "Canberra");
		key(Canvas.RIGHT);
		awaitDrawn("France");
		key(Canvas.RIGHT);
		// The slides' buffer is drawn after the next country's texts.
		awaitDrawn("Germany", "screen");
	}

	@Test
	public void automaticSlidesAdvanceEveryWaitTime() throws Exception {
		// Automatic stepping with a wait gauge of 1, which is 1000 ms: reaching the third slide
		// takes two steps, so it takes at least 2000 ms.
		settings(1, 1, 0, 1);
		long started = System.currentTimeMillis();
		select(LEARN);
		awaitDrawn("Germany", "Italy", "United Kingdom");
		assertTrue(System.currentTimeMillis() - started >= 2000);
	}

	/* Starts a quiz in this mode over Oceania, where Australia stands alone. */
	void quizOverOceania(int quizMode) throws InterruptedException {
		// Display mode 0 makes Quiz open the regions list first; row 4 is Oceania.
		settings(0, 0, quizMode, 1);
		menu(QUIZ);
		select(4);
	}

	@Test
	public void quizShowsQuestionsInEachModeAndScoresOncePerQuestion() throws Exception {
		quizOverOceania(0);
		awaitDrawn("0 out of 0", "Canberra", "Australia");
		// The second GAME_A on the same question must not score again, so the count reads 1 out of
		// 1, not 2 out of 2.
		key(Canvas.GAME_A);
		key(Canvas.GAME_A);
		awaitDrawn("1 out of 1", "Canberra", "Australia");
		long pressed = System.currentTimeMillis();
		key(Canvas.RIGHT);
		// Right moves on at once instead of waiting out the quiz wait, which is 1000 ms here.
		assertTrue(System.currentTimeMillis() - pressed < 1000);
		press("Back");
		press("Back");
		quizOverOceania(1);
		// Quiz mode 1 draws an image where mode 0 drew the capital.
		awaitDrawn("0 out of 0", "image", "Australia");
		press("Back");
		press("Back");
		// With display mode 1, Quiz opens a canvas over all rows directly, so Back returns
		// straight to the menu.
		settings(1, 0, 2, 1);
		menu(QUIZ);
		awaitDrawn("0 out of 0", "Germany", "Berlin", "Euro", "84");
		assertEquals("Learn", ((List) press("Back")).getString(0));
	}

	/**
	 * Fills the name, more-than and less-than fields in that order, then runs Search.
	 */
	Displayable search(String name, String more, String less) throws InterruptedException {
		Form f = (Form) current();
		((TextField) f.get(0)).setString(name);
		((TextField) f.get(1)).setString(more);
		((TextField) f.get(2)).setString(less);
		return press("Search");
	}

	@Test
	public void searchFindsByPrefixAndBoundsAndAlertsOnNoResult() throws Exception {
		menu(SEARCH);
		assertTrue(search("Ind", "", "") instanceof Canvas);
		awaitDrawn("India", "Asia", "New Delhi");
		// A search result goes back to the regions list; a second Back reaches the menu.
		assertEquals("Regions", press("Back").getTitle());
		press("Back");
		drawn.clear();
		menu(SEARCH);
		// With bounds of 200 and 300, Nigeria is the first match drawn.
		search("", "200", "300");
		awaitDrawn("Nigeria", "Africa");
		press("Back");
		press("Back");
		menu(SEARCH);
		// An unknown prefix, a non-numeric bound on either side, and a valid prefix with too high
		// a lower bound each give the alert, whose OK returns to the search form.
		String[][] noResults = { { "Zz", "", "" }, { "", "x", "" }, { "", "", "x" }, { "C", "2000", "" } };
		for (String[] fields : noResults) {
			Alert alert = (Alert) search(fields[0], fields[1], fields[2]);
			assertEquals("No result", alert.getTitle());
			assertEquals("No country matches the search.", alert.getString());
			assertEquals("Search", press("OK").getTitle());
		}
	}

	@Test
	public void settingsFormShowsTheSavedValuesAndTheGaugeFollowsTheStepping() throws Exception {
		Form f = (Form) menu(SETTINGS);
		assertEquals(4, f.size());
		assertEquals(0, ((ChoiceGroup) f.get(0)).getSelectedIndex());
		assertEquals(0, ((ChoiceGroup) f.get(1)).getSelectedIndex());
		assertEquals(0, ((ChoiceGroup) f.get(2)).getSelectedIndex());
		assertEquals(1, ((Gauge) f.get(3)).getValue());
		ChoiceGroup move2ni = (ChoiceGroup) f.get(1);
		move2ni.setSelectedIndex(1, true);
		move2ni.notifyStateChanged();
		// Automatic stepping adds the wait-time gauge at index 2 showing 3, matching the default
		// waitTime of 3000; switching back to manual removes the gauge.
		assertEquals(5, f.size());
		assertEquals(3, ((Gauge) f.get(2)).getValue());
		move2ni.setSelectedIndex(0, true);
		move2ni.notifyStateChanged();
		assertEquals(4, f.size());
		press("Set");
		// The saved values reappear as selected, with five items because stepping is automatic.
		settings(1, 1, 2, 4);
		f = (Form) select(SETTINGS);
		assertEquals(5, f.size());
		assertEquals(1, ((ChoiceGroup) f.get(0)).getSelectedIndex());
		assertEquals(1, ((ChoiceGroup) f.get(1)).getSelectedIndex());
		assertEquals(1, ((Gauge) f.get(2)).getValue());
		assertEquals(2, ((ChoiceGroup) f.get(3)).getSelectedIndex());
		assertEquals(4, ((Gauge) f.get(4)).getValue());
	}

	@Test
	public void exitSavesTheSettingsAndTheNextStartReadsThem() throws Exception {
		assertEquals("m2ni|0,waitTime|3000,displayMode|0,quizMode|0,quizWait|1000", savedSettings());
		settings(1, 1, 2, 4);
		// Exit saves the settings; each gauge is stored times 1000, so a quiz wait of 4 becomes
		// 4000.
		assertEquals("Launcher", select(EXIT).getTitle());
		assertEquals("m2ni|1,waitTime|1000,displayMode|1,quizMode|2,quizWait|4000", savedSettings());
		// Start relaunches the app from the launcher; current() then reattaches to the new MIDlet.
		press("Start");
		Form f = (Form) menu(SETTINGS);
		assertEquals(1, ((ChoiceGroup) f.get(0)).getSelectedIndex());
		assertEquals(2, ((ChoiceGroup) f.get(3)).getSelectedIndex());
	}

	@Test
	public void helpShowsTheGuideAndAboutTheInfoFormWithBack() throws Exception {
		Alert help = (Alert) menu(HELP);
		assertEquals("Help", help.getTitle());
		assertTrue(help.getString().startsWith("Learn shows the countries"));
		press("OK");
		Form about = (Form) select(ABOUT);
		assertTrue(text(about).contains("Selrovio"));
		assertEquals("Learn", ((List) press("Back")).getString(0));
	}

	@Test
	public void exitCommandEndsTheMidlet() throws Exception {
		press("Load");
		assertEquals("Launcher", press("Exit").getTitle());
	}

	@Test
	public void resumeShowsTheScreenThatWasCurrent() throws Exception {
		Displayable search = menu(SEARCH);
		// Pausing, showing another screen and starting again must restore the very same search
		// form object.
		midlet.pauseApp();
		display.setCurrent(new Form("elsewhere"));
		current();
		midlet.startApp();
		assertSame(search, current());
	}
}

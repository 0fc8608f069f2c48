package com.selrovio.ourhome;

import java.util.Vector;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemStateListener;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;

/**
 * Main MIDlet class
 */

public class OurHome extends MIDlet {
	/**
	 * Loaded data; the rows live in the static RecordTable.rows, so only the last table built is
	 * visible.
	 */
	RecordTable table;
	// last search filter values
	static String searchName, moreThanFilter, lessThanFilter;
	/**
	 * Distinguishes the first startApp from a resume. It is only ever set to true, so every later
	 * startApp restores the saved screen.
	 */
	boolean paused = false;
	/**
	 * The screen to restore on resume. This is only accurate if every screen change goes through
	 * show().
	 */
	Displayable current;
	private Command loadCommand, backCommand;
	/**
	 * Last chosen menu row. buildMenu reapplies it, so a rebuilt menu keeps its selection.
	 */
	int selectedIndex;
	SlideCanvas canvas;

	/* Show given form. */

	public final void show(Displayable form) {
		Display.getDisplay(this).setCurrent(form);
		// Recorded after setCurrent so startApp can bring this screen back after a pause.
		current = form;
	}

	/*
	 * First time startup creates an AppSettings instance, reads the language
	 * properties and loads the data. Otherwise the screen shown before pausing
	 * is restored.
	 */

	public final void startApp() {
		if (paused == false) {
			// Language properties must be read before any getValue call, because every label below
			// comes from them.
			AppSettings as = new AppSettings();// only created at startup
			// ref is not required in future
			as.readPropertiesInto("/eng.props", // read language props from eng
					// file
					as.cache); // read language props at startup into
			// AppSetting cache only
			Form f = buildInfoForm(true);
			// The wait form is made current before the data file is read in the RecordTable
			// constructor.
			show(f); // info form with wait message
			table = new RecordTable("/world", '|', f);
			// load data
			loadCommand = new Command(AppSettings.getValue("Load"), Command.SCREEN, 0);
			f.addCommand(loadCommand);
		} else {
			// Resume path: nothing is reloaded, and the table and settings from the first start
			// are reused.
			show(current); // show form which was active before pausing
		}
	}

	/*
	 * marks the app as paused and notifies the platform
	 */

	public final void pauseApp() {
		paused = true;
		notifyPaused();
	}

	/*
	 * notifies destroy request to platform
	 */

	public final void destroyApp(boolean unconditional) {
		notifyDestroyed();
	}

	/*
	 * Saves settings and destroys application
	 */

	public final void exit() {
		// Settings are saved only here. destroyApp and pauseApp do not save them, so changes are
		// kept only on this path.
		AppSettings.saveSettings();
		notifyDestroyed();
	}

	/**
	 * <p>
	 * Creates information form
	 * </p>
	 * 
	 * @param wait
	 *            to show basic info or basic info with wait command message:-
	 *            true shows basic info along with a msg to wait for loading app
	 *            data. false still get a back command along with basic app
	 *            information.
	 * @return info form
	 */

	private Form buildInfoForm(boolean wait) {
		// Empty defaults let the form still be built if reading the descriptor properties throws.
		String localIcon = "", localAppName = "", localVersion = "", localVendor = "";
		try {
			// load midlet info from desc file
			localIcon = new String(this.getAppProperty("MIDlet-Icon"));
			// The leading newline puts each value on its own line in the form.
			localAppName = "\n" + this.getAppProperty("MIDlet-Name");
			localVersion = "\n" + this.getAppProperty("MIDlet-Version");
			localVendor = "\n" + this.getAppProperty("MIDlet-Vendor");
		} catch (Exception exc) {
			show(AppSettings.createAlert(AppSettings.getValue("SYS_ERR"), AppSettings.getValue("loadAppPropsFailure")));
		}
		Form f = new Form(AppSettings.getValue("OurHome"));
		try {
			// add icon, appname, version & vendor as StringItems on Form
			Image imgIcon = Image.createImage(localIcon);
			f.append(new ImageItem(AppSettings.getValue("domain"), imgIcon, Item.LAYOUT_CENTER, "OurHome"));
			f.append(new StringItem("", localAppName));
			f.append(localVersion);
			f.append(localVendor);
			// add back command on form if wait is false. else just a msg regarding the wait
			if (wait == false) {
				backCommand = new Command(AppSettings.getValue("back"), Command.BACK, 1);
				f.addCommand(backCommand);
			} else {
				f.append(new StringItem("", "\n" + AppSettings.getValue("WAIT_HDR")));
				f.append(new StringItem("", "\n" + AppSettings.getValue("WAIT_MSG")));
			}
			// One listener serves every command on this form (Load or back): each rebuilds and
			// shows the menu.
			CommandListener cl = new CommandListener() {
				public final void commandAction(Command c, Displayable viewer) {
					show(getMenu(OurHome.this)); // a package access static method is passed with outer ref
				}
			};
			// the form's listener is manually added after commands
			f.setCommandListener(cl);
		} catch (Exception e) {
			e.printStackTrace();
			show(AppSettings.createAlert(AppSettings.getValue("SYS_ERR"), e.toString()));
		}
		return f;
	}

	/*
	 * Builds and returns the main menu
	 */

	private List buildMenu() {
		// IMPLICIT: selecting a row fires List.SELECT_COMMAND, which the listener treats like
		// goCmd.
		final List list = new List(AppSettings.getValue("OPLIST_TITLE"), List.IMPLICIT); // implicit list
		try {
			// create go & exit command
			final Command goCmd = new Command(AppSettings.getValue("go"), Command.OK, 0);
			final Command exitCmd = new Command(AppSettings.getValue("Exit"), Command.EXIT, 1);
			// add commands on menu
			list.addCommand(goCmd);
			list.addCommand(exitCmd);
			// declare dir name constant to avoid following repetitions and
			// prevent look up time
			String imgDir = AppSettings.getValue("IMG_DIR");
			try {
				// load images in the following sequence: learn, quiz, search, settings, help,
				// about, exit

				list.append(AppSettings.getValue("Learn"), Image.createImage(imgDir + "learn.png"));
				list.append(AppSettings.getValue("quiz"), Image.createImage(imgDir + "quiz.png"));
				list.append(AppSettings.getValue("Search"), Image.createImage(imgDir + "search.png"));
				list.append(AppSettings.getValue("Conf"), Image.createImage(imgDir + "settings.png"));
				list.append(AppSettings.getValue("help"), Image.createImage(imgDir + "help.png"));
				list.append(AppSettings.getValue("about"), Image.createImage(imgDir + "about.png"));
				list.append(AppSettings.getValue("Exit"), Image.createImage(imgDir + "exit.png"));
			} catch (Exception e) {
				show(AppSettings.createAlert(AppSettings.getValue("SYS_ERR"), AppSettings.getValue("loadImagesFailure")));
			}
			list.setSelectedIndex(selectedIndex, true); // this ensures that selection property is restored after
			// paused() on this menu
			CommandListener cl = new CommandListener() {
				// command listener for menu
				public final void commandAction(Command c, Displayable
						d) {
					// Go and a direct selection take the same path. Exit is handled separately
					// below.
					if (c == goCmd || c == List.SELECT_COMMAND) {
						// save the selected index as it is needed on pause
						selectedIndex = list.getSelectedIndex();
						try {
							switch (selectedIndex) {
							case 0:
								// displayMode "0" is the first settings choice (region list
								// first); any other value runs a slideshow over all rows.
								if (AppSettings.settings.get("displayMode").equals("0")) {
									show(getRegionList(OurHome.this, "learn"));
								} else {
									canvas = buildSlideCanvas(table.rows, "learn");
									show(canvas);
								}
								break;
							case 1:
								if (AppSettings.settings.get("displayMode").equals("0")) {
									show(getRegionList(OurHome.this, "quiz"));
								} else {
									canvas = buildSlideCanvas(table.rows, "quiz");
									show(canvas);
								}
								break;
							case 2:
								show(getSearchForm(OurHome.this));
								break;
							case 3:
								show(getSettingsForm(OurHome.this));
								break;
							case 4:
								show(AppSettings.createAlert(AppSettings.getValue("help"),
										AppSettings.getValue("helpGuide")));
								break;
							case 5:
								show(getInfoForm(OurHome.this, false));
								break;
							case 6:
								exit(); // saves settings and exits
								break;
							} // switch
						} catch (Exception e) {
							show(AppSettings.createAlert(AppSettings.getValue("SYS_ERR"), e.toString()));
						}
					} // if

					// The Exit command leaves whatever row is selected.
					if (c == exitCmd) {
						exit();
					}
				}
			};
			// the list's listener is manually added after commands
			list.setCommandListener(cl);
		} catch (Exception e) {
			e.printStackTrace();
			show(AppSettings.createAlert(AppSettings.getValue("SYS_ERR"), e.toString()));
		}
		return list;
	}

	/*
	 * Build & create settings form
	 */

	private Form buildSettingsForm() {
		final Form f = new Form(AppSettings.getValue("Conf"));
		try {
			// declaring display mode group
			final ChoiceGroup displayMode = new ChoiceGroup(AppSettings.getValue("display"), ChoiceGroup.EXCLUSIVE);
			displayMode.append(AppSettings.getValue("regionwise"), null);
			displayMode.append(AppSettings.getValue("random"), null);
			f.append(displayMode);
			// declaring move2ni group
			final ChoiceGroup move2niGroup = new ChoiceGroup(AppSettings.getValue("move2ni"), ChoiceGroup.EXCLUSIVE);
			move2niGroup.append(AppSettings.getValue("manual"), null);
			move2niGroup.append(AppSettings.getValue("auto"), null);
			f.append(move2niGroup);
			// declaring move2ni gauge
			final Gauge gauge = new Gauge(AppSettings.getValue("waitTime"), true, 10, 1);
			// declaring quiz mode
			final ChoiceGroup quizMode = new ChoiceGroup(AppSettings.getValue("ProceedToQuiz"), ChoiceGroup.EXCLUSIVE);
			quizMode.append(AppSettings.getValue("cap2name"), null);
			quizMode.append(AppSettings.getValue("flag2name"), null);
			quizMode.append(AppSettings.getValue("name2cap"), null);
			f.append(quizMode);
			// quiz delay gauge, up to ten
			final Gauge quizDelay = new Gauge(AppSettings.getValue("quizWait"), true, 10, 1);
			f.append(quizDelay);
			f.addCommand(new Command(AppSettings.getValue("Set"), Command.OK, 0));
			try {
				// load settings from AppSettings.settings
				// user 0 or 1 as option in value column
				move2niGroup.setSelectedIndex(Integer.parseInt((String) AppSettings.settings.get("m2ni")), true);
				// Milliseconds to gauge seconds with integer division, e.g. "4500" shows as 4.
				gauge.setValue(Integer.parseInt((String) AppSettings.settings.get("waitTime")) / 1000);
				displayMode.setSelectedIndex(Integer.parseInt((String) AppSettings.settings.get("displayMode")), true);
				quizMode.setSelectedIndex(Integer.parseInt((String) AppSettings.settings.get("quizMode")), true);
				quizDelay.setValue(Integer.parseInt((String) AppSettings.settings.get("quizWait")) / 1000);
				if (move2niGroup.getSelectedIndex() == 1) {
					// if auto move2ni selected in settings then add wait time gauge
					f.insert(2, gauge);
				}
			} catch (Exception er) {
				er.printStackTrace();
			}
			ItemStateListener sl = new ItemStateListener() {
				// listener applies to form f
				public final void itemStateChanged(Item item) {
					// if choicegroup with label as move2ni recieves changed state then
					// insert or delete gauge based on selection in move2ni
					if (item.getLabel().equals(AppSettings.getValue("move2ni"))) {
						if (move2niGroup.getSelectedIndex() == 1) {
							// Index 2 places the gauge directly under the move2ni group.
							f.insert(2, gauge);
						}
						if (move2niGroup.getSelectedIndex() == 0) {
							// if the gauge is shown, delete it
							if (f.get(2).equals(gauge)) {
								f.delete(2);
							}
						}
					}
				}
			}; // listener
			f.setItemStateListener(sl);
			CommandListener cl = new CommandListener() {
				public final void commandAction(Command cmd, Displayable d) {
					// set now selection properties
					AppSettings.settings.put("m2ni", move2niGroup.getSelectedIndex() + "");
					// Gauge seconds back to milliseconds, e.g. 5 becomes "5000".
					AppSettings.settings.put("waitTime", gauge.getValue() * 1000 + "");
					AppSettings.settings.put("displayMode", displayMode.getSelectedIndex() + "");
					AppSettings.settings.put("quizMode", quizMode.getSelectedIndex() + "");
					AppSettings.settings.put("quizWait", quizDelay.getValue() * 1000 + "");
					// if set command, show menu
					if (cmd.getLabel().equals(AppSettings.getValue("Set"))) {
						show(getMenu(OurHome.this));
					}
				}
			};
			// the form's listener is manually added after commands
			f.setCommandListener(cl);
		} catch (Exception e) {
			show(AppSettings.createAlert(AppSettings.getValue("SYS_ERR"), e.toString()));
		}
		return f;
	}

	/*
	 * Build & create search form
	 */

	private Form buildSearchForm() {
		Form searchForm = new Form(AppSettings.getValue("Search"));
		try {
			// create text fields for search text
			final TextField cname = new TextField(AppSettings.getValue("cname"), "", 10, TextField.ANY);
			final TextField currMore = new TextField(AppSettings.getValue("currMore"), "", 10, TextField.ANY);
			final TextField currLess = new TextField(AppSettings.getValue("currLess"), "", 10, TextField.ANY);
			searchForm.append(cname);
			searchForm.append(currMore);
			searchForm.append(currLess);
			Command goCmd = new Command(AppSettings.getValue("Search"), Command.OK, 0);
			Command backCmd = new Command(AppSettings.getValue("back"), Command.BACK, 1);
			searchForm.addCommand(goCmd);
			searchForm.addCommand(backCmd);
			CommandListener cl = new CommandListener() {
				public final void commandAction(Command cmd, Displayable d) {
					// Commands are told apart by their localized labels, so "Search" and "back"
					// must map to different strings.
					if (cmd.getLabel().equals(AppSettings.getValue("Search"))) {
						// country name prefix
						searchName = cname.getString();
						// lower currency bound
						moreThanFilter = currMore.getString();
						// upper currency bound
						lessThanFilter = currLess.getString();
						// Filters chain, each narrowing the previous result: column 1 by prefix,
						// then column 5 by each numeric bound. A null from an earlier step stays
						// null, because filterRows catches the failure on null data and returns
						// null.
						String[][] filterData = table.rows;
						if (searchName.length() > 0) {
							// get filtered data starting with last filter results
							filterData = table.filterRows(searchName, 1, 'l', filterData);
						}
						if (moreThanFilter.length() > 0) {
							// get filtered data applied with >
							filterData = table.filterRows(moreThanFilter, 5, '>', filterData);
						}
						if (lessThanFilter.length() > 0) {
							// get filtered data applied with <
							filterData = table.filterRows(lessThanFilter, 5, '<', filterData);
						}
						// if final result data is null show alert else start filtered data slideshow
						if (null == filterData) {
							show(AppSettings.createAlert(AppSettings.getValue("VOID_RSLT"),
									AppSettings.getValue("RSLT_MSG")));
						} else {
							canvas = buildSlideCanvas(filterData, "learn");
							show(canvas);
						}
					} // if
					if (cmd.getLabel().equals(AppSettings.getValue("back"))) {
						show(getMenu(OurHome.this));
					}
				} // listener ends.
			};
			// the form's listener is manually added after commands
			searchForm.setCommandListener(cl);
		} catch (Exception e) {
			show(AppSettings.createAlert(AppSettings.getValue("SYS_ERR"), e.toString()));
		}
		return searchForm; // returns a form constructed via current state of OurHome
	} // search form building

	// build region list method
	private List buildRegionList(final String mode) {
		// anonymous listener in this case if mode == quiz or learn
		final List regionList = new List(AppSettings.getValue("region"), List.IMPLICIT);
		// create distinct listitems from regions
		Vector distinctRegion = table.distinctValues(2, table.rows); // 2 is the col on which
		// distinctvalues is
		// to be
		// applied
		for (int i = 0; i < distinctRegion.size(); i++) {
			// append all regions without icon
			regionList.append((String) distinctRegion.elementAt(i), null);
		}
		Command goCmd = new Command(AppSettings.getValue("go"), Command.OK, 0);
		Command backCmd = new Command(AppSettings.getValue("back"), Command.BACK, 1);
		regionList.addCommand(goCmd);
		regionList.addCommand(backCmd);
		CommandListener cl = new CommandListener() {
			public final void commandAction(Command cmd, Displayable d) {
				if (cmd.getLabel().equals(AppSettings.getValue("back"))) {
					show(getMenu(OurHome.this));
				}
				// The select key fires List.SELECT_COMMAND, which opens the region as Go does.
				if (cmd == List.SELECT_COMMAND || cmd.getLabel().equals(AppSettings.getValue("go"))) {
					if (mode.equals("learn")) {
						// set canvas to region constrained data on learn slideshow
						canvas = buildSlideCanvas(
								table.filterRows(regionList.getString(regionList.getSelectedIndex()), 2, '=', table.rows),
								"learn");
						show(canvas);
					}
					if (mode.equals("quiz")) {
						canvas = buildSlideCanvas(
								table.filterRows(regionList.getString(regionList.getSelectedIndex()), 2, '=', table.rows),
								"quiz");
						show(canvas);
					}
				}
			} // listener
		}; // listener class
		regionList.setCommandListener(cl); // regionlist listener
		return regionList;
	} // region listbuilding

	/**
	 * <p>
	 * Creates canvas for given slideshow data
	 * </p>
	 * 
	 * @param slideData
	 *            data for slideshow
	 * @param mode
	 *            quiz or learn
	 * @return created canvas
	 */

	public final SlideCanvas buildSlideCanvas(String[][] slideData, final String mode) {
		// Shared by the learn, quiz and search paths. In region mode, back always returns to a
		// region list for this mode, even after a search.
		final SlideCanvas canvas = new SlideCanvas(slideData, mode);
		canvas.addCommand(new Command(AppSettings.getValue("back"), Command.BACK, 0));
		CommandListener cl = new CommandListener() {
			public final void commandAction(Command cmd, Displayable d) {
				if (cmd.getLabel().equals(AppSettings.getValue("back"))) {
					// The timer is stopped first so it no longer calls next() and repaint() on a
					// canvas that has been left.
					canvas.stop();
					if (AppSettings.settings.get("displayMode").equals("0")) {
						show(getRegionList(OurHome.this, mode));
					} else {
						show(getMenu(OurHome.this));
					}
				}
			}
		};
		canvas.setCommandListener(cl);
		return canvas;
	}

	/*
	 * static methods for showing use by anonymous listener classes
	 */

	static final List getMenu(OurHome midlet) {
		return midlet.buildMenu();
	}

	static final List getRegionList(OurHome midlet, String mode) {
		return midlet.buildRegionList(mode);
	} // region list building method

	static final Form getSearchForm(OurHome midlet) {
		return midlet.buildSearchForm();
	} // search form creation

	static final Form getSettingsForm(OurHome midlet) {
		return midlet.buildSettingsForm();
	} // settings form constructing

	static final Form getInfoForm(OurHome midlet, boolean b) {
		return midlet.buildInfoForm(b);
	} // info form
}

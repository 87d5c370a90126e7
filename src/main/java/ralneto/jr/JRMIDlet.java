/*
 * Runs a mobile public-transport timetable application whose screens are chosen through one
 * integer, screenState, and whose heavier screens are built off the UI thread. startApp loads
 * saved settings and TimetableData, then builds the commands and main menu. commandAction reacts
 * to each command according to screenState. Work that reads data files goes through startAction,
 * which records the current screen and state, shows the loading form and starts a thread that runs
 * run() with the chosen actionId. Selection handlers must fill the shared fields (lineId,
 * stopFrom, stopTo, currentRoute, currentLine and so on) before calling startAction, because the
 * action reads them. On an unexpected Throwable the cached screens and data are dropped, a
 * collection is requested and an error form is shown.
 */
package ralneto.jr;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.DateField;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemStateListener;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.Ticker;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStoreException;

import unnamed.ActionCommand;
import unnamed.ConnectionRows;
import unnamed.CzechDate;
import unnamed.DataFileReader;
import unnamed.Departure;
import unnamed.DepartureBoard;
import unnamed.DayRule;
import unnamed.InfoForm;
import unnamed.Line;
import unnamed.ListCanvas;
import unnamed.MapCanvas;
import unnamed.NameIndex;
import unnamed.Node;
import unnamed.ResizeCommand;
import unnamed.Route;
import unnamed.SearchableFile;
import unnamed.Settings;
import unnamed.StringDataInput;
import unnamed.TextUtil;
import unnamed.TimetableCanvas;
import unnamed.TimetableData;
import unnamed.TimetableException;
import unnamed.Tree;

/**
 * One instance is the MIDlet, the listener for every screen's commands and the Runnable for every
 * background action; the item listener exists only to refresh the time preview on the settings
 * form.
 */
public class JRMIDlet extends MIDlet implements Runnable, CommandListener, ItemStateListener {

	/**
	 * Font size handed to every ListCanvas and TimetableCanvas; the settings form treats 8 as
	 * "small", Font.SIZE_MEDIUM as "medium" and any other value as "large".
	 */
	private int fontSize = 8;
	private Display display;
	/**
	 * startApp can run again after a pause, so the Display is fetched only on the first call.
	 */
	private boolean displayInitialized;

	/**
	 * Loaded in startApp and null until then; every action reads its paths, validity range and
	 * format flags.
	 */
	private TimetableData schedule;
	/**
	 * Date whose trips are shown and searched; set at start from the adjusted clock and replaced
	 * by the date form's OK command.
	 */
	private CzechDate currentDate;
	/**
	 * True when a map image resource exists; it decides whether main menu index 7 opens the map or
	 * the extra item.
	 */
	private boolean hasMap;
	private Form loadingForm;
	private List mainMenu;

	private ListCanvas listScreen;
	/**
	 * Values parallel to the items of listScreen: in state 3 each entry is an encoded line (group
	 * in the high byte, index in the low byte), in state 4 each entry is a stop id from the line.
	 */
	private short[] stopIds;
	// screen and state to return to after an action
	private Displayable previousScreen;
	/**
	 * State that the back command of the detail or direction screen restores along with
	 * previousScreen.
	 */
	private int previousState;

	/**
	 * Detail list of one trip; its selected row index is also the index into the trip's route
	 * nodes and names.
	 */
	private ListCanvas detailScreen;

	private DepartureBoard board;
	/**
	 * Shared by the route view (state 5) and the found-connections view (state 9); the switch-view
	 * command changes its layout fields directly.
	 */
	private TimetableCanvas routeCanvas;

	private Command exitCommand;
	private Command backCommand;
	private Command linesCommand;
	private Command departuresCommand;
	private Command connectionsCommand;
	private Command selectCommand;
	private Command reverseCommand;
	private Command nextConnectionCommand;
	private Command mainScreenCommand;
	private Command debugCommand;
	private Command switchViewCommand;
	private Command runsCommand;
	private Command saveCommand;
	private Command followingDeparturesCommand;
	private Command okCommand;
	private Command enterNameCommand;

	// settings form items
	private ChoiceGroup sizeChoice;
	/**
	 * The settings form controls are read by the save command and exist only after action 13 has
	 * built that form.
	 */
	private ChoiceGroup diacriticsChoice;
	private ChoiceGroup hourCorrectionChoice;
	private StringItem timeItem;
	/**
	 * Shared by the departure time form (state 15) and the date form (state 17); the departures
	 * and OK commands read it, and it is cleared once the time has been taken.
	 */
	private DateField dateField;

	// parameters of the actions run in a background thread
	private int selectedLineType = 0;
	/**
	 * Encoded line reference taken from stopIds, decoded by action 2 as group = lineId >> 8 and
	 * index = lineId & 0xff.
	 */
	private int lineId;
	private String lineName;
	private Line currentLine;
	/**
	 * Starting stop id: on a line it comes from stopIds, in the search screens it is the selected
	 * index of the stop file list, which the code uses directly as the stop id.
	 */
	private int stopFrom;
	private String fromStop;
	private int stopTo;
	private String toStop;
	private Line[] lines;
	private Node currentRoute;
	private DayRule[] dayRules;

	/**
	 * Start time in minutes after midnight for the departure search, for example 14:35 gives 14 *
	 * 60 + 35 = 875.
	 */
	private int minutes;
	/**
	 * Written on the UI thread by startAction and read by run() on the new thread.
	 */
	private int actionId;
	/**
	 * Number of the screen now shown; the back, select, save and OK commands all branch on it, and
	 * 0 marks the error form.
	 */
	private int screenState;
	/**
	 * Line on the loading form that the background scans update with the line being read.
	 */
	private StringItem progressText;

	/**
	 * Set by the constructor so the static critical error handler can reach the running MIDlet.
	 */
	private static JRMIDlet instance;

	/**
	 * A locale starting with "cs" turns diacritics on by default; startApp may override this from
	 * saved settings.
	 */
	public JRMIDlet() {
		String value = System.getProperty("microedition.locale");
		if (value != null &&
				value.charAt(0) == 'c' && value.charAt(1) == 's') {
			TextUtil.showDiacritics = true;
		} else {
			TextUtil.showDiacritics = false;
		}
		instance = this;
	}

	/**
	 * Needs schedule and currentDate to be set, because the menu title and the ticker read them.
	 * It is called at start and again after saving settings, so every label is localized anew with
	 * the current diacritics choice. Main menu indices 0 to 6 are fixed, the map item takes index
	 * 7 only when present, and the extra item comes last; the select handler relies on this order.
	 */
	private void buildMainMenu() {
		// The third Command argument is the priority used when the device places commands; a lower
		// number means higher priority.
		exitCommand = new Command(TextUtil.localize("Ukončit"), Command.EXIT, 7);
		backCommand = new Command(TextUtil.localize("Zpět"), Command.BACK, 3);
		linesCommand = new Command(TextUtil.localize("Linky"), Command.SCREEN, 1);
		departuresCommand = new Command(TextUtil.localize("Odjezdy"), Command.OK, 1);
		connectionsCommand = new Command(TextUtil.localize("Spoje"), Command.SCREEN, 2);
		selectCommand = new Command(TextUtil.localize("Vybrat"), Command.ITEM, 1);
		reverseCommand = new Command(TextUtil.localize("Opačný směr"), Command.SCREEN, 1);
		nextConnectionCommand = new Command(TextUtil.localize("Další spoj"), Command.SCREEN, 1);
		mainScreenCommand = new Command(TextUtil.localize("Hlavní obrazovka"), Command.SCREEN, 2);
		debugCommand = new Command(TextUtil.localize("Ladění"), Command.SCREEN, 2);
		switchViewCommand = new Command(TextUtil.localize("Přepnout zobrazení"), Command.SCREEN, 2);
		runsCommand = new Command(TextUtil.localize("Jede"), Command.SCREEN, 2);
		saveCommand = new Command(TextUtil.localize("Uložit"), Command.SCREEN, 4);
		followingDeparturesCommand = new Command(TextUtil.localize("Navazující odjezdy"), Command.SCREEN, 2);
		okCommand = new Command(TextUtil.localize("Ok"), Command.OK, 1);
		enterNameCommand = new Command(TextUtil.localize("Zadat název"), Command.SCREEN, 3);

		// Starts empty; startAction blanks it before each action and the scans fill it with line
		// names.
		progressText = new StringItem(null, null);
		loadingForm = new Form(TextUtil.localize("MHD v mobilu"));
		loadingForm.append(TextUtil.localize("Pracuji..."));
		loadingForm.append(progressText);
		loadingForm.addCommand(exitCommand);
		loadingForm.setCommandListener(this);

		// The title shows the current date and is updated when the date form accepts a new date.
		mainMenu = new List(currentDate.toString(),
				List.IMPLICIT, new String[] { TextUtil.localize("Jízdní řády"), TextUtil.localize("Spoje"), TextUtil.localize("Odjezdy"), TextUtil.localize("Změna data"), TextUtil.localize("Nastavení"), TextUtil.localize("Ladění"), TextUtil.localize("O programu") }, null);

		// Only the existence of the map image is checked here; the stream is closed at once and
		// MapCanvas opens the image itself.
		InputStream in = getClass().getResourceAsStream("/mapa.png");
		if (in != null) {
			hasMap = true;
			mainMenu.append(TextUtil.localize("Mapa linek"), null);
			try {
				in.close();
			} catch (IOException e) {
				throw new TimetableException(e);
			}
		}
		in = getClass().getResourceAsStream("/menu.adv");
		if (in != null) {
			DataInputStream stream = new DataInputStream(in);
			try {
				mainMenu.append(TextUtil.localize(stream.readUTF()), null);
				stream.close();
			} catch (IOException e) {
				throw new TimetableException(e);
			}
		}
		// Falls back to a fixed version text when the application descriptor gives no version.
		String version = getAppProperty("MIDlet-Version");
		if (version == null) {
			version = "0.9.x";
		}
		StringBuffer message = new StringBuffer();
		message.append(TextUtil.localize("MHD v mobilu"));
		message.append(" verze ");
		message.append(version);
		message.append(", data ");
		message.append(TextUtil.localize(schedule.description));
		message.append(" platnost od ");
		message.append(schedule.validFrom.toString());
		message.append(" do ");
		message.append(schedule.validUntil.toString());
		message.append(". ");
		message.append(TextUtil.localize("Některé spoje mohou obsahovat výjimky, které nejsou v tomto jízdním řádu zobrazeny. Dopravce ani autor programu nenese žádnou odpovědnost za případné škody, způsobené rozdíly mezi skutečnými jízdními řády a jízdními řády uvedenými v programu."));
		message.append(" ");
		message.append("http://www.timetable.example");
		// The same ticker text is shown again as the body of the about screen.
		Ticker ticker = new Ticker(message.toString());
		mainMenu.setTicker(ticker);

		mainMenu.addCommand(exitCommand);
		mainMenu.addCommand(selectCommand);
		mainMenu.setCommandListener(this);
	}

	/**
	 * Shows a minimal loading form before the data is read, so the user sees progress and can
	 * exit; buildMainMenu later replaces this form and its exit command.
	 */
	protected void startApp() {
		if (!displayInitialized) {
			display = Display.getDisplay(this);
			displayInitialized = true;
		}

		exitCommand = new Command(TextUtil.localize("Ukončit"), Command.EXIT, 0);
		loadingForm = new Form("MHD v mobilu");
		loadingForm.append("Pracuji...");
		loadingForm.addCommand(exitCommand);
		loadingForm.setCommandListener(this);
		display.setCurrent(loadingForm);

		// Any TimetableException from settings, data loading or menu building ends in the error
		// form, and startApp returns without reaching the main menu.
		try {
			Settings settings = Settings.load();
			// A negative fontSize means no saved font size, so the locale-based defaults are
			// kept. The hour offset is applied either way.
			if (settings.fontSize >= 0) {
				this.fontSize = settings.fontSize;
				TextUtil.showDiacritics = settings.showDiacritics;
			}
			CzechDate.hourOffset = settings.hourOffset;

			try {
				this.schedule = new TimetableData();
			} catch (IOException e) {
				throw new TimetableException(e);
			}
			// getAdjustedNow applies the hour offset just set from the settings, so the starting
			// date follows that correction.
			currentDate = new CzechDate(CzechDate.getAdjustedNow());
			buildMainMenu();
		} catch (TimetableException e) {
			showError(e.getMessage());
			return;
		}
		// When today lies outside the timetable's validity, the application opens on the date form
		// instead of the main menu.
		if (schedule.isValidOn(currentDate)) {
			this.screenState = 1;
			display.setCurrent(mainMenu);
		} else {
			startAction(16); // date change screen
		}
	}

	protected void pauseApp() {
	}

	protected void destroyApp(boolean conditional) {
	}

	/**
	 * Runs on the UI thread. Simple commands act here at once, and anything that reads data files
	 * goes through startAction. A TimetableException becomes an error form with its message. Any
	 * other Throwable first drops the large cached screens and data, then requests a collection,
	 * so the error form can still be built when memory ran out.
	 */
	public void commandAction(Command c, Displayable d) {
		try {
			// Commands that carry their own behaviour, such as the map resize command, run
			// themselves without any state check.
			if (c instanceof ActionCommand) {
				((ActionCommand) c).execute();
			} else if (c == exitCommand) {
				destroyApp(true);
				notifyDestroyed();
			} else if (c == mainScreenCommand) {
				if (listScreen != null) {
					listScreen.reloadSource();
					listScreen = null;
				}
				stopIds = null;
				routeCanvas = null;
				board = null;
				detailScreen = null;
				showMainMenu();
			} else if (c == backCommand) {
				// Back rebuilds the earlier screen by rerunning the action that made it instead of
				// keeping it in memory; for example back from stop selection (4) reruns action 1,
				// which reads the line list again.
				switch (screenState) {
					case 2: // line type selection
						if (listScreen != null) {
							listScreen.reloadSource();
							listScreen = null;
						}
						stopIds = null;
						showMainMenu();
						break;
					case 3: // line selection
						if (listScreen != null) {
							listScreen.reloadSource();
							listScreen = null;
						}
						stopIds = null;
						if (schedule.isExtendedFormat()) {
							startAction(11); // show line types
						} else {
							showMainMenu();
						}
						break;
					case 4: // stop selection
						if (listScreen != null) {
							listScreen.reloadSource();
							listScreen = null;
						}
						stopIds = null;
						startAction(1); // show line list
						break;
					case 5: // route view
						board = null;
						routeCanvas = null;
						// Action 2 reloads the line from lineId and lineName, which are still set
						// from the earlier selection.
						startAction(2); // same stop selection
						break;
					case 6: // connection detail
						detailScreen = null;
						// previousScreen and previousState were recorded when the detail action
						// started, so this returns to the exact list or canvas the trip was chosen
						// from.
						display.setCurrent(previousScreen);
						screenState = previousState;
						break;
					case 7: // search start stop
						if (listScreen != null) {
							listScreen.reloadSource();
							listScreen = null;
						}
						stopIds = null;
						showMainMenu();
						break;
					case 8: // search target stop
						if (listScreen != null) {
							listScreen.reloadSource();
							listScreen = null;
						}
						stopIds = null;
						startAction(3); // search
						break;
					case 9: // found connections
						routeCanvas = null;
						board = null;
						startAction(4); // to previous stop selection
						break;
					case 10: // departure stop selection
						if (listScreen != null) {
							listScreen.reloadSource();
							listScreen = null;
						}
						stopIds = null;
						startAction(15); // departure time form
						break;
					case 11: // connection rows
						if (listScreen != null) {
							listScreen.reloadSource();
							listScreen = null;
						}
						stopIds = null;
						startAction(6); // departure stop selection
						break;
					case 12: // debug info
					case 13: // settings
					case 18: // about
					case 20: // map
					case 21: // adv file list
						showMainMenu();
						break;
					case 15: // departure time form
						dateField = null;
						showMainMenu();
						break;
					case 16: // direction selection
						// Restoring listScreen makes later select and reverse commands work on the
						// restored stop list again.
						display.setCurrent(previousScreen);
						if (previousScreen instanceof ListCanvas) {
							listScreen = (ListCanvas) previousScreen;
						}
						screenState = previousState;
						break;
					// State 22 is a file opened from the extra list, so back rebuilds that list.
					case 22:
						startAction(20);
						break;
					default:
						showWarning("Neošetřený příkaz zpět.", null);
						break;
				}
			} else if (c == selectCommand || c == ListCanvas.selectCommand) {
				switch (this.screenState) {
					case 1: // main menu
						// Maps main menu positions to actions; the order must match the items
						// appended in buildMainMenu.
						switch (mainMenu.getSelectedIndex()) {
							case 0:
								if (schedule.isExtendedFormat()) {
									startAction(11);
								} else {
									startAction(1);
								}
								break;
							case 1:
								startAction(3);
								break;
							case 2:
								startAction(15);
								break;
							case 3:
								startAction(16);
								break;
							case 4:
								startAction(13);
								break;
							case 5:
								startAction(12);
								break;
							case 6:
								startAction(17);
								break;
							// With a map, index 7 opens it and index 8 is the extra item; without
							// one, the extra item sits at 7 and falls through to case 8.
							case 7:
								if (hasMap) {
									startAction(19);
									break;
								}
								// without a map this item opens the adv menu
							case 8:
								startAction(20);
								break;
						}
						break;
					case 2: // line type selection
						// The selected position is the line group number used by action 1.
						selectedLineType = listScreen.getSelectedIndex();
						listScreen.reloadSource();
						startAction(1);
						break;
					case 3: // line selection
						{
							// Reads the encoded line reference for the chosen row; the row text
							// becomes the line name passed to readLine.
							lineId = stopIds[listScreen.getSelectedIndex()];
							lineName = listScreen.getItemText(listScreen.getSelectedIndex());
							listScreen.reloadSource();
							startAction(2);
						}
						break;
					case 4: // line stop selection
						{
							// Here stopIds holds real stop ids of the loaded line, built in action
							// 2.
							stopFrom = stopIds[listScreen.getSelectedIndex()];
							fromStop = listScreen.getItemText(listScreen.getSelectedIndex());
							listScreen.reloadSource();
							startAction(8);
						}
						break;
					case 5: // route view
						// A null selection means no trip is under the cursor, and the press is
						// ignored.
						currentRoute = routeCanvas.getSelection();
						if (currentRoute == null) {
							break;
						}
						startAction(9);
						break;
					case 7: // search start stop
						// The stop file list is indexed so that the list position serves as the
						// stop id.
						stopFrom = listScreen.getSelectedIndex();
						fromStop = listScreen.getItemText(stopFrom);
						listScreen.reloadSource();
						startAction(4);
						break;
					case 8: // search target stop
						stopTo = listScreen.getSelectedIndex();
						toStop = listScreen.getItemText(stopTo);
						listScreen.reloadSource();
						startAction(5);
						break;
					case 9: // found connections
						currentRoute = routeCanvas.getSelection();
						if (currentRoute == null) {
							break;
						}
						startAction(9);
						break;
					case 10: // departure stop selection
						stopFrom = listScreen.getSelectedIndex();
						fromStop = listScreen.getItemText(stopFrom);
						listScreen.reloadSource();
						startAction(7);
						break;
					case 11: // connection rows
						currentRoute = listScreen.getSelectedEntry();
						if (currentRoute == null) {
							break;
						}
						listScreen.reloadSource();
						startAction(9);
						break;
					case 16: // direction selection
						// The cursor picks which next stop, and therefore which direction, the
						// route view shows.
						currentLine.cursor = listScreen.getSelectedIndex();
						startAction(10);
						break;
					case 21: // adv file list
						startAction(21);
						break;
					default:
						showWarning("Neošetřený příkaz vybrat.", null);
						break;
				}
			} else if (c == reverseCommand) {
				// The reverse command is only added when there are at least two directions. With
				// more than two the chooser is shown again; with exactly two the cursor flips, for
				// example cursor 1 with count 2 becomes 2, which wraps to 0.
				if (currentLine.nextStopCount > 2) {
					startAction(8);
				} else {
					currentLine.cursor++;
					if (currentLine.cursor >= currentLine.nextStopCount) {
						currentLine.cursor = 0;
					}
					startAction(10);
				}
			} else if (c == nextConnectionCommand) {
				// Lets the connection rows list commit its current selection.
				listScreen.commitSelection();
			} else if (c == linesCommand) {
				// The timetable validity is checked before any list is built, and a warning is
				// shown instead when the date lies outside it.
				if (schedule.isValidOn(currentDate)) {
					if (schedule.isExtendedFormat()) {
						startAction(11); // show line types
					} else {
						startAction(1); // direct line selection
					}
				} else {
					showWarning("Zadané datum je mimo platnost jízdního řádu.", null);
				}
			} else if (c == connectionsCommand) {
				if (schedule.isValidOn(currentDate)) {
					startAction(3);
				} else {
					showWarning("Zadané datum je mimo platnost jízdního řádu.", null);
				}
			} else if (c == departuresCommand) {
				// Only the hour and minute of the time field are used; for example 07:05 gives 7 *
				// 60 + 5 = 425 as the search start.
				Calendar calendar = Calendar.getInstance();
				calendar.setTime(dateField.getDate());
				minutes = calendar.get(Calendar.HOUR_OF_DAY) * 60 + calendar.get(Calendar.MINUTE);
				dateField = null;
				startAction(6);
			} else if (c == debugCommand) {
				startAction(12);
			} else if (c == switchViewCommand) {
				// Toggles the compact layout and recomputes how many hour rows fit. For example,
				// height 160, top 1 and row height 12 give (160 - 1 - 1) / 12 = 13 rows. A
				// selected row of 15 would then show rows 15 to 27, which is more than 24, so the
				// top row becomes 24 - 13 = 11.
				routeCanvas.blank = !routeCanvas.blank;
				int contentTop = routeCanvas.blank ? 1 : routeCanvas.contentTop;
				routeCanvas.visibleRows = (routeCanvas.getHeight() - 1
						- contentTop) / routeCanvas.rowHeight;
				// keep the selected hour visible within the 24 rows
				if (routeCanvas.selectedRow + routeCanvas.visibleRows < 24) {
					routeCanvas.topRow = routeCanvas.selectedRow;
				} else {
					routeCanvas.topRow = 24 - routeCanvas.visibleRows;
				}
				if (routeCanvas.topRow < 0) {
					routeCanvas.topRow = 0;
				}
				routeCanvas.repaint();
			} else if (c == runsCommand) {  // connection detail
				// dayRules holds the day rules loaded by the last search, indexed by the trip's rule
				// index.
				showAlert(dayRules[currentRoute.trip.ruleIndex].toString(), null);
			} else if (c == saveCommand) {
				// Only the settings form (state 13) adds the save command.
				switch (screenState) {
					case 13:
						{
							// The "small" choice is stored as 8, which the settings form later
							// recognizes when it preselects the size.
							switch (sizeChoice.getSelectedIndex()) {
								case 0:
									fontSize = 8;
									break;
								case 1:
									fontSize = Font.SIZE_MEDIUM;
									break;
								case 2:
									fontSize = Font.SIZE_LARGE;
									break;
							}
							switch (diacriticsChoice.getSelectedIndex()) {
								case 0:
									TextUtil.showDiacritics = true;
									break;
								case 1:
									TextUtil.showDiacritics = false;
									break;
							}
							// The five choices map to offsets: index 0 gives -2, index 2 gives 0
							// and index 4 gives +2.
							CzechDate.hourOffset = hourCorrectionChoice.getSelectedIndex() - 2;

							// The menu is rebuilt so its labels and ticker follow the new
							// diacritics choice; the old menu object is discarded.
							buildMainMenu();

							screenState = 1;
							// Saved settings are loaded first and only the three fields are
							// overwritten, so other stored fields keep their values.
							Settings settings = Settings.load();
							settings.showDiacritics = TextUtil.showDiacritics;
							settings.fontSize = fontSize;
							settings.hourOffset = CzechDate.hourOffset;
							try {
								Settings.save(settings);
							} catch (RecordStoreException e) {
								showWarning("Nepodařilo se uložit konfiguraci: "
										+ e.toString(), mainMenu);
								break;
							}
							showAlert("Nastavení uloženo.", mainMenu);
							break;
						}
					default:
						showWarning("Neošetřený příkaz uložit.", null);
						break;
				}
			} else if (c == followingDeparturesCommand) {
				// timeAt gives the time at the selected stop and is negative when the trip has
				// no time there. That time becomes the start of a departure search from that stop.
				if (currentRoute.timeAt(detailScreen.getSelectedIndex()) >= 0) {
					minutes = currentRoute.timeAt(detailScreen.getSelectedIndex());
					// The route's nodes and names use the same index as the detail rows, so the
					// selected row gives the stop id and name for the new search.
					stopFrom = currentRoute.trip.route.nodes[detailScreen.getSelectedIndex()];
					fromStop = currentRoute.trip.route.names[detailScreen.getSelectedIndex()];
					startAction(7);
				}
			} else if (c == okCommand) {
				// State 17 is the date form and state 19 is the text box for a stop name; only
				// these two screens carry the OK command.
				if (screenState == 17) {
					currentDate = new CzechDate(dateField.getDate());
					if (schedule.isValidOn(currentDate)) {
						mainMenu.setTitle(currentDate.toString());
						showMainMenu();
					} else {
						// An out-of-range date leaves the user on the date form, with the validity
						// range shown in the warning.
						showWarning("Zadané datum " + currentDate.toString() + " je mimo platnost jízdního řádu od " + schedule.validFrom.toString() + " do " + schedule.validUntil.toString() + ".", null);
					}
				} else if (screenState == 19) { // text input for stop search
					// previousScreen was recorded when the text box action started, so it is the
					// list the user typed a name for.
					if (previousScreen instanceof ListCanvas) {
						if (display.getCurrent() instanceof TextBox) {
							ListCanvas canvas = (ListCanvas) previousScreen;
							TextBox box = (TextBox) display.getCurrent();
							screenState = previousState;
							display.setCurrent(canvas);
							// The list is made current first and then moved to the first entry
							// that matches the typed text.
							canvas.selectByText(box.getString());
						} else {
							showWarning("Zdroj události není TextBox.", null);
						}
					} else {
						showWarning("Zadání textu mimo seznam.", null);
					}
				} else {
					showWarning("Neošetřený příkaz ok.", null);
				}
			} else if (c == enterNameCommand) {
				startAction(18); // text input
			} else {
				showWarning("Neznámý příkaz", null);
			}
		} catch (TimetableException e) {
			showError(e.getMessage());
		} catch (Throwable error) {
			listScreen = null;
			stopIds = null;
			routeCanvas = null;
			board = null;
			detailScreen = null;
			currentLine = null;
			lines = null;
			dayRules = null;
			System.gc();
			showError("Kritická chyba: " + error.toString());
			error.printStackTrace();
		}
	}

	// ---------- transition starters ----------

	private synchronized void showMainMenu() {
		screenState = 1;
		display.setCurrent(mainMenu);
	}

	/**
	 * previousScreen must be captured before the loading form is made current, or back and OK
	 * would return to the loading form. Each call starts a new thread, but run() is synchronized,
	 * so actions execute one at a time in the order their threads acquire the lock.
	 */
	private synchronized void startAction(int actionId) {
		previousScreen = display.getCurrent();
		previousState = screenState;

		progressText.setText("");
		display.setCurrent(loadingForm);
		this.actionId = actionId;
		new Thread(this).start();
	}

	/**
	 * Runs as action 11. The line type file holds a one-byte count followed by that many
	 * length-prefixed names; these become the entries of the type list (state 2).
	 */
	private final void showLineList() {
		int i;
		try {
			StringDataInput types = StringDataInput.open(schedule.lineTypePath);
			int count = types.readUnsignedByte();
			String[] lines = new String[count];
			for (i = 0; i < lines.length; i++) {
				lines[i] = types.readPrefixedString(null);
			}
			types.close();
			for (i = 0; i < lines.length; i++) {
				lines[i] = TextUtil.localize(lines[i]);
			}
			listScreen = new ListCanvas(new NameIndex(TextUtil.localize("Vyberte typ linky"), lines, true), fontSize, false);
		} catch (IOException ex) {
			throw new TimetableException(ex);
		}
		listScreen.addCommand(selectCommand);
		listScreen.addCommand(backCommand);
		listScreen.addCommand(exitCommand);
		listScreen.setCommandListener(this);
		screenState = 2;
		display.setCurrent(listScreen);
	}

	/**
	 * Runs as action 8 on the background thread. With no next stop it warns and returns to the
	 * list. With several it shows the direction chooser (state 16), and with exactly one it goes
	 * straight to the route view.
	 */
	private final void showLineDirections() {
		this.currentLine.computeNextStops((short) this.stopFrom);
		if (currentLine.nextStopCount == 0) {
			showWarning("Linka z dané zastávky nejede.", previousScreen);
			return;
		}
		if (currentLine.nextStopCount > 1) {
			String[] stops = new String[currentLine.nextStopCount];
			for (int i = 0; i < currentLine.nextStopCount; i++) {
				stops[i] = currentLine.stopName(currentLine.nextStops[i]);
			}

			for (int i = 0; i < stops.length; i++) {
				stops[i] = TextUtil.localize(stops[i]);
			}
			listScreen = new ListCanvas(new NameIndex(
					TextUtil.localize("Zvolte směr (následující zastávku)"), stops, true), fontSize, false);

			listScreen.addCommand(selectCommand);
			listScreen.addCommand(backCommand);
			listScreen.addCommand(exitCommand);
			listScreen.addCommand(mainScreenCommand);
			listScreen.setCommandListener(this);
			screenState = 16;
			display.setCurrent(listScreen);
		} else {
			// single direction: show the route directly
			actionId = 10;
			// run() is synchronized on this object, so the new thread waits until the current
			// run() returns before it builds the route view.
			new Thread(this).start();
		}
	}

	/**
	 * Runs as action 5. It loads the day rules, reads every line of every group and keeps the
	 * lines that pass through both chosen stops on the current date. It then collects their
	 * departures toward the target and the union of their stop ids, loads names for that union in
	 * one call, and shows the result as a timetable (state 9). The day rules stay in dayRules,
	 * where the detail screen's runs command reads them.
	 */
	private final void searchConnections() {
		try {
			dayRules = schedule.loadDayRules();
		} catch (IOException e) {
			throw new TimetableException(e);
		}
		try {
			// lines serving both stops on the current date
			Vector found = new Vector();
			// formatVersion is used as the number of line file groups; each group has its own file
			// named prefix plus group number.
			for (int group = 0; group < schedule.formatVersion; group++) {
				String[] names = schedule.loadLineNames(group);
				DataFileReader reader = DataFileReader.open(schedule.lineFilePrefix + group);
				int count = reader.readUnsignedByte();
				for (int i = 0; i < count; i++) {
					// The progress line shows each line as it is read, because the scan touches
					// every line in the data.
					progressText.setText(names[i]);
					Line line = reader.readLine(names[i], schedule.shortIndex);
					line.filterTrips(dayRules, currentDate, false);
					if (line.passesThrough((short) stopFrom, (short) stopTo)) {
						found.addElement(line);
					}
				}
				reader.close();
			}
			Line[] result = new Line[found.size()];
			found.copyInto(result);
			lines = result;
		} catch (IOException e) {
			throw new TimetableException(e);
		}
		// With no matching line the warning leads to the main menu, and screenState is set to 1 to
		// match it.
		if (lines.length == 0) {
			screenState = 1;
			showWarning("Mezi zastávkami " + fromStop + " a " + toStop + " nejede dne " + currentDate.toString() + " žádný spoj.", mainMenu);
			return;
		}

		Vector dates = new Vector();
		// This array collects the union of the stop ids of all found lines, starting from null.
		short[] stops = null;
		for (int i = 0; i < lines.length; i++) {
			lines[i].computeNextStops((short) stopFrom);
			// addTrips appends one Departure per matching trip toward the target stop to the
			// shared vector.
			lines[i].addTrips(dates, stopTo);
			stops = lines[i].mergeStops(stops);
		}

		String[] names;
		try {
			// Names are loaded once for the merged ids rather than once per line, and each line
			// then picks its names from this shared result.
			names = schedule.loadNamesFor(stops);
		} catch (IOException e) {
			throw new TimetableException(e);
		}
		for (int i = 0; i < lines.length; i++) {
			lines[i].assignStopNames(stops, names);
		}

		Departure[] results = new Departure[dates.size()];
		dates.copyInto(results);
		board = new DepartureBoard("z", fromStop, "do " + toStop, results);
		this.routeCanvas = new TimetableCanvas(board, fontSize, true);
		routeCanvas.addCommand(exitCommand);
		routeCanvas.addCommand(backCommand);
		routeCanvas.addCommand(selectCommand);
		routeCanvas.addCommand(mainScreenCommand);
		routeCanvas.addCommand(switchViewCommand);
		routeCanvas.setCommandListener(this);
		screenState = 9;
		display.setCurrent(routeCanvas);
	}

	/**
	 * Runs as action 7 and follows the same scan as the connection search. It filters with the
	 * flag set to true and passes -1 as the target, so any line serving the start stop is kept. It
	 * then shows the connection rows from minutes onward (state 11), with the next day's date
	 * passed to ConnectionRows as well.
	 */
	private final void searchDepartures() {
		try {
			dayRules = schedule.loadDayRules();
		} catch (IOException e) {
			throw new TimetableException(e.toString());
		}
		CzechDate followingDate = currentDate.nextDay();
		try {
			// lines departing from the stop
			Vector found = new Vector();
			for (int group = 0; group < schedule.formatVersion; group++) {
				String[] names = schedule.loadLineNames(group);
				DataFileReader reader = DataFileReader.open(schedule.lineFilePrefix + group);
				int count = reader.readUnsignedByte();
				for (int i = 0; i < count; i++) {
					progressText.setText(names[i]);
					Line line = reader.readLine(names[i], schedule.shortIndex);
					line.filterTrips(dayRules, currentDate, true);
					if (line.passesThrough((short) stopFrom, (short) -1)) {
						found.addElement(line);
					}
				}
				reader.close();
			}
			Line[] result = new Line[found.size()];
			found.copyInto(result);
			lines = result;
		} catch (IOException e) {
			throw new TimetableException(e);
		}
		if (lines.length == 0) {
			screenState = 1;
			showWarning("Ze zastávky " + fromStop + " nejede dne " + currentDate.toString() + " žádný spoj.", mainMenu);
			return;
		}
		short[] stops = null;
		for (int i = 0; i < lines.length; i++) {
			stops = lines[i].mergeStops(stops);
		}

		String[] names;
		try {
			names = schedule.loadNamesFor(stops);
		} catch (IOException e) {
			throw new TimetableException(e);
		}
		for (int i = 0; i < lines.length; i++) {
			lines[i].assignStopNames(stops, names);
		}
		listScreen = new ListCanvas(new ConnectionRows((short) stopFrom,
				TextUtil.localize(fromStop), lines, minutes, followingDate), fontSize, false);
		listScreen.addCommand(selectCommand);
		listScreen.addCommand(nextConnectionCommand);
		listScreen.addCommand(backCommand);
		listScreen.addCommand(exitCommand);
		listScreen.addCommand(mainScreenCommand);
		listScreen.setCommandListener(this);
		screenState = 11;
		display.setCurrent(listScreen);
	}

	/**
	 * Runs as action 9. It builds one row per stop of the selected trip, showing arrival time,
	 * departure time and stop name. Each time is the trip's start time plus that stop's offset,
	 * and a negative offset gives -1 for "no time". For example, start 1430 plus offset 25 gives
	 * 1455, which is wrapped to 15, that is 00:15. previousState is set again from screenState so
	 * back returns to the list the trip was picked from.
	 */
	private final void showConnectionDetail() {
		int i;
		Node node = currentRoute;
		Route trip = node.trip;
		Tree route = trip.route;
		short time = node.startTime;

		short baseTime;
		short nextTime;

		String[] prints = new String[route.nodes.length];
		for (i = 0; i < route.nodes.length; i++) {
			nextTime = route.departures[i] < 0 ? -1 : (short) (time + route.departures[i]);
			if (nextTime >= 24 * 60) {
				nextTime -= 24 * 60;
			}
			baseTime = route.arrivals[i] < 0 ? -1 : (short) (time + route.arrivals[i]);
			if (baseTime >= 24 * 60) {
				baseTime -= 24 * 60;
			}
			prints[i] = Line.formatTime(baseTime) + " " + Line.formatTime(nextTime)
					+ " " + TextUtil.localize(route.names[i]);
		}

		if (prints == null) {
			display.setCurrent(previousScreen);
			System.out.println("null!");
			return;
		}

		detailScreen = new ListCanvas(new NameIndex(route.line.name + " - detail spoje",
				prints, false), fontSize, false);

		detailScreen.addCommand(exitCommand);
		detailScreen.addCommand(backCommand);
		detailScreen.addCommand(mainScreenCommand);
		detailScreen.addCommand(runsCommand);
		detailScreen.addCommand(followingDeparturesCommand);
		detailScreen.setCommandListener(this);
		previousState = screenState;
		screenState = 6;
		display.setCurrent(detailScreen);
	}

	/**
	 * Runs as action 10 for currentLine, its start stop and the direction at cursor. A trip can
	 * add two departures: one when it matches the date and one when it matches the previous day,
	 * built with the flag false and true. For example, matchesDate [true, true, false] and
	 * matchesPrev [false, true, false] give 3 entries, filled in trip order. With no departures
	 * the board stays null and the canvas gets null.
	 */
	private final void showRouteView() {
		// count departures
		int count = 0;
		int i;
		for (i = 0; i < currentLine.trips.length; i++) {
			if (currentLine.matchesDate[i]) {
				count++;
			}
			if (currentLine.matchesPrev[i]) {
				count++;
			}
		}
		if (count == 0) {
			board = null;
		} else {
			Departure[] dates = new Departure[count];
			int index = 0;
			for (i = 0; i < currentLine.trips.length; i++) {
				if (currentLine.matchesDate[i]) {
					dates[index++] = currentLine.trips[i].nextDeparture(
							currentLine.startStop, currentLine.nextStops[currentLine.cursor], false);
				}
				if (currentLine.matchesPrev[i]) {
					dates[index++] = currentLine.trips[i].nextDeparture(
							currentLine.startStop, currentLine.nextStops[currentLine.cursor], true);
				}
			}
			board = new DepartureBoard(currentLine.name,
					currentLine.stopName(currentLine.startStop),
					"směr " + currentLine.stopName(currentLine.nextStops[currentLine.cursor]),
					dates);
		}
		routeCanvas = new TimetableCanvas(board, fontSize, true);
		routeCanvas.addCommand(exitCommand);
		routeCanvas.addCommand(backCommand);
		routeCanvas.addCommand(selectCommand);
		if (currentLine.nextStopCount > 1) {
			routeCanvas.addCommand(reverseCommand);
		}
		routeCanvas.addCommand(mainScreenCommand);
		routeCanvas.addCommand(switchViewCommand);
		routeCanvas.setCommandListener(this);
		screenState = 5;
		display.setCurrent(routeCanvas);
	}

	// menu.adv: title, then pairs of item name and file name
	private final void showAdvMenu() {
		InputStream in = getClass().getResourceAsStream("/menu.adv");
		DataInputStream stream = new DataInputStream(in);
		try {
			List menu = new List(TextUtil.localize(stream.readUTF()), List.IMPLICIT);
			try {
				for (;;) {
					menu.append(TextUtil.localize(stream.readUTF()), null);
					stream.readUTF();
				}
			} catch (EOFException e) {
				menu.addCommand(exitCommand);
				menu.addCommand(backCommand);
				menu.setCommandListener(this);
				screenState = 21;
				display.setCurrent(menu);
			}
		} catch (IOException e) {
			throw new TimetableException(e);
		} finally {
			try {
				stream.close();
			} catch (IOException e) {
				throw new TimetableException(e);
			}
		}
	}

	/**
	 * Must run right after the extra list, because that list has to be previousScreen. The title
	 * is read first, then pairs are read until the selected one: selection 1 reads pairs 0 and 1,
	 * leaving name and index holding pair 1. The file "/" + index + ".adv" is opened only to check
	 * it exists, then handed to an InfoForm shown as state 22.
	 */
	private final void openAdvFile() {
		String index;
		String name = null;
		if (!(previousScreen instanceof List)) {
			throw new TimetableException("Chyba navigace (" + previousScreen.getClass().getName() + ")");
		}
		List menu = (List) previousScreen;
		InputStream in = getClass().getResourceAsStream("/menu.adv");
		DataInputStream stream = new DataInputStream(in);
		try {
			index = stream.readUTF();
			for (int i = menu.getSelectedIndex(); i >= 0; i--) {
				name = stream.readUTF();
				index = stream.readUTF();
			}
		} catch (IOException e) {
			throw new TimetableException(e);
		} finally {
			try {
				stream.close();
			} catch (IOException e) {
				throw new TimetableException(e);
			}
		}

		String address = "/" + index + ".adv";
		in = getClass().getResourceAsStream(address);
		if (in != null) {
			try {
				in.close();
				Displayable instructions = new InfoForm(TextUtil.localize(name), "/" + index + ".adv");
				instructions.addCommand(exitCommand);
				instructions.addCommand(backCommand);
				instructions.addCommand(mainScreenCommand);
				instructions.setCommandListener(this);
				screenState = 22;
				display.setCurrent(instructions);
			} catch (IOException e) {
				throw new TimetableException(e);
			}
			return;
		}
		// A missing file ends as an exception, which run() turns into the error form.
		throw new TimetableException("Nelze otevřít soubor: " + address);
	}

	// ---------- alert showing ----------
	private void showAlert(String message, Displayable next) {
		Alert alert = new Alert(null, TextUtil.localize(message), null, AlertType.INFO);
		alert.setTimeout(Alert.FOREVER);
		if (next != null) {
			display.setCurrent(alert, next);
		} else {
			display.setCurrent(alert);
		}
	}

	/**
	 * Same as showAlert but with a warning title; most messages handed to it are localized here
	 * rather than by the caller.
	 */
	private void showWarning(String message, Displayable next) {
		Alert alert = new Alert(TextUtil.localize("Upozornění"), TextUtil.localize(message), null, AlertType.INFO);
		alert.setTimeout(Alert.FOREVER);
		if (next != null) {
			display.setCurrent(alert, next);
		} else {
			display.setCurrent(alert);
		}
	}

	/**
	 * The local form is named display, so the field is reached through this.display. State 0
	 * matches no back or select case, and only the exit command is added.
	 */
	private void showError(String message) {
		Form display = new Form(TextUtil.localize("Chyba"));
		display.append(TextUtil.localize(message));
		display.addCommand(exitCommand);
		display.setCommandListener(this);
		screenState = 0;
		this.display.setCurrent(display);
	}

	// ---------- activities ----------
	public synchronized void run() {
		try {
			switch (actionId) {
				case 1: // show line list
					try {
						// The day rules loaded here stay in dayRules and are used by action 2 when
						// the chosen line's trips are filtered.
						dayRules = schedule.loadDayRules();
					} catch (IOException e) {
						throw new TimetableException(e.toString());
					}
					String[] list;
					try {
						list = schedule.loadLineNames(selectedLineType);
					} catch (IOException e) {
						throw new TimetableException(e.toString());
					}

					stopIds = new short[list.length];
					for (int i = 0; i < stopIds.length; i++) {
						// line type in the high byte, line index in the low byte
						stopIds[i] = (short) ((selectedLineType << 8) | i);
						list[i] = TextUtil.localize(list[i]);
					}
					listScreen = new ListCanvas(new NameIndex(TextUtil.localize("Vyberte linku"), list, true), fontSize, true);
					listScreen.addCommand(selectCommand);
					listScreen.addCommand(backCommand);
					listScreen.addCommand(exitCommand);
					listScreen.addCommand(enterNameCommand);
					if (schedule.isExtendedFormat()) {
						listScreen.addCommand(mainScreenCommand);
					}
					listScreen.setCommandListener(this);
					screenState = 3;
					display.setCurrent(listScreen);
					break;
				case 2: // show line stop selection
					try {
						// Decodes the reference built in action 1, for example 517 gives group 2
						// and index 5.
						int group = lineId >> 8;
						int index = lineId & 0xff;
						Line line = null;
						DataFileReader reader = DataFileReader.open(schedule.lineFilePrefix + group);
						int count = reader.readUnsignedByte();
						// Lines before the wanted one are skipped block by block, and reading
						// stops as soon as the wanted line has been read.
						for (int i = 0; i < count; i++) {
							progressText.setText("" + i);
							if (i == index) {
								line = reader.readLine(lineName, schedule.shortIndex);
								break;
							}
							reader.skipBlock();
						}
						reader.close();
						currentLine = line;
					} catch (IOException e) {
						throw new TimetableException(e.toString());
					}
					currentLine.filterTrips(dayRules, currentDate, false);
					// Merging into null yields the stop ids of this line alone, which become
					// stopIds for the stop list.
					short[] lineStops = currentLine.mergeStops(null);

					String[] stopNames;
					try {
						stopNames = schedule.loadNamesFor(lineStops);
					} catch (IOException e) {
						showError(e.toString());
						break;
					}
					// A null name array means the line has no stops served on this date, and the
					// user is sent back to the line list.
					if (stopNames == null) {
						showWarning("Linka " + currentLine.name + " dne " + currentDate.toString() + " nejede.", previousScreen);
						break;
					}
					stopIds = lineStops;
					currentLine.assignStopNames(stopIds, stopNames);

					for (int i = 0; i < stopNames.length; i++) {
						stopNames[i] = TextUtil.localize(stopNames[i]);
					}
					listScreen = new ListCanvas(new NameIndex(TextUtil.localize("Jízdní řád ze zastávky"), stopNames, true), fontSize, true);
					listScreen.addCommand(selectCommand);
					listScreen.addCommand(backCommand);
					listScreen.addCommand(exitCommand);
					listScreen.addCommand(mainScreenCommand);
					listScreen.addCommand(enterNameCommand);
					listScreen.setCommandListener(this);
					screenState = 4;
					display.setCurrent(listScreen);
					break;
				case 3: // start stop selection in search
					// The stop list reads names straight from the stop name file, so the selected
					// position doubles as the stop id in states 7, 8 and 10.
					listScreen = new ListCanvas(new SearchableFile(TextUtil.localize("Spoje ze zastávky"),
							schedule.stopNamePath, true, schedule.shortIndex), fontSize, true);
					listScreen.addCommand(selectCommand);
					listScreen.addCommand(backCommand);
					listScreen.addCommand(exitCommand);
					listScreen.addCommand(enterNameCommand);
					listScreen.setCommandListener(this);
					screenState = 7;
					display.setCurrent(listScreen);
					break;
				case 4: // target stop selection in search
					listScreen = new ListCanvas(new SearchableFile(TextUtil.localize("Spoje do zastávky"),
							schedule.stopNamePath, true, schedule.shortIndex), fontSize, true);
					listScreen.addCommand(selectCommand);
					listScreen.addCommand(backCommand);
					listScreen.addCommand(exitCommand);
					listScreen.addCommand(mainScreenCommand);
					listScreen.addCommand(enterNameCommand);
					listScreen.setCommandListener(this);
					screenState = 8;
					display.setCurrent(listScreen);
					break;
				case 5: // search connections between stops
					searchConnections();
					break;
				case 6: // departure stop selection
					listScreen = new ListCanvas(new SearchableFile(TextUtil.localize("Odjezdy ze zastávky"), schedule.stopNamePath, true, schedule.shortIndex), fontSize, true);
					listScreen.addCommand(selectCommand);
					listScreen.addCommand(backCommand);
					listScreen.addCommand(exitCommand);
					listScreen.addCommand(enterNameCommand);
					listScreen.setCommandListener(this);
					screenState = 10;
					display.setCurrent(listScreen);
					break;
				case 7: // departures from stop
					searchDepartures();
					break;
				case 8: // show line direction chooser
					showLineDirections();
					break;
				case 9: // connection detail
					showConnectionDetail();
					break;
				case 10: // route view
					showRouteView();
					break;
				case 11: // show line types
					showLineList();
					break;
				case 12: // debug info
					{
						// Reports the time zone, memory figures and descriptor properties, which
						// help when checking clock and memory problems on a device.
						String timeZoneId = TimeZone.getDefault().getID();
						String timeZoneCount = Integer.toString(TimeZone.getAvailableIDs().length);
						String totalMemory = Long.toString(Runtime.getRuntime().totalMemory());
						String freeMemory = Long.toString(Runtime.getRuntime().freeMemory());
						String appName = getAppProperty("MIDlet-Name");
						String appVendor = getAppProperty("MIDlet-Vendor");
						String appVersion = getAppProperty("MIDlet-Version");
						Form output = new Form(TextUtil.localize("Ladicí informace"));
						output.append(new StringItem(TextUtil.localize("Implicitní časové pásmo "), timeZoneId));
						output.append(new StringItem(TextUtil.localize("Počet časových pásem "), timeZoneCount));
						output.append(new StringItem(TextUtil.localize("Paměť celkem "), totalMemory));
						output.append(new StringItem(TextUtil.localize("Paměť volná "), freeMemory));
						output.append(new StringItem(TextUtil.localize("Name "), TextUtil.localize(appName)));
						output.append(new StringItem(TextUtil.localize("Vendor "), TextUtil.localize(appVendor)));
						output.append(new StringItem(TextUtil.localize("Version "), TextUtil.localize(appVersion)));
						output.addCommand(exitCommand);
						output.addCommand(backCommand);
						output.setCommandListener(this);
						screenState = 12;
						display.setCurrent(output);
						break;
					}
				case 13: // settings
					Form output = new Form(TextUtil.localize("Nastavení"));
					sizeChoice = new ChoiceGroup(TextUtil.localize("Velikost písma "), Choice.EXCLUSIVE,
							new String[]{TextUtil.localize("Malé"), TextUtil.localize("Střední"), TextUtil.localize("Velké")}, null);
					// The controls are preselected from the current values, so saving without
					// changes keeps them.
					if (fontSize == 8) {
						sizeChoice.setSelectedIndex(0, true);
					} else if (fontSize == Font.SIZE_MEDIUM) {
						sizeChoice.setSelectedIndex(1, true);
					} else {
						sizeChoice.setSelectedIndex(2, true);
					}
					diacriticsChoice = new ChoiceGroup(TextUtil.localize("Zobrazovat diakritiku "), Choice.EXCLUSIVE, new String[]{"Ano", "Ne"}, null);
					if (TextUtil.showDiacritics) {
						diacriticsChoice.setSelectedIndex(0, true);
					} else {
						diacriticsChoice.setSelectedIndex(1, true);
					}
					timeItem = new StringItem(TextUtil.localize("Čas "), CzechDate.formatCurrentTime());

					hourCorrectionChoice = new ChoiceGroup(TextUtil.localize("Korekce hodin "),
							Choice.EXCLUSIVE, new String[]{"-2", "-1", "0", "1", "2"}, null);
					// Offsets -2 to +2 map to choice positions 0 to 4.
					hourCorrectionChoice.setSelectedIndex(CzechDate.hourOffset + 2, true);

					// Changing the hour correction updates the time preview at once, through
					// itemStateChanged.
					output.setItemStateListener(this);

					output.append(sizeChoice);
					output.append(diacriticsChoice);
					output.append(timeItem);
					output.append(hourCorrectionChoice);
					output.addCommand(exitCommand);
					output.addCommand(backCommand);
					output.addCommand(saveCommand);
					output.setCommandListener(this);
					screenState = 13;
					display.setCurrent(output);
					break;
				case 15: // departure time
					output = new Form(TextUtil.localize("Odjezdy"));
					dateField = new DateField(TextUtil.localize("Zvolte čas odjezdu"), DateField.TIME);
					Date date = CzechDate.getAdjustedNow();
					// Keeps only the time of day, for example 90,000,000 ms modulo 86,400,000
					// gives 3,600,000, which is one hour after midnight UTC on the epoch date.
					date = new Date(date.getTime() % (24 * 60 * 60 * 1000));
					dateField.setDate(date);

					output.append(dateField);
					output.addCommand(exitCommand);
					output.addCommand(backCommand);
					output.addCommand(departuresCommand);
					output.setCommandListener(this);
					screenState = 15;
					display.setCurrent(output);
					break;
				case 16: // date change
					output = new Form(TextUtil.localize("Změnit datum"));
					dateField = new DateField(TextUtil.localize("Zvolte datum"), DateField.DATE);
					dateField.setDate(CzechDate.getAdjustedNow());
					output.append(dateField);
					output.addCommand(exitCommand);
					output.addCommand(okCommand);
					output.setCommandListener(this);
					screenState = 17;
					display.setCurrent(output);
					break;
				case 17: // about
					output = new Form(TextUtil.localize("O programu"));
					// The about screen repeats the main menu's ticker text.
					output.append(mainMenu.getTicker().getString());
					output.addCommand(exitCommand);
					output.addCommand(backCommand);
					output.setCommandListener(this);
					screenState = 18;
					display.setCurrent(output);
					break;
				case 18: // free text input
					// Up to 100 characters with constraint 0, which is any text; OK in state 19
					// moves the list to the first matching name.
					Displayable output2 = new TextBox("Zadejte začátek názvu", "", 100, 0);
					output2.addCommand(exitCommand);
					output2.addCommand(okCommand);
					output2.setCommandListener(this);
					screenState = 19;
					display.setCurrent(output2);
					break;
				case 19: // map
					MapCanvas canvas = new MapCanvas("/mapa.png");
					canvas.addCommand(exitCommand);
					canvas.addCommand(backCommand);
					// The zoom command is added only when the larger map resource exists; that
					// resource is opened here just to test for it.
					InputStream zoomedMap = getClass().getResourceAsStream("/mapam.png");
					if (zoomedMap != null) {
						canvas.addCommand(new ResizeCommand(canvas, 5));
						try {
							zoomedMap.close();
						} catch (IOException e) {
							throw new TimetableException(e);
						}
					}
					canvas.setCommandListener(this);
					screenState = 20;
					display.setCurrent(canvas);
					break;
				case 20: // show file list
					showAdvMenu();
					break;
				case 21: // open adv file
					openAdvFile();
					break;
				default:
					throw new TimetableException("Neznama akce: " + actionId);
			}
		} catch (TimetableException e) {
			showError(e.toString());
		} catch (Throwable error) {
			listScreen = null;
			stopIds = null;
			routeCanvas = null;
			board = null;
			detailScreen = null;
			currentLine = null;
			lines = null;
			dayRules = null;
			System.gc();
			showError("Kritická chyba: " + error.toString());
			error.printStackTrace();
		}
	}

	// global critical error reporter
	public static void handleCriticalError(Throwable error) {
		instance.listScreen = null;
		instance.stopIds = null;
		instance.routeCanvas = null;
		instance.board = null;
		instance.detailScreen = null;
		instance.currentLine = null;
		instance.lines = null;
		instance.dayRules = null;
		System.gc();
		instance.showError("Kritická chyba: " + error.toString());
		error.printStackTrace();
	}

	/**
	 * Only the hour correction control reacts here. The preview shows the time with the offset
	 * selected on the form, which is not yet saved or applied.
	 */
	public void itemStateChanged(Item item) {
		if (item == hourCorrectionChoice) {
			timeItem.setText(CzechDate.formatTimeOffset(hourCorrectionChoice.getSelectedIndex() - 2));
		}
	}
}

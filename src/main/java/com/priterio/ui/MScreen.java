/*
 * Drives the billing and unlock dialogs shown before or around the game, as a state machine keyed
 * on the static currentScreen code. Each show method builds a ScrollDialog, MenuDialog,
 * InputDialog or splash canvas, puts it on the display and records a state number. commandAction
 * then uses that number and the pressed Command to pick the next screen or a midlet action:
 * sending the purchase SMS, checking a PIN, validating, updating data, resuming the game or
 * exiting. The constructor must run first, because it stores the midlet, loads the language and
 * builds the localized commands that every later dialog and comparison uses. The class also builds
 * an international ID code from the date, device name, PIN, game code and MCC, and shows it on
 * INTL screens.
 */
package com.priterio.ui;

import com.priterio.GameConfig;
import com.priterio.MoLanguage;
import com.priterio.MoMIDlet;

import java.util.Calendar;
import java.util.Date;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;

/**
 * Holds one live instance through the static instance field. Most screen state is static, so it is
 * shared by every caller of getMScreen.
 */
public class MScreen
{
    /**
     * Set only at the end of a constructor that reaches it without throwing; getMScreen returns
     * null before that.
     */
    private static MScreen instance = null;
    public static MoMIDlet midlet = null;
    public static MoLanguage lang = null;
    /**
     * Screen that showNextScreen opens next; 0 means resume the game or show the main menu
     * instead. show resets it to 0 on every call.
     */
    private static int nextScreen = 0;
    /**
     * Cached game mode, written by start and by the OK branch of state 1. Back on state 5 reads
     * this cached value, not a fresh midlet query.
     */
    public static int gameMode = -1;
    /**
     * Code of the dialog on display; commandAction branches on it. It is written right before or
     * right after each dialog is shown.
     */
    private static byte currentScreen = 0;
    
    /**
     * Named values for some of the currentScreen codes. The code compares against raw numbers, and
     * several states it uses, such as 19 to 23, 25, 26, 28 to 30 and 32 to 34, have no constant
     * here.
     */
    public static final byte SCREEN_NO = 0;
    public static final byte SCREEN_NOTICE = -1;
    public static final byte SCREEN_PURCHASE = 1;
    public static final byte SCREEN_HELP = 2;
    public static final byte SCREEN_SELECTCOUNTRY = 3;
    public static final byte SCREEN_LOCAL = 4;
    public static final byte SCREEN_CONFIRM = 5;
    public static final byte SCREEN_EXIT = 6;
    public static final byte SCREEN_INPUT = 7;
    public static final byte SCREEN_FAIL = 9;
    public static final byte SCREEN_ALERT = 10;
    public static final byte SCREEN_WRONGINPUT = 11;
    public static final byte SCREEN_BLOCK = 12;
    public static final byte SCREEN_FINAL = 13;
    public static final byte SCREEN_DISCLAIMER = 14;
    public static final byte SCREEN_MULTI_MENU = 15;
    public static final byte SCREEN_RMS_ERROR = 16;
    public static final byte SCREEN_SMS_SENDING = 17;
    public static final byte SCREEN_SAMSUNG = 18;
    public static final byte SCREEN_ALERT_RMS = 27;
    public static final byte SCREEN_MIS_LOCALE = 31;
    public static final byte SCREEN_VALIDATE_FAIL = 35;
    public static final byte SCREEN_CONNECT_VALIDATE_FAIL = 36;
    public static final byte SCREEN_VALIDATE_HELP = 37;
    /**
     * Default commands; initCommands replaces all of them except warningOkCommand with localized
     * labels. commandAction compares commands by reference, so a pressed command only matches if
     * it is the object the field held when the dialog was built.
     */
    private static Command okCommand = new Command("OK", Command.OK, 30);
    /**
     * Never relabelled. Only the state 31 branch looks for it, which keeps that dialog's OK apart
     * from the shared okCommand.
     */
    private static Command warningOkCommand = new Command("OK", Command.OK, 30);
    private static Command backCommand = new Command("Back", Command.CANCEL, 21);
    private static Command cancelCommand = new Command("Cancel", Command.CANCEL, 21);
    private static Command yesCommand = new Command("YES", Command.OK, 35);
    private static Command noCommand = new Command("NO", Command.BACK, 32);
    private static Command updateCommand = new Command("Update", Command.OK, 35);
    private static Command exitCommand = new Command("Exit", Command.OK, 30);
    /**
     * Defaults that the constructor and resetCountryData overwrite with the midlet's lists. The
     * same index selects a name here and a price in priceList, so priceList needs an entry for
     * every country index that can be chosen.
     */
    private String[] countryNames = { "Untied Kingdom", "Germany", "Italy", "France", "Netherlands", "Belgium", "Switzerland", "Austria" };
    private String[] priceList = { "\ufffd\ufffd 5.00", "\ufffd\ufffd 4.00" };
    /**
     * Index into countryNames and priceList. It is set from the country menu or from the midlet,
     * and is also passed to midlet.send.
     */
    private static int selectedCountryIndex = 0;
    /**
     * Error number put into the "[er]" tag of the update failure text; showUpdateFinish sets it to
     * 20 when the resource version did not change.
     */
    public static int failCode = 0;
    private static String selectedCountry = null;
    /**
     * Counts wrong PIN entries in this session. showPinInput(0) and the main menu's unlock option
     * reset it. At 3 it goes back to 0 and a lockout alert is shown.
     */
    private int wrongPinCount = 0;
    public String oldResVersion = null;
    /**
     * Set to true once the confirm OK on state 13 has called send, so later OK presses there do
     * not send again. This class never sets it back to false.
     */
    public static boolean isAvalableSendSMS = false;
    private MenuDialog optionList = null;
    private InputDialog inputScreen = null;
    /**
     * Thirty-six symbols, digits then A to Z. The ID encoders work on positions in this string and
     * wrap modulo its length.
     */
    private String idAlphabet = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ";
    
    /**
     * Loading order matters. A pending error loads the system first, then the country and price
     * lists are read, the billing language is set, and only then are the localized command labels
     * built. Any exception is reported as error 103, and in that case instance stays null.
     */
    public MScreen(final MoMIDlet midlet) {
        try {
            MScreen.midlet = midlet;
            if (GameConfig.errorPending) {
                midlet.loadSystem();
            }
            this.countryNames = midlet.getCountryList();
            this.priceList = midlet.getPriceList();
            lang = new MoLanguage();
            final String language;
            if ((language = midlet.getBillingLanguage()) != null) {
                MScreen.lang.setLanguage(language);
            }
            this.initCommands();
            instance = this;
            // Runs after instance is set, so it can reach this screen through getMScreen.
            midlet.checkTotal_FreeLimited();
        }
        catch (Exception ex) {
            GameConfig.reportError(103);
        }
    }
    
    public static MScreen getMScreen() {
        return MScreen.instance;
    }
    
    /**
     * Reads the OK, cancel, back, yes, no, update and exit labels from language strings 3 to 7, 58
     * and 59, and builds new Command objects from them. It runs again whenever the language
     * changes, so every dialog built afterwards carries the new objects.
     */
    private void initCommands() {
        final String okLabel = stripNewlines(MoLanguage.getString(3));
        final String cancelLabel = stripNewlines(MoLanguage.getString(4));
        final String backLabel = stripNewlines(MoLanguage.getString(5));
        final String yesLabel = stripNewlines(MoLanguage.getString(6));
        final String noLabel = stripNewlines(MoLanguage.getString(7));
        final String updateLabel = stripNewlines(MoLanguage.getString(58));
        final String exitLabel = stripNewlines(MoLanguage.getString(59));
        MScreen.okCommand = new Command(okLabel, Command.OK, 30);
        MScreen.cancelCommand = new Command(cancelLabel, Command.CANCEL, 21);
        // The priority and type differ from the field defaults: back becomes a BACK command with
        // priority 8, and update and exit also become BACK commands.
        MScreen.backCommand = new Command(backLabel, Command.BACK, 8);
        MScreen.yesCommand = new Command(yesLabel, Command.OK, 35);
        MScreen.noCommand = new Command(noLabel, Command.BACK, 34);
        MScreen.updateCommand = new Command(updateLabel, Command.BACK, 35);
        MScreen.exitCommand = new Command(exitLabel, Command.BACK, 30);
    }
    
    /**
     * Soft key labels must be one line, so each line break becomes a space; "Ye\ns" becomes "Ye
     * s". A null string throws here, inside the constructor's catch.
     */
    private static String stripNewlines(final String s) {
        return s.replace('\n', ' ');
    }
    
    /**
     * Opens a screen by number for outside callers and showNextScreen. Numbers not listed below
     * show nothing, but nextScreen has already been cleared to 0.
     */
    public void show(final int screen) {
        nextScreen = 0;
        // Screen 14 shows the disclaimer. When the midlet reports a game exit it instead flushes
        // con and shows the memory alert as state 16, whose OK ends the MIDlet.
        if (screen == 14) {
            if (!midlet.isGameExit()) {
                MScreen.currentScreen = 14;
                showDialog(MoLanguage.getString(42), MoLanguage.getString(43), MScreen.okCommand, null, false);
            }
            else {
                MScreen.currentScreen = 16;
                MoMIDlet.con.flush();
                showDialog(MoLanguage.getString(48), MoLanguage.getString(57), MScreen.okCommand, null, false);
            }
        }
        else if (screen == 7) {
            this.showPinInput(0);
        }
        else if (screen == 2) {
            this.showPaymentInfo();
        }
        else if (screen == 17) {
            this.showInfoScreen();
        }
        else if (screen == 6) {
            this.showUnlockInfo();
        }
        else if (screen == 18) {
            // The splash waits forever only for instant unlock countries.
            if (midlet.isInstantUnlockCountry()) {
                this.showLogoScreen(true);
            }
            else {
                this.showLogoScreen(false);
            }
        }
        else if (screen == 36) {
            this.showConnectValidateFail();
        }
        else if (screen == 35) {
            this.showCheckValidateFailScreen();
        }
        else if (screen == 31) {
            // Only the first "(SIM card)" in the midlet's warning is replaced by language string
            // 73. For example, "Insert (SIM card) now" becomes "Insert " plus string 73 plus "
            // now". The dialog uses warningOkCommand so that state 31 can recognize its own OK.
            MScreen.currentScreen = 31;
            String notMatchSIMCardStringWarning = midlet.getNotMatchSIMCardStringWarning();
            final int index;
            if ((index = notMatchSIMCardStringWarning.indexOf("(SIM card)")) != -1) {
                final String begin = notMatchSIMCardStringWarning.substring(0, index);
                final String end = notMatchSIMCardStringWarning.substring(index + "(SIM card)".length(), notMatchSIMCardStringWarning.length());
                notMatchSIMCardStringWarning = new StringBuffer().append(begin).append(MoLanguage.getString(73)).append(end).toString();
            }
            showDialog("Warning", notMatchSIMCardStringWarning, MScreen.warningOkCommand, null, false);
        }
    }
    
    /**
     * Entry into the purchase flow. With no SIM it shows the notice. With mode -1 or 2 it shows
     * purchase info only if the RMS check passes. With mode 0 or 3 in a country without instant
     * unlock, it offers the purchase while the SMS count is below MAX_SMS_SEND, and otherwise
     * shows the retry-limit screen.
     */
    public void start() {
        if (midlet.isNoSIM()) {
            this.showNoSIMSScreen();
        }
        else if ((gameMode = midlet.getGameMode()) == -1 || gameMode == 2) {
            if (midlet.RMSChecking()) {
                this.showPurchaseInfo();
            }
        }
        else if (gameMode == 0 || gameMode == 3) {
            if (!midlet.isInstantUnlockCountry()) {
                if (midlet.getSMSAccount() < MoMIDlet.MAX_SMS_SEND) {
                    this.showPurchaseConfirm();
                }
                else {
                    this.showBillingRetry();
                }
            }
        }
    }
    
    /**
     * Game modes 1, 0 and -1 drop the option and input dialogs and the static DialogCanvas
     * references, run gc and hand control back to the game. Every other mode, such as 2 or 3, goes
     * to the main menu.
     */
    private void resumeGame() {
        MScreen.currentScreen = 0;
        final int gameMode;
        if ((gameMode = midlet.getGameMode()) != 1 && gameMode != 0 && gameMode != -1) {
            this.showMainMenu();
        }
        else {
            this.optionList = null;
            this.inputScreen = null;
            DialogCanvas.og = null;
            DialogCanvas.oi = null;
            System.gc();
            midlet.resumeToMIDlet();
        }
    }
    
    /**
     * Synchronized, so two quick key presses cannot run two transitions at once on the shared
     * static state. States 22, 23 and 25 are the update and reset result screens and are handled
     * in the final else; every other state is matched below.
     */
    public synchronized void commandAction(final Command command) {
        if (MScreen.currentScreen != 25 && MScreen.currentScreen != 22 && MScreen.currentScreen != 23) {
            // On the validation-failed screen any command leads to the validation options.
            if (MScreen.currentScreen == 35) {
                this.showValidateOptionList();
                return;
            }
            // Validation options: index 0 runs checkValidate(true), index 1 buys again while the
            // SMS count allows, and index 2 opens the help screen. Exit ends the MIDlet.
            if (MScreen.currentScreen == 34) {
                if (command == MScreen.exitCommand) {
                    midlet.notifyDestroyed();
                    return;
                }
                if (command == MScreen.okCommand) {
                    if (this.optionList.getSelectedIndex() == 0) {
                        midlet.checkValidate(true);
                    }
                    else if (this.optionList.getSelectedIndex() == 1) {
                        if (midlet.getSMSAccount() < MoMIDlet.MAX_SMS_SEND) {
                            this.showPurchaseConfirm();
                        }
                        else {
                            this.showBillingRetry();
                        }
                    }
                    else if (this.optionList.getSelectedIndex() == 2) {
                        this.showValidateHelpScreen();
                    }
                }
            }
            else if (MScreen.currentScreen == 37) {
                this.showValidateOptionList();
            }
            else if (MScreen.currentScreen == 36) {
                if (command == MScreen.exitCommand) {
                    midlet.notifyDestroyed();
                }
            }
            else if (MScreen.currentScreen == 20) {
                if (command == MScreen.backCommand) {
                    this.showUpdateOptions();
                }
                else {
                    midlet.updateData();
                }
            }
            else if (MScreen.currentScreen == 21) {
                if (command == MScreen.backCommand) {
                    this.showUpdateOptions();
                }
                else {
                    midlet.resetData();
                }
            }
            else if (MScreen.currentScreen == 19) {
                if (command == MScreen.backCommand) {
                    this.showPaymentInfo();
                }
                else if (this.optionList.getSelectedIndex() == 0) {
                    this.showUpdatePrompt();
                }
                else if (this.optionList.getSelectedIndex() == 1) {
                    MScreen.currentScreen = 21;
                    showDialog(MoLanguage.getString(68), MoLanguage.getString(69), MScreen.okCommand, MScreen.backCommand, false);
                }
            }
            else if (MScreen.currentScreen == 2) {
                if (command == MScreen.backCommand) {
                    if (midlet.isInstantUnlockCountry()) {
                        if (midlet.getGameMode() == 0) {
                            this.showValidateOptionList();
                        }
                        else {
                            MScreen.currentScreen = 0;
                            this.showNextScreen();
                        }
                    }
                    else {
                        MScreen.currentScreen = 0;
                        this.showNextScreen();
                    }
                }
                else if (command == MScreen.updateCommand) {
                    this.showUpdateOptions();
                }
            }
            else if (MScreen.currentScreen == -1) {
                if (command == MScreen.yesCommand) {
                    if (midlet.isInstantUnlockCountry()) {
                        this.showValidateOptionList();
                    }
                    else {
                        this.showNextScreen();
                    }
                }
                else {
                    this.showPurchaseInfo();
                }
            }
            else if (MScreen.currentScreen == 1) {
                if (command == MScreen.cancelCommand) {
                    if (midlet.isInstantUnlockCountry()) {
                        if (midlet.getGameMode() == 0) {
                            this.showPurchaseConfirm();
                        }
                        else {
                            this.showNextScreen();
                        }
                    }
                    else {
                        this.showNextScreen();
                    }
                }
                else if (command == MScreen.okCommand) {
                    if ((gameMode = midlet.getGameMode()) == -1 || gameMode == 0) {
                        if (countryNames.length > 1) {
                            this.showCountryList();
                            return;
                        }
                    }
                    selectedCountryIndex = midlet.getSelectedCountryIndex();
                    selectedCountry = this.countryNames[MScreen.selectedCountryIndex];
                    this.showPriceConfirm();
                }
            }
            else if (MScreen.currentScreen == 4) {
                if (command == MScreen.backCommand) {
                    this.showPurchaseInfo();
                }
                else {
                    // The closing flag is set while the menu is left; showPriceConfirm clears it
                    // again.
                    MenuDialog.closing = true;
                    MScreen.selectedCountryIndex = this.optionList.getSelectedIndex();
                    MScreen.selectedCountry = this.countryNames[MScreen.selectedCountryIndex];
                    midlet.checkMultibilling(midlet.getCountryDomain(MScreen.selectedCountryIndex));
                    midlet.setSelectedCountry(MScreen.selectedCountry, MScreen.selectedCountryIndex, true);
                    final String[] countryLanguage = midlet.getCountryLanguage(MScreen.selectedCountryIndex);
                    String language;
                    if (countryLanguage.length > 1) {
                        language = MoLanguage.findMatchingLanguage(countryLanguage);
                    }
                    else {
                        language = countryLanguage[0];
                    }
                    if (language == null) {
                        language = "en";
                    }
                    midlet.setBillingLanguage(language.trim());
                    MScreen.lang.setLanguage(language);
                    this.initCommands();
                    this.showPriceConfirm();
                }
            }
            else if (MScreen.currentScreen == 5) {
                if (command == MScreen.backCommand) {
                    if (gameMode == -1 || gameMode == 0) {
                        if (countryNames.length > 1) {
                            this.showCountryList();
                            return;
                        }
                    }
                    this.showPurchaseInfo();
                }
                else if (command == MScreen.okCommand) {
                    MScreen.currentScreen = 13;
                    MScreen.selectedCountry = midlet.getSelectedCountry();
                    // The text with the price filled in is built here but never shown; the dialog
                    // below is given raw string 9.
                    final String text = MoLanguage.getString(9);
                    int index = -1;
                    final String priceTag = "[price]";
                    if (text != null) {
                        index = text.indexOf(priceTag);
                    }
                    if (index != -1) {
                        final String oneTimePrice = midlet.getOneTimePrice();
                        final String begin = text.substring(0, index);
                        final String end = text.substring(index + priceTag.length(), text.length());
                        final StringBuffer sb = new StringBuffer();
                        sb.append(begin).append(oneTimePrice).append(end);
                    }
                    final ScrollDialog scrollDialog;
                    (scrollDialog = new ScrollDialog(MoLanguage.getString(8))).appendRows(MoLanguage.getString(9));
                    // The multibilling note is added when several billings remain, or when the
                    // stored country name is one of these three. Its first "*" is replaced by the
                    // one-time price, so string 37 must contain a "*", or substring gets a -1 and
                    // throws.
                    if (midlet.isMultiBilling() && (midlet.getRemainBillingTimes() > 1 || (MScreen.selectedCountry != null && MScreen.selectedCountry.equals("Schweiz")) || (MScreen.selectedCountry != null && MScreen.selectedCountry.equals("Portugal")) || (MScreen.selectedCountry != null && MScreen.selectedCountry.equals("Croatia")))) {
                        final String multiBillingText = MoLanguage.getString(37);
                        final String oneTimePrice = midlet.getOneTimePrice();
                        final int starIndex = multiBillingText.indexOf("*");
                        final String begin = multiBillingText.substring(0, starIndex);
                        final String end = multiBillingText.substring(starIndex + 1, multiBillingText.length());
                        scrollDialog.appendRows(new StringBuffer().append(begin).append(oneTimePrice).append(end).toString());
                    }
                    scrollDialog.addCommand(MScreen.okCommand);
                    scrollDialog.addCommand(MScreen.backCommand);
                    scrollDialog.setMidlet(midlet);
                    scrollDialog.show(Display.getDisplay(midlet));
                }
            }
            else if (MScreen.currentScreen == 13) {
                if (command == MScreen.backCommand) {
                    this.showPriceConfirm();
                }
                else if (command == MScreen.okCommand) {
                    if (!MScreen.isAvalableSendSMS) {
                        MScreen.isAvalableSendSMS = true;
                        midlet.send(0, MScreen.selectedCountryIndex);
                    }
                }
            }
            else if (MScreen.currentScreen == 30) {
                if (command == MScreen.exitCommand) {
                    midlet.notifyDestroyed();
                }
            }
            else if (MScreen.currentScreen == 6) {
                if (command == MScreen.okCommand) {
                    if (midlet.isInstantUnlockCountry()) {
                        this.resumeGame();
                    }
                    else {
                        midlet.notifyDestroyed();
                    }
                }
            }
            else if (MScreen.currentScreen == 9 || MScreen.currentScreen == 10) {
                if (command == MScreen.exitCommand) {
                    midlet.notifyDestroyed();
                }
                else if (command == MScreen.updateCommand) {
                    this.showUpdatePrompt();
                }
                else if (midlet.isInstantUnlockCountry()) {
                    if (midlet.getGameMode() == 0) {
                        this.showValidateOptionList();
                    }
                    else {
                        this.showNextScreen();
                    }
                }
                else {
                    this.showNextScreen();
                }
            }
            else if (MScreen.currentScreen == 27) {
                if (command == MScreen.okCommand) {
                    midlet.notifyDestroyed();
                }
            }
            else if (MScreen.currentScreen == 14) {
                this.showNextScreen();
            }
            else if (MScreen.currentScreen == 7) {
                if (command != MScreen.okCommand) {
                    this.showNextScreen();
                }
                else {
                    final String s2 = this.inputScreen.getInput();
                    final boolean checkPin = midlet.checkPin(s2);
                    // A null input is treated as "0" so that the equals checks below cannot throw.
                    final String string3 = (s2 == null) ? "0" : s2;
                    // In serial mode 1, the input "1234" only fills the field with the midlet's
                    // PIN code and leaves the screen open.
                    if (midlet.getSerialMode() == 1 && string3.equals("1234")) {
                        final String string4 = new StringBuffer().append(midlet.getPinCode()).append("").toString();
                        this.inputScreen.setInput(string4);
                    }
                    else {
                        final int inputAccount = midlet.getInputAccount();
                        if (checkPin) {
                            MScreen.selectedCountry = midlet.getSelectedCountry();
                            // A correct PIN shows the success alert. For three named countries
                            // under multibilling, the text depends on whether more billings
                            // remain.
                            if (MScreen.selectedCountry != null && (MScreen.selectedCountry.equals("Schweiz") || MScreen.selectedCountry.equals("France") || MScreen.selectedCountry.equals("Portugal")) && midlet.isMultiBilling()) {
                                if (midlet.getRemainBillingTimes() > 0) {
                                    this.showOkAlert(MoLanguage.getString(33), MoLanguage.getString(14));
                                }
                                else {
                                    this.showOkAlert(MoLanguage.getString(33), MoLanguage.getString(44));
                                }
                            }
                            else {
                                this.showOkAlert(MoLanguage.getString(33), MoLanguage.getString(34));
                            }
                        }
                        else if (string3.equals("*6249")) {
                            this.showAlertWithCommand(MoLanguage.getString(29), "You have resetting the Unlocking Code. The game will now restart. For any inquiries, contact www.helpdesk.example.", MScreen.exitCommand);
                        }
                        else {
                            ++this.wrongPinCount;
                            // Once the midlet's input count reaches 50, the data is formatted and
                            // the user can only exit. Below that, the first two misses show the
                            // wrong-input dialog (state 11), and the third shows a lockout alert
                            // and clears the counter.
                            if (inputAccount >= 50) {
                                this.wrongPinCount = 0;
                                midlet.format();
                                this.showAlertWithCommand(MoLanguage.getString(29), MoLanguage.getString(30), MScreen.exitCommand);
                            }
                            else {
                                if (this.wrongPinCount < 3) {
                                    MScreen.currentScreen = 11;
                                    showDialog(MoLanguage.getString(25), MoLanguage.getString(26), MScreen.okCommand, null, false);
                                    return;
                                }
                                if (this.wrongPinCount == 3) {
                                    this.wrongPinCount = 0;
                                    this.showOkAlert(MoLanguage.getString(27), MoLanguage.getString(28));
                                }
                            }
                        }
                    }
                }
            }
            else if (MScreen.currentScreen == 11) {
                // Retry keeps the wrong-PIN count by passing 1 to showPinInput.
                if (command == MScreen.okCommand) {
                    this.showPinInput(1);
                }
            }
            else if (MScreen.currentScreen == 12) {
                if (command == MScreen.okCommand) {
                    if (midlet.isInstantUnlockCountry()) {
                        this.showValidateOptionList();
                    }
                    else {
                        this.showNextScreen();
                    }
                }
            }
            else if (MScreen.currentScreen == 15) {
                if (command == MScreen.okCommand) {
                    final int selectedIndex;
                    if ((selectedIndex = this.optionList.getSelectedIndex()) == 0) {
                        this.start();
                    }
                    else if (selectedIndex == 1) {
                        this.wrongPinCount = 0;
                        this.showPinInput(0);
                    }
                    else if (selectedIndex == 2) {
                        this.showPaymentInfo();
                    }
                }
            }
            else if (MScreen.currentScreen == 16) {
                if (command == MScreen.okCommand) {
                    midlet.notifyDestroyed();
                }
            }
            else if (MScreen.currentScreen == 26) {
                if (command == MScreen.okCommand) {
                    midlet.notifyDestroyed();
                }
            }
            else if (MScreen.currentScreen == 28) {
                if (command == MScreen.okCommand) {
                    MScreen.nextScreen = 0;
                    this.showNextScreen();
                    MScreen.okCommand = new Command(MoLanguage.getString(3), Command.OK, 30);
                }
            }
            else if (MScreen.currentScreen == 31) {
                // SIM warning OK: the disclaimer, screen 14, is queued and shown next.
                if (command == MScreen.warningOkCommand) {
                    MScreen.nextScreen = 14;
                    this.showNextScreen();
                    MScreen.okCommand = new Command(MoLanguage.getString(3), Command.OK, 30);
                }
            }
            else if (MScreen.currentScreen == 32) {
                if (command == MScreen.okCommand) {
                    midlet.notifyDestroyed();
                }
            }
            else if (MScreen.currentScreen == 33 && command == MScreen.okCommand) {
                midlet.notifyDestroyed();
            }
        }
        else if (command == MScreen.okCommand) {
            // Update/reset result screens: return to the game or the main menu
            if (midlet.getGameMode() != 2 && midlet.getGameMode() != 3) {
                if (midlet.isInstantUnlockCountry() && midlet.getGameMode() == 0) {
                    this.showValidateOptionList();
                    return;
                }
                this.optionList = null;
                this.inputScreen = null;
                DialogCanvas.og = null;
                DialogCanvas.oi = null;
                System.gc();
                midlet.resumeToMIDlet();
            }
            else {
                this.showMainMenu();
            }
        }
    }
    
    /**
     * Chooses the first screen at launch. A pending error takes priority, then low heap, then the
     * game mode. Mode -1 also checks for the expire attribute, expiry and MCC/MNC support before
     * the splash.
     */
    public void showFirstScreen() {
        if (GameConfig.errorPending) {
            // Error codes 6 to 11 and 13 to 19 count as memory errors and get a localized dialog,
            // with English fallbacks for empty strings. Code 12, for example, falls through to the
            // generic error alert when GameConfig.instance exists, and otherwise the MIDlet ends
            // at once.
            if (GameConfig.errorCode >= 6 && GameConfig.errorCode <= 11 || GameConfig.errorCode >= 13 && GameConfig.errorCode <= 19) {
                MoMIDlet.con.flush();
                String title = MoLanguage.getString(48);
                if (title == null || title.compareTo("") == 0) {
                    title = "Alert";
                }
                String text = MoLanguage.getString(57);
                if (text == null || text.compareTo("") == 0) {
                    final StringBuffer sb = new StringBuffer();
                    sb.append("Not enough memory. Delete some items from phone memory.\r\n");
                    sb.append("Error code: ").append(GameConfig.errorCode);
                    text = sb.toString();
                }
                MScreen.currentScreen = 27;
                showDialog(title, text, MScreen.okCommand, null, false);
                return;
            }
            if (GameConfig.instance != null) {
                MoMIDlet.con.flush();
                // Alert.FOREVER keeps the alert up until a command fires, which is then handled by
                // ExitListener.
                final Alert alert;
                (alert = new Alert("Alert", new StringBuffer().append("Exception occur!\r\nGame Terminated.\r\nError code: ").append(GameConfig.errorCode).toString(), null, AlertType.ERROR)).setTimeout(Alert.FOREVER);
                alert.setCommandListener(new ExitListener(this));
                Display.getDisplay(MScreen.midlet).setCurrent(alert);
                return;
            }
            MoMIDlet.con.flush();
            midlet.notifyDestroyed();
            return;
        }
        if (midlet.isOverMemory) {
            // The heap warning also waits for a command, handled by ExitHandler.
            final Alert alert;
            (alert = new Alert("Alert", "Heap memory size was less than minimum requirement.", null, AlertType.WARNING)).setTimeout(Alert.FOREVER);
            Display.getDisplay(MScreen.midlet).setCurrent(alert);
            alert.setCommandListener(new ExitHandler(this));
            return;
        }
        if (midlet.getGameMode() == -1) {
            if (midlet.isNeedExpireAttri()) {
                this.showNeedExpireAttribute();
            }
            else if (!midlet.isExpired()) {
                if (!midlet.isUnSupportService()) {
                    this.showLogoScreen(false);
                    // Set after the splash is shown, so that a later showNextScreen opens the
                    // disclaimer in international mode and the SIM warning otherwise.
                    if (MoLanguage.isIntlMode()) {
                        MScreen.nextScreen = 14;
                    }
                    else {
                        MScreen.nextScreen = 31;
                    }
                }
                else {
                    this.showUnsupportServiceSrc();
                }
            }
            else {
                this.showExpireScreen();
            }
        }
        else if (midlet.getGameMode() == 0) {
            // Instant unlock countries get splash state 18 and a background validation. The other
            // countries go to PIN entry, and the splash is queued after it.
            MScreen.nextScreen = SCREEN_SAMSUNG;
            if (midlet.isInstantUnlockCountry()) {
                this.showNextScreen();
                midlet.checkValidate(false);
            }
            else {
                this.wrongPinCount = 0;
                this.showPinInput(0);
            }
        }
        else if (midlet.getGameMode() == 3) {
            this.wrongPinCount = 0;
            this.showPinInput(0);
            MScreen.nextScreen = SCREEN_SAMSUNG;
        }
        else if (midlet.getGameMode() == 2) {
            this.wrongPinCount = 0;
            this.showMainMenu();
        }
        else if (midlet.getGameMode() == 1) {
            this.showLogoScreen(false);
            MScreen.nextScreen = 0;
        }
    }
    
    /**
     * A queued screen wins; with nothing queued, resumeGame decides between the game and the main
     * menu.
     */
    public void showNextScreen() {
        if (MScreen.nextScreen != 0) {
            this.show(MScreen.nextScreen);
        }
        else {
            this.resumeGame();
        }
    }
    
    /**
     * The splash canvas gets this screen so that it can call back into it; waitForever is passed
     * through unchanged.
     */
    private void showLogoScreen(final boolean waitForever) {
        MScreen.currentScreen = 18;
        final SplashCanvas splashCanvas = new SplashCanvas(MScreen.midlet, this, waitForever);
        Display.getDisplay(MScreen.midlet).setCurrent(splashCanvas);
    }
    
    private void showBillingRetry() {
        MScreen.currentScreen = 12;
        showDialog(MoLanguage.getString(11), MoLanguage.getString(12), MScreen.okCommand, null, false);
    }
    
    /**
     * Modes 2 and 3 under multibilling use the repeat-purchase text (string 50); all other cases
     * use string 32.
     */
    private void showPurchaseConfirm() {
        MScreen.currentScreen = -1;
        final String title = MoLanguage.getString(31);
        String text;
        if ((midlet.getGameMode() == 2 || midlet.getGameMode() == 3) && midlet.isMultiBilling()) {
            text = MoLanguage.getString(50);
        }
        else {
            text = MoLanguage.getString(32);
        }
        showDialog(title, text, MScreen.yesCommand, MScreen.noCommand, false);
    }
    
    /**
     * The body text depends on the game mode: string 10 for mode 0, 45 for mode 2, 51 for mode 3
     * and 18 otherwise.
     */
    private void showPurchaseInfo() {
        MScreen.currentScreen = 1;
        final String title = MoLanguage.getString(17);
        String text;
        if (midlet.getGameMode() == 0) {
            text = MoLanguage.getString(10);
        }
        else if (midlet.getGameMode() == 2) {
            text = MoLanguage.getString(45);
        }
        else if (midlet.getGameMode() == 3) {
            text = MoLanguage.getString(51);
        }
        else {
            text = MoLanguage.getString(18);
        }
        showDialog(title, text, MScreen.okCommand, MScreen.cancelCommand, false);
    }
    
    /**
     * The menu lists countryNames in order, so the selected index lines up with priceList and the
     * midlet's country tables.
     */
    private void showCountryList() {
        MScreen.currentScreen = 4;
        this.optionList = new MenuDialog(MoLanguage.getString(16), this.countryNames);
        this.optionList.addCommand(MScreen.okCommand);
        this.optionList.addCommand(MScreen.backCommand);
        this.optionList.setMidlet(MScreen.midlet);
        this.optionList.show(Display.getDisplay(MScreen.midlet));
    }
    
    /**
     * Shows the game name from the MIDlet-Name property, the price and country at
     * selectedCountryIndex, and the closing terms. When string 86 is missing, the name is shown
     * without a label.
     */
    private void showPriceConfirm() {
        final String title = MoLanguage.getString(19);
        final String gameName = MScreen.midlet.getAppProperty("MIDlet-Name");
        final ScrollDialog scrollDialog = new ScrollDialog(title, false);
        final String gameLabel;
        if ((gameLabel = MoLanguage.getString(86)) != null) {
            scrollDialog.appendRows(new StringBuffer().append(gameLabel).append(" ").append(gameName).toString());
        }
        else {
            scrollDialog.appendRows(gameName);
        }
        scrollDialog.appendRows(new StringBuffer().append(MoLanguage.getString(20)).append(" ").append(this.priceList[MScreen.selectedCountryIndex]).toString());
        scrollDialog.appendRows(new StringBuffer().append(MoLanguage.getString(21)).append(" ").append(this.countryNames[MScreen.selectedCountryIndex]).toString());
        scrollDialog.appendRows(MoLanguage.getString(22));
        scrollDialog.addCommand(MScreen.okCommand);
        scrollDialog.addCommand(MScreen.backCommand);
        scrollDialog.setMidlet(MScreen.midlet);
        scrollDialog.show(Display.getDisplay(MScreen.midlet));
        // The state is set only after the dialog is shown, and the closing flag set by the country
        // menu is cleared.
        MenuDialog.closing = false;
        MScreen.currentScreen = 5;
    }
    
    /**
     * An argument of 0 starts a fresh attempt with the counter cleared, and any other value keeps
     * the count of earlier misses. The INTL domain puts the formatted ID above the prompt.
     */
    private void showPinInput(final int n) {
        MScreen.currentScreen = 7;
        if (n == 0) {
            this.wrongPinCount = 0;
        }
        String s;
        final String string = s = MoLanguage.getString(13);
        if(midlet.getCountryDomain().equals("INTL"))
            s = "Your ID: " + this.getFormattedId() + "\n\n" + string;

        this.inputScreen = new InputDialog(MoLanguage.getString(15), null, s, 6);
        this.inputScreen.addCommand(MScreen.okCommand);
        this.inputScreen.addCommand(MScreen.cancelCommand);
        this.inputScreen.setMidlet(MScreen.midlet);
        this.inputScreen.show(Display.getDisplay(MScreen.midlet));
    }
    
    /**
     * The three entries map to restart purchase, enter PIN and payment info in the state 15
     * branch.
     */
    private void showMainMenu() {
        MScreen.currentScreen = 15;
        this.optionList = new MenuDialog(MoLanguage.getString(53), new String[] { MoLanguage.getString(54), MoLanguage.getString(55), MoLanguage.getString(56) });
        this.optionList.addCommand(MScreen.okCommand);
        this.optionList.setMidlet(MScreen.midlet);
        this.optionList.show(Display.getDisplay(MScreen.midlet));
    }
    
    /**
     * The INTL domain adds the ID to the text first. But when more than one billing remains, or
     * the mode is 3, the title and text are replaced outright and the ID line is dropped.
     */
    private void showUnlockInfo() {
        MScreen.currentScreen = 6;
        String title = MoLanguage.getString(23);
        String text = MoLanguage.getString(24);
        if(MScreen.midlet.getCountryDomain().equals("INTL"))
            text = "Your ID: " + this.getFormattedId() + "\n\n" + text;

        if (MScreen.midlet.getRemainBillingTimes() > 1) {
            title = MoLanguage.getString(38);
            text = MoLanguage.getString(39);
        }
        else if (MScreen.midlet.getGameMode() == 3) {
            title = MoLanguage.getString(38);
            text = MoLanguage.getString(40);
        }
        showDialog(title, text, MScreen.okCommand, null, false);
    }

    // Builds (once) the international ID from date, device, PIN, game code and MCC, then returns it in spaced groups
    private String getFormattedId() {
        // The midlet stores "NON" until an ID has been built; after that the stored code is
        // reused, so the ID stays the same on later calls.
        String idCodeInternational = MScreen.midlet.getIDCodeInternational();

        if(idCodeInternational.equals("NON")) {
            /** ID Code **/
            int[] yearMonth = new int[2];

            // The year is clamped to 2009 to 2034 so that it maps onto the 26 letters A to Z. For
            // example, 2012 gives 3 + 65, which is 'D'.
            Date date = new Date();
            Calendar cal = Calendar.getInstance();
            cal.setTime(date);

            yearMonth[0] = cal.get(Calendar.YEAR);

            if(yearMonth[0] < 2009)
                yearMonth[0] = 2009;
            else if(yearMonth[0] > 2034)
                yearMonth[0] = 2034;

            // Calendar months count from 0, so one is added; March is 3, and becomes 'C' below.
            yearMonth[1] = cal.get(Calendar.MONTH) + 1;

            String deviceName = MScreen.midlet.getPhoneName();
            // The PIN is split into three parts as decimal text, so it needs at least four digits
            // or substring throws. For example, 123456 gives "12", "34" and "56".
            int pin = MScreen.midlet.getPinCode();
            String tmp_pin = pin + "";
            String pin12 = tmp_pin.substring(0, 2);
            String pin34 = tmp_pin.substring(2, 4);
            String pin56 = tmp_pin.substring(4, tmp_pin.length());
            String gameCode = MScreen.midlet.getGameCode();
            String mcc = MScreen.midlet.getMCC();

            char year = (char)(yearMonth[0] - 2009 + 65);

            char month = (char)(yearMonth[1] - 1 + 65);

            // The three-character header is the year letter, the month letter and the digit 2,
            // such as "DC2". Both encoders leave these first three characters unchanged.
            String tmpIdCode = String.valueOf(year) + String.valueOf(month) + 2;

            // While an underscore remains, the last character is dropped and "0" is put in front,
            // so the length stays the same. "AB_C" becomes "0AB_" and then "00AB".
            for(int iPos = deviceName.indexOf("_");
                iPos != -1 && deviceName.length() > 0;
                iPos = deviceName.indexOf("_")) {
                deviceName = deviceName.substring(0, deviceName.length() - 1);
                deviceName = "0" + deviceName;
            }

            // A missing or blank MCC becomes "000", so each field in the body has content.
            if(mcc == null || mcc.equals("") || mcc.equals(" "))
                mcc = "000";

            // The month modulo 6 picks one of six orders for the PIN parts, device name, game code
            // and MCC. March gives 3, so the body starts with the game code.
            switch(yearMonth[1] % 6) {
                case 0 :
                    tmpIdCode += "" + pin56 + deviceName + pin34 + gameCode + mcc + pin12;
                    break;
                case 1:
                    tmpIdCode += "" + pin12 + pin56 + deviceName + pin34 + gameCode + mcc;
                    break;
                case 2:
                    tmpIdCode += "" + pin56 + pin12 + pin34 + deviceName + mcc + gameCode;
                    break;
                case 3:
                    tmpIdCode += "" + gameCode + pin56 + pin12 + pin34 + deviceName + mcc;
                    break;
                case 4:
                    tmpIdCode += "" + pin56 + gameCode + pin34 + pin12 + mcc + deviceName;
                    break;
                case 5:
                    tmpIdCode += "" + deviceName + pin56 + gameCode + pin34 + pin12 + mcc;
                    break;
            }

            // The body is mirrored and shifted by the month, then shifted again by the check
            // value. The check value is also appended as two digits, for example pin 123456 gives
            // 123456 mod 97 = 72, so "72" is appended.
            tmpIdCode = encodeIdBody(tmpIdCode, yearMonth[1]);

            int validation = pin % 97;
            String validationTmp = validation + "";

            // A check value below 10 is padded, so 5 becomes "05" and the suffix is always two
            // characters.
            if(validation < 10)
                validationTmp = "0" + validationTmp;

            tmpIdCode = encodeCheckDigits(tmpIdCode, validation);
            tmpIdCode += validationTmp;

            idCodeInternational = tmpIdCode;
        }

        // The code is stored back each time, whether it was just built or reused.
        MScreen.midlet.setIDCodeInternational(idCodeInternational);

        char[] chars = idCodeInternational.toCharArray();

        String result = "";

        for(int i = 0; i < chars.length; i++) {
            // A space goes before positions 2, 6, 10, 14 and 18, giving a group of two and then
            // groups of four; "DC2ABCDEFGH" becomes "DC 2ABC DEFG H".
            if(i == 2 || i == 6 || i == 10 || i == 14 || i == 18)
                result += " " + chars[i];
            else
                result += chars[i];
        }

        return result;
    }

    /**
     * From position 3 on, each symbol is mirrored within idAlphabet, index i becoming 35 - i, then
     * moved down by twice the months left in the year, wrapping below 0. In March the offset is
     * 18, so 'A' (index 10) becomes 25 and then 7, which is '7'.
     */
    private String encodeIdBody(String sId, int month) {
        String encodedCode = "";

        int offset = (12 - month) << 1;

        for(int iPos = 0; iPos < sId.length(); iPos++) {
            if(iPos < 3)
                encodedCode += sId.charAt(iPos);
            else {
                char c = sId.charAt(iPos);
                int charPos = idAlphabet.indexOf(c);

                charPos = (idAlphabet.length() - 1) - charPos;

                charPos -= offset;

                if(charPos < 0)
                    charPos = idAlphabet.length() + charPos;

                encodedCode += idAlphabet.charAt(charPos) + "";
            }
        }

        return encodedCode;
    }

    /**
     * From position 3 on, each symbol moves forward by the check value modulo 36. With value 72,
     * which is exactly two full turns, every symbol stays the same; with 40, '0' becomes index 4,
     * which is '4'.
     */
    private String encodeCheckDigits(String sId, int validationCode) {
        String encodedCode = "";

        for(int i = 0; i < sId.length(); i++) {
            if(i < 3)
                encodedCode += sId.charAt(i);
            else {
                char ch = sId.charAt(i);
                int pos = idAlphabet.indexOf(ch);
                pos = (pos + validationCode) % idAlphabet.length();

                encodedCode += idAlphabet.charAt(pos);
            }
        }

        return encodedCode;
    }
    
    /**
     * Modes 2 and 3 under multibilling use string 52, and every other case uses 36. In the INTL
     * domain the first "[id]" tag becomes a line with the formatted ID, and there is no Update
     * command. The last argument to showDialog is true here only.
     */
    private void showPaymentInfo() {
        final int gameMode;
        MScreen.currentScreen = 2;
        final String title = MoLanguage.getString(35);
        String text;
        if ((gameMode = midlet.getGameMode()) == 2 || gameMode == 3) {
            if (midlet.isMultiBilling()) {
                text = MoLanguage.getString(52);
            }
            else {
                text = MoLanguage.getString(36);
            }
        }
        else {
            text = MoLanguage.getString(36);
        }

        if (MScreen.midlet.getCountryDomain().equals("INTL")) {
            int idCodeIndex = text.indexOf("[id]");
            if(idCodeIndex != -1) {
                String begin = text.substring(0, idCodeIndex);
                String end = text.substring(idCodeIndex + "[id]".length(), text.length());
                text = begin + "\n" + "Your ID: " + this.getFormattedId() + "\n" + end;
            }
        }

        if (MScreen.midlet.getCountryDomain().equals("INTL")) {
            showDialog(title, text, null, MScreen.backCommand, true);
        }
        else {
            showDialog(title, text, MScreen.updateCommand, MScreen.backCommand, true);
        }
    }
    
    /**
     * Every alert shares state 10, so its commands are handled by the same branch as the error
     * screen 9.
     */
    private void showAlertWithCommand(final String title, final String text, final Command command) {
        MScreen.currentScreen = 10;
        showDialog(title, text, command, null, false);
    }
    
    private void showOkAlert(final String title, final String text) {
        this.showAlertWithCommand(title, text, MScreen.okCommand);
    }
    
    /**
     * Built with no commands at all, so commandAction gets nothing from this dialog; it waits for
     * the next eventAction or show call.
     */
    private void showInfoScreen() {
        showDialog(MoLanguage.getString(46), MoLanguage.getString(47), null, null, false);
    }
    
    /**
     * Maps midlet event numbers to dialogs. Events 1, 2 and any unlisted number show the same
     * error screen 9. Event 6 shows nothing, 8 shows a progress dialog without commands, and 9
     * shows the given detail text with Exit.
     */
    public void eventAction(final int n, final String detail) {
        if (n == 1 || n == 2) {
            MScreen.currentScreen = 9;
            final String title = MoLanguage.getString(48);
            final String text = MoLanguage.getString(49);
            // In the INTL domain the error screen offers only Back, without Update.
            if(!midlet.getCountryDomain().equals("INTL"))
                showDialog(title, text, MScreen.updateCommand, MScreen.backCommand, false);
            else
                showDialog(title, text, null, MScreen.backCommand, false);
        }
        else if (n == 3) {
            this.showInfoScreen();
        }
        else if (n == 4) {
            showDialog(MoLanguage.getString(60), MoLanguage.getString(63), null, null, false);
        }
        else if (n == 10) {
            showDialog(MoLanguage.getString(77), MoLanguage.getString(78), null, null, false);
        }
        else if (n == 5) {
            this.showUnlockInfo();
        }
        else if (n == 6) {
            // nothing to show for this event
        }
        else if (n == 7) {
            this.show(1);
        }
        else if (n == 8) {
            MScreen.currentScreen = 29;
            showDialog("SMS Checking", "Checking...", null, null, false);
        }
        else if (n == 9) {
            MScreen.currentScreen = 30;
            showDialog("SMS Checking result", detail, MScreen.exitCommand, null, false);
        }
        else {
            MScreen.currentScreen = 9;
            final String title = MoLanguage.getString(48);
            final String text = MoLanguage.getString(49);

            if(midlet.getCountryDomain().equals("INTL"))
                showDialog(title, text, null, MScreen.backCommand, false);
            else
                showDialog(title, text, MScreen.updateCommand, MScreen.backCommand, false);
        }
    }
    
    /**
     * Shared builder for the text dialogs. Only the first "[price]" in the text is replaced with
     * the midlet's one-time price, and a null text is passed on unchanged. For example, "Pay
     * [price] now" with price "2.00" becomes "Pay 2.00 now".
     */
    private static void showDialog(final String title, String text, final Command firstCommand, final Command secondCommand, final boolean codeEntry) {
        final ScrollDialog scrollDialog = new ScrollDialog(title, codeEntry);
        int index = -1;
        final String priceTag = "[price]";
        if (text != null) {
            index = text.indexOf(priceTag);
        }
        if (index != -1) {
            final String oneTimePrice = MScreen.midlet.getOneTimePrice();
            final String begin = text.substring(0, index);
            final String end = text.substring(index + priceTag.length(), text.length());
            text = new StringBuffer().append(begin).append(oneTimePrice).append(end).toString();
        }
        scrollDialog.appendRows(text);
        scrollDialog.addCommand(firstCommand);
        scrollDialog.addCommand(secondCommand);
        scrollDialog.setMidlet(MScreen.midlet);
        scrollDialog.show(Display.getDisplay(MScreen.midlet));
    }
    
    /**
     * The option order matters: index 0 validates, 1 buys again and 2 shows help, as handled in
     * state 34.
     */
    public void showValidateOptionList() {
        MScreen.currentScreen = 34;
        final String title = MoLanguage.getString(80);
        final String[] array = new String[3];
        array[0] = MoLanguage.getString(81);
        array[1] = MoLanguage.getString(82);
        array[2] = MoLanguage.getString(83);
        this.optionList = new MenuDialog(title, array);
        this.optionList.addCommand(MScreen.okCommand);
        this.optionList.addCommand(MScreen.exitCommand);
        this.optionList.setMidlet(MScreen.midlet);
        this.optionList.show(Display.getDisplay(MScreen.midlet));
    }
    
    /**
     * Index 0 leads to the update prompt and index 1 to the reset prompt, as handled in state 19.
     */
    private void showUpdateOptions() {
        MScreen.currentScreen = 19;
        final String title = MoLanguage.getString(60);
        final String[] array = new String[2];
        array[0] = MoLanguage.getString(64);
        array[1] = MoLanguage.getString(68);
        this.optionList = new MenuDialog(title, array);
        this.optionList.addCommand(MScreen.okCommand);
        this.optionList.addCommand(MScreen.backCommand);
        this.optionList.setMidlet(MScreen.midlet);
        this.optionList.show(Display.getDisplay(MScreen.midlet));
    }
    
    /**
     * The resource version is read before the database is reset and read again after. If it is the
     * same, the update is treated as failed with code 20; otherwise state 22 shows success.
     */
    public void showUpdateFinish() {
        this.oldResVersion = midlet.getResVersion();
        this.resetCountryData();
        if (this.oldResVersion.equals(midlet.getResVersion())) {
            MScreen.failCode = 20;
            this.showUpdateFail();
        }
        else {
            MScreen.currentScreen = 22;
            showDialog(MoLanguage.getString(66), MoLanguage.getString(62), MScreen.okCommand, null, false);
        }
    }
    
    private void resetCountryData() {
        midlet.resetDatabase();
        this.countryNames = midlet.getCountryList();
        this.priceList = midlet.getPriceList();
    }
    
    /**
     * The "[er]" tag is replaced by failCode only when it appears after position 0. For example,
     * "Failed [er]." with code 20 becomes "Failed 20.". Any exception, such as a missing template,
     * is swallowed and the dialog is shown with the template as it is.
     */
    public void showUpdateFail() {
        MScreen.currentScreen = 23;
        final String title = MoLanguage.getString(67);
        String text;
        int index;
        final String template = text = MoLanguage.getString(61);
        try {
            index = template.indexOf("[er]");
            if (index > 0) {
                final String begin = template.substring(0, index);
                final String end = template.substring(index + 4);
                text = new StringBuffer().append(begin).append(MScreen.failCode).append(end).toString();
            }
        }
        catch (Exception ex) {}
        showDialog(title, text, MScreen.okCommand, null, false);
    }
    
    /**
     * State 35 sends any command to the validation options.
     */
    public void showCheckValidateFailScreen() {
        MScreen.currentScreen = 35;
        showDialog(MoLanguage.getString(25), MoLanguage.getString(79), MScreen.okCommand, null, false);
    }
    
    /**
     * Offers only Exit; state 36 ends the MIDlet on it.
     */
    public void showConnectValidateFail() {
        MScreen.currentScreen = 36;
        showDialog(MoLanguage.getString(25), MoLanguage.getString(76), MScreen.exitCommand, null, false);
    }
    
    /**
     * Uses cancelCommand; state 37 goes back to the validation options on any command.
     */
    public void showValidateHelpScreen() {
        MScreen.currentScreen = 37;
        showDialog(MoLanguage.getString(84), MoLanguage.getString(85), MScreen.cancelCommand, null, false);
    }
    
    public void stopShowSamsungLogo() {
        SplashCanvas.stop();
    }
    
    /**
     * Update starts the data update in state 20; Back returns to the update menu.
     */
    private void showUpdatePrompt() {
        MScreen.currentScreen = 20;
        showDialog(MoLanguage.getString(64), MoLanguage.getString(65), MScreen.updateCommand, MScreen.backCommand, false);
    }
    
    /**
     * The country and price lists are reloaded before the confirmation, so later menus use the
     * reset data.
     */
    public void showResetFinish() {
        this.resetCountryData();
        MScreen.currentScreen = 25;
        showDialog(MoLanguage.getString(68), MoLanguage.getString(70), MScreen.okCommand, null, false);
    }
    
    public void showUnsupportServiceSrc() {
        MScreen.currentScreen = 26;
        showDialog("UNSUPPORT SERVICE", "Dear Orbit Mobile engineers, this MIDlet will be closed as this Java VM does not support MCC/MNC function. \nFor further query, please contact our Example Studio technical team at support@studio.example. Thank you.", MScreen.okCommand, null, false);
    }
    
    public void showExpireScreen() {
        MScreen.currentScreen = 32;
        showDialog(MoLanguage.getString(74), MoLanguage.getString(75), MScreen.okCommand, null, false);
    }
    
    public void showNeedExpireAttribute() {
        MScreen.currentScreen = 33;
        showDialog("MISSING EXPIREDATE", "Please add EXPIREDATE: YYYY-MM-DD atrribute in jad file for Contoso's games or add NEEDEXPIRE: false for other CP's games. Thank you.", MScreen.okCommand, null, false);
    }
    
    /**
     * If either language string is missing, English text is used and okCommand is replaced with a
     * plain "OK" object. State 28 matches that new object, since it is the one this dialog holds.
     */
    public void showNoSIMSScreen() {
        MScreen.currentScreen = 28;
        String title = MoLanguage.getString(71);
        String text = MoLanguage.getString(72);
        if (title == null || text == null) {
            title = "Notice";
            text = "No SIM card detected. Please insert a SIM card to purchase the game.";
            MScreen.okCommand = new Command("OK", Command.OK, 30);
        }
        showDialog(title, text, MScreen.okCommand, null, false);
    }
}

/*
 * Gates a limited trial: reads a link, a time limit and a launch limit from config values, keeps a
 * launch counter in a one-byte record, and drives three menu screens chosen by state. The host
 * calls handleCommand to switch screens, tick to add play time, and handleInput on each key.
 * handleInput builds the menus lazily, shows the screen for the current state, then resumes play,
 * opens the link or ends the app depending on the chosen command. paint and handlePointer only
 * forward to the shown screen.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TrialReminder
implements Runnable {
    private MenuScreen currentMenu;
    private MenuScreen[] menus;
    private String url;
    /**
     * Indexes menus as built in buildMenus: 0 is the intro screen, 1 the end screen, 2 the offer
     * screen.
     */
    private int state = 0;
    private int elapsed;
    private int timeLimit;
    private boolean timing;
    private int count;
    private int maxCount;
    private boolean hasLink;
    private boolean enabled;
    private boolean exited;

    public TrialReminder() {
        this.url = GameCanvas.getConfigValue((int)10);
        // With config value 10 absent, every public method returns early with a default result and
        // no menus are built.
        this.enabled = this.url != null;
        this.hasLink = !"nolink".equals(this.url);
        String timeStr;
        if ((timeStr = GameCanvas.getConfigValue((int)11)) != null) {
            // The config value is multiplied by 1000 before tick compares the summed deltas
            // against it; a zero or missing limit makes tick do nothing.
            this.timeLimit = Integer.parseInt(timeStr) * 1000;
        }
        String countStr;
        if ((countStr = GameCanvas.getConfigValue((int)12)) != null) {
            this.maxCount = Integer.parseInt(countStr);
            if (this.maxCount != 0) {
                // persisted launch counter
                byte[] cdArr;
                // The counter is read, incremented and written back on every construction, so each
                // launch counts once; e.g. a stored 3 becomes 4.
                if ((cdArr = GameCanvas.loadRecordData("pc")) != null) {
                    this.count = cdArr[0];
                } else {
                    cdArr = new byte[1];
                }
                this.count++;
                cdArr[0] = (byte)this.count;
                GameCanvas.saveRecord("pc", cdArr, 1);
                // For example, with a limit of 5 the sixth launch gives count 6, which exceeds 5,
                // so play opens on the end screen.
                if (this.count > this.maxCount) {
                    this.state = 1;
                }
            }
        }
    }

    public final boolean handleCommand(int commandId) {
        if (!this.enabled) {
            return false;
        }
        if (commandId == 2) {
            GameCanvas.setSaveEnabled(false);
            // Command 2 returns to the end or intro screen depending on the launch count, while
            // command 4 stops the timer and shows the offer screen.
            if (this.count > this.maxCount) {
                this.state = 1;
            } else {
                this.state = 0;
            }
            return true;
        }
        if (commandId == 4) {
            this.timing = false;
            this.state = 2;
            return true;
        }
        return false;
    }

    public final int handleInput(int key) {
        if (!this.enabled) {
            return 2;
        }
        if (this.exited) {
            return 0;
        }
        int result = 0;
        if (this.menus == null) {
            this.buildMenus();
        }
        // A key only reaches the menu once the shown screen matches state; after a state change
        // the first key just swaps in and shows the new screen.
        if (this.currentMenu != null && this.currentMenu == this.menus[this.state]) {
            int[] inputResult;
            if ((inputResult = this.currentMenu.handleInput(key)) != null) {
                if (inputResult[1] == 1) {
                    this.timing = true;
                    result = 4;
                } else if (inputResult[1] == 24) {
                    DChocMIDlet.openBrowser(this.url);
                    this.exited = true;
                } else if (inputResult[1] == 5) {
                    this.timing = true;
                    result = 4;
                } else if (inputResult[1] == 6) {
                    this.exited = true;
                }
            }
        } else {
            this.currentMenu = this.menus[this.state];
            this.currentMenu.show();
        }
        // Result 4 resumes play, and dropping the menus forces buildMenus to run again so the
        // texts reflect the current count.
        if (result != 0) {
            this.state = 0;
            GameCanvas.resetSoftKeys();
            this.currentMenu = null;
            this.menus = null;
        }
        // Reached after the link command 24 or the exit command 6; any exception from shutdown is
        // ignored.
        if (this.exited) {
            try {
                DChocMIDlet.getInstance().destroyApp(false);
            } catch (Exception e) {
            }
        }
        return result;
    }

    public final void paint(Graphics g) {
        if (!this.enabled || this.exited) {
            return;
        }
        if (this.currentMenu != null) {
            this.currentMenu.paint(g, 0, 0);
        }
    }

    public final void handlePointer(int x, int y) {
        if (!this.enabled || this.exited) {
            return;
        }
        if (this.currentMenu != null) {
            this.currentMenu.handlePointer(x, y);
        }
    }

    public final void run() {
    }

    public final void buildMenus() {
        String endReason;
        String introText = GameCanvas.loadString(173);
        if (this.maxCount > 0) {
            String[] args = new String[1];
            // The remaining count includes this launch: a limit of 5 with count 2 shows 4.
            args[0] = "" + (this.maxCount - this.count + 1);
            introText = introText + "\\n" + GameCanvas.formatMessage(GameCanvas.loadString(174), args);
            endReason = this.count > this.maxCount ? GameCanvas.loadString(175) : GameCanvas.loadString(176);
        } else {
            endReason = GameCanvas.loadString(176);
        }
        String endText;
        String offerText;
        // Without a link, the offer text itself is appended to the end text and no link soft key
        // or link commands are added.
        if (this.hasLink) {
            GameCanvas.registerSoftKey(24, 169, null, 0);
            endText = endReason + "\\n" + GameCanvas.loadString(177);
            offerText = GameCanvas.loadString(178);
        } else {
            offerText = GameCanvas.loadString(179);
            endText = endReason + "\\n" + offerText;
        }
        this.menus = new MenuScreen[3];
        String title = GameCanvas.loadString(180);
        this.menus[0] = DChocMIDlet.getInstance().getNewMenuObject();
        this.menus[0].setStyle(1, 2, 0);
        this.menus[0].addTitle(title, null, 1);
        this.menus[0].addItem(1, 1, introText, (Image[])null, 0);
        this.menus[0].addCommand(1, 0);
        this.menus[0].layout(GameCanvas.getScreenWidth(), GameCanvas.getScreenHeight());
        this.menus[1] = DChocMIDlet.getInstance().getNewMenuObject();
        this.menus[1].setStyle(1, 2, 0);
        this.menus[1].addTitle(title, null, 1);
        this.menus[1].addItem(1, 1, endText, (Image[])null, 0);
        if (this.hasLink) {
            this.menus[1].addCommand(24, 0);
        }
        this.menus[1].addCommand(6, 1);
        this.menus[1].layout(GameCanvas.getScreenWidth(), GameCanvas.getScreenHeight());
        this.menus[2] = DChocMIDlet.getInstance().getNewMenuObject();
        this.menus[2].setStyle(1, 2, 0);
        this.menus[2].addTitle(title, null, 1);
        this.menus[2].addItem(1, 1, offerText, (Image[])null, 0);
        if (this.hasLink) {
            this.menus[2].addCommand(24, 0);
        }
        // Past the launch limit the offer screen only offers exit (6); otherwise it offers 5,
        // which resumes play like command 1.
        if (this.count > this.maxCount) {
            this.menus[2].addCommand(6, 1);
        } else {
            this.menus[2].addCommand(5, 1);
        }
        this.menus[2].layout(GameCanvas.getScreenWidth(), GameCanvas.getScreenHeight());
    }

    public final void tick(int delta) {
        if (!this.timing || this.timeLimit == 0) {
            return;
        }
        this.elapsed += delta;
        // The limit must be strictly exceeded; the switch to the end screen is picked up by the
        // next handleInput call.
        if (this.elapsed > this.timeLimit) {
            this.state = 1;
            this.timing = false;
            DChocMIDlet.getInstance().appEventOccurred(5);
        }
    }

    public final String getNotificationText() {
        // A null result means no trial notice should be shown.
        if (!this.enabled) {
            return null;
        }
        return GameCanvas.loadString(181);
    }
}

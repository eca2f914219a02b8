/*
 * Runs a menu-and-game application on a canvas as a step machine driven by a packed byte table.
 * update first runs six start-up stages, one per call, and the last of these builds the level
 * data: each step gets a type, a data offset, and either a widget, an action list or a two-way
 * branch. When a step is requested, update releases the resources of the old step's type. It then
 * loads what the new step needs in 50 ms slices over several updates while paint shows progress,
 * and finally makes the step current, resolving branch steps until a screen step remains.
 * handleKey and handleAction feed the current screen or set flags that processInput reads.
 * processInput returns an action id, and executeAction maps that id to the next requested step and
 * to side effects. All state lives in Object arrays indexed by slot, and much of it is static and
 * shared between the methods.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Level data is an Object[17] with these slots: 0 boolean flags, 1 action-to-step map, 2 per-step
 * byte offsets, 3 current action list, 4 current branch pair, 5 back stack, 6 steps still to
 * build, 7 raw table, 8 per-step type, 9 saved selections, 10 int counters, 11 current widget, 12
 * soft-key links, 13 action lists, 14 branch pairs, 15 built widgets, 16 shared state.
 */
public class DCSweet extends MainCanvas {

    /**
     * Built once in start-up stage 3 and kept; restart releases its widgets but keeps its arrays.
     */
    private Object[] levelData;
    private Object[] activeState;   // current active state
    /**
     * update copies this into activeState at the start of every loaded update, so assigning it
     * takes effect on the next call.
     */
    private Object[] nextState;    // next state to become active

    /**
     * Set once every start-up stage has run; from then on update drives the step machine and never
     * re-enters start-up.
     */
    private boolean loaded;
    /**
     * True while start-up stages run; paint then draws the start-up bar, and key and action events
     * are ignored.
     */
    private boolean transitioning;

    /**
     * Number of initialization stages.
     */
    private int stepCount;
    /**
     * Index of current initialization stage.
     */
    private int stepIndex;

    /**
     * Percentage of imported resources, or -1 once no progress is shown.
     */
    private int progressPercent;
    /**
     * Guards loadCommands; restart clears it so command labels are reloaded after a language
     * change.
     */
    private boolean commandsLoaded;

    /**
     * Built in stage 1. The title style also serves as the caption style and becomes gameFont, the
     * body style becomes sharedResources, and the highlight style drives selections and messages
     * and becomes sharedStyle, the loading text style.
     */
    private Object[] titleStyle;
    private Object[] bodyStyle;
    private Object[] highlightStyle;

    /**
     * Called with the elapsed milliseconds. Before loading completes, each call runs exactly one
     * start-up stage and returns, so paint can show progress between stages. Afterwards a call
     * either advances a pending step change or feeds input and time into the current step, and
     * both paths end by updating the progress value.
     */
    public final void update(int elapsedMs) {

        if (!loaded) {
            // Initialize the game.
            if (!transitioning) {
                // The first call only arms start-up, the next six calls run stages 0 to 5, and the
                // call after them finishes. paint draws stepIndex*50/stepCount, so the bar climbs
                // from 0 to 50 percent.
                stepCount = 6;
                stepIndex = 0;
                transitioning = true;
                return;
            }
            if (stepIndex < stepCount) {
                switch (stepIndex) {
                case 0:
                    Frame.initCache();
                    Hud.init();
                    break;
                case 1:
                    // An IOException stops the remaining style setup and leaves later styles null;
                    // start-up continues regardless.
                    try {
                        Font f1 = Font.getFont(Font.FACE_MONOSPACE,
                                Font.STYLE_PLAIN, Font.SIZE_SMALL);
                        Font f2 = Font.getFont(Font.FACE_MONOSPACE,
                                Font.STYLE_BOLD, Font.SIZE_SMALL);
                        Font f3 = Font.getFont(Font.FACE_MONOSPACE,
                                Font.STYLE_BOLD, Font.SIZE_MEDIUM);
                        Image img1 = Device.loadImage(65544);
                        Image img2 = Device.loadImage(65542);
                        Image img3 = Device.loadImage(65540);

                        // Each style is a ten-slot array filled by Widget.createStyle from an
                        // image, a byte table, a font and a colour.
                        Object[] style1 = new Object[10];
                        Widget.createStyle(style1, img1,
                                Device.loadBytes(65545), f1, 0xcfb448, -1);
                        titleStyle = style1;
                        Object[] style2 = new Object[10];
                        Widget.createStyle(style2, img2,
                                Device.loadBytes(65543), f2, 0xffffff, 0);
                        bodyStyle = style2;
                        Object[] style3 = new Object[10];
                        Widget.createStyle(style3, img3,
                                Device.loadBytes(65541), f3, 0xffff00, 0);
                        highlightStyle = style3;

                        // Selection and message text share the highlight style; captions use the
                        // title style.
                        Widget.selectionStyle = highlightStyle;
                        Widget.captionStyle = titleStyle;
                        Widget.messageStyle = highlightStyle;

                    } catch (IOException x) {
                    }
                    break;
                case 2: {
                    // Prepare dialog widget resources.
                    short[][] buts_1 = Frame.loadFrames(new int[] {
                            1245198, 1245202, 1245200
                    }, false);
                    short[][] buts_2 = Frame.loadFrames(new int[] {
                            1245203, 1245207, 1245205
                    }, false);
                    Frame b0, b1;
                    b0 = new Frame(buts_1, true);
                    b1 = new Frame(buts_2, true);
                    Widget.primaryButtonFrames = b0;
                    Widget.secondaryButtonFrames = b1;

                    // setAnimation makes frame i current, so bounds[3] is read for every frame and
                    // the tallest plus 2 is kept; frame heights 14, 16 and 15 give 18.
                    Widget.primaryButtonHeight = 0;
                    for (int i = 0; i < b0.frames.length; ++i) {
                        b0.setAnimation(i, -1, true);
                        // Button height + 2 (padding).
                        Widget.primaryButtonHeight = Math.max(Widget.primaryButtonHeight, b0.bounds[3] + 2);
                    }

                    Widget.secondaryButtonHeight = 0;
                    for (int i = 0; i < b1.frames.length; ++i) {
                        b1.setAnimation(i, -1, true);
                        Widget.secondaryButtonHeight = Math.max(Widget.secondaryButtonHeight, b1.bounds[3] + 2);
                    }

                    short[][] arrows_1 = Frame.loadFrames(new int[] {
                            1245208, 1245210
                    }, false);
                    short[][] arrows_2 = Frame.loadFrames(new int[] {
                            1245212, 1245214
                    }, false);
                    Frame a0, a1;
                    a0 = new Frame(arrows_1, true);
                    a1 = new Frame(arrows_2, true);
                    // Arrow width is computed the same way from bounds[2]: the widest frame plus
                    // 2.
                    Widget.primaryArrowWidth = 0;
                    Widget.secondaryArrowWidth = 0;
                    for (int i = 0; i < a0.frames.length; ++i) {
                        a0.setAnimation(i, -1, true);
                        Widget.primaryArrowWidth = Math.max(Widget.primaryArrowWidth, a0.bounds[2] + 2);
                    }
                    for (int i = 0; i < a1.frames.length; ++i) {
                        a1.setAnimation(i, -1, true);
                        Widget.secondaryArrowWidth = Math.max(Widget.secondaryArrowWidth, a1.bounds[2] + 2);
                    }
                    Widget.primaryArrowFrames = a0;
                    Widget.secondaryArrowFrames = a1;

                    break;
                }
                case 3: {
                    // Create static level data.
                    Object[] mask = new Object[17];
                    // local becomes the shared state in slot 16. initState fills its slots and,
                    // when a settings record exists, already applies the stored language through
                    // restart.
                    Object[] local = new Object[18];
                    initState(local, this, highlightStyle,
                            titleStyle, bodyStyle);
                    // Flag 0 marks forward navigation, flag 1 says whether the current step is
                    // pushed on the back stack when left, and flag 2 marks the pending-frames
                    // phase of a load.
                    mask[0] = new boolean[3];
                    // Counters: 0 current step, 1 requested step, 2 widget-step count, 3 first
                    // action step, 4 action-step count, 5 first branch step, 6 back-stack depth, 7
                    // parts to load, 8 parts done, 9 resource parts, 10 screen parts, 12 input
                    // lock. Current step, requested step and the lock start at -1.
                    mask[10] = new int[13];
                    ((int[]) mask[10])[0] = -1;
                    ((int[]) mask[10])[1] = -1;
                    ((int[]) mask[10])[12] = -1;
                    mask[16] = local;
                    // Table layout: action count, one skipped byte, that many big-endian
                    // action-to-step shorts, one skipped byte, then the widget, action and branch
                    // step counts, one type byte per step, one offset short per step, and finally
                    // the first step to request. The offsets point back into this same array.
                    byte[] seq = Device.loadBytes(196609);
                    mask[7] = seq;
                    // Masked so the count reads as 0 to 255. With count 3 and off starting at 2,
                    // bytes 2 to 7 are read and off is left at 8.
                    int count = seq[0] & 0xFF;
                    int off = 2;
                    mask[1] = new short[count];
                    for (int i = 0; i < count; ++i) {
                        ((short[]) mask[1])[i] = (short) (((seq[off++] & 0xFF) << 8)
                                | (seq[off++] & 0xFF));
                    }
                    off++;

                    ((int[]) mask[10])[2] = seq[off++] & 0xFF;
                    ((int[]) mask[10])[3] = ((int[]) mask[10])[2];
                    ((int[]) mask[10])[4] = (seq[off++] & 0xFF);
                    ((int[]) mask[10])[5] = ((int[]) mask[10])[3]
                            + ((int[]) mask[10])[4];
                    // Steps are numbered widgets first, then actions, then branches. With 5
                    // widgets and 3 actions, step 6 is action 1 and step 8 is branch 0; counters 3
                    // and 5 hold these starting numbers.
                    int tileCount = seq[off++] & 0xFF;
                    int total = ((int[]) mask[10])[2]
                            + ((int[]) mask[10])[4]
                            + tileCount;
                    mask[8] = new byte[total];
                    for (int i = 0; i < total; ++i) {
                        ((byte[]) mask[8])[i] = seq[off++];
                    }
                    mask[2] = new short[total];
                    for (int i = 0; i < total; ++i) {
                        ((short[]) mask[2])[i] = (short) (((seq[off++] & 0xFF) << 8)
                                | (seq[off++] & 0xFF));
                    }
                    ((int[]) mask[10])[1] = seq[off] & 0xFF;

                    // Widgets, soft-key links and saved selections are indexed by step number
                    // directly; action lists and branch pairs are indexed by step minus their
                    // starting number.
                    mask[15] = new Widget[((int[]) mask[10])[2]];
                    mask[12] = new short[((int[]) mask[10])[2]][];
                    mask[13] = new short[((int[]) mask[10])[4]][];
                    mask[14] = new short[tileCount][];
                    mask[9] = new byte[((int[]) mask[10])[2]];
                    // Action lists and branch pairs are decoded up front here; update still
                    // reloads any slot it finds null.
                    int low = ((int[]) mask[10])[2];
                    for (int i = 0; i < ((int[]) mask[10])[4]; ++i, ++low) {
                        loadActions(mask, low);
                    }
                    for (int i = 0; i < tileCount; ++i, ++low) {
                        loadBranches(mask, low);
                    }

                    // Each back-stack entry is a distinct step, because entering a step that is
                    // already on the stack cuts the stack back below it.
                    mask[5] = new short[((int[]) mask[10])[2]
                            + tileCount
                            + ((int[]) mask[10])[4]];
                    ((int[]) mask[10])[6] = 0; // sp
                    ((boolean[]) mask[0])[1] = false;

                    levelData = mask;
                    break;
                }
                case 4:
                    // If initState already applied a stored language through restart, the commands
                    // are loaded and this call returns at once.
                    loadCommands();
                    break;
                case 5:
                    // Drains every queued frame load before the first step is requested, so
                    // start-up ends with nothing pending.
                    while (Frame.pendingCount() > 0) {
                        Frame.processPending();
                    }
                    break;
                }
                ++stepIndex;
                return;
            }
            // Counter 1 of the level data already holds the first step, so the next update starts
            // loading it.
            loaded = true;
            transitioning = false;
            // Start the game.
            nextState = levelData;
            // Restarts the frame clock so start-up time is not fed to the game, and asks for a
            // repaint.
            resetTimer();
            return;
        }

        // A state assigned through nextState becomes active only here, at the start of an update.
        if (nextState != activeState) {
            activeState = nextState;
        }
        if (activeState == null) {
            return;
        }
        Object[] state = activeState;
        // Shared state holds application-wide objects: settings flags, screens, menus, widgets,
        // the game data and the retry gate.
        Object[] shared = (Object[]) state[16];

        // Handles a pending step request; breaking out of this block ends the step work for this
        // update, leaving only the progress update.
        transition: {
            if (((int[]) state[10])[1] != -1) {
                // Loops because a branch step requests another step as soon as it becomes current.
                // The loop stops once a screen step leaves no request, or when loading has to be
                // spread over later updates.
                while (((int[]) state[10])[1] != -1) {

                    // bool false means this request has not started loading yet: release the old
                    // step first, then count what the new one needs.
                    if (!bool) {
                        // prev and next are step types, not step numbers; a step of type -1 shares
                        // no resources with other steps.
                        int prev = ((int[]) state[10])[0] != -1
                                ? ((byte[]) state[8])[((int[]) state[10])[0]] : -1;
                        int next = ((byte[]) state[8])[((int[]) state[10])[1]];
                        if (((int[]) state[10])[0] != -1) {
                            if (prev != -1) {
                                // A change from type 0 to type 1 keeps the type 0 resources. Any
                                // other type change releases the old type's effects and drops
                                // every built widget of that type, so returning later rebuilds
                                // them.
                                if (prev != next && !isTransition(prev, next)) {
                                    // Switching to a different type; release
                                    // the resources of the current type.
                                    switch (prev) {
                                    case 0:
                                        Effects.release(1);
                                        break;
                                    case 2:
                                        Effects.release(2);
                                        break;
                                    case 5:
                                        shared[15] = null;
                                        shared[16] = null;
                                        Effects.release(0);
                                        break;
                                    case 6:
                                        Effects.release(3);
                                        break;
                                    }
                                    for (int off = ((byte[]) state[8])
                                            .length; --off >= 0;) {
                                        if (((byte[]) state[8])[off]
                                                == prev
                                                && hasWidget(state, off)) {
                                            releaseWidget(state, off);
                                        }
                                    }
                                }
                            } else {
                                // An untyped step releases only its own widget.
                                if (hasWidget(state, ((int[]) state[10])[0])) {
                                    releaseWidget(state, ((int[]) state[10])[0]);
                                }
                            }

                            // Leaving step 40 frees effect set 4 unless the next step is 30, whose
                            // screen parts load that same set.
                            switch (((int[]) state[10])[0]) {
                            case 40:
                                if (((int[]) state[10])[1] != 30) {
                                    Effects.release(4);
                                }
                                break;
                            }

                            // The widget, action list and branch pair belong to the step being
                            // left, so they are cleared before the new step is set up.
                            state[11] = null;
                            state[3] = null;
                            state[4] = null;
                            Device.collectGarbage();
                        }

                        ((int[]) state[10])[9] = 0;
                        // Load parts: counter 9 counts type-wide resource parts when the type
                        // changes, and slot 6 lists the unbuilt widgets of the new type. If effect
                        // set 0 has three steps, type 5 needs 3+2 = 5 resource parts, the two
                        // extra ones loading images.
                        if (next != -1 && next != prev) {
                            // Entering type 0 from type 1 schedules no resource parts, since those
                            // resources were kept on the way in.
                            if (!isTransition(next, prev)) {
                                int X;
                                switch (next) {
                                case 0:
                                    // The extra part creates the widget overlay.
                                    X = Effects.stepCount(1) + 1;
                                    break;
                                case 2:
                                    // Type 2 effects are prepared with the level and stage values
                                    // in game slots 5 and 6 before their steps are counted.
                                    Object[] game = (Object[]) shared[4];
                                    Effects.prepare(
                                            ((int[]) game[1])[5],
                                            ((int[]) game[1])[6]);
                                    X = Effects.stepCount(2);
                                    break;
                                case 5:
                                    X = Effects.stepCount(0) + 2;
                                    break;
                                case 6:
                                    X = Effects.stepCount(3);
                                    break;
                                default:
                                    X = 0;
                                }
                                ((int[]) state[10])[9] = X;
                            }
                            // Two passes: the first counts matching unbuilt widgets to size slot
                            // 6, and the second fills slot 6 with their step numbers in ascending
                            // order.
                            int entries = 0;
                            for (int i = 0; i < ((byte[]) state[8]).length; ++i) {
                                if (((byte[]) state[8])[i] == next
                                        && hasWidget(state, i)
                                        && ((Widget[]) state[15])[i] == null) {
                                    ++entries;
                                }
                            }
                            state[6] = new short[entries];
                            int i = 0;
                            for (int off = 0; off < ((byte[]) state[8]).length;
                                    ++off) {
                                if (((byte[]) state[8])[off] == next
                                        && hasWidget(state, off)
                                        && ((Widget[]) state[15])[off] == null) {
                                    ((short[]) state[6])[i++] =
                                            (short) off;
                                }
                            }
                        } else {
                            // Same type, or an untyped target: only the requested step itself may
                            // need a widget.
                            int X = ((int[]) state[10])[1];
                            if (hasWidget(state, X)
                                    && ((Widget[]) state[15])[X] == null) {
                                state[6] = new short[]{(short) X};
                            } else state[6] = new short[0];
                        }
                        // Screen parts depend on the requested step: one preparation part for the
                        // steps listed first, two for step 29, and the effect set 4 steps for step
                        // 30 only when the level screen is on column 1.
                        switch (((int[]) state[10])[1]) {
                        case 18:
                        case 19:
                        case 20:
                        case 21:
                        case 23:
                        case 24:
                        case 25:
                            ((int[]) state[10])[10] = 1;
                            break;
                        case 29:
                            ((int[]) state[10])[10] = 2;
                            break;
                        case 30:
                            ((int[]) state[10])[10] =
                                    ((LevelScreen) shared[1]).getColIndex() == 1 ?
                                    Effects.stepCount(4) : 0;
                            break;
                        default:
                            ((int[]) state[10])[10] =
                                    0;
                        }
                        ((int[]) state[10])[7] =
                                ((int[]) state[10])[9] +
                                ((int[]) state[10])[10] +
                                ((short[]) state[6]).length;
                        ((int[]) state[10])[11] = 0;

                        // Total parts = resource + screen + widget parts, for example 3 + 1 + 2 =
                        // 6. With zero parts, the step is entered in this same update.
                        if (((int[]) state[10])[7] > 0) {
                            // Load the resources of the next step over
                            // the following updates.
                            stopMusic(shared, true);
                            ((int[]) state[10])[8] = 0;
                            // From here on, paint shows the loading screen and handleKey ignores
                            // input.
                            bool = true;
                            // A type 2 load keeps its first start time across repeated requests,
                            // so its loading screen stays up for at least 3000 ms. Other types
                            // reset the start time to 0, which makes that minimum always met.
                            if (((byte[]) state[8])[((int[]) state[10])[1]]
                                    == 2) {
                                if (loadStartTime == 0L) {
                                    loadStartTime = System.currentTimeMillis();
                                }
                            } else loadStartTime = 0L;
                            ((boolean[]) state[0])[2] = false;
                            Device.collectGarbage();
                            break transition;
                        }
                    } else {
                        // Keeps loading while parts remain, or while a type 2 minimum display time
                        // is still running; in the latter case no part runs and the update just
                        // waits.
                        if (((int[]) state[10])[8] < ((int[]) state[10])[7]
                                || System.currentTimeMillis() - loadStartTime < 3000L) {
                            long start = System.currentTimeMillis();
                            if (((int[]) state[10])[8] < ((int[]) state[10])[7]) {
                                int elapsed;
                                // Runs parts until all are done or 50 ms have passed. Each part
                                // starts only while under budget, so a single slow part can
                                // overrun it.
                                do {
                                    // In the pending phase, each part drains one queued frame load
                                    // instead of the ordered resource, screen and widget parts.
                                    if (((boolean[]) state[0])[2]) {
                                        Frame.processPending();
                                    } else if (((int[]) state[10])[8] < ((int[]) state[10])[9]) {
                                        // Load a step of the shared resources.
                                        int part = ((int[]) state[10])[8];
                                        byte type = ((byte[]) state[8])[((int[]) state[10])[1]];
                                        switch (type) {
                                        case 0:
                                            if (part < Effects.stepCount(1)) {
                                                Effects.loadStep(1, part, 0);
                                                break;
                                            }
                                            // The last type 0 part creates the overlay, but only
                                            // if none exists yet.
                                            if (Widget.overlay == null) {
                                                Widget.overlay = new WidgetOverlay();
                                            }
                                            break;
                                        case 2:
                                            Effects.loadStep(2, part, getLevelIndex((Object[]) shared[4]));
                                            break;
                                        case 5:
                                            // Type 5 uses its first two parts for the image
                                            // painted on step 16 and the one painted on step 17,
                                            // then hands the remaining parts to effect set 0,
                                            // offset by 2.
                                            if (part == 0) {
                                                shared[15] = Frame.getImage(1179662, 0, 65536);
                                                break;
                                            }
                                            if (part == 1) {
                                                if ((Image) shared[16] == null) {
                                                    shared[16] = Device.loadImage(65536);
                                                }
                                                break;
                                            }
                                            Effects.loadStep(0, part - 2, 0);
                                            break;
                                        case 6:
                                            Effects.loadStep(3, part, 0);
                                            break;
                                        }
                                    } else if (((int[]) state[10])[8] < ((int[]) state[10])[10] + ((int[]) state[10])[9]) {
                                        // Prepare the screen of the next step.
                                        int part = ((int[]) state[10])[8] - ((int[]) state[10])[9];
                                        // part counts from zero within the screen parts; only
                                        // steps 29 and 30 use it.
                                        switch (((int[]) state[10])[1]) {
                                        case 18:
                                            // The menu of step 18 opens in the mode chosen by item
                                            // 0, and its widgets are built up front.
                                            applyMode((Object[]) shared[14], 0);
                                            buildMenu((Object[]) shared[14]);
                                            break;
                                        case 19:
                                            // Shows the top stored score (first stage, first rank)
                                            // through format string 43.
                                            HintView.show(Device.format(Device.getString(43),
                                                    new String[] {"" + highScores[0][0][0]}));
                                            break;
                                        case 20: {
                                            ((boolean[]) shared[0])[2] = true;
                                            // Shared flag 2 is set and saved before the link table
                                            // is read; isVisible uses this flag to choose between
                                            // items 1 and 5 of item 0.
                                            saveSettings(shared);
                                            // Link table: one count byte, then four big-endian
                                            // ints per link, stored column by column into
                                            // linkData[0..3][link]. A read failure leaves the
                                            // remaining entries zero, and building continues.
                                            byte[] data = Device.loadBytes(196611);
                                            ByteArrayInputStream bis = new ByteArrayInputStream(data);
                                            DataInputStream dis = new DataInputStream(bis);
                                            try {
                                                byte links = dis.readByte();
                                                LinkScreen.linkData = new int[4][links];
                                                for (int i = 0; i < links; i++) {
                                                    for (int j = 0; j < 4; j++) {
                                                        LinkScreen.linkData[j][i] = dis.readInt();
                                                    }
                                                }
                                                dis.close();
                                                bis.close();
                                            } catch (IOException x) {
                                            }
                                            Device.addAsset(34, 306, null, 0);
                                            String[] labels = LinkScreen.loadUrls();
                                            LinkScreen.build(LinkScreen.linkData[1], LinkScreen.linkData[3],
                                                    LinkScreen.linkData[0], LinkScreen.linkData[2], labels, 34, 5);
                                            break;
                                        }
                                        case 21:
                                            ((RetryGate) shared[17]).start();
                                            break;
                                        case 23:
                                            ((RetryGate) shared[17]).finishedCheck(4);
                                            ((RetryGate) shared[17]).start();
                                            break;
                                        case 24:
                                            // Step 24 keeps the existing game screen while shared
                                            // flag 7 is set by action 9. Otherwise it records the
                                            // screen size and creates a game screen, or a result
                                            // view when game slot 7 is non-zero.
                                            if (!((boolean[]) shared[0])[7]) {
                                                Object[] game = (Object[]) shared[4];
                                                screenHeight = Device.getHeight();
                                                screenWidth = Device.getWidth();
                                                if (((int[]) game[1])[7] == 0) {
                                                    game[2] = new GameScreen(game);
                                                    break;
                                                }
                                                game[2] = new ResultView(game);
                                            }
                                            break;
                                        case 25:
                                            buildMenu((Object[]) shared[14]);
                                            break;
                                        case 29:
                                            ((Stats) shared[12]).loadStep(part);
                                            break;
                                        case 30:
                                            Effects.loadStep(4, part, 0);
                                            break;
                                        }
                                    } else {
                                        // Build the widget of a level item.
                                        int index = ((int[]) state[10])[8] - ((int[]) state[10])[9] - ((int[]) state[10])[10];
                                        short item = ((short[]) state[6])[index];
                                        boolean build;
                                        // Language lists (items 8 and 9) are skipped when only one
                                        // language exists, and item 8 also once a language has
                                        // been chosen; the step then has no widget.
                                        if (item == 8 || item == 9) {
                                            if (item == 8 && ((int[]) shared[6])[3] != -1) {
                                                build = false;
                                            } else if (Device.getLanguages().length == 1) {
                                                build = false;
                                            } else {
                                                build = true;
                                            }
                                        } else {
                                            build = true;
                                        }
                                        if (build) {
                                            // Widget record at the step's offset: item count,
                                            // columns, mode, style, 4-byte title id, one image
                                            // entry, title mode, then the left and right soft
                                            // keys, each followed by a target byte (255 for none),
                                            // then the items.
                                            byte[] bs = (byte[]) state[7];
                                            int off = ((short[]) state[2])[item];
                                            byte count = bs[off++];
                                            Vector links = new Vector();
                                            Image[][] images = new Image[1][];
                                            Frame[] frames = new Frame[1];
                                            byte columns = bs[off++];
                                            byte mode = bs[off++];
                                            Widget widget = new Widget();
                                            // Phase 0 runs before any items are added; phase 1
                                            // runs after them to apply per-step styles.
                                            buildPanel(shared, item, widget, 0);
                                            addOption(shared, item, widget, columns, count, mode);
                                            byte style = bs[off++];
                                            widget.setType(style);
                                            // A big-endian 32-bit string id; getLabel may replace
                                            // it, or return null, for special items.
                                            int titleId = (bs[off++] & 0xFF) << 24 | (bs[off++] & 0xFF) << 16
                                                    | (bs[off++] & 0xFF) << 8 | bs[off++] & 0xFF;
                                            String title = getLabel(shared, item, titleId, -1);
                                            int pos = readImages(bs, off, 1, images, frames);
                                            Image image = images[0] == null ? null : images[0][0];
                                            Frame frame = frames[0];
                                            byte titleMode = bs[pos++];
                                            // A title is set only when there is text or a picture.
                                            // A frame is preferred over an image, and the text is
                                            // dropped whenever a picture is used.
                                            if (title != null && title.length() != 0 || frame != null || image != null) {
                                                if (frame != null) {
                                                    widget.setTitle(frame == null ? title : null, frame, titleMode);
                                                } else {
                                                    widget.setTitle(image == null ? title : null, image, titleMode);
                                                }
                                            }
                                            byte leftKey = bs[pos++];
                                            int leftTarget;
                                            // Soft keys with a target are recorded as key/action
                                            // pairs, which update looks up when the widget reports
                                            // that key.
                                            if ((leftTarget = bs[pos++] & 0xFF) != 255) {
                                                links.addElement(new Integer(leftKey));
                                                links.addElement(new Integer(leftTarget));
                                            }
                                            setFlag(widget, leftKey, 0);
                                            byte rightKey = bs[pos++];
                                            int rightTarget;
                                            if ((rightTarget = bs[pos++] & 0xFF) != 255) {
                                                links.addElement(new Integer(rightKey));
                                                links.addElement(new Integer(rightTarget));
                                            }
                                            setFlag(widget, rightKey, 1);
                                            for (int i = 0; i < count; i++) {
                                                byte kind;
                                                // Item kinds: 0 is a label with up to three images
                                                // and a link, 1 a choice with its own labels and
                                                // images, 4 a single-image label added as kind 1
                                                // with no link. Kinds 2 and 3 are read only to
                                                // advance the offset, and unknown kinds consume no
                                                // bytes.
                                                switch (kind = bs[pos++]) {
                                                case 0: {
                                                    int textId = (bs[pos++] & 0xFF) << 24 | (bs[pos++] & 0xFF) << 16
                                                            | (bs[pos++] & 0xFF) << 8 | bs[pos++] & 0xFF;
                                                    String text = getLabel(shared, item, textId, i);
                                                    pos = readImages(bs, pos, 3, images, frames);
                                                    Image[] itemImages = images[0];
                                                    Frame itemFrame = frames[0];
                                                    int link;
                                                    if ((link = bs[pos++] & 0xFF) == 255) {
                                                        link = -1;
                                                    }
                                                    addLabel(shared, item, widget, i, kind, text, itemFrame, itemImages,
                                                            link);
                                                    break;
                                                }
                                                case 1: {
                                                    int textId = (bs[pos++] & 0xFF) << 24 | (bs[pos++] & 0xFF) << 16
                                                            | (bs[pos++] & 0xFF) << 8 | bs[pos++] & 0xFF;
                                                    String text = getLabel(shared, item, textId, i);
                                                    // Choice record: text id, four item image entries,
                                                    // choice count, one text id per choice, one image
                                                    // entry per choice, then the link byte.
                                                    int p = readImages(bs, pos, 4, images, frames);
                                                    Image[] itemImages = images[0];
                                                    Frame itemFrame = frames[0];
                                                    byte choiceCount;
                                                    String[] choices = new String[choiceCount = bs[p++]];
                                                    for (int j = 0; j < choiceCount; j++) {
                                                        int choiceId = (bs[p++] & 0xFF) << 24 | (bs[p++] & 0xFF) << 16
                                                                | (bs[p++] & 0xFF) << 8 | bs[p++] & 0xFF;
                                                        choices[j] = getLabel(shared, item, choiceId, i);
                                                    }
                                                    pos = readImages(bs, p, choiceCount, images, frames);
                                                    Image[] choiceImages = images[0];
                                                    Frame choiceFrame = frames[0];
                                                    int link;
                                                    if ((link = bs[pos++] & 0xFF) == 255) {
                                                        link = -1;
                                                    }
                                                    if (isVisible(shared, item, i)) {
                                                        // With any frame present, the image lists are
                                                        // dropped and the frames attached directly, and
                                                        // choiceCounts grows to at least the frame count.
                                                        if (itemFrame == null && choiceFrame == null) {
                                                            widget.setChoice(i, text, itemImages, choices, choiceImages, link);
                                                            break;
                                                        }
                                                        widget.setChoice(i, text, null, choices, null, link);
                                                        widget.choiceCounts[i] = Math.max(widget.choiceCounts[i],
                                                                choiceFrame != null ? choiceFrame.frames.length : 0);
                                                        widget.itemFrames[i] = itemFrame;
                                                        widget.choiceFrames[i] = choiceFrame;
                                                    }
                                                    break;
                                                }
                                                case 2: {
                                                    int textId = (bs[pos++] & 0xFF) << 24 | (bs[pos++] & 0xFF) << 16
                                                            | (bs[pos++] & 0xFF) << 8 | bs[pos++] & 0xFF;
                                                    getLabel(shared, item, textId, i);
                                                    pos = readImages(bs, pos, 4, images, frames);
                                                    pos++;
                                                    pos++;
                                                    pos++;
                                                    isVisible(shared, item, i);
                                                    break;
                                                }
                                                case 3: {
                                                    pos++;
                                                    int textId = (bs[pos++] & 0xFF) << 24 | (bs[pos++] & 0xFF) << 16
                                                            | (bs[pos++] & 0xFF) << 8 | bs[pos++] & 0xFF;
                                                    getLabel(shared, item, textId, i);
                                                    int textId2 = (bs[pos++] & 0xFF) << 24 | (bs[pos++] & 0xFF) << 16
                                                            | (bs[pos++] & 0xFF) << 8 | bs[pos++] & 0xFF;
                                                    getLabel(shared, item, textId2, i);
                                                    pos = readImages(bs, pos, 3, images, frames);
                                                    pos++;
                                                    pos++;
                                                    break;
                                                }
                                                case 4: {
                                                    int textId = (bs[pos++] & 0xFF) << 24 | (bs[pos++] & 0xFF) << 16
                                                            | (bs[pos++] & 0xFF) << 8 | bs[pos++] & 0xFF;
                                                    String text = getLabel(shared, item, textId, i);
                                                    pos = readImages(bs, pos, 1, images, frames);
                                                    Image[] itemImages = images[0];
                                                    Frame itemFrame = frames[0];
                                                    addLabel(shared, item, widget, i, 1, text, itemFrame, itemImages,
                                                            -1);
                                                    break;
                                                }
                                                default:
                                                    break;
                                                }
                                            }
                                            // Phase 1 applies per-step styles and records the
                                            // language widgets in shared state.
                                            buildPanel(shared, item, widget, 1);
                                            int width = Device.getWidth();
                                            int height = Device.getHeight();
                                            int px = 0;
                                            int py = 0;
                                            // Types 4 and 5 become centred dialogs sized to their
                                            // content above the soft keys; other types fill the
                                            // screen. A 240 by 300 area with a 200 by 180 dialog
                                            // places it at (20, 60).
                                            if (isBigScreen(widget)) {
                                                int screenW = Device.getWidth();
                                                int screenH = Device.getHeight() - Device.getSoftKeyHeight();
                                                width = widget.preferredWidth(screenW);
                                                height = widget.preferredHeight(width, screenH);
                                                px = screenW - width >> 1;
                                                py = screenH - height >> 1;
                                            }
                                            widget.setBounds(px, py, width, height);
                                            widget.select(0);
                                            ((Widget[]) state[15])[item] = widget;
                                            // Pairs are narrowed to shorts, so keys and actions
                                            // must fit in 16 bits.
                                            if (links.size() > 0) {
                                                short[] linkData = new short[links.size()];
                                                for (int i = 0; i < links.size(); i++) {
                                                    linkData[i] = (short) ((Integer) links.elementAt(i)).intValue();
                                                }
                                                ((short[][]) state[12])[item] = linkData;
                                            }
                                        }
                                    }
                                    ((int[]) state[10])[8]++;
                                    elapsed = (int) (System.currentTimeMillis() - start);
                                } while (((int[]) state[10])[8] < ((int[]) state[10])[7] && elapsed < 50);
                            }
                            break transition;
                        }
                        // After the ordered parts, queued frame loads become a second phase with
                        // its own count; paint shows that phase as a full bar.
                        if (!((boolean[]) state[0])[2]) {
                            ((int[]) state[10])[7] = Frame.pendingCount();
                            if (((int[]) state[10])[7] > 0) {
                                ((int[]) state[10])[8] = 0;
                                ((boolean[]) state[0])[2] = true;
                                break transition;
                            }
                        }
                        // Loading is done: clear the loading flag and restart the frame clock so
                        // the load time is not passed to the next tick.
                        stopMusic(shared, false);
                        bool = false;
                        resetTimer();
                    }

                    // Make the requested step the current one.
                    int prevStep = ((int[]) state[10])[0];
                    int next = ((int[]) state[10])[1];
                    ((int[]) state[10])[0] = next;
                    ((int[]) state[10])[1] = -1;

                    // Cut the back stack at the new step if it is already on it.
                    for (int X = ((int[]) state[10])[6]; --X >= 0;) {
                        if (((short[]) state[5])[X] ==
                                ((int[]) state[10])[0]) {
                            ((int[]) state[10])[6] = X;
                            break;
                        }
                    }

                    int step = ((int[]) state[10])[0];
                    if (Widget.overlay != null) {
                        Widget.overlay.begin();
                    }
                    // Widget step: reuse its built widget. A forward move starts at item 0; a back
                    // move restores the saved selection.
                    if (step < ((int[]) state[10])[2]) {
                        state[11] =
                                ((Widget[]) state[15])[step];
                        if (((boolean[]) state[0])[0]) {
                            ((Widget) state[11]).select(0);
                        } else {
                            ((Widget) state[11]).select(
                                    ((byte[]) state[9])[((int[]) state[10])[0]] & 0xFF);
                        }
                        // Phase 2 runs before show, so toggles and generated content are current
                        // when the widget appears.
                        buildPanel(shared,
                                step, ((Widget) state[11]), 2);
                        ((Widget) state[11]).show();
                        buildPanel(shared,
                                step, ((Widget) state[11]), 3);

                        ((boolean[]) state[0])[1] = isSkippable(step);
                    } else if (step < ((int[]) state[10])[2]
                            + ((int[]) state[10])[4]) {
                        // A missing action list is reloaded; its index is the step minus the first
                        // action step.
                        if (((short[][]) state[13])[
                                step - ((int[]) state[10])[3]] == null) {
                            loadActions(state, step);
                        }
                        state[3] =
                                ((short[][]) state[13])
                                [step - ((int[]) state[10])[3]];

                        ((boolean[]) state[0])[1] = isSkippable(step);
                    } else {
                        // Branch steps are never pushed on the back stack, so going back skips
                        // them.
                        if (((short[][]) state[14])
                                [step - ((int[]) state[10])[5]] == null) {
                            loadBranches(state, step);
                        }
                        state[4] =
                                ((short[][]) state[14])
                                [step - ((int[]) state[10])[5]];
                        ((boolean[]) state[0])[1] = false;
                    }

                    Widget current = (Widget) state[11];
                    // Setup start hooks for certain steps.
                    switch (step) {
                    // Returning to step 0 from step 4 or step 20 saves the settings record.
                    case 0:
                        if (prevStep == 4 || prevStep == 20) {
                            saveSettings(shared);
                        }
                        break;
                    // Step 17 resets its display countdown to 5000 ms; processInput counts it down
                    // and advances once it goes negative.
                    case 17:
                        ((int[]) shared[6])[0] = 5000;
                        break;
                    }

                    // Flag 1 is set when a link was opened on step 20; the music is then left
                    // unchanged for this one step change.
                    if (((boolean[]) shared[0])[1]) {
                        ((boolean[]) shared[0])[1] = false;
                    } else {
                        // Start the music of the step.
                        int music;
                        switch (step) {
                        case 0:
                        case 1:
                        case 2:
                        case 3:
                        case 5:
                        case 13:
                        case 14:
                        case 17:
                        case 18:
                            music = 65546;
                            break;
                        case 24:
                            music = -1;
                            if (((Object[]) shared[4])[2] instanceof GameScreen) {
                                music = 131075;
                            } else if (isResultShown((Object[]) shared[4])) {
                                music = 131076;
                            }
                            break;
                        case 29:
                            music = 131073;
                            break;
                        case 30:
                            music = 131072;
                            break;
                        default:
                            music = -1;
                        }
                        // The same track is not restarted, but only when no load ran in between,
                        // because loading stops the music and clears the stored track.
                        // handleAction type 1 also clears it, forcing a restart.
                        if (music == -1) {
                            Device.stopSound();
                        } else if (music != ((int[]) shared[6])[2]) {
                            Device.playSound(music, -1);
                        }
                        ((int[]) shared[6])[2] = music;
                    }
                    // Shared slot 7 gives actions 10, 12, 16 and 18 the widget whose toggles they
                    // read.
                    shared[7] = current;
                    ((int[]) shared[6])[1] = step;
                    // Branch step: a condition chosen by step number selects the first or second
                    // action. Either action sets a new request, so the loop continues.
                    if (((short[]) state[4]) != null) {
                        // Decision step: follow the first or second branch.
                        boolean stat;
                        switch (((int[]) state[10])[0]) {
                        case 31:
                            // Step 31 is true while no language has been chosen.
                            stat = ((int[]) shared[6])[3] == -1;
                            break;
                        case 32:
                            stat = ((RetryGate) shared[17]).finishedCheck(2);
                            break;
                        case 33:
                            stat = true;
                            break;
                        case 34:
                            stat = applyMode((Object[]) shared[14], 2);
                            break;
                        case 35:
                            stat = ((RetryGate) shared[17]).finishedCheck(3);
                            break;
                        case 36:
                            stat = ((RetryGate) shared[17]).finishedCheck(5);
                            break;
                        case 37:
                            stat = EventLogger.getInstance().getPending() != -1;
                            break;
                        case 38: {
                            Object[] game = (Object[]) shared[4];
                            boolean ready;
                            // Step 38 loads the selected level only when the game screen reports
                            // enough or a result view shows result 1; the answer of loadLevel
                            // becomes the condition.
                            if (game[2] != null) {
                                if (game[2] instanceof GameScreen) {
                                    ready = ((GameScreen) game[2]).isRichEnough();
                                } else if (game[2] instanceof ResultView
                                        && ((ResultView) game[2]).getResult() == 1) {
                                    ready = true;
                                } else ready = false;
                            } else ready = false;
                            stat = ready ?
                                    ((LevelScreen) shared[1])
                                    .loadLevel(getLevelIndex(game))
                                    : false;
                            break;
                        }
                        case 39:
                            // Step 39 loads the level screen only on its first visit; later visits
                            // take the second branch.
                            if (!LevelScreen.active) {
                                LevelScreen.active = true;
                                ((LevelScreen) shared[1]).loadLevel(-1);
                                stat = true;
                                break;
                            }
                            stat = false;
                            break;
                        case 40:
                            stat = ((LevelScreen) shared[1]).advance();
                            break;
                        default:
                            stat = false;
                        }
                        if (stat) {
                            executeAction(state, ((short[]) state[4])[0]);
                            continue;
                        }
                        executeAction(state, ((short[]) state[4])[1]);
                    }
                }
                resetTimer();
            } else {
                // With no request pending, the step's screen runs; any action it returns may set a
                // request that the next update handles.
                executeAction(state,
                        processInput(shared, ((int[]) state[10])[0], elapsedMs));

                if (((Widget) state[11]) != null) {
                    int[] data;
                    data = ((Widget) state[11]).update(elapsedMs);
                    ((byte[]) state[9])[((int[]) state[10])[0]] =
                            (byte) ((Widget) state[11]).selectedIndex;
                    // The widget reports [1, action] for an activated item and [0, key] for a soft
                    // key.
                    if (data != null) {
                        if (data[0] == 1) {
                            // The widget requested an action.
                            executeAction(state, data[1]);
                        } else if (data[0] == 0) {
                            boolean any = false;
                            // Look up a link for the pressed key.
                            int off = 0;
                            short[] links;
                            // Links hold key/action pairs, and every pair matching the key runs,
                            // not just the first.
                            if ((links = ((short[][]) state[12])[((int[]) state[10])[0]])
                                    != null) {
                                while (off < links.length) {
                                    short key1 = links[off++];
                                    short step = links[off++];
                                    if (key1 == data[1]) {
                                        executeAction(state, step);
                                        any = true;
                                    }
                                }
                            }
                            if (!any) {
                                // Otherwise a back key steps back.
                                int key1 = data[1];
                                // A command of type 2 with no matching link steps back through the
                                // back stack.
                                if (Device.getCommandType(key1) == 2) {
                                    executeAction(state, -3);
                                }
                            }
                        }
                    }
                }
            }
        }

        // Update import progress.
        if (progressPercent != -1) {
            // Only the first load after start-up shows this bar. Once an update ends with no load
            // running, the value becomes -1 and stays there. Three of six parts gives 50, drawn at
            // 75 percent.
            progressPercent = bool ? ((int[]) state[10])[8] * 100
                    / ((int[]) state[10])[7]
                    : -1;
        }
    }

    /**
     * Command table: a count byte, then 10 bytes per command (id byte, big-endian text id,
     * big-endian icon id with -1 for none, type byte). Each entry is registered through
     * Device.addAsset; a count of 2 reads bytes 1 to 20.
     */
    private void loadCommands() {
        if (commandsLoaded) {
            // Stop multiple invocations.
            return;
        }
        byte[] cache;
        int count, off = 1;
        cache = Device.loadBytes(1572865);
        count = cache[0]; // Command count.
        while (count > 0) {
            byte command = cache[off++];
            int textId = (cache[off++] & 0xFF) << 24 |
                    (cache[off++] & 0xFF) << 16 |
                    (cache[off++] & 0xFF) << 8 |
                    (cache[off++] & 0xFF);
            int iconId = (cache[off++] & 0xFF) << 24 |
                    (cache[off++] & 0xFF) << 16 |
                    (cache[off++] & 0xFF) << 8 |
                    (cache[off++] & 0xFF);
            byte type = cache[off++];

            Image icon = null;
            if (iconId != -1) {
                // The icon comes from Frame.getImage, falling back to Device.loadImage when that
                // returns null.
                if ((icon = Frame.getImage(iconId, 0, 65536)) == null) {
                    icon = Device.loadImage(iconId);
                }
            }
            Device.addAsset(command, textId, icon, type);

            --count;
        }

        commandsLoaded = true;
    }

    /**
     * Draws in priority order: the start-up bar, nothing without a state, the first-load bar, the
     * loading screen, and otherwise the current step's screen with its widget on top.
     */
    public final void paint(Graphics g) {
        if (transitioning) {
            // Start-up fills the lower half of the bar; after stage 3 of 6 it draws 25 percent.
            drawProgressBar(g, stepIndex * 50 / stepCount);
            return;
        }
        if (activeState == null) {
            return;
        }
        if (progressPercent != -1) {
            // The first load fills the upper half, continuing the start-up bar.
            drawProgressBar(g, 50 + (progressPercent / 2));
            return;
        }
        Object[] S = activeState;
        if (bool) {
            // The pending-frames phase shows a full bar and the ordered phase shows the share of
            // parts done; requests for steps 37 to 39 keep the bar empty.
            if (((boolean[]) S[0])[2]) {
                // Full asset loading.
                drawLoading(((Object[]) S[16]), g, 100,
                        ((byte[]) S[8])[((int[]) S[10])[1]]);
            } else {
                int p = (((int[]) S[10])[8] * 100)
                        / ((int[]) S[10])[7];
                if (((int[]) S[10])[1] == 38 ||
                        ((int[]) S[10])[1] == 39 ||
                        ((int[]) S[10])[1] == 37) {
                    p = 0;
                }
                drawLoading(((Object[]) S[16]), g, p,
                        ((byte[]) S[8])[((int[]) S[10])[1]]);
            }
            return;
        }

        Object[] shared = (Object[]) S[16];
        // Screen steps paint their own views here; widget steps are drawn below.
        switch (((int[]) S[10])[0]) {
        case 16:
            g.setColor(0xffffff);
            g.fillRect(0, 0, Device.getWidth(), Device.getHeight());

            // Full screen image.
            g.drawImage((Image) shared[15],
                    Device.getWidth() >> 1, Device.getHeight() >> 1,
                    Graphics.VCENTER | Graphics.HCENTER);
            break;
        case 17:
            g.setColor(0xffffff);
            g.fillRect(0, 0, Device.getWidth(), Device.getHeight());

            // Center image.
            g.drawImage((Image) shared[16],
                    Device.getWidth() >> 1, Device.getHeight() >> 1,
                    Graphics.VCENTER | Graphics.HCENTER);
            break;
        case 18:
        case 25: {
            Object[] menu = (Object[]) shared[14];
            if ((Widget) menu[2] != null) {
                ((Widget) menu[2]).paint(g, 0, 0);
            }
            break;
        }
        case 19:
            HintView.paint(g);
            break;
        case 20:
            // A negative shownIndex means the error view (-1) or the no-link view (-2) replaces
            // the pages.
            if (LinkScreen.shownIndex < 0) {
                if (LinkScreen.shownIndex == -1) {
                    LinkScreen.errorView.paint(g, 0, 0);
                }
                if (LinkScreen.shownIndex == -2) {
                    LinkScreen.noLinkView.paint(g, 0, 0);
                }
                break;
            }
            if (LinkScreen.currentView != null) {
                int px = 0;
                // With several pages, the view is shifted right by the arrow width plus 5 to leave
                // room for the left arrow.
                if (LinkScreen.pageCount > 1) {
                    px = LinkScreen.rightArrow.getWidth() + 5;
                }
                LinkScreen.currentView.paint(g, px, 0);
                if (LinkScreen.shownIndex > -1 && LinkScreen.pageCount > 1) {
                    // Animated page arrows.
                    int shift = LinkScreen.elapsed / 120 % 5;
                    g.drawImage(LinkScreen.leftArrow, 5 - shift, Device.getHeight() / 2,
                            Graphics.LEFT | Graphics.VCENTER);
                    g.drawImage(LinkScreen.rightArrow, Device.getWidth() - 5 + shift, Device.getHeight() / 2,
                            Graphics.RIGHT | Graphics.VCENTER);
                }
            }
            break;
        case 21:
        case 22:
        case 23:
        case 26:
        case 27: {
            RetryGate rt5 = (RetryGate) shared[17];
            // The retry screen is drawn only while a link exists and the gate has not finished.
            if (rt5.hasLink && !rt5.finished && rt5.screen != null) {
                rt5.screen.paint(g, 0, 0);
            }
            break;
        }
        case 24: {
            Object[] g9 = (Object[]) shared[4];
            if ((BaseCanvas) g9[2] != null) {
                ((BaseCanvas) g9[2]).paint(g);
            }
            break;
        }
        case 29:
            ((Stats) shared[12]).paint(g);
            break;
        case 30:
            ((LevelScreen) shared[1]).paint(g);
            break;
        }
        // Widget steps clear to white and then draw the widget; on step 0, the message widget, if
        // present, is drawn over it.
        if ((Widget) S[11] != null && ((int[]) S[10])[0] != -1) {
            Widget item = (Widget) S[11];
            if (isBigScreen(item)) {
                g.setColor(0xffffff);
                g.fillRect(0, 0, Device.getWidth(), Device.getHeight());
            } else {
                g.setColor(0xffffff);
                g.fillRect(0, 0, Device.getWidth(), Device.getHeight());
            }
            item.paint(g);
            if (((int[]) S[10])[0] == 0 && (Widget) shared[8] != null) {
                ((Widget) shared[8]).paint(g);
            }
        }
    }

    /**
     * evt 0 is treated as a key press and evt 3 as a command in the checks below; other values are
     * passed on to the screens unchanged.
     */
    public final void handleKey(int key, int evt) {
        if (bool || transitioning) {
            // Events are ignored while loading or initializing.
            return;
        }
        if (activeState == null) {
            return;
        }
        Object[] state = activeState;
        // Input lock: while counter 12 is 0 or above, every key is dropped; it starts at -1.
        if (((int[]) state[10])[12] >= 0) {
            return;
        }
        // The current widget sees every key first; the step-specific handling below may also act
        // on the same key.
        if (((Widget) state[11]) != null) {
            ((Widget) state[11]).handleKey(key, evt);
        }
        if (((Object[]) state[16]) == null) {
            return;
        }
        Object[] shared = (Object[]) state[16];
        int K = Device.mapKey(key);
        // Key '5' pressed or a positive command given.
        boolean confirm = evt == 0 && K == 53
                || evt == 3 && Device.getCommandType(key) == 0;

        switch (((int[]) state[10])[0]) {
        case 0:
            // Step 0 only, and only while setting 16 exists: the latest key presses are kept in a
            // ring buffer indexed by the press count in shared counter 4.
            if (evt == 0 && Device.getSetting(16) != null) {
                // Record the last keys and compare them to the secret sequence.
                if ((int[]) shared[5] == null) {
                    shared[5] = new int[secretSequence.length];
                }
                ((int[]) shared[5])[((int[]) shared[6])[4]
                        % secretSequence.length] = K;
                boolean upd = false;
                // Compares the buffer from oldest to newest. With five slots and the press written
                // at index 2, indices 3, 4, 0, 1, 2 are checked against the sequence in order; any
                // mismatch sets upd.
                for (int i = 0; i < secretSequence.length && !upd; ++i) {
                    int id = ((int[]) shared[5])[
                            (((int[]) shared[6])[4] + i + 1)
                            % secretSequence.length];
                    if (id != secretSequence[i]) {
                        upd = true;
                    }
                }
                if (!upd) {
                    // A match stops high scores from being saved and shows a message widget for
                    // 2000 ms, three quarters of the screen in size less the soft keys, centred. A
                    // width of 176 gives a widget 132 wide at x 22.
                    cheatEnabled = true;
                    int widgetWidth = Device.getWidth() - (Device.getWidth() >> 2);
                    int widgetHeight = Device.getHeight() -
                            (Device.getHeight() >> 2) - Device.getSoftKeyHeight();
                    int widgetX = Device.getWidth() - widgetWidth >> 1;
                    int widgetY = Device.getHeight() -
                            widgetHeight >> 1;

                    ((int[]) shared[6])[5] = 2000;
                    shared[8] = new Widget();
                    ((Widget) shared[8]).configure(1, 1, 3);
                    ((Widget) shared[8]).setItem(0, 1, Device.getString(17), (Image[]) null, -1);
                    ((Widget) shared[8]).softkeys[0] = 1;
                    ((Widget) shared[8]).setType(4);
                    ((Widget) shared[8]).setBounds(widgetX, widgetY,
                            widgetWidth, widgetHeight);

                }
                // The count grows by one per press; only its value modulo the sequence length is
                // used.
                ++((int[]) shared[6])[4];
            }
            break;
        case 8:
            // On the language list, these two keys apply the selected language at once and end
            // handling.
            if (evt == 0 && (K == 50 || K == 56)) {
                int idx = ((Widget) shared[9]).selectedIndex;
                Device.applyLanguage(Device.getLanguages()[idx][1]);
                return;
            }
            break;
        case 16:
        case 17:
            // Confirming zeroes the display countdown, so the next processInput call with elapsed
            // time advances the step.
            if (confirm) {
                ((int[]) shared[6])[0] = 0;
                return;
            }
            break;
        case 18:
        case 25: {
            // Menu steps pass keys only to the menu widget currently shown.
            Object[] menu = (Object[]) shared[14];
            if ((Widget) menu[2] != null) {
                ((Widget) menu[2]).handleKey(key, evt);
            }
            return;
        }
        case 19:
            HintView.handleKey(key, evt);
            return;
        case 20:
            // Step 20 acts on keys only once a link view is current.
            if (LinkScreen.currentView != null) {
                if (LinkScreen.pages != null) {
                    int code = 0;
                    if (evt == 0) {
                        code = Device.mapKey(key);
                    }
                    // Paging works only while a page, not the error or no-link view, is shown, and
                    // wraps at both ends: with 3 pages, going left from index 0 lands on 2.
                    // processInput switches the view on its next call.
                    if (LinkScreen.shownIndex >= 0) {
                        // Keys '4' and '6' flip the pages.
                        if (code == 52) {
                            if (--LinkScreen.pageIndex < 0) {
                                LinkScreen.pageIndex = LinkScreen.pages.length - 1;
                            }
                        } else if (code == 54 && ++LinkScreen.pageIndex > LinkScreen.pages.length - 1) {
                            LinkScreen.pageIndex = 0;
                        }
                    }
                }
                LinkScreen.currentView.handleKey(key, evt);
            }
            return;
        case 21:
        case 22:
        case 23:
        case 26:
        case 27: {
            // Retry steps pass keys on only while the gate has a link and is unfinished.
            RetryGate rt2 = (RetryGate) shared[17];
            if (rt2.hasLink && !rt2.finished) {
                if (rt2.screen != null) {
                    rt2.screen.handleKey(key, evt);
                }
            }
            return;
        }
        case 24: {
            // Forward events to the game screen.
            Object[] g9 = (Object[]) shared[4];
            // evt 2 is not passed to the game screen. When keyEvent returns true, the screen is
            // interrupted; a command is stored in game slot 0 for tick to act on.
            if (evt != 2) {
                if ((BaseCanvas) g9[2] != null && ((BaseCanvas) g9[2]).keyEvent(key, evt)) {
                    ((BaseCanvas) g9[2]).interrupt();
                }
                if (evt == 3) {
                    ((int[]) g9[1])[0] = key;
                }
            }
            return;
        }
        case 29:
            ((Stats) shared[12]).handleKey(key, evt);
            return;
        case 30:
            ((LevelScreen) shared[1]).handleKey(key, evt);
            return;
        }
    }

    /**
     * Type 1 sets shared flag 0, which processInput turns into action 5 on step 24, and clears the
     * stored track so music restarts on the next step. Type 5 sets flag 6, which makes
     * processInput return action 0. Both are ignored during start-up.
     */
    public final void handleAction(int type) {
        if (transitioning) {
            return;
        }
        if (activeState != null) {
            if (type == 1) {
                ((boolean[]) ((Object[]) activeState[16])[0])[0] = true;
                ((int[]) ((Object[]) activeState[16])[6])[2] = -1;
            } else if (type == 5) {
                ((boolean[]) ((Object[]) activeState[16])[0])[6] = true;
            }
        }
        resetTimer();
    }

    public final String[][] getMenuItems() {
        // Returns one stage, so the high-score table holds a single stage and the menu shows only
        // the score view.
        String[][] arg = {
            {Device.getString(50)}
        };
        return arg;
    }

    public final String formatInt(int i) {
        return ("" + i);
    }
    /**
     * Key codes compared against the ring buffer on step 0.
     */
    private static int[] secretSequence = {55, 57, 51, 51, 56};
    /**
     * Set by the key sequence; while true, finished games are not entered in the high-score table.
     */
    public static boolean cheatEnabled = false;
    public static Object[] gameFont;

    /**
     * Drops every built widget so it is rebuilt with new strings, then reloads the language and
     * its commands. Unless game step 24 is current, the current step is re-requested and marked as
     * not current, so the next update loads it again.
     */
    private void restart(int level) {
        // Release the built level widgets.
        if (loaded) {
            Object[] g6 = levelData;
            for (int i = ((int[]) g6[10])[2]; --i >= 0;) {
                releaseWidget(g6, i);
            }
            if (((int[]) g6[10])[0] != 24) {
                // A request that is already pending takes priority over re-entering the current
                // step.
                if (((int[]) g6[10])[1] == -1) {
                    ((int[]) g6[10])[1] = ((int[]) g6[10])[0];
                }
                ((int[]) g6[10])[0] = -1;
                // Cancels any load in progress; the next update recounts the parts from scratch.
                bool = false;
            }
        }

        Device.loadLanguage(level);
        commandsLoaded = false;
        loadCommands();
    }

    /**
     * Draws a progress bar that fills an horizontal line
     * by a relative share of <code>perc</code>.
     * @param graphics the graphics surface to paint on.
     * @param perc the percentage to indicate; 0 <= <code>perc</code> <= 100.
     */
    private static void drawProgressBar(Graphics graphics, int perc) {
        // Full screen reset.
        graphics.setColor(0xffffff);
        graphics.fillRect(0, 0, Device.getWidth(), Device.getHeight());

        // The bar is half the screen wide and height*8/208 high, at least 5. On a 176 by 208
        // screen it is 88 by 8, and 50 percent fills (88-4)*50/100 = 42 pixels.
        int w = (Device.getWidth() * 88) / 176,
                h = Math.max((Device.getHeight() << 3) / 208, 5), p, q;
        p = Device.getWidth() - w >> 1;
        q = Device.getHeight() - h >> 1;
        int sWidth = (w - 4) * perc / 100;

        graphics.setColor(0);
        graphics.drawRect(p, q, w - 1, h - 1);
        graphics.fillRect(p + 2, q + 2, sWidth, h - 4);
    }

    /**
     * Fills the shared state with settings flags in slot 0, counters in slot 6, game data in slot
     * 4, screens, the menu and the retry gate, then applies stored options. parent is kept in slot
     * 11 for language restarts. Slot 6 counters: 0 display countdown, 1 current step, 2 playing
     * track, 3 language (-1 unset), 4 key presses, 5 message timer.
     */
    private static void initState(Object[] state,
            DCSweet parent,
            Object[] custStyle,
            Object[] headStyle, Object[] itemStyle) {
        state[0] = new boolean[8];
        state[6] = new int[6];
        ((int[]) state[6])[0] = 3000;
        ((int[]) state[6])[2] = -1;
        ((int[]) state[6])[3] = -1;
        ((boolean[]) state[0])[2] = false;
        ((boolean[]) state[0])[5] = false;
        state[11] = parent;
        // Game data: slot 0 holds a finish flag; slot 1 holds ints (0 pending command with -1 for
        // none, 1 current task, 2 requested task, 3 and 4 start values, 5 level, 6 stage, 7 level
        // flag); slot 2 holds the game screen.
        Object[] g0 = new Object[3];
        g0[0] = new boolean[1];
        g0[1] = new int[8];
        ((int[]) g0[1])[0] = -1;
        messages = new Vector(10);
        state[4] = g0;
        try {
            Object[] g6 = new Object[10];
            Widget.createStyle(g6, null, null, Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN,
                    Font.SIZE_SMALL), 0, -1);
            state[2] = g6;
        } catch (IOException x) {
        }
        sharedStyle = custStyle;
        gameFont = headStyle;
        sharedResources = itemStyle;
        state[1] = new LevelScreen();
        ((boolean[]) state[0])[3] = Device.getSetting(6) != null;
        ((boolean[]) state[0])[4] = Device.getSetting(5) != null;
        // The menu state and retry gate come from Device factories; handleMenu and the retry steps
        // work on them.
        state[14] = Device.createMenuState();
        // Flag 5 starts true when the retry gate has a link; getLabel then swaps the first label
        // of item 3.
        state[17] = Device.createRetryGate();
        ((boolean[]) state[0])[5] = (((RetryGate) state[17]).hasLink ?
            4 : 2) == 4;

        // Load game options.
        byte[] cache;
        if ((cache = Device.loadRecord("gamedata")) != null) {
            try {
                ByteArrayInputStream bis = new ByteArrayInputStream(cache);
                new DataInputStream(bis).read();
            } catch (IOException x) {
            }
        }

        ((int[]) state[6])[2] = -1;
        // Language: the current one when setting 7 exists, else 0 when only one is available; a
        // settings record overrides both and applies its language through restart.
        if (Device.getSetting(7) != null) {
            ((int[]) state[6])[3] = Device.getLanguage();
        } else if (Device.getLanguages().length == 1) {
            ((int[]) state[6])[3] = 0;
        }
        // Settings layout: byte 0 language, byte 2 vibration, byte 3 flag 2; saveSettings writes
        // the same four bytes.
        cache = Device.loadRecord("settings");
        if (cache != null) {
            ((int[]) state[6])[3] = cache[0];
            ((DCSweet) state[11]).restart(
                    ((int[]) state[6])[3]);
            Device.setVibrationEnabled(
                    cache[2] == 1);
            ((boolean[]) state[0])[2] =
                    cache[3] == 1;
        }

        initStrings(state);
        state[12] = new Stats();
        ((boolean[]) state[0])[7] = false;
    }

    /**
     * Slot 3 is the loading message drawn by drawLoading; it is reloaded after each language
     * change.
     */
    private static void initStrings(Object[] s) {
        s[3] = Device.getString(57);
        helpText = Device.getString(265);
    }

    /**
     * Updates the screen of the current step by the elapsed
     * <code>time</code> and returns the action to execute, or -1 for none.
     */
    private static int processInput(Object[] state, int a, int time) {
        // Flag 6, set by handleAction type 5, takes priority over everything else and yields
        // action 0 once.
        if (((boolean[]) state[0])[6]) {
            ((boolean[]) state[0])[6] = false;
            return 0;
        }
        // Flag 0, set by handleAction type 1, is cleared on any step, but only step 24 turns it
        // into action 5.
        if (((boolean[]) state[0])[0]) {
            ((boolean[]) state[0])[0] = false;
            if (a == 24) {
                return 5;
            }
        }
        switch (a) {
        case 16:
        case 17: {
            // Count down the display time.
            ((int[]) state[6])[0] -= time;
            // With a countdown of 3000 and 40 ms frames, it crosses zero on the 76th call and
            // returns -2.
            if (((int[]) state[6])[0] < 0) {
                return -2;
            }
            break;
        }
        case 18:
            if (handleMenu(((Object[]) state[14]),
                    time) != 0) {
                // A closed menu returns -3 to go back.
                return -3;
            }
            break;
        case 19:
            if (HintView.update(time) != 0) {
                return -3;
            }
            break;
        case 20: {
            MainCanvas.dirty = true;
            int result = 0;
            LinkScreen.elapsed += time;
            int status;
            // Status 0 keeps the step, 1 means a link was opened, and 2 means leave; both non-zero
            // values go back.
            if (LinkScreen.urls.length == 0) {
                status = 2;
            } else {
                Widget view = null;
                if (LinkScreen.pageIndex >= 0) {
                    view = LinkScreen.pages[LinkScreen.pageIndex];
                } else if (LinkScreen.pageIndex == -1) {
                    view = LinkScreen.errorView;
                } else if (LinkScreen.pageIndex == -2) {
                    view = LinkScreen.noLinkView;
                }
                // A changed page index first switches the view; events reach a view only once it
                // is current.
                if (LinkScreen.currentView != null && LinkScreen.currentView == view) {
                    int[] event;
                    if ((event = LinkScreen.currentView.update(time)) != null) {
                        if (LinkScreen.shownIndex < 0) {
                            if (LinkScreen.shownIndex == -2) {
                                LinkScreen.pageIndex = LinkScreen.lastPage;
                            } else {
                                result = 2;
                            }
                        } else if (event[1] == LinkScreen.confirmKey) {
                            // A link named nolink shows the no-link view and remembers the page to
                            // return to; a failed open shows the error view.
                            if ((LinkScreen.url = LinkScreen.urls[LinkScreen.shownIndex]).equals("nolink")) {
                                LinkScreen.lastPage = LinkScreen.shownIndex;
                                LinkScreen.pageIndex = -2;
                            } else if (GameMidlet.openUrl(LinkScreen.url)) {
                                result = 1;
                            } else {
                                LinkScreen.pageIndex = -1;
                            }
                        } else {
                            result = 2;
                        }
                    }
                } else {
                    LinkScreen.shownIndex = LinkScreen.pageIndex;
                    LinkScreen.currentView = view;
                    view.show();
                }
                // Leaving drops the link views and resets the indices so the next visit starts on
                // page 0.
                if (result != 0) {
                    LinkScreen.shownIndex = 0;
                    LinkScreen.pageIndex = 0;
                    Device.collectGarbage();
                    LinkScreen.currentView = null;
                    LinkScreen.pages = null;
                    LinkScreen.errorView = null;
                    LinkScreen.noLinkView = null;
                    LinkScreen.leftArrow = null;
                    LinkScreen.rightArrow = null;
                }
                status = result;
            }
            if (status != 0) {
                if (status == 1) {
                    ((boolean[]) state[0])[1] = true;
                }
                return -3;
            }
            break;
        }
        case 21:
        case 22:
        case 23:
        case 26:
        case 27: {
            int ret;
            // A non-zero result records in flag 5 whether the gate ended with 4; step 23 then goes
            // back, and the other retry steps follow their first action.
            if ((ret = ((RetryGate) state[17]).update(time)) != 0) {
                ((boolean[]) state[0])[5] = ret == 4;
                if (a == 23) {
                    return -3;
                }
                return -2;
            }
            break;
        }
        case 24: {
            ((boolean[]) state[0])[7] = false;

            int ret;
            // Result 1 comes from command 9, 101 means the game ended, and 102 and 4 are passed on
            // as actions 8 and 4; any other value keeps playing.
            if ((ret = tick((Object[]) state[4], time)) == 1) {
                reportStats(state);
                return 5;
            }
            if (ret == 101) {
                // The game is over.
                Object[] g3 = (Object[]) state[4];
                ((Stats) state[12]).setResult((BaseCanvas) g3[2] != null
                        ? ((BaseCanvas) g3[2]).getResult() : 0);
                reportStats(state);
                if (!cheatEnabled) {
                    int[] data = new int[] {((Stats) state[12]).getScore()};
                    // The selected stage resets to the first, and menuState 4 receives the new
                    // rank, or -1 when the score did not qualify.
                    menuState[2] = 0;
                    int row = 6;
                    int res;
                    // Insert the score into the high score list.
                    if (data[0] > highScores[0][4][0]) {
                        for (int i = 4; i >= 0; --i) {
                            if (data[0] > highScores[0][i][0]) {
                                highScores[0][i + 1] = highScores[0][i];
                                --row;
                                if (i == 0) {
                                    highScores[0][i] = data;
                                    break;
                                }
                            }
                            if (data[0] <= highScores[0][i][0]) {
                                highScores[0][i + 1] = data;
                                break;
                            }
                        }
                        // Only the first five rows are saved, so the score pushed out is dropped.
                        saveHighScores();

                        res = row;
                    } else {
                        res = -1;
                    }
                    menuState[4] = res;
                }
                return 7;
            }
            if (ret == 102) {
                reportStats(state);
                return 8;
            }
            if (ret == 4) {
                reportStats(state);
                return 4;
            }
            // Time spent on a result view also counts as bonus time; all time on step 24 counts as
            // play time.
            if (isResultShown(((Object[]) state[4]))) {
                ((Stats) state[12]).setBonusTime(
                        ((Stats) state[12]).getBonusTime() +
                        time);
            }
            ((Stats) state[12]).setPlayTime(
                    ((Stats) state[12]).getPlayTime() +
                    time);
            break;
        }
        case 25:
        case 28:
            if (handleMenu(((Object[]) state[14]),
                    time) != 0) {
                return -2;
            }
            break;
        case 29: {
            // Stats return the action to run; level and stage are copied into the game data for
            // Effects.prepare and getLevelIndex.
            int points = ((Stats) state[12]).update(time);

            // A level of 1003 is stored as level 3 with flag 1; getLevelIndex turns it back into
            // 1003.
            int level = ((Stats) state[12]).getLevel();
            // Levels from 1000 on are stored with a flag.
            if (level >= 1000) {
                level -= 1000;
                ((int[]) ((Object[]) state[4])[1])[7] = 1;
            } else {
                ((int[]) ((Object[]) state[4])[1])[7] = 0;
            }

            int stage = ((Stats) state[12]).getBestScore();
            ((int[]) ((Object[]) state[4])[1])[5] = level;
            ((int[]) ((Object[]) state[4])[1])[6] = stage;

            return points;
        }
        case 30:
            return ((LevelScreen) state[1]).update(
                    time);
        }

        // Message timer, reached only by steps that did not return above; when it runs out, the
        // message widget is released.
        if (((int[]) state[6])[5] > 0) {
            ((int[]) state[6])[5] -= time;
            if (((int[]) state[6])[5] <= 0) {
                // Remove the message when its time is up.
                if (((Widget) state[8]) != null) {
                    ((Widget) state[8]).release();
                    state[8] = null;
                }
            }
        }

        return -1;
    }

    /**
     * Commits statistical data.
     */
    private static void reportStats(Object[] state) {
        // Times are logged in whole seconds, so 65400 ms logs 65.
        EventLogger.getInstance().log(
                19,
                ((Stats) state[12]).getProgress());
        EventLogger.getInstance().log(
                20,
                ((Stats) state[12]).getPlayTime() / 1000);
        EventLogger.getInstance().log(
                21,
                ((Stats) state[12]).getBonusTime() / 1000);
        if (((Stats) state[12]).isFirstBonusEarned()) {
            EventLogger.getInstance().log(25, 1);
        }
        if (((Stats) state[12]).isSecondBonusEarned()) {
            EventLogger.getInstance().log(26, 1);
        }
        if (((Stats) state[12]).isThirdBonusEarned()) {
            EventLogger.getInstance().log(27, 1);
        }
    }

    /**
     * Returns the text of the given item option, using <code>cmd</code> as
     * the default string id; may return null.
     */
    private static String getLabel(Object[] g6, int id, int cmd, int option) {
        // Check custom mapping.
        if (id == 3) {
            // The first option of item 3 uses string 16 while flag 5 is set.
            if (option == 0) {
                if (((boolean[]) g6[0])[5]) {
                    cmd = 16;
                }
            }
        } else if (id == 0) {
            // Item 0: option 0 shows the retry gate's link text, option 10 has no text, and option
            // 3 uses string 36.
            switch (option) {
            case 0:
                return ((RetryGate) g6[17]).getLink();
            case 10:
                return null;
            case 3:
                return Device.getString(36);
            }
        }
        return Device.getString(cmd);
    }

    /**
     * Performs special build actions onto <code>target</code>.
     * @param segmID the step.
     * @param toneId the build phase.
     */
    private static void buildPanel(Object[] g6,
            int segmID, Widget target, int toneId) {
        // Phases: 0 before items are added, 1 after they are added, 2 before the widget is shown
        // each time its step is entered.
        if (toneId == 0) {
            // Nothing to do before building.
        } else if (toneId == 1) {
            switch (segmID) {
            case 7:
                target.setStyles(null, ((Object[]) g6[2]),
                        ((Object[]) g6[2]));
                return;
            case 8:
                // The language widgets are stored so that step 8's key handling and action 23 read
                // the selection from slot 9, and action 19 reads it from slot 10.
                g6[9] =
                        target;
                target.setStyles(null, ((Object[]) g6[2]),
                        ((Object[]) g6[2]));
                return;
            case 9:
                g6[10] =
                        target;
                break;
            }
        } else if (toneId == 2) {
            // Setup applied options on id.
            int tone = Device.getSoundLevel() == 0 ? 0 : 1;
            // Toggle slots 0 and 2 belong to step 4, and slots 1 and 3 to step 10; actions 16/18
            // and 10/12 read the same slots back.
            switch (segmID) {
            case 4:
                target.toggles[0] = tone;
                target.toggles[2] = Device.isVibrationEnabled() ? 1 : 0;
                return;
            case 10:
                target.toggles[1] = tone;
                target.toggles[3] = Device.isVibrationEnabled() ? 1 : 0;
                return;
            case 13: {
                Widget g4 = target;
                // Shows the oldest newly unlocked trophy, if any: its number and name, the trophy
                // frame, and progress capped at the goal. With none, only the title is set.
                int slotID = EventLogger.getInstance().takeOldestUnlocked();
                g4.configure(1, 10, 3);
                g4.setTitle(Device.getString(59),
                        (Frame) null, 1);
                if (slotID != -1) {
                    g4.setItem(0, 1,
                            (slotID + 1) + ". " +
                            Device.getString(
                            LevelData.tileRules[slotID][2]),
                            (Image[]) null, -1);
                    EventLogger.getInstance();
                    g4.setItem(1, 1, null, EventLogger.getTrophyFrame(),
                            0);
                    String[] s0 = new String[3];
                    s0[0] = "" + Math.min(
                            LevelData.tileRules[slotID][1],
                            EventLogger.getInstance().getProgress(
                            LevelData.tileRules[slotID][0]));
                    s0[1] = "" + LevelData.tileRules[slotID][1];
                    s0[2] = "" + LevelData.tileRules[slotID][1];
                    g4.setItem(2, 1,
                            Device.format(Device.getString(
                            LevelData.tileRules[slotID][3]), s0),
                            (Image[]) null, -1);
                }

                g4.softkeys[0] = 1;
                g4.pack(Device.getWidth(), Device.getHeight(), false);
                return;
            }
            case 14:
                buildAchievementList(target);
                break;
            }
        }
    }

    /**
     * A change from type 0 to type 1 keeps the type 0 resources; update also skips resource
     * loading when going back from type 1 to type 0.
     */
    private static boolean isTransition(int from, int to) {
        return from == 0 && to == 1;
    }

    /**
     * Called with true before loading and false after; only true has an effect, clearing the
     * stored track so the next step restarts its music.
     */
    private static void stopMusic(Object[] shared, boolean stop) {
        if (stop) {
            Device.stopSound();
            ((int[]) shared[6])[2] = -1;
        }
    }

    private static void setSoundOn(boolean val) {
        // Level 3 means on and 0 off; buildPanel treats any non-zero level as on.
        Device.setSoundLevel((val ?
            3 : 0));
    }

    private static void saveSettings(Object[] g6) {
        // Byte 1 stays zero.
        byte[] settings = new byte[4];
        settings[0] = (byte) ((int[]) g6[6])[3];
        settings[2] =
                Device.isVibrationEnabled() ?
                (byte) 1 : (byte) 0;
        settings[2 + 1] =
                ((boolean[]) g6[0])[2] ?
                (byte) 1 : (byte) 0;
        Device.saveRecord("settings", settings);
    }

    /**
     * Types 4 and 5 are sized to their content and centred; all other types take the full screen.
     */
    private static boolean isBigScreen(Widget item) {
        return item.type == 4 || item.type == 5;
    }

    /**
     * Item 0 hides option 10, shows option 0 only with a retry link, and shows options 1 and 5 as
     * alternatives chosen by flag 2 when setting 5 exists. Item 4 hides option 1 and shows option
     * 3 only with several languages. Item 10 hides option 2. Everything else is shown.
     */
    private static boolean isVisible(Object[] g6, int typeId, int choice) {
        switch (typeId) {
        case 0:
            switch (choice) {
            case 6:
                return ((boolean[]) g6[0])[3];
            case 5:
                return ((boolean[]) g6[0])[4]
                        && ((boolean[]) g6[0])[2];
            case 7:
                return true;
            case 1:
                return ((boolean[]) g6[0])[4]
                        && !((boolean[]) g6[0])[2];
            case 3:
                return true;
            case 0:
                return ((RetryGate) g6[17]).getLink() !=
                        null;
            case 10:
                return false;
            }
            break;
        case 4:
            switch (choice) {
            case 0:
                return true;
            case 1:
                return false;
            case 2:
                return true;
            case 3:
                return Device.getLanguages().length > 1;
            }
            break;
        case 10:
            switch (choice) {
            case 1:
                return true;
            case 2:
                return false;
            case 3:
                return true;
            }
            break;
        }
        return true;
    }

    /**
     * Language lists get one row per available language, linked to action 23 for item 8 or action
     * 19 for item 9. Other widgets are sized from the record's columns, count and mode, and item 0
     * wraps its text.
     */
    private static void addOption(Object[] g0, int contTyp, Widget target,
            int opId, int opLen, int selId) {
        if (contTyp == 8 ||
                contTyp == 9) {
            // Language list.
            String[][] devices = Device.getLanguages();
            target.configure(opId, devices.length, selId);
            final int link = contTyp == 8 ? 23 : 19;
            for (int i = 0; i < devices.length; ++i) {
                target.setItem(i, 0, devices[i][0], (Image[]) null,
                        link);
            }
        } else {
            target.configure(opId, opLen, selId);
            if (contTyp == 0) {
                target.wrapMode = 1;
            }
        }
    }

    /**
     * Slot 0 holds the left soft key and slot 1 the right.
     */
    private static void setFlag(Widget target, int flags, int flag) {
        target.softkeys[flag] = flags;
    }

    /**
     * Invisible items leave their slot empty; a frame is used instead of the image list when both
     * are given.
     */
    private static void addLabel(Object[] g6,
            int typeId, Widget target,
            int opId, int opLen, String text, Frame x2,
            Image[] x2Arr,
            int option) {
        if (isVisible(g6, typeId, opId)) {
            if (x2 != null) {
                target.setItem(opId, opLen, text, x2, option);
            } else {
                target.setItem(opId, opLen, text, x2Arr, option);
            }
        }
    }

    /**
     * Tells whether a step is pushed on the back stack when left; steps 7, 8, 16 and 17 are not,
     * so going back skips them.
     */
    private static boolean isSkippable(int typeId) {
        switch (typeId) {
        case 7:
        case 8:
        case 16:
        case 17:
            return false;
        }
        return true;
    }

    /**
     * Loading screen: a black background except for types 2 and 6, a tip for type 2, the wrapped
     * loading message, and a bar filled to per percent.
     */
    private static void drawLoading(Object[] g0, Graphics graphics, int per,
            int viewID) {
        int width = Device.getWidth(), height = Device.getHeight();
        if (viewID != 6 && viewID !=
                2) {
            // Fill in background.
            graphics.setColor(0);
            graphics.fillRect(0, 0, width, height);
        } else {
            Widget.paintBackground(graphics);
        }
        // The bar is half the width and height/64 high, but at least 10, placed at 90 percent of
        // the free height. On a 240 by 320 screen that gives 120 by 10 at (60, 279).
        int lw = width >> 1;
        int lh = Math.max(height >> 6, 10);
        int px = width - lw >> 1;
        int py = (height - lh) * 9 / 10;
        int wid = (lw - 4) * per / 100;

        // No tip is drawn while step 10 is current.
        if (((int[]) g0[6])[1] != 10) {
            if (viewID == 2) {
                // The tip is chosen once per type 2 load and cached in slot 13; other load types
                // clear it, so the next type 2 load picks a new one.
                if (((Cursor) g0[13]) == null) {
                    Device.getWidth();
                    Device.getHeight();
                    // Tips are stored as text/level pairs. The scan starts at a random pair and
                    // moves forward cyclically until it finds a pair whose level does not exceed
                    // the player's level.
                    int i;
                    // Pick an entry whose level is not above the current one.
                    for (i = Hud.random() % LevelData.loadingTips.length / 2;
                            LevelData.loadingTips[(i << 1) + 1] > ((Stats) g0[12]).getLevel();
                            i = (i + 1) % (LevelData.loadingTips.length / 2)) {
                    }
                    int p = (Device.getWidth() << 3) / 10;
                    int q = (Device.getHeight() << 3) / 10;
                    g0[13] = new Cursor(p, q, (py - q) >> 1,
                            LevelData.loadingTips[i << 1]);
                    ((Cursor) g0[13]).setState(2);
                }
                ((Cursor) g0[13]).paint(graphics);
            } else g0[13] = null;
        }

        // Draw message.
        String[] T;
        // With several lines, the text starts higher so the last line ends 5 pixels above the bar;
        // 3 lines of height 12 start 26 pixels higher.
        if ((T = Widget.wrapText((String) g0[3], sharedStyle,
                width)).length == 1) {
            Widget.drawText(sharedStyle, graphics,
                    T[0],
                    width >> 1, py - 5, (Graphics.HCENTER | Graphics.BOTTOM));
        } else {
            int y = py - 5 - ((T.length - 1) *
                    (Widget.getLineHeight(sharedStyle) + 1));
            for (int u = 0; u < T.length; ++u) {
                Widget.drawText(sharedStyle, graphics,
                        T[u],
                        width >> 1, y, (Graphics.HCENTER | Graphics.BOTTOM));
                y += 1 + Widget.getLineHeight(sharedStyle);
            }
        }

        // Two nested white outlines frame the bar.
        graphics.setColor(0xffffff);
        graphics.drawRect(px, py, lw - 1, lh - 1);
        graphics.drawRect(px - 1, py - 1, lw + 1, lh + 1);

        Hud.fillBar(graphics, px + 2, py + 2, wid, lh - 4,
                0xffff00, 2);
    }
    /**
     * sharedStyle is the highlight style used for the loading text; sharedResources holds the body
     * style.
     */
    public static Object[] sharedStyle, sharedResources;
    public static String helpText;

    /**
     * Builds one child per trophy rule: a caption, a blank row, a checked or unchecked frame, and
     * progress text with the progress capped at the goal. Each child is packed to 80 percent of
     * the width and half the height, then the whole list is packed to the screen.
     */
    private static void buildAchievementList(Widget target) {
        EventLogger.getInstance();
        Frame checked = EventLogger.getCheckedFrame();
        EventLogger.getInstance();
        Frame unchecked = EventLogger.getUncheckedFrame();
        target.configure(3, LevelData.tileRules.length, 3);
        target.setTitle(Device.getString(58),
                (Frame) null, 1);

        Widget[] containers = new Widget[LevelData.tileRules.length];

        for (int i = 0; i < LevelData.tileRules.length; ++i) {
            containers[i] = new Widget();

            containers[i].configure(1, 6, 3);

            // Caption.
            containers[i].setItem(0, 1,
                    (i + 1) + ". " + Device.getString(
                    LevelData.tileRules[i][2]), (Image[]) null, -1);

            containers[i].setItem(1, 1, "",
                    (Image[]) null, 0);

            // Finished.
            if (EventLogger.getInstance().isUnlocked(i)) {
                containers[i].setItem(2,
                        1, null, checked, 0);
            } else {
                containers[i].setItem(2,
                        1, null, unchecked, 0);
            }

            // Achievement(s).
            String[] T = new String[3];
            T[0] = "" + Math.min(LevelData.tileRules[i][1],
                    EventLogger.getInstance().getProgress(
                    LevelData.tileRules[i][0]));
            T[1] = "" + LevelData.tileRules[i][1];
            T[2] = "" + LevelData.tileRules[i][1];
            containers[i].setItem(3,
                    1, Device.format(Device.getString(LevelData.tileRules[i][3]), T),
                    (Image[]) null, -1);
            containers[i].softkeys[1] = 5;
            containers[i].pack(Device.getWidth() * 80 / 100,
                    Device.getHeight() / 2,
                    false);

            Widget item = containers[i];
            // An existing child at this index is removed before the new one is attached as type 7,
            // so a rebuild replaces children rather than adding to them.
            int index = i;

            // Attach as child of the list.
            if (target.childTypes[index] != -1) {
                target.removeChild(index);
            }
            if (item != null) {
                target.childTypes[index] = 7;
            } else {
                target.childTypes[index] = -1;
            }
            target.children[index] = item;
        }

        target.select(0);
        target.pack(Device.getWidth(), Device.getHeight(), false);
    }

    /**
     * Advances the game screen by the elapsed frame time.
     * @return the result of the game screen update, or 0.
     */
    private static int tick(Object[] state, int counter) {
        // Game slot 1 ints: 0 pending command, 1 current task, 2 requested task. A requested task
        // becomes current, and this frame is spent cancelling and finishing.
        if (((int[]) state[1])[2] != -1) {
            // Initiate transition.
            ((int[]) state[1])[1] = ((int[]) state[1])[2];
            ((int[]) state[1])[2] = -1;
            cancelTask(state);
            finishTask(state);
            return 0;
        }

        // The finish flag set by the play and resume actions runs finishTask once.
        if (((boolean[]) state[0])[0]) {
            finishTask(state);
            ((boolean[]) state[0])[0] = false;
        }

        // Any pending command interrupts the screen; only command 9 ends the frame with result 1.
        if (((int[]) state[1])[0] != -1) {
            int idleID = ((int[]) state[1])[0];
            cancelTask(state);
            if (idleID == 9) {
                return 1;
            }
        }

        int delta;
        currentTime = System.currentTimeMillis();
        // The delta is capped at 200 ms. Frames of 25 ms or less sleep 1 ms and return without
        // moving lastFrameTime, so short frames add up. A gap of 30 ms passes 30 to the screen; a
        // gap of 500 ms passes 200.
        delta = Math.min((int) (currentTime - lastFrameTime),
                200);
        if (delta <= 25) {
            // Delta too short; yield and wait.
            try {
                Thread.sleep(1L);
            } catch (Exception x) {
            }
            return 0;
        }
        lastFrameTime = currentTime;
        if (((BaseCanvas) state[2]) != null) {
            return ((BaseCanvas) state[2]).update(delta);
        }
        return 0;
    }

    private static void resetTimer() {
        // Called after loads and pauses so the next tick measures time from now.
        MainCanvas.current.requestRepaint();
        lastFrameTime = System.currentTimeMillis();
    }

    private static void cancelTask(Object[] state) {
        ((int[]) state[1])[0] = -1;
        if (((BaseCanvas) state[2]) != null) {
            ((BaseCanvas) state[2]).interrupt();
        }
    }

    private static void finishTask(Object[] state) {
        Device.collectGarbage();
        // Task 0, set by the play actions, resets the game screen.
        switch (((int[]) state[1])[1]) {
        case 0:
            if (((BaseCanvas) state[2]) != null) {
                ((BaseCanvas) state[2]).reset();
            }
            break;
        }
    }

    /**
     * Returns the selected level; levels with the flag set count from 1000.
     */
    private static int getLevelIndex(Object[] g9) {
        // Reverses the split done on step 29: flag 1 adds 1000.
        if (((int[]) g9[1])[7] == 0) {
            return ((int[]) g9[1])[5];
        }
        return ((int[]) g9[1])[5] + 1000;
    }

    private static boolean isResultShown(Object[] g4) {
        if (g4[2] == null) {
            return false;
        }
        return g4[2] instanceof
                ResultView;
    }

    /**
     * Sets up the high score data and loads the stored scores.
     */
    public static void init(Object[] g6) {
        // Loads stored scores into a stage × 6 × values table; row 5 stays zero and serves as the
        // insertion overflow. A missing record leaves all zeros, and a short record stops reading,
        // leaving the rest zero.
        g6[1] = new boolean[1];

        menuState = new int[5];
        String[][] bigStages = MainCanvas.current.getMenuItems();
        // getMenuItems gives one stage, and there is one value per score entry.
        menuState[0] = bigStages.length;
        menuState[1] = 1;

        highScores = new int[menuState[0]][6][menuState[1]];
        try {
            byte[] data;
            if ((data = Device.loadRecord("hs")) != null) {
                ByteArrayInputStream bis = new ByteArrayInputStream(data);
                DataInputStream dis = new DataInputStream(bis);
                for (int i = 0; i < menuState[0]; i++) {
                    for (int j = 0; j < 5; j++) {
                        for (int q = 0;
                                q < menuState[1]; q++) {
                            highScores[i][j][q] = dis.readInt();
                        }
                    }
                }
                dis.close();
                bis.close();
            }
        } catch (Exception x) {
        }
    }
    /**
     * stageNames holds the rows from getMenuItems; only column 0, the name, is used.
     */
    private static String[][] stageNames;
    private static int[][][] highScores;
    private static long currentTime;
    private static long lastFrameTime;
    /* SLOTS:
    0: stage count
    1: values per score entry
    2: selected stage
    3: shown menu view
    4: rank of the last score
    */
    private static int[] menuState;

    /**
     * item 1 marks a direct score view. The score view is chosen when there is one stage or item
     * is 1, else the stage list. Returns false for items 1 and 2; step 34 uses the result as its
     * branch condition.
     */
    private static boolean applyMode(Object[] g6, int item) {
        ((boolean[]) g6[1])[0] = item == 1;
        if (menuState[0] != 1 && !((boolean[]) g6[1])[0]) {
            menuState[3] = 0;
        } else {
            menuState[3] = 1;
        }
        return item != 2 && item != 1;
    }

    /**
     * Returns 1 once the menu closes. When menuState 3 changes, the shown widget is swapped, and
     * the score view is filled first; otherwise the shown widget is updated and its events move
     * between views.
     */
    private static int handleMenu(Object[] g6, int delta) {
        MainCanvas.dirty = true;
        int result = 0;
        if (((Widget[]) g6[3]) == null) {
            buildMenu(g6);
        }
        if (((Widget) g6[2]) != ((Widget[]) g6[3])[menuState[3]]) {
            g6[2] = ((Widget[]) g6[3])[menuState[3]];

            // Back from the score view goes to the stage list when there are several stages and
            // the view was not opened directly; otherwise -7 closes the menu.
            if (menuState[3] == 1) {
                // Back target of the score view.
                if (!((boolean[]) g6[1])[0] && menuState[0] > 1) {
                    ((int[]) g6[0])[1] = 0;
                } else {
                    ((int[]) g6[0])[1] = -7;
                }
                ((Widget) g6[2]).setTitle(stageNames[menuState[2]][0],
                        (Image) null, 1);
                String p = "";
                // Five ranks joined by a backslash-n sequence; rank 1 with a score of 900 gives
                // "1. 900 ".
                for (int i = 1; i <= 5; i++) {
                    p += formatStage(menuState[2], i);
                    if (i < 5) {
                        p += "\\n";
                    }
                }
                ((Widget) g6[2]).setItem(0, 1, p,
                        (Image[]) null, -1);

                // Fill in screen.
                ((Widget) g6[2]).pack(Device.getWidth(), Device.getHeight(), false);
            }
            ((Widget) g6[2]).show();
        } else {
            int[] g7;
            if ((g7 = ((Widget) g6[2]).update(delta)) != null) {
                if (g7[0] == 0) {
                    // Soft key 5 follows the back target of the shown view; -7 closes the menu and
                    // drops the widgets so the next visit rebuilds them.
                    if (g7[1] == 5) {
                        menuState[3] = ((int[]) g6[0])[menuState[3]];
                        if (menuState[3] == -7) {
                            result = 1;
                            g6[2] = null;
                            g6[3] = null;
                        }
                    }
                } else if (g7[0] == 1 && menuState[3] == 0) {
                    // Selecting a stage opens its score view.
                    menuState[2] = g7[1];
                    menuState[3] = 1;
                }
            }
        }
        return result;
    }

    /**
     * Formats one rank as "rank. score " from row target-1 of the selected stage.
     */
    private static String formatStage(int level, int target) {
        String until = target + ". ";
        for (int j = 0; j < 1; j++) {
            until += MainCanvas.current.formatInt(highScores[menuState[2]][target - 1][0]);
            if (target != 0) {
                until += " ";
            }
        }
        return until;
    }

    /**
     * Writes stages × 5 ranks × values ints in the order init reads them; the spare sixth row is
     * not stored, and failures are ignored.
     */
    private static void saveHighScores() {
        try {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(bos);
            for (int i = 0; i < menuState[0]; i++) {
                for (int j = 0; j < 5; j++) {
                    for (int k = 0; k < menuState[1]; k++) {
                        dos.writeInt(highScores[i][j][k]);
                    }
                }
            }
            Device.saveRecord("hs", bos.toByteArray());
            dos.close();
            bos.close();
        } catch (Exception x) {
        }
    }

    /**
     * Builds the stage list, with back target -7, only when there are several stages, and always
     * builds the score view widget; back targets live in menu slot 0 and the widgets in slot 3.
     */
    private static void buildMenu(Object[] g6) {
        stageNames = MainCanvas.current.getMenuItems();
        g6[3] = new Widget[2];
        g6[0] = new int[2];
        if (menuState[0] != 1) {
            ((Widget[]) g6[3])[0] = new Widget();
            ((int[]) g6[0])[0] = -7;
            ((Widget[]) g6[3])[0].configure(0, menuState[0], 0);
            ((Widget[]) g6[3])[0].setTitle(Device.getString(36),
                    (Image) null, 1);

            for (int i = 0; i < menuState[0]; i++) {
                ((Widget[]) g6[3])[0].setItem(
                        i, 0, stageNames[i][0], (Image[]) null, i);
            }

            ((Widget[]) g6[3])[0].softkeys[0] = 0;
            ((Widget[]) g6[3])[0].softkeys[1] = 5;
            // Fill in screen.
            ((Widget[]) g6[3])[0].pack(
                    Device.getWidth(), Device.getHeight(), false);
        }

        ((Widget[]) g6[3])[1] = new Widget();
        ((Widget[]) g6[3])[1].configure(1, 1, 0);
        ((Widget[]) g6[3])[1].softkeys[1] = 5;
    }

    public static int screenHeight, screenWidth;
    public static Vector messages;

    /**
     * Widget steps come first in the step numbering, so this also separates widget steps from
     * action and branch steps.
     */
    private static boolean hasWidget(Object[] g6, int off) {
        // Only the first steps have widgets.
        if (off < ((int[]) g6[10])[2]) {
            return true;
        }
        return false;
    }

    /**
     * Reads range entries of 5 bytes each: a big-endian image id (-1 for none) and a kind (0 plain
     * image, 1 frame image, 2 or 3 animated). If any entry is animated, all ids are loaded as one
     * Frame; otherwise an image array is filled. Returns the offset after the entries, e.g. off +
     * 15 for range 3.
     */
    private static int readImages(byte[] cache, int off, int range,
            Image[][] opt, Frame[] progress) {
        opt[0] = null;
        progress[0] = null;
        int[] flags = new int[range];
        byte[] bmp = new byte[range];
        boolean anim = false;
        boolean img = false;
        for (int i = 0; i < range; i++) {
            flags[i] = (cache[off++] & 0xFF) << 24 |
                    (cache[off++] & 0xFF) << 16 |
                    (cache[off++] & 0xFF) << 8 |
                    (cache[off++] & 0xFF);
            img |= flags[i] != -1;
            bmp[i] = cache[off++];
            anim |= bmp[i] == 2 || bmp[i] == 3;
        }
        // With every id at -1, both outputs stay null.
        if (img) {
            if (anim) {
                progress[0] = new Frame(
                        Frame.loadFrames(flags, false), true);
            } else {
                opt[0] = new Image[range];
                for (int i = 0; i < range;
                        ++i) {
                    Image img_2 = null;
                    if (bmp[i] == 0) {
                        img_2 = Device.loadImage(flags[i]);
                    } else if (bmp[i] == 1) {
                        img_2 = Frame.getImage(flags[i], 0, 65536);
                    }
                    opt[0][i] = img_2;
                }
            }
        }
        return off;
    }

    /**
     * Action list record: a count byte, then that many action bytes, with 255 meaning -1; the
     * bytes 2, 4, 255 give {4, -1}.
     */
    private static void loadActions(Object[] g6, int boxId) {
        byte[] d = (byte[]) g6[7];
        int y = ((short[]) g6[2])[((int[]) g6[10])[2]
                + (boxId - ((int[]) g6[10])[3])];
        short[] V = new short[d[y++] & 0xFF];
        for (int r = 0; r < V.length; ++r) {
            V[r] = (short) (d[y++] & 0xFF);
            if (V[r] == 0xFF) {
                V[r] = -1;
            }
        }
        ((short[][]) g6[13])[boxId - ((int[]) g6[10])[3]] =
                V;
    }

    /**
     * Branch record: two action bytes, the first taken when the branch condition holds, with 255
     * meaning none.
     */
    private static void loadBranches(Object[] g6, int typeId) {
        byte[] d = (byte[]) g6[7];
        int v = ((short[]) g6[2])[((int[]) g6[10])[2]
                + ((int[]) g6[10])[4] + (typeId -
                ((int[]) g6[10])[5])];
        short[] xy = new short[2];
        xy[0] = (short) (d[v++] & 0xFF);
        xy[1] = (short) (d[v] & 0xFF);
        if (xy[0] == 0xFF) {
            xy[0] = -1;
        }
        if (xy[1] == 0xFF) {
            xy[1] = -1;
        }
        ((short[][]) g6[14])[typeId - ((int[]) g6[10])[5]] =
                xy;
    }

    /**
     * Maps an action id to navigation and side effects. -1 does nothing, -2 runs the first entry
     * of the current action list, and -3 pops the back stack into a request. Ids 0 and up request
     * the mapped step, if any, then run the id's side effect; update acts on the request.
     */
    private static void executeAction(Object[] g6, int id) {
        short u = -1;
        // u is the top of the back stack, -1 when it is empty; a forward request to u counts as
        // going back.
        if (((int[]) g6[10])[6] > 0) {
            u = ((short[]) g6[5])[((int[]) g6[10])[6]
                    - 1];
        }
        if (id != -1) {
            if (id == -2) {
                // Follow the first branch if exists.
                if (((short[]) g6[3]) != null
                        && ((short[]) g6[3]).length > 0) {
                    executeAction(g6, ((short[]) g6[3])[0]);
                }
                return;
            } else if (id == -3) {
                // Step back.
                if (((int[]) g6[10])[6] == 0) {
                    return;
                }
                ((boolean[]) g6[0])[0] = false;
                ((int[]) g6[10])[1] = u;
                --((int[]) g6[10])[6];
                return;
            }
            if (id >= 0) {
                short v;
                // -1 in the map means the action changes no step but still runs its side effect.
                if ((v = ((short[]) g6[1])[id]) != -1) {
                    ((boolean[]) g6[0])[0] = true;
                    ((int[]) g6[10])[1] = v;

                    // Saves the selection so a later back move can restore it.
                    if (hasWidget(g6, ((int[]) g6[10])[0])) {
                        // Remember the selection of the current step.
                        ((byte[]) g6[9])[((int[]) g6[10])[0]] =
                                (byte) ((Widget) g6[11]).selectedIndex;
                    }

                    // With stack [0, 3] on step 5, an action mapping to step 3 pops the stack to
                    // [0] instead of pushing 5, and step 3's saved selection is restored.
                    if (u == v) {
                        // Going back to the previous step.
                        ((boolean[]) g6[0])[0] = false;
                        --((int[]) g6[10])[6];
                    } else if (((boolean[]) g6[0])[1]) {
                        // Push the current step on the back stack.
                        ((short[]) g6[5])[((int[]) g6[10])[6]++] =
                                (short) ((int[]) g6[10])[0];
                    }
                }
                Object[] shared = (Object[]) g6[16];
                switch (id) {
                case 1:
                    return;
                case 2:
                    MainCanvas.current.exitRequested = true;
                    return;
                case 3:
                case 8:
                case 13: {
                    // Play: start at the highest unlocked level.
                    int loadSeg = 0,
                            index;
                    // With unlocked count u and c columns: below 6c, the row is 1 + u/c and the
                    // segment 0; otherwise the row is 6 and the segment (u - 5c)/c. With c = 5, u
                    // = 12 gives row 3, and u = 40 gives row 6, segment 3.
                    if (((Stats) shared[12]).getUnlockedCount() < 6 * LevelData.columns) {
                        index = 1 + ((Stats) shared[12]).getUnlockedCount()
                                / LevelData.columns;
                    } else {
                        index = 6;
                        loadSeg = (((Stats) shared[12]).getUnlockedCount() -
                                5 * LevelData.columns) / LevelData.columns;
                    }
                    // Requested task 0 and the finish flag make tick reset the game screen with
                    // these values.
                    Object[] game = (Object[]) shared[4];
                    ((boolean[]) game[0])[0] = true;
                    ((int[]) game[1])[3] = index;
                    ((int[]) game[1])[4] = loadSeg;
                    ((int[]) game[1])[2] = 0;
                    break;
                }
                // Resume: flag 7 stops step 24 from creating a new screen, and the game task is
                // interrupted and marked to finish before play continues.
                case 9: {
                    ((boolean[]) shared[0])[7] = true;
                    Object[] game = (Object[]) shared[4];
                    cancelTask(game);
                    ((boolean[]) game[0])[0] = true;
                    resetTimer();
                    return;
                }
                case 10:
                case 16: {
                    // Action 16 reads toggle 0 and action 10 reads toggle 1, matching buildPanel's
                    // slots for steps 4 and 10; a sound preview plays once.
                    int toggle = id == 16 ? 0 : 1;
                    setSoundOn(((Widget) shared[7]).toggles[toggle] != 0);
                    Device.playSound(131074, 1);
                    return;
                }
                case 11:
                case 17:
                    return;
                case 12:
                case 18: {
                    // Action 18 reads toggle 2 and action 12 reads toggle 3; vibration is saved at
                    // once, while sound is not saved here.
                    int toggle = id == 18 ? 2 : 3;
                    Device.setVibrationEnabled(((Widget) shared[7]).toggles[toggle] != 0);
                    Device.previewVibration();
                    saveSettings(shared);
                    return;
                }
                case 14:
                    return;
                case 19:
                    ((int[]) shared[6])[3] =
                            ((Widget) shared[10]).selectedIndex;
                    // A new language reloads strings, commands, widgets and stats and is saved;
                    // choosing the current language does nothing more.
                    if (((int[]) shared[6])[3] != Device.getLanguage()) {
                        ((DCSweet) shared[11]).restart(((int[]) shared[6])[3]);
                        saveSettings(shared);
                        ((Stats) shared[12]).reload();
                        initStrings(shared);
                        return;
                    }
                    break;
                // Clears stats, trophies and every stored score, then saves both.
                case 20:
                    // Clear scores.
                    ((Stats) shared[12]).clear();
                    EventLogger.getInstance().reset();
                    for (int i = 0; i < menuState[0]; i++) {
                        for (int j = 0; j < 5; j++) {
                            for (int k = 0; k < menuState[1]; k++) {
                                highScores[i][j][k] = 0;
                            }
                        }
                    }
                    saveHighScores();
                    ((Stats) shared[12]).save();
                    return;
                case 21:
                    setSoundOn(true);
                    shared[2] = null;
                    return;
                case 22:
                    setSoundOn(false);
                    shared[2] = null;
                    return;
                // Applies the chosen language even if unchanged, saves it, and drops the language
                // widget reference.
                case 23:
                    ((int[]) shared[6])[3] =
                            ((Widget) shared[9]).selectedIndex;
                    ((DCSweet) shared[11]).restart(((int[]) shared[6])[3]);
                    ((Stats) shared[12]).reload();
                    initStrings(shared);
                    saveSettings(shared);
                    shared[9] = null;
                    return;
                }
            }
        }
    }

    /**
     * Does nothing when no widget is built for the step.
     */
    private static void releaseWidget(Object[] g6, int segmID) {
        if (((Widget[]) g6[15])[segmID] != null) {
            ((Widget[]) g6[15])[segmID].release();
            ((Widget[]) g6[15])[segmID] = null;
        }
    }

    /**
     * Start time of a type 2 load, 0 when none; used for the 3000 ms minimum loading display.
     */
    private static long loadStartTime;
    /**
     * True while a step load is spread over several updates; it blocks input and switches paint to
     * the loading screen.
     */
    private static boolean bool;
}

/*
 * Runs one level of a serving game as a canvas. The constructor loads the level's spawn script and
 * sprites, builds eleven station actors and calls resetLevel. Each frame, update(int) advances
 * timers, customers, the walking cashier, the open mini-task and the score and banner animations;
 * paint(Graphics) then draws the scene back to front, followed by the HUD, banners and popups. Key
 * input goes through keyEvent into the OrderQueue. A selected station is pushed as an Integer onto
 * DCSweet.messages, processQueuedAction routes the cashier around the counter to it, and
 * updateCursor performs that station's action on arrival. Positions use fixed point with 8
 * fractional bits; a script from LevelData.branches can take over play, and startDay ends the day
 * with a summary popup whose exit code update returns.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * update and keyEvent call the BaseCanvas versions first and then apply the game rules. update
 * returns the screen's exit code, while getResult returns the score.
 */
public final class GameScreen extends BaseCanvas
{

    /**
     * Sets the playfield size used by the camera clamp and by setTween's speed scaling. Its
     * anchors give positions: seat + 5 is a seat's walking spot and 5 is also the cashier's start,
     * seat is the camera focus on a seat, 9 + seat places hints and penalty popups, and 11 places
     * the slot-11 cursor.
     */
    private Frame tableFrame;
    /**
     * Both side frames are loaded only when the screen is taller than the table frame. A non-null
     * sideSprite1 is also the flag that makes toScreenY and the HudBar offset shift by half the
     * spare height.
     */
    private Frame sideSprite1;
    private Frame sideSprite2;
    private Frame backgroundSprite;
    private Frame floorSprite;
    /**
     * Static so other classes can reach it. It is drawn over table anchor 11 while the queue's
     * current slot is 11 and no script runs, and it animates on every unscripted frame.
     */
    public static Frame cursorSprite;
    /**
     * Indexed by pickFrameIndex: base 0 when standing or 12 when walking, plus facingIndex * 3,
     * plus the number of held items (0 to 2). The index therefore runs from 0 to 23, matching the
     * 24 ids below.
     */
    private Frame[] cashierSprites;

    /**
     * Direction 0 to 3, picked from the walking angle in pickFrameIndex; it is reset to 2 after
     * 3000 ms standing still.
     */
    private int facingIndex;
    /**
     * Milliseconds since the cashier last moved. pickFrameIndex zeroes it whenever the walk tween
     * is still short of its target.
     */
    private int idleTime;

    /**
     * The same number as the table frame's id. stationX and stationY pass it to Effects.lookup
     * whenever the target is slot 11 or a seat.
     */
    private static Integer tableKey = new Integer( 327794 );

    private static final int[] cashierSpriteIds =
    {
        458776, 458782, 458784, 458785, 458791, 458793, 458795, 458802, 458803, 458804,
        458805, 458806, 458807, 458821, 458822, 458823, 524289, 524290, 524291, 524301,
        524302, 524303, 524304, 524305
    };

    /* Camera */
    private int scrollX;
    /**
     * Camera offsets in fixed point, set only by updateCamera. Each stays between (screen size -
     * table size) and 0, so the table always covers the screen when it is larger.
     */
    private int scrollY;

    /**
     * Set to 1 from the moment processQueuedAction starts a route until the arrival action runs or
     * a task finishes. While it is 1, no further message is taken from DCSweet.messages.
     */
    private int pendingAction;
    /**
     * 0 during play. startDay sets it to 3, which switches paint, update, keyEvent and
     * handleSoftKeys over to the end-of-day summary.
     */
    private int phase;
    /**
     * Index of the LevelData.events triple whose station is introduced this level, or -1. In each
     * triple the second entry is the actor index and the third is a text id.
     */
    private int activeStation;
    /**
     * Shared millisecond counter that hint bubbles, script waits (opcode 5), the intro overlay and
     * the summary's staged reveal each restart. A value of -1 means an intro is waiting for the
     * camera; Integer.MAX_VALUE marks the summary as confirmed.
     */
    private int phaseTimer;
    /** Current popup */
    private Cursor popup;
    /**
     * Order given to the first customer spawned after a new station is introduced. updateSpawns
     * uses it once and then sets it back to null.
     */
    private ActionQueue pendingTray;

    /**
     * gameData[1] is an int[]. Entry [3] goes to Oven, CookTask and ActionQueue.create, [4] to
     * ActionQueue.init, and [5] is the level index. Entry [6] is compared with the final score,
     * and it must be 0 for a station introduction to start.
     */
    private Object[] gameData;
    /**
     * Five entries. Indices 0 to 3 are the table seats; index 4 is the window scene's own pool
     * Character, so loops bounded by 4 leave the window out.
     */
    private Character[] customers;
    /**
     * Extra character created when the seat holding a paused customer is served. It follows that
     * seat through its type and is dropped once its state returns to 0.
     */
    private Character specialCustomer;
    /**
     * How many state-4 customers may still be paused at random this level. It starts at difficulty
     * and drops by one for each pause.
     */
    private int spawnBudget;
    /**
     * Read from the level stream; resetLevel copies it into spawnBudget.
     */
    private int difficulty;

    /**
     * Route as x,y pairs in fixed point, ended by -1. It holds at most two detour corners plus the
     * destination, which together with the terminator needs exactly seven entries.
     */
    private int[] routeTargets;
    /**
     * Offset of the next pair to walk to. processQueuedAction starts it at 2 because it sends the
     * cashier to pair 0 immediately.
     */
    private int routeIndex;
    /**
     * -1 when idle; otherwise the milliseconds into the pickup pose. While the pose plays no new
     * move starts, and updateCursor ends it after poseFrames[0]'s duration.
     */
    private int poseTimer;
    /**
     * Counter rectangle edges in fixed point, taken from anchor 3 of its frame. If that frame
     * fails to load they stay 0, and no route crosses them.
     */
    private int counterTop;
    private int counterBottom;
    private int counterLeft;
    private int counterRight;
    /**
     * The two carried items. The cashier's sprite index, the enabled stations and most arrival
     * actions depend on which of them hasItem().
     */
    private ActionQueue leftHand;
    private ActionQueue rightHand;

    /**
     * Walking speed in fixed-point pixels per second for a table 427 pixels wide; setTween
     * rescales it by the real table width. updateCursor rewrites it every frame from the rush and
     * patience state.
     */
    private int walkSpeed = 132 << 8;
    /**
     * Camera pan speed, scaled the same way as walkSpeed.
     */
    private int focusSpeed = 500 << 8;
    /**
     * Ranges from 0 to 100. Walking lowers it in setTween; below 60 the wait bubble shows and
     * below 50 the walk slows to 80. Taking a ready item from station 0, or the rush from a
     * doubled customer, sets it back to 100.
     */
    private int patience;
    /**
     * Walking distance, in fixed-point units, not yet turned into lost patience points.
     */
    private int patienceRemainder;
    /**
     * One patience point is lost per 12800 fixed-point units of walking, which is 50 pixels.
     */
    private static final int patienceStep = 0x3200;
    /**
     * Static, shared like score. It counts down from dayDuration in milliseconds and is clamped to
     * 0 when time runs out.
     */
    private static int dayTime;
    /**
     * Committed score. Newly earned points join it only when their roll animation ends in
     * updateScore.
     */
    private static int score;
    /**
     * Sum of the charge-based tip bonuses. The summary shows it on its own row and subtracts it
     * from the sales row.
     */
    private static int tipsTotal;
    private HudBar hudBar;
    private ParticleField particleField;
    /**
     * For each scripted spawn, the table row from which the window scene may start it. Values lie
     * between 1 and rowCount / 4 and are then shuffled.
     */
    private int[] spawnTimes;
    private int spawnIndex;
    /**
     * Row-major table of customer kinds, gridWidth per row. An entry of -1 ends a row early, and
     * 1000 is added to a kind whose customer arrives doubled.
     */
    private int[] spawnGrid;
    private int gridWidth;
    private int gridHeight;
    /**
     * Per-row wait before the row's first spawn. A positive value is milliseconds since the
     * previous spawn; -1 waits until no seat is occupied; -2 waits until every occupied seat is in
     * state 4.
     */
    private int[] rowDelays;

    /**
     * Day length in milliseconds; the level stream stores it in seconds.
     */
    private int dayDuration;
    /**
     * Window-scene spawns from the level stream. Values below 100 are item kinds; from 100 on, the
     * value minus 100 indexes LevelData.quizzes; values of 150 or more open a LevelScreen instead.
     */
    private int[] scriptedSpawns;
    /**
     * Returned by update: 0 while playing, 101 after confirming a passed day, 102 after confirming
     * a failed one, and 4 after key 13 is released in a popup.
     */
    private int result;
    /**
     * Stays -1 until time is up and no customer blocks the day's end. Then it counts milliseconds,
     * opening popup 195 at 10 s and calling startDay at 20 s.
     */
    private int postDayTimer;
    private OrderQueue orderQueue;
    /**
     * Station id taken from the message queue. Values 12 to 15 are seats and map to customers 0 to
     * 3.
     */
    private int currentAction;
    /**
     * Counts the items thrown away through useBasketAction.
     */
    private int discardCount;

    /**
     * Step of the intro overlay. Mode 0 fades a hidden station in and mode 1 fades a visible one
     * out; modes 2 to 6 are the overlay's drawing modes in paint, and mode 7 finishes.
     * updateScript moves it forward.
     */
    private int overlayMode;
    /**
     * Milliseconds of rush left, or -1. While a rush runs, the cashier walks at 175, actors are
     * set rushing, and the day may end without waiting for the HUD bar.
     */
    private int alarmTimer;
    private int alarmTick;
    private Frame timeBar;
    private Frame barSegment;
    public Frame digitSprite;
    private Frame scoreDigits;
    private Frame coinIcon;
    private Frame trayAnchor;
    private Frame arrowIcon;
    /**
     * Score at the last HUD measurement. Any change triggers a new measurement in paint; -1 forces
     * the first one.
     */
    private int lastScore;
    /**
     * Right edge returned by drawHud. It is the width of the HUD bar and the clip for the
     * slide-out sprite.
     */
    private int hudX;
    /**
     * Points now rolling into the score. Points added during a roll collect in queuedScore and
     * roll as one batch afterwards.
     */
    private int pendingScore;
    private int queuedScore;
    /**
     * Position of the roll animation, from 0 to 200 ms.
     */
    private int scoreAnimTimer;
    /**
     * Two frames that are swapped whenever hudBar.update returns 2. waveTimer shows the current
     * one for 100 ms, and -1 hides it.
     */
    private Frame[] waveFrames;
    private int waveIndex;
    private int waveTimer;

    /**
     * 0 hides the time bar. Positive values grow to 500 while the bar slides in; negative values
     * rise toward 0 while it slides back out.
     */
    private int timeBarSlide;
    /**
     * How long a kind-0 banner stays in state 0 before it opens.
     */
    private static final int waitLimit = HudBar.maxDelay;
    private Frame barTop;
    private Frame barBottom;
    private Frame barFill;
    private Frame goalBadgeIn;
    private Frame goalBadgeOut;
    private Frame expertBadgeIn;
    private Frame expertBadgeOut;
    private Frame slideSprite;
    /**
     * Banner animation state, -1 when none: 0 waits, 1 opens over 300 ms, 2 shows the badge
     * appearing, 3 scrolls the text for 2500 ms, 4 shows the badge leaving, 5 closes over 300 ms
     * and 6 slides for 500 ms. Kinds 1 and 2 skip states 0, 2, 4 and 6.
     */
    private int bannerState;
    private int bannerTimer;
    private String goalReachedText;
    private String expertGoalText;
    private String rushText;
    private String lateText;
    /**
     * 0 when a score goal is crossed, 1 when the intro ends (shows rushText), 2 when the day clock
     * runs out (shows lateText).
     */
    private int bannerKind;
    private String goalLabel;
    private String scoreLabel;
    private String salesLabel;
    private String tipsLabel;
    private String totalLabel;
    private String bestScoreText;
    /**
     * Row of LevelData.branches being run, or -1. The row holds opcode and argument pairs, and
     * scenarioStep is the even offset of the current pair.
     */
    private int scenarioIndex;
    private int scenarioStep;
    /**
     * While true, advanceScript only moves the step pointer and runs no opcode. This is how
     * keyEvent skips a whole script.
     */
    private boolean suppressScenario;
    /**
     * Opcode the script waits for the player to perform (7 to 11, 18 or 21), or -1.
     * tryConsumeAction matches player actions against it.
     */
    private int awaitedAction;
    /**
     * Script that tryConsumeAction starts once the awaited action happens.
     */
    private int scenarioTarget;
    /**
     * Set by opcode 22. It becomes the target script when a wait's own argument is -1.
     */
    private int scenarioParam;
    /**
     * Set on the first free update that has no story card to show; that update swaps the backdrop,
     * slides in the time bar and starts banner 1.
     */
    private boolean introShown;
    /**
     * Index of a story event (type 10000 or more) for exactly this level. It is shown as a card on
     * the first free update and then set to -1.
     */
    private int storyEvent;
    /**
     * Text id from LevelData.levelHints for this level, shown by opcode 12, or -1.
     */
    private int levelHint;
    /**
     * Scripted spawn value of a finished bonus scene. While it is not -1, startDay runs script 8
     * instead of ending the day.
     */
    private int pendingEvent;
    private Frame bubbleA;
    private Frame bubbleB;
    private Frame bubbleC;
    private Frame characterShadow;
    private Frame waitPlate;
    private Frame alertIcon;
    private Frame meterLeftA;
    private Frame meterMidA;
    private Frame meterRightA;
    private Frame meterLeftB;
    private Frame meterMidB;
    private Frame meterRightB;
    private Frame meterMarker;
    private Frame meterLabel;
    /**
     * Pickup pose frames, indexed by the number of held items.
     */
    private Frame[] poseFrames;
    /**
     * The mini-task that currently takes keys. Its kind decides how update applies its result, and
     * only kind 2 makes isBusy true.
     */
    private BaseScreen activeTask;
    /**
     * Full-screen level opened from the window scene. While it is set, it takes the keys and
     * paints over the game.
     */
    private LevelScreen levelScreen;
    /**
     * Seat whose serve or payment waits on the kind-11 choice list.
     */
    private int pendingCustomer;

    /**
     * Consecutive-action counters. Each of menu, payment and drink multiplies its own points and
     * resets the other two.
     */
    private static int menuNumber;
    private static int payNumber;
    private static int drinkNumber;

    // Tween layout: [0,1] start, [2,3] target, [4,5] current, [6] elapsed, [7] duration
    private final int[] walkTween = new int[8];
    /**
     * Camera target, in the same eight-int layout as walkTween. updateCamera centres the view on
     * its current point.
     */
    private final int[] focusTween = new int[8];
    /**
     * Slot last read from orderQueue.getCurrent(). It drives the seat highlights, station
     * selection and camera target.
     */
    private int currentStation;

    /**
     * Eleven stations: 2 is an Oven, 4 the GameScene window, 5 the Register, and the rest are
     * ActorSprite. OrderSlot.actorIndex maps queue slots to these indices.
     */
    private Actor[] actors;

    /**
     * Spawn cursor. rowIndex and colIndex walk spawnGrid, moveTimer counts milliseconds since the
     * last spawn, spawnTimer is the random gap to the next one, rowDelay is the current row's wait
     * and rowCount is the grid height.
     */
    private int rowIndex, colIndex, moveTimer, spawnTimer, rowDelay, rowCount;

    /**
     * For each customer kind, how many LevelData.unlocks entries this level has reached; the count
     * is passed to Character.reset.
     */
    private int[] guestLevels;


    private int toScreenY(int i)
    {
        // Converts a fixed-point y to pixels. When the side frames exist, the result moves up by
        // half the height the screen has beyond the table. Example: screen 320, table 280 and y
        // 10240 give 40 - 20 = 20.
        return sideSprite1 == null ? i >> 8 : (i >> 8) - ((Device.getHeight() - tableFrame.bounds[3]) >> 1);
    }

    /**
     * Loading order matters. Level data comes first because resetLevel reads the grid, delays and
     * day length; buildStations must run before customers[4] is taken from actors[4] and before
     * resetLevel, which reads the actors.
     */
    public GameScreen(Object[] obj)
    {
        new Vector( 5 );
        gameData = obj;
        Widget.wrapText( Device.getString( 53 ), DCSweet.gameFont, Device.getWidth() - 10 );
        Device.getString( 54 );

        // gameData[1][5] is the level index.
        loadLevelData(((int[])gameData[1])[5]);
        tableFrame = Effects.load(327794);
        // The side frames are loaded only when the screen is taller than the table.
        if(Device.getHeight() > tableFrame.bounds[3])
        {
            sideSprite1 = Effects.load(1507342);
            sideSprite2 = Effects.load(1507337);
        }
        cashierSprites = new Frame[24];
        for(int i = 0; i < 24; i++)
            cashierSprites[i] = Effects.load(cashierSpriteIds[i]);

        backgroundSprite = Effects.load(458757);
        floorSprite = Effects.load(458769);
        Hud.random();

        cursorSprite = Effects.load(327789);
        // Must run before customers[4] is taken from actors[4] and before resetLevel.
        buildStations();
        loadGuestLevels();
        timeBar = Effects.load(524315);
        coinIcon = Effects.load(524327);
        digitSprite = Effects.load(524329);
        scoreDigits = Effects.load(524341);
        barSegment = Effects.load(524352);
        trayAnchor = Effects.load(524354);
        arrowIcon = Effects.load(1441801);
        waveFrames = new Frame[2];
        waveFrames[0] = Effects.load(524364);
        waveFrames[1] = Effects.load(524365);
        barTop = Effects.load(524366);
        barBottom = Effects.load(524369);
        barFill = Effects.load(524368);
        goalBadgeIn = Effects.load(524371);
        goalBadgeOut = Effects.load(524377);
        expertBadgeIn = Effects.load(524378);
        expertBadgeOut = Effects.load(524380);
        slideSprite = Effects.load(524356);

        goalReachedText = Device.getString( 184 );
        expertGoalText = Device.getString( 185 );
        rushText = Device.getString( 193 );
        lateText = Device.getString( 194 );

        customers = new Character[5];
        for( int i = 0; i < 4; i++ )
            customers[ i ] = new Character( i );
        // The fifth customer is the window scene's own Character, so state changes made here and
        // in the scene act on the same object.
        customers[ 4 ] = ((GameScene)actors[ 4 ]).pool;

        routeTargets = new int[7];
        leftHand = new ActionQueue();
        rightHand = new ActionQueue();

        Frame counterFrame;
        // If this frame fails to load, the counter edges stay 0.
        if( ( counterFrame = Effects.load( 589925 ) ) != null )
        {
            // On anchor 3, fields 2 and 3 are the corner and fields 4 and 5 the width and height;
            // all four are converted to fixed point.
            counterTop = counterFrame.getAnchor( 3, 3 ) << 8;
            counterBottom = counterTop + ( counterFrame.getAnchor( 3, 5 ) << 8 );
            counterLeft = counterFrame.getAnchor( 3, 2 ) << 8;
            counterRight = counterLeft + ( counterFrame.getAnchor( 3, 4 ) << 8 );
        }

        HudBar.bind( this );
        // The y offset matches the shift applied in toScreenY, so HUD effects line up with the
        // scene.
        hudBar = new HudBar( 0, 20, sideSprite1 == null ? 0 : ( ( Device.getHeight() - tableFrame.bounds[ 3 ] ) >> 1) );
        particleField = new ParticleField();

        Hud.icon = Effects.load(1245203);
        Effects.load( 1245198 );
        bubbleA = Effects.load( 262168 );
        bubbleB = Effects.load( 589927 );
        bubbleC = Effects.load( 655363 );
        characterShadow = Effects.load( 524306 );
        poseFrames = new Frame[3];
        poseFrames[0] = Effects.load( 524308 );
        poseFrames[1] = Effects.load( 524313 );
        poseFrames[2] = Effects.load( 524314 );
        waitPlate = Effects.load( 327750 );
        alertIcon = Effects.load( 327791 );
        meterLeftA = Effects.load( 524424 );
        meterMidA = Effects.load( 524421 );
        meterRightA = Effects.load( 524425 );
        meterLeftB = Effects.load( 524427 );
        meterMidB = Effects.load( 524426 );
        meterRightB = Effects.load( 524428 );
        meterMarker = Effects.load( 524381 );
        meterLabel = Effects.load( 524383 );

        // Every runtime value gets its start state here.
        resetLevel();
    }

    /**
     * Order matters here. Hands, the cashier's position and the order queue are set before
     * updateOrderQueue and startScript read them, and the camera is placed before the stations'
     * selection is refreshed.
     */
    private void resetLevel()
    {
        phase = 0;
        lastScore = -1;
        pendingScore = 0;
        scoreAnimTimer = 0;
        waveTimer = -1;
        alarmTimer = -1;
        poseTimer = -1;
        timeBarSlide = 0;
        postDayTimer = -1;
        pendingEvent = -1;
        tipsTotal = 0;

        // gameData[1][4] is handed to ActionQueue before any order is created.
        ActionQueue.init( ((int[])gameData[1])[4]);
        bannerState = -1;
        spawnBudget = difficulty;

        introShown = false;
        scenarioIndex = -1;
        suppressScenario = false;
        awaitedAction = -1;
        idleTime = 0;
        facingIndex = 2;

        leftHand.clear();
        rightHand.clear();
        // Drops station moves still queued from before the reset.
        DCSweet.messages.removeAllElements();
        // Places the cashier on the table's walking spot. The tween is then aimed at the point it
        // already holds, so the distance and duration are 0 and no patience is drained.
        Integer id = pickStationKey(11);
        int frameIndex = pickStationFrame( 11 );
        walkTween[4] = stationX( id, frameIndex );
        walkTween[5] = stationY( id, frameIndex );
        setTween( walkTween, walkTween[ 4 ], walkTween[ 5 ], walkSpeed );

        pendingAction = 0;

        // Seats 12 to 15 and slot 11 are always present, while stations follow their actor's
        // enabled flag. updateOrderQueue(0) then sets each slot's enabled state.
        orderQueue = new OrderQueue();
        for( int i = 0; i < 4; i++ )
            orderQueue.setPresent( i + 12, true );
        for( int i = 0; i < actors.length; i++ )
            orderQueue.setPresent( actors[ i ].getId(), actors[ i ].isEnabled() );
        orderQueue.setPresent( 11, true );
        updateOrderQueue( 0 );
        // A newly unlocked station starts script 1, its introduction.
        if( activeStation != -1 )
            startScript( 1 );
        // The camera starts on the queue's current slot without a pan, because its tween also has
        // zero distance.
        currentStation = orderQueue.getCurrent();

        Integer key = stationKey( currentStation );
        int keyFrame = stationFrame( currentStation );
        focusTween[ 4 ] = stationX( key, keyFrame );
        focusTween[ 5 ] = stationY( key, keyFrame );

        setTween( focusTween, focusTween[ 4 ], focusTween[ 5 ], focusSpeed );

        updateCamera();
        refreshStations();
        resetCounters();

        hudBar.clear();
        particleField.clear();

        routeIndex = 0;
        routeTargets[0] = -1;
        activeTask = null;
        patience = 100;
        patienceRemainder = 0;
        score = 0;
        dayTime = dayDuration;

        moveTimer = 0;
        rowIndex = 0;
        // This equals gridHeight.
        rowCount = spawnGrid.length / gridWidth;
        colIndex = 0;
        // -2 makes the first row wait until no seat customer is in a state other than 4, which is
        // true right after a reset.
        rowDelay = -2;
        // Level 0 spawns at once; other levels wait 3000 ms before the first customer.
        if( ((int[])gameData[1])[5] == 0 )
            spawnTimer = 0;
        else
            spawnTimer = 3000;

        if(scriptedSpawns.length > 0)
        {
            spawnTimes = new int[scriptedSpawns.length];
            // Each scripted spawn gets a random row between 1 and rowCount / 4. For example,
            // rowCount 12 gives rows 1 to 3 when Hud.random() is non-negative; rowCount must be at
            // least 4 so the modulus is not 0.
            for( int i = 0; i < spawnTimes.length; i++ )
                spawnTimes[i] = Hud.random() % (rowCount / 4) + 1;
            // Hud.shuffle mixes the rows before the window scene reads them in spawnIndex order.
            Hud.shuffle( spawnTimes );
            spawnIndex = 0;
        } else
            spawnTimes = null;

        for( int i = 0; i < actors.length; i++ )
            actors[ i ].reset();

        result = 0;
        // Level 0 runs script 0, which introduces stations 0 and 1 together.
        if( ((int[])gameData[1])[5] == 0 )
            startScript( 0 );
        levelHint = -1;

        // levelHints holds (level, hint) pairs. Each pair for this level sets the hint and
        // restarts script 7, so the last match wins.
        for(int i = 0; i < LevelData.levelHints.length; i += 2)
            if(LevelData.levelHints[i] == ((int[])gameData[1])[5])
            {
                levelHint = LevelData.levelHints[i + 1];
                startScript( 7 );
            }
    }

    /**
     * Draws back to front: playfield layers with the cashier depth-sorted against layer 1, the
     * intro overlay, customers, HUD, banner, task, hints, popup, end-of-day summary, and finally
     * levelScreen and particles.
     */
    public final void paint(Graphics g)
    {
        // Clears the whole screen to a solid colour first, because the table may not cover it.
        g.setClip(0, 0, DCSweet.screenWidth, DCSweet.screenHeight);
        g.setColor(0x4d1209);
        g.fillRect(0, 0, DCSweet.screenWidth, DCSweet.screenHeight);

        // All scene frames share the camera offset, and toScreenY applies the vertical centring.
        backgroundSprite.draw(g, scrollX >> 8, toScreenY(scrollY));
        tableFrame.draw(g, scrollX >> 8, toScreenY(scrollY));
        if(sideSprite1 != null)
        {
            sideSprite1.draw(g, scrollX >> 8, toScreenY(scrollY));
            sideSprite2.draw(g, scrollX >> 8, toScreenY(scrollY));
        }
        floorSprite.draw(g, scrollX >> 8, toScreenY(scrollY));
        // The slot-11 cursor is hidden while a script runs.
        if( orderQueue.isActive() && orderQueue.getCurrent() == 11 && scenarioIndex == -1 )
            cursorSprite.draw( g, ( scrollX >> 8 ) + tableFrame.getAnchor( 11, 2 ), toScreenY( scrollY ) + tableFrame.getAnchor( 11, 3 ) );

        drawStations(g, 0);

        // Depth sort: a cashier at or above the counter's top edge is drawn behind layer 1, and
        // one below it is drawn in front.
        if( walkTween[ 5 ] <= counterTop )
        {
            drawCashier( g );
            drawStations( g, 1 );
        } else {
            drawStations( g, 1 );
            drawCashier( g );
        }
        drawStations( g, 2 );

        // Station introduction overlay
        if( activeStation != -1 && overlayMode != 0 )
        {
            // The control sprite's position comes from the tile of the station being introduced. A
            // type-1 station picks one of two tiles, depending on whether its step is above 3.
            Frame controlSprite = Effects.load(720921);
            Actor act;
            Frame tile = ( act = actors[ activeStationType() ] ).getSprite();
            if( activeStationType() == 1 )
                if( act.getStep() > 3 )
                    tile = Effects.load( 655418 );
                else
                    tile = Effects.load( 655415 );
            int x = tile.getAnchor( 0, 2 ) + ( scrollX >> 8 );
            int y = tile.getAnchor( 0, 3 ) + toScreenY(scrollY);
            boolean flag = false;

            // Modes 2 and 6 blink, visible for 250 ms of every 500 ms. Mode 3 shows steadily, 4
            // grows the clip with phaseTimer, and 5 shows it fully grown; modes 2 and 3 use the
            // base clip height.
            switch( overlayMode )
            {
                default:
                    break;

                case 2:
                    controlSprite.setFrame( 0 );
                    setOverlayClip( g, y, -1 );
                    if(Math.abs( System.currentTimeMillis() ) % 500L < 250L)
                        flag = true;
                    break;

                case 3:
                    controlSprite.setFrame( 0 );
                    setOverlayClip( g, y, -1 );
                    flag = true;
                    break;

                case 4:
                    controlSprite.setFrame( 0 );
                    setOverlayClip( g, y, phaseTimer );
                    flag = true;
                    break;

                case 5:
                    controlSprite.setFrame( 0 );
                    setOverlayClip( g, y, 2000 );
                    flag = true;
                    break;

                case 6:
                    controlSprite.setFrame( 0 );
                    setOverlayClip( g, y, 2000 );
                    if(Math.abs( System.currentTimeMillis() ) % 500L < 250L)
                        flag = true;
                    break;
            }

            // The control sprite is drawn under the overlay clip, and a second sprite goes on top
            // at the same point after the clip is reset.
            if( flag )
            {
                controlSprite.draw( g, x, y );
                g.setClip( 0, 0, Device.getWidth(), Device.getHeight() );
                Effects.load( 720917 ).draw( g, x, y );
            } else
            {
                g.setClip( 0, 0, Device.getWidth(), Device.getHeight() );
            }
        }

        // When the window scene is at state 3 or more and its customer is not in state 3, layer 3
        // is drawn after the customers so it covers them; otherwise it is drawn before them.
        GameScene scene;
        boolean hideFlag;
        if( ( scene = (GameScene) actors[4] ).getState() >= 3 )
        {
            if( scene.pool.state != 3 )
                hideFlag = true;
            else
                hideFlag = false;
        } else
            hideFlag = false;

        if( !hideFlag )
            drawStations( g, 3 );

        for( int i = 0; i < customers.length; i++ )
            customers[ i ].paint( g, scrollX >> 8, toScreenY(scrollY), tableFrame );

        // The special customer is drawn shifted left by its sprite's width field.
        if( specialCustomer != null )
            specialCustomer.paint( g, ( scrollX >> 8 ) - specialCustomer.mainSprite.bounds[ 2 ], toScreenY(scrollY), tableFrame );

        if(hideFlag)
            drawStations(g, 3);

        int width = Device.getWidth();
        int height = Device.getHeight();
        // Measure the score area only when the score changed
        if(score != lastScore)
        {
            // drawHud is called with an empty clip only to get its right edge. A -1 return during
            // the banner blink keeps the previous hudX.
            lastScore = score;
            g.setClip(0, 0, 0, 0);
            int hudRight;
            if((hudRight = drawHud(g)) != -1)
                hudX = hudRight;
            g.setClip(0, 0, width, height);
        }
        // The HUD bar spans from the left edge to hudX; then drawHud draws for real on top.
        drawBar(g, 0, 0, hudX, false, true);
        drawHud(g);

        // The time bar appears only on non-zero levels and only while timeBarSlide is not 0.
        if(((int[])gameData[1])[5] != 0 && timeBarSlide != 0)
        {
            int i1 = dayDuration - dayTime;
            // The frame follows elapsed time. Example: dayDuration 120000, dayTime 30000 and 11
            // frames give 90000 * 10 / 120000 = 7. Once dayTime reaches 0, the last frame is
            // forced.
            int l = i1 * (timeBar.bounds[4] - 1) / dayDuration;

            if(dayTime <= 0)
                l = timeBar.bounds[4] - 1;
            timeBar.setFrame(l);

            // x moves left by one frame width as |timeBarSlide| rises from 0 to 500.
            int i2 = width + timeBar.bounds[2];
            i2 -= (Math.abs(timeBarSlide) * timeBar.bounds[2]) / 500;

            timeBar.draw(g, i2, 0);
        }

        hudBar.paint(g);

        if(bannerState >= 0)
        {
            int l2 = Device.getWidth();
            int k3 = Device.getHeight();

            // State 0 draws nothing, and state 6 slides slideSprite out of the HUD area over its
            // first 500 ms. Every other state draws the band.
            if (bannerState == 0)
                ;
            else if(bannerState == 6 && bannerTimer < 500)
            {
                // The slide starts at hudX plus the sprite width and ends at 0, clipped to the HUD
                // area.
                int m = hudX + slideSprite.bounds[2];
                int l4 = m - (bannerTimer * m) / 500;
                g.setClip(0, 0, hudX, k3);
                slideSprite.draw(g, l4, 0);
                g.setClip(0, 0, l2, k3);
            } else
            {
                int barHeight = Widget.getLineHeight( DCSweet.gameFont );
                // The full band height is the fill plus both edge heights. State 1 grows it from 0
                // over 300 ms, and state 5 shrinks it back.
                int ey = barFill.bounds[ 3 ] + ( barTop.bounds[ 3 ] << 1 );

                if( bannerState == 1 )
                    ey = ( bannerTimer * ey) / 300;
                else if( bannerState == 5 )
                    ey -= ( bannerTimer * ey) / 300;
                // ex is the fill height between the two edges and is never negative. The edges are
                // drawn ex / 2 above and below barY.
                int ex = Math.max(0, ey - ( barTop.bounds[ 3 ] << 1 ) );
                // The band's centre sits above the soft-key area at the bottom of the screen.
                int barY = k3 - barBottom.bounds[ 3 ] - ( barFill.bounds[ 3 ] / 2 ) - Device.getSoftKeyHeight();
                int partWidth = barTop.bounds[ 2 ];

                if(ex != 0)
                {
                    g.setClip(0, barY - (ex / 2), l2, ex);
                    for(int i5 = 0; i5 < l2; i5 += barFill.bounds[2])
                        barFill.draw(g, i5, barY);
                }

                g.setClip(0, barY - (ey >> 1), l2, ey);
                for(int i5 = 0; i5 < l2; i5 += partWidth)
                {
                    barTop.draw(g, i5, barY - ex / 2);
                    barBottom.draw(g, i5, barY + ex / 2);
                }

                g.setClip(0, 0, l2, k3);

                // States 1 and 5 draw only the band; the other states also draw the badge and
                // text.
                if( bannerState == 1 || bannerState == 5)
                    ;
                else
                {
                    int col0 = l2 / 6;
                    Frame sf;
                    // The badge depends on whether the score has reached this level's price: below
                    // it the goal badges are used, at or above it the expert ones. State 4 uses
                    // the leaving animations.
                    if( bannerState == 4)
                    {
                        if (score < LevelData.prices[((int[])gameData[1])[5]])
                            sf = goalBadgeOut;
                        else
                            sf = expertBadgeOut;
                    }
                    else
                        if( score < LevelData.prices[((int[])gameData[1])[5]] )
                            sf = goalBadgeIn;
                        else
                            sf = expertBadgeIn;
                    String labelText = null;
                    switch( bannerKind )
                    {
                        default:
                            break;

                        case 0:
                            if( score < LevelData.prices[((int[])gameData[1])[5]] )
                                labelText = goalReachedText;
                            else
                                labelText = expertGoalText;
                            break;

                        case 1:
                            labelText = rushText;
                            break;

                        case 2:
                            labelText = lateText;
                            break;
                    }
                    // The text scrolls right to left over 2500 ms, across the visible width plus
                    // the text width, so it leaves fully. Example: width 240, col0 40 and a
                    // 100-wide text give 300; after 1250 ms it sits at x = 240 - 150 = 90. Kind 0
                    // clips away the left strip where its badge sits.
                    if( bannerState == 3 )
                    {
                        int i7;
                        if(bannerKind == 0 )
                        {
                            g.setClip( col0, 0, l2, k3 );
                            i7 = ( l2 - col0) + Widget.measureText( DCSweet.gameFont, labelText );
                        } else
                            i7 = l2 + Widget.measureText( DCSweet.gameFont, labelText );
                        int j6 = bannerTimer * i7 / 2500;
                        Widget.drawText( DCSweet.gameFont, g, labelText, l2 - j6, barY - ( barHeight >> 1 ), 20 );
                        g.setClip(0, 0, l2, k3);
                    }
                    if(bannerKind == 0)
                        sf.draw(g, col0, barY);
                }
            }
        }
        if( activeTask != null)
            activeTask.paint(g);

        // Hint bubble for the action a script awaits. For 7 and 21 it points at the first active
        // seat customer in state 1, for 9 at one in state 3 and for 10 at one in state 4, falling
        // back to seat 0. Actions 11 and 8 use bubbleB's offset and 18 uses bubbleC's; phaseTimer
        // drives the bubble's animation.
        if( awaitedAction != -1 )
        {
            if( awaitedAction == 7 || awaitedAction == 21 || awaitedAction == 9 || awaitedAction == 10 )
            {
                int i1 = 1;
                if( awaitedAction == 9 )
                    i1 = 3;
                else if( awaitedAction == 10 )
                    i1 = 4;
                int y = 0;
                for( int i = 0; i < 4; i++ )
                    if(customers[i].isActive() && customers[i].state == i1)
                    {
                        y = i;
                        break;
                    }

                // x is kept at or right of bubbleA's left bound.
                int i2 = (scrollX >> 8) + tableFrame.getAnchor(y + 9, 2);
                i2 = Math.max(bubbleA.bounds[ 0 ], i2);
                int j1 = toScreenY(scrollY) + tableFrame.getAnchor(y + 9, 3);
                Hud.drawHint(g, i2, j1 - bubbleA.bounds[3] / 2, phaseTimer);
            } else
            if( awaitedAction != 11 && awaitedAction != 8 )
            {
                if( awaitedAction == 18 )
                {
                    int k1 = (scrollX >> 8) - bubbleC.bounds[0] + bubbleC.bounds[2] / 2;
                    int l1 = toScreenY(scrollY) - bubbleC.bounds[1];
                    Hud.drawHint(g, k1, l1, phaseTimer);
                }
            } else
            {
                int i2 = (scrollX >> 8) - bubbleB.bounds[0] + bubbleB.bounds[2] / 2;
                int k2 = toScreenY(scrollY) - bubbleB.bounds[1];
                Hud.drawHint(g, i2, k2, phaseTimer);
            }
        }

        if( popup != null)
            popup.paint( g);

        // Phase 3 draws the summary inside the popup's geometry: a failed day shows the goal
        // against the score, and a passed day reveals its rows once the popup is open.
        if( phase == 3 )
        {
            if( !isRichEnough() )
            {
                // Day failed summary
                int e3 = Device.getWidth();
                int a2 = Device.getHeight();
                Object[] font = DCSweet.gameFont;
                int b1 = popup.getBoxWidth();
                int i3 = (e3 >> 1) - (b1 >> 1);
                int i4 = popup.getTop();
                // The clip height grows with the popup's open progress, revealing the two rows
                // from the top.
                g.setClip(0, i4, e3, popup.getOpenProgress() * ((barSegment.bounds[3] << 1) + 2) / 200);
                drawBar(g, i3, i4, b1, false, false);
                int i5 = i4 + (barSegment.bounds[3] >> 1);
                if( popup.isOpen() )
                    drawPanel(g, goalLabel, LevelData.targets[((int[])gameData[1])[5]], i3, i5, b1, font, scoreDigits);
                int i6 = i5 + ((barSegment.bounds[3] >> 1) + 2);
                drawBar(g, i3, i6, b1, true, true);
                int i7 = i6 + (barSegment.bounds[3] >> 1);
                if( popup.isOpen() )
                    drawPanel(g, scoreLabel, score, i3, i7, b1, font, scoreDigits);
                g.setClip(0, 0, e3, a2);
            } else if( popup == null || popup.isOpen() )
            {
                if( popup != null )
                {
                    // Day completed summary, revealed row by row
                    int e3 = Device.getWidth();
                    Device.getHeight();
                    // Each row appears 500 ms after the previous one and counts its number up over
                    // its own 500 ms: sales, tips, total, result cap, then best score.
                    int timer = phaseTimer;
                    int f1 = popup.getContentWidth();
                    int i4 = (e3 >> 1) - (f1 >> 1);
                    int d = popup.getContentTop();
                    Object[] font;
                    int a3 = Widget.getLineHeight(font = DCSweet.gameFont);
                    Frame capLeft;
                    Frame capMid;
                    Frame capRight;
                    String resultText;
                    // The expert caps and text are used when the score reached this level's price;
                    // the goal ones otherwise.
                    if( score >= LevelData.prices[((int[])gameData[1])[5]] )
                    {
                        capLeft = meterLeftA;
                        capMid = meterMidA;
                        capRight = meterRightA;
                        resultText = expertGoalText;
                    } else
                    {
                        capLeft = meterLeftB;
                        capMid = meterMidB;
                        capRight = meterRightB;
                        resultText = goalReachedText;
                    }
                    // Content height is four lines, one and a half more, and the cap frame.
                    popup.setContentHeight(d + (a3 << 2) + a3 * 3 / 2 + capLeft.bounds[3] - popup.getContentTop());
                    int i5 = d + a3;
                    int g1 = popup.getTextLeft();
                    drawTiled(g, meterMarker, g1, i5 - a3 / 2, popup.getTextWidth());
                    // Sales count up and exclude tips. Example: score 400, tipsTotal 50 and timer
                    // 250 give min(400, 200) - 50 = 150.
                    int min = Math.min(score, timer * score / 500);
                    drawPanel(g, salesLabel, min - tipsTotal, g1, i5, popup.getTextWidth(), font, digitSprite);
                    int i6 = i5 + a3;
                    if( timer >= 500 )
                    {
                        int i7 = timer - 500;
                        drawTiled(g, meterMarker, g1, i6 - a3 / 2, popup.getTextWidth());
                        Math.min(score, i7 * score / 500);
                        drawPanel(g, tipsLabel, tipsTotal, g1, i6, popup.getTextWidth(), font, digitSprite);
                        int i8 = i6 + a3;
                        if( i7 >= 500 )
                        {
                            int i9 = i7 - 500;
                            drawTiled(g, meterLabel, i4, i8 - a3 / 2, f1);
                            int i10 = i8 + meterLabel.bounds[3];
                            int min2 = Math.min(score, i9 * score / 500);
                            drawPanel(g, totalLabel, min2, g1, i10, popup.getTextWidth(), font, scoreDigits);
                            int i11 = i10 + a3;
                            drawTiled(g, meterMarker, g1, i11 - a3 / 2, popup.getTextWidth());
                            if( i9 >= 500 )
                            {
                                int i12 = i9 - 500;
                                int e4 = popup.getContentLeft();
                                g.setClip(e4, 0, f1, Device.getHeight());
                                for( int i13 = e4; i13 < e4 + f1; i13 += capMid.bounds[2] )
                                    capMid.draw(g, i13, i11);
                                g.setClip(0, 0, e3, Device.getHeight());
                                capLeft.draw(g, e4, i11);
                                capRight.draw(g, e4 + f1, i11);
                                // Result text wider than the text area scrolls with phaseTimer;
                                // narrower text is centred.
                                if( Widget.measureText(font, resultText) >= popup.getTextWidth() )
                                    Widget.drawScrollingText(font, g, resultText, e4 + capLeft.bounds[2] + capLeft.bounds[0],
                                            i11 + (capLeft.bounds[3] + a3 >> 1) + 2, 36, popup.getTextWidth(), phaseTimer);
                                else
                                    Widget.drawText(font, g, resultText, e3 >> 1, i11 + capLeft.bounds[3] / 2 - (a3 >> 1) + 2, 17);
                                if( i12 >= 500 )
                                {
                                    int i13 = i11 + capLeft.bounds[3];
                                    // The best-score line appears only when the score is above
                                    // gameData[1][6].
                                    if( score > ((int[])gameData[1])[6] )
                                        Widget.drawText(font, g, bestScoreText, e3 >> 1, i13 + (a3 >> 1), 17);
                                }
                            }
                        }
                    }
                }
            }
        }

        // levelScreen and the particles paint last, over the summary as well.
        if(levelScreen != null)
            levelScreen.paint(g);

        particleField.paint( g );
    }

    /**
     * Reads the actor index from the second entry of the current intro event triple, so
     * activeStation must not be -1.
     */
    private int activeStationType()
    {
        return LevelData.events[ 3 * activeStation + 1 ];
    }

    /**
     * Actor.layerOrder[i] assigns actor i to one of four layers. Each actor is also told whether
     * no task is open.
     */
    private void drawStations(Graphics g, int actorLayer)
    {
        for(int i = 0; i < actors.length; i++)
            if(Actor.layerOrder[i] == actorLayer)
            {
                boolean flag = activeTask == null;
                actors[i].paint(g, scrollX >> 8, toScreenY(scrollY), flag);
            }
    }

    /**
     * The base index is 12 while walking and 0 once the walk tween holds its target; facing comes
     * from the remaining vector. Angle ranges bounded at 8192, 24576, 40960 and 57344 give facing
     * 2, 3, 0 and 1, and a value on a boundary goes to the first test that matches. Example:
     * walking at angle 30000 with one item gives 12 + 9 + 1 = 22.
     */
    private int pickFrameIndex()
    {
        int j = 12;

        if(walkTween[4] == walkTween[2] && walkTween[5] == walkTween[3])
        {
            j = 0;
            if(idleTime >= 3000)
                facingIndex = 2;
        } else
        {
            idleTime = 0;
            int angle = Hud.angle(walkTween[3] - walkTween[5], walkTween[2] - walkTween[4]);
            if(angle >= 8192 && angle <= 24576)
                facingIndex = 2;
            else
            if(angle >= 24576 && angle <= 40960)
                facingIndex = 3;
            else
            if(angle >= 40960 && angle <= 57344)
                facingIndex = 0;
            else
            if(angle >= 57344 || angle <= 8192)
                facingIndex = 1;
        }
        return j + facingIndex * 3 + countHeldItems();
    }

    /**
     * Counts 0, 1 or 2 carried items; the same count selects the sprite row and the pose frame.
     */
    private int countHeldItems()
    {
        int i = 0;
        if(leftHand.hasItem())
            i++;
        if(rightHand.hasItem())
            i++;
        return i;
    }

    /**
     * Draws the shadow, then the body (or the pose animation), the wait bubble, the alert icon,
     * and finally the held items at the sprite's hand anchors.
     */
    private void drawCashier(Graphics g)
    {
        int index = pickFrameIndex();
        Frame seatSprite = cashierSprites[index];
        int x = (walkTween[4] + scrollX) >> 8;
        int y = toScreenY(walkTween[5] + scrollY);
        characterShadow.draw(g, x, y);

        // The pose frame is picked by the number of held items; each paint restarts its animation
        // and moves it to poseTimer.
        if( poseTimer >= 0)
        {
            seatSprite = poseFrames[countHeldItems()];
            seatSprite.setAnimation( 0, 1, false );
            seatSprite.update( poseTimer );
        }

        seatSprite.draw(g, x, y);

        // Wait timer
        if( patience < 60)
        {
            // The bubble sits above and right of the cashier. The white rectangle fills bubbleA's
            // anchor-0 area under the animated waitPlate.
            int by = y - (cashierSprites[0].bounds[3] * 3) / 3;
            int bx = x + (cashierSprites[0].bounds[2] * 3) / 2;

            bubbleA.draw(g, bx, by);
            g.setColor(255, 255, 255);
            g.fillRect(bx + bubbleA.getAnchor(0, 2), by + bubbleA.getAnchor(0, 3), bubbleA.getAnchor(0, 4), bubbleA.getAnchor(0, 5));
            waitPlate.drawAnimated(g, bx, by, phaseTimer);
        }
        int seatedIndex;
        // The alert shows while a paused customer sits at a seat in state 4.
        if((seatedIndex = findPausedCustomer()) != -1 && customers[seatedIndex].state == 4)
        {
            int by = y - (cashierSprites[0].bounds[3] * 3) / 3;
            int bx = x + (cashierSprites[0].bounds[2] * 3) / 2;
            alertIcon.draw(g, bx, by);
        }

        if(!leftHand.hasItem() && !rightHand.hasItem())
            return;

        // Two items use anchors 0 and 1. A single item uses anchor 0, whichever hand holds it.
        if(leftHand.hasItem() && rightHand.hasItem())
        {
            leftHand.draw(g, x + seatSprite.getAnchor(0, 2), y + seatSprite.getAnchor(0, 3));
            rightHand.draw(g, x + seatSprite.getAnchor(1, 2), y + seatSprite.getAnchor(1, 3));
        } else
        if(leftHand.hasItem())
            leftHand.draw(g, x + seatSprite.getAnchor(0, 2), y + seatSprite.getAnchor(0, 3));
        else
        if(rightHand.hasItem())
            rightHand.draw(g, x + seatSprite.getAnchor(0, 2), y + seatSprite.getAnchor(0, 3));
    }

    /**
     * Tiles the frame across [i, i + k) on row j. The step is anchor 0 field 4, or the frame width
     * when that is not positive; the clip trims the last tile and is then reset to the full
     * screen.
     */
    public static void drawTiled(Graphics g, Frame frame, int i, int j, int k)
    {
        short l = frame.getAnchor(0, 4);

        if(l <= 0)
            l = frame.bounds[2];

        g.setClip(i, 0, k, Device.getHeight() );
        for(int i1 = i; i1 < i + k; i1 += l)
            frame.draw(g, i1, j);

        g.setClip(0, 0, Device.getWidth(), Device.getHeight() );
    }

    /**
     * The label is left-aligned 5 pixels in, the number is right-aligned at the right edge (align
     * 8), and an arrow sits 5 digit widths left of that edge.
     */
    private void drawPanel(Graphics g, String text, int i, int j, int k, int l, Object[] obj, Frame frame)
    {
        Widget.drawText(obj, g, text, j + 5, k + (Widget.getLineHeight(obj) >> 1), 36);
        drawNumber(g, frame, i, j + l, k + (frame.bounds[3] >> 1), 8);
        arrowIcon.draw(g, (j + l) - 5 * frame.bounds[2] - arrowIcon.bounds[2] / 2, k);
    }

    /**
     * Counts the decimal digits, then draws with no roll. Example: 4507 steps j1 through 1, 10,
     * 100 and 1000, giving 4 digits; 0 gives 1 digit.
     */
    public static int drawNumber(Graphics g, Frame frame, int i, int j, int k, int l)
    {
        int i1 = 1;
        for(int j1 = 1; j1 * 10 <= i; i1++)
            j1 *= 10;

        return drawDigits(g, frame, i, -1, i1, j, k, 0, l);
    }

    /**
     * Draws num using maxDigits digits, or its natural length when maxDigits is negative. i1 is
     * the value being rolled toward (-1 for none) and k1 the roll offset; align bit 1 centres and
     * bit 8 right-aligns. Returns the x after the last digit, the left edge when right-aligned, or
     * x unchanged when num is negative.
     */
    private static int drawDigits(Graphics g, Frame frame, int num, int i1, int maxDigits, int x, int y, int k1, int align)
    {
        if (num < 0)
            return x;

        frame.setFrame(0);

        int charWidth = frame.bounds[2];
        int totalWidth = charWidth * maxDigits;
        int startX = -1;

        // Adjust x based on alignment (Center or Right)
        if ((align & 1) != 0) {
            // Centring moves the start left by half the digits' total width.
            x -= totalWidth >> 1;
        } else if ((align & 8) != 0) {
            startX = x -= totalWidth;
        }

        int charHeight = frame.bounds[3];
        int divisor = 1;

        // divisor starts at the place value of the first digit. Example: maxDigits 4 gives 1000,
        // and the natural length of 4507 also gives 1000.
        if (maxDigits >= 0) {
            while (--maxDigits > 0) {
                divisor *= 10;
            }
        } else {
            while (divisor * 10 <= num) {
                divisor *= 10;
            }
        }

        // The clip is one character high and ends at y, so rolled digits are cut off at its edges.
        g.setClip(0, y - charHeight, DCSweet.screenWidth, charHeight);

        // Digits roll once the first changed digit is reached
        int xOffset = 0;

        // From the first place where num and i1 differ, that digit and every later one is drawn k1
        // higher, with a second copy one character height lower. Example: rolling 120 toward 150
        // moves the tens and units but not the hundreds.
        while (divisor != 0) {
            int digit = num / divisor;
            int prevDigit = i1 / divisor;
            int animOffset;

            if (i1 == -1) {
                frame.setFrame(digit);
                frame.draw(g, x, y);
            } else {
                if (digit != prevDigit) {
                    xOffset = 1;
                }
                animOffset = xOffset != 0 ? k1 : 0;

                frame.setFrame(digit);
                frame.draw(g, x, y - animOffset);

                if (xOffset != 0) {
                    frame.setFrame(digit);
                    frame.draw(g, x, (y + charHeight) - k1);
                }
            }

            x += charWidth;
            // Strips the drawn digit from both values so the next place can be read.
            num -= digit * divisor;
            i1 -= prevDigit * divisor;
            divisor /= 10;
        }

        g.setClip(0, 0, DCSweet.screenWidth, DCSweet.screenHeight);

        if (startX == -1) {
            return x;
        }
        return startX;
    }

    /**
     * Sets soft keys by priority. Nothing is set while levelScreen runs. A popup gets keys 23 and
     * 13 on a failed summary and key 1 otherwise; then the task shows its own keys; otherwise key
     * 14 skips a running script on non-zero levels, and key 9 is always set.
     */
    public final void handleSoftKeys()
    {
        if( levelScreen != null )
            return;

        Device.clearSoftKeys();
        if( popup != null )
        {
            if( phase == 3 && !isRichEnough())
            {
                Device.setSoftKey( 23, 0 );
                Device.setSoftKey( 13, 0 );
                return;
            }
            Device.setSoftKey( 1, 0 );
            return;
        }
        if( activeTask != null)
        {
            activeTask.showSoftKeys();
            return;
        }

        if( scenarioIndex != -1 && popup == null && ( (int[])gameData[ 1 ] )[ 5 ] != 0 )
            Device.setSoftKey( 14, 0 );
        Device.setSoftKey( 9, 0 );
    }

    /**
     * Starts the cashier toward the next queued station. It does nothing while a task is open, a
     * move is in progress or the pickup pose plays. Seats walk to table frames 5 to 8, and
     * stations to their actor's walking frame.
     */
    private void processQueuedAction()
    {
        if( activeTask != null || pendingAction == 1 )
            return;
        if( poseTimer >= 0)
            return;

        if(!DCSweet.messages.isEmpty())
        {
            // The head message is removed before routing, so each message is used only once.
            currentAction = (Integer)DCSweet.messages.elementAt(0);
            DCSweet.messages.removeElementAt(0);

            Integer id;
            int frameIndex;
            if(currentAction >= 12 && currentAction <= 15)
            {
                id = tableKey;
                // Seats 12 to 15 map to table frames 5 to 8.
                frameIndex = 5 + currentAction - 12;
            } else
            {
                id = pickStationKey(currentAction);
                frameIndex = pickStationFrame(currentAction);
            }

            int x2 = stationX( id, frameIndex);
            int y2 = stationY( id, frameIndex);
            int x1 = walkTween[4];
            int y1 = walkTween[5];

            // Route around the counter when the straight path crosses it
            boolean flag5 = crossesVertical(x1, y1, x2, y2, counterLeft, counterTop, counterBottom);
            boolean flag6 = crossesVertical(x1, y1, x2, y2, counterRight, counterTop, counterBottom);
            boolean flag7 = crossesHorizontal(x1, y1, x2, y2, counterLeft, counterRight, counterTop);
            boolean flag8 = crossesHorizontal(x1, y1, x2, y2, counterLeft, counterRight, counterBottom);
            // Counts how many counter edges the straight path crosses. A detour is built only when
            // actor 5 is enabled and exactly two edges are crossed; otherwise the cashier walks
            // straight.
            int k2 = (flag5 ? 1 : 0) + (flag6 ? 1 : 0) + (flag7 ? 1 : 0) + (flag8 ? 1 : 0);
            int i2 = 0;

            if( actors[ 5 ].isEnabled() && k2 == 2)
            {
                // When two adjacent edges are crossed, one corner is used: the point where those
                // edges meet. Example: crossing the left and top edges routes via (counterLeft,
                // counterTop).
                if( flag5 && flag7 )
                {
                    routeTargets[ i2++ ] = counterLeft;
                    routeTargets[ i2++ ] = counterTop;
                } else
                if( flag5 && flag8 )
                {
                    routeTargets[ i2++ ] = counterLeft;
                    routeTargets[ i2++ ] = counterBottom;
                } else
                if( flag6 && flag7 )
                {
                    routeTargets[ i2++ ] = counterRight;
                    routeTargets[ i2++ ] = counterTop;
                } else
                if( flag6 && flag8 )
                {
                    routeTargets[ i2++ ] = counterRight;
                    routeTargets[ i2++ ] = counterBottom;
                } else
                if( flag5 && flag6 )
                {
                    // When the left and right edges are crossed, the route goes along the top or
                    // the bottom, whichever gives the shorter sum of Hud.distance legs. It enters
                    // at the edge nearer the start, and a tie picks the top.
                    int l3 = x1 <= counterLeft ? counterLeft : counterRight;
                    int j3 = x1 <= counterLeft ? counterRight : counterLeft;
                    int i1 = Hud.distance(x1, l3, y1, counterTop) + Hud.distance(l3, j3, counterTop, counterTop) + Hud.distance(j3, x2, counterTop, y2);
                    int j1 = Hud.distance(x1, l3, y1, counterBottom) + Hud.distance(l3, j3, counterBottom, counterBottom) + Hud.distance(j3, x2, counterBottom, y2);
                    int k3 = i1 > j1 ? counterBottom : counterTop;
                    routeTargets[ i2++ ] = l3;
                    routeTargets[ i2++ ] = k3;
                    routeTargets[ i2++ ] = j3;
                    routeTargets[ i2++ ] = k3;
                } else
                if( flag7 && flag8 )
                {
                    // When the top and bottom edges are crossed, the same choice is made between
                    // the left and right sides; a tie picks the left.
                    int i4 = y1 <= counterTop ? counterTop : counterBottom;
                    int l2 = y1 <= counterTop ? counterBottom : counterTop;
                    int k4 = Hud.distance(x1, counterLeft, y1, i4) + Hud.distance(counterLeft, counterLeft, i4, l2) + Hud.distance(counterLeft, x2, l2, y2);
                    int l4 = Hud.distance(x1, counterRight, y1, i4) + Hud.distance(counterRight, counterRight, i4, l2) + Hud.distance(counterRight, x2, l2, y2);
                    int i5 = k4 > l4 ? counterRight : counterLeft;
                    routeTargets[ i2++ ] = i5;
                    routeTargets[ i2++ ] = i4;
                    routeTargets[ i2++ ] = i5;
                    routeTargets[ i2++ ] = l2;
                }
            } else
            {
                String s = "Warning: Wrong number of intersections " + k2;
            }
            // The destination and the -1 terminator follow any corners.
            routeTargets[ i2++ ] = x2;
            routeTargets[ i2++ ] = y2;
            routeTargets[ i2 ] = -1;

            // The walk to pair 0 starts now, and updateCursor reads pairs from offset 2 on each
            // arrival.
            routeIndex = 2;
            setTween(walkTween, routeTargets[ 0 ], routeTargets[ 1 ], walkSpeed );

            pendingAction = 1;
        }
    }

    /**
     * Centres the screen on focusTween's current point, then clamps each offset between (screen
     * size - table size) and 0. Example in pixels: screen 240, table 480 and focus 400 give 120 -
     * 400 = -280, which is clamped to -240.
     */
    private void updateCamera()
    {
        scrollY = 0;
        int dx = ( DCSweet.screenWidth << 8) - (tableFrame.bounds[2] << 8);
        int dy = ( DCSweet.screenHeight << 8) - (tableFrame.bounds[3] << 8);
        scrollX = ((DCSweet.screenWidth << 8) >> 1) - focusTween[4];
        scrollX = Math.max(Math.min(0, scrollX), dx);
        scrollY = ((DCSweet.screenHeight << 8) >> 1) - focusTween[5];
        scrollY = Math.max(Math.min(0, scrollY), dy);
    }

    /**
     * Returns result each frame. The early returns decide what runs: a popup freezes play, a
     * script runs a reduced loop, and only free play counts down the day and spawns customers.
     */
    public final int update(int i)
    {
        super.update(i);
        particleField.update(i);

        // In phase 3, phaseTimer drives the summary reveal. Once keyEvent sets it to
        // Integer.MAX_VALUE, a passed day returns 101.
        if(phase == 3)
        {
            if( phaseTimer != Integer.MAX_VALUE )
                phaseTimer += i;
            if( isRichEnough())
            {
                meterLeftA.update(i);
                meterMidA.update(i);
                meterRightA.update(i);
                if(phaseTimer == Integer.MAX_VALUE)
                    result = 101;
            }
        }

        // While a popup exists, only the popup, the soft keys and the score roll advance. When the
        // popup reports state 0 it is dropped and the script moves on.
        if( popup != null )
        {
            popup.update(i);
            if( popup.getState() == 0 )
            {
                popup = null;
                advanceScript( 1 );
            }
            handleSoftKeys();
            updateScore(i);
            return result;
        }

        // Keeps the hint bubble animating while a script waits for an action.
        if( awaitedAction != -1 )
            phaseTimer += i;

        // A return of -2 ends levelScreen: the window scene goes back to mode 4, and a running
        // script advances with pendingEvent cleared.
        if(levelScreen != null && levelScreen.update( i ) == -2)
        {
            levelScreen = null;
            ( (GameScene) actors[ 4 ] ).setMode( 4 );
            if( scenarioIndex != -1 )
            {
                advanceScript( 1 );
                pendingEvent = -1;
            }
        }

        // While a script runs, no messages are taken, no customers spawn and the day clock stops.
        if( scenarioIndex != -1 )
        {
            updateCursor(i);
            updateHint(i);
            updateActors(i);
            updateCustomers(i);
            updateScript(i);
            hudBar.update( i );
            updateCamera();
            handleSoftKeys();
            return result;
        }

        // The story card is shown first. Only after it has been consumed does a later update run
        // the intro, so the two never appear together.
        if(storyEvent != -1)
        {
            int cardX = (Device.getWidth() << 3) / 10;
            int cardY = Device.getHeight() * 50 / 100;

            int[] datArray = LevelData.unitStats[LevelData.events[3 * storyEvent + 1] - 10000];

            // The card's values come from unitStats for the event type minus 10000 and from the
            // event's text id.
            popup = new Cursor(cardX, cardY, 2, -1, 242, datArray[7],
                    LevelData.events[3 * storyEvent + 2], datArray[8], 0);
            popup.setDelay( 0 );
            popup.start();
            storyEvent = -1;
        } else
        if(!introShown)
        {
            // The intro runs once: new backdrop, time bar slides in, banner 1 starts.
            backgroundSprite = Effects.load(458762);
            floorSprite = Effects.load(458764);
            introShown = true;
            timeBarSlide = 1;
            startBanner( 1 );
        }

        // The queue is not updated while a task is open, so no new station is enqueued then.
        if( activeTask == null )
            updateOrderQueue(i);
        cursorSprite.update(i);
        // Once time is up, the day ends when no customer (window included) is active, no banner
        // plays, and either the HUD bar is idle or a rush is running.
        if(dayTime <= 0)
        {
            dayTime = 0;
            if(!hasActiveCustomer(true) && (hudBar.isIdle() || alarmTimer != -1) && bannerState == -1)
                startDay();
        } else
        if( ((int[])gameData[1])[5] != 0 && levelScreen == null && !isBusy() && ( dayTime -= i ) <= 0 )
        {
            // Time runs only on non-zero levels, with no levelScreen and no quiz task. On the
            // frame it reaches 0, the backdrop is restored, the time bar slides out and banner 2
            // starts.
            backgroundSprite = Effects.load(458757);
            floorSprite = Effects.load(458769);
            timeBarSlide = -500;
            startBanner( 2 );
        }

        // A return of 2 flips the wave frame and shows it.
        int l2 = hudBar.update(i);
        if(l2 == 2)
        {
            waveIndex = (waveIndex + 1) % 2;
            waveTimer = 0;
        }

        // Free-play order: actors (which may start window spawns), the next queued move, walking
        // and arrival actions, customers, table spawns, then highlights and camera target.
        if(!isBusy())
        {
            updateActors(i);
            processQueuedAction();
            updateCursor(i);
            updateCustomers(i);
            updateSpawns(i);
            updateHint(i);
        }

        int l3;
        // handleTick returns -1 while the task runs. Any other value ends it, and 9999 ends it
        // without applying a result.
        if(activeTask != null && (l3 = activeTask.handleTick(i)) != -1)
        {
            if( l3 != 9999 )
            {
                switch (activeTask.kind)
                {
                    case 0:
                    {
                        // Pour result: the poured item goes onto station 7. The first hand that
                        // can pour and matches the poured kind is emptied, and it receives the
                        // item the station was holding if that station was ready (state 4).
                        ActionQueue poured = ((SpriteSet) activeTask).getPayload();
                        ActorSprite pourStation = (ActorSprite) actors[7];
                        ActionQueue ret = null;
                        if (pourStation.getState() == 4)
                            ret = pourStation.takePendingMove();
                        pourStation.setPendingMove(poured);
                        EventLogger.getInstance().log(16);
                        if (leftHand.takesPour() && leftHand.getKind() == poured.getKind())
                        {
                            leftHand.clear();
                            if (ret != null)
                                leftHand.copyFrom(ret);
                            break;
                        }
                        if (rightHand.takesPour() && rightHand.getKind() == poured.getKind())
                        {
                            rightHand.clear();
                            if (ret != null)
                                rightHand.copyFrom(ret);
                        }
                        break;
                    }

                    case 1:
                    {
                        // Pull result: the same exchange, with station 6.
                        ActionQueue transferSource = ((PullTask) activeTask).getPayload();
                        ActorSprite srvHook = (ActorSprite) actors[6];
                        ActionQueue ret = null;

                        if (srvHook.getState() == 4)
                            ret = srvHook.takePendingMove();
                        srvHook.setPendingMove(transferSource);
                        EventLogger.getInstance().log(15);
                        if (leftHand.takesPull() && leftHand.getKind() == transferSource.getKind())
                        {
                            leftHand.clear();
                            if (ret != null)
                                leftHand.copyFrom(ret);
                            break;
                        }
                        if (rightHand.takesPull() && rightHand.getKind() == transferSource.getKind())
                        {
                            rightHand.clear();
                            if (ret != null)
                                rightHand.copyFrom(ret);
                        }
                        break;
                    }

                    case 2:
                    {
                        // Quiz or stage result: the window scene returns to mode 4. A result of 0
                        // awards LevelData.quizzes[k][2] points, where k is the last scripted
                        // spawn minus 100, with coins flying from the tray.
                        GameScene ll;
                        (ll = (GameScene) actors[4]).setMode(4);
                        if(l3 == 0)
                        {
                            int k2 = scriptedSpawns[spawnIndex - 1] - 100;
                            int itemCost = LevelData.quizzes[k2][2];
                            EventLogger.getInstance().logEvent(k2 + 28);
                            addScore(itemCost);
                            ll.pool.spawnPopup(hudBar, itemCost, 1);
                            ll.pool.spawnCoins(hudBar, 10, trayAnchor.bounds[0] + 3, (trayAnchor.bounds[1] + 4) - (trayAnchor.bounds[3] / 2) );
                        }
                        break;
                    }

                    case 4:
                    {
                        // The oven is given move 3 plus the task's value.
                        Oven ln = (Oven) actors[2];
                        ln.queueMove( 3 + activeTask.getValue() );
                        break;
                    }

                    case 6:
                    case 9:
                    case 10:
                    {
                        // Choice lists of kinds 6, 9 and 10 belong to actors 1, 9 and 10. The
                        // chosen kind is queued on that actor, and a script waiting for action 11
                        // is satisfied.
                        int i2;
                        switch(activeTask.kind)
                        {
                            case 9:
                                i2 = 9;
                                break;
                            case 10:
                                i2 = 10;
                                break;
                            default:
                                i2 = 1;
                                break;
                        }

                        int r = ((ChoiceList)activeTask).getPayload().getKind();
                        ((ActorSprite) actors[i2]).queueMove( r );
                        tryConsumeAction( 11 );
                        break;
                    }

                    case 7:
                    {
                        ActionQueue sel;
                        // Discard choice: clears whichever hand holds the chosen item, checking
                        // the left hand first.
                        if((sel = ((ChoiceList)activeTask).getPayload()).sameItemAs(leftHand))
                        {
                            useBasketAction();
                            leftHand.clear();
                            break;
                        }
                        if(sel.sameItemAs(rightHand))
                        {
                            useBasketAction();
                            rightHand.clear();
                        }
                        break;
                    }

                    case 8:
                    {
                        // Register choice: swaps the chosen hand with the register slot.
                        Register lm = (Register) actors[5];
                        ActionQueue hand;
                        if ((hand = ((ChoiceList)activeTask).getPayload()).sameItemAs(leftHand))
                        {
                            transferToRegister(leftHand, lm);
                            break;
                        }
                        if (hand.sameItemAs(rightHand))
                            transferToRegister(rightHand, lm);
                        break;
                    }

                    case 11:
                        // Serve choice: a patience item serves the pending customer; any other
                        // item is tried as that customer's payment.
                        if( ((ChoiceList) activeTask).getPayload().isPatienceItem())
                        {
                            serveCustomer(pendingCustomer);
                            break;
                        }
                        tryCollectPayment(pendingCustomer);
                        break;

                    default:
                        break;
                }
            }
            // Clearing pendingAction lets the next queued move start.
            activeTask = null;
            pendingAction = 0;
        }

        updateScore(i);

        // Banner state machine. For kind 0 the total time is waitLimit + 300 + badge animation +
        // 2500 + badge animation + 300 + 500 ms.
        if( bannerState >= 0)
        {
            int j3 = i;
            bannerTimer += j3;
            switch( bannerState )
            {
                default:
                    break;
                case 0:
                    if( bannerTimer >= waitLimit )
                    {
                        bannerTimer = 0;
                        bannerState++;
                    }
                    break;

                case 1:
                    if( bannerTimer >= 300 )
                    {
                        // The badge animations restart before state 2 plays them. Kinds 1 and 2
                        // jump straight to the scrolling text.
                        goalBadgeIn.setAnimation( 0, 1, true );
                        expertBadgeIn.setAnimation( 0, 1, true );
                        if( bannerKind == 0 )
                        {
                            bannerState++;
                            break;
                        }
                        bannerTimer = 0;
                        bannerState = 3;
                    }
                    break;

                case 2:
                    goalBadgeIn.update( j3 );
                    expertBadgeIn.update( j3 );
                    // State 2 ends when the badge matching the current score finishes its
                    // animation.
                    if( score < LevelData.prices[((int[])gameData[ 1 ])[ 5 ]]
                        ? goalBadgeIn.isDone()
                        : expertBadgeIn.isDone() )
                    {
                        bannerTimer = 0;
                        bannerState++;
                    }
                    break;

                case 3:
                    if( bannerTimer >= 2500 )
                    {
                        bannerTimer = 0;
                        goalBadgeOut.setAnimation( 0, 1, true );
                        expertBadgeOut.setAnimation( 0, 1, true );
                        if( bannerKind == 0 )
                        {
                            bannerState++;
                            break;
                        }
                        bannerTimer = 0;
                        bannerState = 5;
                    }
                    break;

                case 4:
                    goalBadgeOut.update( j3 );
                    expertBadgeOut.update( j3 );
                    if( score < LevelData.prices[((int[])gameData[ 1 ])[ 5 ]]
                         && goalBadgeOut.isDone()
                            || expertBadgeOut.isDone() )
                    {
                        bannerTimer = 0;
                        bannerState++;
                    }
                    break;

                case 5:
                    if( bannerTimer >= 300 )
                    {
                        bannerTimer = 0;
                        if( bannerKind == 0 )
                        {
                            bannerState++;
                            break;
                        }
                        // Setting lastScore to 0 makes paint measure the HUD again, unless the
                        // score is also 0.
                        lastScore = 0;
                        bannerState = -1;
                    }
                    break;

                case 6:
                    if( bannerTimer >= 500 )
                    {
                        lastScore = 0;
                        bannerState = -1;
                    }
                    break;
            }
        }
        updateCamera();
        handleSoftKeys();
        return result;
    }

    /**
     * For each customer each frame: animate it, set its flashing flag, maybe pause it, and charge
     * the score if it left. Then the special customer is handled, then the post-day countdown.
     */
    private void updateCustomers(int delta)
    {
        for( int i = 0; i < customers.length; i++ )
        {
            customers[i].update(delta, hudBar);

            Character lo = customers[ i ];
            // A seat customer in state 3 flashes while either hand holds its order.
            lo.flashing = false;
            if( lo.state == 3 )
            {
                if( leftHand.hasItem() && leftHand.sameItemAs( lo.order ) )
                    lo.flashing = true;
                if( rightHand.hasItem() && rightHand.sameItemAs( lo.order ) )
                    lo.flashing = true;
            }

            // Randomly send a waiting customer away
            if( spawnBudget > 0 && findPausedCustomer() == -1 )
            {
                // Only one customer is paused at a time, and only while spawnBudget lasts. The
                // test runs on the frame a state-4 customer's timer drops through 6000, and passes
                // when Hud.random() modulo max(1, remaining rows * 3 / 2) is at most spawnBudget.
                // Example: 8 rows left and budget 2 give a modulus of 12, so values 0 to 2 pass.
                Character o = customers[ i ];
                int remainingRows = rowCount - rowIndex;

                boolean createdOrder;
                if (!o.isAtWindow() && !o.paused && o.lightTimer <= 0 && o.state == 4 && o.timer > 6000 && (o.timer - delta) <= 6000
                        && Hud.random() % Math.max(1, remainingRows * 3 / 2) <= spawnBudget)
                {
                    Device.playClick();
                    o.paused = true;
                    o.mainSprite = Effects.load( 589841 );
                    o.lightTimer = 1;
                    o.warnTimer = 0;
                    createdOrder = true;
                }
                else
                {
                    createdOrder = false;
                }

                if (createdOrder)
                {
                    spawnBudget--;
                }
            }

            // dead is read and cleared on the same frame, so the penalty applies once.
            Character leaving = customers[i];
            boolean markDead = leaving.dead;
            leaving.dead = false;
            if(markDead)
            {
                // The penalty is unitStats[stage][6], capped at the current score. Example: score
                // 30 and penalty 50 give -20, so the penalty is cut to 30, the score is set to 0,
                // and the HUD shows -30.
                int threshold = LevelData.unitStats[customers[i].stage][6];
                if((score -= threshold) < 0)
                {
                    threshold += score;
                    score = 0;
                }
                if(threshold > 0)
                {
                    Character lost = customers[i];
                    int xx = scrollX >> 8;
                    Frame frame;
                    // The popup x is the seat's table anchor, or further right if the sprite's
                    // left bound minus the camera offset is larger.
                    short anchorX = (frame = Effects.load( 327794 )).getAnchor(9 + lost.type, 2);

                    hudBar.spawn(9, Math.max(-xx + lost.currentSprite.bounds[0], anchorX),
                            frame.getAnchor(9 + lost.type, 3), -threshold);
                }
            }
        }

        if( specialCustomer != null )
        {
            int lastState = specialCustomer.state;
            specialCustomer.update(delta, hudBar);
            // A change from state 6 to 1 earns 100 points.
            if(lastState == 6 && specialCustomer.state == 1)
            {
                addScore(100);
                specialCustomer.spawnPopup(hudBar, 100, 1);
            }
            // At state 7, the paused customer on the followed seat is finished and removed, once.
            // If that customer stops being paused first, the special customer is sent to state 7.
            if(specialCustomer.state == 7)
            {
                Character lo;
                if((lo = customers[specialCustomer.type]).paused && !lo.finished)
                {
                    lo.finished = true;
                    lo.die();
                }
            } else
            if(!customers[specialCustomer.type].paused)
            {
                specialCustomer.setState(7);
            }
            if(specialCustomer.state == 0)
                specialCustomer = null;
        }

        // After time runs out with nothing else on screen, postDayTimer starts once no active
        // customer is outside state 4. From then on it counts regardless: popup 195 opens at 10 s
        // if that still holds, and the day ends at 20 s.
        if(dayTime <= 0 && bannerState == -1 && activeTask == null && levelScreen == null)
        {
            if(postDayTimer >= 0)
            {
                if(postDayTimer < 10000 && postDayTimer + delta >= 10000 && !hasEatingCustomer(true))
                    openPopup(195);
                else
                if(postDayTimer < 20000 && postDayTimer + delta >= 20000)
                    startDay();
                postDayTimer += delta;
                return;
            }
            if(!hasEatingCustomer(true))
                postDayTimer = 0;
        }
    }

    /**
     * Animates the cashier, runs the pose and rush timers, picks the walking speed and steps the
     * walk tween. On each arrival it either heads for the next route point or performs the queued
     * action.
     */
    private void updateCursor(int mseconds)
    {
        cashierSprites[pickFrameIndex()].update(mseconds);
        // The pose ends after poseFrames[0]'s duration.
        if( poseTimer >= 0)
        {
            poseTimer += mseconds;
            if( poseTimer >= poseFrames[ 0 ].getDuration() )
                poseTimer = -1;
        }

        if( alarmTimer >= 0 )
        {
            alarmTimer -= mseconds;
            alarmTick += mseconds;
            // Every 200 ms of rush, a type-15 HUD effect spawns at the cashier with a random
            // value.
            if( alarmTick >= 200 )
            {
                alarmTick = 0;
                int y = (walkTween[5] >> 8) - cashierSprites[0].bounds[3] / 2;
                int value = Hud.random() % 8;
                hudBar.spawn(15, walkTween[4] >> 8, y, value);
            }
            if( alarmTimer < 0 )
                alarmTimer = -1;
        }

        idleTime += mseconds;
        // Speed rules: 175 during a rush, 132 at patience 50 or more, 80 below that. The new
        // walkSpeed applies from the next setTween.
        int speed = alarmTimer >= 0 ? 175 : patience >= 50 ? 132 : 80;
        for( int i = 0; i < actors.length; i++ )
            if( actors[i].isEnabled() )
                actors[i].setRushing( alarmTimer >= 0 );
        walkSpeed = speed << 8;

        if( stepTween( walkTween, mseconds ) )
        {
            // A -1 at routeIndex means the final point has been reached.
            if( routeTargets[routeIndex] == -1 )
            {
                // A script step 16 (walk) finishes on arrival instead of running a station action.
                if( scenarioIndex != -1 && LevelData.branches[scenarioIndex][scenarioStep] == 16 )
                    advanceScript(1);
                else if( activeTask == null && pendingAction == 1 )
                {
                    // pendingAction is cleared before acting, so an action that opens a task
                    // leaves it at 0.
                    pendingAction = 0;
                    // Arrived at the target: perform its action
                    if( currentAction >= 12 && currentAction <= 15 )
                        visitCustomer( currentAction - 12 );
                    else
                    {
                        switch( currentAction )
                        {
                            case 0:
                            {
                                ActorSprite station;
                                // Station 0: when idle (state 0) it starts with item 10; when
                                // ready (state 4) its item is taken, the pose plays, the event is
                                // logged and patience is restored to 100.
                                switch( (station = (ActorSprite) actors[0]).getState() )
                                {
                                    case 0:
                                        station.setPendingMove( new ActionQueue(10, -1, -1) );
                                        break;
                                    case 4:
                                        station.takePendingMove();
                                        poseTimer = 0;
                                        EventLogger.getInstance().log(14);
                                        patience = 100;
                                        break;
                                    default:
                                        break;
                                }
                                break;
                            }
                            case 1:
                            case 9:
                            case 10:
                            {
                                // The action is blocked if a script awaits anything other than
                                // action 8 or 11; the station flashes instead.
                                if( !tryConsumeAction(8) && awaitedAction != 11 )
                                {
                                    actors[1].flashBlocked();
                                    break;
                                }
                                int actorIndex;
                                int taskKind;
                                switch( currentAction )
                                {
                                    case 9:
                                        actorIndex = 9;
                                        taskKind = 9;
                                        break;
                                    case 10:
                                        actorIndex = 10;
                                        taskKind = 10;
                                        break;
                                    default:
                                        actorIndex = 1;
                                        taskKind = 6;
                                        break;
                                }
                                ActorSprite station;
                                // An idle station opens a choice of three kinds with the middle
                                // one selected. A ready station gives its product to a free hand.
                                if( (station = (ActorSprite) actors[actorIndex]).getState() == 0 )
                                {
                                    ActionQueue[] choices = { new ActionQueue(2, -1, -1), new ActionQueue(0, -1, -1), new ActionQueue(1, -1, -1) };
                                    activeTask = new ChoiceList(taskKind);
                                    ((ChoiceList) activeTask).setEntries(choices);
                                    ((ChoiceList) activeTask).selected = 1;
                                    break;
                                }
                                if( station.getState() == 4 && (!leftHand.hasItem() || !rightHand.hasItem()) )
                                {
                                    // The free hand is the right one whenever the left already
                                    // holds an item.
                                    ActionQueue hand = leftHand.hasItem() ? rightHand : leftHand;
                                    ActionQueue taken;
                                    if( (taken = station.takePendingMove()) != null && taken.hasItem() )
                                        hand.copyFrom(taken);
                                }
                                break;
                            }
                            case 2:
                            {
                                Oven oven;
                                // Oven: nothing happens while it is busy (state 1). When ready, it
                                // gives its item to a free hand; otherwise a CookTask starts for
                                // the seats and for the window customer, unless that customer is
                                // in state 3.
                                if( (oven = (Oven) actors[2]).getState() != 1 )
                                {
                                    if( oven.getState() == 4 )
                                    {
                                        if( leftHand.hasItem() && rightHand.hasItem() )
                                            break;
                                        ActionQueue hand = leftHand.hasItem() ? rightHand : leftHand;
                                        ActionQueue taken;
                                        if( (taken = oven.takePendingMove()) != null && taken.hasItem() )
                                            hand.copyFrom(taken);
                                        break;
                                    }
                                    Character windowCustomer = null;
                                    GameScene scene;
                                    if( (scene = (GameScene) actors[4]) != null )
                                    {
                                        if( (windowCustomer = scene.pool).state == 3 )
                                            windowCustomer = null;
                                    }
                                    activeTask = new CookTask(((int[]) gameData[1])[3], customers, windowCustomer);
                                }
                                break;
                            }
                            case 3:
                            {
                                // Discarding waits on a script that expects action 18.
                                if( !tryConsumeAction(18) )
                                {
                                    actors[8].flashBlocked();
                                    break;
                                }
                                // On level 0, discarding skips items of kind 0, trying the left
                                // hand and then the right.
                                if( ((int[]) gameData[1])[5] == 0 )
                                {
                                    if( leftHand.hasItem() && leftHand.getKind() != 0 )
                                    {
                                        useBasketAction();
                                        leftHand.clear();
                                        break;
                                    }
                                    if( rightHand.hasItem() && rightHand.getKind() != 0 )
                                    {
                                        useBasketAction();
                                        rightHand.clear();
                                    }
                                    break;
                                }
                                // With two different items, the player is asked which to drop;
                                // otherwise the left item goes first, then the right.
                                if( leftHand.hasItem() && rightHand.hasItem() && !leftHand.sameItemAs(rightHand) )
                                {
                                    activeTask = new ChoiceList(7);
                                    ((ChoiceList) activeTask).setEntries(new ActionQueue[]{ leftHand, rightHand });
                                    break;
                                }
                                if( leftHand.hasItem() )
                                {
                                    useBasketAction();
                                    leftHand.clear();
                                    break;
                                }
                                if( rightHand.hasItem() )
                                {
                                    useBasketAction();
                                    rightHand.clear();
                                }
                                break;
                            }
                            case 4:
                            {
                                ActorSprite station;
                                // Station 7: if it is ready and both hands are full, the pour task
                                // starts instead of a pickup; if it is ready with a hand free, its
                                // item is taken; in any other state except busy (1), the task
                                // starts if a hand can pour.
                                if( (station = (ActorSprite) actors[7]).getState() == 4 )
                                {
                                    if( leftHand.hasItem() && rightHand.hasItem() )
                                    {
                                        startPourTask();
                                        break;
                                    }
                                    ActionQueue hand = leftHand.hasItem() ? rightHand : leftHand;
                                    ActionQueue taken;
                                    if( (taken = station.takePendingMove()) != null && taken.hasItem() )
                                        hand.copyFrom(taken);
                                    break;
                                }
                                if( station.getState() != 1 )
                                    startPourTask();
                                break;
                            }
                            case 5:
                            {
                                ActorSprite station;
                                // Station 6 follows the same rules, using the pull task.
                                if( (station = (ActorSprite) actors[6]).getState() == 4 )
                                {
                                    if( leftHand.hasItem() && rightHand.hasItem() )
                                    {
                                        startPullTask();
                                        break;
                                    }
                                    ActionQueue hand = leftHand.hasItem() ? rightHand : leftHand;
                                    ActionQueue taken;
                                    if( (taken = station.takePendingMove()) != null && taken.hasItem() )
                                        hand.copyFrom(taken);
                                    break;
                                }
                                if( station.getState() != 1 )
                                    startPullTask();
                                break;
                            }
                            case 6:
                            {
                                ActorSprite station;
                                // Station 3 works like station 0 with item 9, but without the pose
                                // or the patience refill.
                                switch( (station = (ActorSprite) actors[3]).getState() )
                                {
                                    case 0:
                                        station.setPendingMove( new ActionQueue(9, -1, -1) );
                                        break;
                                    case 4:
                                        if( leftHand.hasItem() && rightHand.hasItem() )
                                            break;
                                        (leftHand.hasItem() ? rightHand : leftHand).copyFrom( station.takePendingMove() );
                                        break;
                                    default:
                                        break;
                                }
                                break;
                            }
                            case 7:
                            {
                                GameScene scene;
                                // Window scene: state 1 advances. State 2 opens the last scripted
                                // spawn, as a LevelScreen for 150 or more (hard mode at exactly
                                // 150) or otherwise as a StageScreen for the value minus 100.
                                // State 3 visits the window customer as if it were a seat.
                                switch( (scene = (GameScene) actors[4]).getState() )
                                {
                                    case 1:
                                        scene.advance();
                                        break;
                                    case 2:
                                        if( scriptedSpawns[spawnIndex - 1] >= 150 )
                                        {
                                            scene.advance();
                                            levelScreen = new LevelScreen();
                                            levelScreen.loadLevel( scriptedSpawns[spawnIndex - 1] );
                                            if( scriptedSpawns[spawnIndex - 1] == 150 )
                                                levelScreen.enableHardMode();
                                            break;
                                        }
                                        scene.advance();
                                        activeTask = new StageScreen( scriptedSpawns[spawnIndex - 1] - 100 );
                                        break;
                                    case 3:
                                        visitCustomer(4);
                                        break;
                                    default:
                                        break;
                                }
                                break;
                            }
                            case 8:
                            {
                                Register register;
                                // Register with a stored item: the item moves into a free hand,
                                // left first, and the register resets. With both hands full
                                // nothing happens.
                                if( (register = (Register) actors[5]).slot.hasItem() )
                                {
                                    if( !leftHand.hasItem() )
                                    {
                                        leftHand.copyFrom( register.slot );
                                        register.reset();
                                        break;
                                    }
                                    if( !rightHand.hasItem() )
                                    {
                                        rightHand.copyFrom( register.slot );
                                        register.reset();
                                    }
                                    break;
                                }
                                // Empty register: with two different items the player chooses
                                // which to store; otherwise the held item is stored.
                                if( leftHand.hasItem() && rightHand.hasItem() && !leftHand.sameItemAs(rightHand) )
                                {
                                    activeTask = new ChoiceList(8);
                                    ((ChoiceList) activeTask).setEntries(new ActionQueue[]{ leftHand, rightHand });
                                    break;
                                }
                                if( leftHand.hasItem() )
                                {
                                    transferToRegister( register.slot.hasItem() ? rightHand : leftHand, register );
                                    break;
                                }
                                if( rightHand.hasItem() )
                                    transferToRegister( register.slot.hasItem() ? leftHand : rightHand, register );
                                break;
                            }
                            default:
                                break;
                        }
                    }
                }
            } else
            {
                // Walks to the next route point and moves routeIndex past it.
                setTween( walkTween, routeTargets[routeIndex], routeTargets[routeIndex + 1], walkSpeed );
                routeIndex += 2;
            }
        }
        // The alert icon animates only while a customer is paused.
        if( findPausedCustomer() != -1 )
            alertIcon.update(mseconds);
    }

    /**
     * Plays the discard station's use animation, counts the item and logs it.
     */
    private void useBasketAction()
    {
        actors[8].playUse();
        discardCount++;
        EventLogger.getInstance().log(17);
    }

    /**
     * Hands over the left hand's patience item if it holds one, otherwise the right hand's. An
     * item count of 0 adds 50 charge, any other count adds 100, and the hand is emptied.
     */
    private void serveCustomer(int seat)
    {
        EventLogger.getInstance().log(13);
        ActionQueue hand = leftHand.isPatienceItem() ? leftHand : rightHand;
        customers[seat].addCharge( hand.getCount() == 0 ? 50 : 100 );
        hand.clear();
    }

    /**
     * Handles arriving at a seat or window customer. A patience item is first served to a seat
     * customer in state 1 or 3, with a choice when both hands are full and one matches the order.
     * Then the customer's state decides: 1 takes the order, 3 takes payment, 4 finishes with tips.
     */
    private void visitCustomer(int seat)
    {
        Character customer = customers[seat];
        if( (leftHand.isPatienceItem() || rightHand.isPatienceItem()) && !customer.isAtWindow() )
        {
            if( customer.state == 1 || customer.state == 3 )
            {
                // When both hands are full and one matches the order, the player chooses which to
                // hand over, and nothing else happens until that choice is made.
                if( leftHand.hasItem() && rightHand.hasItem() && (leftHand.sameItemAs(customer.order) || rightHand.sameItemAs(customer.order)) )
                {
                    pendingCustomer = seat;
                    activeTask = new ChoiceList(11);
                    ((ChoiceList) activeTask).setEntries(new ActionQueue[]{ leftHand, rightHand });
                    return;
                }
                serveCustomer(seat);
            }
        }
        switch( customer.state )
        {
            case 0:
                return;
            case 1:
            {
                // Taking an order adds 25 charge, moves to state 2 and satisfies waits 7 and 21.
                // Points are twice menuNumber, so the third order in a row scores 6; the other two
                // counters reset.
                customer.addCharge(25);
                customer.setState(2);
                tryConsumeAction(7);
                tryConsumeAction(21);
                menuNumber++;
                EventLogger.getInstance().log(18, menuNumber);
                int points = menuNumber << 1;
                addScore(points);
                customer.spawnPopup(hudBar, menuNumber, 0);
                customer.spawnPopup(hudBar, points, 1);
                customer.spawnCoins(hudBar, 1, trayAnchor.bounds[0] + 3, trayAnchor.bounds[1] + 4 - trayAnchor.bounds[3] / 2);
                payNumber = 0;
                drinkNumber = 0;
                return;
            }
            // If payment fails, the visit ends with nothing else done.
            case 3:
                if( tryCollectPayment(seat) )
                    return;
                break;
            case 4:
            {
                // Guarded by wait 10; a blocked attempt sets bonusTimer to 1.
                if( !tryConsumeAction(10) )
                {
                    customer.bonusTimer = 1;
                    return;
                }
                drinkNumber++;
                EventLogger.getInstance().log(18, drinkNumber);
                int tip = LevelData.unitStats[customer.stage][3];
                // bonus = charge * (tip + order value) * 50 / 100 / max charge, and points =
                // drinkNumber * (tip + bonus). Example: tip 10, value 20, charge 50, max 100 and
                // drinkNumber 2 give bonus 7, points 34, and tipsTotal grows by 7.
                int points = drinkNumber * (tip + customer.charge * (tip + customer.order.getValue()) * 50 / 100 / customer.getMaxCharge());
                tipsTotal = tipsTotal + customer.charge * (tip + customer.order.getValue()) * 50 / 100 / customer.getMaxCharge();
                addScore(points);
                customer.spawnPopup(hudBar, drinkNumber, 0);
                customer.spawnPopup(hudBar, points, 1);
                EventLogger.getInstance().log(0);
                int sound = -1;
                // Maps the customer's stage to a sound event id; stage 6, and any stage above 7,
                // logs none.
                switch( customer.stage )
                {
                    case 0:
                        sound = 6;
                        break;
                    case 1:
                        sound = 5;
                        break;
                    case 2:
                        sound = 3;
                        break;
                    case 3:
                        sound = 4;
                        break;
                    case 4:
                        sound = 2;
                        break;
                    case 5:
                        sound = 8;
                        break;
                    case 7:
                        sound = 7;
                        break;
                    default:
                        break;
                }
                if( sound != -1 )
                    EventLogger.getInstance().log(sound);
                customer.setState(7);
                customer.spawnCoins(hudBar, drinkNumber << 1, trayAnchor.bounds[0] + 3, trayAnchor.bounds[1] + 4 - trayAnchor.bounds[3] / 2);
                payNumber = 0;
                menuNumber = 0;
                int seated;
                // Serving the seat that holds the paused customer spawns a kind-8 special customer
                // that follows that seat.
                if( (seated = findPausedCustomer()) != -1 && seated == customer.type )
                {
                    specialCustomer = new Character(0);
                    specialCustomer.reset(8, null, seated, guestLevels[7]);
                    EventLogger.getInstance().log(24);
                }
                // A doubled customer starts a 25 s rush, refills patience and bursts particles
                // over the cashier's bounding box.
                if( customer.doubled )
                {
                    alarmTimer = 25000;
                    alarmTick = 0;
                    patience = 100;
                    customer.doubled = false;
                    particleField.reset(2000, 1);
                    int x = walkTween[4] + scrollX >> 8;
                    int y = toScreenY(walkTween[5] + scrollY);
                    particleField.originX = x - cashierSprites[0].bounds[2] / 2;
                    particleField.originY = y - cashierSprites[0].bounds[3];
                    particleField.spanX = cashierSprites[0].bounds[2];
                    particleField.spanY = cashierSprites[0].bounds[3];
                }
                return;
            }
            default:
                break;
        }
    }

    /**
     * Takes payment from an active customer whose order matches a hand, checking left first. It
     * returns false with nothing changed when no hand matches, or when a script blocks it (after
     * setting bonusTimer). Points are payNumber times the item value, so a second payment in a row
     * for a 15-value item scores 30.
     */
    private boolean tryCollectPayment(int seat)
    {
        Character customer;
        if( !(customer = customers[seat]).isActive() )
            return false;
        ActionQueue order = customer.order;
        ActionQueue hand;
        if( leftHand.sameItemAs(order) )
            hand = leftHand;
        else
        {
            if( !rightHand.sameItemAs(order) )
                return false;
            hand = rightHand;
        }
        if( !tryConsumeAction(9) )
        {
            customer.bonusTimer = 1;
            return false;
        }
        int points = ++payNumber * hand.getValue();
        addScore(points);
        customer.spawnPopup(hudBar, payNumber, 0);
        customer.spawnPopup(hudBar, points, 1);
        customer.spawnCoins(hudBar, 1, trayAnchor.bounds[0] + 3, trayAnchor.bounds[1] + 4 - trayAnchor.bounds[3] / 2);
        // Next state: a window customer goes to 8 and is shielded; a seat customer goes to 4 when
        // unitStats[stage][4] is 1, otherwise to 5.
        if( customer.isAtWindow() )
        {
            customer.setState(8);
            customer.shielded = true;
        } else if( LevelData.unitStats[customer.stage][4] == 1 )
        {
            customer.setState(4);
            customer.idleTimer = 0;
        } else
        {
            customer.setState(5);
        }
        hand.clear();
        menuNumber = 0;
        drinkNumber = 0;
        return true;
    }

    /**
     * Public and static, so the three combo counters can be cleared from outside between visits.
     */
    public static void resetCounters()
    {
        menuNumber = 0;
        payNumber = 0;
        drinkNumber = 0;
    }

    /**
     * Each frame this highlights the current seat (unless its customer is in state 7 or 10), or
     * the window for slot 7, and refreshes station selection. When the current slot changes it
     * retargets the camera, and when the camera arrives it feeds script steps 2, 3 and 4.
     */
    private void updateHint(int delta)
    {
        for( int i = 0; i < customers.length; i++ )
        {
            customers[i].setHighlighted(false);
            if( i == currentStation - 12 && customers[i].state != 7 && customers[i].state != 10 )
                customers[i].setHighlighted(true);
        }
        if( currentStation == 7 )
            customers[4].setHighlighted(true);
        refreshStations();
        if( orderQueue.getCurrent() != currentStation )
        {
            currentStation = orderQueue.getCurrent();
            boolean isSeat = currentStation >= 12 && currentStation <= 15;
            int seat = currentStation - 12;
            Integer key;
            int frameIndex;
            if( isSeat )
            {
                key = tableKey;
                frameIndex = seat;
            } else
            {
                key = stationKey(currentStation);
                frameIndex = stationFrame(currentStation);
            }
            // Seat targets are raised by the customer's height so the camera frames the figure
            // rather than the seat.
            setTween(focusTween, stationX(key, frameIndex), stationY(key, frameIndex) - ((isSeat ? customers[seat].getHeight() : 0) << 8), focusSpeed);
        }
        if( stepTween(focusTween, delta) )
        {
            if( scenarioIndex != -1 && scenarioStep != -1 )
            {
                // Step 3 starts its overlay timer only once the camera arrives; steps 2 and 4 end
                // on arrival.
                if( LevelData.branches[scenarioIndex][scenarioStep] == 3 && phaseTimer == -1 )
                {
                    phaseTimer = 0;
                    return;
                }
                if( LevelData.branches[scenarioIndex][scenarioStep] == 2 || LevelData.branches[scenarioIndex][scenarioStep] == 4 )
                    advanceScript(1);
            }
        }
    }

    /**
     * Marks as selected only the actor whose id equals currentStation.
     */
    private void refreshStations()
    {
        for( int i = 0; i < actors.length; i++ )
            actors[i].setSelected( currentStation == actors[i].getId() );
    }

    /**
     * Anchor field 2 of the given frame, in fixed point; stationY reads field 3.
     */
    private static int stationX(Integer key, int frameIndex)
    {
        return Effects.lookup(key).getAnchor(frameIndex, 2) << 8;
    }

    private static int stationY(Integer key, int frameIndex)
    {
        return Effects.lookup(key).getAnchor(frameIndex, 3) << 8;
    }

    /**
     * Returns the score, not the exit code that update returns.
     */
    public final int getResult()
    {
        return score;
    }

    /**
     * Adds delta to the elapsed time. Once elapsed reaches the duration it snaps to the target and
     * returns true; a zero duration ends on the first call. Otherwise each axis is interpolated
     * linearly and clamped. Example: 0 to 25600 over 757 ms gives 12783 at 378 ms.
     */
    private static final boolean stepTween(int[] tween, int delta)
    {
        tween[6] += delta;
        if( tween[6] >= tween[7] )
        {
            tween[4] = tween[2];
            tween[5] = tween[3];
            return true;
        }
        for( int axis = 0; axis < 2; axis++ )
        {
            int from = axis == 0 ? 0 : 1;
            int to = axis == 0 ? 2 : 3;
            int current = axis == 0 ? 4 : 5;
            if( tween[from] < tween[to] )
            {
                tween[current] = tween[from] + (tween[to] - tween[from]) * tween[6] / tween[7];
                tween[current] = Math.min(tween[current], tween[to]);
            } else if( tween[from] > tween[to] )
            {
                tween[current] = tween[from] - (tween[from] - tween[to]) * tween[6] / tween[7];
                tween[current] = Math.max(tween[current], tween[to]);
            }
        }
        return false;
    }

    /**
     * Starts a tween from the current point, with duration = distance * 1000 / step and step =
     * speed * table width / 427. Example: speed 132 << 8 on a 427-wide table takes 757 ms for 100
     * pixels (25600 units). A distance of 0 makes a zero-length tween that stepTween finishes at
     * once.
     */
    private final void setTween(int[] tween, int x, int y, int speed)
    {
        int distance = Hud.distance(tween[4], x, tween[5], y);
        int step = speed * tableFrame.bounds[2] / 427;
        // Walking drains the cashier's patience
        if( tween == walkTween && actors[0].getStep() > 0 && patience <= 100 )
        {
            // Only walk tweens drain patience, and only once station 0's step is above 0. Example:
            // 150 pixels is 38400 units, which costs 3 points and leaves remainder 0.
            patienceRemainder += distance;
            int lost = patienceRemainder / patienceStep;
            patience = Math.max(0, patience - lost);
            patienceRemainder -= lost * patienceStep;
        }
        tween[6] = 0;
        if( distance == 0 )
        {
            tween[7] = 0;
            tween[0] = tween[2] = tween[4];
            tween[1] = tween[3] = tween[5];
            return;
        }
        tween[7] = distance * 1000 / step;
        tween[0] = tween[4];
        tween[1] = tween[5];
        tween[2] = x;
        tween[3] = y;
    }

    /**
     * Selects the slot in the queue and pans the camera to its focus point.
     */
    private final void focusStation(int station)
    {
        orderQueue.select(station);
        Integer key = stationKey(station);
        int frameIndex = stationFrame(station);
        setTween(focusTween, stationX(key, frameIndex), stationY(key, frameIndex), focusSpeed);
    }

    /**
     * stationKey and stationFrame give the camera focus point: table frame 2 for slot 11, the
     * actor's frame + 1 otherwise. pickStationKey and pickStationFrame give the walking spot:
     * table frame 5, or the actor's frame + 0.
     */
    private Integer stationKey(int station)
    {
        if( station == 11 )
            return tableKey;
        return actors[OrderSlot.actorIndex(station)].getFrameKey();
    }

    private int stationFrame(int station)
    {
        if( station == 11 )
            return 2;
        return 1 + actors[OrderSlot.actorIndex(station)].getFrameIndex();
    }

    private Integer pickStationKey(int station)
    {
        if( station == 11 )
            return tableKey;
        return actors[OrderSlot.actorIndex(station)].getFrameKey();
    }

    private int pickStationFrame(int station)
    {
        if( station == 11 )
            return 5;
        return 0 + actors[OrderSlot.actorIndex(station)].getFrameIndex();
    }

    /**
     * True when the segment passes strictly through x = lineX between top and bottom, both
     * exclusive; endpoints on the line and vertical segments do not count. Example: (0,0) to
     * (200,100) against x 100 with edges 20 and 80 meets at y 50, so the result is true.
     */
    private static boolean crossesVertical(int x1, int y1, int x2, int y2, int lineX, int top, int bottom)
    {
        int min = Math.min(x1, x2);
        int max;
        if( (max = Math.max(x1, x2)) > lineX && min < lineX && min != max )
        {
            int y;
            if( (y = y1 + (y2 - y1) * (lineX - x1) / (x2 - x1)) > Math.min(top, bottom) && y < Math.max(top, bottom) )
                return true;
            return false;
        }
        return false;
    }

    /**
     * The same test against the horizontal line y = lineY, bounded by left and right.
     */
    private static boolean crossesHorizontal(int x1, int y1, int x2, int y2, int left, int right, int lineY)
    {
        int min = Math.min(y1, y2);
        int max;
        if( (max = Math.max(y1, y2)) > lineY && min < lineY && min != max )
        {
            int x;
            if( (x = x1 + (x2 - x1) * (lineY - y1) / (y2 - y1)) > Math.min(left, right) && x < Math.max(left, right) )
                return true;
            return false;
        }
        return false;
    }

    /**
     * Advances the queue and turns a selection into a message, but only when no message is queued
     * and the selection is not slot 11. It then syncs seat presence, and each station slot's
     * enabled state, from the hands and actors.
     */
    private void updateOrderQueue(int delta)
    {
        if( orderQueue == null )
            return;
        int selected;
        if( (selected = orderQueue.update(delta)) != -1 && DCSweet.messages.size() == 0 && selected != 11 )
            DCSweet.messages.addElement(new Integer(selected));
        // A customer in state 0 hides its seat and one in state 1 shows it; other states leave the
        // seat as it was.
        for( int i = 0; i < 4; i++ )
        {
            switch( customers[i].state )
            {
                case 0:
                    orderQueue.setPresent(i + 12, false);
                    break;
                case 1:
                    orderQueue.setPresent(i + 12, true);
                    break;
                default:
                    break;
            }
        }
        for( int i = 0; i <= 8; i++ )
        {
            OrderSlot slot = orderQueue.getSlot(i);
            // Slot 7 is checked even while hidden, because this pass decides its presence.
            if( i == 7 || slot.isPresent() )
            {
                switch( i )
                {
                    // Station 0's slot is selectable only while the station is ready.
                    case 0:
                    {
                        ActorSprite station = (ActorSprite) actors[0];
                        orderQueue.setEnabled(i, station.getState() == 4);
                        break;
                    }
                    case 1:
                    case 2:
                    case 6:
                    case 9:
                    case 10:
                        break;
                    // The discard slot needs an item in either hand.
                    case 3:
                        orderQueue.setEnabled(i, leftHand.hasItem() || rightHand.hasItem());
                        continue;
                    // The pour and pull slots are usable when a hand can use them or a result is
                    // waiting, but never while the station is busy.
                    case 4:
                    {
                        ActorSprite station = (ActorSprite) actors[7];
                        boolean leftStackable = leftHand.takesPour();
                        boolean rightStackable = rightHand.takesPour();
                        boolean ready = station.getState() == 4;
                        boolean busy = station.getState() == 1;
                        orderQueue.setEnabled(i, (leftStackable || rightStackable || ready) && !busy);
                        continue;
                    }
                    case 5:
                    {
                        ActorSprite station;
                        boolean ready = (station = (ActorSprite) actors[6]).getState() == 4;
                        boolean busy = station.getState() == 1;
                        boolean leftCompatible = leftHand.takesPull();
                        boolean rightCompatible = rightHand.takesPull();
                        orderQueue.setEnabled(i, (leftCompatible || rightCompatible || ready) && !busy);
                        continue;
                    }
                    case 7:
                    {
                        int state = actors[4].getState();
                        int poolState = customers[4].state;
                        // The window is visible except in scene states 0 and 4; in state 3 it is
                        // visible only while its customer is in state 3 or 4.
                        boolean visible = state != 0 && state != 4 && (state != 3 || poolState == 4 || poolState == 3);
                        orderQueue.setPresent(7, visible);
                        continue;
                    }
                    // The register is usable while either hand or its own slot holds an item.
                    case 8:
                    {
                        Register register = (Register) actors[5];
                        orderQueue.setEnabled(i, leftHand.hasItem() || rightHand.hasItem() || register.slot.hasItem());
                        continue;
                    }
                    default:
                        continue;
                }
                // The remaining slots are enabled unless their actor is busy (state 1).
                ActorSprite station = (ActorSprite) actors[OrderSlot.actorIndex(i)];
                orderQueue.setEnabled(i, station.getState() != 1);
            }
        }
        if( orderQueue.isActive() && orderQueue.getCurrent() == 11 && hasActiveCustomer(true) )
            orderQueue.setFocus(2);
        orderQueue.setFocus(-1);
    }

    /**
     * Priority: open task, popup, levelScreen, phase 3, script skip, then the order queue and the
     * cheat keys. It returns false only when the key went to the task or to the order queue.
     */
    public final synchronized boolean keyEvent(int key, int type)
    {
        super.keyEvent(key, type);
        if( activeTask != null )
        {
            activeTask.handleKey(key, type);
            return false;
        }
        if( popup != null )
        {
            // Confirm means a type-0 event whose mapped key is 53.
            boolean confirm = type == 0 && Device.mapKey(key) == 53;
            if( phase == 3 )
            {
                popup.keyEvent(key, type);
                // Summary popup: a passed day closes with key 1 released or confirm, giving 101; a
                // failed day closes with key 23 or confirm, giving 102.
                if( isRichEnough() )
                {
                    if( key == 1 && type == 3 || confirm )
                        result = 101;
                } else if( key == 23 && type == 3 || confirm )
                    result = 102;
            } else
            {
                popup.keyEvent(key, type);
                if( confirm || type == 3 && key == 1 )
                    popup.close();
            }
            // Releasing key 13 in any popup zeroes the score and returns 4.
            if( key == 13 && type == 3 )
            {
                score = 0;
                result = 4;
            }
            return true;
        }
        boolean handled = true;
        if( levelScreen != null )
        {
            levelScreen.handleKey(key, type);
            return true;
        }
        if( phase == 3 )
        {
            // In phase 3 with no popup, confirm is accepted after 1000 ms, and update turns it
            // into 101.
            if( isRichEnough() && phaseTimer >= 1000 && type == 0 && Device.mapKey(key) == 53 )
                phaseTimer = Integer.MAX_VALUE;
            return true;
        }
        // Skip the running script
        if( (type == 3 && key == 14 || scenarioIndex != -1 && type == 0 && Device.mapKey(key) == 53) && awaitedAction == -1 )
        {
            // Skipping works only on non-zero levels and only while no wait is pending. Each pass
            // forces the current step's timers to finish and moves on until the script ends, then
            // the camera returns to slot 11. On level 0 the key is swallowed.
            if( ((int[]) gameData[1])[5] != 0 )
            {
                suppressScenario = true;
                while( scenarioIndex != -1 )
                {
                    phaseTimer = 0;
                    updateScript(Integer.MAX_VALUE);
                    advanceScript(1);
                    phaseTimer = 0;
                    updateScript(Integer.MAX_VALUE);
                }
                suppressScenario = false;
                focusStation(11);
            }
            return true;
        }
        if( scenarioIndex == -1 )
        {
            orderQueue.handleKey(key, type);
            handled = false;
        }
        if( type == 0 )
        {
            switch( Device.mapKey(key) )
            {
                // With DCSweet.cheatEnabled, key 55 starts a rush and key 57 sets the score to the
                // price and ends the day.
                case 55:
                    if( DCSweet.cheatEnabled )
                    {
                        alarmTimer = 25000;
                        alarmTick = 0;
                    }
                    break;
                case 57:
                    if( DCSweet.cheatEnabled )
                    {
                        phaseTimer = 0;
                        score = LevelData.prices[((int[]) gameData[1])[5]];
                        startDay();
                    }
                    break;
                default:
                    break;
            }
        }
        return handled;
    }

    /**
     * Ends the day once: it is ignored in phase 3 or while a popup is open, and it is deferred by
     * starting script 8 while pendingEvent is set. A passed day gets the four-row summary popup,
     * with particles if the price was reached; a failed day gets the goal popup.
     */
    private void startDay()
    {
        if( phase != 3 && popup == null )
        {
            if( pendingEvent != -1 )
            {
                if( scenarioIndex == -1 && levelScreen == null )
                    startScript(8);
                return;
            }
            activeTask = null;
            phase = 3;
            if( isRichEnough() )
            {
                // A level index of 36 or more also logs event 9.
                if( ((int[]) gameData[1])[5] >= 36 )
                    EventLogger.getInstance().log(9);
                if( score >= LevelData.prices[((int[]) gameData[1])[5]] )
                    particleField.reset(Integer.MAX_VALUE, 0);
                phaseTimer = 0;
                salesLabel = Device.getString(188);
                tipsLabel = Device.getString(189);
                totalLabel = Device.getString(190);
                bestScoreText = Device.getString(191);
                Device.getString(192);
                int width = Device.getWidth() * 7 / 10;
                int height = Device.getHeight() / 4;
                popup = new Cursor(width, height, 4, height, 192, -1, -1, -1, 0);
            } else
            {
                goalLabel = Device.getString(186);
                scoreLabel = Device.getString(187);
                int width = Device.getWidth() * 7 / 10;
                int height = Device.getHeight() / 4;
                int top = Device.getHeight() / 5;
                popup = new Cursor(width, height, 3, top, -1, -1, 183, -1, 0);
            }
            // phaseTimer restarts so the summary reveal begins from its first row.
            phase = 3;
            phaseTimer = 0;
        }
    }

    /**
     * Creates every actor first, then unlocks those whose event level has been reached, then calls
     * init, so init sees the unlock and step values.
     */
    private void buildStations()
    {
        actors = new Actor[11];
        for( int i = 0; i < 11; i++ )
        {
            switch( i )
            {
                case 2:
                    actors[i] = new Oven();
                    actors[i].setDifficulty(((int[]) gameData[1])[3]);
                    break;
                case 4:
                    actors[i] = new GameScene();
                    break;
                case 5:
                    actors[i] = new Register();
                    break;
                default:
                    actors[i] = new ActorSprite();
                    break;
            }
            actors[i].start(i);
        }
        int level = ((int[]) gameData[1])[5];
        pendingTray = null;
        activeStation = -1;
        storyEvent = -1;
        // Every events triple (level, type, text) whose level is at or below this one is applied.
        // A type below 10000 unlocks that actor; a match at exactly this level, above level 0 and
        // with gameData[1][6] equal to 0, also marks it for introduction. A type of 10000 or more
        // at exactly this level is a story card. Later triples override earlier ones.
        for( int i = 0; i < LevelData.events.length / 3; i++ )
        {
            if( level >= LevelData.events[i * 3] )
            {
                if( LevelData.events[i * 3 + 1] < 10000 )
                {
                    actors[LevelData.events[i * 3 + 1]].unlock();
                    if( level > 0 && level == LevelData.events[i * 3] && ((int[]) gameData[1])[6] == 0 )
                        activeStation = i;
                } else if( level == LevelData.events[i * 3] )
                    storyEvent = i;
            }
        }
        if( activeStation != -1 )
        {
            int type;
            // Introducing stations 2, 6 or 7 gives the first spawned customer a fixed order.
            if( (type = LevelData.events[3 * activeStation + 1]) == 2 )
                pendingTray = new ActionQueue(3, -1, -1);
            else if( type == 6 )
                pendingTray = new ActionQueue(3, -1, 1);
            else if( type == 7 )
                pendingTray = new ActionQueue(0, 1, -1);
        }
        int slots;
        // Actor 9 copies actor 1's step when it is above 1, and actor 10 when it is above 3.
        if( (slots = actors[1].getStep()) > 1 )
            actors[9].setStep(slots);
        if( slots > 3 )
            actors[10].setStep(slots);
        for( int i = 0; i < 11; i++ )
            actors[i].init();
    }

    /**
     * The clip grows upward from half the control sprite's height below y. Progress -1 gives (rows
     * - 1) thirds of that height, and progress from 0 to 2000 adds up to as much again. Example:
     * height 60, 3 rows and progress 1000 give 40 + 20 = 60.
     */
    private void setOverlayClip(Graphics g, int y, int progress)
    {
        Frame controlSprite = Effects.load(720921);
        Actor actor = actors[activeStationType()];
        int bottom = y + controlSprite.bounds[3] / 2;
        int rowHeight = controlSprite.bounds[3] / 3;
        int height;
        if( progress == -1 )
            height = rowHeight * (actor.getOverlayRows() - 1);
        else
            height = rowHeight * (actor.getOverlayRows() - 1) + rowHeight * (actor.getOverlayRows() - 1) * progress / 2000;
        g.setClip(0, bottom - height, Device.getWidth(), height);
    }

    /**
     * Updates every actor. For the window scene (actor 4), it also starts the next scripted spawn
     * once the table spawns reach its row, the scene is idle and time remains, and it records a
     * bonus that has just finished.
     */
    private void updateActors(int delta)
    {
        for( int i = 0; i < actors.length; i++ )
        {
            actors[i].update(delta);
            if( i == 4 && spawnTimes != null )
            {
                if( spawnIndex < spawnTimes.length && spawnTimes[spawnIndex] <= rowIndex && actors[i].getState() == 0 && dayTime > 0 )
                {
                    int item;
                    // Values of 100 and above begin with no order, and 150 and above also mark the
                    // scene active; lower values become an order from ActionQueue.create.
                    if( (item = scriptedSpawns[spawnIndex]) >= 100 )
                    {
                        ((GameScene) actors[i]).begin(null, 0);
                        if( item >= 150 )
                        {
                            GameScene scene = (GameScene) actors[i];
                            scene.active = true;
                        }
                        spawnIndex++;
                    } else
                    {
                        ((GameScene) actors[i]).begin(ActionQueue.create(item, ((int[]) gameData[1])[3], isActorEnabled(2), isActorEnabled(7), isActorEnabled(6)), item);
                        spawnIndex++;
                    }
                } else
                {
                    GameScene scene;
                    boolean bonusFinished;
                    // triggered is read and cleared once. If the scene was active, pendingEvent
                    // stores the spawn value so the day cannot end before script 8 has run.
                    if( (scene = (GameScene) actors[i]).triggered )
                    {
                        scene.triggered = false;
                        if( scene.active )
                        {
                            scene.active = false;
                            bonusFinished = true;
                        } else
                            bonusFinished = false;
                    } else
                        bonusFinished = false;
                    if( bonusFinished )
                        pendingEvent = scriptedSpawns[spawnIndex - 1];
                }
            }
        }
    }

    private boolean isActorEnabled(int i)
    {
        return actors[i].isEnabled();
    }

    /**
     * Opens the pour task only when a hand can pour; otherwise the arrival does nothing.
     */
    private void startPourTask()
    {
        if( leftHand.takesPour() || rightHand.takesPour() )
            activeTask = new SpriteSet(leftHand, rightHand);
    }

    /**
     * Opens the pull task only when a hand can be pulled; otherwise the arrival does nothing.
     */
    private void startPullTask()
    {
        if( leftHand.takesPull() || rightHand.takesPull() )
            activeTask = new PullTask(leftHand, rightHand);
    }

    /**
     * A full slot swaps with the hand through a temporary copy; an empty slot takes the item and
     * the hand is cleared. Both paths return true.
     */
    private static boolean transferToRegister(ActionQueue hand, Register register)
    {
        if( register.slot.hasItem() )
        {
            ActionQueue swap;
            (swap = new ActionQueue()).copyFrom(register.slot);
            register.slot.copyFrom(hand);
            hand.copyFrom(swap);
        } else if( !register.slot.hasItem() )
        {
            register.slot.copyFrom(hand);
            hand.clear();
        }
        return true;
    }

    /**
     * Text popup that is 70% of the screen wide and 45% high, placed 1/12 down. When it closes,
     * update advances the running script.
     */
    private void openPopup(int textId)
    {
        int width = Device.getWidth() * 7 / 10;
        int height = Device.getHeight() * 45 / 100;
        int top = Device.getHeight() / 12;
        popup = new Cursor(width, height, 0, top, textId, 1);
        popup.start();
    }

    /**
     * With step 1 it moves to the next pair; with 0 it runs the pair at the current offset, which
     * startScript uses to start at pair 0. Past the row's end the script stops and actors become
     * interactive again. Opcodes that break fall through to the closing recursive call and run the
     * next pair immediately; those that return wait for a popup close, camera arrival, walk, timer
     * or action to call again.
     */
    private void advanceScript(int step)
    {
        if( scenarioIndex == -1 )
            return;
        if( scenarioStep == -1 )
            scenarioStep = 0;
        if( step == 1 )
            scenarioStep += 2;
        if( scenarioStep >= LevelData.branches[scenarioIndex].length )
        {
            Actor.setInteractive(true);
            scenarioIndex = -1;
            return;
        }
        if( suppressScenario )
            return;
        switch( LevelData.branches[scenarioIndex][scenarioStep] )
        {
            // Opcode 0 opens a popup with the argument's text; opcode 1 uses the intro event's
            // text and ends the intro.
            case 0:
                openPopup(LevelData.branches[scenarioIndex][scenarioStep + 1]);
                activeStation = -1;
                return;
            case 1:
                openPopup(LevelData.events[3 * activeStation + 2]);
                activeStation = -1;
                return;
            // Opcode 2 pans to the actor named by the argument.
            case 2:
                focusStation(actors[LevelData.branches[scenarioIndex][scenarioStep + 1]].getId());
                return;
            // Opcode 3 introduces a station. phaseTimer stays -1 until the camera arrives, then
            // updateScript runs the overlay.
            case 3:
            {
                if( activeStation == -1 )
                    activeStation = LevelData.branches[scenarioIndex][scenarioStep + 1];
                phaseTimer = -1;
                Actor actor = actors[LevelData.events[3 * activeStation + 1]];
                focusStation(actor.getId());
                actor.hasIntro();
                return;
            }
            case 4:
                focusStation(11);
                return;
            // Opcode 5 waits the argument's milliseconds in updateScript.
            case 5:
                phaseTimer = 0;
                return;
            // Opcode 6 releases the current row's next spawn at once.
            case 6:
                moveTimer = rowDelay;
                spawnTimer = 0;
                updateSpawns(0);
                break;
            // Wait opcodes record the awaited action and target script, then continue immediately,
            // so the following steps run while the player acts.
            case 7:
            case 8:
            case 9:
            case 10:
            case 11:
            case 18:
            case 21:
                awaitedAction = LevelData.branches[scenarioIndex][scenarioStep];
                scenarioTarget = LevelData.branches[scenarioIndex][scenarioStep + 1];
                if( scenarioTarget == -1 )
                    scenarioTarget = scenarioParam;
                advanceScript(1);
                return;
            case 12:
                openPopup(levelHint);
                return;
            // Opcode 13 returns without advancing.
            case 13:
                return;
            case 14:
                ((GameScene) actors[4]).begin(null, 0);
                break;
            // Opcode 15 runs the LevelScreen for pendingEvent; advancement happens when that
            // screen ends.
            case 15:
            {
                ((GameScene) actors[4]).advance();
                levelScreen = new LevelScreen();
                levelScreen.loadLevel(pendingEvent);
                return;
            }
            // Opcode 16 replaces the queue with the argument's station and walks there; arrival
            // advances.
            case 16:
                DCSweet.messages.removeAllElements();
                DCSweet.messages.insertElementAt(new Integer(LevelData.branches[scenarioIndex][scenarioStep + 1]), 0);
                processQueuedAction();
                return;
            // Opcode 17 skips ahead to the next 19 when actor 1's item kind differs from the
            // argument. Opcode 19 skips to the next 20, and 20 is only a marker, so the sequence
            // 17, 19, 20 works as an if/else.
            case 17:
                if( ((ActorSprite) actors[1]).effects.getKind() != LevelData.branches[scenarioIndex][scenarioStep + 1] )
                {
                    while( LevelData.branches[scenarioIndex][scenarioStep] != 19 )
                        scenarioStep += 2;
                }
                advanceScript(1);
                return;
            case 19:
                while( LevelData.branches[scenarioIndex][scenarioStep] != 20 )
                    scenarioStep += 2;
                advanceScript(1);
                return;
            case 20:
                break;
            // Opcode 22 sets scenarioParam and continues.
            case 22:
                scenarioParam = LevelData.branches[scenarioIndex][scenarioStep + 1];
                break;
            default:
                return;
        }
        advanceScript(1);
    }

    /**
     * scenarioStep -1 makes advanceScript(0) run pair 0 itself. Script 1 prepares the intro for
     * activeStation; script 0 prepares events 0 and 1, then clears activeStation.
     */
    private void startScript(int script)
    {
        scenarioIndex = script;
        scenarioStep = -1;
        if( script == 1 )
            prepareStationIntro();
        else if( script == 0 )
        {
            activeStation = 0;
            prepareStationIntro();
            activeStation = 1;
            prepareStationIntro();
            activeStation = -1;
        }
        advanceScript(0);
    }

    /**
     * Turns off actor interaction. An actor with an intro starts hidden (alpha 0, mode 0, fading
     * in); one without starts visible (mode 1, fading out).
     */
    private void prepareStationIntro()
    {
        Actor.setInteractive(false);
        int type;
        if( (type = LevelData.events[3 * activeStation + 1]) == 6 )
            Effects.load(655402);
        else if( type == 7 )
            Effects.load(655400);
        if( actors[type].hasIntro() )
        {
            actors[type].setAlpha(0);
            overlayMode = 0;
            return;
        }
        actors[type].setAlpha(255);
        overlayMode = 1;
    }

    /**
     * Times the two scripted steps that take time: 3 (the station overlay) and 5 (a wait).
     */
    private void updateScript(int delta)
    {
        if( scenarioIndex != -1 && scenarioStep != -1 )
        {
            switch( LevelData.branches[scenarioIndex][scenarioStep] )
            {
                case 3:
                {
                    if( phaseTimer >= 0 )
                    {
                        phaseTimer += delta;
                        int alpha;
                        // Alpha: mode 1 fades from 255 to 1 over 2000 ms, so at 1000 ms it is 128;
                        // modes 2 to 6 hold 1; modes 0 and 7 fade in from 0. An actor without an
                        // intro stays at 255.
                        if( overlayMode != 0 && overlayMode != 7 )
                        {
                            if( overlayMode == 1 )
                                alpha = Math.max(1, 255 - phaseTimer * 255 / 2000);
                            else
                                alpha = 1;
                        } else
                            alpha = phaseTimer * 255 / 2000;
                        int type = LevelData.events[3 * activeStation + 1];
                        Actor actor;
                        if( !(actor = actors[type]).hasIntro() )
                            alpha = 255;
                        actor.setAlpha(alpha);
                        boolean done = false;
                        // A delta of Integer.MAX_VALUE, as sent by the skip, jumps to mode 7 and
                        // ends the step.
                        if( delta == Integer.MAX_VALUE )
                        {
                            activeStation = -1;
                            overlayMode = 7;
                        }
                        // Modes 0 and 7 end the step after 2000 ms, modes 3 and 5 move on after
                        // 1000 ms, and the others after 2000 ms. A fading station therefore runs
                        // modes 1 to 7 in 12000 ms.
                        switch( overlayMode )
                        {
                            case 0:
                            case 7:
                                if( phaseTimer >= 2000 )
                                    done = true;
                                break;
                            case 3:
                            case 5:
                                if( phaseTimer >= 1000 )
                                {
                                    phaseTimer = 0;
                                    overlayMode++;
                                }
                                break;
                            default:
                                if( phaseTimer >= 2000 )
                                {
                                    phaseTimer = 0;
                                    overlayMode++;
                                }
                                break;
                        }
                        // A finished step restores full alpha before the next step runs.
                        if( done )
                        {
                            advanceScript(1);
                            actor.setAlpha(255);
                            if( type == 6 )
                            {
                                Effects.load(655402);
                                return;
                            }
                            if( type == 7 )
                                Effects.load(655400);
                        }
                    }
                    return;
                }
                // Waits until phaseTimer reaches the argument's milliseconds.
                case 5:
                    phaseTimer += delta;
                    if( phaseTimer >= LevelData.branches[scenarioIndex][scenarioStep + 1] )
                        advanceScript(1);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Returns true when nothing is awaited. A match starts the target script, clears the wait and
     * returns true; any other action returns false, which blocks it.
     */
    private boolean tryConsumeAction(int action)
    {
        if( awaitedAction == -1 )
            return true;
        if( awaitedAction == action )
        {
            startScript(scenarioTarget);
            awaitedAction = -1;
            return true;
        }
        return false;
    }

    /**
     * Spawns table customers from spawnGrid one at a time, gated by row delays and a random gap,
     * and ends the day after the last row.
     */
    private void updateSpawns(int delta)
    {
        moveTimer += delta;
        // Row gates apply only before a row's first spawn.
        if( colIndex == 0 )
        {
            if( rowDelay == -1 )
            {
                if( hasActiveCustomer(false) )
                    return;
            } else if( rowDelay == -2 )
            {
                if( hasEatingCustomer(false) )
                    return;
            } else if( moveTimer < rowDelay )
                return;
        }
        // After the last row, the day ends once every customer has left, no banner plays and the
        // HUD bar is idle.
        if( colIndex == 0 && rowIndex == rowCount )
        {
            if( hasActiveCustomer(true) )
                return;
            if( bannerState >= 0 )
                return;
            if( hudBar.isIdle() )
                startDay();
            return;
        }
        spawnTimer -= delta;
        if( spawnTimer > 0 )
            return;
        if( dayTime <= 0 )
            return;
        // The seat search starts one past a random seat and takes the first free, unpaused seat.
        // With none free nothing spawns, and the next frame tries again.
        int seat = Hud.random() % 4;
        for( int i = 0; i < 4; i++ )
        {
            seat = (seat + 1) % 4;
            if( !customers[seat].isActive() && !customers[seat].paused )
            {
                int kind;
                // An added 1000 marks a doubled customer.
                if( (kind = spawnGrid[rowIndex * gridWidth + colIndex]) >= 1000 )
                {
                    customers[seat].doubled = true;
                    kind -= 1000;
                }
                ActionQueue order;
                if( pendingTray != null )
                {
                    order = pendingTray;
                    pendingTray = null;
                } else
                    order = ActionQueue.create(kind, ((int[]) gameData[1])[3], isActorEnabled(2), isActorEnabled(7), isActorEnabled(6));
                customers[seat].reset(kind, order, seat, guestLevels[kind]);
                // Level 0 customers are frozen.
                if( ((int[]) gameData[1])[5] == 0 )
                    customers[seat].frozen = true;
                colIndex++;
                // The next spawn follows after a random gap below 3500 ms.
                spawnTimer = Hud.random() % 3500;
                // A row ends at the grid width or at a -1 entry. The next row's delay is loaded,
                // or 0 past the end of the table.
                if( colIndex >= gridWidth || spawnGrid[rowIndex * gridWidth + colIndex] == -1 )
                {
                    colIndex = 0;
                    rowIndex++;
                    try
                    {
                        rowDelay = rowIndex >= rowDelays.length ? 0 : rowDelays[rowIndex];
                    } catch( Exception e )
                    {
                        System.out.println("ddddddddd");
                    }
                }
                // moveTimer counts from the latest spawn, so a row's delay runs from the previous
                // row's last spawn.
                moveTimer = 0;
                return;
            }
        }
    }

    /**
     * Draws the tray, the score and the goal, and returns the right edge. It returns -1 while the
     * goal banner's blink hides the numbers (400 ms of every 800).
     */
    private int drawHud(Graphics g)
    {
        int x = trayAnchor.bounds[0] + 3;
        int y = trayAnchor.bounds[1] + 4;
        trayAnchor.draw(g, x, y);
        if( waveTimer >= 0 )
            waveFrames[waveIndex].draw(g, x, y);
        if( (bannerState != -1 && bannerKind == 0) && Math.abs(System.currentTimeMillis()) % 800L >= 400L )
            return -1;
        int digitsX = x + trayAnchor.bounds[2];
        int right;
        // While points are pending, the digits roll toward score + pendingScore, offset by up to
        // one digit height over 200 ms.
        if( pendingScore > 0 )
        {
            short h = scoreDigits.bounds[3];
            int offset = scoreAnimTimer * h / 200;
            right = drawDigits(g, scoreDigits, score, score + pendingScore, -1, digitsX, y, offset, 0);
        } else
            right = drawDigits(g, scoreDigits, score, -1, -1, digitsX, y, 0, 0);
        // Once the price is reached and no banner plays, only the score is shown.
        if( score >= LevelData.prices[((int[]) gameData[1])[5]] && bannerState == -1 )
            return right;
        digitSprite.setFrame(10);
        digitSprite.draw(g, right, y);
        int targetX = right + (digitSprite.bounds[2] + 1);
        int end;
        // After frame 10 of digitSprite, the goal shown is the target until the score reaches it,
        // then the price with a coin. While a banner plays after the target but before the price,
        // the target stays.
        if( score >= LevelData.targets[((int[]) gameData[1])[5]] && (score >= LevelData.prices[((int[]) gameData[1])[5]] || bannerState == -1) )
        {
            int coinX = drawNumber(g, digitSprite, LevelData.prices[((int[]) gameData[1])[5]], targetX, y, 0) + coinIcon.bounds[2] / 2;
            coinIcon.draw(g, coinX, y);
            end = coinX + coinIcon.bounds[2] / 2;
        } else
            end = drawNumber(g, digitSprite, LevelData.targets[((int[]) gameData[1])[5]], targetX, y, 0);
        return end;
    }

    /**
     * Draws an optional left cap (frame 2), then frame 0 repeatedly until x + width is reached,
     * then one last piece there, which is frame 1 when rightCap is set.
     */
    private void drawBar(Graphics g, int x, int y, int width, boolean leftCap, boolean rightCap)
    {
        int i = x;
        if( leftCap )
        {
            barSegment.setFrame(2);
            barSegment.draw(g, i, y);
            i += barSegment.bounds[2];
        }
        barSegment.setFrame(0);
        for( ; i < x + width; i += barSegment.bounds[2] )
            barSegment.draw(g, i, y);
        if( rightCap )
            barSegment.setFrame(1);
        barSegment.draw(g, i, y);
    }

    /**
     * Advances the wave flash, the score roll and the time bar slide.
     */
    private void updateScore(int delta)
    {
        if( waveTimer >= 0 )
        {
            waveTimer += delta;
            if( waveTimer >= 100 )
                waveTimer = -1;
        }
        if( pendingScore > 0 )
        {
            scoreAnimTimer += delta;
            // After 200 ms the pending batch commits. If this batch crosses the target or the
            // price, banner 0 starts; any queued batch starts rolling next.
            if( scoreAnimTimer > 200 )
            {
                if( score < LevelData.targets[((int[]) gameData[1])[5]] && score + pendingScore >= LevelData.targets[((int[]) gameData[1])[5]]
                        || score < LevelData.prices[((int[]) gameData[1])[5]] && score + pendingScore >= LevelData.prices[((int[]) gameData[1])[5]] )
                    startBanner(0);
                score += pendingScore;
                if( queuedScore > 0 )
                {
                    pendingScore = queuedScore;
                    queuedScore = 0;
                } else
                    pendingScore = 0;
                scoreAnimTimer = 0;
            }
        }
        // timeBarSlide moves up to 500 while sliding in, or up to 0 while sliding out.
        if( timeBarSlide > 0 )
        {
            timeBarSlide = Math.min(timeBarSlide + delta, 500);
            return;
        }
        if( timeBarSlide < 0 )
        {
            timeBarSlide += delta;
            if( timeBarSlide > 0 )
                timeBarSlide = 0;
        }
    }

    /**
     * Example: adding 10, 5 and 7 during one roll gives pending 10 and queued 12.
     */
    private void addScore(int i)
    {
        if( pendingScore == 0 )
        {
            pendingScore = i;
            return;
        }
        queuedScore += i;
    }

    /**
     * No banners play on level 0. Kind 0 starts in the wait state and the others start opening at
     * once.
     */
    private void startBanner(int kind)
    {
        if( ((int[]) gameData[1])[5] == 0 )
            return;
        if( kind == 0 )
            bannerState = 0;
        else
            bannerState = 1;
        bannerTimer = 0;
        bannerKind = kind;
    }

    /**
     * True once the score has reached this level's target.
     */
    public final boolean isRichEnough()
    {
        if( score >= LevelData.targets[((int[]) gameData[1])[5]] )
            return true;
        return false;
    }

    /**
     * Checks seats 0 to 3, plus the window when includeWindow is set.
     */
    private boolean hasActiveCustomer(boolean includeWindow)
    {
        for( int i = 0; i < 4 + (includeWindow ? 1 : 0); i++ )
        {
            if( customers[i].isActive() )
                return true;
        }
        return false;
    }

    /**
     * True for any active customer not in state 4.
     */
    private boolean hasEatingCustomer(boolean includeWindow)
    {
        for( int i = 0; i < 4 + (includeWindow ? 1 : 0); i++ )
        {
            if( customers[i].isActive() && customers[i].state != 4 )
                return true;
        }
        return false;
    }

    public final int getScrollX()
    {
        return scrollX >> 8;
    }

    public final int getScrollY()
    {
        return toScreenY(scrollY);
    }

    /**
     * Returns the lowest paused seat, or -1.
     */
    private int findPausedCustomer()
    {
        for( int i = 0; i < 4; i++ )
        {
            if( customers[i].paused )
                return i;
        }
        return -1;
    }

    /**
     * Reads this level's spawn script from stream 196610 into the grid, row delays, scripted
     * spawns, day length, recipes and difficulty. On IOException it returns with whatever was read
     * so far.
     */
    private void loadLevelData(int level)
    {
        try
        {
            DataInputStream stream;
            (stream = Device.openStream(196610)).read();
            // After the leading byte, skipping level * 4 bytes reaches this level's offset entry;
            // the offset it holds is then skipped from just past that entry.
            stream.skip(level << 2);
            stream.skip(stream.readInt());
            gridWidth = stream.readByte();
            gridHeight = stream.readByte();
            spawnGrid = new int[gridWidth * gridHeight];
            // Cells are stored plus 1, so a stored 0 becomes -1, the row-end marker.
            for( int i = 0; i < gridWidth * gridHeight; i++ )
                spawnGrid[i] = stream.readByte() - 1;
            // The entry count is the delay count plus the spawn count plus a third count read
            // below; the three bytes after it are not used.
            int delayCount = stream.read();
            rowDelays = new int[gridHeight];
            for( int i = 0; i < gridHeight; i++ )
                rowDelays[i] = -99;
            int spawnCount = stream.read();
            int total = delayCount + spawnCount;
            scriptedSpawns = new int[spawnCount];
            int entryCount = total + stream.read();
            stream.read();
            stream.read();
            stream.read();
            // A 16-bit count of seconds, converted to milliseconds.
            dayDuration = ((stream.read() << 8) + stream.read()) * 1000;
            int recipeCount;
            // Recipe triples installed as ActionQueue.recipes.
            int[][] recipes = new int[recipeCount = stream.read()][3];
            for( int i = 0; i < recipeCount; i++ )
            {
                recipes[i][0] = stream.read();
                recipes[i][1] = stream.read();
                recipes[i][2] = stream.read();
            }
            ActionQueue.recipes = recipes;
            difficulty = stream.read();
            int spawnSlot = 0;
            for( int i = 0; i < entryCount; i++ )
            {
                int entryType = stream.read();
                switch( entryType )
                {
                    // Type 1: an ignored byte, the row, then a signed 16-bit delay. Positive
                    // seconds become milliseconds; 0 or negative values are kept as gates.
                    case 1:
                    {
                        stream.read();
                        int row = stream.read();
                        rowDelays[row] = stream.readShort();
                        if( rowDelays[row] > 0 )
                            rowDelays[row] *= 1000;
                        break;
                    }
                    // Type 2: the next scripted spawn, in stream order.
                    case 2:
                        scriptedSpawns[spawnSlot] = stream.read();
                        spawnSlot++;
                        break;
                    // Type 3: column, then row, marking that cell as doubled.
                    case 3:
                    {
                        int col = stream.read();
                        int row = stream.read();
                        spawnGrid[col + row * gridWidth] += 1000;
                        break;
                    }
                    default:
                        break;
                }
            }
            // Rows without an explicit delay inherit the previous one
            int lastDelay = -1;
            // Leading rows with no delay of their own get -1.
            for( int i = 0; i < gridHeight; i++ )
            {
                if( rowDelays[i] == -99 )
                    rowDelays[i] = lastDelay;
                else
                    lastDelay = rowDelays[i];
            }
            stream.close();
            return;
        } catch( IOException e )
        {
            return;
        }
    }

    /**
     * LevelData.unlocks holds (level, kind) pairs; each pair at or below this level adds one to
     * that kind's count.
     */
    private void loadGuestLevels()
    {
        guestLevels = new int[9];
        for( int i = 0; i < LevelData.unlocks.length; i += 2 )
        {
            if( ((int[]) gameData[1])[5] >= LevelData.unlocks[i] )
                guestLevels[LevelData.unlocks[i + 1]]++;
        }
    }

    /**
     * A quiz task (kind 2) or a levelScreen pauses free play and the day clock.
     */
    private boolean isBusy()
    {
        if( activeTask != null && activeTask.kind == 2 || levelScreen != null )
            return true;
        return false;
    }
}

package com.cyreno.sfl.progression;

import android.os.Handler;
import android.util.Log;
import android.widget.Toast;

import com.cyreno.sfl.common.SFLApp;
import com.cyreno.sfl.common.SFLEvent;
import com.cyreno.sfl.common.SFLEventManager;
import com.cyreno.sfl.common.SFLStorageManager;
import com.cyreno.sfl.common.Shared;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * This class is responsible for tracking goals, choosing new goals, awarding goal XP, and more
 *
 * Goals are in one of two selection modes, they are either that goal slot chooses them randomly from all
 * available goals, or they are being specified from a separate class.  Use the latter mode sparingly
 * since it's generally used for tutorials and tests.
 */
public class SFLGoalManager
{
    private static final String TAG = "SFLGoalManager";

    private static final String COMPLETED_GOALS_KEY = "SFLGoalManager_completed_goals";
    private static final String LAST_TIME_KNOWN_KEY = "SFLGoalManager_lastTimeKnown";
    private static final String IS_BONUS_AWARDED_KEY = "SFLGoalManager_bonus_awarded";
    private static final String NEW_GOALS_AVAIL_KEY = "SFLGoalManager_new_goals_avail";

    private static final long DEFAULT_TIMER_INTERVAL = Shared.MILLIS_IN_A_DAY;

    // Has the goal manager been initialized?
    private boolean initialized = false;

    private Handler timerExpireHandler = null;

    // Master list of all goal slots
    private List<SFLGoalSlot> goalSlotList = new ArrayList<>();

    // Master list of all goals
    private List<SFLGoal> masterGoalList = new ArrayList<>();

    // Hash map of completed goals, so we can tabulate total goals completed of each type (key=ID, value=num completions)
    private Map<Integer, Integer> completedGoalsMap = new HashMap<>();

    // Has the bonus been awarded?
    private boolean isBonusAwarded = false;

    // Is there a next goal available?
    private boolean isNewGoalsAvailable;

    // Last time the user was known to be in the app, used to determine when to expire goals
    private long lastKnownTime;

    // The goal listener
    private GoalManagerListener listener = null;

    // Singleton
    private static SFLGoalManager self;

    /**
     * Synchronized so that concurrent first calls cannot create two managers.
     */
    public static synchronized SFLGoalManager instance() {
        if (self == null) {
            self = new SFLGoalManager();
        }

        return self;
    }

    private SFLGoalManager() {
    }

    //-----------------------------------------------------------------------------
    // API
    //-----------------------------------------------------------------------------

    /**
     * Helper interface to decouple library from game
     */
    public interface GoalManagerListener {
        void onGoalCompleted(SFLGoal goal);
        void onGoalCompletedPendingGameWin(SFLGoal goal);
        boolean shouldGoalBeAllowed(SFLGoal goal);
        int getSkipToEasierGoalsMinSkips();
        int getOnboardingGoalIDs(int goalSlotIndex)[];
        void onTimerExpired(boolean happenedInPast);
        void onBonusAwarded();
    }

    /**
     * You must add all goal slots before initializing the goal manager
     *
     * @param goalSlot
     */
    public void addGoalSlot(SFLGoalSlot goalSlot) {
        if (initialized) {
            Log.e(TAG, "Error: All goal slots need to be added before initializing the goal manager");
            return;
        }

        goalSlotList.add(goalSlot);
    }

    /**
     * Set the goal manager listener
     */
    public void setListener(GoalManagerListener listener) {
        if (initialized) {
            Log.e(TAG, "Error: Goal manager listener needs to be set before initializing the goal manager");
            return;
        }
        this.listener = listener;
    }

    /**
     * Initialize the goal manager
     */
    public void init() {
        if (!initialized) {
            if (goalSlotList.isEmpty()) {
                Log.e(TAG, "Error: All goal slots need to be added before initializing the goal manager");
                return;
            }

            long initStart = System.currentTimeMillis();

            // Load in various data
            loadData();

            // Find out if goals need to be expired
            expireGoalsInPastIfNeeded(lastKnownTime);

            // Ensure all goal slots have a valid goal, if not get new one
            // All slots should always be filled
            for (SFLGoalSlot slot : goalSlotList) {
                if (slot.getCurrentGoal() == null) {
                    // A single expireGoals call refills every slot, so one empty slot is enough
                    // and the loop stops.
                    expireGoals(true);
                    break;
                }
            }

            // Schedule the timer to reset goals at the appropriate time
            scheduleTimerExpire();

            // Listen for game wins and app resumes
            SFLEventManager.instance().registerEventTopics(new SFLEventManager.EventHandler() {

                @Override
                public SFLEventManager.EventStatus handleEvent(SFLEvent event) {

                    // Check if the game was won
                    if (event.isTopic("SFL.GameWon")) {
                        onGameWon(event);
                    }

                    // App was resumed on a cold start or brought back into view
                    else if (event.isTopic("SFL.AppResumed")) {

                        // Need to check this because user could have either returned to the app from idling
                        // or they closed the app completely
                        expireGoalsInPastIfNeeded(lastKnownTime);

                        // Schedule the expire timer again
                        scheduleTimerExpire();
                    }

                    return SFLEventManager.EventStatus.DONT_CARE;
                }
            }, "SFL.GameWon", "SFL.AppResumed");

            Log.i(TAG, "Goal Manager initialization took " + (System.currentTimeMillis() - initStart) + " millis");

            // Log the slot info for debugging
            debugLogSlotInfo();

            // Set last, so addGoalSlot and setListener are accepted until here. An empty slot list
            // returns early and leaves init callable again.
            initialized = true;
        }
    }

    /**
     * Load in various goal data from local storage
     */
    private void loadData() {

        loadMasterGoalList();
        loadCompletedGoals();
        loadGoalSlots();

        // load Misc.
        isBonusAwarded = SFLStorageManager.instance().getBoolean(IS_BONUS_AWARDED_KEY, false);
        lastKnownTime = SFLStorageManager.instance().getLong(LAST_TIME_KNOWN_KEY, 0);
        isNewGoalsAvailable = SFLStorageManager.instance().getBoolean(NEW_GOALS_AVAIL_KEY, false);
    }

    /**
     * Save goal data
     */
    public void saveData() {
        // save completed goals
        saveCompletedGoals();
        saveGoalSlots();

        // save Misc.
        SFLStorageManager.instance()
                .putBoolean(IS_BONUS_AWARDED_KEY, isBonusAwarded)
                .putBoolean(NEW_GOALS_AVAIL_KEY, isNewGoalsAvailable)
                .putLong(LAST_TIME_KNOWN_KEY, getCurrentTime())
                .commit();
    }

    /**
     * Load in the master goal list
     */
    private void loadMasterGoalList() {
        boolean errorOccurred = false;
        try {
            final InputStream is = SFLApp.getContext().getResources().openRawResource
                    (SFLApp.Resource.RAW_PROGRESSION_GOALS.getID());
            final String inputString = Shared.inputStreamToString(is, Integer.MAX_VALUE);
            is.close();

            // Create the goal list JSON object
            final JSONArray goalArray = new JSONArray(inputString);

            // Go through each goal object and create the appropriate goal
            for (int i = 0; i < goalArray.length(); i++) {
                // A per-goal try lets one malformed entry be skipped while the rest of the list
                // still loads.
                try {
                    final JSONObject goalObject = (JSONObject)goalArray.get(i);
                    final Map<String, Object> map = Shared.getMapFromJSONObject(goalObject);
                    final String goalType = (String) map.get("type");
                    final SFLGoal newGoal = SFLGoals.getNewGoalFromTypeString(goalType);

                    // Goals with an unknown type or rejected parameters are left out of the master
                    // list.
                    if (newGoal == null || !newGoal.validateAndLoadParameters(map)) {
                        Log.e(TAG, "Error creating new goal, type = " + goalType);
                        errorOccurred = true;
                    } else {
                        // Add to master list
                        newGoal.resetData();
                        masterGoalList.add(newGoal);
                    }
                }
                catch (Throwable t) {
                    Log.e(TAG, "Exception", t);
                    errorOccurred = true;
                }
            }
        }
        catch (Throwable t) {
            Log.e(TAG, "Exception", t);
            errorOccurred = true;
        }

        if (errorOccurred) {

            // Output a warning to the screen
            if (SFLApp.isDebugOn()) {
                Toast.makeText(SFLApp.getContext(), "Exception/error while parsing goal list, see logcat for details", Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Save completed goals
     */
    private void saveCompletedGoals() {
        // Flattened as id, count pairs. For example, {7:2, 12:1} becomes [7, 2, 12, 1].
        List<Integer> list = new ArrayList<>();

        // Go through each completed goal
        for (Map.Entry<Integer, Integer> entry : completedGoalsMap.entrySet()) {
            list.add(entry.getKey());
            list.add(entry.getValue());
        }

        Log.i(TAG, "Saving completed goals string = = " + list.toString());

        // Add to local storage
        SFLStorageManager.instance().putIntList(COMPLETED_GOALS_KEY, list);
    }

    /**
     * Load in completed goals
     */
    private void loadCompletedGoals() {
        final List<Integer> list;

        // Read from local storage
        list = SFLStorageManager.instance().getIntList(COMPLETED_GOALS_KEY);

        Log.i(TAG, "Loading completed goals string = " + list.toString());

        // Create the hash map
        for (int i = 0; i < list.size(); i += 2) {
            final int id = list.get(i);
            int count = list.get(i + 1);

            completedGoalsMap.put(id, count);
        }
    }

    /**
     * Save all goal slots
     */
    private void saveGoalSlots() {
        for (SFLGoalSlot slot : goalSlotList) {
            slot.saveData();
        }
    }

    /**
     * Load all goal slot data
     */
    private void loadGoalSlots() {
        for (SFLGoalSlot slot : goalSlotList) {
            slot.loadData();
        }
    }

    //-----------------------------------------------------------------------------
    // Timer logic
    //-----------------------------------------------------------------------------

    /**
     * Expire all goals if appropriate
     */
    private void expireGoalsInPastIfNeeded(long lastKnownResetTime) {
        // A stored time of 0 means nothing was ever saved, so goals are expired at once. Otherwise
        // they expire only when the first 03:00 after the last known time is already behind us.
        if (lastKnownResetTime <= 0 ||
                getNextTimerExpireTime(lastKnownResetTime) < getCurrentTime()) {
            expireGoals(true);
        }
    }

    /**
     * Set up the timer for the next expire time
     */
    private void scheduleTimerExpire() {
        if (timerExpireHandler != null) {
            // cancel all pending expire actions
            timerExpireHandler.removeCallbacksAndMessages(null);
        }

        // Create a timer to expire all goals, then choose new ones
        timerExpireHandler = Shared.postDelayed(new Runnable() {

            @Override
            public void run() {
                // Assign all new goals
                expireGoals(false);

                // Do a second timer to allow any CPU heavy actions to complete prior to scheduling the timer again
                Shared.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        scheduleTimerExpire();
                    }
                }, 5000);
            }
        }, (int)getNextTimerExpireInTime());
    }

    /**
     * Expire all goals and choose new ones for them
     *
     * @param happenedInPast Did the reset happen in the past (coming back from sleep?)
     */
    public void expireGoals(boolean happenedInPast) {

        // If expire goals is being called for the first time we need to avoid the behavior below
        if (lastKnownTime > 0 && !goalSlotList.isEmpty()) {

            // Calculate how many goals the user completed
            int numGoalsCompleted = 0;
            for (SFLGoalSlot slot : goalSlotList) {
                numGoalsCompleted += (slot.isCompletedAnyGoal() ? 1 : 0);
            }

            if (numGoalsCompleted == 0) {
                SFLApp.logEvent("GoalsResetWith0Completed", true);
            } else if (numGoalsCompleted == 1) {
                SFLApp.logEvent("GoalsResetWith1Completed", true);
            } else if (numGoalsCompleted == 2) {
                SFLApp.logEvent("GoalsResetWith2Completed", true);
            } else {
                // Three or more completed slots all land in this bucket.
                SFLApp.logEvent("GoalsResetWith3Completed", true);
            }
        }

        // All goals have been expired, so mark them as such
        lastKnownTime = getCurrentTime();

        // Choose new goals for each slot
        getNewGoals();

        // completedAnyGoal is cleared only after the new goals are chosen, so the analytics above
        // still see the old values.
        for (SFLGoalSlot slot : goalSlotList) {
            slot.setCompletedAnyGoal(false);

            logGoalEvent("GoalAssigned", slot.getCurrentGoal());
        }

        // Mark bonus as not earned
        isBonusAwarded = false;

        // Mark that new goals are available
        isNewGoalsAvailable = true;

        // Notify the listener that the timer expired
        listener.onTimerExpired(happenedInPast);

        // Log the slot info for debugging
        debugLogSlotInfo();
    }

    /**
     * Get the amount of time in millis from now in which the timer expires
     */
    public long getNextTimerExpireInTime() {
        return getNextTimerExpireTime(getCurrentTime()) - getCurrentTime();
    }

    /**
     * Get the time from now in which the timer expires as an HH:MM:SS string
     */
    public String getNextTimerExpireInTimeString() {
        return convertMillisToHMS(getNextTimerExpireInTime());
    }

    /**
     * Get the time in millis at which the timer expires
     */
    public long getNextTimerExpireTime(long startingAtTime) {
        // Goals refresh at 3AM
        final long offset = 3 * Shared.MILLIS_IN_A_HOUR;
        // Shifting back three hours before asking for the next day's 00:00, then forward again,
        // puts the daily boundary at 03:00. From 01:00 the shifted time is 22:00 the day before,
        // so the result is 03:00 the same day. From 05:00 the shifted time is 02:00, so the result
        // is 03:00 the next day.
        final long nextExpireTime = Shared.getMillisAtTimeNextDay(0, 0, startingAtTime - offset) + offset;
        return nextExpireTime;
    }

    //-----------------------------------------------------------------------------
    // Get / choose new goals
    //-----------------------------------------------------------------------------

    /**
     * Does the user have a new goal to accept?
     */
    public boolean isNewGoalsAvailable() {
        return isNewGoalsAvailable;
    }

    /**
     * Mark the new goal(s) as seen
     */
    public void clearNewGoalsAvailable() {
        // Only clearNewGoalsAvailable clears this flag, and expireGoals sets it again.
        isNewGoalsAvailable = false;
    }

    /**
     * Should we be displaying the new goal badge(s)?
     */
    public boolean shouldShowNewGoalsBadge() {
        // The badge is shown only while the progression UI is enabled and the new goals have not
        // been marked seen.
        return SFLProgressionManager.instance().isUiEnabled() &&
                isNewGoalsAvailable();
    }

    /**
     * Choose new goal(s) for each goal slot
     */
    public void getNewGoals() {
        // Get a new goal for each slot
        for (SFLGoalSlot slot : goalSlotList) {
            getNewGoal(slot, false);
        }
    }

    /**
     * Completed goals are marked with a state so we can check which goals are pending a game win
     */
    private void onGameWon(SFLEvent event) {
        // Game won, so we can award all goals that are completed and pending a game win
        for (SFLGoalSlot slot : goalSlotList) {
            if (slot.getCurrentGoalState() == SFLGoalSlot.State.GOAL_COMPLETE_PENDING_GAME_WIN) {
                goalCompleted(slot.getCurrentGoal(), false, event);
            }
        }
    }

    /**
     * Goal has been completed!
     * @param goal The completed goal
     * @param pendingGameWin Was the goal triggered at the end of the game?
     * @param eventThatTriggeredCompletion The event that triggered completing the goal
     */
    public void goalCompleted(SFLGoal goal, boolean pendingGameWin, SFLEvent eventThatTriggeredCompletion) {
        SFLGoalSlot goalSlot = getGoalSlotWithGoal(goal);

        // Outside debug builds, a goal that no slot currently holds is ignored.
        if (goalSlot == null) {
            if (SFLApp.isDebugOn()) {
                Log.e(TAG, "Error: getGoalSlotWithGoal() is returning null, goal = " + goal);
                debugLogSlotInfo();
            } else {
                return;
            }
        }

        // Goal is not active anymore
        goal.setActive(false);

        // Are we just waiting for a game win to be awarded?  Usually this goal is for something completed in a game.
        if (pendingGameWin) {
            // The goal stays in its slot in this state until onGameWon calls back with
            // pendingGameWin false to award it.
            goalSlot.setCurrentGoalState(SFLGoalSlot.State.GOAL_COMPLETE_PENDING_GAME_WIN);

            // Let the listener know
            listener.onGoalCompletedPendingGameWin(goal);
        }

        // Awarded the goal!
        else {
            // Mark goal as complete
            goalSlot.setCurrentGoalState(SFLGoalSlot.State.GOAL_COMPLETE);

            // Mark slot as completed
            goalSlot.setCompletedAnyGoal(true);

            // Reset skip count
            goalSlot.setSkipToEasierGoalCount(0);

            // Award the goal!
            awardGoal(goalSlot);

            // Increment completion counter with ID
            final Integer numTimesCompleted = completedGoalsMap.get(goal.getId());
            completedGoalsMap.put(goal.getId(), numTimesCompleted != null ? numTimesCompleted + 1 : 1);

            // Let the listener know
            listener.onGoalCompleted(goal);

            SFLGoalTestHelper.instance().onGoalCompleted(goal, eventThatTriggeredCompletion);

            // Have we just earned the bonus?
            if (hasBonusBeenEarned() && !hasBonusBeenAwarded()) {
                awardBonus();
            }

            // The slot still holds the completed goal here, so this logs that goal's ID and
            // difficulty.
            logGoalEvent("GoalCompleted", goalSlot.getCurrentGoal());
        }

        // Log the slot info for debugging
        debugLogSlotInfo();
    }

    /**
     * Award the goal XP
     */
    public void awardGoal(SFLGoalSlot slot) {
        // Give the player the goal reward
        SFLProgressionManager.instance().addXp(slot.getCurrentGoal().getXpReward());
    }

    /**
     * Award the bonus XP
     */
    public void awardBonus() {
        if (!isBonusAwarded) {
            SFLProgressionManager.instance().addXp(SFLProgressionManager.instance().getBonusXp());
            isBonusAwarded = true;
            listener.onBonusAwarded();

            SFLApp.logEvent("BonusCompleted", true);
        }
    }

    //-----------------------------------------------------------------------------
    // Getter/setters, other API
    //-----------------------------------------------------------------------------

    /**
     * Get the total number of goal slots being tracked
     *
     * @return
     */
    public int getNumGoalSlots() {
        return goalSlotList.size();
    }

    /**
     * Get all the goal slots
     *
     * @return
     */
    public List<SFLGoalSlot> getGoalSlots() {
        // Returns the live list. Changes made through it affect the manager.
        return goalSlotList;
    }

    /**
     * Create a copy of all the goal slots
     */
    public List<SFLGoalSlot> copyGoalSlots() {
        final List<SFLGoalSlot> slots = new ArrayList<>();
        for (SFLGoalSlot slot : goalSlotList) {
            // Each slot is wrapped in a new SFLGoalSlot built from it. The returned list is
            // separate from goalSlotList.
            slots.add(new SFLGoalSlot(slot));
        }

        return slots;
    }

    /**
     * Find which goal slot has the given goal as its current goal
     * @return The goal slot, or null if not found
     */
    public SFLGoalSlot getGoalSlotWithGoal(SFLGoal currentGoal) {
        for (SFLGoalSlot slot : goalSlotList) {
            // Goals are matched by ID, not by reference.
            if (slot.getCurrentGoal() != null &&
                    slot.getCurrentGoal().getId() == currentGoal.getId()) {
                return slot;
            }
        }

        return null;
    }

    /**
     * Find a goal slot with the given index
     * @return The goal slot, or null if not found
     */
    public SFLGoalSlot getGoalSlotWithIndex(int goalSlotIndex) {
        for (SFLGoalSlot slot : goalSlotList) {
            if (slot.getIndex() == goalSlotIndex) {
                return slot;
            }
        }

        return null;
    }

    /**
     * Is the goal currently in use by a goal slot?
     */
    public boolean isGoalCurrentlyInUse(SFLGoal goal) {
        for (SFLGoalSlot slot : goalSlotList) {
            boolean currGoalSame = (slot.getCurrentGoal() != null && slot.getCurrentGoal().getId() == goal.getId());
            // The slot's last goal seen also counts as in use, so a slot is not handed back the
            // goal it just had.
            boolean lastGoalSame = (slot.getLastGoalSeen() != null && slot.getLastGoalSeen().getId() == goal.getId());

            // The goal is in use because it's either currently in use by the slot, or was the last goal
            if (currGoalSame || lastGoalSame) {
                return true;
            }
        }

        return false;
    }

    /**
     * Start letting the goal slot track the provided goal, to start, the goal must not be active and
     * must be be allowed in the specified slot
     *
     * Note, this is generally used for tutorials
     */
    public void setCurrentGoalOverride(SFLGoal goal) {

        // Is this a goal that can definitely be run?  We need the goal to not be active and be allowed in a slot
        if (!goal.isActive()) {
            for (SFLGoalSlot slot : goalSlotList) {

                // Goal needs to be in its list of allowed difficulties
                for (SFLGoal.Difficulty difficulty : slot.getAllowedDifficulties()) {
                    // The goal goes to the first slot, in list order, whose allowed difficulties
                    // include it. Any goal that slot held is deactivated by startNewGoal.
                    if (goal.getDifficulty() == difficulty) {
                        startNewGoal(slot, goal);
                        return;
                    }
                }
            }
        }
    }

    public SFLGoal getGoalWithID(int goalID) {
        // Go through each goal and find a match
        for (SFLGoal goal : masterGoalList) {
            if (goal.getId() == goalID) {
                return goal;
            }
        }

        return null;
    }

    /**
     * Get the complete goal list
     */
    public List<SFLGoal> getAllGoals() {
        return masterGoalList;
    }

    private List<SFLGoal> getListOfAllCompatibleGoals(List<SFLGoal.Difficulty> allowedDifficulties) {

        final List<SFLGoal> goalList = new ArrayList<SFLGoal>();

        // Go through each goal, testing each one
        for (SFLGoal goal : masterGoalList) {

            if (isGoalAllowed(goal, allowedDifficulties)) {
                goalList.add(goal);
            }
        }

        return goalList;
    }

    /**
     * Is the given goal allowed in the given list of allowed difficulties?
     */
    private boolean isGoalAllowed(SFLGoal goal, List<SFLGoal.Difficulty> allowedDifficulties) {

        // The goal needs to match an allowed difficulty, be allowed by the listener, be marked as
        // allowed itself, and not be in use by any slot
        return allowedDifficulties.contains(goal.getDifficulty()) &&
                listener.shouldGoalBeAllowed(goal) &&
                goal.shouldBeAllowed() &&
                !isGoalCurrentlyInUse(goal);
    }

    /**
     * Choose a new goal from all of the allowed goals
     */
    private SFLGoal findNewCompatibleGoal(List<SFLGoal.Difficulty> allowedDifficulties) {

        // Obtain all allowed, eligible goals
        final List<SFLGoal> goalList = getListOfAllCompatibleGoals(allowedDifficulties);

        // Find a random goal choosing by weight, from the eligible list of goals
        SFLGoal newGoal = null;
        // Weighted pick. With weights 1 and 3 the total is 4: r in [0, 1) picks the first goal and
        // r in [1, 4) picks the second.
        double weightTotal = 0.0f;

        for (SFLGoal goal : goalList) {
            weightTotal += goal.getWeight();
        }

        final double r = Math.random() * weightTotal;
        double currTotal = 0.0d;

        for (SFLGoal goal : goalList) {
            currTotal += goal.getWeight();
            if (r < currTotal) {
                // Found a goal, break
                newGoal = goal;
                break;
            }
        }

        // If no goal was chosen at this point, just choose a random goal
        if (newGoal == null && goalList.size() > 0) {
            newGoal = goalList.get((int)(Math.random() * goalList.size()));
        }

        return newGoal;
    }

    /**
     * Choose and start a new goal for the given goal slot
     */
    public void getNewGoal(SFLGoalSlot slot, boolean wasSkipped) {
        SFLGoal newGoal = null;

        // Is this an onboarding slot
        int[] onboardingGoalIDs = listener.getOnboardingGoalIDs(slot.getIndex());
        // The first N goals a slot ever sees come, in order, from the listener's onboarding IDs.
        // For example, with two IDs, seen counts 0 and 1 use entries 0 and 1.
        if (slot.getNumGoalsSeen() < onboardingGoalIDs.length) {
            // Onboarding slot, so the goal ID is specified, get them in order
            newGoal = getGoalWithID(onboardingGoalIDs[slot.getNumGoalsSeen()]);

            // Is the goal allowed?
            if (newGoal != null && !isGoalAllowed(newGoal, slot.getAllowedDifficulties())) {
                newGoal = null;
            }
        }

        // Mark the the current goal as skipped, after this assignment the next goal
        // will be chosen with an easier difficulty
        if (wasSkipped) {
            // Counted before the difficulty is worked out, so the current skip is included in the
            // threshold check.
            slot.setSkipToEasierGoalCount(slot.getSkipToEasierGoalCount() + 1);
        }

        // Either this is a normal slot, or we couldn't obtain the goal from the onboarding goal list
        if (newGoal == null) {
            // Find a new goal based on the slot's difficulty
            newGoal = findNewCompatibleGoal(getAllowedDifficultiesForSlot(slot, wasSkipped));
        }

        startNewGoal(slot, newGoal);
    }

    /**
     * Start tracking the given goal in the given goal slot
     */
    public void startNewGoal(SFLGoalSlot slot, SFLGoal newGoal) {
        // When no goal could be found, the slot keeps its old goal and state, and its seen count
        // does not advance.
        if (newGoal != null) {
            // Mark the old goal as no longer active
            if (slot.getCurrentGoal() != null) {
                slot.getCurrentGoal().setActive(false);
            }
            
            newGoal.setActive(true);

            // Assign goal to the slot and set it as incomplete
            slot.setCurrentGoal(newGoal);
            slot.setCurrentGoalState(SFLGoalSlot.State.GOAL_INCOMPLETE);

            // Increment the num seen tracking counter
            slot.setNumGoalsSeen(slot.getNumGoalsSeen() + 1);

            SFLGoalTestHelper.instance().onGoalStarted(newGoal);
        }
    }

    /**
     * Get a list of allowed difficulties for the slot
     */
    private List<SFLGoal.Difficulty> getAllowedDifficultiesForSlot(SFLGoalSlot slot, boolean lastGoalSkipped) {
        final List<SFLGoal.Difficulty> newAllowedDifficulties;
        if (lastGoalSkipped && listener != null) {

            // Goal was skipped, maybe this accelerates how quickly the user is being offered easy goals
            newAllowedDifficulties = new ArrayList<SFLGoal.Difficulty>();

            // Get the current goal difficulty
            SFLGoal.Difficulty currentDifficulty = slot.getCurrentGoal().difficulty;

            // Calculate out what number of skips triggers the easier difficulty
            int numSkipsIncrement = listener.getSkipToEasierGoalsMinSkips() + currentDifficulty.getSkipToEasierGoalsModifier();

            // How many times has the goal been skipped?  Did that count trigger an easier difficulty?
            int numSkips = slot.getSkipToEasierGoalCount();

            // Yup, so the new goal should be easier
            if (numSkips >= numSkipsIncrement) {
                // Get the next easier difficulty
                currentDifficulty = currentDifficulty.getNextEasierDifficulty();
                newAllowedDifficulties.add(currentDifficulty);

                // reset the skip count to zero
                slot.setSkipToEasierGoalCount(0);
            } else {
                // Did not trigger an easier difficulty, so keep the difficulty the same as the slot
                newAllowedDifficulties.add(slot.getCurrentGoal().difficulty);
            }
        } else {
            // This is a normal slot get the allowed difficulty list
            newAllowedDifficulties = slot.getAllowedDifficulties();
        }
        return newAllowedDifficulties;
    }

    public int getNumGoalsComplete() {
        int numGoalsComplete = 0;
        for (SFLGoalSlot slot : goalSlotList) {
            if (slot.isCompletedAnyGoal()) {
                numGoalsComplete++;
            }
        }

        return numGoalsComplete;
    }

    public boolean hasBonusBeenEarned() {
        // The bonus is earned only when every slot has completed at least one goal since the last
        // expiry.
        return getNumGoalsComplete() == getNumGoalSlots();
    }

    public boolean hasBonusBeenAwarded() {
        return isBonusAwarded;
    }

    public int getNumGoalsCompletedAllTime() {
        int numGoalsCompleted = 0;
        for (Map.Entry<Integer, Integer> entry : completedGoalsMap.entrySet()) {
            // Sums completion counts across all goal IDs, so repeated completions of one goal each
            // count.
            numGoalsCompleted += entry.getValue();
        }

        return numGoalsCompleted;
    }

    /**
     * Helper method, put all time related stuff here
     */
    private static long getCurrentTime() {
        return System.currentTimeMillis();
    }

    /**
     * Get a string for the given time in millis
     */
    private static String convertMillisToHMS(long millis) {
        // Hours are not wrapped at 24, and minutes and seconds are taken modulo 60. For example,
        // 3,723,000 ms gives "01:02:03".
        return String.format(SFLApp.getTranslationLocale(), "%02d:%02d:%02d", millis / Shared.MILLIS_IN_A_HOUR, millis / Shared.MILLIS_IN_A_MINUTE % 60, millis / Shared.MILLIS_IN_A_SECOND % 60);
    }

    /**
     * Log info for each goal on each slot for debugging purposes
     */
    private void debugLogSlotInfo() {
        if (SFLApp.isDebugOn()) {
            Log.i(TAG, "Goal slots info");
            for (SFLGoalSlot slot : goalSlotList) {
                Log.i(TAG, slot.toString());
            }
        }
    }

    /**
     * Track a goal analytics event
     */
    public void logGoalEvent(String eventName, SFLGoal goal) {
        // Event, name, goal ID, and difficulty
        Map<String, String> params = new HashMap<>();
        // A null goal is logged as the text "null" rather than omitted.
        params.put("Goal ID", goal == null ? "null" : String.valueOf(goal.getId()));
        params.put("Difficulty", goal == null ? "null" : goal.getDifficulty().toString());

        SFLApp.logEvent(eventName, params, true);
    }
}

package com.cyreno.solitaire;

import android.view.View;
import android.view.ViewGroup;
import com.cyreno.ElectroClient.MWEsServer;
import com.cyreno.sfl.common.CrossPromo;
import com.cyreno.sfl.common.CrossPromoButtonData;
import com.cyreno.sfl.common.CrossPromoTray;
import com.cyreno.sfl.common.MWImage;
import com.cyreno.sfl.common.Shared;

import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

/**
 * Main game view: it builds and shows hints, tracks whether a pass through the stock has found any
 * move, and sets up the cross-promo tray, the congrats entries and the toolbar badge.
 */
public class MWView extends View implements AnimationListener, MWEsServer.IMWEsServerListener {
   private Toolbar toolbar;//the toolbar that holds all the buttons
   private Waste waste;
   public Statistics stats;
   private ImageManager imageManager;
   private ViewGroup main;

   public boolean completing; //indicates if auto completing the game is in progress

   /**
    * Filled by addHintMove during a full search. A new search in hints() empties it.
    */
   private Stack<HintMove> hintMoves; //hint moves available from current hint search
   private int hintNum;
   private int numHintTapsInARow;

   /**
    * Once this or seenValidMove is true, later stock flips skip the move scan until a non-flip
    * move resets both flags.
    */
   private boolean cycledThroughEntireStock;
   private boolean seenValidMove;
   private boolean dealing;
   private boolean multi;
   private boolean gameOver;

   /**
    * Waste size when the current stock pass began. A value of zero or less means no pass is being
    * counted yet.
    */
   private int cycleStartWasteSize;

   private boolean multiMatchEnded; // a multiplayer match has ended, so no more hints

   private CrossPromoTray crossPromoTray;
   private TapdaqCrossPromo tapdaqCrossPromo;

   // Debug hook; does nothing in this build
   private void debugWinCheck(){
   }

   /**
    * With onlyCheckForAnyValidMoves set, this only records that a move exists and builds no hint,
    * so quick scans stay cheap.
    */
   public void addHintMove(int cardCnt, CardStack sourceStack, CardStack targetStack, boolean onlyCheckForAnyValidMoves){
      // If seeing if any valid moves exist then just set seenValidMove and return
      if (onlyCheckForAnyValidMoves){
         seenValidMove = true;
         return;
      }

      CardGroup cg = new CardGroup();
      // Takes the top cardCnt cards in stack order. For example, a size of 7 and a cardCnt of 3
      // groups indices 4, 5 and 6.
      for (int i = sourceStack.size() - cardCnt; i < sourceStack.size(); i++){
         cg.add(sourceStack.get(i));
      }
      HintMove hm = new HintMove(cg, sourceStack, targetStack, imageManager, getContext(), main);
      hm.setAnimationListener(this);
      // Hints are pushed in the order the search finds them. get(i) on the Stack indexes from the
      // bottom, which is that same order.
      hintMoves.push(hm);
   }

   private void updateHintsAfterMoveMade(Move move, boolean isUndo){
      // Moves into stack 11 leave the pass tracking alone. Any other move that is not a flip
      // starts a new pass from the current waste size and clears both flags.
      if (move.fromStack == 11 && move.toStack == 12){
         // stock flip
         updateHintsAfterStockFlip(move, isUndo);
      } else if (move.toStack != 11){
         cycleStartWasteSize = waste.size();
         seenValidMove = false;
         cycledThroughEntireStock = false;
      }
   }

   // Only call for stock flip moves
   private void updateHintsAfterStockFlip(Move move, boolean isUndo){
      // Once a move is known, or a full pass has been seen, more flips cannot change the answer,
      // so the scan is skipped.
      if (seenValidMove || cycledThroughEntireStock){
         // Don't need to do anything. Already cycled through everything looking for moves
         // or already found a valid move
         return;
      }

      // This runs before the undo branch, so an undone flip still rescans and can set
      // seenValidMove.
      findAllMoves(true);

      // Can only have cycled through entire stock if number of flips equals cards in waste
      // If it is undo then update cycleStartWasteSize and return
      if (isUndo){
         // Example: a waste of 10 and a move count of 3 sets the pass start to 7.
         cycleStartWasteSize = waste.size() - move.count;
         return;
      }

      // If the waste was empty when the pass began, the start is 0, so counting begins at this
      // flip instead.
      if (cycleStartWasteSize <= 0){
         // Start counting the cycle from the current waste size
         cycleStartWasteSize = waste.size();
      } else if (cycleStartWasteSize > (waste.size() - move.count) && cycleStartWasteSize <= waste.size()){
         // If didn't see a move then did cycle through entire stock
         cycledThroughEntireStock = true;
      }
   }

   public void hints() {
      // No hints after the game ends, while dealing or auto-completing, or once a multiplayer
      // match is over.
      if (gameOver || dealing || completing || (multi && multiMatchEnded))
         return;

      // Any running hint animation is stopped before its hint objects are removed and the stack is
      // cleared.
      stopHintsIfActive();

      // Counted per tap, even when the search then finds no move.
      stats.incHints();

      //remove previous hint cards on screen if there are any
      for (int i = hintNum; i < hintMoves.size(); i++){
         hintMoves.get(i).remove(main);
      }
      hintMoves.clear();

      //find some moves
      findAllMoves(false/*full*/);
      // Bumped on every tap. Nothing in this method resets it.
      numHintTapsInARow++;
      // The new batch of hints is walked from index 0.
      hintNum = 0;
      hintTimer();

      Solitaire.logEvent("ToolbarHint");

      debugWinCheck();
   }

   public void refreshTray() {
      // Does nothing until the tray exists. Any Throwable from layout, errors included, is
      // swallowed, so a failed relayout never reaches the caller.
      if (crossPromoTray != null)
         try {
            crossPromoTray.layoutViews();
         }
         catch (Throwable e){}
   }

   public CrossPromoTray getCrossPromoTray(){
      return crossPromoTray;
   }

   /**
    * Static so it can be called without a view reference. It does nothing if the shared view or
    * its tray has not been created.
    */
   public static void hideCrossPromoTray(){
      if (Solitaire.mwview != null && Solitaire.mwview.getCrossPromoTray() != null){
         Solitaire.mwview.getCrossPromoTray().hide();
      }
   }

   /**
    * Registers every promoted app. Each app has a TRAY entry and a CONGRATS entry under the same
    * key. The remote tray and congrats strings pick which keys are used.
    */
   private void initCrossPromo() {
      List<CrossPromoButtonData> crossPromoButtons = new ArrayList<CrossPromoButtonData>();

      // Tray icons are loaded from the name prefix plus one of these sizes. Congrats entries use a
      // single drawable instead.
      int[] trayImageSizes = new int[]{48, 64, 96, 128};

      crossPromoButtons.add(new CrossPromoButtonData("freecell", R.string.freecell_app_name,
            "com.cyreno.freecell", CrossPromoButtonData.ButtonType.TRAY, new MWImage("cross_promo_tray_freecell_", trayImageSizes))
            .setAttributionUrlDefault("https://control.kochava.com/v1/cpi/click?campaign_id=KOCHAVA_CAMPAIGN_ID_FREECELL_TRAY&network_id=69&device_id=%s&site_id=none-provided&append_app_conv_trk_params=1")
            .setAttributionUrlAmazon("https://control.kochava.com/v1/cpi/click?campaign_id=KOCHAVA_CAMPAIGN_ID_FREECELL_TRAY_AMAZON&network_id=69&device_id=%s&site_id=none-provided&append_app_conv_trk_params=1")
      );

      crossPromoButtons.add(new CrossPromoButtonData("freecell", R.string.freecell_app_name,
            "com.cyreno.freecell", CrossPromoButtonData.ButtonType.CONGRATS, new MWImage(R.drawable.cross_promo_congrats_freecell))
            .setAttributionUrlDefault("https://control.kochava.com/v1/cpi/click?campaign_id=KOCHAVA_CAMPAIGN_ID_FREECELL_CONGRATS&network_id=69&device_id=%s&site_id=none-provided&append_app_conv_trk_params=1")
            .setAttributionUrlAmazon("https://control.kochava.com/v1/cpi/click?campaign_id=KOCHAVA_CAMPAIGN_ID_FREECELL_CONGRATS_AMAZON&network_id=69&device_id=%s&site_id=none-provided&append_app_conv_trk_params=1")
      );

      crossPromoButtons.add(new CrossPromoButtonData("spider", R.string.spider_app_name,
            "com.cyreno.spider", CrossPromoButtonData.ButtonType.TRAY, new MWImage("cross_promo_tray_spider_", trayImageSizes))
            .setAttributionUrlDefault("https://control.kochava.com/v1/cpi/click?campaign_id=KOCHAVA_CAMPAIGN_ID_SPIDER_TRAY&network_id=69&device_id=%s&site_id=none-provided&append_app_conv_trk_params=1")
            .setAttributionUrlAmazon("https://control.kochava.com/v1/cpi/click?campaign_id=KOCHAVA_CAMPAIGN_ID_SPIDER_TRAY_AMAZON&network_id=69&device_id=%s&site_id=none-provided&append_app_conv_trk_params=1")
      );

      crossPromoButtons.add(new CrossPromoButtonData("spider", R.string.spider_app_name,
            "com.cyreno.spider", CrossPromoButtonData.ButtonType.CONGRATS, new MWImage(R.drawable.cross_promo_congrats_spider))
            .setAttributionUrlDefault("https://control.kochava.com/v1/cpi/click?campaign_id=KOCHAVA_CAMPAIGN_ID_SPIDER_CONGRATS&network_id=69&device_id=%s&site_id=none-provided&append_app_conv_trk_params=1")
            .setAttributionUrlAmazon("https://control.kochava.com/v1/cpi/click?campaign_id=KOCHAVA_CAMPAIGN_ID_SPIDER_CONGRATS_AMAZON&network_id=69&device_id=%s&site_id=none-provided&append_app_conv_trk_params=1")
      );

      crossPromoButtons.add(new CrossPromoButtonData("match_and_rescue", R.string.match_rescue_app_name_short,
            "com.cyreno.MatchAndRescue", CrossPromoButtonData.ButtonType.TRAY, new MWImage("cross_promo_tray_match_rescue_", trayImageSizes))
            .setAttributionUrlDefault("https://control.kochava.com/v1/cpi/click?campaign_id=KOCHAVA_CAMPAIGN_ID_MATCH_RESCUE_TRAY&network_id=69&device_id=%s&site_id=none-provided&append_app_conv_trk_params=1")
            .setMinSDKLevelSupported(16)
            .setAvailableOnAmazon(false)
      );

      crossPromoButtons.add(new CrossPromoButtonData("match_and_rescue", R.string.match_rescue_app_name,
            "com.cyreno.MatchAndRescue", CrossPromoButtonData.ButtonType.CONGRATS, new MWImage(R.drawable.cross_promo_congrats_match_rescue))
            .setAttributionUrlDefault("https://control.kochava.com/v1/cpi/click?campaign_id=KOCHAVA_CAMPAIGN_ID_MATCH_RESCUE_CONGRATS&network_id=69&device_id=%s&site_id=none-provided&append_app_conv_trk_params=1")
            .setMinSDKLevelSupported(16)
            .setAvailableOnAmazon(false)
      );

      crossPromoButtons.add(new CrossPromoButtonData("tri_peaks", R.string.tri_peaks,
            "com.cyreno.TriPeaksFree", CrossPromoButtonData.ButtonType.TRAY, new MWImage("cross_promo_tray_tri_peaks_", trayImageSizes))
            .setAttributionUrlDefault("https://control.kochava.com/v1/cpi/click?campaign_id=KOCHAVA_CAMPAIGN_ID_TRI_PEAKS_TRAY&network_id=69&device_id=%s&site_id=none-provided")
            .setAttributionUrlAmazon("https://control.kochava.com/v1/cpi/click?campaign_id=KOCHAVA_CAMPAIGN_ID_TRI_PEAKS_TRAY_AMAZON&network_id=69&device_id=%s&site_id=none-provided&append_app_conv_trk_params=1")
            .setMinSDKLevelSupported(16)
            .setAvailableOnAmazon(true)
      );

      crossPromoButtons.add(new CrossPromoButtonData("tri_peaks", R.string.tri_peaks,
            "com.cyreno.TriPeaksFree", CrossPromoButtonData.ButtonType.CONGRATS, new MWImage(R.drawable.cross_promo_congrats_tri_peaks))
            .setAttributionUrlDefault("https://control.kochava.com/v1/cpi/click?campaign_id=KOCHAVA_CAMPAIGN_ID_TRI_PEAKS_CONGRATS&network_id=69&device_id=%s&site_id=none-provided")
            .setAttributionUrlAmazon("https://control.kochava.com/v1/cpi/click?campaign_id=KOCHAVA_CAMPAIGN_ID_TRI_PEAKS_CONGRATS_AMAZON&network_id=69&device_id=%s&site_id=none-provided&append_app_conv_trk_params=1")
            .setMinSDKLevelSupported(16)
            .setAvailableOnAmazon(true)
      );

      crossPromoButtons.add(new CrossPromoButtonData("pyramid", R.string.pyramid,
            "com.cyreno.PyramidFree", CrossPromoButtonData.ButtonType.TRAY, new MWImage("cross_promo_tray_pyramid_", trayImageSizes))
            .setAttributionUrlDefault("https://control.kochava.com/v1/cpi/click?campaign_id=KOCHAVA_CAMPAIGN_ID_PYRAMID_TRAY&network_id=69&device_id=%s&site_id=none-provided&append_app_conv_trk_params=1")
            .setMinSDKLevelSupported(16)
            .setAvailableOnAmazon(false)
      );

      crossPromoButtons.add(new CrossPromoButtonData("pyramid", R.string.pyramid,
            "com.cyreno.PyramidFree", CrossPromoButtonData.ButtonType.CONGRATS, new MWImage(R.drawable.cross_promo_congrats_pyramid))
            .setAttributionUrlDefault("https://control.kochava.com/v1/cpi/click?campaign_id=KOCHAVA_CAMPAIGN_ID_PYRAMID_CONGRATS&network_id=69&device_id=%s&site_id=none-provided&append_app_conv_trk_params=1")
            .setMinSDKLevelSupported(16)
            .setAvailableOnAmazon(false)
      );

      crossPromoButtons.add(new CrossPromoButtonData("jigsaw_puzzle", R.string.jigsaw_puzzle_short,
            "com.criticalhitsoftware.jigsawpuzzle", CrossPromoButtonData.ButtonType.TRAY, new MWImage("cross_promo_tray_jigsaw_puzzle_", trayImageSizes))
            .setAttributionUrlDefault("https://control.kochava.com/v1/cpi/click?campaign_id=KOCHAVA_CAMPAIGN_ID_JIGSAW_TRAY&network_id=69&device_id=%s&site_id=none-provided&append_app_conv_trk_params=1")
            .setAttributionUrlAmazon("https://control.kochava.com/v1/cpi/click?campaign_id=KOCHAVA_CAMPAIGN_ID_JIGSAW_TRAY_AMAZON&network_id=69&device_id=%s&site_id=none-provided&append_app_conv_trk_params=1")
            .setMinSDKLevelSupported(16)
            .setAvailableOnAmazon(true)
      );

      crossPromoButtons.add(new CrossPromoButtonData("jigsaw_puzzle", R.string.jigsaw_puzzle,
            "com.criticalhitsoftware.jigsawpuzzle", CrossPromoButtonData.ButtonType.CONGRATS, new MWImage(R.drawable.cross_promo_congrats_jigsaw_puzzle))
            .setAttributionUrlDefault("https://control.kochava.com/v1/cpi/click?campaign_id=KOCHAVA_CAMPAIGN_ID_JIGSAW_CONGRATS&network_id=69&device_id=%s&site_id=none-provided&append_app_conv_trk_params=1")
            .setAttributionUrlAmazon("https://control.kochava.com/v1/cpi/click?campaign_id=KOCHAVA_CAMPAIGN_ID_JIGSAW_CONGRATS_AMAZON&network_id=69&device_id=%s&site_id=none-provided&append_app_conv_trk_params=1")
            .setMinSDKLevelSupported(16)
            .setAvailableOnAmazon(true)
      );

      crossPromoButtons.add(new CrossPromoButtonData("gin_rummy", R.string.gin_rummy,
            "com.cyreno.GinRummy", CrossPromoButtonData.ButtonType.TRAY, new MWImage("cross_promo_tray_gin_rummy_", trayImageSizes))
            .setAttributionUrlDefault("https://control.kochava.com/v1/cpi/click?campaign_id=KOCHAVA_CAMPAIGN_ID_GIN_RUMMY_TRAY&network_id=69&device_id=%s&site_id=none-provided&append_app_conv_trk_params=1")
            .setMinSDKLevelSupported(14)
            .setAvailableOnAmazon(false)
      );

      crossPromoButtons.add(new CrossPromoButtonData("gin_rummy", R.string.gin_rummy,
            "com.cyreno.GinRummy", CrossPromoButtonData.ButtonType.CONGRATS, new MWImage(R.drawable.cross_promo_congrats_gin_rummy))
            .setAttributionUrlDefault("https://control.kochava.com/v1/cpi/click?campaign_id=KOCHAVA_CAMPAIGN_ID_GIN_RUMMY_CONGRATS&network_id=69&device_id=%s&site_id=none-provided&append_app_conv_trk_params=1")
            .setMinSDKLevelSupported(14)
            .setAvailableOnAmazon(false)
      );

      // Two variants share one package and get separate keys, so each can be picked or tracked on
      // its own.
      crossPromoButtons.add(new CrossPromoButtonData("destination_sol_1", R.string.destination_sol_small,
            "com.cyreno.destinationsolitaire", CrossPromoButtonData.ButtonType.TRAY, new MWImage("cross_promo_tray_destination_sol_1_", trayImageSizes))
            .setAttributionUrlDefault("https://control.kochava.com/v1/cpi/click?campaign_id=KOCHAVA_CAMPAIGN_ID_DESTINATION_1_TRAY&network_id=69&device_id=%s&site_id=none-provided&append_app_conv_trk_params=1")
            .setMinSDKLevelSupported(18)
            .setAvailableOnAmazon(false)
      );

      crossPromoButtons.add(new CrossPromoButtonData("destination_sol_2", R.string.destination_sol_small,
            "com.cyreno.destinationsolitaire", CrossPromoButtonData.ButtonType.TRAY, new MWImage("cross_promo_tray_destination_sol_2_", trayImageSizes))
            .setAttributionUrlDefault("https://control.kochava.com/v1/cpi/click?campaign_id=KOCHAVA_CAMPAIGN_ID_DESTINATION_2_TRAY&network_id=69&device_id=%s&site_id=none-provided&append_app_conv_trk_params=1")
            .setMinSDKLevelSupported(18)
            .setAvailableOnAmazon(false)
      );

      crossPromoButtons.add(new CrossPromoButtonData("destination_sol_1", R.string.destination_sol_small,
            "com.cyreno.destinationsolitaire", CrossPromoButtonData.ButtonType.CONGRATS, new MWImage(R.drawable.cross_promo_congrats_destination_sol_1))
            .setAttributionUrlDefault("https://control.kochava.com/v1/cpi/click?campaign_id=KOCHAVA_CAMPAIGN_ID_DESTINATION_1_CONGRATS&network_id=69&device_id=%s&site_id=none-provided&append_app_conv_trk_params=1")
            .setMinSDKLevelSupported(18)
            .setAvailableOnAmazon(false)
      );

      crossPromoButtons.add(new CrossPromoButtonData("destination_sol_2", R.string.destination_sol_small,
            "com.cyreno.destinationsolitaire", CrossPromoButtonData.ButtonType.CONGRATS, new MWImage(R.drawable.cross_promo_congrats_destination_sol_2))
            .setAttributionUrlDefault("https://control.kochava.com/v1/cpi/click?campaign_id=KOCHAVA_CAMPAIGN_ID_DESTINATION_2_CONGRATS&network_id=69&device_id=%s&site_id=none-provided&append_app_conv_trk_params=1")
            .setMinSDKLevelSupported(18)
            .setAvailableOnAmazon(false)
      );

      crossPromoButtons.add(new CrossPromoButtonData("crown", R.string.crown,
            "com.cyreno.CrownSolitaire", CrossPromoButtonData.ButtonType.CONGRATS, new MWImage(R.drawable.cross_promo_congrats_crown))
            .setAttributionUrlDefault("https://control.kochava.com/v1/cpi/click?campaign_id=KOCHAVA_CAMPAIGN_ID_CROWN_CONGRATS&network_id=69&site_id=none-provided&device_id=%s")
            .setMinSDKLevelSupported(16)
            .setAvailableOnAmazon(false)
      );

      crossPromoButtons.add(new CrossPromoButtonData("slots", R.string.slots,
            "com.cyreno.Slots", CrossPromoButtonData.ButtonType.CONGRATS, new MWImage(R.drawable.cross_promo_congrats_slots))
            .setAttributionUrlDefault("https://control.kochava.com/v1/cpi/click?campaign_id=KOCHAVA_CAMPAIGN_ID_SLOTS_CONGRATS&network_id=69&site_id=none-provided&device_id=%s")
            .setMinSDKLevelSupported(16)
            .setAvailableOnAmazon(false)
      );

      crossPromoButtons.add(new CrossPromoButtonData("tropical_treats", R.string.tropical_treats,
            "com.cyreno.TropicalTreats", CrossPromoButtonData.ButtonType.CONGRATS, new MWImage(R.drawable.cross_promo_congrats_tropical_treats))
            .setAttributionUrlDefault("https://control.kochava.com/v1/cpi/click?campaign_id=KOCHAVA_CAMPAIGN_ID_TROPICAL_TREATS_CONGRATS&network_id=69&site_id=none-provided&device_id=%s")
            .setMinSDKLevelSupported(22)
            .setAvailableOnAmazon(false)
      );

      crossPromoButtons.add(new CrossPromoButtonData("jigsaw_puzzle_underground", R.string.jigsaw_puzzle_short,
            "com.criticalhitsoftware.jigsawpuzzle.underground", CrossPromoButtonData.ButtonType.TRAY, new MWImage("cross_promo_tray_jigsaw_puzzle_", trayImageSizes))
            .setAttributionUrlDefault("")
            .setAttributionUrlAmazon("https://control.kochava.com/v1/cpi/click?campaign_id=KOCHAVA_CAMPAIGN_ID_JIGSAW_UNDERGROUND_TRAY_AMAZON&network_id=69&device_id=%s&site_id=none-provided&append_app_conv_trk_params=1")
            .setMinSDKLevelSupported(16)
            .setAvailableOnAmazon(true)
      );

      crossPromoButtons.add(new CrossPromoButtonData("jigsaw_puzzle_underground", R.string.jigsaw_puzzle,
            "com.criticalhitsoftware.jigsawpuzzle.underground", CrossPromoButtonData.ButtonType.CONGRATS, new MWImage(R.drawable.cross_promo_congrats_jigsaw_puzzle))
            .setAttributionUrlDefault("")
            .setAttributionUrlAmazon("https://control.kochava.com/v1/cpi/click?campaign_id=KOCHAVA_CAMPAIGN_ID_JIGSAW_UNDERGROUND_CONGRATS_AMAZON&network_id=69&device_id=%s&site_id=none-provided&append_app_conv_trk_params=1")
            .setMinSDKLevelSupported(16)
            .setAvailableOnAmazon(true)
      );

      // Defaults used when no ad params are present. The app lists are space-separated keys
      // matching the first argument of each entry above.
      boolean crossPromoEnabled = true;
      String crossPromoTrayAppsString = "spider freecell";
      String crossPromoCongratsAppsString = "spider freecell";

      if (Solitaire.getAdParams() != null){
         // Each remote value falls back to the default above when its key is absent.
         crossPromoEnabled = Solitaire.getAdParams().getBool("CrossPromo", crossPromoEnabled);
         crossPromoTrayAppsString = Solitaire.getAdParams().getString("CrossPromoTray", crossPromoTrayAppsString);
         crossPromoCongratsAppsString = Solitaire.getAdParams().getString("CrossPromoCongrats", crossPromoCongratsAppsString);
      }

      // The same flag is passed for both enable arguments, so one remote switch turns on both the
      // tray and the congrats promos.
      CrossPromo.instance().init(crossPromoEnabled, crossPromoEnabled, crossPromoTrayAppsString, crossPromoCongratsAppsString, crossPromoButtons);
   }

   public void showCrossPromoBadge() {
      // Only when the third-party cross-promo is in use and its icons are not loaded yet is the
      // badge held back.
      if (tapdaqCrossPromo != null && tapdaqCrossPromo.shouldUseTapdaqCrossPromo() && !tapdaqCrossPromo.tapdaqCrossPromoIconsReady()) // Don't show before the Tapdaq icons are ready
         return;

      // A missing timestamp reads as 0, which makes the elapsed time very large, so the badge is
      // not held back.
      long installTimeStamp = Solitaire.settings.getLong("NewInstallTimestamp", 0L);
      // 3 days is 3 × 86,400,000 = 259,200,000 ms.
      long showInstructionsMinTime = Shared.MILLIS_IN_A_DAY * 3L; // Don't show badge for first 3 days of installation

      if (Solitaire.getAdParams() != null && System.currentTimeMillis() - installTimeStamp >= showInstructionsMinTime){
         String badgeID = Solitaire.getAdParams().getString("TrayBadgeStringID", null);
         String badgeIDSaved = Solitaire.settings.getString("TrayBadgeViewedID", null);
         // The badge shows only for a remote badge ID that differs from the last one viewed, so
         // changing the remote ID shows it again.
         if (badgeID != null && !badgeID.equals(badgeIDSaved)){
            toolbar.showCrossPromoBadge();
         }
      }
   }

   public void hideCrossPromoBadge() {
      // Acts only while the badge is shown, so a repeat call neither writes settings nor hides the
      // badge again.
      if (toolbar.crossPromoBadgeShown){
         toolbar.hideCrossPromoBadge();
         if (Solitaire.getAdParams() != null) {
            String badgeID = Solitaire.getAdParams().getString("TrayBadgeStringID", "");
            String badgeIDSaved = Solitaire.settings.getString("TrayBadgeViewedID", "");
            // Storing the current ID marks it as viewed, which keeps showCrossPromoBadge from
            // showing it again until the remote ID changes.
            if (!badgeID.equals(badgeIDSaved)) {
               // Save that the badge has been viewed for the current string Id
               Solitaire.settings.edit().putString("TrayBadgeViewedID", badgeID).apply();
            }
         }
      }
   }
}

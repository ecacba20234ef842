package com.cyreno.solitaire;

import android.annotation.TargetApi;
import android.content.DialogInterface;
import android.graphics.Point;
import android.os.Handler;
import android.view.View;
import android.widget.AbsoluteLayout;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.PopupWindow;
import com.cyreno.ElectroClient.MWEsServer;
import com.cyreno.sfl.animation.MWViewPropertyAnimator;
import com.cyreno.sfl.animation.MWViewPropertyAnimatorManager;
import com.cyreno.sfl.animation.RandomUtil;
import com.cyreno.sfl.common.CalendarRanges;
import com.cyreno.sfl.common.MessageBox;
import com.cyreno.sfl.common.Shared;
import com.cyreno.sfl.dailychallenge.DailyCalendar;
import com.cyreno.sfl.dailychallenge.DailyChallengeArchive;
import com.cyreno.sfl.dailychallenge.DailyChallengeEvent;
import com.cyreno.sfl.dailychallenge.DailyChallengePrompt;

import java.util.ArrayList;

public class MWView extends View implements MWEsServer.IMWEsServerListener, AnimationListener
{
  protected                    Deck                              deck;
  private                      Toolbar                           toolbar;
  private                      Card[]                            cards;
  public                       Statistics                        stats;
  public   boolean                                               completing = false;
  public                       int                               mw, mh;
  private                      boolean                           gameOver;
  private   boolean                                               particlesAndGlowsLoaded = false;
  private   ArrayList<ImageView>                                  diamondParticles, heartParticles, spadeParticles, clubParticles;
  private                      Boolean                           HW_ACCELERATION_ENABLED;
  private   boolean                                               drawThreeChanged;
  private   static int                                            animationsAndSounds;
  public    static int                                            celebrationIntensityLevel;
  public                       DailyChallengeEvent               currentDailyChallengeEvent;
  private   PopupWindow.OnDismissListener                         dailyChallengeReminderTrigger;
  private                      Handler                           endGameMessageHandler;
  private                      boolean                           showEndGameFlowMessage;


  @TargetApi(11)
  private void generateParticleBurst(Card c) {
    if(particlesAndGlowsLoaded) {
      int x = c.getCardX();
      int y = c.getCardY();
      int randomDist = RandomUtil.randIntInRange(20, 40);
      // Bursts per side come from this total. For example, 8 to 16 particles gives 2 to 4 per
      // side, and any remainder from the division by 4 is dropped.
      int numParticles = RandomUtil.getRandomIntFromSlice(8, 16, 5, celebrationIntensityLevel / 2);
      int numParticlesPerSide = numParticles / 4;
      // During auto-complete many cards burst in quick succession, so each side is capped at 2
      // particles, or 8 per burst.
      if(completing) {
        numParticlesPerSide = Math.min(numParticlesPerSide, 2);
      }

      for(int side = 0; side < 4; side++) {
        MWViewPropertyAnimatorManager am = MWViewPropertyAnimatorManager.getSharedInstance();
        for(int index = 0; index < numParticlesPerSide; index++) {
          ImageView part;
          switch(c.getSuit()) {
            case 2:
              // Index side * numParticlesPerSide + index packs the four sides one after another in
              // a single list. With 4 per side the highest index is 15, so each suit list needs at
              // least 4 * numParticlesPerSide entries.
              part = diamondParticles.get(side * numParticlesPerSide + index);
              break;
            case 3:
              part = clubParticles.get(side * numParticlesPerSide + index);
              break;
            case 4:
              part = heartParticles.get(side * numParticlesPerSide + index);
              break;
            // Any suit other than 2, 3 or 4 falls back to the spade particles.
            default:
              part = spadeParticles.get(side * numParticlesPerSide + index);
              break;
          }
          // A pooled particle may still be animating from an earlier burst, so that animation is
          // ended before the view is resized and moved.
          am.endAllAnimationsOnView(part);

          int dominantCardDimensionSize = Math.max(c.getW(), c.getH());
          float scale = RandomUtil.getRandomFloatFromSlice(0.9F, 1.9F, 10, celebrationIntensityLevel);
          // Size follows the card's larger side. For example, a 100 x 140 card gives 140 * 0.15 =
          // 21, and a scale of 0.9 to 1.9 makes that 18 to 39 pixels.
          int particleSize = (int) (dominantCardDimensionSize * 0.15F * scale);
          part.setVisibility(View.VISIBLE);
          part.setLayoutParams(new AbsoluteLayout.LayoutParams(particleSize, particleSize, 0, 0));
          // Alpha is only set directly when the property animator is not in fallback mode.
          if(!MWViewPropertyAnimatorManager.useFallback) {
            part.setAlpha(1.0F);
          }
          // Raised above the cards so the burst draws on top.
          part.bringToFront();

          // Covers the card plus one particle size on each side. For example, x = 100, w = 100 and
          // p = 20 gives 80 to 220. The value is used as the arc control point for top and bottom
          // bursts.
          int randomX = RandomUtil.randIntInRange(0, c.getW() + particleSize * 2) + x - particleSize;
          int randomY = RandomUtil.randIntInRange(0, c.getH() + particleSize * 2) + y - particleSize;
          int duration = RandomUtil.getRandomIntFromSlice(900, 1400, 10, celebrationIntensityLevel);
          int randomArcDistance = RandomUtil.getRandomIntFromSlice(5, 20, 10, celebrationIntensityLevel);
          int cardTop = y;
          int cardBottom = y + c.getH();
          int cardLeft = x;
          int cardRight = x + c.getW();
          Point startPoint;
          Point controlPoint;
          Point endPoint;

          // Each side of the card sends its particles outward: 1 = bottom, 2 = left, 3 = right, otherwise top
          switch(side % 4) {
            case 1: {
              // Start and end are picked along the same edge, so the particle travels outward from
              // the card, bent by the control point.
              int startX = RandomUtil.randIntInRange(cardLeft, cardRight - particleSize);
              int startY = cardBottom - particleSize;
              int endX = RandomUtil.randIntInRange(cardLeft, cardRight - particleSize);
              int endY = cardBottom - particleSize;
              startPoint = new Point(startX, startY);
              controlPoint = new Point(randomX, endY + randomArcDistance + particleSize);
              // Ends randomDist plus one particle size past the edge, so the particle leaves the
              // card completely.
              endPoint = new Point(endX, endY + randomDist + particleSize);
              break;
            }
            case 2: {
              int startX = cardLeft;
              int startY = RandomUtil.randIntInRange(cardTop, cardBottom - particleSize);
              int endX = cardLeft;
              int endY = RandomUtil.randIntInRange(cardTop, cardBottom - particleSize);
              startPoint = new Point(startX, startY);
              controlPoint = new Point(endX - randomArcDistance, randomY);
              endPoint = new Point(endX - randomDist - particleSize, endY);
              break;
            }
            case 3: {
              int startX = cardRight - particleSize;
              int startY = RandomUtil.randIntInRange(cardTop, cardBottom - particleSize);
              int endX = cardRight - particleSize;
              int endY = RandomUtil.randIntInRange(cardTop, cardBottom - particleSize);
              startPoint = new Point(startX, startY);
              controlPoint = new Point(endX + randomArcDistance + particleSize, endY);
              endPoint = new Point(endX + randomDist + particleSize, endY);
              break;
            }
            default: {
              int startX = RandomUtil.randIntInRange(cardLeft, cardRight - particleSize);
              int startY = cardTop;
              int endX = RandomUtil.randIntInRange(cardLeft, cardRight - particleSize);
              int endY = cardTop;
              startPoint = new Point(startX, startY);
              controlPoint = new Point(randomX, endY - randomArcDistance);
              endPoint = new Point(endX, endY - randomDist - particleSize);
              break;
            }
          }

          MWViewPropertyAnimator partMotion = am.makeAnimation(part, null, "");
          partMotion.setDuration(duration).alongQuadCurve(startPoint, controlPoint, endPoint).alpha(0.0F, 1.0F);
          final ImageView view = part;
          // The particle is hidden again when its motion ends, ready to be reused by a later
          // burst.
          partMotion.onCompletion(new Runnable() {
            @Override
            public void run() {
              view.setVisibility(View.INVISIBLE);
            }
          });
          partMotion.start();
        }
      }
    }
  }

  /// End Particle Burst

  public static boolean isNewAnimationsAndSoundsOn() {
    // Only the value 1 counts as on. Any other value, including the default 0, is off.
    return animationsAndSounds == 1;
  }

  public void removeAutoComplete() {
    toolbar.removeAutoComplete();
  }

  public Deck getDeck() {
    return deck;
  }

  public boolean isHardwareAccelerationEnabled() {
    // The boxed field is unboxed here, so it must be set before this is called.
    return HW_ACCELERATION_ENABLED;
  }

  public boolean wasDrawNumberChanged() {
    return drawThreeChanged;
  }


  //////////////////////////////////////////
  // Startup Message Logic
  //////////////////////////////////////////

  public void showStartupMessage(boolean causedByNotification) {
    // Brand-new installs get none of these startup messages.
    if(!Solitaire.isNewInstall)  {
      // Need to make sure that holding off on showing the daily challenge reminder until after the message boxes
      // don't obscure the Daily Challenge Reminder message
      boolean showDailyChallengeReminder = false;

      // Don't schedule a reminder if the app was opened from a notification
      if(!causedByNotification && gameOver && shouldShowDailyChallengeReminder()) {
        showDailyChallengeReminder = true;
      }

      // This else-if chain shows at most one message per launch, in priority order. Reordering it
      // changes which message wins.
      if(shouldShowLegalUpdateMessage()) {
        showLegalUpdate();
      } else if (shouldShowModernCardsMessage()) {
        showModernCardsMessage();
      } else if(shouldShowWhatsNewMessage()) {
        showWhatsNewMessage(false);
      } else if(shouldShowDailyChallengeEventMessage()) {
        showDailyChallengeEventMessage();
      } else if(DailyCalendar.showRolloverMessageIfNeeded()) {  // overrides daily challenge reminder
        showDailyChallengeReminder = false;
      } else if(CrossPromoAppMessage.showCrossPromoMessageIfNeeded()) {
      } else if(shouldShowUpdateVersionPrompt()) {
        showUpdateVersionPrompt();
      } else if(shouldShowHolidayThemeMessage() && showCurrentHolidayThemeMessage()) {
      } else if(shouldShowBackgroundCardBackReminderMessage()) {
        showBackgroundCardBackReminderMessage();
      } else if(showDailyChallengeReminder) {
        showDailyChallengeReminder();
        // The reminder was shown directly here, so it must not also be scheduled below.
        showDailyChallengeReminder = false;
      } // else no message was shown
      // Another message box is on screen, so the reminder waits until a message box is dismissed.
      if(showDailyChallengeReminder) {
        scheduleDailyChallengeReminder();
      }
    }
  }

  public void showGameFinishedMessage(int delay) {
    // The flag is cleared while a message is pending or showing, so a second game end cannot queue
    // a second message.
    if(showEndGameFlowMessage) {
      endGameMessageHandler.postDelayed(new Runnable() {
        @Override
        public void run() {
          showEndGameFlowMessage = false;

          // *Note - MUST write code like the startup code above - i.e. ELSE IF => only EVER show one of these messages
          if(CrossPromoAppMessage.showCrossPromoMessageIfNeeded()) {
          } else if (shouldShowDailyChallengeReminder()) {
            showDailyChallengeReminder();
          } else if(DailyCalendar.showRolloverMessageIfNeeded()) {
          } else if(shouldShowTryDailyChallengePrompt()) {
            showTryDailyChallengePrompt();
          } else if (shouldShowAppRater()) {
            Solitaire.appRater.showRateDialogIfNeeded();
          } else if(shouldShowFriendPrompter()) {
             Solitaire.friendPrompter.showRateDialogIfNeeded();
          } else {
            // Nothing qualified, so the flag is restored and the next game end can try again.
            showEndGameFlowMessage = true;   // This is a lie, really - we didn't show anything.  But if we don't reset this we can never show anything again.
          }
        }
      }, delay);
    }
  }

  public void cancelGameFinishedMessage() {
    // Drops every pending end-game message posted on this handler, not just the most recent one.
    endGameMessageHandler.removeCallbacksAndMessages(null);
  }


  //////////////////////////////////////////
  // Legal Update Dialog
  //////////////////////////////////////////

  private boolean shouldShowLegalUpdateMessage() {
    // The flag is only cleared by the OK button, so the message keeps appearing at startup until
    // it is acknowledged.
    return (!Solitaire.isNewInstall && Solitaire.settings.getBoolean("ShowPrivacyPolicyMessage", true));
  }

  private void showLegalUpdate() {
    try {

      MessageBox privacyPolicyBox = new MessageBox();
      privacyPolicyBox.setTitleText(R.string.message_box_privacy_policy_title);
      privacyPolicyBox.setMainText(R.string.message_box_privacy_policy_body);
      privacyPolicyBox.setButton1(R.string.ok, new Runnable() {
        @Override
        public void run() {
          Solitaire.settings.edit().putBoolean("ShowPrivacyPolicyMessage", false).apply();

          // Demographic ads are enabled on acknowledgement only outside the EU.
          if(!Shared.isCountryInEU(getContext())) {
            Solitaire.allowDemographicAds = true;
            Solitaire.appInstance.adControl.allowDemographicAds();
          }
          Solitaire.logEvent("privacy_ok", true);
        }
      });

      privacyPolicyBox.setMainImage(R.drawable.message_box_thumbs_up);
      // Cancel cannot dismiss the box, so OK is the only way out and the flag is always cleared
      // that way.
      privacyPolicyBox.blockCancelFromDismissing();
      privacyPolicyBox.show();
      Solitaire.logEvent("privacy_imp", true);

    }catch(Throwable t){
    }
  }

  //////////////////////////////////////////
  // Modern Card Font Dialog
  //////////////////////////////////////////

  private boolean shouldShowModernCardsMessage() {
    boolean result = false;

    // Users already on the modern font have the flag cleared, so the offer never appears for them.
    if (Solitaire.settings.getString("cfValue", "STD_BOLD").equals("MODERN")) {
      // If they are already using the modern card font, hide this message
      Solitaire.settings.edit().putBoolean("newCardFontMessage", false).apply();
    } else if(!Solitaire.isNewInstall) {
      result = Solitaire.settings.getBoolean("newCardFontMessage", true);
    }
    return result;
  }

  // show [NEW] Card Font message box
  private void showModernCardsMessage() {
    MessageBox mb = new MessageBox();
    mb.setTitleText(R.string.message_box_new_card_font_title);
    mb.setMainImage(R.drawable.message_box_card_font);
    mb.setMainText(R.string.message_box_new_card_font_text);
    mb.setButton1(R.string.message_box_new_card_font_no, new Runnable() {
      @Override
      public void run() {
        showModernCardsFollowUpMessage(false);
      }
    });

    mb.setButton2(R.string.message_box_new_card_font_yes, new Runnable() {
      @Override
      public void run() {
        Solitaire.setCardFace("MODERN", true);

        // Refreshes all 52 cards in place. Each card is wrapped separately so that one failure
        // does not stop the rest.
        for (int i = 0; i < 52; i++) {
          try {
            Solitaire.mwview.deck.cards[i].updateCardImages();
            Solitaire.mwview.deck.cards[i].invalidate();
          } catch (Throwable ignore) {
          }
        }

        showModernCardsFollowUpMessage(true);
      }
    });

    // Cancelling counts as declining and shows the "not activated" follow-up.
    mb.setCancelAction(mb.getButton1Action());
    mb.setButton1Colors(MessageBox.RED_BUTTON_COLOR, -1);
    mb.setButton2Colors(MessageBox.GREEN_BUTTON_COLOR, -1);

    mb.show();

    // Cleared once the box is shown, whatever the user picks, so the offer appears only once.
    Solitaire.settings.edit().putBoolean("newCardFontMessage", false).apply();
  }

  // show result of Modern Card Font settings change
  private void showModernCardsFollowUpMessage(boolean activated) {
    MessageBox mb = new MessageBox();
    mb.setMainImage(R.drawable.message_box_card_font);

    if(activated) {
      mb.setTitleText(R.string.message_box_new_card_font_activated_true_title);
      mb.setMainText(R.string.message_box_new_card_font_activated_true);
    } else {
      mb.setTitleText(R.string.message_box_new_card_font_activated_false_title);
      mb.setMainText(R.string.message_box_new_card_font_activated_false);
    }

    mb.setButton1(R.string.ok, null);
    mb.show();
  }

  //////////////////////////////////////////
  // What's New Dialog
  //////////////////////////////////////////

  private boolean shouldShowWhatsNewMessage() {
    return (Solitaire.settings.getBoolean("whatsnew-8", true));
  }

  private static WhatsNewDialog wnd = null;
  public void showWhatsNewMessage(boolean isForced) {
    try {
      // Marked as shown before building the dialog, so a failure below still will not bring it
      // back on every launch.
      setWhatsNewShown();
      Solitaire.logEvent("WhatsNewTheme");

      // Kept in a static field so the static dismissWhatsNew can reach it.
      wnd = new WhatsNewDialog(getContext(), mw, mh, isForced);
      Button button = wnd.findViewById(R.id.whatsNewDoneButton);
      button.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          dismissWhatsNew();
        }
      });

      wnd.setOnShowListener(new DialogInterface.OnShowListener() {
        @Override
        public void onShow(DialogInterface dialog) {
          // The game timer stops while the dialog is visible and resumes when it is dismissed.
          pauseTimer();
        }
      });

      wnd.setOnDismissListener(new DialogInterface.OnDismissListener() {
        @Override
        public void onDismiss(DialogInterface dialog) {
          resumeTimer();
        }
      });

      Shared.showDialog(wnd);
    } catch (Throwable ignore) { }
  }

  private void setWhatsNewShown() {
    try {
      Solitaire.settings.edit().putBoolean("whatsnew-8", false).putBoolean("whatsnew-forceShow", false).apply();
    } catch (Throwable ignore) { }
  }

  public static void dismissWhatsNew() {
    if(wnd != null) {
      // The done event is logged only when the user did not use the preview.
      if(!wnd.clickedPreview()) {
        Solitaire.logEvent("WhatsNewThemeDone");
      }
      wnd.dismiss();
      wnd = null;
    }
  }

  //////////////////////////////////////////
  // Daily Challenge Dialogs
  //////////////////////////////////////////

  private boolean shouldShowDailyChallengeEventMessage() {
    return currentDailyChallengeEvent.shouldShowLaunchMessage();
  }

  private void showDailyChallengeEventMessage() {
    currentDailyChallengeEvent.showEventMessage();
  }

  public void updateDailyChallengeEventServerDate(DailyChallengeArchive.DailyDate serverDate) {
    currentDailyChallengeEvent.updateCurrentDate(serverDate, true);
  }

  // Update Version Prompt

  private boolean shouldShowUpdateVersionPrompt() {
    if(Solitaire.getAdParams() != null) {
      int updateVersionPromptCode = Solitaire.getAdParams().getInt("UpdatePromptVersionNumber", 0);
      int currentUpdateVersionPromptCode = Solitaire.settings.getInt("UpdateVersionPromptVersion", 0);

      // Only prompt codes above 431 come into play. A missing remote value is 0 and is ignored.
      if(updateVersionPromptCode != 0 && updateVersionPromptCode > 431) {

        // if updateVersionPrompt has never been seen before or if it's a new updateVersionPrompt,
        // reset the updateVersionPromptCount to 0 before calculating shouldShow
        // if it's not new and the count is less than 3, then run further logic
        // if the count is 3 or more, shouldShow is false
        if(currentUpdateVersionPromptCode < updateVersionPromptCode) {
          Solitaire.settings.edit().putInt("UpdateVersionPromptVersion", updateVersionPromptCode)
                                   .putInt("UpdateVersionPromptCount", 0)
                                   .putLong("UpdateVersionPromptFutureDate", -1)
                                   .apply();
          return true;
        }

        int updateVersionPromptCount = Solitaire.settings.getInt("UpdateVersionPromptCount", 0);
        // At most 3 showings per prompt code, each only after the stored future date. The default
        // of -1 always counts as passed.
        if(updateVersionPromptCount < 3) {
          Long updateVersionPromptFutureDate = Solitaire.settings.getLong("UpdateVersionPromptFutureDate", -1);

          if(updateVersionPromptFutureDate <= System.currentTimeMillis()) {
            return true;
          }
        }
      }
    }
    return false;
  }

  private void showUpdateVersionPrompt() {
    MessageBox mb = new MessageBox();
    mb.setTitleText(R.string.message_box_update_version_title);
    mb.setMainImage(R.drawable.message_box_solitaire_app_icon);
    mb.setMainText(R.string.message_box_update_version_text);
    mb.setButton1(R.string.message_box_update_version_no, new Runnable() {

      @Override
      public void run() {
        // Declining counts one showing and pushes the next one a day out.
        Long futureDate = Shared.getFutureDayTime(1, true);
        int timesPrompted = Solitaire.settings.getInt("UpdateVersionPromptCount", 0);
        Solitaire.settings.edit().putInt("UpdateVersionPromptCount", timesPrompted+1).putLong("UpdateVersionPromptFutureDate", futureDate).apply();
      }
    });

    mb.setButton2(R.string.message_box_update_version_yes, new Runnable() {

      @Override
      public void run() {
        Solitaire.logEvent("NewUpdatePrompt_Confirm", true);
        Shared.launchAppStorePage(Solitaire.appInstance, "com.cyreno.solitaire", Solitaire.STORE == 1);
        // Accepting sets the count to 3 so this prompt code is never shown again.
        Solitaire.settings.edit().putInt("UpdateVersionPromptCount", 3).putLong("UpdateVersionPromptFutureDate", -1).apply();
      }
    });

    // Cancelling counts as declining.
    mb.setCancelAction(mb.getButton1Action());
    mb.setButton1Colors(MessageBox.RED_BUTTON_COLOR, -1);
    mb.setButton2Colors(MessageBox.GREEN_BUTTON_COLOR, -1);

    mb.show();
    Solitaire.logEvent("NewUpdatePrompt_Show", true);
  }

  // The "It's been a day, remind the user" prompt
  public boolean shouldShowDailyChallengeReminder() {
    return DailyCalendar.notificationsEnabled && DailyCalendar.wasLastRemindDateBeforeToday();
  }

  public void showDailyChallengeReminder() {
    DailyChallengePrompt.show();
    // The date is recorded so the reminder appears at most once per day.
    DailyCalendar.setLastRemindDateToToday();
  }

  // Shows the reminder once a message box is dismissed
  public void scheduleDailyChallengeReminder() {
    // Kept in a field so cancelScheduledDailyChallengeReminder can remove the same listener
    // instance.
    dailyChallengeReminderTrigger = new PopupWindow.OnDismissListener() {
      @Override
      public void onDismiss() {
        showDailyChallengeReminder();
      }
    };
   MessageBox.addGlobalDismissListener(dailyChallengeReminderTrigger); // FIXME: Not memory safe for views
  }

  public void cancelScheduledDailyChallengeReminder() {
    if(dailyChallengeReminderTrigger != null) {
      MessageBox.removeGlobalDismissListener(dailyChallengeReminderTrigger);
      dailyChallengeReminderTrigger = null;
    }
  }

  // Only show this prompt if:  they have never started a daily challenge AND it's been at least a week since the last prompt AND the user has at least 3 wins
  public boolean shouldShowTryDailyChallengePrompt() {

    // With no stats the prompt never shows.
    if (!DailyCalendar.hasTriedDailyChallenges() && stats != null && stats.getTotalWinsNoMulti() >= 3) {

      // see if we've shown it within the last week
      DailyChallengeArchive.DailyDate lastPromptDate = DailyCalendar.getLastTryPromptDate();
      // A null date means the prompt has never been shown, so it qualifies at once.
      if(lastPromptDate == null || new DailyChallengeArchive.DailyDate().getDaysSince(lastPromptDate) >= 7) {
            return true;
      }
    }
    return false;
  }

  private String getCurrentHolidayTheme() {

    // The first matching range wins, so ranges that overlap resolve by this order. For example,
    // SUMMER_GAMES is checked before SUMMER.
    return CalendarRanges.SUMMER_GAMES.isTodayInRange() ? "Sports" :
        CalendarRanges.SUMMER.isTodayInRange() ? "Summer" :
            CalendarRanges.FALL.isTodayInRange() ? "Fall" :
                CalendarRanges.HALLOWEEN.isTodayInRange() ? "Halloween" :
                    CalendarRanges.NEW_YEARS.isTodayInRange() ? "NewYears" :
                        CalendarRanges.WINTER.isTodayInRange() ? "Winter" :
                            CalendarRanges.VALENTINES.isTodayInRange() ? "Valentines" :
                                CalendarRanges.SPRING.isTodayInRange() ? "Spring" :
                                    CalendarRanges.RAIN.isTodayInRange() ? "Rain" : "";
  }

  private boolean shouldShowHolidayThemeMessage() {

    String currentHoliday = getCurrentHolidayTheme();
    // An empty name means no theme is active today.
    if (!currentHoliday.equals("")) {

      // If we have shown the holiday theme message before, see if we should again
      // otherwise, show for the first time
      int savedYear = Solitaire.settings.getInt(currentHoliday, 0);

      if(currentHoliday.equals("NewYears")) {

        // New Year's uses its own stored year value instead of the current calendar year

        if (savedYear != CalendarRanges.NEW_YEARS.getSharedPreferencesYearValue()) {
          return true;
        }
      } else if(currentHoliday.equals("Winter")) {

        // Winter also uses its own stored year value

        if(savedYear != CalendarRanges.WINTER.getSharedPreferencesYearValue()) {
          return true;
        }
      } else if (savedYear != CalendarRanges.TODAY.year) {
        return true;
      }
    }
    return false;
  }
}

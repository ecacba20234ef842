/*
 * Builds a cross-promotion tray inside a parent AbsoluteLayout, with one icon-and-label button for
 * each entry from CrossPromo.instance().getTrayButtons(). Geometry comes from a shared
 * SFLXmlLayout that is read once. layoutViews places the background, header, title, arrows and
 * buttons from its named rects, sizes the tray to cover them, then puts it at the shown or hidden
 * position. show, hide and toggle update isShowing and call move, which slides translationY. On
 * hide, move then makes the tray invisible and runs any pending onHidingFinishedAction. A downward
 * fling or a tap on the header hides the tray, and refreshTrayContentsOnNextShow asks show to
 * rebuild the buttons.
 */
package com.cyreno.sfl.common;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsoluteLayout;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class SFLCrossPromoTray2
{
    /**
     * Static, so the layout XML is parsed only when the first tray is built; later trays reuse it
     * and only update its screen dimensions and origin.
     */
    private static SFLXmlLayout xmlLayout;

    private Context context;
    private boolean isShowing;
    /**
     * Read by show to decide whether to rebuild the buttons from the current CrossPromo data
     * before sliding in.
     */
    private boolean refreshTray;

    private AbsoluteLayout parentLayout;
    private AbsoluteLayout trayLayout;

    private ImageView backgroundView;
    private View.OnTouchListener gestureDetectorTouchListener;
    private ImageView headerView;
    private ImageView leftArrow;
    private ImageView rightArrow;
    private TextView titleText;
    private List<AppButton> appButtonList;
    private Runnable onHidingFinishedAction;
    /**
     * Downward offset in pixels while hidden, set by layoutViews; the shown position is 0.
     */
    private int hiddenTranslationY;
    /**
     * The most recent slide animation. move cancels it before starting another one, and the hide
     * end listener compares against it to ignore animations that were replaced.
     */
    private ObjectAnimator trayAnimator;

    public SFLCrossPromoTray2(Context parentContext, AbsoluteLayout parentLayout, int title)
    {
        context = parentContext;
        this.parentLayout = parentLayout;

        if (xmlLayout == null)
        {
            xmlLayout = new SFLXmlLayout();

            xmlLayout.readXMLLayout(SFLApp.Resource.XML_CROSS_PROMO_TRAY.getID());

            xmlLayout.turnAllAspectScalingOff();
        }

        // setup gesture detector for navigating on fling

        final GestureDetector gestureDetector = new GestureDetector(SFLApp.getContext(), new FlingGestureListener());
        // Shared by the tray, header and icons, so a fling that starts on any of them reaches
        // FlingGestureListener; events the detector does not consume still go to the view's own
        // handling, so clicks keep working.
        gestureDetectorTouchListener = new View.OnTouchListener() {
            public boolean onTouch(View view, MotionEvent event) {
                boolean retVal;

                retVal = gestureDetector.onTouchEvent(event);

                return retVal;
            }
        };

        // create all views that will be animated

        trayLayout = new AbsoluteLayout(parentContext);
        trayLayout.setClickable(true); // we don't respond to this, but prevent it from falling through to views below us
        trayLayout.setOnTouchListener(gestureDetectorTouchListener);
        parentLayout.addView(trayLayout);

        backgroundView = new ImageView(parentContext);
        backgroundView.setScaleType(ImageView.ScaleType.FIT_XY);
        trayLayout.addView(backgroundView);

        headerView = new ImageView(parentContext);
        headerView.setScaleType(ImageView.ScaleType.FIT_XY);
        headerView.setSoundEffectsEnabled(false);
        headerView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view)
            {
                hide();
            }
        });
        headerView.setOnTouchListener(gestureDetectorTouchListener);
        trayLayout.addView(headerView);

        titleText = new TextView(parentContext);
        titleText.setSingleLine();
        titleText.setText(title);
        trayLayout.addView(titleText);

        leftArrow = new ImageView(parentContext);
        leftArrow.setScaleType(ImageView.ScaleType.FIT_XY);
        trayLayout.addView(leftArrow);

        rightArrow = new ImageView(parentContext);
        rightArrow.setScaleType(ImageView.ScaleType.FIT_XY);
        trayLayout.addView(rightArrow);

        // Buttons must exist before setSounds and layoutViews, since both of them iterate
        // appButtonList.
        setupAppButtons();

        setSounds(SFLApp.isSoundsEnabled());

        layoutViews();

        isShowing = false;
        // Starts hidden with no animation: invisible and pushed down by the hiddenTranslationY
        // that layoutViews just computed.
        move(false, false);
    }

    /**
     * Rebuilds the tray from the current tray buttons. Every child is removed, and the fixed views
     * are re-added in constructor order so they stay beneath the buttons. Then the buttons, sounds
     * and layout are redone.
     */
    private void refreshTrayContents()
    {
        // reset tray contents as well as all other views

        trayLayout.removeAllViews();

        trayLayout.addView(backgroundView);
        trayLayout.addView(headerView);
        trayLayout.addView(titleText);
        trayLayout.addView(leftArrow);
        trayLayout.addView(rightArrow);

        setupAppButtons();

        setSounds(SFLApp.isSoundsEnabled());

        // layout views

        layoutViews();
    }

    public void refreshTrayContentsOnNextShow()
    {
        refreshTray = true;
    }

    private void setupAppButtons()
    {
        appButtonList = new ArrayList<AppButton>();

        // Each icon and label is added after the fixed views, so they draw above the background
        // and header; button order follows getTrayButtons.
        for (CrossPromoButtonData buttonData : CrossPromo.instance().getTrayButtons()) {
            AppButton button = new AppButton();

            appButtonList.add(button);
            button.data = buttonData;
            button.iconView = new ImageView(context);
            button.iconView.setScaleType(ImageView.ScaleType.FIT_CENTER);
            button.iconView.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view)
                {
                    // Each loop pass has its own button, so every listener launches the entry it
                    // was built for.
                    button.data.launch();
                }
            });
            button.iconView.setOnTouchListener(gestureDetectorTouchListener);

            trayLayout.addView(button.iconView);

            button.labelView = new TextView(context);
            button.labelView.setSingleLine();
            button.labelView.setText(button.data.getAppDisplayName());
            button.labelView.setGravity(Gravity.CENTER);
            trayLayout.addView(button.labelView);
        }
    }

    /**
     * Affects only the app icons; the header's click sound is switched off in the constructor
     * regardless of this flag.
     */
    public void setSounds(boolean soundsOn) 
    {
        for (AppButton button : appButtonList) {
            button.iconView.setSoundEffectsEnabled(soundsOn);
        }
    }

    /**
     * Rereads SFLApp's width and height each time; a square screen counts as landscape. Positions
     * are first computed in screen space, then the tray is sized, and everything else is placed
     * relative to the tray.
     */
    public void layoutViews() 
    {
        boolean isPortrait = SFLApp.getWidth() < SFLApp.getHeight();
        xmlLayout.updateScreenDimensions(SFLApp.getWidth(), SFLApp.getHeight());
        xmlLayout.setRootOrigin(0, 0);

        xmlLayout.setImageViewParams(backgroundView, "img_global_popup_bg_");

        xmlLayout.setImageViewParams(headerView, "btn_crosspromo_header_");

        // retrieve the final setup for the tray content area from the header and the background image

        Rect querySizeRect = Shared.getAbsParamsRect(backgroundView);
        // The tray's frame is the background rect with its top edge moved to the header's top, so
        // it covers both; the rects read after the origin change are relative to that frame.
        querySizeRect.top = Shared.getAbsParamY(headerView);
        Shared.setAbsParams(trayLayout, querySizeRect);
        xmlLayout.setRootOrigin(querySizeRect.left, querySizeRect.top);

        // relocate header and background to the correct position

        Shared.offsetAbsLayoutRect(headerView, -querySizeRect.left, -querySizeRect.top);
        Shared.offsetAbsLayoutRect(backgroundView, -querySizeRect.left, -querySizeRect.top);

        // layout tray contents

        xmlLayout.setTextViewParams(titleText, "text_crosspromo_header_");

        xmlLayout.setViewParams(leftArrow, "img_global_arrow_");
        xmlLayout.setViewParams(rightArrow, "img_global_arrow_2");

        Rect contentRect = xmlLayout.getRect("omit_crosspromo_content_");
        Rect buttonRect = xmlLayout.getRect("omit_btn_ingame_toolbar_");
        Rect space2Rect = xmlLayout.getRect("omit_btn_ingame_toolbar_2");
        Rect buttonLabelRect = xmlLayout.getRect("text_crosspromo_");
        
        Drawable leftArrowDrawable = SFLFancyPants.getDrawable("img_global_arrow_", isPortrait, leftArrow, true);
        leftArrow.setImageDrawable(leftArrowDrawable);
        // Both arrows use the same image, so the left one is rotated 180 degrees to point the
        // other way.
        leftArrow.setRotation(180.0f);
        
        Drawable rightArrowDrawable = SFLFancyPants.getDrawable("img_global_arrow_", isPortrait, rightArrow, true);
        rightArrow.setImageDrawable(rightArrowDrawable);
        rightArrow.setRotation(0.0f);
    
        SFLXmlLayout.FancyTextAttributes buttonLabelAttributes = xmlLayout.getTextAttributes("text_crosspromo_");
        // The gap between buttons, and how far a label reaches past its button on the left and on
        // the right, come from sample rects in the layout.
        int space = space2Rect.left - buttonRect.right;
        int labelInset = buttonRect.left - buttonLabelRect.left;
        int labelExpand = buttonLabelRect.right - buttonRect.right;
        int buttonsWidth = 0;
        
        // use the width of a normal button when calculating total width
        // including a feature and a normal button

        for (AppButton button : appButtonList) {
            int buttonWidth = buttonRect.width();
            // A featured button counts as two normal widths; with a width of 100, one featured and
            // two normal buttons give 400.
            buttonsWidth += buttonWidth * (button.data.isTypeTrayFeatured() ? 2 : 1);
        }
        // Clamped so an empty button list gives 0 gaps instead of -1.
        int numSpaces = Math.max(appButtonList.size() - 1, 0);
        int contentWidth = buttonsWidth + numSpaces * space;

        // Example: buttons 400 wide with 2 gaps of 40 give 480. In a content area 440 wide, the
        // gap becomes (440-400)/2 = 20 and the content 440. If the buttons alone are wider than
        // the area, the gap is clamped to 0.
        if (contentWidth > contentRect.width()) {
            // move buttons closer to fit them

            space = Math.max(0, (contentRect.width() - buttonsWidth) / numSpaces);
            contentWidth = buttonsWidth + numSpaces * space;
        }

        // Centers the row: it starts at the content's left edge plus half of the unused width.
        int buttonX = contentRect.left + (contentRect.width() - contentWidth) / 2;
        int x = contentRect.left + space;
        // When the tray is taken over, every label starts one gap in from the content's left edge
        // and runs to one gap short of its right edge, instead of following its button.
        int payAdW = contentRect.right - space - x;

        for (AppButton button : appButtonList) {
            // pay ad takes over the button area

            int labelX = CrossPromo.instance().isTrayTakenOver() ? x : (buttonX - labelInset);
            int buttonW = buttonRect.width() * (button.data.isTypeTrayFeatured() ? 2 : 1);
            int labelW = CrossPromo.instance().isTrayTakenOver() ? payAdW : (buttonW + labelInset + labelExpand);

            Shared.setAbsParams(button.iconView, buttonX, buttonRect.top, buttonW, buttonRect.height());
            Shared.setAbsParams(button.labelView, labelX, buttonLabelRect.top, labelW, AbsoluteLayout.LayoutParams.WRAP_CONTENT);
            // The next button starts after this one's real width plus the gap, so a featured
            // button moves the next one twice as far.
            buttonX += buttonW + space;

            xmlLayout.setTextAttributes(button.labelView, buttonLabelAttributes);

            // The label is limited to labelW, starting from the text size that setTextAttributes
            // just applied.
            Shared.shrinkTextToFit(0, button.labelView.getTextSize(), labelW, button.labelView);

            if (button.data.isTapdaqAd()) {
                // tapdaq has it's own image
                button.iconView.setImageBitmap(button.data.getTapdaqBitmap());
            }
            else {
                // The graphic is requested at the button's actual width, so a featured button gets
                // a double-width image.
                Drawable drawable = button.data.getButtonGraphic().getDrawable(buttonW);
                Drawable mkDrawable = SFLFancyPants.getButtonDrawables(drawable, false);
                button.iconView.setImageDrawable(mkDrawable);
            }
        }

        // While hidden, the tray is pushed down by 70% of its height; a 400 px tray moves 280 px.
        hiddenTranslationY = Math.round(querySizeRect.height() * 0.7f);

        // put views in the current position

        move(isShowing, false);
    }
    ;

    public void toggle()
    {
        if (isShowing)
            hide();
        else
            show();
    }

    public void show()
    {
        if (!isShowing) {
            isShowing = true;

            // The rebuild comes before impressions are triggered, so impressions go to the buttons
            // that are about to be shown.
            if (refreshTray)
                refreshTrayContents();

            for (AppButton button : appButtonList)
                button.data.triggerTapdaqImpression();

            move(true, true);
        }
    }

    public void hide()
    {
        if (isShowing) {
            isShowing = false;

            move(false, true);
        }
    }

    public boolean isCurrentlyShowing()
    {
        return isShowing;
    }

    public void setOnHidingFinishedAction(Runnable onHidingFinishedAction)
    {
        // INVISIBLE means the tray is hidden with no slide pending, so the action runs now. While
        // the tray is visible, either shown or sliding down, the action is held until the next
        // hide animation ends. A later call made before then replaces the held action.
        if (trayLayout.getVisibility() == View.INVISIBLE) {
            // not animating, so run action immediately

            onHidingFinishedAction.run();
        }
        else {
            // animating, so trigger action when animation ends

            this.onHidingFinishedAction = onHidingFinishedAction;
        }
    }

    private void move(boolean showTray, boolean animate)
    {
        // Showing makes the tray visible before it slides in. An animated hide leaves it visible
        // until the slide ends, while a hide with no animation sets INVISIBLE right away.
        if (!animate || showTray)
            trayLayout.setVisibility(showTray ? View.VISIBLE : View.INVISIBLE);

        int newOffsetY = showTray ? 0 : hiddenTranslationY;

        if (!animate) {
            trayLayout.setTranslationY(newOffsetY);
        }
        else {
            if (trayAnimator != null) {
                // trayAnimator is cleared before the cancel, so the end callback of the cancelled
                // animation sees a mismatch and neither hides the tray nor runs the pending
                // action.
                ObjectAnimator oldAnim = trayAnimator;
                trayAnimator = null;
                oldAnim.cancel();
            }
            // Animates from the current translationY over 200 ms, so an interrupted slide
            // continues from where it stopped.
            ObjectAnimator anim = ObjectAnimator.ofFloat(trayLayout, "translationY", newOffsetY);
            trayAnimator = anim;
            anim.setDuration(200);
            anim.start();

            if (!showTray) {
                // have to manually set visibility to INVISIBLE after animation

                anim.addListener(new AnimatorListenerAdapter() {
                    public void onAnimationEnd(Animator animation)
                    {
                        if (animation != trayAnimator)
                            return;

                        trayLayout.setVisibility(View.INVISIBLE);

                        if (onHidingFinishedAction != null) {
                            onHidingFinishedAction.run();
                            // Cleared after it runs, so each stored action fires once.
                            onHidingFinishedAction = null;
                        }
                    }
                });
            }
        }
    }
    ;

    public void bringToFront()
    {
        trayLayout.bringToFront();
    }

    private class AppButton
    {
        public CrossPromoButtonData data;
        public ImageView iconView;
        public TextView labelView;
    }

    private class FlingGestureListener extends GestureDetector.SimpleOnGestureListener {

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY)
        {
            // hide only when fling is mostly down

            if (velocityY > 0 && velocityY > Math.abs(velocityX))
                hide();

            // The default handler returns false, so the fling is not reported as consumed.
            return super.onFling(e1, e2, velocityX, velocityY);
        }
    }
}

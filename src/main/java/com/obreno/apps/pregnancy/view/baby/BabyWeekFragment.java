/*
 * Shows one pregnancy week's baby image with tappable annotation buttons laid over it, and a
 * single shared text view that shows the text of the selected annotation. onCreate loads the
 * week's annotations from a raw resource, and onCreateView creates one hidden button per
 * annotation, placed by scaled coordinates. A layout listener on the text view measures it and
 * re-places it on the selected button. Button clicks set the pending flags, and positionBubble
 * reads them to either animate a move, place and fade in, or just place the text. Hide and show
 * fades can include animators supplied by the parent MyBabyFragment. Drawable screen size is
 * computed once in a static block and shared by every instance.
 */
package com.obreno.apps.pregnancy.view.baby;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obreno.apps.lvhn.pregnancy.R;
import com.obreno.apps.pregnancy.BaseApplication;
import com.obreno.apps.pregnancy.util.PregnancyCalendar;
import com.obreno.apps.pregnancy.model.Annotation;
import com.obreno.apps.pregnancy.view.BaseFragment;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;

public class BabyWeekFragment extends BaseFragment {
    private static float screenWidth;
    private static float screenHeight;

    static {
        // Runs once when the class loads, so every page uses the same width and height, taken from
        // the application context at that moment.
        Context context = BaseApplication.getAppContext();
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        screenWidth = metrics.widthPixels;
        screenHeight = metrics.heightPixels;

        // Subtract the action bar and status bar heights (to get only the portion that we can actually draw on)
        Resources.Theme theme = context.getTheme();
        assert theme != null;
        TypedArray attrArray = theme.obtainStyledAttributes(new int[]{android.R.attr.actionBarSize});
        assert attrArray != null;
        // The action bar size is truncated to int before the status bar height is added; for
        // example, 1920 px with a 168 px action bar and a 72 px status bar leaves 1680.
        screenHeight -= (int) attrArray.getDimension(0, 0) + getStatusBarHeight();
        attrArray.recycle();
    }

    /**
     * Package-private so it can be compared with MyBabyFragment.week in onStart.
     */
    int week;
    private ImageView babyImage;
    private View rootView;
    /**
     * Annotations for this week in resource order; the first one supplies the initial bubble text
     * in setBubbleText.
     */
    private List<Annotation> bubbles;
    /**
     * Filled in the same order as bubbles, so index 0 is the first annotation's button, which
     * onResume selects.
     */
    private List<Button> bubbleButtons = new ArrayList<Button>();
    /**
     * Views faded by root clicks; collectButtonViews fills it with the bubble buttons.
     */
    private List<View> bubbleViews = new ArrayList<View>();
    /**
     * Set by the layout listener; it stays 0 until the text view has been laid out, so an
     * above-button position computed before then ignores the text height.
     */
    private float bubbleTextHeight;
    private TextView bubbleText;
    /**
     * Set when a different bubble is tapped while the text is showing; positionBubble clears it
     * and animates the move instead of jumping.
     */
    private boolean moveBubbleTextPending;
    /**
     * Set when a bubble is tapped while the text is hidden; positionBubble clears it and fades the
     * text in after placing it.
     */
    private boolean showBubbleTextPending;

    /**
     * The week goes into the arguments Bundle, and onCreate reads it back from there.
     */
    static BabyWeekFragment newInstance(int week) {
        BabyWeekFragment f = new BabyWeekFragment();

        Bundle args = new Bundle();
        args.putInt("week", week);
        f.setArguments(args);

        return f;
    }

    public static int getStatusBarHeight() {
        Resources resources = BaseApplication.getAppContext().getResources();
        int resourceId = resources.getIdentifier("status_bar_height", "dimen", "android");
        // getIdentifier returns 0 when the platform has no such dimen, which yields a height of 0.
        return resourceId > 0 ? BaseApplication.getAppContext().getResources().getDimensionPixelSize(resourceId) : 0;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Falls back to week 1 when the fragment was created without arguments.
        week = getArguments() != null ? getArguments().getInt("week") : 1;

        Annotation.load(getResources().openRawResource(R.raw.bubbles));
        // A null result for the week ends in the exception below rather than a later
        // NullPointerException.
        bubbles = Annotation.getAnnotations(week);

        // Fail if we don't have bubbles for a particular week in the current locale.
        if (bubbles == null)
            throw new IllegalStateException("Failed to get bubbles for week " + week + " locale: " + Locale.getDefault().getDisplayName());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_mybaby_page, container, false);

        // Order matters: initBubbleText must assign bubbleText before setBubbleText uses it, and
        // the buttons must exist before collectButtonViews copies them.
        addBubbleButtons();
        initBubbleText();
        setBubbleText();

        // Create a list of views that we want to animate when the bubbles are hidden/shown
        this.collectButtonViews();

        // Ensure the bubble text is on top of the button views so that it is fully visible
        bubbleText.bringToFront();

        rootView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onRootClick();
            }
        });

        return rootView;
    }

    @Override
    public void onStart() {
        super.onStart();

        // Only the page for the week the parent currently shows fades its buttons in on start.
        if (this.week == MyBabyFragment.week)
            this.showButtons();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Hides the text instantly, then sets it to the first annotation so the first button
        // counts as selected; it stays invisible until a click fades it in.
        hideBubbleText(false);

        if (bubbleButtons.size() > 0) {
            Button firstButton = bubbleButtons.get(0);
            positionBubble(firstButton);
            showBubbleFor(firstButton);
        }

        // The image key depends on both the week and the baby's gender.
        String imageName = PregnancyCalendar.getInstance().getWeekResourceKey(this.week, babyGender);
        try {
            assert (rootView != null);
            babyImage = (ImageView) rootView.findViewById(R.id.baby_image_view);
            Bitmap bitmap = loadSampledBitmap(imageName, babyImage);
            babyImage.setImageBitmap(bitmap);
        } catch (OutOfMemoryError e) {
            babyImage.setImageDrawable(null);
            babyImage.setImageBitmap(null);
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // Drops the image while paused; onResume loads it again.
        babyImage.setImageDrawable(null);
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // A page that leaves view gets its buttons made visible and faded in again.
        if (!isVisibleToUser)
            this.showButtons();
    }

    @Override
    protected String getTrackingName() {
        // For example, week 12 is tracked as "MyBabyWeek12".
        return "MyBabyWeek" + week;
    }

    // Shows the bubble buttons and fades them in together with the parent's views
    void startShowAnimation() {
        // Buttons are made visible first because an alpha animation on an INVISIBLE view would not
        // be seen.
        for (Button button : bubbleButtons) {
            button.setVisibility(View.VISIBLE);
        }

        AnimatorSet showSet = createShowAnimation();
        showSet.start();
    }

    // Fades out the bubble buttons and the bubble text
    void startHideAnimation() {
        AnimatorSet hideSet = createHideAnimation();
        hideSet.start();
    }

    /**
     * Starts with the first annotation's text. The listener is never removed, so it runs on every
     * layout pass, refreshing the cached height and re-placing the text on whichever button
     * matches the current text; this is where the pending flags take effect after a click changes
     * the text.
     */
    private void setBubbleText() {
        bubbleText.setText(PregnancyCalendar.formatTemplate(bubbles.get(0).getText(), babyGender));

        ViewTreeObserver observer = bubbleText.getViewTreeObserver();
        assert (observer != null);
        observer.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                bubbleTextHeight = bubbleText.getHeight();
                Button selectedButton = findSelectedButton();
                if (selectedButton != null)
                    positionBubble(selectedButton);
            }
        });
    }

    /**
     * Tapping the text itself fades it out.
     */
    private void initBubbleText() {
        bubbleText = (TextView) rootView.findViewById(R.id.bubble_text_view);
        bubbleText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideBubbleText(true);
            }
        });
    }

    private void addBubbleButtons() {
        RelativeLayout layout = (RelativeLayout) rootView.findViewById(R.id.layout);

        final Activity activity = getHostActivity();
        // The drawable is read only for its intrinsic size, which sets each button's width and
        // height.
        final Drawable bubbleButtonDrawable = activity.getResources().getDrawable(R.drawable.button_data_point);
        for (final Annotation annotation : bubbles) {
            final Button button = new Button(activity);
            bubbleButtons.add(button);
            try {
                // The tag carries the Annotation that showBubbleFor and isButtonSelected read
                // back.
                button.setTag(annotation);
            } catch (Exception ex) {
                throw new RuntimeException("Failed to set tag for bubble: " + annotation.getText() + " in locale: " + Locale.getDefault().getDisplayName());
            }
            button.setBackgroundResource(R.drawable.button_data_point);
            // Buttons start hidden; showButtons or startShowAnimation reveal them.
            button.setVisibility(View.INVISIBLE);
            button.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // Four cases. Tapping the bubble whose text is showing hides it. When the text
                    // is hidden and this button already owns the text, it fades in where it is.
                    // When the text is hidden and belongs to another button, the flag plus the new
                    // text lead the layout listener to place it and fade it in. When the text is
                    // visible elsewhere, the layout listener animates it over to this button.
                    if (isCurrentBubbleVisible(button)) {
                        // If the current bubble is being clicked, just hide it.
                        hideBubbleText(true);
                    } else {
                        if (bubbleText.getVisibility() == View.INVISIBLE) {
                            if (isButtonSelected(button)) // Coming back from animation, fade in?
                                fadeInBubble();
                            else { // Initial button click?
                                showBubbleTextPending = true;
                                showBubbleFor(button);
                            }
                        } else {
                            moveBubbleTextPending = true;
                            showBubbleFor(button);
                        }
                    }
                }
            });
            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                    bubbleButtonDrawable.getIntrinsicWidth(),
                    bubbleButtonDrawable.getIntrinsicHeight());
            // Annotation coordinates are scaled from the 320 wide space to the screen width. A
            // width of 1080 gives 1080 / 320 = 3.375, so an annotation x of 100 becomes a left
            // margin of 337. The second factor divides the drawable height by 367 minus
            // getInitialTab().
            float scaleX = screenWidth / 320;
            float scaleY = screenHeight / (367 - getInitialTab());
            // Margins are truncated to int; with a screen height of 1680 and getInitialTab()
            // returning 0, scaleY is about 4.58, so an annotation y of 50 gives a top margin of
            // 228.
            layoutParams.setMargins((int) (annotation.getX() * scaleX), (int) (annotation.getY() * scaleY), 0, 0);
            layout.addView(button, layoutParams);
        }
    }

    private void collectButtonViews() {
        bubbleViews.addAll(this.bubbleButtons);
    }

    // Hides the visible bubble text, otherwise toggles the info views if there are buttons present
    private void onRootClick() {
        if (bubbleText.getVisibility() == View.VISIBLE)
            hideBubbleText(true);
        else if (bubbleButtons.size() > 0) {
            // The first button's visibility stands for all of them when deciding whether to hide
            // or show.
            if (bubbleButtons.get(0).getVisibility() == View.VISIBLE)
                hideInfoViews();
            else
                showInfoViews();
        }
    }

    /**
     * Selection is decided by text: the button's formatted annotation text must equal the text
     * view's current text, so two annotations with identical text both count as selected.
     */
    private boolean isButtonSelected(Button button) {
        return PregnancyCalendar.formatTemplate(
                ((Annotation) button.getTag()).getText(),
                babyGender).contentEquals(bubbleText.getText());
    }

    private boolean isCurrentBubbleVisible(Button button) {
        // Requires both that this button owns the current text and that the text view is VISIBLE;
        // during a fade-out it still reports VISIBLE until the animation ends.
        return (button == findSelectedButton()) && (bubbleText.getVisibility() == View.VISIBLE);
    }

    private void showBubbleFor(Button button) {
        Annotation ann = (Annotation) button.getTag();
        bubbleText.setText("");
        bubbleText.setText(PregnancyCalendar.formatTemplate(ann.getText(), babyGender));
    }

    /**
     * Called from onResume and from the layout listener, so it usually runs after the new text has
     * been measured.
     */
    private void positionBubble(Button button) {
        Point position = getBubblePosition(button);

        if (moveBubbleTextPending) {
            moveBubbleTextPending = false;
            // The text stays visible and slides to the new spot while its content has already
            // changed.
            ObjectAnimator moveX = ObjectAnimator.ofFloat(bubbleText, "x", position.x);
            ObjectAnimator moveY = ObjectAnimator.ofFloat(bubbleText, "y", position.y);

            AnimatorSet animSet = new AnimatorSet();
            animSet.setDuration(750);
            animSet.playTogether(moveX, moveY);
            animSet.start();
        } else {
            // Without a pending move the text jumps straight to the position, and is faded in only
            // if a show was requested.
            bubbleText.setX(position.x);
            bubbleText.setY(position.y);
            if (showBubbleTextPending) {
                showBubbleTextPending = false;
                fadeInBubble();
            }
        }
    }

    private void fadeInBubble() {
        // Visibility is set before the fade because alpha alone cannot reveal an INVISIBLE view;
        // alpha restarts at 0 even if a non-animated hide left it at 1.
        bubbleText.setVisibility(View.VISIBLE);
        ObjectAnimator alpha = ObjectAnimator.ofFloat(bubbleText, "alpha", 0f, 1f);
        alpha.setDuration(500);
        alpha.start();
    }

    /**
     * When animated, the view becomes INVISIBLE only in onAnimationEnd, after the 500 ms fade;
     * otherwise it hides at once and alpha is left as it was.
     */
    private void hideBubbleText(boolean animated) {
        if (animated) {
            ObjectAnimator alpha = ObjectAnimator.ofFloat(bubbleText, "alpha", 1f, 0f);
            alpha.setDuration(500);
            alpha.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    bubbleText.setVisibility(View.INVISIBLE);
                }

                @Override
                public void onAnimationCancel(Animator animation) {
                }

                @Override
                public void onAnimationRepeat(Animator animation) {
                }
            });
            alpha.start();
        } else
            bubbleText.setVisibility(View.INVISIBLE);
    }

    private void showButtons() {
        for (Button button : this.bubbleButtons)
            button.setVisibility(View.VISIBLE);

        // Fades only this page's buttons, without the parent's views.
        createFadeInAnimation().start();
    }

    /**
     * Runs the button fades and any parent fade-in animators together in one 500 ms set.
     */
    private void showInfoViews() {
        for (View button : this.bubbleViews)
            button.setVisibility(View.VISIBLE);

        AnimatorSet showSet = new AnimatorSet();
        Collection<Animator> animList = new ArrayList<Animator>();
        for (View button : bubbleViews) {
            ObjectAnimator alpha = ObjectAnimator.ofFloat(button, "alpha", 0f, 1f);
            animList.add(alpha);
        }
        MyBabyFragment parent = (MyBabyFragment) getParentFragment();
        if (parent != null)
            animList.addAll(parent.createFadeInAnimators());

        showSet.setDuration(500);
        showSet.playTogether(animList);
        showSet.start();
    }

    /**
     * Views become INVISIBLE only when the set ends, after the parent's animators and the button
     * fades have run together.
     */
    private void hideInfoViews() {
        AnimatorSet hideSet = new AnimatorSet();
        Collection<Animator> animList = new ArrayList<Animator>();
        for (View button : bubbleViews) {
            ObjectAnimator alpha = ObjectAnimator.ofFloat(button, "alpha", 1f, 0f);
            animList.add(alpha);
        }
        MyBabyFragment parent = (MyBabyFragment) getParentFragment();
        if (parent != null) {
            Collection<ObjectAnimator> parentAnimList = parent.createFadeOutAnimators();
            // A null list from the parent ends the method before anything is animated.
            if (parentAnimList == null)
                return;
            animList.addAll(parentAnimList);

            hideSet.setDuration(500);
            hideSet.playTogether(animList);
            hideSet.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    for (View button : bubbleViews)
                        button.setVisibility(View.INVISIBLE);
                }

                @Override
                public void onAnimationCancel(Animator animation) {
                }

                @Override
                public void onAnimationRepeat(Animator animation) {
                }
            });
        }
        hideSet.start();
    }

    /**
     * Builds a 500 ms fade-in of the buttons only; the caller sets visibility and starts it.
     */
    private AnimatorSet createFadeInAnimation() {
        AnimatorSet showSet = new AnimatorSet();
        Collection<Animator> animList = new ArrayList<Animator>();
        for (Button button : this.bubbleButtons) {
            ObjectAnimator alpha = ObjectAnimator.ofFloat(button, "alpha", 0f, 1f);
            animList.add(alpha);
        }

        showSet.setDuration(500);
        showSet.playTogether(animList);
        return showSet;
    }

    /**
     * Used by startShowAnimation; with a parent, its fade-in animators join the set, and at the
     * end initBubbleText re-finds the text view and re-attaches its click listener.
     */
    private AnimatorSet createShowAnimation() {
        AnimatorSet showSet = new AnimatorSet();
        Collection<Animator> animList = new ArrayList<Animator>();
        for (Button button : this.bubbleButtons) {
            ObjectAnimator alpha = ObjectAnimator.ofFloat(button, "alpha", 0f, 1f);
            animList.add(alpha);
        }
        MyBabyFragment parent = (MyBabyFragment) getParentFragment();
        if (parent != null) {
            animList.addAll(parent.createFadeInAnimators());

            showSet.setDuration(500);
            showSet.playTogether(animList);
            showSet.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    if (bubbleText != null)
                        initBubbleText();
                }

                @Override
                public void onAnimationCancel(Animator animation) {
                }

                @Override
                public void onAnimationRepeat(Animator animation) {
                }
            });
        }
        return showSet;
    }

    /**
     * The text fades only if it was VISIBLE when the set was built; at the end every button and
     * the text are set INVISIBLE regardless.
     */
    private AnimatorSet createHideAnimation() {
        AnimatorSet hideSet = new AnimatorSet();
        Collection<Animator> animList = new ArrayList<Animator>();
        for (Button button : this.bubbleButtons) {
            ObjectAnimator alpha = ObjectAnimator.ofFloat(button, "alpha", 1f, 0f);
            animList.add(alpha);
        }

        if (bubbleText.getVisibility() == View.VISIBLE) {
            ObjectAnimator bubbleAlpha = ObjectAnimator.ofFloat(bubbleText, "alpha", 1f, 0f);
            animList.add(bubbleAlpha);
        }

        hideSet.setDuration(500);
        hideSet.playTogether(animList);
        hideSet.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                for (Button button : bubbleButtons)
                    button.setVisibility(View.INVISIBLE);

                bubbleText.setVisibility(View.INVISIBLE);
            }

            @Override
            public void onAnimationCancel(Animator animation) {
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }
        });
        return hideSet;
    }

    /**
     * Centers the text under the button horizontally, then clamps it. With the button at x 300 and
     * 60 wide, and text 400 wide on a 1080 screen, the center is 330 and the left edge 130. A
     * button at x 900 gives 730, and 730 + 400 + 10 is past 1080, so the left edge becomes 670. A
     * negative left becomes 10.
     */
    Point getBubblePosition(Button button) {
        assert (button != null);

        float buttonLeft = button.getX();
        float buttonTop = button.getY();
        float buttonWidth = button.getWidth();
        float buttonHeight = button.getHeight();

        float textWidth = bubbleText.getWidth();
        float textHeight = bubbleTextHeight;

        float centerX = buttonLeft + buttonWidth / 2f;
        float textLeft = centerX - (textWidth / 2f);

        float margin = 10f;
        // Keep text from drawing outside of horizontal constraints
        if (textLeft < 0f)
            textLeft = margin;
        else if (textLeft + textWidth + margin > screenWidth)
            textLeft = screenWidth - textWidth - margin;

        // Default position is just below the button
        float textTop = buttonTop + buttonHeight + margin;

        // If the button is low on the screen, position the text above where it would normally be drawn.
        if (buttonHeight / 2f + buttonTop >= screenHeight / 2f)
            textTop = buttonTop - textHeight - margin;

        return new Point((int) textLeft, (int) textTop);
    }

    /**
     * Returns the first button whose annotation text matches the shown text, or null when none
     * does.
     */
    private Button findSelectedButton() {
        for (Button button : bubbleButtons) {
            if (isButtonSelected(button))
                return button;
        }
        return null;
    }
}

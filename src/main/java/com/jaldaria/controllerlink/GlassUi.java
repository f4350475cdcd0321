/*
 * Static UI helpers: palette constants, dp conversion, drawable factories built on one
 * rounded-shape helper, touch and entry animations that respect the system animator scale, and
 * dialog styling. Radii passed in are in dp and are converted for each drawable.
 */
package com.jaldaria.controllerlink;

import android.app.Dialog;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.widget.Button;

/** Shared visual primitives for the operator surface and its dialogs. */
final class GlassUi {
    /**
     * Holds only static members and cannot be instantiated.
     */
    private GlassUi() {}

    static final int BACKGROUND = 0xFFF5F6F8;
    static final int INK = 0xFF1D1D1F;
    static final int MUTED = 0xFF62666D;
    static final int LINE = 0xFFE3E6EB;
    static final int ACCENT = 0xFF0066CC;
    static final int GREEN = 0xFF16804A;

    static final int WARNING = 0xFF86531C;
    static final int CARD_RADIUS = 16;
    static final int CONTROL_RADIUS = 10;

    static int dp(Context context, float value) {
        // Rounds density times value: at density 2.75, 6 dp gives 16.5, rounded to 17 px.
        return Math.round(context.getResources().getDisplayMetrics().density * value);
    }

    private static GradientDrawable shape(Context c, int radius, int fill, int stroke) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(fill);
        drawable.setCornerRadius(dp(c, radius));
        // The border is at least 1 px, since 0.66 dp rounds to 1 at density 1; a stroke colour of
        // 0 means no border.
        if (stroke != 0) drawable.setStroke(Math.max(1, dp(c, 0.66f)), stroke);
        return drawable;
    }

    /** Plain white surface for content, otherwise a light vertical gradient card. */
    static Drawable surface(Context c, int radius, boolean content) {
        if (content) return shape(c, radius, 0xFFFFFFFF, LINE);
        // Non-content surfaces use a top-to-bottom two-colour gradient with its own border instead
        // of shape.
        GradientDrawable gradient = new GradientDrawable(
                GradientDrawable.Orientation.TOP_BOTTOM,
                new int[]{0xF5FFFFFF, 0xEEF0F2F5});
        gradient.setCornerRadius(dp(c, radius));
        gradient.setStroke(Math.max(1, dp(c, 0.66f)), 0xFFE2E5EA);
        return gradient;
    }

    static Drawable selected(Context c, int radius) {
        return shape(c, radius, 0xFFEDF4FD, 0xFFB8CFE9);
    }

    /** Background of a mode toggle, highlighted when checked. */
    static Drawable mode(Context c, boolean active) {
        return active ? selected(c, CONTROL_RADIUS)
                : shape(c, CONTROL_RADIUS, 0xFFFFFFFF, LINE);
    }

    static Drawable button(Context c, boolean primary) {
        Drawable content = shape(c, CONTROL_RADIUS,
                primary ? ACCENT : 0xFFF9FAFB,
                primary ? 0 : 0xFFD9DDE3);
        // The mask shape limits the ripple to the same rounded bounds as the content.
        return new RippleDrawable(ColorStateList.valueOf(
                primary ? 0x28FFFFFF : 0x140066CC), content,
                shape(c, CONTROL_RADIUS, 0xFFFFFFFF, 0));
    }

    /** Borderless list/gesture controls retain an explicit touch feedback target. */
    static Drawable quiet(Context c) {
        // With no content layer the ripple draws only on touch, and the mask still gives it
        // rounded bounds.
        return new RippleDrawable(ColorStateList.valueOf(0x140066CC),
                null, shape(c, CONTROL_RADIUS, 0xFFFFFFFF, 0));
    }

    static Drawable canvas(Context c) {
        return new ColorDrawable(BACKGROUND);
    }

    static void elevate(View view, float dp) {
        // Elevation is capped at 1.5 dp.
        view.setElevation(dp(view.getContext(), Math.min(dp, 1.5f)));
    }

    /** Whether the system animator duration scale allows animation. */
    static boolean motion(Context c) {
        // An unset setting counts as 1; a scale of 0, meaning animations are turned off, disables
        // motion.
        return Settings.Global.getFloat(
                c.getContentResolver(), Settings.Global.ANIMATOR_DURATION_SCALE, 1) != 0f;
    }

    /** Immediate tactile state layered under the real control semantics. */
    static void press(View view) {
        // Buttons keep their ripple but lose the default elevation animation.
        if (view instanceof Button) {
            view.setStateListAnimator(null);
            view.setElevation(0);
        }
        // The listener always returns false, so clicks and the control's own handling still run.
        view.setOnTouchListener((v, event) -> {
            int action = event.getActionMasked();
            // Disabled views or disabled motion reset any partial scale instead of animating.
            if (!v.isEnabled() || !motion(v.getContext())) {
                v.animate().cancel();
                v.setScaleX(1f);
                v.setScaleY(1f);
                return false;
            }
            if (action == MotionEvent.ACTION_DOWN) {
                v.animate().scaleX(0.99f).scaleY(0.99f)
                        .setDuration(150).start();
            } else if (action == MotionEvent.ACTION_UP
                    || action == MotionEvent.ACTION_CANCEL) {
                v.animate().scaleX(1f).scaleY(1f)
                        .setDuration(180)
                        .setInterpolator(new DecelerateInterpolator()).start();
            }
            // ACTION_MOVE and other actions pass through without changing the scale.
            return false;
        });
    }

    static void enter(View view, int order) {
        if (!motion(view.getContext())) return;
        // Starts transparent and 3 dp low, then fades and slides into place.
        view.setAlpha(0f);
        view.setTranslationY(dp(view.getContext(), 3));
        view.animate().alpha(1f).translationY(0)
                .setStartDelay(Math.min(order, 30))
                .setDuration(180)
                .setInterpolator(new DecelerateInterpolator()).start();
    }

    /** Gives a dialog the shared card background and a light dim. */
    static void styleDialog(Dialog dialog) {
        // A dialog without a window is left unstyled.
        if (dialog.getWindow() == null) return;
        dialog.getWindow().setBackgroundDrawable(
                surface(dialog.getContext(), CARD_RADIUS, false));
        dialog.getWindow().setDimAmount(0.20f);
    }
}

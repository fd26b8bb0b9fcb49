/*
 * Builds an activity's screens in code, using a palette chosen once from the night-mode setting.
 * The constructor sets the colors and darkens the system bars. start must run next, because it
 * creates the shell and the scrolling root column that card and header append to. footer then
 * appends to the shell below the scroll area. Cards, labels and buttons are styled in dp units and
 * added to a parent in call order, so the screen order follows the order of calls.
 */
package si.belnedex.aero;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.Insets;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.os.Build;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

final class AlarmUi {
    private static final int COBALT = 0xff2547bb;
    private static final int GRAPHITE = 0xff131517, GRAPHITE_LINE = 0xff41474c;
    private static final int WHITE = 0xfff7f7f5, LIGHT_MUTED = 0xffc9ced0;
    final Activity activity;
    /**
     * ink and muted are text colors, surface is the page fill, panel is the card fill and line is
     * the 1 dp stroke; each takes its night or day value in the constructor.
     */
    final int ink, muted, surface, panel, line;
    /**
     * root is the padded column inside the ScrollView and shell is the outer column; both stay
     * null until start runs.
     */
    private LinearLayout root, shell;

    AlarmUi(Activity a) { activity = a;
        // Only the night bits of uiMode are compared, so any mode other than night-yes gets the
        // light palette.
        boolean night = (a.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES;
        ink = night ? WHITE : 0xff181a1c; muted = night ? LIGHT_MUTED : 0xff515659; surface = night ? GRAPHITE : WHITE; panel = night ? 0xff1b1e20 : 0xffffffff; line = night ? GRAPHITE_LINE : 0xffd2d5d5;
        // The bars are graphite in both palettes, so the light-bar flags are cleared below to keep
        // the system icons drawn light on them.
        a.getWindow().setNavigationBarColor(GRAPHITE); a.getWindow().setStatusBarColor(GRAPHITE);
        int flags = a.getWindow().getDecorView().getSystemUiVisibility();
        flags &= ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
        flags &= ~View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR;
        a.getWindow().getDecorView().setSystemUiVisibility(flags);
    }
    /**
     * Converts dp to whole pixels, rounding to nearest; at density 2.75 dp(20) gives 55, and at
     * 1.5 dp(1) gives 2.
     */
    int dp(float v) { return Math.round(v * activity.getResources().getDisplayMetrics().density); }
    LinearLayout start() { shell = new LinearLayout(activity); shell.setOrientation(LinearLayout.VERTICAL); shell.setBackgroundColor(surface);
        // fillViewport lets root grow to at least the visible height. The scroll view gets height
        // 0 with weight 1, so it takes whatever shell height the footer leaves.
        ScrollView scroll = new ScrollView(activity); scroll.setFillViewport(true); root = new LinearLayout(activity); root.setOrientation(LinearLayout.VERTICAL); root.setPadding(dp(20), dp(20), dp(20), dp(32)); scroll.addView(root); shell.addView(scroll, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        // On Android 11 and later the shell is padded by the system-bar insets by hand so content
        // stays clear of the bars; older versions rely on fitsSystemWindows.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) shell.setOnApplyWindowInsetsListener((v, windowInsets) -> { Insets bars = windowInsets.getInsets(WindowInsets.Type.systemBars()); v.setPadding(bars.left, bars.top, bars.right, bars.bottom); return windowInsets; }); else shell.setFitsSystemWindows(true);
        activity.setContentView(shell); return root; }
    /**
     * Must follow start, since shell is null before it. Adds a 1 dp divider and then a horizontal
     * bar to the shell after the scroll view, so the bar stays fixed at the bottom; each call adds
     * another one.
     */
    LinearLayout footer() { View b = new View(activity); b.setBackgroundColor(GRAPHITE_LINE); shell.addView(b, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(1)));
        LinearLayout f = new LinearLayout(activity); f.setOrientation(LinearLayout.HORIZONTAL); f.setPadding(dp(12), dp(6), dp(12), dp(6)); f.setBackgroundColor(GRAPHITE); shell.addView(f, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)); return f; }
    /**
     * The public form strokes with the theme line color; the private form lets the header and nav
     * buttons pick their own stroke.
     */
    GradientDrawable background(int fill) { return background(fill, line); }
    private GradientDrawable background(int fill, int stroke) { GradientDrawable d = new GradientDrawable(); d.setColor(fill); d.setStroke(dp(1), stroke); return d; }
    /**
     * Appends a bordered panel to root, 14 dp below the previous view, with the heading inside it;
     * the caller fills the returned column.
     */
    LinearLayout card(String heading) { LinearLayout c = new LinearLayout(activity); c.setOrientation(LinearLayout.VERTICAL); c.setPadding(dp(17), dp(10), dp(17), dp(16)); c.setBackground(background(panel));
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT); p.topMargin = dp(14); root.addView(c, p);
        // Marks the heading for screen readers on Android 9 and later, where
        // setAccessibilityHeading exists.
        TextView h = label(c, heading, 17, false); h.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL)); if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) h.setAccessibilityHeading(true); return c; }
    /**
     * size goes to setTextSize and so is read as sp; secondary picks the muted color. dp(3) pixels
     * are added to each line's height.
     */
    TextView label(LinearLayout parent, String text, int size, boolean secondary) { TextView v = new TextView(activity); v.setText(text); v.setTextColor(secondary ? muted : ink); v.setTextSize(size); v.setPadding(0, dp(7), 0, dp(7)); v.setLineSpacing(dp(3), 1); parent.addView(v); return v; }
    /**
     * Shared base for both button kinds: 48 dp minimum height, no forced capitals, and a null
     * state list animator so the platform's press elevation change is not applied.
     */
    private Button control(String text, Runnable action) { Button b = new Button(activity); b.setText(text); b.setAllCaps(false); b.setTextSize(14); b.setMinHeight(dp(48)); b.setPadding(dp(12), dp(8), dp(12), dp(8)); b.setStateListAnimator(null); b.setOnClickListener(v -> action.run()); return b; }
    /**
     * A primary button inverts the palette, with an ink fill and surface-colored text; the ripple
     * draws over the stroked background.
     */
    Button button(LinearLayout parent, String text, boolean primary, Runnable action) { Button b = control(text, action); b.setTextColor(primary ? surface : ink); b.setBackground(new RippleDrawable(ColorStateList.valueOf(primary ? 0x60a6b9ff : 0x402547bb), background(primary ? ink : panel), null));
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT); p.topMargin = dp(8); parent.addView(b, p); return b; }
    Button navButton(LinearLayout parent, String text, boolean current, Runnable action) { Button b = control(text, action); b.setTextColor(current ? WHITE : LIGHT_MUTED); b.setBackground(new RippleDrawable(ColorStateList.valueOf(0x80a6b9ff), background(current ? 0xff222528 : GRAPHITE, current ? 0xffcad7f3 : GRAPHITE), null));
        // Zero width with weight 1 splits the footer equally among nav buttons. The current button
        // is disabled, and its description gains ", current screen" so screen readers announce it.
        // The padding and text size set here override those from control.
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1); p.setMargins(dp(2), 0, dp(2), 0); b.setLayoutParams(p); b.setPadding(0, dp(8), 0, dp(8)); b.setTextSize(12); b.setContentDescription(text + (current ? ", current screen" : "")); b.setEnabled(!current); parent.addView(b); return b; }
    /**
     * Adds a graphite block to root holding a brand row (mark and title), then the subtitle, then
     * an accent bar; unlike card, it adds no top margin.
     */
    void header(String title, String subtitle) { LinearLayout h = new LinearLayout(activity); h.setOrientation(LinearLayout.VERTICAL); h.setPadding(dp(18), dp(16), dp(18), dp(16)); h.setBackground(background(GRAPHITE, GRAPHITE_LINE)); root.addView(h, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)); LinearLayout brand = new LinearLayout(activity); brand.setGravity(Gravity.CENTER_VERTICAL); h.addView(brand, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // The title takes weight 1, so it fills the width left after the 34 dp mark and its 12 dp
        // margin; its text is white in both palettes.
        ImageView mark = new ImageView(activity); mark.setImageResource(R.drawable.aero_mark); LinearLayout.LayoutParams mp = new LinearLayout.LayoutParams(dp(34), dp(34)); mp.setMarginEnd(dp(12)); brand.addView(mark, mp); TextView t = label(brand, title, 28, false); t.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1)); t.setTextColor(WHITE); t.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL)); t.setLetterSpacing(-0.045f); if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) t.setAccessibilityHeading(true); TextView s = label(h, subtitle, 14, true); s.setTextColor(LIGHT_MUTED);
        // When system animations are on, the accent grows from its left edge to full width over
        // 320 ms; otherwise it appears at full width at once.
        View accent = new View(activity); accent.setBackgroundColor(COBALT); LinearLayout.LayoutParams ap = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(2)); ap.topMargin = dp(8); h.addView(accent, ap); if (ValueAnimator.areAnimatorsEnabled()) { accent.setPivotX(0); accent.setScaleX(0); accent.animate().scaleX(1).setDuration(320).start(); } }
}

/*
 * Robolectric tests that check what each custom view does, either inside the list screen or built
 * alone from one XML attribute. Screen tests start from list(), which resets the app host and
 * binds the audio services before the activity is built. Standalone views get their attribute from
 * attrs(), and parentOf() measures and lays them out at a fixed 200x400. Drawing goes to a
 * Recorder canvas, so the scrim and divider tests can compare the exact rectangles that were
 * painted.
 */
package com.mivorio.dev453956.app910069;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Insets;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.module.GlideModule;
import com.bumptech.glide.module.ManifestParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The app's custom views doing their one job, in the app's screens or built from XML attributes. */
@RunWith(RobolectricTestRunner.class)
public class CustomViewsTest {

    /**
     * JUnit builds a new instance for each test, so every test gets a fresh activity to use as the
     * context for standalone views.
     */
    private final Activity host = Robolectric.setupActivity(Activity.class);

    /**
     * The two AppHost calls run before the activity is built, and settle runs after setup, so a
     * test reads the screen only once that work has run.
     */
    private ActivityController<Podcast35519> list() {
        AppHost.newProcess();
        AppHost.bindAudioServices();
        ActivityController<Podcast35519> screen = Robolectric.buildActivity(Podcast35519.class).setup();
        AppHost.settle();
        return screen;
    }

    /**
     * The value is the string an XML layout would hold: a colour such as "#80ff0000", a resource
     * reference or a plain number.
     */
    private AttributeSet attrs(int attr, String value) {
        return Robolectric.buildAttributeSet().addAttribute(attr, value).build();
    }

    /** A parent that lays the view out at 200x400 and draws it at the clock's time. */
    private FrameLayout parentOf(View view) {
        // The parent is never attached to a window, so the drawing time it passes to a child's
        // animation comes from this override. It follows the clock that idleFor advances, which is
        // how the sliding panel test sees its fade run out.
        FrameLayout parent = new FrameLayout(host) {
            @Override
            public long getDrawingTime() {
                return SystemClock.uptimeMillis();
            }
        };
        parent.addView(view, new FrameLayout.LayoutParams(200, 400));
        // Exact specs fix the child's bounds at 0,0,200,400, so the rectangles asserted in the
        // tests are known numbers.
        parent.measure(View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY));
        parent.layout(0, 0, 200, 400);
        return parent;
    }

    @Test
    public void scrimLayoutsPaintTheirInsetForegroundOverTheInsetsOnly() throws Exception {
        // The list screen must use the scrim layout for its navigation view; each of the three
        // layout types is then built alone from the same attribute.
        assertTrue(list().get().findViewById(R.id.mivorio_navigation) instanceof ScrimInsetsFrameLayout);
        for (Class<?> type : Arrays.asList(ScrimInsetsFrameLayout.class, ScrimInsetsLinearLayout.class,
                ScrimInsetsRelativeLayout.class)) {
            // The semi-transparent red given as insetForeground is what the layout paints over the
            // insets.
            View view = (View) type.getConstructor(Context.class, AttributeSet.class)
                    .newInstance(host, attrs(R.attr.insetForeground, "#80ff0000"));
            FrameLayout parent = parentOf(view);
            Recorder canvas = new Recorder();
            parent.draw(canvas);
            // With no insets applied, nothing is painted, so this first draw records no rectangles
            // and the same recorder can be reused below.
            assertTrue(type.getSimpleName(), canvas.rects.isEmpty());
            // Insets of left 10, top 24, right 12, bottom 48 give a top band of 0 to 24 and a
            // bottom band of 400-48=352 to 400. Between those bands, the left strip is 0 to 10 and
            // the right strip is 200-12=188 to 200, and the rectangles must come in that order.
            view.dispatchApplyWindowInsets(new WindowInsets.Builder()
                    .setSystemWindowInsets(Insets.of(10, 24, 12, 48)).build());
            parent.draw(canvas);
            assertEquals(type.getSimpleName(), Arrays.asList(new Rect(0, 0, 200, 24), new Rect(0, 352, 200, 400),
                    new Rect(0, 24, 10, 352), new Rect(188, 24, 200, 352)), canvas.rects);
        }
    }

    @Test
    public void tintableImageViewTintFollowsItsState() {
        // tintColor refers to a colour state list, so the resulting colour depends on the view's
        // drawable state.
        TintableImageView view = new TintableImageView(host,
                attrs(R.attr.tintColor, "@android:color/primary_text_light"));
        android.content.res.ColorStateList tints = host.getColorStateList(android.R.color.primary_text_light);
        int enabled = tints.getColorForState(view.getDrawableState(), 0);
        // The filter must be SRC_IN with the list's colour for the current state;
        // PorterDuffColorFilter equality compares both colour and mode.
        assertEquals(new PorterDuffColorFilter(enabled, PorterDuff.Mode.SRC_IN), view.getColorFilter());
        // Disabling the view changes its drawable state, so the view must build a new filter with
        // the colour for the disabled state.
        view.setEnabled(false);
        int disabled = tints.getColorForState(view.getDrawableState(), 0);
        assertNotEquals(enabled, disabled);
        assertEquals(new PorterDuffColorFilter(disabled, PorterDuff.Mode.SRC_IN), view.getColorFilter());
    }

    @Test
    public void slidingPanelReadsItsDurationAndHidesWhenTheFadeEnds() {
        SlidingPanel panel = new SlidingPanel(host, attrs(R.attr.panelDuration, "120"));
        // The attribute string "120" must end up as the int in the private field duration, which
        // is read through reflection.
        assertEquals(120, (int) ReflectionHelpers.getField(panel, "duration"));
        FrameLayout parent = parentOf(panel);
        Animation fade = AnimationUtils.loadAnimation(host, R.anim.fade);
        // The panel's own listener is what turns the end of the fade into a visibility change.
        fade.setAnimationListener(panel.animationListener);
        panel.startAnimation(fade);
        // The first draw starts the fade at the current clock time, and the panel stays visible
        // while the fade runs.
        parent.draw(new Canvas());
        assertEquals(View.VISIBLE, panel.getVisibility());
        // The looper is idled 1 ms past the fade's length, so the next draw finds the fade over
        // and the listener must have hidden the panel.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(fade.getDuration() + 1));
        parent.draw(new Canvas());
        assertEquals(View.GONE, panel.getVisibility());
    }

    @Test
    public void nowPlayingTitleKeepsItsMarqueeWhenFocusIsLost() {
        Podcast35519 screen = list().get();
        TextView title = (TextView) screen.findViewById(R.id.track_title);
        assertTrue(title instanceof ScrollingTextView);
        // 500 'w' characters are far wider than the title, so the text has to scroll as a marquee.
        char[] text = new char[500];
        Arrays.fill(text, 'w');
        title.setText(new String(text));
        shadowOf(Looper.getMainLooper()).idle();
        // The window shows (Robolectric leaves it GONE); then another window takes the focus.
        View window = screen.getWindow().getDecorView();
        // dispatchVisibilityAggregated is hidden API, so it is called by reflection.
        ReflectionHelpers.callInstanceMethod(window, "dispatchVisibilityAggregated", ClassParameter.from(boolean.class, true));
        // mMarquee is TextView's private marquee object; isStopped is read through reflection both
        // before and after the window loses focus.
        Object marquee = ReflectionHelpers.getField(title, "mMarquee");
        assertFalse((Boolean) ReflectionHelpers.callInstanceMethod(marquee, "isStopped"));
        window.dispatchWindowFocusChanged(false);
        assertFalse((Boolean) ReflectionHelpers.callInstanceMethod(marquee, "isStopped"));
    }

    @Test
    public void episodeListDropsItsAdapterWhenTheScreenGoes() {
        ActivityController<Podcast35519> screen = list();
        // The view is kept across destroy so that its adapter can be checked afterwards on the
        // same instance.
        RecyclerView episodes = (RecyclerView) screen.get().findViewById(R.id.recycler);
        assertTrue(episodes instanceof DetachingRecyclerView);
        assertTrue(episodes.getAdapter() instanceof PlaylistAdapter);
        screen.pause().stop().destroy();
        assertNull(episodes.getAdapter());
    }

    @Test
    public void episodeRowsGetADividerOnlyWhereTheirHoldersAskForOne() {
        RecyclerView episodes = (RecyclerView) list().get().findViewById(R.id.recycler);
        // The first item decoration is the divider decoration, and it is reused on a second list
        // below.
        RecyclerView.ItemDecoration dividers = episodes.getItemDecorationAt(0);
        int pad = host.getResources().getDimensionPixelOffset(R.dimen.material_padding);
        // The divider line's thickness is the intrinsic height of the theme's listDivider
        // drawable.
        int line = host.obtainStyledAttributes(new int[] {android.R.attr.listDivider}).getDrawable(0).getIntrinsicHeight();
        // PlaylistAdapter's rows all ask; the first has nothing above it, the second takes the edge padding too.
        assertEquals(Arrays.asList(0, pad + pad + line, pad + line), tops(episodes));
        Recorder canvas = new Recorder();
        // The state argument is null, and drawing must still produce one line for each row that
        // has a divider above it.
        dividers.onDraw(canvas, episodes, null);
        int w = episodes.getWidth(), top1 = episodes.getChildAt(1).getTop(), top2 = episodes.getChildAt(2).getTop();
        // Each line fills the gap just above its row, not the row's own first pixels.
        assertEquals(Arrays.asList(new Rect(0, top1 - line, w, top1), new Rect(0, top2 - line, w, top2)), canvas.rects);

        // The same decoration object is attached to a second list of plain holders, so any change
        // in the result comes from the holders, not from the list.
        RecyclerView other = new RecyclerView(host);
        other.setLayoutManager(new LinearLayoutManager(host));
        other.addItemDecoration(dividers);
        other.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup p, int type) {
                return new RecyclerView.ViewHolder(new View(host)) {};
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            }

            @Override
            public int getItemCount() {
                return 3;
            }
        });
        // Laying the list out creates its three child rows, so tops() has three offsets to read.
        parentOf(other);
        // Holders that do not ask get their edge padding only, and no line.
        assertEquals(Arrays.asList(0, pad, 0), tops(other));
        canvas.rects.clear();
        dividers.onDraw(canvas, other, null);
        // Since no holder asks for a line, drawing must paint nothing.
        assertTrue(canvas.rects.isEmpty());
    }

    /**
     * Only children that are laid out at the time are counted, in child order. Each entry is the
     * top inset that the decorations gave that child.
     */
    private static List<Integer> tops(RecyclerView rows) {
        List<Integer> tops = new ArrayList<>();
        for (int i = 0; i < rows.getChildCount(); i++) {
            tops.add(rows.getLayoutManager().getTopDecorationHeight(rows.getChildAt(i)));
        }
        return tops;
    }

    @Test
    public void glideFindsTheModuleInTheManifestAndDecodesArgb8888() {
        // ManifestParser reads the GlideModule entries from the manifest meta-data, and exactly
        // one must be present: the app's GlideConfiguration.
        List<GlideModule> modules = new ManifestParser(host).parse();
        assertEquals(1, modules.size());
        assertTrue(modules.get(0) instanceof GlideConfiguration);
        // Glide.get builds the singleton with that module applied, and its private decodeFormat
        // field is read by reflection.
        assertSame(DecodeFormat.PREFER_ARGB_8888, ReflectionHelpers.getField(Glide.get(host), "decodeFormat"));
    }

    /** Records the rectangles drawn on it (the scrims and the divider lines). */
    private static class Recorder extends Canvas {
        final List<Rect> rects = new ArrayList<>();

        @Override
        public void drawRect(Rect r, Paint paint) {
            // The rectangle is copied because the caller may reuse and change the same Rect object
            // before the assertion reads the list.
            rects.add(new Rect(r));
        }

        @Override
        public void drawRect(RectF r, Paint paint) {
            Rect rounded = new Rect();
            // RectF.round rounds each edge to the nearest int, so the float rectangles can be
            // compared with Rect values.
            r.round(rounded);
            rects.add(rounded);
        }
    }
}

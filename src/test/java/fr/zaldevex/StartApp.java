/*
 * Drives the app under Robolectric from its launcher intent, one activity at a time. start builds
 * and resumes each activity, and settle advances the main looper and runs any services that were
 * started. show prints and draws the screen, and nextActivity drains Robolectric's queue of
 * started activities to find the next one. Because both settle and nextActivity consume
 * Robolectric's queues, settle must run before nextActivity reads what the screen started. The
 * toasts field carries the count of reported toasts from one show call to the next.
 */
package fr.zaldevex;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/**
 * The app's start (README): the manifest's launcher activity in the manifest's Application, then
 * each activity and service the app starts, as Android would start them. Each screen is printed
 * (activity and visible texts) and drawn to target/screens/. When a screen starts nothing by
 * itself, its first button is tapped, as a new user would, while that changes the screen.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    /**
     * Toasts already printed, so show reports a toast only when ShadowToast's total has grown
     * since the previous screen.
     */
    private int toasts;

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Granted before any activity starts, so code that checks network state does not meet a
        // missing permission.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_NETWORK_STATE);
        // Null when the manifest declares no launcher activity, and then the loop below never
        // runs.
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        File dir = new File("target/screens");
        dir.mkdirs();
        int step = 0;
        // step counts tap screens too, but the cap is checked only here: entering at step 11, the
        // activity takes step 12 and up to five taps can push it to 17.
        while (intent != null && step < 12) {
            // The intent always names a component, because the launch intent is explicit and
            // nextActivity returns only intents with one; setup() takes the activity through
            // create, start, resume and visible.
            Activity a = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName())
                    .asSubclass(Activity.class), intent).setup().get();
            // Settling first lets delayed work and network replies fill the screen before its
            // texts are read.
            settle();
            List<String> texts = show(a, ++step, dir);
            // The intent just launched is passed so that the activity re-announcing itself is not
            // taken as a new screen.
            intent = nextActivity(intent);
            // Taps happen only while nothing has been started, and at most five times per
            // activity.
            for (int taps = 0; intent == null && taps < 5; taps++) {
                Button b = firstButton(a.getWindow().getDecorView());
                if (b == null) {
                    break;
                }
                System.out.println("   tap \"" + b.getText() + "\"");
                b.performClick();
                settle();
                // The same activity's intent is filtered out, since a tap can only lead to a
                // different activity.
                intent = nextActivity(a.getIntent());
                if (intent == null) {
                    List<String> now = show(a, ++step, dir);
                    // A tap that leaves the visible texts unchanged ends the tapping, though that
                    // screen has already been printed and drawn.
                    if (now.equals(texts)) {
                        break;
                    }
                    texts = now;
                }
            }
        }
    }

    /**
     * The last activity of this app that was started since, other than the one shown; what is
     * asked of other apps is printed.
     */
    Intent nextActivity(Intent shown) {
        Application app = RuntimeEnvironment.getApplication();
        Intent result = null, i;
        // Each call removes one intent from Robolectric's queue, so the loop empties it and keeps
        // only the last matching intent.
        while ((i = shadowOf(app).getNextStartedActivity()) != null) {
            // Implicit intents have no component: they are requests to other apps, so they are
            // printed and never launched.
            if (i.getComponent() == null) {
                System.out.println("   asks another app: " + i.getAction() + " " + i.getDataString());
            } else if (!i.filterEquals(shown)) {
                result = i;
            }
        }
        return result;
    }

    /** Lets the app's delayed work and replies arrive; started services are run as Android would. */
    void settle() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Twenty rounds give 2 s of looper time and about 1 s of real time; the sleeps let
        // background threads finish and post their results.
        for (int i = 0; i < 20; i++) {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            Thread.sleep(50);
            Intent s;
            while ((s = shadowOf(app).getNextStartedService()) != null) {
                System.out.println("   service " + s.getComponent().getShortClassName() + " started");
                // A new service instance is built for each start request, then onStartCommand runs
                // with flags 0 and start id 1.
                Robolectric.buildService(Class.forName(s.getComponent().getClassName()).asSubclass(Service.class), s)
                        .create().startCommand(0, 1);
            }
        }
    }

    List<String> show(Activity a, int step, File dir) throws Exception {
        View root = a.getWindow().getDecorView();
        List<String> texts = new ArrayList<>();
        collectTexts(root, texts);
        System.out.println("== screen " + step + ": " + a.getClass().getSimpleName() + " " + texts);
        // The latest toast is printed; if several appeared since the last screen, the earlier ones
        // are only counted.
        if (ShadowToast.shownToastCount() > toasts) {
            toasts = ShadowToast.shownToastCount();
            System.out.println("   toast: " + ShadowToast.getTextOfLatestToast());
        }
        // An activity that was never laid out has zero size and gets no picture.
        if (root.getWidth() > 0 && root.getHeight() > 0) {
            Bitmap bmp = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bmp));
            // The zero-padded step keeps pictures in order, for example step 3 of MainActivity
            // gives 03-MainActivity.png.
            File f = new File(dir, String.format("%02d-%s.png", step, a.getClass().getSimpleName()));
            try (FileOutputStream out = new FileOutputStream(f)) {
                // PNG is lossless, so the quality value 100 is ignored.
                bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("   picture: " + f.getPath());
        }
        return texts;
    }

    static void collectTexts(View v, List<String> texts) {
        // isShown also checks ancestors, so a hidden subtree contributes nothing.
        if (!v.isShown()) {
            return;
        }
        if (v instanceof TextView) {
            CharSequence t = ((TextView) v).getText();
            CharSequence h = ((TextView) v).getHint();
            // Depth-first, parent before children; Button is a TextView, so button labels are
            // included, and an empty field shows its hint in brackets, for example [Email].
            if (t != null && t.length() > 0) {
                texts.add(t.toString());
            } else if (h != null && h.length() > 0) {
                texts.add("[" + h + "]");
            }
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                collectTexts(((ViewGroup) v).getChildAt(i), texts);
            }
        }
    }

    static Button firstButton(View v) {
        // CheckBox and other CompoundButtons are Buttons too, so the first of them can be the one
        // tapped; disabled buttons are skipped.
        if (v instanceof Button && v.isShown() && v.isEnabled()) {
            return (Button) v;
        }
        if (v instanceof ViewGroup && v.isShown()) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                Button b = firstButton(((ViewGroup) v).getChildAt(i));
                if (b != null) {
                    return b;
                }
            }
        }
        return null;
    }
}

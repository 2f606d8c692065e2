/*
 * Plays a first start of the app through Robolectric with helpers from AppTest. The splash screen
 * must lead to the tutorial carousel, whose three next taps change its page and then finish it,
 * clearing the play-tutorial flag. The flow then goes from the main screen to login. A second
 * splash launch must go straight to the main screen.
 */
package fr.zaldevex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import fr.zaldevex.activity.CarouselActivity;
import fr.zaldevex.activity.LoginActivity;
import fr.zaldevex.activity.MainActivity;
import fr.zaldevex.activity.SplashActivity;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.robolectric.shadows.ShadowLooper;

public class StartJobTest extends AppTest {

    @Test
    public void firstStartPlaysTheTutorialOnceThenTheLoginScreen() {
        SplashActivity splash = launch(SplashActivity.class).get();
        // One second of looper time is expected to cover the splash screen's delayed start.
        ShadowLooper.idleMainLooper(1000, TimeUnit.MILLISECONDS);
        CarouselActivity tuto = startNext(splash, CarouselActivity.class);
        String first = ((TextView) tuto.findViewById(R.id.page_text)).getText().toString();
        click(tuto, R.id.next_button);
        // The first tap must change the page text, showing that the carousel advanced.
        assertFalse(first.equals(((TextView) tuto.findViewById(R.id.page_text)).getText().toString()));
        click(tuto, R.id.next_button);
        click(tuto, R.id.next_button);
        // The third tap on the last page ends the tutorial.
        assertTrue(tuto.isFinishing());
        assertFalse(ZaldevexApp.getbPlayTuto());

        MainActivity main = startNext(tuto, MainActivity.class);
        startNext(main, LoginActivity.class);

        // the next start skips the tutorial
        SplashActivity again = launch(SplashActivity.class).get();
        ShadowLooper.idleMainLooper(1000, TimeUnit.MILLISECONDS);
        // Only the started class is checked here; the main screen itself is not built again.
        assertEquals(MainActivity.class.getName(),
                org.robolectric.Shadows.shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }
}

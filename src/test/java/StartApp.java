/*
 * Runs the launch path under Robolectric and prints the launcher text instead of asserting.
 * FirstPrepare is set up, the service intent it started is run synchronously, and the main looper
 * is drained so the status broadcasts reach the screen's receiver.
 */
import android.app.Application;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.TextView;

import com.sylerel.medical.app.data.unzip.UnzipAndCopyDatabase;
import com.sylerel.medical.app.ui.splashscreen.FirstPrepare;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app in Robolectric as Android would and prints what the launcher screen then shows:
 * mvn -B test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() {
        Application app = RuntimeEnvironment.getApplication();
        FirstPrepare screen = Robolectric.buildActivity(FirstPrepare.class).setup().get();
        // Robolectric only records started services, so the recorded intent has to be handed to
        // the service here.
        Robolectric.buildIntentService(UnzipAndCopyDatabase.class, shadowOf(app).getNextStartedService()).create().handleIntent();
        shadowOf(Looper.getMainLooper()).idle();
        ViewGroup content = screen.findViewById(android.R.id.content);
        System.out.println("FirstPrepare shows: " + ((TextView) content.getChildAt(0)).getText());
    }
}

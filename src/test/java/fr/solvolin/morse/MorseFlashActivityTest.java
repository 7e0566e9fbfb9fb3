/*
 * Robolectric tests drive MorseFlashActivity through its Play, Pause and Stop buttons, checking
 * button states, progress, toasts and torch timing. A shadow camera replaces Camera and records
 * each lit interval as an {on, off} timestamp pair in static state that resetTorch clears before
 * every test. Flashing runs on another thread and reports back through the main looper, so tests
 * click a button and then poll with until() before asserting. Durations are checked as multiples
 * of the activity's unit, with 250 ms of slack.
 */
package fr.solvolin.morse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.os.Looper;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = MorseFlashActivityTest.Torch.class)
public class MorseFlashActivityTest {
    /**
     * Time unit in milliseconds: the tests expect a dot to be lit one unit, a dash three, and the
     * dark gap between them one unit.
     */
    private static final int UNIT = MorseFlashActivity.UNIT_DURATION;

    /** Robolectric's camera, recording when the torch was lit and put out; fails to open when told. */
    @Implements(Camera.class)
    public static class Torch extends ShadowCamera {
        /**
         * One {on, off} pair is added per stopPreview; a copy-on-write list because the flashing
         * thread appends while the test thread reads.
         */
        static final List<long[]> lit = new CopyOnWriteArrayList<>();
        /**
         * When non-null, open() throws with this message, so a test can check that the activity
         * shows it as a toast.
         */
        static volatile String failure;
        /**
         * Counts every preview start, so tests can tell that a run has begun.
         */
        static volatile int started;
        /**
         * Time the torch was last lit; it stays 0 if no preview ever ran in torch mode, which
         * assertLit rejects through flash[0] > 0.
         */
        private long on;

        @Implementation
        protected static Camera open() {
            if (failure != null) throw new RuntimeException(failure);
            return ShadowCamera.open(0);
        }

        @Override
        @Implementation
        protected void startPreview() {
            super.startPreview();
            started++;
            // Only a preview in torch mode stamps the time, so a start in any other mode leaves
            // the previous value.
            if (Camera.Parameters.FLASH_MODE_TORCH.equals(getParameters().getFlashMode())) on = System.currentTimeMillis();
        }

        @Override
        @Implementation
        protected void stopPreview() {
            super.stopPreview();
            lit.add(new long[] {on, System.currentTimeMillis()});
        }
    }

    private MorseFlashActivity activity;

    @Before
    public void resetTorch() {
        Torch.lit.clear();
        Torch.failure = null;
        Torch.started = 0;
    }

    private void start(boolean flash) {
        // The flash feature must be set before the activity is built, because the activity decides
        // whether to enable Play as it starts.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, flash);
        activity = Robolectric.buildActivity(MorseFlashActivity.class).setup().get();
    }

    private Button button(int id) {
        return activity.findViewById(id);
    }

    private ProgressBar progress() {
        return activity.findViewById(R.id.progress);
    }

    private void play(String text) {
        ((EditText) activity.findViewById(R.id.message)).setText(text);
        button(R.id.play).performClick();
    }

    /** Runs the main looper until the condition holds, failing after ten seconds. */
    private static void until(BooleanSupplier condition) throws InterruptedException {
        // Ten-second deadline, so a run that never finishes fails the test instead of hanging it.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            // idle() runs posted work such as toasts and progress updates, and the sleep gives the
            // flashing thread time to advance.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // A last idle handles anything posted just as the condition turned true, before the caller
        // asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void untilToasts(int count) throws InterruptedException {
        until(() -> ShadowToast.shownToastCount() >= count);
    }

    private void assertReset() {
        assertTrue(button(R.id.play).isEnabled());
        assertFalse(button(R.id.pause).isEnabled());
        assertFalse(button(R.id.stop).isEnabled());
        assertEquals(0, progress().getProgress());
    }

    private static void assertLit(int index, int units) {
        long[] flash = Torch.lit.get(index);
        long duration = flash[1] - flash[0];
        // With units = 3, the duration must be at least 3 * UNIT and below 3 * UNIT + 250 ms.
        assertTrue("lit " + duration + " ms", flash[0] > 0 && duration >= units * UNIT && duration < units * UNIT + 250);
    }

    /** No two flashes overlap: the torch is lit by one run at a time. */
    private static void assertInTurn() {
        // Each flash must start no earlier than the previous one ended.
        for (int i = 1; i < Torch.lit.size(); i++) assertTrue(Torch.lit.get(i)[0] >= Torch.lit.get(i - 1)[1]);
    }

    @Test
    public void startsAsLauncherWithPlayOnly() {
        start(true);
        assertEquals(MorseFlashActivity.class.getName(), activity.getPackageManager()
                .getLaunchIntentForPackage(activity.getPackageName()).getComponent().getClassName());
        assertTrue(activity.findViewById(R.id.message) instanceof EditText);
        assertReset();
        assertEquals(0, ShadowToast.shownToastCount());
    }

    @Test
    public void withoutTorchPlayIsOff() {
        start(false);
        assertFalse(button(R.id.play).isEnabled());
        assertEquals("No camera installed", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void translatesTextToMorse() {
        // Each letter ends with a space, and a space between words becomes "/".
        assertEquals(".- /-... ", MorseFlashActivity.getMorse("A B"));
        // Punctuation is dropped, so "a,b!" gives just the two letters.
        assertEquals(".- -... ", MorseFlashActivity.getMorse("a,b!"));
        assertEquals("----- --... ----. ", MorseFlashActivity.getMorse("079"));
    }

    @Test
    public void playFlashesWithTimingThenEndsAndStartsAfresh() throws InterruptedException {
        start(true);
        play("A");
        until(() -> Torch.started > 0);
        assertFalse(button(R.id.play).isEnabled());
        assertTrue(button(R.id.pause).isEnabled());
        assertTrue(button(R.id.stop).isEnabled());
        // The maximum is 3, the character count of ".- ", the Morse for "A".
        assertEquals(3, progress().getMax());
        until(() -> progress().getProgress() > 0);
        untilToasts(1);
        assertEquals(activity.getString(R.string.done), ShadowToast.getTextOfLatestToast());
        assertReset();
        assertEquals(2, Torch.lit.size());
        assertLit(0, 1);
        assertLit(1, 3);
        // The gap between the dot's end and the dash's start must be one unit.
        long dark = Torch.lit.get(1)[0] - Torch.lit.get(0)[1];
        assertTrue("dark " + dark + " ms", dark >= UNIT && dark < UNIT + 250);

        // A new Play after a finished run starts afresh, adding only E's single one-unit flash.
        play("E");
        untilToasts(2);
        assertEquals(3, Torch.lit.size());
        assertLit(2, 1);
    }

    @Test
    public void pauseThenPlayGoesOnWherePaused() throws InterruptedException {
        start(true);
        play("ET");
        until(() -> Torch.started > 0);
        // Pausing resets the buttons at once, but the current flash still ends and is recorded
        // before the run stops with a toast.
        button(R.id.pause).performClick();
        assertReset();
        untilToasts(1);
        assertEquals(1, Torch.lit.size());
        // Resuming plays only T, so the next flash is a three-unit dash.
        button(R.id.play).performClick();
        untilToasts(2);
        assertEquals(2, Torch.lit.size());
        assertLit(1, 3);
        assertReset();

        play("ET");
        until(() -> Torch.started > 2);
        button(R.id.pause).performClick();
        // Pause and Play back to back must not let the old and resumed runs light the torch at the
        // same time.
        button(R.id.play).performClick();
        untilToasts(4);
        assertEquals(4, Torch.lit.size());
        assertLit(3, 3);
        assertInTurn();
    }

    @Test
    public void stopThenPlayStartsOverWithNewText() throws InterruptedException {
        start(true);
        play("T");
        until(() -> Torch.started > 0);
        button(R.id.stop).performClick();
        play("E");
        untilToasts(2);
        assertEquals(2, Torch.lit.size());
        // The stopped T still completes its dash before E's dot.
        assertLit(0, 3);
        assertLit(1, 1);
        assertInTurn();

        // Stopped in its last symbol, the old run leaves the new thread to Pause.
        play("T");
        until(() -> Torch.lit.size() == 3);
        Thread.sleep(2 * UNIT);
        button(R.id.stop).performClick();
        play("EE");
        // The fourth start is the first flash of "EE", so pausing here leaves exactly one more
        // recorded flash.
        until(() -> Torch.started == 4);
        button(R.id.pause).performClick();
        untilToasts(4);
        assertEquals(4, Torch.lit.size());
    }

    @Test
    public void finishEndsFlashing() throws InterruptedException {
        start(true);
        play("EE");
        until(() -> Torch.started > 0);
        // Finishing the activity ends the run after the current flash.
        activity.finish();
        untilToasts(1);
        // After three more units, the second E must still not have lit.
        Thread.sleep(3 * UNIT);
        assertEquals(1, Torch.lit.size());
    }

    @Test
    public void endsAtOnceWithNothingToFlashOrAFailingCamera() throws InterruptedException {
        start(true);
        // Nothing translatable, so the run ends at once with the done toast.
        play("?!");
        untilToasts(1);
        assertEquals(activity.getString(R.string.done), ShadowToast.getTextOfLatestToast());
        assertReset();

        Torch.failure = "Fail to connect to camera service";
        play("E");
        // Three toasts in total: the earlier done, the camera failure message, and done again.
        untilToasts(3);
        assertTrue(ShadowToast.showedToast(Torch.failure));
        assertEquals(activity.getString(R.string.done), ShadowToast.getTextOfLatestToast());
        assertTrue(Torch.lit.isEmpty());
        assertReset();
    }
}

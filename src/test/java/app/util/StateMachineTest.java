/*
 * Drives a hierarchical StateMachine in which states nest, for example 0x01020000 under
 * 0x01000000. An anonymous subclass logs every state:event pair it sees. The log shows entry as
 * event 7f0000f1 and exit as 7f0000f2, with outer levels entered before inner ones. handledAt
 * picks the state whose handler returns 7; a non-zero result stops the search outward.
 * failsOnEnter picks the state whose entry handler throws.
 */
package app.util;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StateMachineTest {

    /**
     * JUnit builds a fresh instance for each test, so these fields and the machine start over
     * every time.
     */
    final List<String> log = new ArrayList<>();
    int handledAt;
    int failsOnEnter;

    final StateMachine fsm = new StateMachine("test") {
        @Override
        public int onStateEvent(int state, int event, int arg1, Object arg2) {
            // Event 9 starts a transition from inside a dispatch, which is the case the third test
            // needs.
            if (event == 9) {
                transitionTo(0x03000000);
            } else if (state == failsOnEnter && event == ET_ENTER_EVENT) {
                throw new IllegalStateException();
            }
            log.add(Integer.toHexString(state) + ":" + Integer.toHexString(event));
            return state == handledAt ? 7 : 0;
        }
    };

    @Test
    public void transitionExitsAndEntersOnlyDifferingLevels() {
        fsm.transitionTo(0x01010000);
        fsm.transitionTo(0x01020000);
        fsm.transitionTo(0x01000000);
        // Moving between siblings exits and enters only the inner level. The shared parent
        // 0x01000000 is entered once and never left.
        assertEquals(Arrays.asList("1000000:7f0000f1", "1010000:7f0000f1",
                "1010000:7f0000f2", "1020000:7f0000f1", "1020000:7f0000f2"), log);
    }

    @Test
    public void dispatchOffersInnermostFirstAndStopsAtFirstResult() {
        fsm.transitionTo(0x01020000);
        log.clear();
        handledAt = 0x01000000;
        assertEquals(7, fsm.dispatchEventWithArg(5, 0));
        handledAt = 0x01020000;
        assertEquals(7, fsm.dispatchEventWithArg(6, 0));
        assertEquals(Arrays.asList("1020000:5", "1000000:5", "1020000:6"), log);
    }

    @Test
    public void enterHandlerFailingInADispatchLeavesLaterTransitionsWorking() {
        failsOnEnter = 0x03000000;
        fsm.transitionTo(0x02000000);
        fsm.dispatchEventWithArg(9, 0);
        log.clear();
        fsm.transitionTo(0x04000000);
        // The later transition still exits 0x03000000, so the machine counts that state as current
        // even though its entry handler threw.
        assertEquals(Arrays.asList("3000000:7f0000f2", "4000000:7f0000f1"), log);
    }

    @Test
    public void delayedMessagesDeliverTheirEventsWhenTheClockAdvances() {
        fsm.transitionTo(0x02000000);
        log.clear();
        // The 50 ms message logs 7f0000f3 and the 100 ms one logs 7f0000f4. idleFor runs the main
        // looper's messages that fall due within the advanced time.
        fsm.sendDelayedEnter(100);
        fsm.sendDefaultDelayed(50);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(99));
        assertEquals(Arrays.asList("2000000:7f0000f3"), log);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
        assertEquals(Arrays.asList("2000000:7f0000f3", "2000000:7f0000f4"), log);
    }
}

/*
 * Checks SpringDynamics with plain JUnit. When min and max are both pinned at 1000, a spring
 * starting at 0 is pulled to 1000 and comes to rest there. A position inside the range is left
 * where it is. The spring constants, state and range are set before update is called with rising
 * time values.
 */
package com.velnenor.mx.android.repackaged.com.android.internal.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class SpringDynamicsTest {

    @Test
    public void springComesToRestAtItsPinnedTarget() {
        SpringDynamics spring = new SpringDynamics();
        spring.setSpring(400, 0.85f);
        spring.setState(0, 0, 0);
        spring.setMinPosition(1000);
        spring.setMaxPosition(1000);
        spring.update(100);
        assertTrue(spring.getPosition() > 0 && spring.getPosition() < 1000);
        assertFalse(spring.isAtRest(0.1f, 10));
        // Advances 16 per step from 100 and fails if rest is not reached before 5000.
        long t = 100;
        while (!spring.isAtRest(0.1f, 10)) {
            t += 16;
            spring.update(t);
            assertTrue("never at rest", t < 5000);
        }
        assertEquals(1000, spring.getPosition(), 0.1f);
    }

    @Test
    public void insideItsRangeTheSpringPullsNowhere() {
        SpringDynamics spring = new SpringDynamics();
        spring.setSpring(400, 0.85f);
        spring.setState(500, 0, 0);
        spring.setMinPosition(0);
        spring.setMaxPosition(1000);
        spring.update(1000);
        // A zero tolerance: one update inside the range must not move the position at all.
        assertEquals(500, spring.getPosition(), 0);
        assertTrue(spring.isAtRest(0.1f, 10));
    }
}

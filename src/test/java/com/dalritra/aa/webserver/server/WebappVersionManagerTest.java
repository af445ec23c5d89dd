/*
 * Checks compareVersionsBasedOnBuildNumber on four-part versions. It returns 1, 0 or -1 from the
 * build numbers and counts dev as 999. It throws IllegalStateException for a differing first,
 * second or third part, for a part count other than four, and for a build that is not a number.
 * With the third argument true, a differing third part is accepted.
 */
package com.dalritra.aa.webserver.server;

import static com.dalritra.aa.webserver.server.WebappVersionManager.compareVersionsBasedOnBuildNumber;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

class WebappVersionManagerTest {
    @Test
    void comparesBuildNumbersWithDevAs999() {
        assertEquals(1, compareVersionsBasedOnBuildNumber("1.2.3.10", "1.2.3.9", false));
        assertEquals(0, compareVersionsBasedOnBuildNumber("1.2.3.dev", "1.2.3.999", false));
        assertEquals(-1, compareVersionsBasedOnBuildNumber("1.2.3.dev", "1.2.3.1000", false));
        assertEquals(1, compareVersionsBasedOnBuildNumber("1.2.4.dev", "1.2.3.5", true));
    }

    @Test
    void refusesMismatchedOrMalformedVersions() {
        String[][] bad = {{"2.2.3.4", "1.2.3.4"}, {"1.3.3.4", "1.2.3.4"}, {"1.2.4.4", "1.2.3.4"}, {"1.2.3", "1.2.3"},
            {"1.2.3.4", "1.2.3.4.5"}, {"1.2.3.x", "1.2.3.4"}};
        for (String[] v : bad) {
            assertThrows(IllegalStateException.class, () -> compareVersionsBasedOnBuildNumber(v[0], v[1], false),
                    v[0] + " " + v[1]);
        }
    }
}

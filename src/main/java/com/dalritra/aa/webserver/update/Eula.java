/*
 * Holds three string constants and returns the concatenation of the second and third from one
 * static accessor.
 */
package com.dalritra.aa.webserver.update;

public class Eula {
    private static final String status0 = "updatecert";
    private static final String status1 = "<SECRET_PART_1>";
    private static final String status2 = "<SECRET_PART_2>";

    // Returns both parts joined together.
    public static final String getFullStats() {
        return status1 + status2;
    }


}

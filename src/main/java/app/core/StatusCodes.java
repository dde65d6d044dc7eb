/*
 * Holds six status codes, copies a prefix of them, and maps codes 1 to 4 to names.
 */
package app.core;

public abstract class StatusCodes {
    public static final int[] VALUES = {1, 2, 3, 4, 5, 6};

    /**
     * count must be between 0 and 6; a larger count makes arraycopy throw, and a negative one
     * fails when the array is created.
     */
    public static int[] copyCodes(int count) {
        int[] result = new int[count];
        System.arraycopy(VALUES, 0, result, 0, count);
        return result;
    }

    public static String codeName(int status) {
        switch (status) {
            case 1:

                return "OK";
            case 2:

                return "NETWORK";
            case 3:

                return "AUTH_REJECTED";
            case 4:

                return "NOT_LOGGED_IN";
            // Codes 5, 6 and any other value throw a NullPointerException through throw null.
            default:

                throw null;
        }
    }

    public static boolean matchesCode(int status, int expected) {
        // Status 0 throws a NullPointerException; any other status is compared by plain equality.
        if (status == 0) {
            throw null;
        }
        return status == expected;
    }
}

/*
 * Holds profile fields with defaults (birth year -1, gender 2) and turns a gender code into a
 * localized word.
 */
package unnamed;

public final class UserInfo {
    public int birthYear = -1;
    public byte gender = 2;
    public String status = "";
    public String nickname = "";

    public static String genderName(byte gender) {
        String s = null;

        // Only code 1 maps to "female". Any other code, including the default 2, gets "male".
        if (gender == 1) {
            s = Localizer.getInstance().getString("female");
        } else {
            s =
                    Localizer.getInstance().getString("male");
        }

        return s;
    }
}

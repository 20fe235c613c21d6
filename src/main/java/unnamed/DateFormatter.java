/*
 * Turns millisecond timestamps into short date labels. formatRelative returns the localized word
 * for today or yesterday when the timestamp falls on one of those calendar days; otherwise it
 * returns the same numeric date as formatAbsolute. The digit order depends on the current
 * language. Both methods share static state: the today calendar and dateOrder, which formatDate
 * rewrites on every call.
 */
package unnamed;

import java.util.Calendar;
import java.util.Date;

public final class DateFormatter {

    /**
     * Public and static; formatRelative resets it to the current time before each comparison.
     */
    public static final Calendar today = Calendar.getInstance();
    
    /**
     * The initial value is never used as it stands, because formatDate sets it before every use.
     */
    private static int dateOrder = 91;

    public DateFormatter() {
    }

    public static String formatRelative(long when) {
        String result = null;

        Localizer localizerInstance = Localizer.getInstance();

        // Refreshed on every call; otherwise the static calendar would keep the time of class
        // loading.
        today.setTime(new Date());
        Calendar then = Calendar.getInstance();
        then.setTime(new Date(when));
        // the day after then: a timestamp of yesterday falls on today, also across a month or a year
        Calendar next = Calendar.getInstance();
        next.setTime(new Date(when + 24L * 60 * 60 * 1000));

        // This block only finds today, or yesterday within the same month. When then is the last
        // day of one month or year and today is the first of the next, the day number does not
        // match here, and the next-day check below catches it.
        if (today.get(Calendar.YEAR) == then.get(Calendar.YEAR)) {
            if (today.get(Calendar.MONTH) == then.get(Calendar.MONTH)) {
                if (today.get(Calendar.DATE) == then.get(Calendar.DATE)) {
                    result = localizerInstance.get("TaD.today");
                } else {
                    if (today.get(Calendar.DATE) == then.get(Calendar.DATE) + 1) {
                        result = localizerInstance.get("TaD.yesterday");
                    }
                }
            }
        }
        // Runs only when the first block found nothing.
        if (result == null && today.get(Calendar.YEAR) == next.get(Calendar.YEAR)
            && today.get(Calendar.MONTH) == next.get(Calendar.MONTH)
            && today.get(Calendar.DATE) == next.get(Calendar.DATE)) {
            result = localizerInstance.get("TaD.yesterday");
        }
        // Any other day, whether older or in the future, falls back to the numeric form.
        if (result == null) {
            result = formatDate(then);
        }
        return result;
    }
    
    private static String formatDate(Calendar cal) {

        // 91: year-month-day, 92: day/month/year
        if ("sv".equals(Localizer.getInstance().getCurrentLanguage().value)) {
            dateOrder = 91;
        } else {
            dateOrder = 92;
        }

        String year = String.valueOf(cal.get(Calendar.YEAR));
        // Calendar.MONTH is zero-based, so month index 2 becomes "3" and then "03" after padding;
        // day 5 likewise becomes "05". The year is never padded.
        String month = String.valueOf(cal.get(Calendar.MONTH) + 1);
        String day = String.valueOf(cal.get(Calendar.DATE));
        if (cal.get(Calendar.MONTH) + 1 < 10) {
            month = "0" + month;
        }
        if (cal.get(Calendar.DATE) < 10) {
            day = "0" + day;
        }

        StringBuffer sb = new StringBuffer();

        if (dateOrder == 91) {
            sb.append(year);
            sb.append("-");
            sb.append(month);
            sb.append("-");
            sb.append(day);
        } else {

            sb.append(day);
            sb.append("/");
            sb.append(month);
            sb.append("/");
            sb.append(year);
        }
        return sb.toString();
    }


    /**
     * Formats as yyyy-mm-dd or dd/mm/yyyy depending on the language
     * @param when long
     * @return String
     */
    public static String formatAbsolute(long when) {
        // Uses a fresh calendar and never yields today or yesterday words.
        Calendar then = Calendar.getInstance();
        then.setTime(new Date(when));
        return formatDate(then);
    }

}

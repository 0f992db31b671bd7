package hdi.util;

import java.time.LocalDate;
import java.time.Period;

public class DateUtils {

    /**
     * The earlier of the two dates; when one is null the other is returned, so both null gives null.
     */
    public static LocalDate earliest(LocalDate date1, LocalDate date2) {
        if (date1 == null) {
            return date2;
        }
        if (date2 == null) {
            return date1;
        }
        return date2.isBefore(date1) ? date2 : date1;
    }

    /**
     * The later of the two dates; when one is null the other is returned, so both null gives null.
     */
    public static LocalDate latest(LocalDate date1, LocalDate date2) {
        if (date1 == null) {
            return date2;
        }
        if (date2 == null) {
            return date1;
        }
        return date2.isAfter(date1) ? date2 : date1;
    }

    /**
     * Age in whole years on the given date; null when either date is null.
     */
    public static Integer age(LocalDate birthDate, LocalDate onDate) {
        if (birthDate == null || onDate == null) {
            return null;
        }
        return Period.between(birthDate, onDate).getYears();
    }
}

package hdi.util;

import java.time.LocalDate;

/**
 * A span of dates; either end can be null.
 */
public record DateRange(LocalDate from, LocalDate to) {
}

/*
 * Plain JUnit tests, with no Robolectric runner, of how CalendarDay.of labels a calendar cell and
 * how AlmanacDay.from fills the almanac fields. CalendarDay.of supplies subText, its colour kind
 * and the solar-term flag; AlmanacDay.from supplies festival, festivals, jieQi and workday. The
 * cases cover fixed-date festivals, festivals derived by rule, and the lunar New Year's Eve on
 * either a 29th or a 30th.
 */
package com.quatenor.wnl.cc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.nlf.calendar.Solar;

import org.junit.Test;

public class FestivalTest {

    @Test
    public void calendarAndAlmanacShowFestivalsAndTerms() {
        CalendarDay national = CalendarDay.of(2025, 10, 1, true);
        assertEquals("国庆节", national.subText);
        // 国庆节 is tagged SUB_RED, while 母亲节 below is tagged SUB_GREEN.
        assertEquals(CalendarDay.SUB_RED, national.subKind);
        assertEquals("春节", CalendarDay.of(2025, 1, 29, true).subText);
        CalendarDay mother = CalendarDay.of(2025, 5, 11, true);
        assertEquals("母亲节", mother.subText);
        assertEquals(CalendarDay.SUB_GREEN, mother.subKind);
        CalendarDay winter = CalendarDay.of(2025, 12, 21, true);
        assertEquals("冬至", winter.subText);
        // A solar term sets the solarTerm flag as well as filling subText.
        assertTrue(winter.solarTerm);

        AlmanacDay spring = AlmanacDay.from(new Solar(2025, 1, 29));
        assertEquals("春节", spring.festival);
        assertFalse(spring.workday);
        assertEquals("冬至", AlmanacDay.from(new Solar(2025, 12, 21)).jieQi);
        // 2025-10-08 counts as a workday, whereas the Spring Festival date above does not.
        assertTrue(AlmanacDay.from(new Solar(2025, 10, 8)).workday);
    }

    @Test
    public void rulesMarkHanshiTheSheDaysAndXiaonian() {
        // Hanshi and the two She days are reached through the festivals list, on the 2025 dates
        // the rules give.
        assertTrue(AlmanacDay.from(new Solar(2025, 4, 3)).festivals.contains("寒食节"));
        assertTrue(AlmanacDay.from(new Solar(2025, 3, 20)).festivals.contains("春社"));
        assertTrue(AlmanacDay.from(new Solar(2025, 9, 16)).festivals.contains("秋社"));
        assertEquals("小年", CalendarDay.of(2025, 1, 22, true).subText);
    }

    @Test
    public void eveIsTheLastDayOfTheLunarYearShortOrLong() {
        // 2025-01-28 is the 29th of a short twelfth month, 2024-02-09 the 30th of a long one.
        assertEquals("除夕", CalendarDay.of(2025, 1, 28, true).subText);
        assertEquals("除夕", CalendarDay.of(2024, 2, 9, true).subText);
        // 2024-02-08 is the 29th of a long month and 2025-01-27 the 28th of a short one, so
        // neither is an eve. The eve has to follow the month's length, not a fixed lunar day.
        assertFalse("除夕".equals(CalendarDay.of(2024, 2, 8, true).subText));
        assertFalse("除夕".equals(CalendarDay.of(2025, 1, 27, true).subText));
    }
}

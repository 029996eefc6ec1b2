package com.telteno.fspms.api.search

import java.io.Serializable
import java.time.Instant
import java.time.format.DateTimeFormatter
import java.util.Locale

/*
 * Represents Time range filter [from TO till] ( inclusively ).
 *
 * Filter query Time ranges are used in Solr to restrict results to a specific time period.
 * This is normally specified via a filter query. Several forms are available:
 *          [* TO NOW] Any time up to the current time
 *          [NOW/DAY-7DAYS TO NOW/DAY+1DAY] Example of a relative NOW range
 *          [1976-03-06T23:59:59.999Z TO *] Some point in time up to the end (using the complete ISO date syntax)
 */
data class TimeRange
@JvmOverloads constructor(
        val from: TimeRangeBoundary = InfiniteBoundary,
        val to: TimeRangeBoundary = NowBoundary
) : Serializable {
    // True only for the default bounds, infinite start up to now.
    val allTime: Boolean get() = from == InfiniteBoundary && to == NowBoundary

    // Both ends are inclusive, e.g. "[from TO to]" in Solr range syntax.
    val solrQuery: String get() = "[${from.lowerBoundSolrQuery} TO ${to.upperBoundSolrQuery}]"

    override fun toString(): String = solrQuery
}

/**
 * The greedy first group takes the last " TO " when the text holds more than one.
 */
private val timeRangeRegex = Regex("""\[(.+)\s+TO\s+(.+)]""", RegexOption.IGNORE_CASE)
/**
 * Only "NOW-<n><unit>" offsets into the past are recognised; a trailing plural "S" or any rounding
 * like "/DAY" leaves the boundary unmatched.
 */
private val relativeTimeRangeBoundaryRegex = Regex("""NOW\s*-\s*(\d+)\s*(HOUR|DAY|MONTH)""", RegexOption.IGNORE_CASE)
private val dateTimeRangeBoundaryRegex = Regex("""\d+-\d+-\d+T\d+:\d+:\d+(\.\d+)?Z""", RegexOption.IGNORE_CASE)
@SuppressWarnings("MatchingDeclarationName")
private val timeRangeBoundaryRegex = Regex(
        "(\\*|$relativeTimeRangeBoundaryRegex|$dateTimeRangeBoundaryRegex)", RegexOption.IGNORE_CASE)

/**
 * This conversion may fail on unknown input data,
 * defensive approach is to return [TimeRange] as [InfiniteBoundary] and [NowBoundary],
 * loss of information is a possibility
 */
fun String.toTimeRange(): TimeRange {
    //how to handle [ NOW/DAY-6DAYS TO NOW/DAY+1DAYS ]
    val timeRangeRegexMatchResult = timeRangeRegex.matchEntire(this) ?: return TimeRange()
    /**
     * Boundaries keep their surrounding spaces, so "[ * TO NOW ]" fails the boundary match and
     * falls back to the defaults.
     */
    val (from, to) = timeRangeRegexMatchResult.destructured

    return TimeRange(timeRangeBoundaryRegex.matchEntire(from).toBoundary() ?: InfiniteBoundary,
            timeRangeBoundaryRegex.matchEntire(to).toBoundary() ?: NowBoundary)
}

/**
 * A null match or a boundary that fits none of the forms gives null, so the caller falls back to
 * InfiniteBoundary for "from" and NowBoundary for "to".
 */
private fun MatchResult?.toBoundary(): TimeRangeBoundary? {
    val rangeBoundary = this?.groupValues?.get(1) ?: return null
    val relativeTimeRangeBoundaryRegexMatchResult = relativeTimeRangeBoundaryRegex.matchEntire(rangeBoundary)
    val dateTimeRangeBoundaryRegexMatchResult = dateTimeRangeBoundaryRegex.matchEntire(rangeBoundary)
    return when {
        rangeBoundary == "*" -> InfiniteBoundary
        relativeTimeRangeBoundaryRegexMatchResult != null -> {
            var (value, type) = relativeTimeRangeBoundaryRegexMatchResult.destructured
            // Whole weeks of days become WEEKS, e.g. "NOW-14DAY" gives RelativeBoundary(2, WEEKS),
            // while "NOW-10DAY" stays RelativeBoundary(10, DAYS).
            val (unitValue, boundaryType) = when {
                // Only HOUR, DAY and MONTH reach here, and each has a matching solrKeyword, so
                // first() finds one.
                type.toLowerCase(Locale.ROOT) != "day" -> value.toInt() to RelativeBoundaryType.values().first {
                    it.solrKeyword.equals(type, ignoreCase = true)
                }
                //week support is approximated by 7 days
                value.toInt() % 7 == 0 -> value.toInt() / 7 to RelativeBoundaryType.WEEKS
                else -> value.toInt() to RelativeBoundaryType.DAYS
            }
            RelativeBoundary(unitValue, boundaryType)
        }
        dateTimeRangeBoundaryRegexMatchResult != null -> {
            // ISO_INSTANT needs a UTC "Z" instant; digit counts that the regex lets through but
            // ISO_INSTANT rejects throw here.
            DateBoundary(DateTimeFormatter.ISO_INSTANT.parse(rangeBoundary, Instant::from).toEpochMilli())
        }
        else -> null
    }
}

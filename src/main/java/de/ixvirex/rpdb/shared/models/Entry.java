/*
 * Entry model: the dates that schedule the entry, the attribute to run with its parameters, and
 * fields that let the server work out a date. prepare fills missing dates and parameters before a
 * run, compareTo orders entries by execution time, differsFrom tells whether the schedule changed,
 * and the two string forms render the entry for the console.
 */
package de.ixvirex.rpdb.shared.models;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

/**
 * A planned run of an attribute. dateTime is when the entry leaves the list, dateTimeExecution
 * when its attribute runs. offset, fullMinutes, datePattern and keepDate ask the server to work
 * out the date.
 */
public class Entry implements Comparable<Entry>
{

    /**
     * FORMATTER is the year-first form, which the tests also use to write dates given on the
     * command line; FORMATTER_PRETTY is the day-first form used for display.
     */
    public static final DateTimeFormatter FORMATTER = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    public static final DateTimeFormatter FORMATTER_PRETTY = DateTimeFormatter.ofPattern("dd.MM.yyyy HH:mm:ss");

    /**
     * Entries in the order they run: by dateTimeExecution, then by id.
     */
    private static final Comparator<Entry> ORDER = Comparator
            .comparing((Entry e) -> e.dateTimeExecution, Comparator.nullsLast(Comparator.naturalOrder()))
            .thenComparing(e -> e.id, Comparator.nullsLast(Comparator.naturalOrder()));

    public Long id;
    public Attribute attribute;
    public List<EntryParameter> parameters;
    public LocalDateTime dateTime;
    public LocalDateTime dateTimeExecution;
    public LocalDateTime creationTime;
    public boolean normalExecutionDone = false;
    /**
     * Seconds from now.
     */
    public String offset;
    public boolean fullMinutes = false;
    public String datePattern;
    public boolean keepDate = false;
    public SocketExecutionResponse socketExecutionResponse;

    public final void setDateTime(LocalDateTime dateTime)
    {
        this.dateTime = dateTime;
        // Both dates move together, so setting a plain date also sets when the attribute runs.
        this.dateTimeExecution = dateTime;
    }

    /**
     * Fills what the server may leave out before the entry is run: the dates default to now and
     * the parameters to none.
     */
    public final void prepare()
    {
        // The execution date is filled first so that the next step can copy it. With only dateTime
        // set, both end at dateTime; with neither set, both take the same now.
        if (this.dateTimeExecution == null)
            this.dateTimeExecution = this.dateTime == null ? LocalDateTime.now() : this.dateTime;
        if (this.dateTime == null)
            this.dateTime = this.dateTimeExecution;
        if (this.parameters == null)
            this.parameters = new ArrayList<>();
    }

    /**
     * True when the other entry is another entry or is planned at other times.
     */
    public final boolean differsFrom(Entry other)
    {
        // Only the id and the two dates count: a change to the attribute or the parameters alone
        // leaves this false. other must not be null.
        return !Objects.equals(this.id, other.id) || !Objects.equals(this.dateTime, other.dateTime)
                || !Objects.equals(this.dateTimeExecution, other.dateTimeExecution);
    }

    public final Entry copy()
    {
        Entry entry = new Entry();
        entry.id = this.id;
        entry.attribute = this.attribute;
        // A shallow copy: the parameter list is new but holds the same EntryParameter objects, and
        // attribute and socketExecutionResponse are shared.
        entry.parameters = this.parameters == null ? null : new ArrayList<>(this.parameters);
        entry.dateTime = this.dateTime;
        entry.dateTimeExecution = this.dateTimeExecution;
        entry.creationTime = this.creationTime;
        entry.normalExecutionDone = this.normalExecutionDone;
        entry.offset = this.offset;
        entry.fullMinutes = this.fullMinutes;
        entry.datePattern = this.datePattern;
        entry.keepDate = this.keepDate;
        entry.socketExecutionResponse = this.socketExecutionResponse;
        return entry;
    }

    @Override
    public int compareTo(Entry other)
    {
        // Example: two entries that both run at 10:00 sort by id, 3 before 7. An entry with no
        // execution time goes after every entry that has one, and among equal times an entry with
        // no id goes last.
        return ORDER.compare(this, other);
    }

    private String describeParameters()
    {
        // Each parameter prints with its value, so a preset shows as name (value), for example
        // world (World); the parameters are joined by commas.
        return this.parameters == null ? "" : this.parameters.stream().map(p -> p.format(true, "")).collect(Collectors.joining(", "));
    }

    private static String format(LocalDateTime dateTime)
    {
        return dateTime == null ? "-" : dateTime.format(FORMATTER_PRETTY);
    }

    /**
     * One line: id, date, attribute and parameters, separated by " | ", or by two spaces with
     * noLines.
     */
    public final String toShortString(boolean noLines)
    {
        String separator = noLines ? "  " : " | ";
        // Example: id 12 with no date and parameters a and b, noLines false: the date shows as -,
        // and a, b follows a third separator. An empty parameter list adds nothing.
        return "#" + this.id + separator + format(this.dateTime) + separator + this.attribute
                + (this.parameters == null || this.parameters.isEmpty() ? "" : separator + describeParameters());
    }

    /**
     * One labelled line per field, between separator lines unless noLines is set.
     */
    public final String toPrettyString(boolean noLines)
    {
        String line = noLines ? "" : "----------------------------------------\n";
        return line
                + "Id:          " + this.id + "\n"
                + "Date:        " + format(this.dateTime) + "\n"
                + "Execution:   " + format(this.dateTimeExecution) + "\n"
                + "Attribute:   " + (this.attribute == null ? "-" : this.attribute.name + " (" + this.attribute.id + ")") + "\n"
                + "Parameters:  " + describeParameters() + "\n"
                + (this.datePattern == null ? "" : "Pattern:     " + this.datePattern + (this.keepDate ? " (kept)" : "") + "\n")
                + line;
    }
}

/*
 * Turns a run's name, arguments, optional input file, error text, stderr lines and diff rows into
 * an HTML report. The constructor converts the diff rows once into numbered DiffLine entries.
 * Later, render loads the report.html.tpl resource, HTML-escapes the text pieces, fills a
 * StringTemplate with '%' delimiters, and writes the result to the given file.
 */
package dk.lorravo.jgrader;

import com.github.difflib.text.DiffRow;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import org.apache.commons.text.StringEscapeUtils;
import org.stringtemplate.v4.ST;

public class Report {

    private String name;
    private List<String> args;
    private String errorReason;
    private List<String> stderr;
    private List<DiffLine> diff = new LinkedList<>();
    private Optional<File> optInput = Optional.empty();

    public Report(String name, List<String> args, Optional<File> optInput, String errorReason, List<String> stderr, List<DiffRow> diffRows) {
        this.name = name;
        this.args = args;
        this.errorReason = errorReason;
        this.stderr = stderr;
        this.optInput = optInput;

        // Line counters for the old (left) and new (right) side start at 1, and each row advances
        // only the sides it has a line on; after an INSERT then an EQUAL, the equal row shows left
        // 1, right 2.
        int leftPos = 1;
        int rightPos = 1;
        for (DiffRow r : diffRows) {
            var tag = r.getTag();
            switch (tag) {
                case CHANGE: {
                    // Changed rows keep both numbers and are styled "different"; deleted and
                    // inserted rows instead blank the absent side with an empty number and text.
                    this.diff.add(new DiffLine("" + leftPos, r.getOldLine(), "orig", "" + rightPos, r.getNewLine(), "different"));
                    leftPos++;
                    rightPos++;
                    break;
                }
                case DELETE: {    
                    this.diff.add(new DiffLine("" + leftPos, r.getOldLine(), "orig", "", "", "missing"));
                    leftPos++;
                    break;
                }
                case EQUAL: {
                    this.diff.add(new DiffLine("" + leftPos, r.getOldLine(), "orig", "" + rightPos, r.getNewLine(), "equal"));
                    leftPos++;
                    rightPos++;
                    break;
                }
                case INSERT: {
                    this.diff.add(new DiffLine("", "", "empty", "" + rightPos, r.getNewLine(), "different"));
                    rightPos++;
                    break;
                }
                default:
                    throw new RuntimeException("BUG: unexpected row tag " + tag);
            }
        }
    }

    public void render(File out) throws IOException {
        final String tpl;
        try (InputStream tplStream = this.getClass().getClassLoader().getResourceAsStream("report.html.tpl")) {
            tpl = new String(tplStream.readAllBytes());
        }

        // Each argument is escaped before it is wrapped in a span, so markup in arguments shows as
        // text; an empty list yields a placeholder span.
        var htmlArgs =
            !this.args.isEmpty()
                ? this.args.stream()
                .map(StringEscapeUtils::escapeHtml4)
                .map(arg -> "<span class=\"arg\">" + arg + "</span>")
                .collect(Collectors.joining(" "))
                : "<span class=\"noargs\"></span>";

        var htmlInput =
            this.optInput.isPresent()
                ? Files.readAllLines(this.optInput.get().toPath()).stream()
                .map(StringEscapeUtils::escapeHtml4)
                .collect(Collectors.joining("<br>\n"))
                : "<span class=\"noinput\"></span>";

        // The template uses '%' instead of the default angle-bracket delimiters, so it can hold
        // HTML tags.
        var st = new ST(tpl, '%', '%');
        st.add("name", this.name);
        st.add("date", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
        st.add("args", htmlArgs);
        // The error section is shown only for a non-null, non-empty reason.
        st.add("showErrors", this.errorReason != null && !this.errorReason.isEmpty());
        st.add("errorReason", StringEscapeUtils.escapeHtml4(this.errorReason));
        st.add("stderr",
                this.stderr.isEmpty()
                            ? Arrays.asList("<span class=\"noerrors\"></span>")
                            : this.stderr.stream().map(StringEscapeUtils::escapeHtml4).collect(Collectors.toList()));
        st.add("input", htmlInput);
        st.add("diff", this.diff);

        Files.write(out.toPath(), st.render().getBytes());
    }

}

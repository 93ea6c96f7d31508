/*
 * Outcome of a check: success, or failure with a reason and detail lines.
 */
package dk.lorravo.jgrader;

import java.util.stream.Stream;

sealed interface Result permits Result.Ok, Result.Error {
    record Ok() implements Result {}
    record Error(String reason, Stream<String> details) implements Result {}
}

package dk.lorravo.jgrader;

import java.util.Optional;

//////////////////////////////////////////////////////////////////////

/** Models the result of a check performed by jgrader. */
record CheckResult(
    String name, // Check name
    boolean passed, // Whether the check passed
    String hint, // Hint regarding the result of the check
    Optional<String> reportURI, // Optional URI pointing to a report about the check
    boolean isSecret // Whether the check is "secret"
) {
}

//////////////////////////////////////////////////////////////////////

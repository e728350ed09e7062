/*
 * Lets database failures pass through callers without checked declarations; getCause() returns the
 * SQLException.
 */
package au.jalverix.winesa.wine365.db;

import java.sql.SQLException;

/**
 * Unchecked wrapper for the SQLException of a failed database call.
 */
public class DatabaseException extends RuntimeException {

	public DatabaseException(SQLException cause) {
		super(cause);
	}

}

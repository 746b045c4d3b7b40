package com.pelviza.xbmp.app.models;

import com.pelviza.logger.AppLogger;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

/**
 * Runs the statements of an SQL script on a database connection.
 * 
 * <p>Lines starting with {@code --} are comments. Statements end with {@code ;}.</p>
 */
public class ScriptRunner {

	// Constants.
	private static final String COMMENT = "--"; //$NON-NLS-1$
	private static final String DELIMITER = ";"; //$NON-NLS-1$

	// Variables.
	private final Connection connection;
	private final boolean autoCommit;
	private final boolean stopOnError;
	private final boolean sendFullScript;

	/**
	 * Class constructor. Instantiates a new {@code ScriptRunner} object.
	 * 
	 * @param connection The connection to run the scripts on.
	 * @param autoCommit {@code true} to commit each statement as it runs, {@code false} to commit
	 *                   the whole script once it has run.
	 * @param stopOnError {@code true} to stop at the first failing statement, {@code false} to log
	 *                    it and go on.
	 * @param sendFullScript {@code true} to send the whole script as a single statement,
	 *                       {@code false} to send its statements one by one.
	 */
	public ScriptRunner(Connection connection, boolean autoCommit, boolean stopOnError, boolean sendFullScript) {
		this.connection = connection;
		this.autoCommit = autoCommit;
		this.stopOnError = stopOnError;
		this.sendFullScript = sendFullScript;
	}

	/**
	 * Runs the script read from the given reader.
	 * 
	 * @param reader The reader of the script.
	 * 
	 * @throws IOException If the script cannot be read.
	 * @throws SQLException If a statement fails and the runner stops on errors, or the commit fails.
	 */
	public void runScript(Reader reader) throws IOException, SQLException {
		StringBuilder script = new StringBuilder();
		BufferedReader lines = new BufferedReader(reader);
		String line;
		while ((line = lines.readLine()) != null) {
			if (!line.trim().startsWith(COMMENT))
				script.append(line).append('\n');
		}

		List<String> statements = new ArrayList<>();
		if (sendFullScript)
			statements.add(script.toString());
		else {
			for (String statement : script.toString().split(DELIMITER)) {
				if (statement.trim().length() > 0)
					statements.add(statement.trim());
			}
		}

		connection.setAutoCommit(autoCommit);
		for (String statement : statements)
			execute(statement);
		if (!autoCommit)
			connection.commit();
	}

	/**
	 * Executes a statement, stopping or logging on error.
	 * 
	 * @param sql The statement.
	 * 
	 * @throws SQLException If it fails and the runner stops on errors.
	 */
	private void execute(String sql) throws SQLException {
		try (Statement statement = connection.createStatement()) {
			statement.execute(sql);
		} catch (SQLException e) {
			if (stopOnError)
				throw e;
			AppLogger.logError(String.format("Error running the statement '%s'.", sql), e, getClass());
		}
	}
}

package hdi.edi.cli;

import lombok.extern.slf4j.Slf4j;

import picocli.CommandLine;

/**
 * Prints only the exception's message to standard error (standard out may carry the converted
 * data) and returns exit code 1. The stack trace is logged at debug level.
 */
@Slf4j
public class PrintExceptionMessageHandler implements CommandLine.IExecutionExceptionHandler {

    @Override
    public int handleExecutionException(Exception ex, CommandLine cmd, CommandLine.ParseResult parseResult) {
        log.debug("Command failed", ex);
        String msg = ex.getMessage() != null ? ex.getMessage() : ex.toString();
        cmd.getErr().println(msg);
        cmd.getErr().flush();
        return 1;
    }
}

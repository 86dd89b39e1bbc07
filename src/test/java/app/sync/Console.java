/*
 * Test helper that runs a call while stdout and stderr go into buffers, then returns the call's
 * result together with both texts.
 */
package app.sync;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.concurrent.Callable;

/**
 * What a call printed on stdout and stderr, and what it returned.
 */
final class Console<T> {

    final T result;
    final String out;
    final String err;

    private Console(T result, String out, String err) {
        this.result = result;
        this.out = out;
        this.err = err;
    }

    static <T> Console<T> capture(Callable<T> call) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ByteArrayOutputStream err = new ByteArrayOutputStream();
        PrintStream oldOut = System.out;
        PrintStream oldErr = System.err;
        System.setOut(new PrintStream(out, true));
        // The streams are process-wide, so output that other threads write during the call lands
        // in these buffers too.
        System.setErr(new PrintStream(err, true));
        try {
            T result = call.call();
            return new Console<>(result, out.toString(), err.toString());
        } finally {
            // Restored in finally, so a failing call does not leave later tests writing into the
            // buffers.
            System.setOut(oldOut);
            System.setErr(oldErr);
        }
    }

    /**
     * Runs "entry <args>" as the program does.
     */
    static Console<Boolean> entry(AppContext app, String... args) throws Exception {
        String[] command = new String[args.length + 1];
        command[0] = "entry";
        System.arraycopy(args, 0, command, 1, args.length);
        return capture(() -> app.command(command));
    }

    static int count(String text, String part) {
        // Quoting makes part a literal, and limit -1 keeps trailing empty pieces: count("a,b,",
        // ",") splits into a, b and an empty piece, giving 2.
        return text.split(java.util.regex.Pattern.quote(part), -1).length - 1;
    }
}

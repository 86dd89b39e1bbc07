package app.sync;

import de.ixvirex.rpdb.shared.inject.Inject;
import de.ixvirex.rpdb.shared.models.Attribute;
import de.ixvirex.rpdb.shared.models.Entry;
import de.ixvirex.rpdb.shared.models.EntryParameter;
import de.ixvirex.rpdb.shared.models.SocketExecutionResponse;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * Runs an entry as its attribute's executable on this machine, with the entry's parameter values
 * as arguments.
 */
public class ExecutionManager extends AbstractEntryExecutor {

    /**
     * Exit code of a run whose executable could not be started; it counts as no response.
     */
    static final int NOT_STARTED = 111;

    @Inject
    private AttributeProvider attributes;

    /**
     * The default bookkeeping, then the run on its own thread. After a run from the scheduler the
     * next execution is planned.
     */
    @Override
    public void execute(Entry entry, boolean fromScheduler, boolean isExecuteAlways) {
        super.execute(entry, fromScheduler, isExecuteAlways);
        if (fromScheduler)
            this.update();
        new Thread(() -> runEntry(entry)).start();
    }

    /**
     * Runs a due entry and logs its exit code and output; other entries have nothing to run here.
     */
    @Override
    public void runEntry(Entry entry) {
        if (!isDue(entry)) {
            this.logger.log("d", "[EXEC] No executable for '{0}' [#{1,number,#}]", entry.attribute.name, entry.id);
            return;
        }
        SocketExecutionResponse response = run(entry);
        this.logger.log("d", "[EXEC] '{0}' [#{1,number,#}] ended (exit code and output):{2}", entry.attribute.name, entry.id,
                response.describe(false));
    }

    @Override
    public SocketExecutionResponse executeWithResponse(Entry entry) {
        super.executeWithResponse(entry);
        return run(entry);
    }

    private SocketExecutionResponse run(Entry entry) {
        try {
            Process process = new ProcessBuilder(command(entry)).redirectErrorStream(true).start();
            String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            return new SocketExecutionResponse(entry.id, output, process.waitFor());
        } catch (IOException | InterruptedException e) {
            this.logger.log("e", e, "[EXEC] Couldn't run '{0}' [#{1,number,#}]", entry.attribute.name, entry.id);
            return new SocketExecutionResponse(entry.id, e.getMessage(), NOT_STARTED);
        }
    }

    private List<String> command(Entry entry) {
        List<String> command = new ArrayList<>();
        command.add(loaded(entry).executablePath);
        if (entry.parameters != null)
            entry.parameters.stream().map(EntryParameter::getValue).map(v -> Objects.toString(v, "")).forEach(command::add);
        return command;
    }

    private Attribute loaded(Entry entry) {
        return this.attributes.getById(entry.attribute.id);
    }

    @Override
    protected String describeEntry(Entry entry) {
        return isDue(entry) ? " -> " + String.join(" ", command(entry)) : "";
    }

    @Override
    protected boolean shouldLogExecution(Entry entry) {
        return !entry.attribute.hideResponse;
    }

    @Override
    public boolean isDue(Entry entry) {
        Attribute attribute = loaded(entry);
        return attribute != null && attribute.hasExecutablePath();
    }
}

/*
 * Runs console commands by reflection. run picks the handler method whose annotation names the
 * first token, then find maps each later token to a parameter slot, and the token is converted by
 * that slot's type. Required options are checked, and absent flags set to false, only after every
 * token is read; then the method is invoked with the filled array. Any parse error goes to the
 * handler's onError and ends the run with false.
 */
package de.ixvirex.rpdb.headless.console;

import app.sync.CommandHandler;
import app.sync.Messages;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Parameter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Runs a console command of a handler: "<command> [options]". Options are found by short or long
 * name: a Boolean option is a flag (absent is false), an Integer or String option takes the next
 * token (absent is null), a String[] option collects every repeat, and a parameter without a name
 * takes the token that is no option.
 */
public final class ConsoleParser {

    private ConsoleParser() {
    }

    /**
     * True when the command ran and succeeded; errors in the arguments go to the handler's
     * onError.
     */
    public static boolean run(CommandHandler handler, String[] args) {
        // With no tokens, help is printed but false is returned; only an explicit help counts as
        // success.
        if (args.length == 0 || args[0].equals("help")) {
            handler.printHelp();
            return args.length > 0;
        }
        // getDeclaredMethods returns methods in no fixed order, so if two commands share a name,
        // either one may be picked.
        Method command = Arrays.stream(handler.getClass().getDeclaredMethods())
                .filter(m -> m.isAnnotationPresent(ConsoleParsable.class) && names(m.getAnnotation(ConsoleParsable.class)).contains(args[0]))
                .findFirst().orElse(null);
        if (command == null) {
            handler.onError(Messages.get("args_unknownCommand", args[0]));
            return false;
        }

        Parameter[] parameters = command.getParameters();
        Object[] values = new Object[parameters.length];
        // Example: with a String option -a and a String[] option -p, the tokens -a echo -p first
        // -p second give echo and {first, second}.
        for (int i = 1; i < args.length; i++) {
            int index = find(parameters, args[i], values);
            if (index < 0) {
                handler.onError(Messages.get("args_unknownOption", args[i]));
                return false;
            }
            Class<?> type = parameters[index].getType();
            if (type == Boolean.class) {
                values[index] = true;
                continue;
            }
            // Only named options consume the following token; an unnamed parameter's value is the
            // token itself. When the option is the last token, args[i - 1] is the option's own
            // name for the message.
            if (parameters[index].isAnnotationPresent(ConsoleParsable.class) && ++i == args.length) {
                handler.onError(Messages.get("args_missingValue", args[i - 1]));
                return false;
            }
            if (type == Integer.class) {
                try {
                    values[index] = Integer.parseInt(args[i]);
                } catch (NumberFormatException e) {
                    handler.onError(Messages.get("type_notNumber", args[i]));
                    return false;
                }
            } else if (type == String[].class) {
                // Each repeat copies the earlier values into a new array with the token appended;
                // String and Integer options just keep their last repeat.
                List<String> repeats = new ArrayList<>(values[index] == null ? List.of() : Arrays.asList((String[]) values[index]));
                repeats.add(args[i]);
                values[index] = repeats.toArray(new String[0]);
            } else
                values[index] = args[i];
        }

        for (int i = 0; i < parameters.length; i++) {
            ConsoleParsable option = parameters[i].getAnnotation(ConsoleParsable.class);
            if (option != null && option.required() && values[i] == null) {
                handler.onError(Messages.get("args_required", option.longName()));
                return false;
            }
            // Missing Boolean flags become false; every other missing value stays null for the
            // command to handle.
            if (values[i] == null && parameters[i].getType() == Boolean.class)
                values[i] = false;
        }

        try {
            command.setAccessible(true);
            // The command must return a Boolean, which becomes the run's result; an exception it
            // throws is unwrapped and rethrown unchecked.
            return (Boolean) command.invoke(handler, values);
        } catch (InvocationTargetException e) {
            throw new IllegalStateException(e.getCause());
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    private static List<String> names(ConsoleParsable parsable) {
        return List.of(parsable.shortName(), parsable.longName());
    }

    /**
     * The index of the option that the token names, else of the unnamed parameter if it is still
     * free, else -1.
     */
    private static int find(Parameter[] parameters, String token, Object[] values) {
        // If several unnamed parameters are free, the last one wins, because each free slot
        // overwrites free.
        int free = -1;
        for (int i = 0; i < parameters.length; i++) {
            ConsoleParsable option = parameters[i].getAnnotation(ConsoleParsable.class);
            if (option != null && names(option).contains(token))
                return i;
            if (option == null && values[i] == null)
                free = i;
        }
        // Named options are matched before this check, so a dash token that names no option is
        // rejected instead of being taken as a positional value. Once the unnamed slot is filled,
        // a second positional token also gets -1.
        return token.startsWith("-") ? -1 : free;
    }
}
